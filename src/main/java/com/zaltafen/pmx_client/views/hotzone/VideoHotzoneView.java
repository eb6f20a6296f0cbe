package com.zaltafen.pmx_client.views.hotzone;

import android.graphics.RectF;

import com.zaltafen.pmx_client.enums.WidgetType;

/**
 * Hotzone of a video widget, made from the widget's own area. The page plays the video inside
 * this zone's screen rectangle.
 */
public class VideoHotzoneView extends HotzoneView {

    /**
     * Adds no fields of its own. The subclass alone marks a video zone.
     */
    public VideoHotzoneView(RectF rect, long widgetId, WidgetType widgetType) {
        super(rect, widgetId, widgetType);
    }
}
