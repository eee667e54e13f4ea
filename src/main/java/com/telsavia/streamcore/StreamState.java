package com.telsavia.streamcore;

public class StreamState {
    public int state = 1;
    public int mode = 0;
    public int phase = 0;

    StreamState() {
    }

    /**
     * State starts at 1. Every state except 2 counts as running, including the live state 4.
     */
    public boolean isRunning() {
        return state != 2;
    }

    public boolean isLive() {
        return state == 4;
    }
}
