package com.telsavia.streamcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.telsavia.streamcore.engine.StreamEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineSettingsTest {
    @Test
    public void storedSettingsReachTheEncoderOptions() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("vsize", "1").putString("vrate2", "6").putBoolean("stscr", true).commit();
        StreamEncoder encoder = new StreamEncoder(new Handler(Looper.getMainLooper()));
        StreamEncoder.EncoderOptions options = encoder.new EncoderOptions();

        PrefsHelper.applyEngineSettings(context, options);

        assertEquals(480, options.width);
        assertEquals(854, options.height);
        assertEquals(3000, options.videoBitrate);
        assertTrue(options.streamScreen);
        assertEquals(1, options.flags & 1);
    }
}
