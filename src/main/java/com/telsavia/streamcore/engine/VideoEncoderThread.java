/*
 * Runs one loop that polls the encoder about every 8 ms, forwards codec config and encoded frames
 * to gStream, and draws a new frame while the frame listener has counted any. Frame arrivals come
 * in from other threads through the atomic pendingFrames. pendingAction and videoFlags are plain
 * package-visible fields that the loop reads and clears. The first config push waits for audio
 * config and then for the gStream pipeline to run; frames are forwarded only after that. Every
 * second pass refreshes the overlay, applies any pending action and, when enabled, steps the
 * bitrate. Failures go to the service Handler, and the end of the loop stops the pipeline and
 * encoder and releases the EGL state.
 */
package com.telsavia.streamcore.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.StreamService;
import com.telsavia.streamcore.capture.CameraController;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the AVC encoder and its input surface. run() renders screen or camera frames through EGL
 * into that surface and pushes the encoded output to gStream. configureEncoder must succeed before
 * startCapture, because run() uses encoder and inputSurface without checking them.
 */
public class VideoEncoderThread extends Thread implements SurfaceTexture.OnFrameAvailableListener {

	private GStream gStream;

	// other references
	private StreamService service;
	private CameraController camera;
	private MediaProjection projection;
	private Handler handler;

	/**
	 * The density is passed on to the virtual display that prepareSurfaces creates.
	 */
	public VideoEncoderThread(Handler svh, GStream gs, int density){
		gStream = gs;
		handler = svh;
		densityDpi = density;

		running = false;
		encoding = false;
	}

	/**
	 * May be called from another thread, hence the atomic count; run() draws one frame per pass
	 * while the count is positive.
	 */
	public void onFrameAvailable(SurfaceTexture st){
		pendingFrames.incrementAndGet();
	}

	void configureEncoder(int w, int h, int bitrate) throws Exception
	{
		Logger.info("init encoder");

		videoWidth = w;
		videoHeight = h;
		// The bitrate argument is multiplied by 1000, and the step is half the target; for
		// example, 2500 gives a target of 2,500,000 and a step of 1,250,000.
		targetBitrate = bitrate * 1000;
		bitrateStep = targetBitrate / 2;

		if(null == gStream)
			throw new Exception("GStream core not available");

		try {
			encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		}
		catch(Exception e) {
			throw new Exception("Video encoder creation failed", e);
		}

		MediaCodecInfo cinfo = encoder.getCodecInfo();
		MediaCodecInfo.CodecCapabilities ccap =
                cinfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // An unsupported size at 30 fps is only logged; configuration still proceeds.
        if( !ccap.getVideoCapabilities().areSizeAndRateSupported(videoWidth,
                videoHeight, 30)){
        	Logger.info("Video size and fps support check failed");
        }

		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
		format.setInteger(MediaFormat.KEY_BIT_RATE, targetBitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE,30);
		// Requests a key frame every second. The surface colour format means input arrives through
		// inputSurface rather than through input buffers.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

		MediaCodecInfo.EncoderCapabilities enccap =
				cinfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getEncoderCapabilities();
		// CBR is requested only when the codec supports it; otherwise the codec's default mode
		// applies.
		if(enccap.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)){
			format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
		}
		try{
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		}
		catch(Exception e){
			// Releases the codec so that a failed configure leaves encoder null.
			encoder.release();
			encoder = null;
			throw new Exception("Encoder configure failed", e);
		}
		// The EGL surface that run() renders into; it is valid only after a successful configure.
		inputSurface = encoder.createInputSurface();

