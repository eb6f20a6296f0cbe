/*
 * Lists the user's stored subscriptions as table rows, each with a title, an expiry date, and
 * either a status text or a cancel button. onCreateView starts a background task that asks the
 * billing helper which of the database's subscription types are valid. Rows are built only when
 * that task finishes, so mSubscriptionInfos is set before any row checks it. A cancel button
 * appears only outside the Amazon store, for subscriptions that have a cancellation URL and match
 * a valid product. Pressing it asks for confirmation in a dialog, posts to that URL, and moves the
 * button between cancelable, pending and canceled states.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.InvalidObjectException;
import java.io.Reader;
import java.util.Date;
import java.util.List;

public class UserSubscriptionsFragment extends BaseFragment {
    private static final String LOG_TAG = UserSubscriptionsFragment.class.getSimpleName();

    /**
     * Bottom gap between rows in dp; setMarginToRow converts it to pixels.
     */
    public static final int ROW_BOTTOM_MARGIN = 20;

    /**
     * Kept from onCreateView so rows can be inflated later in the task callback.
     */
    private LayoutInflater mInflater;
    /**
     * Valid store subscriptions from the billing helper; null until the background task finishes.
     */
    private List<SubscriptionInfo> mSubscriptionInfos;

    public static UserSubscriptionsFragment instantiateDefault(Context context) {
        return (UserSubscriptionsFragment) instantiate(context,
                UserSubscriptionsFragment.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_subscriptions_fragment_layout, container, false);
        mInflater = inflater;
        initSubscriptionInfosAsync(view);
        return view;
    }

    private void initSubscriptionInfosAsync(final View view) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<SubscriptionInfo>>(
                createInitSubscriptionInfoListener(view)) {
            @Override
            protected List<SubscriptionInfo> doInBackground() throws Exception {
                List<SubscriptionType> subscriptionTypes = DatabaseHelper.getSubscriptionTypes();
                return InAppBillingHelper.getInstance().getValidSubscriptionInfos(subscriptionTypes);
            }
        });
    }

    private AutomaticInvokerTaskListener<List<SubscriptionInfo>> createInitSubscriptionInfoListener(
            final View view) {
        return new AutomaticInvokerTaskListener<List<SubscriptionInfo>>() {
            @Override
            public void onTaskFinished(List<SubscriptionInfo> subscriptionInfos) {
                // Must be assigned before the rows are added, because each row's
                // isValidGoogleSubscription loops over this list.
                mSubscriptionInfos = subscriptionInfos;
                addUserSubscriptionRows(view);
            }
        };
    }

    private void addUserSubscriptionRows(View view) {
        ViewGroup subscriptionTable = (ViewGroup) view.findViewById(R.id.user_subscriptions_container);
        // An empty list shows the no subscriptions view and adds no rows.
        List<Subscription> subscriptions = DatabaseHelper.getUserSubscriptions();
        handleNoSubscriptionsViewVisibility(view, subscriptions.size());

        for (Subscription subscription : subscriptions) {
            tryAddSubscriptionRowToTable(subscriptionTable, subscription);
        }
    }

    private void handleNoSubscriptionsViewVisibility(View parentView, int numberOfSubscriptions) {
        View noSubscriptionsView = parentView.findViewById(R.id.user_subscription_no_subscriptions_view);
        noSubscriptionsView.setVisibility(numberOfSubscriptions > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * A failing row is logged and skipped, so the other rows still appear. One example is a
     * subscription type that getSubscriptionType cannot find.
     */
    private void tryAddSubscriptionRowToTable(ViewGroup subscriptionTable, Subscription subscription) {
        try {
            addSubscriptionRowToTable(subscriptionTable, subscription);
        } catch (Exception e) {
            Log.w(LOG_TAG, ":: tryAddSubscriptionRowToTable ::" + e.getMessage());
        }
    }

    private void addSubscriptionRowToTable(ViewGroup subscriptionTable, Subscription subscription)
            throws SubscriptionTypeNotFoundException {
        SubscriptionType subscriptionType = DatabaseHelper.getSubscriptionType(subscription.mSubscriptionTypeId);
        // Inflated without a parent, so the XML root's layout parameters are not applied;
        // setMarginToRow supplies new ones.
        View row = mInflater.inflate(R.layout.user_subscription_row, null);

        TextView title = (TextView) row.findViewById(R.id.user_subscription_row_title);
        TextView expirationDate = (TextView) row.findViewById(R.id.user_subscription_row_expiration_date);

        title.setText(subscriptionType.mTitle);
        setMarginToRow(row);
        expirationDate.setText(getString(R.string.expires_to, getFormattedDate(subscription.mTo)));

        // Validity is checked with the subscription type's Google product ID.
        handleDisplayCancelButton(subscription, row, subscriptionType.mGoogleProductId);

        subscriptionTable.addView(row);
    }

    private void setMarginToRow(View row) {
        // Converts dp to pixels and truncates the result. A density of 2.0 gives 40 px, and 1.33
        // gives 26.6, truncated to 26.
        int marginInPixels = (int) (ROW_BOTTOM_MARGIN * PMXApplication.getDisplayMetrics().density);
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, marginInPixels);
        row.setLayoutParams(layoutParams);
    }

    private void handleDisplayCancelButton(Subscription subscription, View row, String productId) {
        // Shows status text instead of a button on the Amazon store, when the cancellation URL is
        // null or empty, or when the product is not among the valid subscriptions. The button
        // appears only when none of these hold.
        if (Branding.isAmazonAppStore() || TextUtils.isEmpty(subscription.mCancellationUrl) ||
                !isValidGoogleSubscription(productId)) {
            initStateTextView(subscription, row);
        } else {
            initCancelButton(subscription, row);
        }
    }

    /**
     * Linear scan using Utils.equals on product IDs; it stops at the first match and returns false
     * for an empty list.
     */
    private boolean isValidGoogleSubscription(String productId) {
        boolean result = false;

        for (SubscriptionInfo subscriptionInfo : mSubscriptionInfos) {
            if (Utils.equals(subscriptionInfo.mProductId, productId)) {
                result = true;
                break;
            }
        }

        return result;
    }

    private void initStateTextView(Subscription subscription, View parentView) {
        TextView stateTextView = (TextView) parentView.findViewById(
                R.id.activity_settings_subscription_state_text_view);
        stateTextView.setVisibility(View.VISIBLE);

        // A cancelled subscription shows the expiry text; any other shows the valid text.
        if (subscription.mIsCancelled) {
            stateTextView.setText(getString(R.string.subscription_expires));
        } else {
            stateTextView.setText(getString(R.string.subscription_valid));
        }
    }

    private void initCancelButton(Subscription subscription, View parentView) {
        Button cancelButton = (Button) parentView.findViewById(R.id.user_subscription_row_cancel_button);
        cancelButton.setVisibility(View.VISIBLE);

        // An already cancelled subscription gets a disabled button in the canceled state, with no
        // click listener.
        if (subscription.mIsCancelled) {
            setCancelButtonToCanceled(cancelButton);
        } else {
            setSubscriptionCancelListener(subscription, cancelButton);
        }
    }

    private void setSubscriptionCancelListener(final Subscription subscription, final Button cancelButton) {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancellationDialog(subscription, cancelButton);
            }
        });
    }

    private void showCancellationDialog(final Subscription subscription, final Button cancelButton) {
        DialogInterface.OnClickListener cancelSubscriptionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; the other dismisses the dialog without a request.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Disables the button before sending, so more taps cannot start a second
                    // request while this one is pending.
                    setCancelButtonToPending(cancelButton);
                    sendCancellationRequest(subscription, cancelButton);
                }
            }
        };

        DialogHelper.showAlertDialog(mContext, R.string.alert_dialog_cancel_subscription_title, R.string.alert_dialog_cancel_subscription_message,
                R.string.ok, R.string.cancel, cancelSubscriptionListener);
    }

    private void sendCancellationRequest(Subscription subscription, Button cancelButton) {
        ServerHelper.sendSimplePostRequest(subscription.mCancellationUrl,
                createCancelRequestListener(cancelButton));
    }

    private void setCancelButtonToPending(Button cancelButton) {
        cancelButton.setText(getString(R.string.please_wait));
        cancelButton.setEnabled(false);
    }

    private RequestListener<Reader> createCancelRequestListener(final Button cancelButton) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader result, int statusCode) {
                // Any response counts as success, whatever its status code.
                setCancelButtonToCanceled(cancelButton);
            }

            @Override
            public void onResponseFailed(Exception e) {
                // Restores the enabled cancel state so the user can retry, then shows a failure
                // toast.
                setCancelButtonToCancable(cancelButton);
                toastLong(R.string.toast_subscription_cancel_failed);
            }
        };
    }

    private void setCancelButtonToCanceled(Button cancelButton) {
        cancelButton.setText(getString(R.string.subscription_canceled));
        cancelButton.setTextColor(getResources().getColor(R.color.grey));
        cancelButton.setEnabled(false);
    }

    private void setCancelButtonToCancable(Button cancelButton) {
        cancelButton.setText(getString(R.string.cancel_subscription_button));
        cancelButton.setTextColor(getResources().getColor(R.color.text_color_light));
        cancelButton.setEnabled(true);
    }

    /**
     * Falls back to the literal "n.a." when Utils.formatDate throws InvalidObjectException.
     */
    private String getFormattedDate(Date date) {
        String formattedDate;

        try {
            formattedDate = Utils.formatDate(date);
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG, ":: getFormattedDate ::" + e.getMessage());
            formattedDate = "n.a.";
        }

        return formattedDate;
    }
}
