// Stand-in for the Facebook SDK's settings (not served by any registry): keeps the debug switch and logging behaviours; nothing is sent.
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    private static boolean debugEnabled;
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    private FacebookSdk() {
    }

    public static synchronized void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}
