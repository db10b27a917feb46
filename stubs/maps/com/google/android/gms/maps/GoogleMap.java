// Stand-in for Google Play services' map (not part of the app; see SupportMapFragment): keeps the
// markers added and not removed, and the camera position.

package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A map with markers and a camera. */
public final class GoogleMap {

    public static final int MAP_TYPE_HYBRID = 4;

    private final List<Marker> markers = new ArrayList<Marker>();

    private CameraPosition cameraPosition = new CameraPosition(null);

    GoogleMap() {
    }

    /**
     * The plain view draws no map, so no type shows.
     */
    public void setMapType(int mapType) {
    }

    /**
     * @return the new marker at the options' position, shown until it is removed.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * @return the markers shown, oldest first (the stand-in's view of what the map draws).
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }
}
