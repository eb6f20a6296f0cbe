/*
 * Starts the app's screens from static methods. The reader gets its cover as JSON plus a request
 * code. Widget screens get only a widget id. Mail and sharing go through system intents, and the
 * store links depend on the branding. Every launch funnels through the private startActivity,
 * which adds FLAG_ACTIVITY_NEW_TASK whenever the Context is not an Activity. Dialogs are built and
 * shown right away, so the Activity passed in must be showing.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.ImageClippingActivity;
import com.zaltafen.pmx_client.activities.reader.ImageGalleryActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.activities.reader.WebViewActivity;
import com.zaltafen.pmx_client.activities.reader.WidgetActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.payment.UserSubscriptionsDialogFragment;
import com.zaltafen.pmx_client.fragments.signing.SigningDialogFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.views.CustomAlertDialog;
import com.zaltafen.pmx_client.views.dialogs.ImprintDialog;
import com.zaltafen.pmx_client.views.dialogs.SettingsDialog;
import com.zaltafen.pmx_client.views.dialogs.VoucherDialog;

/**
 * Opens the app's screens: the reader, the kiosk and account dialogs and the targets of the
 * reader's widgets. The dialogs that host fragments need a FragmentActivity, which every activity
 * of the app is.
 */
public final class ActivityLauncher {

    /**
     * Extras of the widget screens.
     */
    public static final String INTENT_KEY_WIDGET_ID = "widget_id";
    /**
     * Extra with the text itself, used by the text-only overload of launchArticleActivity instead
     * of a widget id.
     */
    public static final String INTENT_KEY_ARTICLE_TEXT = "article_text";

    /**
     * URL prefixes for the store apps; each get method appends the package name.
     */
    private static final String GOOGLE_APP_STORE_URL = "market://details?id=";
    private static final String AMAZON_APP_STORE_URL = "amzn://apps/android?p=";
    /**
     * Web prefixes. These go into shared texts and into the sharer link, where a web address is
     * needed.
     */
    private static final String GOOGLE_APP_STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";
    private static final String AMAZON_APP_STORE_WEB_URL = "https://www.amazon.com/gp/mas/dl/android?p=";
    /**
     * The store web URL is appended only after Uri.encode, so it stays a single value of the u
     * parameter.
     */
    private static final String FACEBOOK_SHARER_URL = "https://www.facebook.com/sharer/sharer.php?u=";
    /**
     * With no address after it, this opens a new mail with no recipient; ACTION_SENDTO with a
     * mailto URI is handled only by mail apps.
     */
    private static final String MAILTO = "mailto:";
    /**
     * ACTION_SEND needs a type; plain text fits the subject and text extras.
     */
    private static final String MIME_TYPE_TEXT = "text/plain";

    private ActivityLauncher() {
    }

    /* Reader */

    public static void launchReaderActivityForResult(Activity activity, Cover cover, int requestCode) {
        // The request code goes both into the intent, where the reader reads it, and into
        // startActivityForResult, where it comes back in onActivityResult.
        activity.startActivityForResult(createReaderIntent(activity, cover, requestCode), requestCode);
    }

