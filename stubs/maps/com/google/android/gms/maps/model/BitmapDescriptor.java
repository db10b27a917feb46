// Stand-in for Google Play services' marker icon (not part of the app; see SupportMapFragment).

package com.google.android.gms.maps.model;

/** A marker icon, which the plain view does not draw. */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
