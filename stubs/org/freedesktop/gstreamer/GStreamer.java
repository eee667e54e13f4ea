// Stand-in for GStreamer for Android's init class (not served); the engine it starts is stubs/native/app.c.
package org.freedesktop.gstreamer;

import android.content.Context;

public class GStreamer {
	public static void init(Context context) throws Exception {
		// Nothing to set up: the stand-in engine has no plugins, fonts or certificates to load.
	}
}
