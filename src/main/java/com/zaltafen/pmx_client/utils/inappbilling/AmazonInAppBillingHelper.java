/*
 * Drives Amazon in-app purchasing for covers and subscriptions. initInAppBilling registers an
 * AmazonPurchaseObserver and asks the store for item data on every Amazon product id in the
 * database. The observer later feeds the result back through setAvailableSubscriptionIds, which
 * fills the subscription list and price map read by getValidSubscriptionInfos and getEditionPrice.
 * Purchase and restore requests reach PurchasingManager only after the observer is registered;
 * otherwise a toast is shown. Results come back through the observer, are turned into JSON and
 * posted to the server. Restores keep requesting further pages while the store reports more.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.exceptions.ProductNotFoundException;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonInAppBillingHelper extends InAppBillingHelper {
    /**
     * Set once the observer is registered. Every PurchasingManager request below checks it, so
     * nothing reaches the store unless initInAppBilling found at least one product id.
     */
    private boolean mIsRegistered;
    /**
     * Holds the SKU and price of each SUBSCRIPTION item from item data responses.
     * getValidSubscriptionInfos returns this list itself, and nothing in this class clears it.
     */
    private List<SubscriptionInfo> mValidAmazonSubscriptionIds = new ArrayList<>();
    /**
     * Maps the SKU of each ENTITLED item to its price text. A later response for the same SKU
     * overwrites the earlier price.
     */
    private Map<String, String> mEditionPriceTextMap = new HashMap<>();


    public AmazonInAppBillingHelper(Context context) {
        super(context);
    }

    @Override
    public void initInAppBilling() {
        Set<String> productIdSet = DatabaseHelper.getAllAmazonProductIds();
        // With no Amazon product ids the observer is never registered, so later purchase and
        // restore calls only show a toast.
        if(!Utils.isCollectionEmpty(productIdSet)) {
            registerAmazonPurchaseObserver();
            initiateItemDataRequest(productIdSet);
        }
    }

    protected void registerAmazonPurchaseObserver() {
        PurchasingManager.registerObserver(new AmazonPurchaseObserver(mContext));
        mIsRegistered = true;
    }

    protected void initiateItemDataRequest(Set<String> productIdSet) {
        // Without a registered observer the item data response would have no receiver, so the user
        // is asked to restart instead.
        if(mIsRegistered)
            PurchasingManager.initiateItemDataRequest(productIdSet);
        else
            Toaster.toastLong(R.string.toast_restart_app_to_fix_error);
    }



    @Override
    protected void purchaseCover(Cover cover, Activity activity) {
        // A null or empty Amazon id means the cover has no product on this store.
        if(TextUtils.isEmpty(cover.mAmazonProductId))
            showToast(R.string.toast_product_invalid);
        else
            initiatePurchaseRequest(cover.mAmazonProductId);
    }

    protected void initiatePurchaseRequest(String productId) {
        if(mIsRegistered)
            PurchasingManager.initiatePurchaseRequest(productId);
        else
            Toaster.toastLong(R.string.toast_restart_app_to_fix_error);
    }


    @Override
    protected void purchaseSubscription(SubscriptionType subscriptionType, Activity activity) {
        if(TextUtils.isEmpty(subscriptionType.mAmazonProductId))
            showToast(R.string.toast_product_invalid);
        else
            initiatePurchaseRequest(subscriptionType.mAmazonProductId);
    }

    /**
     * The endpoint depends on the inherited mPurchaseType. COVER goes to the cover endpoint, and
     * any other value, null included, goes to the subscription endpoint. Each listener is built
     * from the same JSON.
     */
    public void sendPurchaseResponseToServer(String purchaseResponseJson) throws ApiNotInitializedException {
        if(mPurchaseType == PurchaseType.COVER)
            sendCoverPurchaseResponseToServer(purchaseResponseJson, createPurchaseRequestListener(purchaseResponseJson));
        else
            sendSubscriptionPurchaseResponseToServer(purchaseResponseJson, createPurchaseRequestListener(purchaseResponseJson));
    }

    protected void sendCoverPurchaseResponseToServer(String purchaseResponseJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        ServerHelper.sendAmazonCoverPurchaseResponseToServer(purchaseResponseJson, listener);
    }

    protected void sendSubscriptionPurchaseResponseToServer(String purchaseResponseJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        ServerHelper.sendAmazonSubscriptionPurchaseResponseToServer(purchaseResponseJson, listener);
    }


    @Override
    public List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> subscriptionTypes) {
        // Ignores the given subscription types and returns the list built from the store's item
        // data, which stays empty until that response arrives.
        return mValidAmazonSubscriptionIds;
    }

    @Override
    public String getEditionPrice(String productId) throws Exception {
        String priceText = mEditionPriceTextMap.get(productId);
        // A null lookup means the store has not reported this SKU as an ENTITLED item, so callers
        // get a ProductNotFoundException rather than null.
        if(priceText == null)
            throw new ProductNotFoundException(productId);
        else
            return priceText;
    }

    public void setAvailableSubscriptionIds(ItemDataResponse itemDataResponse) {
        Map<String, Item> itemData = itemDataResponse.getItemData();
        for(Map.Entry<String, Item> entry: itemData.entrySet()) {
            Item item = entry.getValue();
            // Items of any other type are skipped. For example, a response with one SUBSCRIPTION
            // item and two ENTITLED items adds one SubscriptionInfo and two map entries.
            if(item.getItemType() == Item.ItemType.SUBSCRIPTION)
                mValidAmazonSubscriptionIds.add(new SubscriptionInfo(item.getSku(), item.getPrice()));
            else if(item.getItemType() == Item.ItemType.ENTITLED)
                mEditionPriceTextMap.put(item.getSku(), item.getPrice());
        }
    }


    @Override
    public void handleRestorePurchases() {
        // Starting at Offset.BEGINNING asks for the whole purchase history. Any further pages are
        // requested from handleSendAmazonRestoreRequest.
        initiatePurchaseUpdateRequest(Offset.BEGINNING);
    }

    private void initiatePurchaseUpdateRequest(Offset offset) {
        // An unregistered observer means there were no products at setup, so the user is told
        // there is nothing to restore.
        if(mIsRegistered)
            PurchasingManager.initiatePurchaseUpdatesRequest(offset);
        else
            Toaster.toastLong(R.string.toast_nothing_to_restore);
    }

    /**
     * Posts this page's receipts first, then requests the next page if the store reports more.
     * That next response re-enters here through the observer, so paging continues until isMore is
     * false.
     */
    public void handleSendAmazonRestoreRequest(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        sendAmazonRestoreRequest(purchaseUpdatesResponse);
        initiatePurchaseUpdateIfIsMore(purchaseUpdatesResponse);
    }

    private void sendAmazonRestoreRequest(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        String receiptsJson = GsonHelper.parseAmazonPurchaseUpdatesResponseToJson(purchaseUpdatesResponse);
        trySendRestoreRequest(receiptsJson);
    }

    private void trySendRestoreRequest(String receiptsJson) {
        try {
            // An uninitialized API is shown as a toast instead of propagating, so
            // handleSendAmazonRestoreRequest still goes on to request the next page.
            ServerHelper.sendAmazonRestoreRequest(receiptsJson, createRestoreRequestListener());
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    // Requests the next page of purchase updates, continuing from the returned offset.
    private void initiatePurchaseUpdateIfIsMore(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        if(purchaseUpdatesResponse.isMore())
            initiatePurchaseUpdateRequest(purchaseUpdatesResponse.getOffset());
    }
}
