/*
 * Handles each system broadcast by its action and measures one on/off condition for it. The shared
 * post helper then sends one of two event types to the bus. Provider changes post twice, once for
 * GPS and once for the network provider. Actions that match no branch post nothing.
 */
package de.weltalor.umd.env;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import de.weltalor.umd.activity.util.ActivityIntents;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

/**
 * Tells the bus the phone's switches as the system broadcasts their changes (the manifest registers
 * it): airplane mode, the SIM card, Bluetooth, the location providers (GPS, and the network's as
 * WLAN location) and mobile data.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    private static final String SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Fetched for every action, but only the SIM and connectivity branches use it.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
            post(context, ActivityIntents.isAirplaneModeOn(context), EventType.AIRPLANE_MODE_ENABLED,
                    EventType.AIRPLANE_MODE_DISABLED);
        } else if (SIM_STATE_CHANGED.equals(action)) {
            // Only SIM_STATE_READY counts as valid; an absent, locked or unknown SIM posts
            // SIM_INVALID.
            post(context, telephony.getSimState() == TelephonyManager.SIM_STATE_READY, EventType.SIM_VALID,
                    EventType.SIM_INVALID);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // the switch's end states only, not its way there
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Turning states, and the ERROR default used when the extra is missing, post nothing.
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                post(context, state == BluetoothAdapter.STATE_ON, EventType.BLUETOOTH_ACTIVATED,
                        EventType.BLUETOOTH_DEACTIVATED);
            }
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Both providers are posted on every change, even when only one of them changed.
            post(context, locations.isProviderEnabled(LocationManager.GPS_PROVIDER), EventType.GPS_LOCATION_ENABLED,
                    EventType.GPS_LOCATION_DISABLED);
            post(context, locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
                    EventType.WLAN_LOCATION_ENABLED, EventType.WLAN_LOCATION_DISABLED);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // The data state comes from TelephonyManager, not from the broadcast. Only
            // DATA_CONNECTED counts as active, so connecting or suspended data posts
            // DATA_CONNECTION_DEACTIVE.
            post(context, telephony.getDataState() == TelephonyManager.DATA_CONNECTED,
                    EventType.DATA_CONNECTION_ACTIVE, EventType.DATA_CONNECTION_DEACTIVE);
        }
    }

    private static void post(Context context, boolean on, EventType onType, EventType offType) {
        // Posts with the application context rather than the receiver's own context.
        EventBus.getInstance().post(context.getApplicationContext(), on ? onType : offType);
    }
}
