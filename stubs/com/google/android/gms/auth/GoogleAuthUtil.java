// Stand-in for play-services-auth's GoogleAuthUtil (not served by any registry): no Google account is signed in here, so no token is ever issued.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

public class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** Fails: without Play services no account can grant a token for the scope. */
    public static String getToken(Context context, Account account, String scope)
            throws UserRecoverableAuthException, GoogleAuthException {
        throw new GoogleAuthException("no account signed in for " + (account == null ? "null" : account.name)
                + " (" + scope + ")");
    }

    /** Drops a token from the cache: this stand-in issues none, so none is held. */
    public static void clearToken(Context context, String token) {
    }
}
