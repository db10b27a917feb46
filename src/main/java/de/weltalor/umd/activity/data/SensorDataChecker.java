package de.weltalor.umd.activity.data;

import android.content.Context;

import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.vo.SensorDataVO;

import org.json.JSONException;

/**
 * Checks a connected sensor's data.
 */
public final class SensorDataChecker {

    private SensorDataChecker() {
    }

    /**
     * @return true when the sensor's firmware is older than the minimum that the back end's
     *         configuration names: its major version is below the minimum's, or its minor
     *         version is below the minimum's within the same major version.
     */
    public static boolean needsFlashing(Context context, SensorDataVO sensorData) {
        if (sensorData == null || sensorData.getFirmwareVersion() == null) {
            return false;
        }
        try {
            AccountRepository repository = new AccountRepository(context);
            int major = Integer.parseInt(sensorData.getMajorVersion());
            return major < repository.getMinMajorVersion() || major == repository.getMinMajorVersion()
                    && Integer.parseInt(sensorData.getMinorVersion()) < repository.getMinMinorVersion();
        } catch (JSONException | NumberFormatException e) {
            Logger.error("SensorDataChecker", e.getMessage());
            return false;
        }
    }
}
