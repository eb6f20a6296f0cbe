/*
 * Every store call goes through getService, which binds again if needed and throws RemoteException
 * while mService is null. Only the connection callbacks and unbindServices change mService. A
 * purchase asks the store for a buy intent and starts its screen for a result, and the activity
 * must pass that result on to handlePurchaseIntentIfNeeded. That method turns a success into a
 * signed receipt, and mPurchaseType decides which server route receives it. Prices and
 * subscriptions come from getSkuDetails. A restore collects the paged purchases of both product
 * types and sends them in one request. Store failures are logged and end in postPurchaseFailed or
 * a toast.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.exceptions.ProductNotFoundException;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play implementation of the billing helper, on the Play Store's billing service (v3). The
 * service is bound when the helper is made; until it is connected, or where there is none (a
 * null binder), billing is unavailable: no prices, no subscriptions, purchases fail.
 */
public class GoogleInAppBillingHelper extends InAppBillingHelper {
    private static final String LOG_TAG = GoogleInAppBillingHelper.class.getSimpleName();

    /**
     * The action together with the package makes the bind intent explicit to the Play Store app.
     */
    private static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String BILLING_SERVICE_PACKAGE = "com.android.vending";
    private static final int API_VERSION = 3;
    /**
     * Only marks the purchase screen's result, so handlePurchaseIntentIfNeeded can tell it apart
     * from other results of the activity.
     */
    private static final int REQUEST_CODE_PURCHASE = 3001;

    /**
     * The service's success code, also used as the fallback when an answer carries no code.
     */
    private static final int RESULT_OK = 0;
    /**
     * The product types passed to the store: one-off editions versus subscriptions.
     */
    private static final String TYPE_INAPP = "inapp";
    private static final String TYPE_SUBS = "subs";

    /**
     * Bundle keys of the billing service's requests and answers.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Fields read from each JSON product detail.
     */
    private static final String SKU_DETAILS_PRODUCT_ID = "productId";
    private static final String SKU_DETAILS_PRICE = "price";

    /**
     * Shared by all calls; Gson instances are thread-safe, and receipts are serialized from both
     * UI and background threads.
     */
    private static final Gson GSON = new Gson();

    /** Read from background threads too. */
    private volatile IInAppBillingService mService;
    /** Set while the service is bound. */
    private ServiceConnection mServiceConnection;

    public GoogleInAppBillingHelper(Context context) {
        super(context);
        // Binding starts here so the service may already be connected by the first billing call.
        initInAppBilling();
    }

