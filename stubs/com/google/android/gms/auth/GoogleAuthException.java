// Stand-in for play-services-auth's GoogleAuthException (not served by any registry): the error a token request fails with.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
