// Stand-in for Amazon In-App Purchasing v1 ItemDataResponse: the requested skus the store offers, by sku.
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {

    private final Map<String, Item> mItemData;

    public ItemDataResponse(Map<String, Item> itemData) {
        mItemData = itemData;
    }

    public Map<String, Item> getItemData() {
        return mItemData;
    }
}
