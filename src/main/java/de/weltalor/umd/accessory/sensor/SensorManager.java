package de.weltalor.umd.accessory.sensor;

import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

/**
 * The link to the Bluetooth sensor.
 */
public final class SensorManager {

    private static final SensorManager INSTANCE = new SensorManager();

    private SensorManager() {
    }

    public static SensorManager getInstance() {
        return INSTANCE;
    }

    /**
     * Ends the link to the sensor.
     */
    public void disconnect() {
        EventBus.getInstance().post(null, EventType.SENSOR_DISCONNECTED);
    }
}
