// Stand-in for the billing helper's inventory (billing service not served by any registry): the items the store reports as owned.
package com.android.billing;

import java.util.HashMap;
import java.util.Map;

public class ItemStore {
    /** Filled by nothing in the app; only tests in this package put items here. */
    final Map<String, ItemEntry> items = new HashMap<>();

    public ItemEntry getItem(String itemId) {
        return items.get(itemId);
    }
}
