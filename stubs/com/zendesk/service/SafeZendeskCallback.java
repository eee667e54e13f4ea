// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.service;

/** Wraps a callback so that cancel() stops any later result from reaching it. */
public class SafeZendeskCallback<T> extends ZendeskCallback<T> {
    private ZendeskCallback<T> callback;

    public SafeZendeskCallback(ZendeskCallback<T> callback) {
        this.callback = callback;
    }

    public static <T> SafeZendeskCallback<T> from(ZendeskCallback<T> callback) {
        return new SafeZendeskCallback<>(callback);
    }

    public void cancel() {
        callback = null;
    }

    @Override
    public void onSuccess(T result) {
        if (callback != null) callback.onSuccess(result);
    }

    @Override
    public void onError(ErrorResponse error) {
        if (callback != null) callback.onError(error);
    }
}
