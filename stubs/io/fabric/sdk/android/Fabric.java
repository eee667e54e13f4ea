// Stand-in for the Fabric SDK (not served by any registry): starts no kits remotely, its logger writes to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public interface Logger {
        void d(String tag, String msg);

        void e(String tag, String msg);
    }

    private static final Logger LOGGER = new Logger() {
        @Override
        public void d(String tag, String msg) {
            Log.d(tag, String.valueOf(msg));
        }

        @Override
        public void e(String tag, String msg) {
            Log.e(tag, String.valueOf(msg));
        }
    };

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            LOGGER.d("Fabric", "kit " + kit.getClass().getSimpleName() + " started (local log only)");
        }
        return new Fabric();
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
