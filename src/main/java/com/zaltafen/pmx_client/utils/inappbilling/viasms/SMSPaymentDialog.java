/*
 * Shows a dialog with a cover's title, description and price, and runs an SMS payment chain when
 * the purchase button is tapped. The tap posts a JSON body with the cover's edition id to the
 * server. A 200 or 201 reply is parsed off the calling thread into a short number and a TAN, and
 * the TAN is texted to that number. A one-shot broadcast receiver waits for the send result, and
 * on success or no-service it starts polling the response's self URL through mPollingRunnable,
 * which the first self URL reply stops. Other send results show a toast and end the chain.
 */
package com.zaltafen.pmx_client.utils.inappbilling.viasms;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.inappbilling.sms.SMSPurchaseContainer;
import com.zaltafen.pmx_client.models.inappbilling.sms.SMSPurchaseResponse;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.ExponentialRunnable;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.InvalidObjectException;
import java.io.Reader;
import java.net.HttpURLConnection;

public class SMSPaymentDialog extends Dialog {

    private static final String LOG_TAG = SMSPaymentDialog.class.getSimpleName();

    /**
     * Read from the context's resources once in the constructor; setDialogWidth reads it, so
     * initDensity must run first.
     */
    private DisplayMetrics mDisplayMetrics;
    /**
     * Shared by startServerPolling, which creates and starts it, and the self URL listener, which
     * stops it; it is null until an SMS send reports success or no service.
     */
    private ExponentialRunnable mPollingRunnable;

    public SMSPaymentDialog(Context context, Cover cover) {
        super(context);

        // Window features must be requested before setContentView, otherwise Dialog throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sms_payment_dialog_layout);

        initDensity();
        setDialogWidth();
        initViews(cover);
    }

    private void initDensity() {
        mDisplayMetrics = getContext().getResources().getDisplayMetrics();
    }

    private void setDialogWidth() {
        // Eighty percent of the screen width, truncated: a 1080-pixel-wide display gives an
        // 864-pixel dialog, while the height follows the content.
        int dialogWidth = (int) (mDisplayMetrics.widthPixels * 0.8);
        getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void initViews(Cover cover) {
        initTexts(cover);
        initPurchaseButton(cover);
    }

    private void initTexts(Cover cover) {
        TextView title = (TextView) findViewById(R.id.sms_payment_dialog_title);
        TextView description = (TextView) findViewById(R.id.sms_payment_dialog_description);
        TextView price = (TextView) findViewById(R.id.sms_payment_dialog_price);

        title.setText(cover.mTitle);
        description.setText(cover.mDescription);
        price.setText(getPriceText(cover));
    }

    /**
     * After logging, falls back to the price_not_available string when formatPrice rejects the
     * cover's price and currency with InvalidObjectException.
     */
    private String getPriceText(Cover cover) {
        String text;
        try {
            text = Utils.formatPrice(cover.mPrice, cover.mCurrency);
        } catch (InvalidObjectException exception) {
            Log.e(LOG_TAG, ":: getPriceText ::", exception);
            text = getContext().getString(R.string.price_not_available);
        }

        return text;
    }

    private void initPurchaseButton(final Cover cover) {
        Button purchaseButton = (Button) findViewById(R.id.sms_payment_dialog_purchase_button);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trySendPurchaseRequest(cover);
            }
        });
    }

    /**
     * A missing API initialization is only logged, so the tap then has no visible effect.
     */
    private void trySendPurchaseRequest(Cover cover) {
        try {
            sendPurchaseRequest(cover);
        } catch (ApiNotInitializedException exception) {
            Log.e(LOG_TAG, ":: trySendPurchaseRequest ::", exception);
        }
    }

    private void sendPurchaseRequest(Cover cover) throws ApiNotInitializedException {
        String smsJson = new SMSPurchaseContainer(cover.mEditionId).toJsonString();
        ServerHelper.sendSMSPurchaseRequest(smsJson, createPurchaseRequestListener());
    }

    private RequestListener<Reader> createPurchaseRequestListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader reader, int statusCode) {
                // Only 200 and 201 continue to the SMS step; any other status ends the purchase
                // here.
                if ((statusCode == HttpURLConnection.HTTP_OK) || (statusCode == HttpURLConnection.HTTP_CREATED)) {
                    handlePurchaseResponseAsync(reader);
                }
            }

            @Override
            public void onResponseFailed(Exception exception) {

            }
        };
    }

    private void handlePurchaseResponseAsync(final Reader reader) {
        // Parsing the reply and sending the SMS run together as one background task, so the reader
        // is consumed off the thread that delivered the response.
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SMSPurchaseResponse smsPurchaseResponse = GsonHelper.parseSMSPurchaseResponeFromReader(reader);
                sendSMS(smsPurchaseResponse);

                return null;
            }
        });
    }

    private void sendSMS(final SMSPurchaseResponse smsPurchaseResponse) {
        // The destination and the body are the String.valueOf forms of the parsed fields; no
        // delivery intent is passed, so only the sent result is observed.
        SmsManager smsManager = SmsManager.getDefault();
        PendingIntent sentPendingIntent = createPendingIntentForSMSSending(smsPurchaseResponse);
        smsManager.sendTextMessage(
                String.valueOf(smsPurchaseResponse.mShortNumber),
                null,
                String.valueOf(smsPurchaseResponse.mTan),
                sentPendingIntent,
                null);
    }

    private PendingIntent createPendingIntentForSMSSending(final SMSPurchaseResponse smsPurchaseResponse) {
        final Context context = getContext();
        String intentAction = "SMS_SENT";
        // The broadcast carries the fixed action SMS_SENT, which is also the receiver's filter;
        // this ties the send result back to the receiver below.
        PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(intentAction), 0);
        // Registered before sendTextMessage is called, so the sent broadcast has a listener; the
        // receiver captures the parsed response for polling.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        // A successful send starts polling for the purchase status.
                        startServerPolling(smsPurchaseResponse);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(context, "Generic failure", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        // No-service starts polling in the same way as a successful send.
                        startServerPolling(smsPurchaseResponse);
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(context, "Radio off", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(context, "Null PDU", Toast.LENGTH_SHORT).show();
                        break;
                }

                // Unregistering after any result, including codes not listed above, makes each
                // receiver handle exactly one broadcast.
                context.unregisterReceiver(this);
            }
        }, new IntentFilter(intentAction));
        return sentPendingIntent;
    }

    private void startServerPolling(final SMSPurchaseResponse smsPurchaseResponse) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                trySendSelfUrlRequest(smsPurchaseResponse);
            }
        };
        // The wrapped request and 1000 are handed to ExponentialRunnable as they are; a new
        // instance replaces any earlier one in the field.
        mPollingRunnable = new ExponentialRunnable(runnable, 1000);
        mPollingRunnable.start();
    }

    /**
     * A response without a self link is logged, and that poll attempt sends nothing.
     */
    private void trySendSelfUrlRequest(SMSPurchaseResponse smsPurchaseResponse) {
        try {
            ServerHelper.sendSimpleGetRequest(smsPurchaseResponse.getSelfUrl(), createSelfUrlResponseListener());
        } catch (LinkNotInJsonException exception) {
            Log.e(LOG_TAG, ":: trySendSelfUrlRequest ::", exception);
        }
    }

    private RequestListener<Reader> createSelfUrlResponseListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader result, int statusCode) {
                // Any reply, whatever its status, stops polling.
                mPollingRunnable.stop();
            }

            @Override
            public void onResponseFailed(Exception exception) {

            }
        };
    }
}
