/*
 * Event value pairing a URI with a flag for whether it is an external link; both fields are
 * public.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class SpecialInterestEvent {

    public String mUri;
    public boolean mIsExternalLink;

    public SpecialInterestEvent(String uri, boolean isExternalLink) {
        mUri = uri;
        mIsExternalLink = isExternalLink;
    }
}
