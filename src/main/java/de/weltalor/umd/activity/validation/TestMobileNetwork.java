/*
 * Validation check on the mobile data state that TelephonyManager reports, run and reported
 * through TestTask.
 */
package de.weltalor.umd.activity.validation;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Passes when the mobile data connection is up.
 */
public class TestMobileNetwork<T extends Activity & TestResultListener> extends TestTask<T> {

    public TestMobileNetwork(T screen) {
        super(screen);
    }

    @Override
    protected boolean check(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only DATA_CONNECTED passes; connecting, suspended and disconnected states fail, as does
        // a missing telephony service.
        return telephony != null && telephony.getDataState() == TelephonyManager.DATA_CONNECTED;
    }
}
