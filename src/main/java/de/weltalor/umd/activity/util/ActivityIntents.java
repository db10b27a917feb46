package de.weltalor.umd.activity.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.env.audio.AudioControl;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

/**
 * Device and intent helpers of the screens.
 */
public final class ActivityIntents {

    /**
     * The wake lock of an alarm the sensor raised, held from its acquiring to its release.
     */
    private static PowerManager.WakeLock automaticWakeLock;

    private ActivityIntents() {
    }

    /**
     * Acquires the wake lock of an alarm the sensor raised: it turns the screen on and keeps it on
     * until {@link #releaseAutomaticWakeLock(Context)}.
     *
     * @return the wake lock, acquired
     */
    public static synchronized PowerManager.WakeLock acquireAutomaticWakeLock(Context context) {
        if (automaticWakeLock == null || !automaticWakeLock.isHeld()) {
            PowerManager power = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            automaticWakeLock = power.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "AutomaticEmergencyWakelock");
        }
        automaticWakeLock.acquire();
        return automaticWakeLock;
    }

    /**
     * Releases the hold that {@link #acquireAutomaticWakeLock(Context)} took.
     */
    public static synchronized void releaseAutomaticWakeLock(Context context) {
        if (automaticWakeLock != null && automaticWakeLock.isHeld()) {
            automaticWakeLock.release();
        }
    }

    /**
     * Routes the device's sound to the alert: takes the music stream's audio focus for the
     * listener, so that other apps' sounds stop.
     *
     * @return true when the focus was granted and has to be given back with
     *         {@link #disableAudioRouting(AudioControl, AudioManager.OnAudioFocusChangeListener)}
     */
    public static boolean enableAudioRouting(AudioControl audio, AudioManager.OnAudioFocusChangeListener listener) {
        return audio.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Gives the audio focus of {@link #enableAudioRouting(AudioControl, AudioManager.OnAudioFocusChangeListener)} back.
     */
    public static void disableAudioRouting(AudioControl audio, AudioManager.OnAudioFocusChangeListener listener) {
        audio.abandonAudioFocus(listener);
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
     * Puts the drawables (resource ids, 0 for none) beside the text: left, top, right, bottom.
     */
    public static void setDrawables(TextView view, int left, int top, int right, int bottom) {
        view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    /**
     * Lets the intent's extras be read with the app's classes wherever it is handed on.
     */
    public static void prepareIntent(Intent intent) {
        intent.setExtrasClassLoader(ActivityIntents.class.getClassLoader());
    }

    /**
     * @return the id of this app at the back end.
     */
    public static String getAppId() {
        return R.class.getPackage().getName();
    }
}
