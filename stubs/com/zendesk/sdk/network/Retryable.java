// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.sdk.network;

import android.view.View;

/** Implemented by a host that can offer the user a retry of a failed send. */
public interface Retryable {
    void onRetryAvailable(String message, View.OnClickListener retryAction);
}
