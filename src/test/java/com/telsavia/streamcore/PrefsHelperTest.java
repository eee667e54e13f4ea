package com.telsavia.streamcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.telsavia.screenstream.SettingsActivity;
import com.telsavia.streamcore.engine.StreamEncoder;
import com.telsavia.streamcore.engine.StreamEncoderTest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void hotCornerActionsNeedThePremiumTime() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("hcloc", "2").putBoolean("hcen", false)
                .putString("hcact_1", "5").putString("hcact_2", "6").putString("hcact_3", "7").apply();
        // below 84568 the stored actions are ignored
        assertArrayEquals(new int[]{2, 0, 1, 2, 0}, PrefsHelper.getHcSettings(ctx, 84567));
        assertArrayEquals(new int[]{2, 5, 6, 7, 0}, PrefsHelper.getHcSettings(ctx, 84568));
    }

    @Test
    public void webOverlaySettingsReadTheirOwnKeyFamily() {
        PrefsHelper.setWv1Position(ctx, 10, 20);
        PrefsHelper.setWebViewPosition(ctx, 2, 30, 40);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("wv1opac", "3").putString("wv1marginLR", "x")
                .putString("wvopac2", "1").putString("wvMarginTB2", "12")
                .putBoolean("wvso2", true).putBoolean("wven2", true).putString("wvurl2", "http://127.0.0.1/w")
                .apply();

        int[] wv1 = PrefsHelper.getWv1Settings(ctx);
        assertEquals(10, wv1[0]);
        assertEquals(20, wv1[1]);
        assertEquals(3, wv1[4]);
        assertEquals(0, wv1[6]);  // non-numeric margin falls back to 0

        int[] wv2 = PrefsHelper.getWebViewSettings(ctx, 2);
        assertEquals(30, wv2[0]);
        assertEquals(40, wv2[1]);
        assertEquals(1, wv2[4]);
        assertEquals(12, wv2[7]);
        assertEquals(1, wv2[8]);
        // "wv1xx" and "wvxx1" are separate keys
        assertEquals(0, PrefsHelper.getWebViewSettings(ctx, 1)[0]);

        assertEquals("http://127.0.0.1/w", PrefsHelper.getWebViewUrl(ctx, 2));
        assertNull(PrefsHelper.getWebViewUrl(ctx, 1));
    }

    @Test
    public void imageOverlayAndChatSettingsReadBack() {
        assertNull(PrefsHelper.getC1Settings(ctx));
        PrefsHelper.setLcPosition(ctx, 7, 8);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("cien1", true).putString("c1loc", "3").putString("ci1sz", "2")
                .putString("ci1opac", "4").putBoolean("ci1so", true)
                .putBoolean("lcghost", true).putString("lchide", "1").apply();
        assertArrayEquals(new int[]{3, 0, 2, 4, 0, 0, 1, 0}, PrefsHelper.getC1Settings(ctx));
        assertArrayEquals(new int[]{7, 8, 1, 1}, PrefsHelper.getLcPosition(ctx, 0));
        assertEquals(5000, PrefsHelper.getLcHideDelay(ctx));
    }

    @Test
    public void storedSettingsReachTheEncoderOptions() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("vsize", "1").putString("vrate2", "6").putBoolean("stscr", true).commit();
        // the user picks "Landscape" in the settings' rotation row
        ListPreference orient = (ListPreference) Robolectric.buildActivity(SettingsActivity.class).setup().get().findPreference("orient");
        orient.setValueIndex(Arrays.asList(orient.getEntries()).indexOf("Landscape"));
        StreamEncoderTest.addTestAvcEncoder();
        StreamEncoder encoder = new StreamEncoder(new Handler(Looper.getMainLooper()));
        StreamEncoder.EncoderOptions options = encoder.new EncoderOptions();

        PrefsHelper.applyEngineSettings(ctx, options);

        assertEquals(480, options.width);
        assertEquals(854, options.height);
        assertEquals(3000, options.videoBitrate);
        assertTrue(options.stopOnScreenOff);
        assertEquals(1, options.flags & 1);
        assertTrue(encoder.prepare(ctx, options, "rtmp://127.0.0.1/live/key", 0, 320));
        assertEquals(854, encoder.width);
        assertEquals(480, encoder.height);
        encoder.releaseAll(0);
    }
}
