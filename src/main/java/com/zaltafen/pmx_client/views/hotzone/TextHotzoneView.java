package com.zaltafen.pmx_client.views.hotzone;

import android.graphics.RectF;

import com.zaltafen.pmx_client.enums.WidgetType;

/**
 * Hotzone of a text widget (an article). It shows only in text mode, and it is the zone a search
 * result highlights.
 */
public class TextHotzoneView extends HotzoneView {

    /**
     * Whether the widget control puts an icon over the zone.
     */
    public final boolean mHasIcon;

    /**
     * The rect, id and type go to HotzoneView unchanged; only the icon flag is kept here.
     */
    public TextHotzoneView(RectF rect, long widgetId, WidgetType widgetType, boolean hasIcon) {
        super(rect, widgetId, widgetType);
        mHasIcon = hasIcon;
    }
}
