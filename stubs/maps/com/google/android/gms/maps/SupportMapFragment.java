// Stand-in for Google Play services' map fragment (not part of the app; the served maps library has no
// getMap() and needs the Play services app): a support Fragment with a plain view and one map that
// keeps its markers and camera.

package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A fragment that shows a map: here a plain area, with the map's state kept in {@link GoogleMap}. */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0x9c, 0xc0, 0xf9));
        return view;
    }

    /**
     * @return the fragment's map, the same one each time.
     */
    public GoogleMap getMap() {
        return map;
    }
}
