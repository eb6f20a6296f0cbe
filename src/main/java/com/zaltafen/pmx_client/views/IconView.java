package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that shows an icon glyph; the glyphs are string resources (R.string.icon_*).
 */
public class IconView extends TextView {

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For views built in code.
     *
     * @param typefaceStyle style of the glyph's typeface, e.g. {@link android.graphics.Typeface#BOLD}
     */
    public IconView(Context context, int typefaceStyle) {
        super(context);
        // Keeps the current typeface family and changes only its style.
        setTypeface(getTypeface(), typefaceStyle);
    }

    /**
     * Shows exactly the glyph string of the resource, so {@link #getText()} can be compared with it.
     */
    public void setIcon(int iconStringResId) {
        // Takes the resource string as it is, with no formatting, so it equals the resource
        // exactly.
        setText(getResources().getString(iconStringResId));
    }
}
