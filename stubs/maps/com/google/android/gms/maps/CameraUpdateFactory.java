// Stand-in for Google Play services' camera moves (not part of the app; see SupportMapFragment).

package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Makes the camera moves of a map. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * @return a move that centres the camera on the place (the plain view shows no zoom level).
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng));
    }
}
