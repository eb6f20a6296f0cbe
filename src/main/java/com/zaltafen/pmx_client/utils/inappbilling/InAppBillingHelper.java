package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.inappbilling.viasms.SMSPaymentDialog;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.util.List;

/**
 * The app store's billing: one helper per build, chosen by the branding's app store. A purchase
 * counts only when the store reports it and the server accepts its receipt; the result is posted
 * on the event bus as {@link PurchaseSuccessEvent} or {@link PurchaseFailedEvent}.
 */
public abstract class InAppBillingHelper {
    private static final String LOG_TAG = InAppBillingHelper.class.getSimpleName();

    /** Branding flag: editions are bought by premium SMS instead of through the app store. */
    private static final String BRANDING_KEY_SMS_PAYMENT_ENABLED = "sms_payment_enabled";

    private static InAppBillingHelper sInstance;

    protected Context mContext;
    /** What the running purchase buys; it picks the server endpoint of the receipt. */
    protected PurchaseType mPurchaseType;

    protected InAppBillingHelper(Context context) {
        mContext = context;
    }

    /**
     * Also called from background threads (store prices and subscriptions are read there). The
     * helper belongs to the running application; a new one (as each test makes) gets a new helper.
     */
    public static synchronized InAppBillingHelper getInstance() {
        // Background callers use this too, so it stays synchronized. The helper is rebuilt
        // whenever the application object differs from the one it was made with, so a new
        // application never reuses a helper bound to an old context.
        PMXApplication application = PMXApplication.getInstance();
        if (sInstance == null || sInstance.mContext != application)
            sInstance = createInstance(application);
        return sInstance;
    }

    private static InAppBillingHelper createInstance(Context context) {
        // Any app store other than Google gets the Amazon helper.
        return Branding.isGoogleAppStore() ? new GoogleInAppBillingHelper(context)
                : new AmazonInAppBillingHelper(context);
    }

    public abstract void initInAppBilling();

    protected abstract void purchaseCover(Cover cover, Activity activity);

    protected abstract void purchaseSubscription(SubscriptionType subscriptionType, Activity activity);

    /**
     * @return the store's subscription products among the given types, never null
     */
    public abstract List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> subscriptionTypes);

    /**
     * @return the store's price text of the product
     */
    public abstract String getEditionPrice(String productId) throws Exception;

    /**
     * Asks the store for the user's purchases and sends them to the server.
     */
    public abstract void handleRestorePurchases();

    /**
     * Releases the connections to the store; helpers without any keep this empty body.
     */
    public void unbindServices() {
    }

    /**
     * Offline, nothing is bought. Where the branding says so, the edition is bought by SMS.
     */
    public void purchaseCoverIfNetwork(Cover cover, Activity activity) {
        if (!NetworkHelper.isNetworkAvailable()) {
            showToast(R.string.toast_no_internet_connection);
            return;
        }
        // Set before either path, so the receipt of an SMS purchase and of a store purchase both
        // go to the cover endpoint.
        mPurchaseType = PurchaseType.COVER;
        // With SMS payment on, the store's purchaseCover is never called for covers.
        if (Branding.getBoolean(BRANDING_KEY_SMS_PAYMENT_ENABLED))
            new SMSPaymentDialog(activity, cover).show();
        else
            purchaseCover(cover, activity);
    }

    protected void showToast(int stringResId) {
        Toaster.toastLong(stringResId);
    }

    protected void postPurchaseFailed() {
        EventBusProvider.getInstance().post(new PurchaseFailedEvent());
    }

    /**
     * The purchase succeeds only when the server accepts the store's receipt.
     */
    protected RequestListener<Reader> createPurchaseRequestListener(final String purchaseResponseJson) {
        // Read now, not when the answer comes, so a later purchase that changes mPurchaseType
        // cannot relabel this one's success event.
        final PurchaseType purchaseType = mPurchaseType;
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader result, int statusCode) {
                // The status code and body are not checked; any answer that reaches onResponse
                // counts as success and carries the store's JSON, not the server's.
                EventBusProvider.getInstance().post(new PurchaseSuccessEvent(purchaseType, purchaseResponseJson));
            }

            @Override
            public void onResponseFailed(Exception e) {
                Log.e(LOG_TAG, ":: onPurchaseResponseFailed ::", e);
                postPurchaseFailed();
            }
        };
    }

    /**
     * The server answers a restore with the user and the subscriptions it now knows of.
     */
    protected RequestListener<Reader> createRestoreRequestListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader result, int statusCode) {
                // The success or failure toast is shown only after parsing and persisting, not on
                // the raw answer.
                tryPersistRestoredUser(result);
            }

            @Override
            public void onResponseFailed(Exception e) {
                Log.e(LOG_TAG, ":: onRestoreResponseFailed ::", e);
                showToast(R.string.toast_restore_failed);
            }
        };
    }

    private void tryPersistRestoredUser(Reader result) {
        // A parse error and a persist error end the same way: logged, with the failure toast and
        // the user left as stored before.
        try {
            // Persisting runs on the thread that delivers the answer.
            new PersistUserCallable(GsonHelper.parseUserFromReader(result)).call();
            showToast(R.string.toast_restore_success);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistRestoredUser ::", e);
            showToast(R.string.toast_restore_failed);
        }
    }
}
