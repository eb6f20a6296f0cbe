// Stand-in for Amazon In-App Purchasing v1 BasePurchasingObserver: receives PurchasingManager's answers on the main thread.
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {

    final Context mContext;

    public BasePurchasingObserver(Context context) {
        mContext = context;
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
    }

    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
