/*
 * Runs one streaming session by holding a GStream, an audio capture, audio and video encoder
 * threads and an optional MediaProjection, and reports progress by posting messages to the Handler
 * given at construction. prepare sizes the stream for the orientation, builds the capture and
 * encoders through startEncoders and then calls Init on the stream. startMirror can create the
 * stream earlier, and prepare reuses it. startScreenRecord starts the audio capture, the audio
 * thread and video capture once both encoders are ready. stop posts message 4 after a delay, and
 * releaseAll shuts the threads down and finishes the stream so that startEncoders can run again.
 */
package com.telsavia.streamcore.engine;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.telsavia.screenstream.R;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.StreamService;
import com.telsavia.streamcore.capture.AudioCapture;

import java.io.InputStream;
import java.util.Locale;

public class StreamEncoder {
    /**
     * A non-static inner class, so instances are made through an existing StreamEncoder; prepare
     * copies width, height and stopOnScreenOff out of it and passes the rest on to the encoders.
     */
    public class EncoderOptions {
        public int width, height;
        public int frameRate;
        public int videoBitrate;
        public int audioBitrate;
        public int orientation;
        public int sampleRate, audioChannels;

        /**
         * Bit 0 selects audio, so the default of 1 leaves it on.
         */
        public int flags = 1;

        public boolean stopOnScreenOff;
    }

    private Handler handler;

    private GStream stream;
    private AudioEncoderThread audioEncoder;
    private VideoEncoderThread videoEncoder;
    private AudioCapture audioCapture;

    /**
     * Saved by prepare; releaseAll closes this socket on the stream when it is nonzero.
     */
    int socketId;

    private MediaProjection projection;
    private ProjectionCallback projectionCallback;

    public boolean stopOnScreenOff = true;
    public String encoderUrl;

    /**
     * Stream size after prepare's orientation swap; these values, not the options, go to the video
     * encoder.
     */
    public int width, height;

    public StreamEncoder(Handler h) {
        handler = h;
        stream = null;
        audioEncoder = null;
        videoEncoder = null;
        projectionCallback = new ProjectionCallback();
    }

    public boolean prepare(Context context, EncoderOptions options, String url, int socketId, int densityDpi) {
        encoderUrl = url;
        this.socketId = socketId;
        stopOnScreenOff = options.stopOnScreenOff;

        // Portrait swaps the two sides: options 1280x720 with ORIENTATION_PORTRAIT give width 720
        // and height 1280.
        if (options.orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = options.height;
            height = options.width;
        } else {
            width = options.width;
            height = options.height;
        }

        Logger.info(String.format(Locale.US, "Orient: %d, Want: %dx%d @ %d fps and %d kbps",
                options.orientation, width, height, options.frameRate, options.videoBitrate));

        // bit 0 of the flags enables audio
        if ((options.flags & 1) > 0)
            audioCapture = new AudioCapture(options.sampleRate, false);

        try {
            // A stream created earlier by startMirror is reused.
            if (stream == null)
                stream = new GStream(context, handler);
            // Any exception from encoder setup or Init releases everything with reason 0 and makes
            // prepare return false.
            startEncoders(options, densityDpi);
            stream.Init(url, socketId);
        } catch (Exception e) {
            Logger.logException(e);
            releaseAll(0);
            return false;
        }
        return true;
    }

    /////////////////////////

    public int startMirror(Context context, int port) {
        // Returns 0 when the stream cannot be created, otherwise whatever StartMirrorServer
        // returns.
        if (stream == null) {
            try {
                stream = new GStream(context, handler);
            } catch (Exception e) {
                Logger.logException(e);
                return 0;
            }
        }
        return stream.StartMirrorServer(port);
    }

    public void stopMirrorServer() {
        if (stream != null) stream.StopMirrorServer();
    }

    public void closeSocket(int socket) {
        if (stream != null) stream.CloseSocket(socket);
    }

    public String getLastError() {
        return stream != null ? stream.last_error : null;
    }

    /////////////////////////

