package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

import java.util.Collections;
import java.util.List;

/**
 * Shows several titles (e.g. the names of the selected categories) side by side in one row,
 * separated by a divider glyph. Titles that don't fit any more are shortened with an ellipsis.
 */
public class TextsInARowLayout extends LinearLayout {

    /**
     * Lays out titles left to right and centres them vertically in the row's height.
     */
    public TextsInARowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setTextInARow(String text) {
        setTextsInARow(Collections.singletonList(text));
    }

    /**
     * Clears the previous row first. An empty list leaves the row empty. Separators go only
     * between titles, so three titles give five views.
     */
    public void setTextsInARow(List<String> texts) {
        removeAllViews();
        for (int i = 0; i < texts.size(); i++) {
            if (i > 0) {
                addView(createTextView(getResources().getString(R.string.texts_in_a_row_separator)));
            }
            addView(createTextView(texts.get(i)));
        }
    }

    private TextView createTextView(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(getResources().getColor(R.color.kiosk_filter_title_text));
        // getDimension already returns pixels, so the size is set in px to keep it from being
        // scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texts_in_a_row_text_size));
        return textView;
    }
}
