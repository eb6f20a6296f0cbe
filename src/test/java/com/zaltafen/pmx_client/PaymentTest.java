/*
 * Drives the kiosk's paid paths end to end under Robolectric: buying a locked edition, opening an
 * edition the server already granted, restoring store purchases, listing and cancelling a
 * subscription, and paying by text message. Before each test, setUp starts the stub server and
 * registers the billing service object for the store's bind intent, before any activity is built.
 * The tests then act through the UI and KioskHost, and check what the screen shows and which
 * requests reached the server. Waiting is done by running the scheduler for fixed times or until a
 * condition holds, so toasts and request logs are read only after the app has had time to act.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.inappbilling.viasms.SMSPaymentDialog;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/**
 * Buying, restoring and subscriptions against the server stand-in and the Play store stand-in, which
 * the host binds as the store service; both answer unpaid unless the test itself says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class PaymentTest {

    /**
     * Edition the server offers only as paid. Its store product id in these tests, "edition_102",
     * is built from the same number.
     */
    private static final long PAID_EDITION_ID = 102;

    /**
     * Built fresh for every test, because JUnit creates a new instance per test method. setUp
     * starts it and tearDown stops it, which frees the port for the next test's start.
     */
    private final StubServer mServer = new StubServer();
    private final InAppBillingServiceStandIn mStore = new InAppBillingServiceStandIn();

    @Before
    public void setUp() throws Exception {
        mServer.start(StubServer.DEFAULT_PORT);
        // The bind is matched by action and package, so both must equal what the app sends for the
        // registered binder to be handed back.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Registering before the kiosk starts means the app's bind call receives mStore, which the
        // tests later fill with owned products.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), mStore);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void purchasingPaidEditionFailsAndEditionStaysLocked() throws Exception {
        ReaderActivity reader = KioskHost.openReader(KioskHost.startKiosk(), PAID_EDITION_ID);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_fragment_view_pager);
        // The purchase button is looked up only after the pager has moved to its last item and had
        // 500 ms to lay that page out.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        KioskHost.runFor(500);

        reader.findViewById(R.id.reader_payment_fragment_purchase_button).performClick();
        // With the store reporting no purchase, the first attempt ends in the failure toast.
        KioskHost.runUntil(() -> "The purchase could not be completed.".equals(ShadowToast.getTextOfLatestToast()));

        // a purchase screen answering paid with a receipt nobody signed: the server refuses it
        ShadowToast.reset();
        // Because toasts were reset just before, the next wait needs a new toast and cannot be
        // satisfied by the first attempt's. The purchase screen's answer reaches the reader
        // through its activity result, carrying purchase data and signature extras.
        shadowOf(reader).callOnActivityResult(3001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"edition_102\"}").putExtra("INAPP_DATA_SIGNATURE", ""));
        KioskHost.runUntil(() -> "The purchase could not be completed.".equals(ShadowToast.getTextOfLatestToast()));
        // The request log shows the purchase data was posted to the server, so the refusal came
        // back from there and not from the app alone.
        assertTrue(mServer.getRequests().stream().anyMatch(r -> r.startsWith("POST /purchases/google ")));
        assertFalse(DatabaseHelper.getCover(PAID_EDITION_ID).mIsPurchased);
        // A locked edition shows 3 pager items, while the granted edition in the next test shows
        // 5.
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void purchaseGrantedOnTheServerOpensAndDownloadsTheWholeEdition() {
        MainActivity activity = KioskHost.startKiosk();
        // The grant is made before the reader opens and keyed by the account's auth token, so the
        // reader finds the edition already paid for.
        mServer.grantPurchase(PreferencesHelper.getAuthToken(), PAID_EDITION_ID);
        ReaderActivity reader = KioskHost.openReader(activity, PAID_EDITION_ID);

        assertEquals(5, ((ViewPager) reader.findViewById(R.id.reader_fragment_view_pager)).getAdapter().getCount());
        // All 5 page files end up on disk, matching the 5 pager items, so the whole edition was
        // downloaded.
        KioskHost.runUntil(() -> FileHelper.getIdsOfFilesOnDiskOfEdition(PAID_EDITION_ID, PageDownloadCallable.class).size() == 5);
    }

    @Test
    public void restoreSendsWhatTheStoreHasToTheServer() {
        MainActivity activity = KioskHost.startKiosk();
        // With the store empty, the app reports nothing to restore and, as the next check shows,
        // sends no restore request at all.
        restore(activity, "There are no purchases to restore.");
        assertFalse(mServer.getRequests().stream().anyMatch(r -> r.contains("/restore")));

        // Once the store owns the product, the restore posts it to the server with its id in the
        // body.
        mStore.addOwnedSkuForTest("edition_102", "inapp", "2,99 €");
        restore(activity, "Your purchases were restored.");
        assertTrue(mServer.getRequests().stream()
                .anyMatch(r -> r.startsWith("POST /purchases/google/restore ") && r.contains("edition_102")));
    }

    @Test
    public void subscriptionsListShowsGrantedSubscriptionAndCancelsIt() {
        MainActivity activity = KioskHost.startKiosk();
        // 86400000 ms is one day, so the subscription runs for 30 days from now.
        mServer.grantSubscription(PreferencesHelper.getAuthToken(), 2, 1, new Date(System.currentTimeMillis() + 86400000L * 30));
        // The store must also own the matching subscription product, and the restore below sends
        // it before the list is opened.
        mStore.addOwnedSkuForTest("sub_all_year", "subs", "29,99 €");
        restore(activity, "Your purchases were restored.");

        activity.findViewById(R.id.right_menu_subscription_button).performClick();
        KioskHost.runFor(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.user_subscriptions_container);
        // Rows are filled after a load, so the test waits for exactly one row before reading its
        // title.
        KioskHost.runUntil(() -> rows.getChildCount() == 1);
        assertEquals("All editions, 1 year",
                ((TextView) rows.getChildAt(0).findViewById(R.id.user_subscription_row_title)).getText().toString());

        TextView cancel = (TextView) rows.getChildAt(0).findViewById(R.id.user_subscription_row_cancel_button);
        cancel.performClick();
        KioskHost.runFor(100);
        // Cancelling asks for confirmation first. Only after OK does the button change to
        // "Cancelled" and become disabled.
        KioskHost.clickInLatestDialog("OK");
        KioskHost.runUntil(() -> "Cancelled".contentEquals(cancel.getText()));
        assertFalse(cancel.isEnabled());
    }

    @Test
    public void smsPaymentRecordsPendingPurchaseAndPollsItsState() throws Exception {
        MainActivity activity = KioskHost.startKiosk();
        activity.findViewById(R.id.left_menu_all_editions).performClick();
        KioskHost.runUntil(() -> KioskHost.getItemCount(activity, R.id.covers_grid) > 0);
        // as the purchase path opens it where the branding's sms_payment_enabled is on
        Dialog dialog = new SMSPaymentDialog(activity, DatabaseHelper.getCover(PAID_EDITION_ID));
        dialog.show();

        dialog.findViewById(R.id.sms_payment_dialog_purchase_button).performClick();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The message goes out only after the click is processed, so the test waits until the SMS
        // shadow records one before checking its destination.
        KioskHost.runUntil(() -> sms.getLastSentTextMessageParams() != null);
        assertEquals("80888", sms.getLastSentTextMessageParams().getDestinationAddress());
        // The pending purchase is recorded on the server with the edition id before delivery of
        // the message is known.
        assertTrue(mServer.getRequests().stream().anyMatch(r -> r.startsWith("POST /purchases/sms ")
                && r.contains("\"edition_id\":" + PAID_EDITION_ID)));

        // the radio reports the message sent; the dialog then asks the server for the purchase's state
        activity.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
        KioskHost.runUntil(() -> mServer.getRequests().stream().anyMatch(r -> r.startsWith("GET /purchases/sms/")));
        // Polling the state alone leaves the edition unpurchased in the database.
        assertFalse(DatabaseHelper.getCover(PAID_EDITION_ID).mIsPurchased);
    }

    /** Restore purchases from the right menu, confirmed; returns once the app tells the outcome. */
    private static void restore(MainActivity activity, String outcome) {
        // Clearing old toasts first keeps an earlier outcome from satisfying the wait below.
        ShadowToast.reset();
        // The button is used only to reach the root view, inside which the "Restore purchases"
        // text is clicked.
        KioskHost.clickText(activity.findViewById(R.id.right_menu_signing_button).getRootView(), "Restore purchases");
        KioskHost.runFor(100);
        // Restoring asks for confirmation, and OK in the latest dialog starts it.
        KioskHost.clickInLatestDialog("OK");
        KioskHost.runUntil(() -> outcome.equals(ShadowToast.getTextOfLatestToast()));
    }
}
