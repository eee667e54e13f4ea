/*
 * Posts a message to the given handler with what 3 or 4, arg1 0 and the caller's value in arg2.
 */
package com.telsavia.streamcore.engine;

import android.os.Handler;
import android.os.Message;

public class MessageSender {

    public static void sendStopMessage(Handler handler, int arg) {
        Message m = Message.obtain(handler, 3, 0, arg);
        m.sendToTarget();
    }
    public static void sendFinishMessage(Handler handler, int arg) {
        Message m = Message.obtain(handler, 4, 0, arg);
        m.sendToTarget();
    }
}
