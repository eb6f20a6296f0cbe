package com.zaltafen.pmx_client.models.user;

/**
 * A subscription product of the app store with its price as the store shows it.
 */
public class SubscriptionInfo {
    public String mProductId;
    /**
     * Kept as text. Nothing here parses it into a number.
     */
    public String mPrice;

    public SubscriptionInfo(String productId, String price) {
        mProductId = productId;
        mPrice = price;
    }
}
