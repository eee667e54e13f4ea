// Stand-in for the Fabric/Crashlytics SDK (not served): crash-log entries go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable t) {
        Log.w(TAG, t);
    }
}