    public void startEncoders(EncoderOptions options, int densityDpi) throws Exception {
        // Throws when an earlier encoder is still referenced; releaseAll clears both fields, so it
        // has to run between sessions. The audio encoder is only built when bit 0 of flags is set.
        if (videoEncoder != null)
            throw new Exception("Error: video encoder was not shut down properly");

        videoEncoder = new VideoEncoderThread(handler, stream, densityDpi);
        videoEncoder.configureEncoder(
                width, height, options.videoBitrate
        );

        if ((options.flags & 1) != 0) {
            if (audioEncoder != null)
                throw new Exception("Error: audio encoder was not shut down properly");

            audioEncoder = new AudioEncoderThread(handler, stream, audioCapture);
            audioEncoder.configure(options.audioBitrate);
        }
    }

    /////////////////////////

    public boolean isIdle() {
        // Tracks only the projection, so a session running without one still reads as idle.
        return projection == null;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        projection = mediaProjection;
        projection.registerCallback(projectionCallback, null);
    }

    public void releaseProjection() {
        Logger.info("release projection");
        // Unregistering before stop keeps ProjectionCallback from posting a message for this
        // deliberate stop; CoreRelease on the stream runs even when no projection was set.
        if (projection != null) {
            projection.unregisterCallback(projectionCallback);
            projection.stop();
            projection = null;
        }
        if (stream != null) stream.CoreRelease();
    }

    /////////////////////////

    public boolean isAudioMuted() {
        return (audioEncoder != null && audioEncoder.isAlive()) && audioEncoder.silenceInput;
    }

    public boolean isVideoMuted() {
        // Only videoFlags equal to 1 counts as muted, and only while the thread is alive.
        return (videoEncoder != null && videoEncoder.isAlive()) && videoEncoder.videoFlags == 1;
    }

    public boolean isBusy() {
        // True from startEncoders until releaseAll clears videoEncoder, whether or not its thread
        // is still running.
        return videoEncoder != null;
    }

    public boolean toggleAudioMute(Context ctx) {
        // Returns the new mute state, or false when no live audio thread exists; the toast appears
        // only when muting.
        boolean mic_muted = false;
        if (audioEncoder != null && audioEncoder.isAlive()) {
            mic_muted = !audioEncoder.silenceInput;
            audioEncoder.silenceInput = mic_muted;
        }
        if (mic_muted) Toast.makeText(ctx, R.string.muted, Toast.LENGTH_SHORT).show();
        return mic_muted;
    }

    /**
     * Flips videoFlags between 0 and 1 and returns the new value, or 2 when no live video encoder
     * exists.
     */
    public int toggleVideoMute() {
        if (videoEncoder != null && videoEncoder.isAlive()) {
            videoEncoder.videoFlags = videoEncoder.videoFlags == 0 ? 1 : 0;
            return videoEncoder.videoFlags;
        }
        return 2;
    }

    public void setCameraMirror(int mirror) {
        // Writes the EglCore field directly, replacing the value setLayout chose; does nothing
        // until the thread is alive and has its EglCore.
        if (videoEncoder != null && videoEncoder.isAlive() && videoEncoder.egl_core != null) {
            videoEncoder.egl_core.mirror = mirror;
        }
    }
    public void updateCameraOverlay(int action) {
        if (videoEncoder != null && videoEncoder.isAlive()) {
            videoEncoder.pendingAction = action;
        }
    }

    /////////////////////////

    public void stop() {
        Logger.info("re: stop called");

        // The message with what 4, the code sendFinishMessage also uses, goes out at once, or
        // after 998 ms when a running video encoder was asked to stop.
        int delay = 0;
        if (audioCapture != null)
            audioCapture.stopRecording();

        if (videoEncoder != null && videoEncoder.running) {
            videoEncoder.requestStop();
            delay = 998;
        }
        handler.sendEmptyMessageDelayed(4, delay);
    }

