package com.zaltafen.pmx_client.utils;

import android.content.Context;

import com.zaltafen.pmx_client.views.CustomProgressDialog;

/**
 * Shows one progress dialog at a time, for work that is not bound to a fragment.
 */
public final class ProgressDialogHelper {

    /**
     * The dialog keeps the context it was made with until dismiss clears this field.
     */
    private static CustomProgressDialog sProgressDialog;

    private ProgressDialogHelper() {
    }

    /**
     * Replaces a dialog that is still showing.
     *
     * @param isCancelable true lets back and a touch outside close the dialog
     */
    public static void show(Context context, boolean isCancelable) {
        // Dismissed first, so a second show never leaves an earlier dialog on screen without a
        // reference.
        dismiss();
        sProgressDialog = new CustomProgressDialog(context);
        sProgressDialog.setCancelable(isCancelable);
        sProgressDialog.setCanceledOnTouchOutside(isCancelable);
        sProgressDialog.show();
    }

    public static void dismiss() {
        if (sProgressDialog != null && sProgressDialog.isShowing()) {
            sProgressDialog.dismiss();
        }
        // Cleared even when not showing, so a dialog closed by cancel is dropped too.
        sProgressDialog = null;
    }
}
