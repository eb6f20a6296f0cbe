/*
 * Takes a voucher code from one text field and redeems it with a POST to the vouchers URL from the
 * stored API URLs, sending the code as a query parameter with no body. A tap on redeem checks the
 * field, then the network, then the URL, and stops with a message at the first check that fails. A
 * progress dialog shows while the request runs, and both listener callbacks dismiss it. Success
 * toasts, posts VoucherCodeSuccessEvent on the event bus and closes this dialog; failure logs,
 * toasts and keeps the dialog open so the code can be changed.
 */
package com.zaltafen.pmx_client.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ValidationHelper;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.ApiUrls;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

/**
 * Asks for a voucher code and sends it to the profile's vouchers URL. An accepted code closes the
 * dialog and posts VoucherCodeSuccessEvent; a refused one leaves the dialog open.
 */
public class VoucherDialog extends Dialog {

    private static final String LOG_TAG = VoucherDialog.class.getSimpleName();
    private static final String QUERY_PARAMETER_CODE = "code";

    private final EditText mCodeInput;

    public VoucherDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.launcher_voucher_dialog);
        mCodeInput = (EditText) findViewById(R.id.voucher_dialog_code_input);
        findViewById(R.id.voucher_dialog_redeem_button).setOnClickListener(createRedeemListener());
    }

    private View.OnClickListener createRedeemListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleRedeem();
            }
        };
    }

    private void handleRedeem() {
        // The check is given the error text to use for an empty field; when it fails, nothing is
        // sent.
        if (!ValidationHelper.isFilled(mCodeInput, getContext().getString(R.string.error_text_input_empty))) {
            return;
        }
        if (NetworkHelper.isNetworkAvailable()) {
            // Surrounding spaces are trimmed, so " AB12 " is sent as "AB12".
            sendVoucherRequest(mCodeInput.getText().toString().trim());
        } else {
            Toaster.toastLong(R.string.toast_no_internet_connection);
        }
    }

    /**
     * The profile brings the vouchers URL; without a loaded profile there is none.
     */
    private void sendVoucherRequest(String code) {
        ApiUrls apiUrls = PreferencesHelper.getApiUrls();
        if (apiUrls == null || TextUtils.isEmpty(apiUrls.mVouchersUrl)) {
            // With no stored API URLs, or an empty vouchers URL, there is nowhere to send the
            // code.
            Toaster.toastLong(R.string.toast_restart_app_to_fix_error);
            return;
        }
        // appendQueryParameter encodes the code and keeps any query the URL already has; a code
        // "AB 12" is added as code=AB%2012.
        String url = Uri.parse(apiUrls.mVouchersUrl).buildUpon()
                .appendQueryParameter(QUERY_PARAMETER_CODE, code).build().toString();
        ProgressDialogHelper.show(getContext(), false);
        // ServerHelper calls this listener on the main thread, so the dialog and toast work inside
        // it runs there.
        ServerHelper.sendSimplePostRequest(url, createVoucherRequestListener());
    }

    private RequestListener<Reader> createVoucherRequestListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader response, int statusCode) {
                // ServerHelper reports every status below 400 through onResponse, so any such
                // status counts as accepted; the response body is not read.
                ProgressDialogHelper.dismiss();
                Toaster.toastLong(R.string.toast_voucher_success);
                // The event is posted before dismiss, so subscribers hear of the voucher while
                // this dialog is still showing.
                EventBusProvider.getInstance().post(new VoucherCodeSuccessEvent());
                dismiss();
            }

            @Override
            public void onResponseFailed(Exception e) {
                // Refused codes arrive here as well, because ServerHelper turns a status of 400 or
                // above into an exception.
                Log.w(LOG_TAG, ":: onResponseFailed :: " + e.getMessage());
                ProgressDialogHelper.dismiss();
                Toaster.toastLong(R.string.toast_voucher_failed);
            }
        };
    }
}
