package com.telsavia.streamcore.capture;

import static org.junit.Assert.assertEquals;

import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioCaptureTest.LowRateAudioRecord.class)
public class AudioCaptureTest {

    /** An AudioRecord that has a buffer size only for 16 kHz and below; other rates are refused. */
    @Implements(AudioRecord.class)
    public static class LowRateAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return sampleRate <= 16000 ? 1024 : 0;
        }
    }

    @Test
    public void probePicksTheFirstAcceptedRate() {
        AudioCapture capture = new AudioCapture(44100, false);
        assertEquals(16000, capture.getSampleRate());
        assertEquals(16384, capture.bufferSize);
        capture.release();
    }
}
