// Stand-in for Google Play services' camera position of a map (not part of the app; see SupportMapFragment).

package com.google.android.gms.maps.model;

/** Where the camera of a map looks: the place in the centre. */
public final class CameraPosition {

    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
