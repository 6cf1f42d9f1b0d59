// Stand-in for Google Maps: Google Play services is not available here. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String mId;
    private final String mTitle;
    private final String mSnippet;

    /** Made by the stand-in's GoogleMap.addMarker. */
    public Marker(String id, String title, String snippet) {
        mId = id;
        mTitle = title;
        mSnippet = snippet;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
