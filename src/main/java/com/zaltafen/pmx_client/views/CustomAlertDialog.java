/*
 * Builds a title-less alert dialog from its own layout, into which callers put a title, a message,
 * optional check boxes and any number of positive, negative or neutral buttons after construction.
 * Buttons are inflated from a shared layout and appended to one row in call order, each with equal
 * density-scaled margins. A button tap reports the matching DialogInterface button constant to the
 * caller's listener and then dismisses the dialog.
 */
package com.zaltafen.pmx_client.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.UiUtils;

public class CustomAlertDialog extends Dialog {

    private LinearLayout mButtonsRow;
    /**
     * Set in the constructor before any button can be added, since createButtonLayoutParams scales
     * margins by its density.
     */
    private DisplayMetrics mDisplayMetrics;

    public CustomAlertDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_alert_dialog_layout);

        initDensity();
        initViews();
    }

    private void initDensity() {
        mDisplayMetrics = getContext().getResources().getDisplayMetrics();
    }

    private void initViews() {
        // Cached so that each button setter appends to the same row.
        mButtonsRow = (LinearLayout) findViewById(R.id.custom_alert_dialog_buttons_row);
    }

    @Override
    public void setTitle(int titleId) {
        TextView titleTextView = (TextView) findViewById(R.id.custom_alert_dialog_title);
        // Writes into the layout's own title view rather than a window title, which the
        // constructor removed with FEATURE_NO_TITLE.
        titleTextView.setText(titleId);
    }

    public void setMessage(int messageId) {
        TextView messageTextView = (TextView) findViewById(R.id.custom_alert_dialog_message);
        messageTextView.setText(messageId);
    }

    public void setMessage(String message){
        TextView messageTextView = (TextView) findViewById(R.id.custom_alert_dialog_message);
        messageTextView.setText(message);
    }

    /**
     * Each call adds another button, so calling it twice gives two positive buttons; the listener
     * must be non-null, because it is invoked without a check.
     */
    public void setPositiveButton(int messageId, final DialogInterface.OnClickListener listener) {
        final Button button = createButton(messageId);
        setButtonOnClickListener(button, listener, DialogInterface.BUTTON_POSITIVE);
        mButtonsRow.addView(button, createButtonLayoutParams());
    }

    private Button createButton(int buttonTextId) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent, so the layout params given to addView are the ones that
        // apply.
        Button button = (Button) inflater.inflate(R.layout.custom_alert_dialog_button_layout, null);
        button.setText(buttonTextId);
        return button;
    }

    private void setButtonOnClickListener(View button, final DialogInterface.OnClickListener listener, final int which) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss, so it can still read the dialog's views; which
                // is the DialogInterface constant the button was wired with.
                listener.onClick(CustomAlertDialog.this, which);
                dismiss();
            }
        });
    }

    private LinearLayout.LayoutParams createButtonLayoutParams() {
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 15 dp on every side: at a density of 2.0 that is 30 pixels, and the cast truncates, so a
        // density of 1.5 gives 22 pixels.
        parms.leftMargin = (int) (15.0F * mDisplayMetrics.density);
        parms.rightMargin = (int) (15.0F * mDisplayMetrics.density);
        parms.topMargin = (int) (15.0F * mDisplayMetrics.density);
        parms.bottomMargin = (int) (15.0F * mDisplayMetrics.density);

        return parms;
    }

    public void setNegativeButton(int messageId, final DialogInterface.OnClickListener listener) {
        final Button button = createButton(messageId);
        setButtonOnClickListener(button, listener, DialogInterface.BUTTON_NEGATIVE);
        mButtonsRow.addView(button, createButtonLayoutParams());
    }

    public void setNeutralButton(int messageId, final DialogInterface.OnClickListener listener) {
        final Button button = createButton(messageId);
        setButtonOnClickListener(button, listener, DialogInterface.BUTTON_NEUTRAL);
        mButtonsRow.addView(button, createButtonLayoutParams());
    }

    /**
     * Appends a check box at the end of the dialog's root layout, after everything added so far,
     * and centres it horizontally; its checked changes go to the given listener.
     */
    public void setCheckBox(int messageId, final CompoundButton.OnCheckedChangeListener listener) {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        CheckBox button = (CheckBox) inflater.inflate(R.layout.custom_alert_dialog_check_box_layout, null);

        LinearLayout layout = (LinearLayout) findViewById(R.id.custom_alert_dialog_layout);
        int color = context.getResources().getColor(R.color.dialog_text);
        button.setText(messageId);
        button.setOnCheckedChangeListener(listener);
        layout.addView(button, createCheckBoxLayoutParams());

        // Tints the check box with the dialog text color after it has been attached.
        UiUtils.setCheckBoxColor(button, R.drawable.apptheme_btn_check_holo_light_selector, color);
    }

    private LinearLayout.LayoutParams createCheckBoxLayoutParams() {
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parms.gravity = Gravity.CENTER_HORIZONTAL;
        return parms;
    }
}
