/*
 * Gathers the device's and the app's details into one JSON object, built lazily on the first
 * getInstance call and then handed to every caller for the rest of the process.
 */
package de.weltalor.umd.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import de.weltalor.umd.activity.util.DialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device an alarm is sent from: its id, maker, model, Android version and the app's version.
 */
public final class DeviceInfo {

    private static DeviceInfo instance;

    /**
     * toJson returns this very object, so a change one caller makes to it is seen by all later
     * callers.
     */
    private final JSONObject values = new JSONObject();

    private DeviceInfo(Context context) throws JSONException {
        PackageInfo app = DialogUtil.getPackageInfo(context);
        // JSONObject.put with a null value stores no mapping, so a null serial or version name
        // leaves that key out.
        values.put("deviceId", DialogUtil.getDeviceSerial(context));
        values.put("manufacturer", Build.MANUFACTURER);
        values.put("model", Build.MODEL);
        values.put("osVersion", Build.VERSION.RELEASE);
        values.put("appVersion", app != null ? app.versionName : null);
    }

    public static synchronized DeviceInfo getInstance(Context context) throws JSONException {
        if (instance == null) {
            // The application context keeps the singleton from holding a screen; the first call
            // fixes the values for the process.
            instance = new DeviceInfo(context.getApplicationContext());
        }
        return instance;
    }

    public JSONObject toJson() {
        return values;
    }
}
