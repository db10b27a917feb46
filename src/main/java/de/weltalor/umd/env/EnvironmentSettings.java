package de.weltalor.umd.env;

import android.content.Context;

import de.weltalor.umd.R;

/**
 * The settings of the device environment the app works in, from the app's resources.
 */
public final class EnvironmentSettings {

    private static final EnvironmentSettings INSTANCE = new EnvironmentSettings();

    private boolean alertStreamEnabled;

    private EnvironmentSettings() {
    }

    public static EnvironmentSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the settings from the application's resources.
     */
    public synchronized void initialize(Context context) {
        alertStreamEnabled = context.getResources().getBoolean(R.bool.alert_stream_enabled);
    }

    /**
     * @return true when the alert sound keeps the player's own stream; false when it plays on the
     *         music stream, whose volume the alarm raises to its maximum.
     */
    public synchronized boolean isAlertStreamEnabled() {
        return alertStreamEnabled;
    }
}
