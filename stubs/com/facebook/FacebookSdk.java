// Stand-in for the Facebook SDK's settings (not served by any registry): nothing is logged or sent here, so the settings steer nothing.
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
