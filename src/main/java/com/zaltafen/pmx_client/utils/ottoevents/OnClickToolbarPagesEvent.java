package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Event carrying the clicked toolbar view and the edition id when the pages panel is asked for.
 */
public class OnClickToolbarPagesEvent {

    public View mView;
    public long mEditionId;

    /**
     * Both values are stored as passed; the view is not checked for null.
     */
    public OnClickToolbarPagesEvent(View view, long editionId) {
        mView = view;
        mEditionId = editionId;
    }
}
