// Stand-in for Amazon In-App Purchasing v1 PurchaseResponse: the outcome of one purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_ENTITLED
    }

    private final String mUserId;
    private final PurchaseRequestStatus mPurchaseRequestStatus;
    /** Only a SUCCESSFUL response carries a receipt. */
    private final Receipt mReceipt;

    public PurchaseResponse(String userId, PurchaseRequestStatus purchaseRequestStatus, Receipt receipt) {
        mUserId = userId;
        mPurchaseRequestStatus = purchaseRequestStatus;
        mReceipt = receipt;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return mPurchaseRequestStatus;
    }
}
