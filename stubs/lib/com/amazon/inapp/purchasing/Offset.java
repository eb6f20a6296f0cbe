// Stand-in for Amazon In-App Purchasing v1 Offset: where a page of purchase updates starts.
package com.amazon.inapp.purchasing;

public final class Offset {

    public static final Offset BEGINNING = new Offset(0);

    final int mPosition;

    Offset(int position) {
        mPosition = position;
    }
}
