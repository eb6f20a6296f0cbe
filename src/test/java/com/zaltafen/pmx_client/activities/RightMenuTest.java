/*
 * Drives the kiosk's right-hand menu under Robolectric against a local StubServer and checks three
 * things: what each menu entry opens, that the settings dialog writes preferences a second opening
 * reads back, and how MainActivity reacts to a push-message intent and to a widget intent. setUp
 * starts the server, builds the kiosk and clicks the toolbar icon, so every test begins with the
 * menu open. tearDown stops the server. The helpers find clickable children by their visible text.
 * If a label changes, the lookup fails with an AssertionError that names the text it could not
 * find.
 */
package com.zaltafen.pmx_client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaltafen.pmx_client.KioskHost;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.fragments.payment.UserSubscriptionsDialogFragment;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.CustomAlertDialog;
import com.zaltafen.pmx_client.views.dialogs.SettingsDialog;
import com.zaltafen.pmx_client.views.dialogs.VoucherDialog;
import com.zaltafen.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The right menu's screens, the settings the app reads back, and the intents MainActivity is
 * started or called with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class RightMenuTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server, started in
     * setUp and stopped in tearDown.
     */
    private final StubServer mServer = new StubServer();
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The server is started before the kiosk is built, so requests the kiosk makes while
        // starting can be answered.
        mServer.start(StubServer.DEFAULT_PORT);
        mActivity = KioskHost.startKiosk();
        // clickMenuItem assumes the menu is open, and this click opens it.
        mActivity.findViewById(R.id.kiosk_toolbar_right_menu_icon).performClick();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        // The share dialog's Share button starts an ACTION_CHOOSER intent. The real share intent
        // travels inside it as EXTRA_INTENT, and that intent's text ends with the app's package id
        // parameter.
        clickMenuItem(R.string.button_text_sharing);
        clickDialogButton("Share");
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.zaltafen.pmx_client"));

        // The imprint entry is clicked only after it becomes visible, because clickChildWithText
        // does not check visibility itself.
        KioskHost.runUntil(() -> mActivity.findViewById(R.id.right_menu_imprint_button).getVisibility() == View.VISIBLE);
        clickMenuItem(R.string.button_text_imprint);
        ViewGroup links = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.imprint_dialog_links);
        // The imprint dialog fills its links container later, so the test waits for exactly two
        // links before clicking "Terms of use".
        KioskHost.runUntil(() -> links.getChildCount() == 2);
        clickChildWithText(links, "Terms of use");
        // The terms link opens a dialog whose content is a WebView. Its last loaded URL must be
        // the terms path on the local server's port.
        assertEquals("http://127.0.0.1:18080/terms", shadowOf(findWebView(ShadowDialog.getLatestDialog())).getLastLoadedUrl());

        clickMenuItem(R.string.button_text_subscriptions);
        // The subscriptions screen is a DialogFragment looked up by its tag. It is dismissed
        // before the next entry is clicked.
        UserSubscriptionsDialogFragment subscriptions = (UserSubscriptionsDialogFragment) mActivity
                .getSupportFragmentManager().findFragmentByTag("user_subscriptions_dialog");
        assertTrue(subscriptions.getDialog().isShowing());
        subscriptions.dismiss();

        clickMenuItem(R.string.button_text_voucher);
        assertTrue(ShadowDialog.getLatestDialog() instanceof VoucherDialog);

        clickMenuItem(R.string.button_text_review);
        // Choosing "Never" in the review dialog must record the app as reviewed in the
        // preferences.
        clickDialogButton("Never");
        assertTrue(PreferencesHelper.isAppReviewed());

        clickMenuItem(R.string.button_text_help);
        assertEquals(HelpKioskActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // The toolbar logo is not part of the menu. It starts an ACTION_VIEW intent for the shop
        // path on the local server.
        mActivity.findViewById(R.id.kiosk_toolbar_logo).performClick();
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/shop", browser.getDataString());
    }

    @Test
    public void settingsAreStoredAndReadBack() {
        clickMenuItem(R.string.settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof SettingsDialog);
        // Each click toggles a checkbox. The later asserts show that Wi-Fi-only ends up on and
        // hotzone highlighting ends up off.
        settings.findViewById(R.id.settings_dialog_download_only_via_wifi).performClick();
        settings.findViewById(R.id.settings_dialog_hotzones_highlighted).performClick();
        clickChildWithText((ViewGroup) settings.findViewById(R.id.settings_dialog_editions_to_keep), "3");
        clickChildWithText((ViewGroup) settings.findViewById(R.id.settings_dialog_reader_background_color), "White");
        settings.findViewById(R.id.settings_dialog_close_button).performClick();
        // The dialog is closed and 100 ms of work is run before PreferencesHelper is read, so the
        // stored values are in place.
        KioskHost.runFor(100);

        assertTrue(PreferencesHelper.isDownloadOnlyViaWifi());
        assertFalse(PreferencesHelper.isHotzonesHighlightedEnabled());
        assertEquals(3, PreferencesHelper.getAmountOfEditionsToKeep());
        assertEquals(Color.WHITE, PreferencesHelper.getReaderBackgroundColor());

        // Reopening builds a new dialog. Its checkboxes must show the stored values, not the
        // defaults.
        clickMenuItem(R.string.settings);
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertTrue(((CheckBox) reopened.findViewById(R.id.settings_dialog_download_only_via_wifi)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.settings_dialog_hotzones_highlighted)).isChecked());
    }

    @Test
    public void pushMessageShowsDialogAndStackWidgetOpensReader() {
        // onNewIntent is called directly with the push-message extra, and the dialog must show
        // that text unchanged.
        mActivity.onNewIntent(new Intent().putExtra(MainActivity.INTENT_KEY_PUSH_MESSAGE, "New edition out"));
        KioskHost.runFor(100);
        Dialog push = ShadowDialog.getLatestDialog();
        assertTrue(push instanceof CustomAlertDialog);
        assertEquals("New edition out",
                ((TextView) push.findViewById(R.id.custom_alert_dialog_message)).getText().toString());

        mActivity.findViewById(R.id.left_menu_all_editions).performClick();
        // The covers are loaded before a second MainActivity is built from the widget intent.
        KioskHost.runUntil(() -> KioskHost.getItemCount(mActivity, R.id.covers_grid) > 0);
        // The widget's extra key is written here as a literal, so it must match the key
        // MainActivity reads. Edition 104 is expected to arrive as the cover text checked below.
        Intent widgetIntent = new Intent(mActivity, MainActivity.class)
                .putExtra("com.zaltafen.client.stackwidget.EXTRA_EDITION_ID", 104L);
        MainActivity fromWidget = Robolectric.buildActivity(MainActivity.class, widgetIntent).setup().get();
        // The activity built from the widget opens ReaderActivity for a result with
        // REQUEST_CODE_OPEN_READER. The cover is passed as a string extra.
        KioskHost.runUntil(() -> shadowOf(fromWidget).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult reader = shadowOf(fromWidget).getNextStartedActivityForResult();
        assertEquals(ReaderActivity.class.getName(), reader.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE_OPEN_READER, reader.requestCode);
        assertTrue(reader.intent.getStringExtra(ReaderActivity.INTENT_KEY_COVER).contains("City Courier 2/2025"));
    }

    /**
     * Searches only the first child of the right menu fragment's root view, so the entries must be
     * direct children of that view.
     */
    private void clickMenuItem(int textResId) {
        View menu = mActivity.getSupportFragmentManager().findFragmentById(R.id.right_menu_fragment).getView();
        clickChildWithText((ViewGroup) ((ViewGroup) menu).getChildAt(0), mActivity.getString(textResId));
    }

    private static void clickDialogButton(String text) {
        // Looks in the buttons row of the most recently shown dialog, so that dialog must use the
        // custom alert layout.
        clickChildWithText((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_dialog_buttons_row),
                text);
    }

    /**
     * Searches direct children only and clicks the first TextView whose text matches exactly.
     * Buttons and CheckBoxes extend TextView, so they match too. After the click it runs 100 ms so
     * the effects appear. If nothing matches, the test fails.
     */
    private static void clickChildWithText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) {
                child.performClick();
                KioskHost.runFor(100);
                return;
            }
        }
        throw new AssertionError(text + " not found");
    }

    private static WebView findWebView(Dialog dialog) {
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        // Assumes the WebView is the first child of the dialog's content frame.
        return (WebView) content.getChildAt(0);
    }
}
