// Stand-in for Amazon In-App Purchasing v1 Item: a product the store offers, with its price text.
package com.amazon.inapp.purchasing;

public class Item {

    public enum ItemType {
        ENTITLED,
        SUBSCRIPTION
    }

    private final String mSku;
    private final ItemType mItemType;
    private final String mPrice;

    public Item(String sku, ItemType itemType, String price) {
        mSku = sku;
        mItemType = itemType;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public ItemType getItemType() {
        return mItemType;
    }

    public String getPrice() {
        return mPrice;
    }
}
