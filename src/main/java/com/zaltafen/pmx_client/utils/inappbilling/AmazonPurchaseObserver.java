/*
 * Receives callbacks from the Amazon purchasing SDK and passes their results to the app-wide
 * InAppBillingHelper, but only when that instance is an AmazonInAppBillingHelper. Item data fills
 * the helper's subscription list and price map. Successful purchases are turned into JSON and
 * posted to the server. Pages of purchase updates go to the helper for restore and further paging.
 * Null responses and the invalid-SKU and already-entitled statuses are shown to the user as
 * toasts.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

public class AmazonPurchaseObserver extends BasePurchasingObserver {

    public AmazonPurchaseObserver(Context context) {
        super(context);
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        // Requests the user id once the SDK is available; onGetUserIdResponse does nothing with
        // the answer.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {

    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        setAvailableAmazonSubscriptionIds(itemDataResponse);
    }

    private void setAvailableAmazonSubscriptionIds(ItemDataResponse itemDataResponse) {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        // If the current helper is of another type, the item data is dropped.
        if(inAppBillingHelper instanceof AmazonInAppBillingHelper)
            ((AmazonInAppBillingHelper)inAppBillingHelper).setAvailableSubscriptionIds(itemDataResponse);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        // A null purchase response is reported to the user as an invalid product.
        if(purchaseResponse == null)
            Toaster.toastLong(R.string.toast_product_invalid);
        else
            tryHandlePurchaseResponse(purchaseResponse);
    }

    private void tryHandlePurchaseResponse(PurchaseResponse purchaseResponse) {
        try {
            handlePurchaseResponse(purchaseResponse);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void handlePurchaseResponse(PurchaseResponse purchaseResponse) throws ApiNotInitializedException {
        PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
        // There is no default branch, so any status not listed here produces neither a server call
        // nor a toast.
        switch(status) {
            case SUCCESSFUL:
                sendPurchaseResponseToServer(purchaseResponse);
                break;
            case INVALID_SKU:
                Toaster.toastLong(R.string.toast_product_invalid);
                break;
            case ALREADY_ENTITLED:
                Toaster.toastLong(R.string.toast_product_already_purchased);
                break;
        }
    }

    private void sendPurchaseResponseToServer(PurchaseResponse purchaseResponse) throws ApiNotInitializedException {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        // A successful purchase is posted only when the current helper is the Amazon one; with any
        // other helper nothing is sent.
        if(inAppBillingHelper instanceof AmazonInAppBillingHelper) {
            String purchaseResponseJson = GsonHelper.parseAmazonPurchaseResponseToJson(purchaseResponse);
            ((AmazonInAppBillingHelper) inAppBillingHelper).sendPurchaseResponseToServer(purchaseResponseJson);
        }
    }


    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // A null updates response is reported to the user as a failed restore.
        if(purchaseUpdatesResponse == null)
            Toaster.toastLong(R.string.toast_restore_failed);
        else
            handleSendAmazonRestoreRequest(purchaseUpdatesResponse);
    }

    private void handleSendAmazonRestoreRequest(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        // Delegating to the helper keeps the paging logic there. It posts the receipts and may
        // start the next request, whose answer arrives again in onPurchaseUpdatesResponse.
        if(inAppBillingHelper instanceof AmazonInAppBillingHelper) {
            AmazonInAppBillingHelper amazonIabHelper = (AmazonInAppBillingHelper) inAppBillingHelper;
            amazonIabHelper.handleSendAmazonRestoreRequest(purchaseUpdatesResponse);
        }
    }

}