    public static void launchReaderActivityOnPageForResult(Activity activity, Cover cover, int pageIndex,
                                                           int requestCode) {
        Intent intent = createReaderIntent(activity, cover, requestCode);
        // Opens the reader on the given page instead of its default one.
        intent.putExtra(ReaderActivity.INTENT_KEY_PAGE_INDEX, pageIndex);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the cover of the edition in the background; nothing opens if it is not stored.
     */
    public static void launchReaderActivityForResultAsync(final Activity activity, final long editionId,
                                                          final int requestCode) {
        // The anonymous subclass reads the cover from the database off the UI thread;
        // onTaskFinished then launches with the cover that was read.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Cover>(new AutomaticInvokerTaskListener<Cover>() {
            @Override
            public void onTaskFinished(Cover cover) {
                launchReaderActivityForResult(activity, cover, requestCode);
            }
        }) {
            @Override
            protected Cover doInBackground() throws Exception {
                return DatabaseHelper.getCover(editionId);
            }
        });
    }

    /**
     * The reader reads the cover back with GsonHelper; the request code tells it who opened it.
     */
    private static Intent createReaderIntent(Activity activity, Cover cover, int requestCode) {
        Intent intent = new Intent(activity, ReaderActivity.class);
        // The cover travels as a JSON string extra.
        intent.putExtra(ReaderActivity.INTENT_KEY_COVER, new Gson().toJson(cover));
        intent.putExtra(ReaderActivity.INTENT_KEY_REQUEST_CODE, requestCode);
        return intent;
    }

    /* Kiosk dialogs */

    /**
     * Rate now opens the app's store page; rate now and never stop the asking, later keeps it.
     */
    public static void launchReviewDialog(final Activity activity) {
        CustomAlertDialog dialog = new CustomAlertDialog(activity);
        dialog.setTitle(R.string.button_text_review);
        // The app name is the format argument of the review message.
        dialog.setMessage(activity.getString(R.string.review_dialog_message, activity.getString(R.string.app_name)));
        dialog.setPositiveButton(R.string.review_dialog_rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Both "rate now" and "never" store the same flag; "later" stores nothing.
                PreferencesHelper.setAppReviewed();
                // getAppStoreUrl gives the store app's scheme for the current branding, not the
                // web page.
                Utils.openExternalBrowser(activity, getAppStoreUrl(activity));
            }
        });
        dialog.setNeutralButton(R.string.review_dialog_later, createNoActionListener());
        dialog.setNegativeButton(R.string.review_dialog_never, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                PreferencesHelper.setAppReviewed();
            }
        });
        dialog.show();
    }

    public static void launchKioskSharingDialog(final Activity activity) {
        final String subject = activity.getString(R.string.app_name);
        // Arguments in order: the app name and the store web URL; the same text is the dialog's
        // message and the body of either share.
        final String text = activity.getString(R.string.share_kiosk_text, subject, getAppStoreWebUrl(activity));
        CustomAlertDialog dialog = new CustomAlertDialog(activity);
        dialog.setTitle(R.string.button_text_sharing);
        dialog.setMessage(text);
        dialog.setPositiveButton(R.string.share_by_mail, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                launchMailForSharing(activity, subject, text);
            }
        });
        dialog.setNeutralButton(R.string.share_to_all, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                launchSharing(activity, subject, text);
            }
        });
        dialog.setNegativeButton(R.string.cancel, createNoActionListener());
        dialog.show();
    }

    public static void launchImprintDialog(Activity activity) {
        new ImprintDialog(activity).show();
    }

    public static void launchSettingsDialog(Activity activity) {
        new SettingsDialog(activity).show();
    }

    public static void launchCoverDescriptionDialog(Activity activity, String description) {
        CustomAlertDialog dialog = new CustomAlertDialog(activity);
        dialog.setTitle(R.string.cover_description_dialog_title);
        dialog.setMessage(description);
        dialog.setPositiveButton(R.string.ok, createNoActionListener());
        dialog.show();
    }

    /* Account dialogs */

    /**
     * The reader offers only the login; registering is left to the kiosk.
     */
    public static void launchSigningDialog(Activity activity) {
        // Any screen other than the reader gets the register button.
        boolean isRegisterButtonVisible = !(activity instanceof ReaderActivity);
        // The cast throws ClassCastException if the activity is not a FragmentActivity.
        SigningDialogFragment.show((FragmentActivity) activity, isRegisterButtonVisible);
    }

    public static void launchKioskSubscriptionsDialog(Activity activity) {
        UserSubscriptionsDialogFragment.show((FragmentActivity) activity);
    }

    /**
     * Opens the same fragment as launchKioskSubscriptionsDialog.
     */
    public static void launchReaderSubscriptionsDialog(Activity activity) {
        UserSubscriptionsDialogFragment.show((FragmentActivity) activity);
    }

    public static void launchVoucherDialog(Activity activity) {
        new VoucherDialog(activity).show();
    }

    /* Edition sharing */

    public static void launchMailForEditionSharing(Activity activity, String title) {
        launchMailForSharing(activity, title, createEditionSharingText(activity, title));
    }

    public static void launchEditionSharing(Activity activity, String title) {
        launchSharing(activity, title, createEditionSharingText(activity, title));
    }

    /**
     * Shares the app's store page through Facebook's web page, which needs no Facebook SDK.
     */
    public static void launchFacebookSharing(Activity activity) {
        // For example, a web URL ending in "details?id=" and the package name is encoded, so its
        // "?" and "=" become percent escapes inside u.
        Utils.openExternalBrowser(activity, FACEBOOK_SHARER_URL + Uri.encode(getAppStoreWebUrl(activity)));
    }

    private static String createEditionSharingText(Context context, String title) {
        // Format arguments in order: the edition title, the app name and the store web URL.
        return context.getString(R.string.share_edition_text, title, context.getString(R.string.app_name),
                getAppStoreWebUrl(context));
    }

    private static void launchMailForSharing(Context context, String subject, String text) {
        // The mail gets no recipient; only the subject and text are filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(MAILTO));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(context, intent);
    }

    private static void launchSharing(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE_TEXT);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapping in a chooser makes the system list share targets every time, titled with the
        // same string as the share button.
        startActivity(context, Intent.createChooser(intent, context.getString(R.string.share_to_all)));
    }

    /* Widget targets */

    /**
     * Shows the given text, for when the widgets are being replaced by an edition update.
     */
    public static void launchArticleActivity(Context context, String articleText) {
        Intent intent = new Intent(context, ArticleActivity.class);
        // The text is passed whole in the intent instead of a widget id the screen would look up.
        intent.putExtra(INTENT_KEY_ARTICLE_TEXT, articleText);
        startActivity(context, intent);
    }

    public static void launchArticleActivity(Context context, long widgetId) {
        launchWidgetScreen(context, ArticleActivity.class, widgetId);
    }

    public static void launchImageGalleryActivity(Context context, long widgetId) {
        launchWidgetScreen(context, ImageGalleryActivity.class, widgetId);
    }

    public static void launchImageClippingActivity(Context context, long widgetId) {
        launchWidgetScreen(context, ImageClippingActivity.class, widgetId);
    }

    public static void launchWidgetActivity(Context context, long widgetId) {
        launchWidgetScreen(context, WidgetActivity.class, widgetId);
    }

    public static void launchWebViewActivity(Context context, long widgetId) {
        launchWidgetScreen(context, WebViewActivity.class, widgetId);
    }

    public static void launchExternalBrowser(Context context, String url) {
        Utils.openExternalBrowser(context, url);
    }

    public static void launchMailActivity(Context context, String address) {
        startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(MAILTO + address)));
    }

    /**
     * All widget screens take the widget id as a long extra under INTENT_KEY_WIDGET_ID, so they
     * share this one method.
     */
    private static void launchWidgetScreen(Context context, Class<? extends Activity> activityClass, long widgetId) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(INTENT_KEY_WIDGET_ID, widgetId);
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        // Android refuses to start an activity from a non-Activity Context, such as the
        // application, unless the intent carries FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /* Store pages */

    private static String getAppStoreUrl(Context context) {
        // Branding picks the prefix and the package name completes it. An Amazon build gets the
        // amzn scheme followed by the package name; any other build gets the market scheme.
        return (Branding.isAmazonAppStore() ? AMAZON_APP_STORE_URL : GOOGLE_APP_STORE_URL) + context.getPackageName();
    }

    private static String getAppStoreWebUrl(Context context) {
        // Same choice as getAppStoreUrl, but it gives an https page that opens in any browser.
        return (Branding.isAmazonAppStore() ? AMAZON_APP_STORE_WEB_URL : GOOGLE_APP_STORE_WEB_URL)
                + context.getPackageName();
    }

    /**
     * CustomAlertDialog needs a listener on every button; closing is all these buttons do.
     */
    private static DialogInterface.OnClickListener createNoActionListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        };
    }
}
