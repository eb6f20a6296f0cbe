package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.enums.PurchaseType;

/**
 * Event carrying the type and the receipt JSON of a successful purchase.
 */
public class PurchaseSuccessEvent {

    public PurchaseType mType;
    public String mReceiptJson;

    /**
     * The receipt is kept as raw JSON text; nothing here parses or checks it.
     */
    public PurchaseSuccessEvent(PurchaseType type, String receiptJson) {
        mType = type;
        mReceiptJson = receiptJson;
    }
}
