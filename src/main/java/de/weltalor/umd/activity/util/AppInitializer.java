package de.weltalor.umd.activity.util;

import android.content.Context;

import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.env.CellInfoUtil;
import de.weltalor.umd.env.EnvironmentSettings;
import de.weltalor.umd.settings.NotificationSettings;

import org.json.JSONException;

/**
 * Sets up the app's shared parts once, at the start.
 */
public final class AppInitializer {

    private static final AppInitializer INSTANCE = new AppInitializer();

    private CellInfoUtil cellInfoUtil;

    private AppInitializer() {
    }

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the position source and takes the device's position, reads the settings and binds
     * the sensor link.
     */
    public synchronized void initialize(Context context) {
        NotificationSettings.getInstance().initialize(context);
        EnvironmentSettings.getInstance().initialize(context);
        cellInfoUtil = new CellInfoUtil(context);
        cellInfoUtil.updatePosition();
        SensorManager.getInstance().initialize(context);
    }

    /**
     * Loads the stored back end configuration into the active account again, after the app's
     * state changed (a flashed sensor).
     */
    public synchronized void refresh(Context context, AccountRepository repository) throws JSONException {
        repository.refresh();
    }

    public synchronized CellInfoUtil getCellInfoUtil() {
        return cellInfoUtil;
    }

    /**
     * @return the source of the device's locations: the CellInfoUtil that {@link #getCellInfoUtil()} returns.
     */
    public synchronized CellInfoUtil getLocationHelper() {
        return cellInfoUtil;
    }

    /**
     * @return the source of the device's recent locations, the one CellInfoUtil
     */
    public synchronized CellInfoUtil getLocationProvider() {
        return cellInfoUtil;
    }

    /**
     * @return the app's location guardian, the one CellInfoUtil
     */
    public synchronized CellInfoUtil getLocationGuardian() {
        return cellInfoUtil;
    }
}
