// Stand-in for the Facebook SDK's LoggingBehavior (not served by any registry): the log categories in use.
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
