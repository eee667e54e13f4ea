package com.telsavia.streamcore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StreamStateTest {
    @Test
    public void onlyIdleIsNotRunningAndOnlyState4IsLive() {
        StreamState s = new StreamState();
        s.state = 2;  // idle, as StreamService sets it on create and after a release
        assertFalse(s.isRunning());
        assertFalse(s.isLive());

        s.state = 4;  // encoder reported live
        assertTrue(s.isRunning());
        assertTrue(s.isLive());

        s.state = 5;  // stopping: still running until the release resets it
        assertTrue(s.isRunning());
        assertFalse(s.isLive());
    }
}
