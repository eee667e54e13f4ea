/*
 * Java side of a native streaming core. The static block loads the gstreamer_android and app
 * libraries and runs ClassInit before any instance exists. The constructor initializes GStreamer
 * with the context. Init starts a session through CoreInit, and Finish ends it through CoreFini.
 * The on... methods pass native state to the handler as messages 5 and 29, or keep an error text
 * in last_error. Encoders feed the core through the Push methods.
 */
package com.telsavia.streamcore.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

import org.freedesktop.gstreamer.GStreamer;

public class GStream {
	private long native_custom_data;           // Native code will use this to keep private data

	/**
	 * app_running is set by onGStreamerInitialized when state exceeds 1. Init and Finish clear the
	 * have_ flags, so config can be pushed again in the next session.
	 */
	public boolean app_running, have_video_config, have_audio_config;
	private Handler handler;
	public String last_error;
	public boolean core_started = false;

	static {
		System.loadLibrary("gstreamer_android");
		System.loadLibrary("app");
		ClassInit();
	}

	public GStream(Context ctx, Handler parent) throws Exception {
		handler = parent;
		GStreamer.init(ctx);
	}

	public void Init(String url, int socketId) throws Exception {
		app_running = false;
		have_video_config = false;
		have_audio_config = false;
		last_error = null;
		// A result of 0 means failure. CoreFini(0) undoes the partial init before the throw, and
		// core_started stays false. The URL is encoded with the platform default charset.
		if (CoreInit(url.getBytes(), socketId) == 0) {
			CoreFini(0);
			throw new Exception("core failed to init");
		}
		core_started = true;
	}

	public void Finish(int rtmpRC) {
		CoreFini(rtmpRC);
		app_running = false;
		have_video_config = false;
		have_audio_config = false;
		core_started = false;
	}

	/**
	 * A state of 2 or higher marks the app as running. removeMessages(5) drops any undelivered
	 * earlier state, so the handler sees only the latest one.
	 */
	void onGStreamerInitialized(int state) {
		app_running = state > 1;
		Message m = Message.obtain();
		m.what = 5;
		m.arg1 = state;
		handler.removeMessages(5);
		handler.sendMessage(m);
	}

	/**
	 * Unlike state messages, these are not deduplicated, so every reason/param pair is delivered.
	 */
	void onMirrorServerCtl(int reason, int param) {
		Message m = Message.obtain();
		m.what = 29;
		m.arg1 = reason;
		m.arg2 = param;
		handler.sendMessage(m);
	}

	void onGSError(String error) {
		this.last_error = error;
	}

	// lifeCycle
	private static native boolean ClassInit();
	public native int CoreInit(byte[] url, int socketId);
	public native int Start();
	public native void Stop();
	public native void CoreFini(int reason);

	// optional
	public native int GetDroppedFrameCount();
	public native String GetGStreamerInfo();

	// mediaproducers
	public native int PushVideoConfig(ByteBuffer cfg, int offset, int size, int width, int height);
	public native int PushVideoFrame(ByteBuffer frame, int offset, int size, long pts);
	public native int PushAudioConfig(ByteBuffer cfg, int offset, int size);
	public native int PushAudioFrame(ByteBuffer frame, int offset, int size, long pts);
	public native void RepeatLastFrame(long pts);

	// mirror server
	public native int StartMirrorServer(int port);
	public native void StopMirrorServer();
	public native void CloseSocket(int fd);
	public native void CoreRelease();
}
