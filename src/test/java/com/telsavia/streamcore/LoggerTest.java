package com.telsavia.streamcore;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Test
    public void platformLabelNamesEachTarget() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("Twitch", Logger.platformLabel(ctx, 1));
        assertEquals("YouTube", Logger.platformLabel(ctx, 2));
        assertEquals("TCP/VLC Mirror", Logger.platformLabel(ctx, 4));
        // 0, 3 and anything else fall back to the custom label
        assertEquals("Custom RTMP", Logger.platformLabel(ctx, 0));
        assertEquals("Custom RTMP", Logger.platformLabel(ctx, 3));
    }
}