    @Override
    public synchronized void initInAppBilling() {
        // A null connection means nothing is bound; the guard, synchronized with unbindServices,
        // keeps repeated calls from binding twice.
        if (mServiceConnection == null) {
            mServiceConnection = createServiceConnection();
            Intent intent = new Intent(BILLING_SERVICE_ACTION).setPackage(BILLING_SERVICE_PACKAGE);
            // Binding completes asynchronously, so mService stays null until onServiceConnected
            // runs.
            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Wraps the raw binder into the service interface the other methods call.
                mService = IInAppBillingService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding itself stays in place, so the system may connect again and set
                // mService anew.
                mService = null;
            }
        };
    }

    @Override
    public synchronized void unbindServices() {
        if (mServiceConnection != null) {
            // Both fields are cleared so that the next getService call passes initInAppBilling's
            // null check and binds again.
            mContext.unbindService(mServiceConnection);
            mServiceConnection = null;
            mService = null;
        }
    }

    /**
     * Binds again after unbindServices; the service then comes for the next call.
     */
    private IInAppBillingService getService() throws RemoteException {
        initInAppBilling();
        // The volatile field is read once into a local, so the null check and the return see the
        // same value even if a disconnect lands in between.
        IInAppBillingService service = mService;
        if (service == null)
            throw new RemoteException("The billing service is not available");
        return service;
    }

    @Override
    protected void purchaseCover(Cover cover, Activity activity) {
        tryLaunchPurchaseFlow(cover.mGoogleProductId, TYPE_INAPP, activity);
    }

    @Override
    protected void purchaseSubscription(SubscriptionType subscriptionType, Activity activity) {
        tryLaunchPurchaseFlow(subscriptionType.mGoogleProductId, TYPE_SUBS, activity);
    }

    private void tryLaunchPurchaseFlow(String productId, String type, Activity activity) {
        try {
            launchPurchaseFlow(productId, type, activity);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e(LOG_TAG, ":: tryLaunchPurchaseFlow ::", e);
            postPurchaseFailed();
        }
    }

    /**
     * A store that refuses the buy intent fails the purchase; otherwise the store's purchase screen
     * answers through handlePurchaseIntentIfNeeded.
     */
    private void launchPurchaseFlow(String productId, String type, Activity activity)
            throws RemoteException, IntentSender.SendIntentException {
        // The last argument is the developer payload, passed as null.
        Bundle answer = getService().getBuyIntent(API_VERSION, mContext.getPackageName(), productId, type, null);
        if (getResponseCode(answer) != RESULT_OK) {
            postPurchaseFailed();
            return;
        }
        PendingIntent buyIntent = answer.getParcelable(BUY_INTENT);
        // Started through the activity so its onActivityResult gets REQUEST_CODE_PURCHASE. The
        // three zeros are the flag mask, flag values and extra flags.
        activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
    }

    /**
     * Results of other requests are left alone. A purchase the store reports is sent to the server.
     */
    public void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent data)
            throws ApiNotInitializedException {
        if (requestCode != REQUEST_CODE_PURCHASE)
            return;
        // Success needs all three conditions: the activity result OK, data present, and the
        // store's code OK (a missing code counts as OK). A cancelled screen therefore ends in
        // postPurchaseFailed.
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra(RESPONSE_CODE, RESULT_OK) == RESULT_OK)
            sendPurchaseToServer(new GoogleReceipt(data.getStringExtra(INAPP_PURCHASE_DATA),
                    data.getStringExtra(INAPP_DATA_SIGNATURE)));
        else
            postPurchaseFailed();
    }

    private void sendPurchaseToServer(GoogleReceipt receipt) throws ApiNotInitializedException {
        // Gives JSON like {"purchase_data":"...","signature":"..."}, using the names set on
        // GoogleReceipt.
        String receiptJson = GSON.toJson(receipt);
        // COVER goes to the cover route; any other purchase type goes to the subscription route.
        if (mPurchaseType == PurchaseType.COVER)
            ServerHelper.sendGoogleCoverPurchaseResponseToServer(receiptJson, createPurchaseRequestListener(receiptJson));
        else
            ServerHelper.sendGoogleSubscriptionPurchaseResponseToServer(receiptJson, createPurchaseRequestListener(receiptJson));
    }

    /**
     * Runs off the main thread (callers use background tasks), as the store may take a while.
     */
    @Override
    public List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> subscriptionTypes) {
        // Types without a Google product id are skipped. An ArrayList is needed because the query
        // bundle takes one.
        ArrayList<String> productIds = new ArrayList<>();
        for (SubscriptionType subscriptionType : subscriptionTypes) {
            if (!TextUtils.isEmpty(subscriptionType.mGoogleProductId))
                productIds.add(subscriptionType.mGoogleProductId);
        }
        List<SubscriptionInfo> subscriptionInfos = new ArrayList<>();
        // A failure partway keeps the infos built so far; with the service unavailable the result
        // is empty.
        try {
            for (JSONObject details : getSkuDetails(TYPE_SUBS, productIds))
                subscriptionInfos.add(new SubscriptionInfo(details.getString(SKU_DETAILS_PRODUCT_ID),
                        details.getString(SKU_DETAILS_PRICE)));
        } catch (RemoteException | JSONException e) {
            Log.w(LOG_TAG, ":: getValidSubscriptionInfos ::" + e.getMessage());
        }
        return subscriptionInfos;
    }

    /**
     * @throws ProductNotFoundException if the store offers no such product
     */
    @Override
    public String getEditionPrice(String productId) throws Exception {
        // Copied into an ArrayList because putStringArrayList accepts only that type.
        List<JSONObject> detailsList = getSkuDetails(TYPE_INAPP, new ArrayList<>(Collections.singletonList(productId)));
        // A non-OK store answer also yields an empty list, so it is reported as product not found
        // too.
        if (detailsList.isEmpty())
            throw new ProductNotFoundException(productId);
        return detailsList.get(0).getString(SKU_DETAILS_PRICE);
    }

    private List<JSONObject> getSkuDetails(String type, ArrayList<String> productIds)
            throws RemoteException, JSONException {
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, productIds);
        // All ids are looked up in one request.
        Bundle answer = getService().getSkuDetails(API_VERSION, mContext.getPackageName(), type, query);
        List<JSONObject> detailsList = new ArrayList<>();
        // A non-OK answer gives an empty list rather than an exception.
        if (getResponseCode(answer) == RESULT_OK) {
            for (String detailsJson : answer.getStringArrayList(DETAILS_LIST))
                detailsList.add(new JSONObject(detailsJson));
        }
        return detailsList;
    }

    @Override
    public void handleRestorePurchases() {
        try {
            restorePurchases();
        } catch (RemoteException e) {
            Log.e(LOG_TAG, ":: handleRestorePurchases ::", e);
            showToast(R.string.toast_restore_failed);
        } catch (ApiNotInitializedException e) {
            // Shows the exception's own message as the toast text.
            Toaster.toastLong(e.getMessage());
        }
    }

    /**
     * The store's purchases of editions and subscriptions go to the server in one request.
     */
    private void restorePurchases() throws RemoteException, ApiNotInitializedException {
        // Editions are collected first, then subscriptions. An error in either makes
        // restorePurchases send nothing.
        List<GoogleReceipt> receipts = new ArrayList<>();
        addPurchases(TYPE_INAPP, receipts);
        addPurchases(TYPE_SUBS, receipts);
        if (receipts.isEmpty())
            showToast(R.string.toast_nothing_to_restore);
        else
            ServerHelper.sendGoogleRestoreRequest(GSON.toJson(Collections.singletonMap("receipts", receipts)),
                    createRestoreRequestListener());
    }

    /**
     * The store answers in pages; each page names where the next one starts.
     */
    private void addPurchases(String type, List<GoogleReceipt> receipts) throws RemoteException {
        // A null token asks for the first page.
        String continuationToken = null;
        do {
            Bundle answer = getService().getPurchases(API_VERSION, mContext.getPackageName(), type, continuationToken);
            // A non-OK page aborts the whole restore.
            if (getResponseCode(answer) != RESULT_OK)
                throw new RemoteException("The store answered " + getResponseCode(answer));
            List<String> purchases = answer.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            List<String> signatures = answer.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The two lists are parallel: signature i belongs to purchase i.
            for (int i = 0; i < purchases.size(); i++)
                receipts.add(new GoogleReceipt(purchases.get(i), signatures.get(i)));
            // The last page carries no token, which ends the loop.
            continuationToken = answer.getString(INAPP_CONTINUATION_TOKEN);
        } while (continuationToken != null);
    }

    /**
     * An answer without a response code is OK, as the store leaves it out then.
     */
    private int getResponseCode(Bundle answer) {
        // With the key absent, getInt returns the given default, RESULT_OK.
        return answer.getInt(RESPONSE_CODE, RESULT_OK);
    }

    /**
     * A purchase as the store signed it, in the form the server checks.
     */
    private static class GoogleReceipt {
        /**
         * The serialized names are the JSON keys the server reads, so renaming the Java fields
         * does not change the payload.
         */
        @SerializedName("purchase_data")
        final String mPurchaseData;
        @SerializedName("signature")
        final String mSignature;

        GoogleReceipt(String purchaseData, String signature) {
            mPurchaseData = purchaseData;
            mSignature = signature;
        }
    }
}
