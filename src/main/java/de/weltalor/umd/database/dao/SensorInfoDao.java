package de.weltalor.umd.database.dao;

import android.content.Context;

import de.weltalor.umd.accessory.sensor.SensorAccessory;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.data.db.model.SensorInfo;
import de.weltalor.umd.error.RegistrationException;

/**
 * Looks up what a sensor of a type told of itself: the linked sensor's data from its
 * acknowledgement (a sensor being registered is not stored yet, and a stored one may have been
 * flashed since).
 */
public final class SensorInfoDao {

    private SensorInfoDao() {
    }

    /**
     * @return the linked sensor's data when the sensor is of that type, null for none of that type.
     * @throws RegistrationException when the sensor of that type told no firmware version
     */
    public static SensorInfo findSensorInfo(Context context, String sensorType) throws RegistrationException {
        SensorAccessory accessory = SensorManager.getInstance().getAccessory();
        SensorInfo sensor = accessory != null ? accessory.getSensorData() : null;
        if (sensor == null || sensorType == null || !sensorType.equals(sensor.getSensorType())) {
            return null;
        }
        if (sensor.getFirmwareVersion() == null) {
            throw new RegistrationException("The sensor " + sensor.getSensorName() + " told no firmware version.");
        }
        return sensor;
    }
}
