/*
 * Shows the titles of the settings_titles resource as a plain list and starts the clicked row's
 * info screen by class name. Rows and screens are linked only by position: row i opens SCREENS[i].
 */
package de.weltalor.umd.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.weltalor.umd.R;

/**
 * The settings: the list of the info screens, each opened by a click.
 */
public class SettingsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * The screens of the rows of the settings_titles array.
     */
    private static final String[] SCREENS = {"ImpressumActivity", "UseTermsActivity",
        "DataSecurityTermsActivity", "TutorialActivity", "UsedOpenSourceActivity",
        "SystemValidationActivity"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself, so the inflated view is cast and returned as
        // it is.
        ListView list = (ListView) inflater.inflate(R.layout.settings, container, false);
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.settings_titles)));
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The screen is found by its class name under the activity package, for example row 3
        // opens de.weltalor.umd.activity.TutorialActivity; a row beyond the end of SCREENS throws
        // ArrayIndexOutOfBoundsException, so the array must match the titles in count and order.
        startActivity(new Intent().setClassName(getContext(), "de.weltalor.umd.activity." + SCREENS[position]));
    }
}
