package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.DialogInterface;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.views.CustomAlertDialog;

/**
 * Shows the app's alert dialogs. Each button calls the one listener with
 * {@link DialogInterface#BUTTON_POSITIVE} or {@link DialogInterface#BUTTON_NEGATIVE} and then
 * closes the dialog.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * Asks with the buttons "OK" and "Cancel".
     */
    public static void showAlertDialog(Context context, int titleId, int messageId,
                                       DialogInterface.OnClickListener listener) {
        // Cancelable, so back also closes the dialog without calling the listener.
        showAlertDialog(context, titleId, messageId, R.string.ok, R.string.cancel, listener);
    }

    public static void showAlertDialog(Context context, int titleId, int messageId, int positiveTextId,
                                       int negativeTextId, DialogInterface.OnClickListener listener) {
        showAlertDialog(context, titleId, messageId, positiveTextId, negativeTextId, true, listener);
    }

    /**
     * @param isCancelable false keeps the dialog open on back, so only a button closes it
     */
    public static void showAlertDialog(Context context, int titleId, int messageId, int positiveTextId,
                                       int negativeTextId, boolean isCancelable,
                                       DialogInterface.OnClickListener listener) {
        // Both buttons share one listener, which tells them apart by the "which" argument it
        // receives.
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(titleId);
        dialog.setMessage(messageId);
        // buttons are placed in call order: the positive one ends up on the right
        dialog.setNegativeButton(negativeTextId, listener);
        dialog.setPositiveButton(positiveTextId, listener);
        // Set after the buttons; the two shorter overloads always pass true.
        dialog.setCancelable(isCancelable);
        dialog.show();
    }

    /**
     * Tells something, with a single "OK" button.
     */
    public static void showSingleAlertDialog(Context context, int titleId, String message,
                                             DialogInterface.OnClickListener listener) {
        // Takes the message as text rather than a resource id, so it can show a server or error
        // message.
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(titleId);
        dialog.setMessage(message);
        // There is no negative button, so the listener only ever receives BUTTON_POSITIVE.
        dialog.setPositiveButton(R.string.ok, listener);
        dialog.show();
    }
}
