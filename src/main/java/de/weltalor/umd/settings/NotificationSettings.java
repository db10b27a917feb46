package de.weltalor.umd.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The accident notification's settings kept in the preferences: when the user last cancelled an
 * accident notification. A cancellation blocks the sensor's further accident notifications for
 * {@link #BLOCK_MILLIS}: the user has just said that there was no accident.
 */
public final class NotificationSettings {

    /**
     * How long a cancellation blocks further accident notifications, in milliseconds.
     */
    public static final long BLOCK_MILLIS = 60000L;

    private static final String PREFERENCES = "notification_settings";

    private static final String LAST_NOTIFICATION_TIME = "last_notification_time";

    private static final NotificationSettings INSTANCE = new NotificationSettings();

    private SharedPreferences preferences;

    private NotificationSettings() {
    }

    public static NotificationSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the settings to the application's preferences.
     */
    public synchronized void initialize(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @return when the user last cancelled an accident notification (milliseconds since 1970), 0 for never.
     */
    public synchronized long getLastNotificationTime() {
        return preferences.getLong(LAST_NOTIFICATION_TIME, 0L);
    }

    public synchronized void setLastNotificationTime(long time) {
        preferences.edit().putLong(LAST_NOTIFICATION_TIME, time).apply();
    }

    /**
     * @param now the current time (milliseconds since 1970)
     * @return true while a cancellation blocks further accident notifications.
     */
    public synchronized boolean isNotificationBlocked(long now) {
        return now - getLastNotificationTime() < BLOCK_MILLIS;
    }
}
