/*
 * Title-less progress dialog whose circular indicator rotates only while the dialog is shown; a
 * message can be set, and a touch outside or the back key cancels it.
 */
package com.zaltafen.pmx_client.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;

public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_progress_dialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }
    
    @Override
    public void show() {
        super.show();
        CircularProgressView circle = (CircularProgressView)findViewById(R.id.custom_progress_circle);
        circle.startRotation();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        CircularProgressView circle = (CircularProgressView)findViewById(R.id.custom_progress_circle);
        // Dialog.cancel also goes through dismiss, so a dialog cancelled by a touch or the back
        // key stops rotating too; every show restarts the rotation.
        circle.stopRotation();
    }

    public void setMessage(String message) {
        TextView text = (TextView) findViewById(R.id.custom_progress_dialog_text);
        text.setText(message);
    }
}
