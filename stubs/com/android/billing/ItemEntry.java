// Stand-in for the billing helper's purchase record (billing service not served by any registry): one owned item and its state.
package com.android.billing;

public class ItemEntry {
    private final int status;

    /** status 0 = purchased. Made only by tests in this package. */
    ItemEntry(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
