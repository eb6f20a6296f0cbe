/*
 * Drives the kiosk's right-menu account items under Robolectric against a StubServer started for
 * each test: registration and sign-in, with the signing button's label as the visible state; a
 * sign-out that must wipe downloaded editions and bookmarks and fetch the profile again; and a
 * refused voucher. Every step clicks real views, then runs the main looper through KioskHost until
 * the app reaches the expected state, so the outcomes rest on the StubServer's answers.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Instrumentation;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The account items of the kiosk's right menu, as a user works them, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class AccountTest {

    /**
     * The same credentials serve registration and the later sign-in, so the StubServer must keep
     * the registered account for the rest of the test.
     */
    private static final String EMAIL = "reader@example.org";
    private static final String PASSWORD = "secret";
    /**
     * Must match the exact URL the app requests its profile from, trailing slash included, because
     * ETagCache keys ETags by the URL string.
     */
    private static final String PROFILE_URL = "http://127.0.0.1:18080/";

    /**
     * JUnit creates a new AccountTest for each test method, so every test gets its own server and
     * request log.
     */
    private final StubServer mServer = new StubServer();

    @Before
    public void setUp() throws Exception {
        // Started before the kiosk so the kiosk can reach it at startup, and stopped after each
        // test so the next one can start on the same port.
        mServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void registerThenLogInChangesMenuLabelAndRefusesWrongPasswordAndEmptyField() {
        MainActivity activity = KioskHost.startKiosk();
        TextView signing = (TextView) activity.findViewById(R.id.right_menu_signing_button);
        assertEquals("Sign in", signing.getText().toString());

        Dialog dialog = openSigningDialog(activity);
        dialog.findViewById(R.id.login_fragment_register_button).performClick();
        // The register form comes up inside the same dialog, so the dialog reference stays valid;
        // 200 ms lets the form swap run.
        KioskHost.runFor(200);
        submit(dialog, R.id.register_fragment_register_button, EMAIL, PASSWORD, "");
        assertNotNull(((EditText) dialog.findViewById(R.id.signing_input_password_confirm)).getError());
        submit(dialog, R.id.register_fragment_register_button, EMAIL, PASSWORD, PASSWORD);
        // The dialog closes only after the server's answer is handled, which takes an unknown
        // number of looper steps, bounded by KioskHost's timeout.
        KioskHost.runUntil(() -> !dialog.isShowing());
        assertEquals("Sign out", signing.getText().toString());

        logOut(activity);
        assertEquals("Sign in", signing.getText().toString());

        Dialog login = openSigningDialog(activity);
        submit(login, R.id.login_fragment_login_button, EMAIL, "", null);
        assertNotNull(((EditText) login.findViewById(R.id.signing_input_password)).getError());
        submit(login, R.id.login_fragment_login_button, EMAIL, "wrong", null);
        // A refused sign-in leaves the dialog open and the label unchanged, so the toast text is
        // the only sign that the answer arrived.
        KioskHost.runUntil(() -> "Sign in failed. Check your email and password.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isShowing());
        assertEquals("Sign in", signing.getText().toString());

        submit(login, R.id.login_fragment_login_button, EMAIL, PASSWORD, null);
        KioskHost.runUntil(() -> !login.isShowing());
        assertEquals("Sign out", signing.getText().toString());
    }

    @Test
    public void logOutRemovesDownloadsAndBookmarksAndFetchesProfileAgain() throws Exception {
        MainActivity activity = KioskHost.startKiosk();
        Dialog dialog = openSigningDialog(activity);
        dialog.findViewById(R.id.login_fragment_register_button).performClick();
        KioskHost.runFor(200);
        submit(dialog, R.id.register_fragment_register_button, EMAIL, PASSWORD, PASSWORD);
        KioskHost.runUntil(() -> !dialog.isShowing());
        // the user leaves the app and comes back: the kiosk stores the profile again, keeps its ETag
        // and then asks for the promotions
        long promotionRequests = countPromotionRequests();
        // The count is taken before the pause and resume, so the wait ends only on a promotions
        // request made afterwards; with 1 before, it waits for 2.
        new Instrumentation().callActivityOnPause(activity);
        new Instrumentation().callActivityOnResume(activity);
        KioskHost.runUntil(() -> countPromotionRequests() > promotionRequests);
        // With an ETag stored, the next profile request carries If-None-Match, and an unchanged
        // profile would come back 304 with no body; the final wait for two subscription types thus
        // shows the full profile was fetched again.
        assertNotNull(ETagCache.getETag(PROFILE_URL));
        File edition = new File(FileHelper.getPathToEdition(101));
        // mkdirs returns false when the directory already exists, so a directory left over from
        // another test fails here instead of hiding a missed delete.
        assertTrue(new File(edition, "pages").mkdirs());
        // A bookmark in the same edition 101, so both the files and the database rows of that
        // edition are checked after sign-out.
        DatabaseAdapter.getInstance().getBookmarksDao().create(createBookmark(101, 1011));
        // the profile brings the subscription types: gone here, they are back only if it is fetched again
        DatabaseAdapter.getInstance().getSubscriptionTypesDao().delete(DatabaseHelper.getSubscriptionTypes());

        // an answer that is no user (a proxy's page) fails the sign-out: its progress dialog closes
        mServer.answerNextRequest("/users/logout", 200, "<html>Gateway</html>");
        activity.findViewById(R.id.right_menu_signing_button).performClick();
        KioskHost.runFor(100);
        KioskHost.clickInLatestDialog("OK");
        // Taken right after OK, when the sign-out's progress dialog is the latest one shown; it
        // must be closed again once the failure toast appears.
        Dialog progress = ShadowDialog.getLatestDialog();
        KioskHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Sign out failed"));
        assertFalse(progress.isShowing());
        // A failed sign-out must leave the downloaded edition in place.
        assertTrue(edition.exists());

        logOut(activity);

        assertFalse(edition.exists());
        assertEquals(0, DatabaseHelper.getBookmarksCount());
        // runUntil, because the profile fetch can end after logOut returns; the test expects the
        // fetched profile to bring exactly two subscription types.
        KioskHost.runUntil(() -> DatabaseHelper.getSubscriptionTypes().size() == 2);
    }

    @Test
    public void voucherCodeIsRefused() {
        MainActivity activity = KioskHost.startKiosk();
        activity.findViewById(R.id.right_menu_voucher_button).performClick();
        KioskHost.runFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.voucher_dialog_code_input)).setText("FREE-ISSUE");
        dialog.findViewById(R.id.voucher_dialog_redeem_button).performClick();

        // A refused code must leave the voucher dialog open.
        KioskHost.runUntil(() -> "The voucher code was not accepted.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
    }

    private static Dialog openSigningDialog(MainActivity activity) {
        // When signed out, the signing button opens the login dialog; 200 ms lets it show before
        // it is taken as the latest dialog.
        activity.findViewById(R.id.right_menu_signing_button).performClick();
        KioskHost.runFor(200);
        return ShadowDialog.getLatestDialog();
    }

    /** Fills the shown form (a null confirmation where the login has none) and presses its button. */
    private static void submit(Dialog dialog, int buttonId, String email, String password, String confirm) {
        ((EditText) dialog.findViewById(R.id.signing_input_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.signing_input_password)).setText(password);
        if (confirm != null) {
            ((EditText) dialog.findViewById(R.id.signing_input_password_confirm)).setText(confirm);
        }
        dialog.findViewById(buttonId).performClick();
        // 100 ms is enough for the field checks; server requests may still be pending, so callers
        // wait for them with runUntil.
        KioskHost.runFor(100);
    }

    /** Signs out through the right menu and confirms the question; returns when the kiosk is idle. */
    private static void logOut(MainActivity activity) {
        activity.findViewById(R.id.right_menu_signing_button).performClick();
        KioskHost.runFor(100);
        KioskHost.clickInLatestDialog("OK");
        // The label turns back to Sign in only once the logout answer is handled; contentEquals
        // compares the CharSequence as it is.
        KioskHost.runUntil(() -> "Sign in".contentEquals(
                ((TextView) activity.findViewById(R.id.right_menu_signing_button)).getText()));
        // The extra second lets the work after the label change run, since callers check files and
        // bookmarks without waiting.
        KioskHost.runFor(1000);
    }

    private long countPromotionRequests() {
        // Each recorded request starts with its method and path; the space after the path keeps
        // longer paths such as /promotions/5 from counting.
        return mServer.getRequests().stream().filter(r -> r.startsWith("GET /promotions ")).count();
    }

    private static Bookmark createBookmark(long editionId, long pageId) {
        // Only the ids of the edition and page are set before the bookmark is built from them.
        Edition edition = new Edition();
        edition.mId = editionId;
        Page page = new Page();
        page.mId = pageId;
        return new Bookmark(edition, page);
    }
}
