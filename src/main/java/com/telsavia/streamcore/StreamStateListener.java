package com.telsavia.streamcore;

/**
 * onServiceStatus reports a status code and its argument; onServiceBound carries no data.
 */
public interface StreamStateListener {
    void onServiceStatus(int code, int arg);
    void onServiceBound();
}
