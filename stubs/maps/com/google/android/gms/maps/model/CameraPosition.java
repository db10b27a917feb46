// Stand-in for Google Play services' camera position of a map (not part of the app; see SupportMapFragment).

package com.google.android.gms.maps.model;

/** Where the camera of a map looks: the place in the centre and the zoom level. */
public final class CameraPosition {

    public final LatLng target;

    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
