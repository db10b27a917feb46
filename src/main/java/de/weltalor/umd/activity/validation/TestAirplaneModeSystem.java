/*
 * Validation check that reads the global airplane-mode setting through the content resolver, run
 * and reported through TestTask.
 */
package de.weltalor.umd.activity.validation;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

/**
 * Passes when airplane mode is off: the phone can call.
 */
public class TestAirplaneModeSystem<T extends Activity & TestResultListener> extends TestTask<T> {

    public TestAirplaneModeSystem(T screen) {
        super(screen);
    }

    @Override
    protected boolean check(Context context) {
        // A missing setting defaults to 0, which counts as off, so the check passes.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
    }
}
