package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Event carrying the string resource id of a new payment page title.
 */
public class ChangePaymentPageTitleEvent {

    /**
     * A string resource id, not text; resolve it before showing it.
     */
    public int mPageTitleId;

    public ChangePaymentPageTitleEvent(int pageTitleId) {
        mPageTitleId = pageTitleId;
    }
}
