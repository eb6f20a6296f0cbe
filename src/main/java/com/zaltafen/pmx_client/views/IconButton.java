package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

/**
 * Menu button: a left icon, a text, a right icon (e.g. the check mark) and a divider above. The
 * text comes from android:text, the left icon glyph from the XML attribute leftIcon.
 */
public class IconButton extends RelativeLayout {

    private IconView mLeftIcon;
    private TextView mText;
    private IconView mRightIcon;
    private View mTopDivider;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The views must exist before the attributes are applied, since applying writes into them.
        initViews(context);
        applyAttributes(attrs);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.icon_button, this, true);
        mLeftIcon = (IconView) findViewById(R.id.icon_button_left_icon);
        mText = (TextView) findViewById(R.id.icon_button_text);
        mRightIcon = (IconView) findViewById(R.id.icon_button_right_icon);
        mTopDivider = findViewById(R.id.icon_button_top_divider);
    }

    private void applyAttributes(AttributeSet attrs) {
        // An attribute missing from the XML reads as null, which leaves that text empty.
        TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, R.styleable.IconButton);
        mLeftIcon.setText(attributeArray.getString(R.styleable.IconButton_leftIcon));
        mText.setText(attributeArray.getString(R.styleable.IconButton_android_text));
        // The typed array is recycled once read and must not be used afterwards.
        attributeArray.recycle();
    }

    /**
     * @param glyph the icon to show on the right; an empty string clears it
     */
    public void setRightIcon(String glyph) {
        mRightIcon.setText(glyph);
    }

    public void setLeftIconRotation(float degrees) {
        mLeftIcon.setRotation(degrees);
    }

    /**
     * The rotation is an absolute angle, not added to the current one; the view animator starts on
     * its own.
     */
    public void rotateLeftIcon(float degrees, int durationMs) {
        mLeftIcon.animate().rotation(degrees).setDuration(durationMs);
    }

    public void hideTopDivider() {
        // GONE, not INVISIBLE, so the divider takes no space when hidden.
        mTopDivider.setVisibility(GONE);
    }

    public void showTopDivider() {
        mTopDivider.setVisibility(VISIBLE);
    }
}
