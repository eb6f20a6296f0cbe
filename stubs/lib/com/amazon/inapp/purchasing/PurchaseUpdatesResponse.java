// Stand-in for Amazon In-App Purchasing v1 PurchaseUpdatesResponse: one page of the user's receipts.
package com.amazon.inapp.purchasing;

import java.util.List;

public class PurchaseUpdatesResponse {

    private final String mUserId;
    private final List<Receipt> mReceipts;
    private final Offset mOffset;
    private final boolean mIsMore;

    public PurchaseUpdatesResponse(String userId, List<Receipt> receipts, Offset offset, boolean isMore) {
        mUserId = userId;
        mReceipts = receipts;
        mOffset = offset;
        mIsMore = isMore;
    }

    /** Where the next page starts. */
    public Offset getOffset() {
        return mOffset;
    }

    public boolean isMore() {
        return mIsMore;
    }
}