		Logger.info("Video Encoder configured");
		encoding = true;
	}

	/**
	 * Stores the references that run() reads, then starts the thread.
	 */
	void startCapture(StreamService svc, CameraController cam, MediaProjection p,
				Bitmap bm, int initialFlags, int abr){

		videoFlags = initialFlags;
		adaptiveBitrate = abr;
		overlay_bitmap = bm;

		service = svc;
		camera = cam;
		projection = p;
		start();
	}

	void requestStop(){
		// On the main thread, the end-of-stream signal and the surface release run on a new
		// thread, keeping codec calls off the main thread. Elsewhere they run inline. Errors are
		// ignored; the loop later sees the EOS flag and exits.
		if(Looper.getMainLooper().getThread() == Thread.currentThread()){
			Runnable r = new Runnable() {
				public void run() {
					try{
						encoder.signalEndOfInputStream();
					}catch(Exception e){}
					releaseInputSurface();
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
		else{
			try{
				encoder.signalEndOfInputStream();
			}catch(Exception e){}

			releaseInputSurface();
		}
	}

	private void releaseInputSurface(){
		if(null != inputSurface){
			inputSurface.release();
			inputSurface = null;
		}
	}

	void releaseEncoder(){
		// Errors from stop and release are swallowed so that the input surface is always released.
		try{
			encoder.stop();
		}catch(Exception e){}
		try{
			encoder.release();
		}catch(Exception e){}
		releaseInputSurface();
	}

	// step the bitrate down while frames are dropped, back up towards the target otherwise
	private void adjustBitrate(int idx){

		// Example with a target of 2,000,000 and a step of 1,000,000. With 4 or more dropped
		// frames, a current value above both BITRATES[0]*1000 and the step falls by 500,000 per
		// call. Once it cannot fall further, a call with idx 32 and videoFlags 0 sets flag 2,
		// which makes drawFrame skip the screen layer.
		int dropped_frames = gStream.GetDroppedFrameCount();
		// Reads the last value applied through the bundle, not a value queried from the encoder.
		int current_bitrate = encoder_params.getInt("video-bitrate");

		if(dropped_frames >= 4){
			if(current_bitrate > (PrefsHelper.BITRATES[0]*1000) && current_bitrate > bitrateStep){
				current_bitrate -= (bitrateStep >> 1);
				encoder_params.putInt("video-bitrate",current_bitrate);
				try{
					encoder.setParameters(encoder_params);
				}catch(Exception e){ }
			}
			else{
				if(videoFlags == 0 && idx == 32){
					videoFlags |= 2;
				}
			}
		}
		else{
			// Raises the bitrate by half a step only on the idx 32 call, about once every 32
			// passes, and drops every flag except value 1.
			if(current_bitrate < targetBitrate && idx == 32){

				current_bitrate += (bitrateStep >> 1);
				encoder_params.putInt("video-bitrate",current_bitrate);
				try{
					encoder.setParameters(encoder_params);
				}catch(Exception e){ }

			}
			if(videoFlags != 0)
				videoFlags = videoFlags & 1;
		}
	}

	/**
	 * Mode 1 routes the camera preview into the screen texture. Other modes create a virtual
	 * display that renders into a Surface over the same texture. camera must be non-null in both
	 * branches because setLayout reads its preview size.
	 */
	private boolean prepareSurfaces(TextureRenderer rend, EglCore egl_core){

		if(current_mode == 1){
			Logger.info("kicking camera");
			if(!camera.setPreviewSurface(rend.getInputTexture())){
				return false;
			}
			egl_core.setLayout(camera.previewWidth,camera.previewHeight,service.faceCamController.previewWindow.getWidth(),
					service.faceCamController.previewWindow.getHeight(), service.screenMetrics.width,
					service.screenMetrics.height,current_mode);
			// The viewport is applied here only in mode 1.
			egl_core.applyViewport();
		}
		else{
			videoSurface = new Surface(rend.getInputTexture());
			Logger.info("start virtual display");
			try {
				virtualDisplay = projection.createVirtualDisplay("AceScreenStream", videoWidth, videoHeight,
					densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, videoSurface, null, null);
			} catch (Exception e){
				Logger.logException(e);
				virtualDisplay = null;
				return false;
			}

			egl_core.setLayout(camera.previewWidth,camera.previewHeight,service.faceCamController.previewWindow.getWidth(),
					service.faceCamController.previewWindow.getHeight(), service.screenMetrics.width,
					service.screenMetrics.height,current_mode);
		}
		return true;
	}

	private void releaseSurfaces(TextureRenderer rend, EglCore egl_core){
		// An exception stops the remaining steps and is logged. The renderer's GL objects are
		// released before egl_core.
		try{
			if(virtualDisplay != null)
				virtualDisplay.release();
			if(videoSurface != null)
				videoSurface.release();
			rend.release();
			egl_core.release();
		}catch(Exception e){
			Logger.logException(e);
		}
	}

	public void run(){
		// EGL state and the renderer are created on this thread, and makeCurrent below binds the
		// context to it.
		egl_core = new EglCore(videoWidth, videoHeight);
		rend = new TextureRenderer(egl_core);


		last_overlay_result = 0;
		pendingFrames.set(0);
		pendingAction = 0;
		videoSurface = null;
		virtualDisplay = null;


		MediaCodec.BufferInfo vbi = new MediaCodec.BufferInfo();
		encoder_params = new Bundle(1);
		// The initial bundle holds the target bitrate; adjustBitrate edits the same bundle later.
		encoder_params.putInt("video-bitrate",targetBitrate);

		// The mode is read once, and current_mode keeps it for the life of the thread.
		current_mode = service.streamState.mode;
		if(current_mode == 1){
			// In camera mode, the face-cam preview texture is handed to EglCore alongside the
			// encoder surface.
			if(!egl_core.setup(service.faceCamController.previewWindow.getPreviewTexture(), inputSurface)){
				Logger.info("egl_setup(cam) failure");
				releaseSurfaces(rend,egl_core);
				MessageSender.sendFinishMessage(handler, 1);
				return;
			}
		}
		else{
			if(!egl_core.setup(null, inputSurface)){
				Logger.info("egl_setup(nil) failure");
				releaseSurfaces(rend,egl_core);
				MessageSender.sendFinishMessage(handler, 1);
				return;
			}
		}
		egl_core.makeCurrent();

		if(!rend.createProgram()){
			Logger.info("video program not created");
			releaseSurfaces(rend,egl_core);
			MessageSender.sendFinishMessage(handler, 1);
			return;
		}

		// Registers this thread as the frame listener. The bitmap can be recycled because
		// setupSurfaces already drew it into its texture.
		rend.setupSurfaces(overlay_bitmap, this);
		if(overlay_bitmap != null){
			overlay_bitmap.recycle();
			overlay_bitmap = null;
		}
		rend.beginDraw();

		if(!prepareSurfaces(rend,egl_core)){
			MessageSender.sendFinishMessage(handler, 1);
			releaseSurfaces(rend,egl_core);
			return;
		}

		try{
			// The encoder starts only after the surfaces are ready; setParameters applies the
			// initial bitrate.
			encoder.start();
			encoder.setParameters(encoder_params);
		}catch(Exception e){
			Logger.info("Video encoder failed to start:");
			Logger.logException(e);
			releaseSurfaces(rend,egl_core);
			MessageSender.sendFinishMessage(handler, 2);
			return;
		}

		running = true;
		// Base time for the presentation stamps computed below.
		start_nanotime = System.nanoTime();
		frameCount = 0;

		Logger.info("v.th.start");
		while(running){
			try {
				// Paces the loop; an interrupt ends it.
				Thread.sleep(8);
			} catch (InterruptedException e) { break; }

			int idx;
			try{
				// A timeout of 0 returns at once. -1 means no output is ready, which the idle
				// redraw below checks; other negative values fall through.
				idx = encoder.dequeueOutputBuffer(vbi, 0);
			}catch(Exception e){
				Logger.info("Video Encoder Failed");
				Logger.logException(e);
				MessageSender.sendStopMessage(handler, 10);
				break;
			}
			if(idx >= 0){
				// got data
				ByteBuffer b_data;
				try{
					b_data = encoder.getOutputBuffer(idx);
				}catch(Exception e){
					Logger.info("Video Encoder: Failed to get buffer");
					Logger.logException(e);
					MessageSender.sendStopMessage(handler, 10);
					break;
				}
				// Codec config data is pushed only once; a repeat is logged and dropped.
				if( 0 != (vbi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)){
					// push config to gstream
					if(gStream.have_video_config){
						Logger.info("video config repeat!");
					}
					else config: {
						int wait_counter;
						int ret = gStream.PushVideoConfig(b_data,vbi.offset,vbi.size,videoWidth,videoHeight);
						if(ret == 0){
							handler.sendEmptyMessage(3);
							Logger.info("video config failure");
							break config;
						}
						else {
							gStream.have_video_config = true;
						}

						wait_counter = 0;
						// Waits up to 256 rounds of about 2 ms each for the audio side to push its
						// config.
						while(!gStream.have_audio_config){
							Thread.yield();
							try {
					       		Thread.sleep(2);
							} catch (InterruptedException e) { break; }

							if(++wait_counter > 256){
								handler.sendEmptyMessage(3);
								Logger.info("waited too long for audio to start (video)");
								break;
							}
						}
						if(!gStream.have_audio_config){
							break config;
						}

						gStream.Start();

						// wait for pipeline to start
						wait_counter = 0;
						// Waits up to 128 rounds of about 2 ms each for the pipeline to report
						// that it is running.
						while(!gStream.app_running){
							Thread.yield();
							try {
					       		Thread.sleep(2);
							} catch (InterruptedException e) { break; }

							if(++wait_counter > 128){
								handler.sendEmptyMessage(3);
								Logger.info("waited too long for pipe to start (video)");
								break;
							}
						}
						if(!gStream.app_running){
							break config;
						}
					}
				}
				else{
					// Frames dequeued before the pipeline runs are released without being sent.
					if(gStream.app_running){
						last_frame_stamp = System.nanoTime();
						// The stamp comes from System.nanoTime at dequeue, relative to
						// start_nanotime, and replaces the codec's own timestamp; last_frame_stamp
						// also feeds the idle redraw.
						vbi.presentationTimeUs = last_frame_stamp - start_nanotime;
						int ret = gStream.PushVideoFrame(b_data,vbi.offset,vbi.size,vbi.presentationTimeUs);
						if(ret != 0){
							// send error
							MessageSender.sendStopMessage(handler, ret);
							Logger.info("video pump failure");
							break;
						}
					}
				}
				// release buffer
				try{
					// Every dequeued index must be returned to the codec, whether or not it was
					// forwarded.
					encoder.releaseOutputBuffer(idx, false);
				}catch(Exception e){
					Logger.info("Video Encoder: Failed to release buffer");
					Logger.logException(e);
					MessageSender.sendStopMessage(handler, 10);
					break;
				}
				// The EOS flag follows requestStop's end-of-stream signal; message 4 is posted 512
				// ms later.
				if((vbi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
					Logger.info("video EOS reached");
					handler.sendEmptyMessageDelayed(4, 512);
					break;
				}
			}

			// overlay, pending actions and bitrate are handled every second iteration
			if((frameCount % 2) == 0){

				// The overlay is cleared and redrawn each time; a non-zero result makes drawFrame
				// draw the overlay layer.
				Canvas canvas = rend.lockCanvas();
				if(canvas != null){
					canvas.drawColor(0,PorterDuff.Mode.CLEAR);
					last_overlay_result = service.drawOverlays(canvas);
					rend.unlockCanvas(canvas);
				}

				// Action 1 reattaches the camera and redoes the layout, and action 2 only redoes
				// the layout; any other non-zero value is simply cleared.
				if(pendingAction != 0){

					if(pendingAction == 1){
						// reattach camera preview
						camera.setPreviewSurface(rend.getInputTexture());
						egl_core.setLayout(camera.previewWidth,camera.previewHeight,
								service.faceCamController.previewWindow.getWidth(),
								service.faceCamController.previewWindow.getHeight(), service.screenMetrics.width,
								service.screenMetrics.height,current_mode);
					}
					else if (pendingAction == 2){
						// update layout
						egl_core.setLayout(camera.previewWidth,camera.previewHeight,
								service.faceCamController.previewWindow.getWidth(),
								service.faceCamController.previewWindow.getHeight(), service.screenMetrics.width,
								service.screenMetrics.height,current_mode);
					}

					pendingAction = 0;
				}

				if(0 != adaptiveBitrate)
					adjustBitrate(frameCount);
				// After the first cycle, frameCount runs from 1 to 32, so the check above runs on
				// even values and idx 32 comes once per 32 passes.
				if(frameCount == 32)
					frameCount = 0;
			}
			frameCount++;

			// Consumes one counted frame per pass, so a backlog drains one frame at a time.
			if(pendingFrames.get() > 0){
				rend.drawFrame(current_mode,videoFlags,last_overlay_result,service.faceCamController.previewWindow.getWidth() > 2);
				pendingFrames.decrementAndGet();
			}
			else{
				if(idx == -1){
					// no encoder output and no new frame
					if((System.nanoTime() - last_frame_stamp) > 40000000){
						// redraw after 40 msec without a frame
						rend.drawFrame(current_mode,videoFlags,last_overlay_result,service.faceCamController.previewWindow.getWidth() > 2);
					}
				}
			}
		}

		// Stops the pipeline first, so that no frames are pushed after the encoder stops.
		if(gStream.app_running){
			Logger.info("stopping pipeline");
			gStream.Stop();
			gStream.app_running = false;
		}
		// stop encoder workflow
		if(running){
			Logger.info("stopping video encoder");

			try {
				encoder.stop();
			} catch (Exception e) {
				Logger.logException(e);
			}
			running = false;
		}
		releaseSurfaces(rend,egl_core);
		Logger.info("v.th.end");
		// Marks the thread as finished; configureEncoder set this to true.
		encoding = false;
	}

	/**
	 * Set by configureEncoder and cleared when run() ends.
	 */
	boolean encoding;
	boolean running;
	private Bundle encoder_params;
	private long start_nanotime;
	private long last_frame_stamp;
	private Bitmap overlay_bitmap;
	private int densityDpi;

	EglCore egl_core;
	TextureRenderer rend;

	int videoWidth;
	int videoHeight;

	private int targetBitrate;
	private int bitrateStep;
	private int adaptiveBitrate;
	int videoFlags;

	private Surface inputSurface = null;
	private Surface videoSurface = null;
	private MediaCodec encoder = null;
	private VirtualDisplay virtualDisplay;
	private int frameCount;
	private int current_mode;

	/**
	 * Read and reset to 0 by the loop every second pass; values 1 and 2 have effects.
	 */
	int pendingAction;
	private final AtomicInteger pendingFrames = new AtomicInteger();

	private int last_overlay_result;
}
