package de.weltalor.umd.env;

import android.content.Context;
import android.telephony.TelephonyManager;

import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

/**
 * The device's position as the mobile network tells it: in Germany (national) or abroad.
 */
public class CellInfoUtil {

    private static final String NATIONAL_COUNTRY = "de";

    private final Context context;

    public CellInfoUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Posts NATIONAL_POSITION or INTERNATIONAL_POSITION for the country of the mobile network the
     * device is in; nothing while it is in none.
     */
    public void updatePosition() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getNetworkCountryIso() : null;
        if (country != null && !country.isEmpty()) {
            EventBus.getInstance().post(context, NATIONAL_COUNTRY.equalsIgnoreCase(country)
                    ? EventType.NATIONAL_POSITION : EventType.INTERNATIONAL_POSITION);
        }
    }
}
