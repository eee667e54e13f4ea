package com.android.billing;

import android.content.Context;
import android.os.Handler;

/** Test code: the billing stand-in set to paid, its inventory owning item "0001". */
public class PaidItemChecker extends ItemChecker {
    public PaidItemChecker(Context context, Handler handler) {
        super(context, handler, "");
    }

    @Override
    public void queryItems() {
        ItemStore store = new ItemStore();
        store.items.put("0001", new ItemEntry(0));
        post(1001, 0, 0, store);
    }
}