    public void releaseAll(int reason) {
        Logger.info("release called");

        if (audioCapture != null)
            audioCapture.release();

        // Each thread is interrupted and given 20 ms to exit; if it still reports running, its
        // resources are released directly from here. Both fields are cleared afterwards, while the
        // stream object is kept for a later prepare or startMirror to reuse.
        if (audioEncoder != null) {
            audioEncoder.interrupt();
            try {
                audioEncoder.join(20);
            } catch (InterruptedException ignored) {}
            if (audioEncoder.running) {
                Logger.error("warn: audio thread didnt finish cleanly");
                audioEncoder.release();
            }
        }
        audioCapture = null;
        audioEncoder = null;

        if (videoEncoder != null) {
            videoEncoder.interrupt();
            try {
                videoEncoder.join(20);
            } catch (InterruptedException ignored) {}
            if (videoEncoder.running) {
                Logger.error("warn: video thread didnt finish cleanly");
                videoEncoder.releaseEncoder();
            }
        }
        videoEncoder = null;

        if (stream != null) {
            // The saved socket is closed before Finish receives the reason.
            if (socketId != 0)
                stream.CloseSocket(socketId);
            stream.Finish(reason);
        }
    }

    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Logger.error("recording cancelled!");
            // Posts only while a projection is held. The message carries what 3 with arg1 1, while
            // sendStopMessage uses arg1 0 and puts its value in arg2, so arg1 tells the two apart.
            if (projection != null) {
                Message m = Message.obtain();
                m.what = 3;
                m.arg1 = 1;
                handler.sendMessage(m);
            }
        }
    }

    public boolean startScreenRecord(StreamService s) {
        // Checks run in order, and each failure logs, shows a toast and returns false: video
        // encoder encoding, audio encoder configured, then a projection when the service's mode is
        // 0.
        if (videoEncoder == null || !videoEncoder.encoding) {
            Logger.error("VideoEncoder not ready");
            Toast.makeText(s, R.string.e_internal, Toast.LENGTH_LONG).show();
            return false;
        }
        if (audioEncoder == null || !audioEncoder.configured) {
            Logger.error("AudioEncoder not ready");
            Toast.makeText(s, R.string.e_internal, Toast.LENGTH_LONG).show();
            return false;
        }
        if (s.streamState.mode == 0 && projection == null) {
            Logger.error("Error: trying to screen stream without media projection");
            Toast.makeText(s, R.string.e_internal, Toast.LENGTH_LONG).show();
            return false;
        }

        Bitmap bg = null;
        String bgim = PrefsHelper.getBackgroundImage(s);

        // A background image is optional, and a failed decode shows a toast while recording goes
        // on with bg null. With bgim_fit set, a bitmap whose size differs from the video is scaled
        // to exactly videoWidth by videoHeight.
        if (bgim != null && bgim.length() > 0) {
            try (InputStream in = s.getContentResolver().openInputStream(Uri.parse(bgim))) {
                bg = BitmapFactory.decodeStream(in, null, null);
            } catch (Exception e) {
                Logger.logException(e);
                Toast.makeText(s, "bg image error", Toast.LENGTH_SHORT).show();
            }

            if (bg != null) {
                if (PrefsHelper.getBoolPref(s, "bgim_fit") && (bg.getWidth() != videoEncoder.videoWidth || bg.getHeight() != videoEncoder.videoHeight)) {
                    bg = Bitmap.createScaledBitmap(bg, videoEncoder.videoWidth, videoEncoder.videoHeight, true);
                }
            }
        }

        // The micmute preference decides whether the audio thread starts silenced and is passed to
        // startCapture as 1 or 0.
        boolean mic_on_start = PrefsHelper.getBoolPref(s, "micmute");

        Logger.info("audio starting");
        if (audioCapture != null) audioCapture.startRecording();

        // Video capture starts only in this branch, so the method returns true only when audio
        // capture is running after startRecording; otherwise neither thread is started.
        if (audioCapture != null && !audioCapture.isStopped()) {
            if (audioEncoder != null) {
                audioEncoder.silenceInput = mic_on_start;
                audioEncoder.start();
            }

            Logger.info("screen record starting");
            int adaptive_opt = PrefsHelper.getBoolPrefOrTrue(s, "vadaptive") ? 1 : 0;
            videoEncoder.startCapture(s, s.faceCamController.cameraHolder, projection, bg, mic_on_start ? 1 : 0, adaptive_opt);
            return true;
        }
        else
            Toast.makeText(s, "Error: Audio/Mic did not start!", Toast.LENGTH_LONG).show();

        return false;
    }
}
