// Stand-in for Google Play services' marker icon (not part of the app; see SupportMapFragment).

package com.google.android.gms.maps.model;

/** A marker icon: the default marker drawn in a colour hue. */
public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /**
     * @return the icon's colour hue in degrees (0 to 360)
     */
    public float getHue() {
        return hue;
    }
}
