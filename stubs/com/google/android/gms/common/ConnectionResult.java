// Stand-in for play-services-base's ConnectionResult (not served by any registry): the availability codes in use.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
