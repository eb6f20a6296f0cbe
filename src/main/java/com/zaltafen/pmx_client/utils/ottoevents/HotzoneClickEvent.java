package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.views.hotzone.HotzoneView;

/**
 * Event carrying the hotzone that was tapped on a page.
 */
public class HotzoneClickEvent {

    public HotzoneView mHotzoneView;

    public HotzoneClickEvent(HotzoneView hotzoneView) {
        mHotzoneView = hotzoneView;
    }

    /**
     * Read from the view on each call, not captured when the event is built.
     */
    public long getWidgetId() {
        return mHotzoneView.mWidgetId;
    }
}
