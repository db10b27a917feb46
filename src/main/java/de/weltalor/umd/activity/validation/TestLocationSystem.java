package de.weltalor.umd.activity.validation;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

/**
 * Passes when a location service is on: GPS or the network (WLAN and cells).
 */
public class TestLocationSystem<T extends Activity & TestResultListener> extends TestTask<T> {

    public TestLocationSystem(T screen) {
        super(screen);
    }

    @Override
    protected boolean check(Context context) {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locations != null && (locations.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
