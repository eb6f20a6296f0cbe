package com.zaltafen.pmx_client.views.hotzone;

import android.graphics.RectF;

import com.zaltafen.pmx_client.enums.WidgetType;

/**
 * Hotzone of an image widget; a tap opens the edition's image gallery.
 */
public class ImageHotzoneView extends HotzoneView {

    /**
     * Whether the widget control puts an icon over the zone.
     */
    public final boolean mHasIcon;

    /**
     * The rect, id and type go to HotzoneView; only the icon flag is kept here.
     */
    public ImageHotzoneView(RectF rect, long widgetId, WidgetType widgetType, boolean hasIcon) {
        super(rect, widgetId, widgetType);
        mHasIcon = hasIcon;
    }
}
