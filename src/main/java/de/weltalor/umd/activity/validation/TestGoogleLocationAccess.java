package de.weltalor.umd.activity.validation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v4.content.PermissionChecker;

/**
 * Passes when the app may use the network's locations, which the position comes from.
 */
public class TestGoogleLocationAccess<T extends Activity & TestResultListener> extends TestTask<T> {

    public TestGoogleLocationAccess(T screen) {
        super(screen);
    }

    @Override
    protected boolean check(Context context) {
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PermissionChecker.PERMISSION_GRANTED;
    }
}
