// Stand-in for Google Play services' marker options (not part of the app; see SupportMapFragment).

package com.google.android.gms.maps.model;

/** The place of a marker to add to a map. */
public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * The plain view draws no icons.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
