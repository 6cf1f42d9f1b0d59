// Stand-in for Google Maps: Google Play services is not available here. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }
}
