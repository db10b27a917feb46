// Stand-in for Google Play services' marker icons (not part of the app; see SupportMapFragment).

package com.google.android.gms.maps.model;

/** Makes marker icons. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * @param hue the colour hue in degrees
     * @return the default marker in that colour
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
