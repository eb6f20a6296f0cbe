// Stand-in for the Play Store's in-app billing service (v3) behind IInAppBillingService: answers unpaid.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store offers nothing and the user owns nothing: no sku details (so no prices), every buy
 * intent is refused, no purchases. The host (a test or the launcher) registers it as the binder
 * the app's bind to the billing service gets. Only a test may give the user owned skus.
 */
public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {

    private static final int MIN_API_VERSION = 3;
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String TYPE_INAPP = "inapp";
    private static final String TYPE_SUBS = "subs";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /** Owned sku to its type and price. */
    private final Map<String, String[]> mOwnedSkus = new LinkedHashMap<>();

    /** Test hook, called by no app code: the user owns the sku (type "inapp" or "subs") bought at the price. */
    public void addOwnedSkuForTest(String sku, String type, String price) {
        mOwnedSkus.put(sku, new String[] {type, price});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean isSupported = apiVersion >= MIN_API_VERSION && (TYPE_INAPP.equals(type) || TYPE_SUBS.equals(type));
        return isSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /** Details (with price) exist only for owned skus of the type. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> skus = skusBundle.getStringArrayList(ITEM_ID_LIST);
        if (skus != null) {
            for (String sku : skus) {
                if (isOwned(sku, type))
                    details.add(toJson("productId", sku, "type", type, "price", mOwnedSkus.get(sku)[1]));
            }
        }
        Bundle answer = createAnswer(RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return createAnswer(isOwned(sku, type) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE);
    }

    /** All owned skus of the type in one page; signatures are empty, as nothing signs here. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored; with no INAPP_CONTINUATION_TOKEN in the answer, a
        // caller takes this as the last page.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : mOwnedSkus.keySet()) {
            if (isOwned(sku, type)) {
                skus.add(sku);
                // A purchaseState of 0 means purchased in the v3 API; the store's data also
                // carries orderId, purchaseTime and the developer payload, which are left out
                // here.
                purchases.add(toJson("packageName", packageName, "productId", sku, "purchaseState", 0,
                        "purchaseToken", packageName + ":" + sku));
                signatures.add("");
            }
        }
        Bundle answer = createAnswer(RESULT_OK);
        answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, skus);
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, purchases);
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return answer;
    }

    private boolean isOwned(String sku, String type) {
        String[] typeAndPrice = mOwnedSkus.get(sku);
        return typeAndPrice != null && typeAndPrice[0].equals(type);
    }

    private Bundle createAnswer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, responseCode);
        return answer;
    }

    private String toJson(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return new JSONObject(map).toString();
    }
}
