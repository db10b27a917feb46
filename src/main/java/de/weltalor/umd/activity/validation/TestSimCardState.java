/*
 * Validation check on the SIM state that TelephonyManager reports, run and reported through
 * TestTask.
 */
package de.weltalor.umd.activity.validation;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Passes when a SIM card is in and ready.
 */
public class TestSimCardState<T extends Activity & TestResultListener> extends TestTask<T> {

    public TestSimCardState(T screen) {
        super(screen);
    }

    @Override
    protected boolean check(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY passes; absent, PIN- or PUK-locked and unknown states fail, as does
        // a missing telephony service.
        return telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
