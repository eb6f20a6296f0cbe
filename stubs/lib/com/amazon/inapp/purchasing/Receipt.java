// Stand-in for Amazon In-App Purchasing v1 Receipt: proof that the user owns a sku (sent to the server as JSON).
package com.amazon.inapp.purchasing;

/**
 * Unlike the SDK's Receipt, this stub has no getters.
 */
public class Receipt {

    private final String mSku;
    private final Item.ItemType mItemType;
    private final String mPurchaseToken;

    public Receipt(String sku, Item.ItemType itemType, String purchaseToken) {
        mSku = sku;
        mItemType = itemType;
        mPurchaseToken = purchaseToken;
    }
}
