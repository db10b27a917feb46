// Stand-in for Google Play services' map coordinates (not part of the app; see SupportMapFragment).

package com.google.android.gms.maps.model;

/** A place on the map: latitude and longitude in degrees. */
public final class LatLng {

    public final double latitude;

    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
