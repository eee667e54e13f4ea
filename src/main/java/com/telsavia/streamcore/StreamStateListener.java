package com.telsavia.streamcore;

/**
 * onUpdate reports a code and a retry count; onComplete carries no data.
 */
public interface StreamStateListener {
    void onUpdate(int code, int retries);
    void onComplete();
}
