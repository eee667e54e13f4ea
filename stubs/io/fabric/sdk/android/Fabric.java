// Stand-in for the Fabric/Crashlytics SDK (not served): its logger writes to android.util.Log.
package io.fabric.sdk.android;

import android.util.Log;

public class Fabric {
    private static final Logger LOGGER = new Logger() {
        public void d(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }
        public void e(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
    };

    public static Logger getLogger() {
        return LOGGER;
    }

    public interface Logger {
        void d(String tag, String msg);
        void e(String tag, String msg);
    }
}
