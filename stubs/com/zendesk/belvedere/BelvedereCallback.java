// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.belvedere;

/** Receives the files the user picked, unless cancelled first. */
public abstract class BelvedereCallback<T> {
    private boolean cancelled;

    public abstract void success(T result);

    public void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
