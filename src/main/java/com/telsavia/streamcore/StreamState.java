package com.telsavia.streamcore;

public class StreamState {
    public int status = 1;
    public int code = 0;
    public int retries = 0;

    StreamState() {
    }

    /**
     * Status starts at 1. Every status except 2 counts as ready, including the done status 4.
     */
    public boolean isReady() {
        return status != 2;
    }

    public boolean isDone() {
        return status == 4;
    }
}
