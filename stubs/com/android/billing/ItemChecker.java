// Stand-in for the app store's in-app billing helper (billing service not served by any registry): no store here, so it finds no purchase and no purchase succeeds.
package com.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Results go to the handler as messages: 1000 setup (arg1 0 = ready), 1001 inventory
 * (arg1 0 = read, obj the ItemStore), 1002 purchase (arg1 the store's response code).
 */
public class ItemChecker {
    /** Response code of a purchase flow that ended without buying. */
    static final int NOT_BOUGHT = 1;

    private final Handler handler;
    private boolean stopped;
    private int flowRequestCode = -1;

    public ItemChecker(Context context, Handler handler, String key) {
        this.handler = handler;
    }

    /** Sets up the helper: nothing to connect to, so it reports ready (1000, arg1 0). */
    public void start() {
        post(1000, 0, 0, null);
    }

    /** Disposes the helper: it posts nothing afterwards. */
    public synchronized void stop() {
        stopped = true;
        flowRequestCode = -1;
    }

    /** Reads the owned items (1001, arg1 0): the store holds no purchase. */
    public void queryItems() {
        post(1001, 0, 0, new ItemStore());
    }

    public synchronized void post(int what, int arg1, int arg2, Object obj) {
        if (!stopped) {
            Message.obtain(handler, what, arg1, arg2, obj).sendToTarget();
        }
    }

    /** No store to buy from: the flow ends at once as not bought (1002, arg1 NOT_BOUGHT). */
    public synchronized void launchPurchaseFlow(Activity activity, String itemId, String itemType, int requestCode,
            String payload) {
        flowRequestCode = requestCode;
        post(1002, NOT_BOUGHT, 0, null);
    }

    /** True when the result answers this helper's purchase flow; that flow has already ended. */
    public synchronized boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (flowRequestCode == -1 || requestCode != flowRequestCode) {
            return false;
        }
        flowRequestCode = -1;
        return true;
    }
}
