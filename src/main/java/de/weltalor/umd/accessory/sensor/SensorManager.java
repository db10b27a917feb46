package de.weltalor.umd.accessory.sensor;

import de.weltalor.umd.accessory.sensor.bluetooth.BluetoothSensor.BluetoothAccessState;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

/**
 * The link to the Bluetooth sensor.
 */
public final class SensorManager {

    private static final SensorManager INSTANCE = new SensorManager();

    private boolean active;

    private BluetoothAccessState accessState = BluetoothAccessState.RESTRICTED_ACCESS;

    private SensorManager() {
    }

    public static SensorManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return true while the link to a sensor is in use.
     */
    public synchronized boolean isActive() {
        return active;
    }

    public synchronized BluetoothAccessState getAccessState() {
        return accessState;
    }

    /**
     * Ends the link to the sensor.
     */
    public synchronized void disconnect() {
        active = false;
        EventBus.getInstance().post(null, EventType.SENSOR_DISCONNECTED);
    }
}
