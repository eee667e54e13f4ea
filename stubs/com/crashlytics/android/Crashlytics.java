// Stand-in for Crashlytics (Fabric SDK, not served by any registry): crash notes and non-fatal exceptions go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }
}
