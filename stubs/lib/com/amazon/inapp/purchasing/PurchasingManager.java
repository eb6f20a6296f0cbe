// Stand-in for Amazon In-App Purchasing v1 PurchasingManager: a store that answers unpaid (no offers, purchases fail, no receipts).
package com.amazon.inapp.purchasing;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Every request is answered later on the main thread through the registered observer (the last
 * one registered). The store offers nothing and the user owns nothing, unless a test said
 * otherwise with setOwnedItemsForTest.
 */
public final class PurchasingManager {

    private static final String USER_ID = "local-user";

    private static final Map<String, Item> sOwnedItems = new LinkedHashMap<>();
    private static BasePurchasingObserver sObserver;

    private PurchasingManager() {
    }

    /**
     * Test hook, called by no app code: the store offers exactly these items at their prices and
     * the user owns them (receipts in purchase updates, ALREADY_ENTITLED on purchase). No
     * arguments restore the unpaid store.
     */
    public static void setOwnedItemsForTest(Item... items) {
        sOwnedItems.clear();
        for (Item item : items)
            sOwnedItems.put(item.getSku(), item);
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
        // The Amazon SDK passes whether it runs in sandbox mode; this stub always passes true.
        deliver(o -> o.onSdkAvailable(true));
    }

    /**
     * Returns nothing here, while the SDK returns a request id that its response carries back.
     */
    public static void initiateGetUserIdRequest() {
        deliver(o -> o.onGetUserIdResponse(new GetUserIdResponse(USER_ID)));
    }

    public static void initiateItemDataRequest(Set<String> skus) {
        Map<String, Item> itemData = new HashMap<>();
        for (String sku : skus) {
            Item item = sOwnedItems.get(sku);
            if (item != null)
                itemData.put(sku, item);
        }
        deliver(o -> o.onItemDataResponse(new ItemDataResponse(itemData)));
    }

    /** Nothing can be bought here: an owned sku answers ALREADY_ENTITLED, any other FAILED. */
    public static void initiatePurchaseRequest(String sku) {
        PurchaseResponse.PurchaseRequestStatus status = sOwnedItems.containsKey(sku)
                ? PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED
                : PurchaseResponse.PurchaseRequestStatus.FAILED;
        deliver(o -> o.onPurchaseResponse(new PurchaseResponse(USER_ID, status, null)));
    }

    /** Answers the receipts from the offset on, all in one page. */
    public static void initiatePurchaseUpdatesRequest(Offset offset) {
        List<Receipt> receipts = new ArrayList<>();
        int position = 0;
        for (Item item : sOwnedItems.values()) {
            if (position++ >= offset.mPosition)
                receipts.add(new Receipt(item.getSku(), item.getItemType(), USER_ID + ":" + item.getSku()));
        }
        Offset end = new Offset(Math.max(position, offset.mPosition));
        deliver(o -> o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(USER_ID, receipts, end, false)));
    }

    private static void deliver(Consumer<BasePurchasingObserver> answer) {
        BasePurchasingObserver observer = sObserver;
        if (observer != null)
            new Handler(observer.mContext.getMainLooper()).post(() -> answer.accept(observer));
    }
}
