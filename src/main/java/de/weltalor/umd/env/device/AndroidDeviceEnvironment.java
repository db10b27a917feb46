/*
 * Answers DeviceEnvironment from the telephony system service, which is looked up anew on each
 * call through the kept context.
 */
package de.weltalor.umd.env.device;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The phone as Android's telephony service describes it.
 */
public class AndroidDeviceEnvironment implements DeviceEnvironment {

    private final Context context;

    public AndroidDeviceEnvironment(Context context) {
        this.context = context;
    }

    @Override
    public boolean isDualSim() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing service counts as single SIM; a phone count of 2 gives true, and 1 gives
        // false.
        return telephony != null && telephony.getPhoneCount() > 1;
    }
}
