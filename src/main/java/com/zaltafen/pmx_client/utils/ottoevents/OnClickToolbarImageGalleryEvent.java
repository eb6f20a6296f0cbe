package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Event carrying the clicked toolbar view and the edition id when the image gallery panel is asked for.
 */
public class OnClickToolbarImageGalleryEvent {

    public View mView;
    public long mEditionId;

    /**
     * Both values are stored as passed; neither the view nor the id is checked.
     */
    public OnClickToolbarImageGalleryEvent(View view, long editionId) {
        mView = view;
        mEditionId = editionId;
    }
}
