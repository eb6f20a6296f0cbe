/*
 * Binds each control of the settings layout to one stored preference: two check boxes, and two
 * radio groups whose buttons are built from resource arrays. Every control is first set to the
 * stored value and only then given its listener, so filling the dialog writes nothing back. From
 * then on each change goes to PreferencesHelper straight away, and the close button just
 * dismisses, with no save step. Radio buttons carry their value as an Integer tag, which the
 * shared group listener reads and routes by group id.
 */
package com.zaltafen.pmx_client.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.UiUtils;

/**
 * The user's settings: download only via wifi, how many editions to keep, the reader's
 * background colour and the highlighting of hotzones on a missed tap. A change is stored at once.
 */
public class SettingsDialog extends Dialog {

    public SettingsDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.launcher_settings_dialog);
        initCheckBox(R.id.settings_dialog_download_only_via_wifi, PreferencesHelper.isDownloadOnlyViaWifi());
        initCheckBox(R.id.settings_dialog_hotzones_highlighted, PreferencesHelper.isHotzonesHighlightedEnabled());
        initEditionsToKeepGroup();
        initBackgroundColorGroup();
        findViewById(R.id.settings_dialog_close_button).setOnClickListener(createCloseListener());
    }

    private void initCheckBox(int checkBoxId, boolean isChecked) {
        CheckBox checkBox = (CheckBox) findViewById(checkBoxId);
        // The state is set before the listener is attached, so this initial check does not write
        // the same value back.
        checkBox.setChecked(isChecked);
        checkBox.setOnCheckedChangeListener(createCheckBoxListener());
        UiUtils.setCheckBoxColor(checkBox, R.drawable.apptheme_btn_check_holo_light_selector,
                getContext().getResources().getColor(R.color.dialog_text));
    }

    private CompoundButton.OnCheckedChangeListener createCheckBoxListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Only the two check boxes use this listener; any id other than the wifi one is
                // treated as the hotzone setting.
                if (button.getId() == R.id.settings_dialog_download_only_via_wifi) {
                    PreferencesHelper.setDownloadOnlyViaWifi(isChecked);
                } else {
                    PreferencesHelper.setHotzonesHighlightedEnabled(isChecked);
                }
            }
        };
    }

    private void initEditionsToKeepGroup() {
        RadioGroup group = (RadioGroup) findViewById(R.id.settings_dialog_editions_to_keep);
        int current = PreferencesHelper.getAmountOfEditionsToKeep();
        // One button per array entry, labelled with the number itself; e.g. entries 1, 3 and 5
        // with a stored value of 3 give three buttons with the middle one checked. If the stored
        // value matches no entry, none is checked.
        for (int amount : getContext().getResources().getIntArray(R.array.settings_editions_to_keep)) {
            addRadioButton(group, String.valueOf(amount), amount, amount == current);
        }
        // Set after the loop so the group.check calls in addRadioButton do not store the value
        // again.
        group.setOnCheckedChangeListener(createRadioGroupListener());
    }

    private void initBackgroundColorGroup() {
        RadioGroup group = (RadioGroup) findViewById(R.id.settings_dialog_reader_background_color);
        Resources resources = getContext().getResources();
        String[] names = resources.getStringArray(R.array.settings_reader_background_color_names);
        // The names and colours arrays are read by the same index, so the colours array needs at
        // least as many entries as the names array.
        TypedArray colors = resources.obtainTypedArray(R.array.settings_reader_background_colors);
        int current = PreferencesHelper.getReaderBackgroundColor();
        for (int i = 0; i < names.length; i++) {
            // An entry that is not a colour reads as 0; a button is checked only when its colour
            // equals the stored one exactly.
            int color = colors.getColor(i, 0);
            addRadioButton(group, names[i], color, color == current);
        }
        // The TypedArray must be recycled once read; the colour values have already been copied
        // into the buttons' tags.
        colors.recycle();
        group.setOnCheckedChangeListener(createRadioGroupListener());
    }

    /**
     * The button carries the value it stands for as its tag.
     */
    private void addRadioButton(RadioGroup group, String text, int value, boolean isChecked) {
        RadioButton button = new RadioButton(getContext());
        button.setText(text);
        button.setTextColor(getContext().getResources().getColor(R.color.dialog_text));
        button.setTag(value);
        // The button is added before it is checked because a RadioGroup gives a RadioButton
        // without an id one when it is added, and check needs that id.
        group.addView(button);
        if (isChecked) {
            group.check(button.getId());
        }
    }

    private RadioGroup.OnCheckedChangeListener createRadioGroupListener() {
        return new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The tag was set from an int, so it unboxes back to the value the button stands
                // for.
                int value = (Integer) group.findViewById(checkedId).getTag();
                // Both groups share this listener; any group other than the editions one is taken
                // as the background colour group.
                if (group.getId() == R.id.settings_dialog_editions_to_keep) {
                    PreferencesHelper.setAmountOfEditionsToKeep(value);
                } else {
                    PreferencesHelper.setReaderBackgroundColor(value);
                }
            }
        };
    }

    private View.OnClickListener createCloseListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each change was already stored when it was made, so closing saves nothing
                // further.
                dismiss();
            }
        };
    }
}
