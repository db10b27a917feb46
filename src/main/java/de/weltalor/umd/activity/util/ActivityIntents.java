package de.weltalor.umd.activity.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.weltalor.umd.R;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

/**
 * Device and intent helpers of the screens.
 */
public final class ActivityIntents {

    private ActivityIntents() {
    }

    /**
     * @return true while no sensor is connected; otherwise shows that a registration is not
     *         possible now and returns false.
     */
    public static boolean checkSensorConnection(Context context, Activity activity) {
        if (!EventType.isSet(EventBus.getInstance().getState(), EventType.SENSOR_CONNECTED)) {
            return true;
        }
        DialogUtil.showMessage(activity, context.getString(R.string.account_data_registration_sensor_connected));
        return false;
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * @return true while the device is in airplane mode.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * @return the intent that opens the device's Bluetooth settings.
     */
    public static Intent bluetoothSettingsIntent() {
        return new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    /**
     * @return the id of this app at the back end.
     */
    public static String getAppId() {
        return R.class.getPackage().getName();
    }
}
