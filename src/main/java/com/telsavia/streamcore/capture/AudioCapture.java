/*
 * Opens an Android AudioRecord by trying audio sources, mono input and sample rates in order until
 * one reaches the initialized state, then streams 16-bit PCM from a background thread into
 * fixed-size byte arrays. The arrays circulate between two bounded queues: the reader thread takes
 * one from freeBuffers, fills it completely and offers it to filledBuffers, and the consumer takes
 * it with readBuffer and hands it back with recycleBuffer. Only two arrays exist, so the reader
 * waits for free arrays if the consumer keeps both. Call startRecording after construction, and
 * stopRecording or release to end the thread and the recorder.
 */
package com.telsavia.streamcore.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.telsavia.streamcore.Logger;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioCapture {
    
    /**
     * Set to 16384 bytes only when a configuration initialized; at 16-bit mono that is 8192
     * samples, about 186 ms at 44100 Hz.
     */
    public int bufferSize;
    
    /**
     * Both queues hold up to 4 arrays, but only the two allocated in the constructor circulate
     * through them.
     */
    ArrayBlockingQueue<byte[]> filledBuffers;
    ArrayBlockingQueue<byte[]> freeBuffers;
    
    AudioRecord audioRecord;
    
    public AudioCapture(int prefSampleRate, boolean hwEcho)
    {
        int[] audioConfsList = new int[] { AudioFormat.CHANNEL_IN_MONO };
        int[] commonRates = new int[] { 
            44100, 32000, 16000, 8000
        };
        int[] sampleRatesList = new int[commonRates.length];
        // With hwEcho, CAMCORDER is tried before DEFAULT; otherwise only DEFAULT is tried.
        int[] audioSourceList = new int[] { MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.DEFAULT };
        
        if (!hwEcho) {
            audioSourceList = new int[] { MediaRecorder.AudioSource.DEFAULT };
        }
        
        sampleRatesList[0] = 0;
        int pos = 0;
        // preferred rate first, then the remaining common rates
        for (int i = 0; i < commonRates.length; i++) {
            if (commonRates[i] == prefSampleRate) { sampleRatesList[pos++] = prefSampleRate; }
        }
        // Example: prefSampleRate 16000 gives {16000, 44100, 32000, 8000}; a rate not in
        // commonRates, such as 48000, adds nothing in the first loop, so the list is commonRates
        // in its own order.
        for (int i = 0; i < commonRates.length; i++) {
            if (commonRates[i] != prefSampleRate) { sampleRatesList[pos++] = commonRates[i]; }
        }

        int conf = 0;
        
        boolean init = false;
        // The break at the end of a successful attempt leaves only the innermost loop, so each
        // outer loop checks init itself to stop.
        for (int source = 0; source < audioSourceList.length; source++) { if (init) break;
          for (int cc = 0; cc < audioConfsList.length; cc++) { if (init) break;
            for (int rr = 0; rr < sampleRatesList.length; rr++) { if (init) break;
                conf = audioConfsList[cc];
                int sampleRate = sampleRatesList[rr];
                try {
                    int minbuffer = AudioRecord.getMinBufferSize(sampleRate, conf, AudioFormat.ENCODING_PCM_16BIT);
                    Logger.info(String.format(Locale.US, "record@sampleRate=%d, channel_config=%x, source=%x",
                            sampleRate, conf, audioSourceList[source]));
                    // Asks for twice the minimum buffer; a rejected rate either throws into the
                    // catch or leaves the recorder uninitialized, and the next combination is
                    // tried.
                    audioRecord = new AudioRecord(audioSourceList[source], sampleRate, conf, AudioFormat.ENCODING_PCM_16BIT, minbuffer * 2);
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        init = true;
                        break;
                    }
                } catch (Exception e) {
                    Logger.error("record params not accepted");
                    Logger.logException(e);
                }
            }
          }
        }
        
        // Queues and arrays are created only on success; otherwise they stay null.
        if (init) {
            bufferSize = 16384;
            filledBuffers = new ArrayBlockingQueue<byte[]>(4);
            freeBuffers   = new ArrayBlockingQueue<byte[]>(4);
            freeBuffers.add(new byte[this.bufferSize]);
            freeBuffers.add(new byte[this.bufferSize]);
        }
    }
    
    public int getChannelCount() {
        return audioRecord.getChannelCount();
    }
    
    public int getSampleRate() {
        return audioRecord.getSampleRate();
    }

    public void release()
    {
        stopRecording();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
    
    public void stopRecording()
    {
        if (reader != null) {
            // The interrupt wakes the reader out of its poll; join waits at most 16 ms before the
            // reference is dropped.
            try { reader.interrupt(); reader.join(16);
            } catch (InterruptedException e) { }
            reader = null;
        }
        if (audioRecord != null) {
            try { audioRecord.stop();
            } catch (Exception e) { Logger.logException(e); }
        }
    }
    
    public boolean startRecording()
    {
        boolean f = false;
        reader = new ReadThread();
        // If the recorder fails to start, the new thread is never started and false is returned.
        try { audioRecord.startRecording(); } catch (Exception e) { Logger.logException(e); return f; }
        reader.start(); f=true;
        return f;
    }
    
    public boolean isStopped()
    {
        return !(audioRecord != null
                && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING
                && reader != null
                && reader.isAlive());
    }
    
    ReadThread reader;
    
    class ReadThread extends Thread {
        @Override
        public void run()
        {
            Logger.info("ar(thr)start. "+audioRecord.getRecordingState());
            byte[] buf = null;
            int read = 0;
            // Stopping the recorder ends this loop once the current read or poll returns.
            while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                if (buf == null) {
                    // The 64 ms timeout returns null when no array is free, so the loop rechecks
                    // the recording state instead of blocking.
                    try { buf = freeBuffers.poll(64, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) { break; }
                } else {
                    // Short reads accumulate at offset read; an array is handed on only when
                    // completely filled.
                    int res = audioRecord.read(buf, read, buf.length - read);
                    if (res < 0) { Logger.error("ar read error: "+res); break; }
                    read += res;
                    if (read == buf.length) {
                        filledBuffers.offer(buf);
                        buf = null;
                        read = 0;
                    }
                }
            }
            Logger.info("ar(thr)end");
        }
    };
    
    public void recycleBuffer(byte[] buf)
    {
        freeBuffers.offer(buf);
    }
    
    /**
     * Throws IOException once stopped; otherwise returns null if no filled array arrives within 16
     * ms.
     */
    public byte[] readBuffer() throws InterruptedException, IOException
    {
        if (isStopped()) throw new IOException();
        return filledBuffers.poll(16, TimeUnit.MILLISECONDS);
    }
}
