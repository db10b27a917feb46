// Stand-in for Google Play services' map marker (not part of the app; see SupportMapFragment).

package com.google.android.gms.maps.model;

import java.util.List;

/** A marker shown on a map at a place until it is removed. */
public final class Marker {

    private final List<Marker> shownOn;

    private final LatLng position;

    /**
     * @param shownOn the markers of the map that shows this one
     */
    public Marker(List<Marker> shownOn, MarkerOptions options) {
        this.shownOn = shownOn;
        this.position = options.getPosition();
    }

    /**
     * Takes the marker off its map.
     */
    public void remove() {
        shownOn.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }
}
