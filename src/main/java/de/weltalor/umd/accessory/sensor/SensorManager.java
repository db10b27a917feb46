package de.weltalor.umd.accessory.sensor;

import de.weltalor.umd.accessory.sensor.bluetooth.BluetoothSensor.BluetoothAccessState;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

/**
 * The link to the Bluetooth sensor.
 */
public final class SensorManager implements SensorConnection {

    private static final SensorManager INSTANCE = new SensorManager();

    private boolean active;

    private BluetoothAccessState accessState = BluetoothAccessState.RESTRICTED_ACCESS;

    private SensorAccessory accessory;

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

    @Override
    public synchronized SensorAccessory getAccessory() {
        return accessory;
    }

    @Override
    public synchronized void requestAction(SensorAccessory.SensorAction action) {
        if (accessory != null) {
            accessory.setAction(action);
        }
    }

    /**
     * Starts a new search for the sensor, as the bus event of a Bluetooth link to set up does.
     */
    @Override
    public void reconnect() {
        EventBus.getInstance().post(null, EventType.SENSOR_BLUETOOTH_LINK_ESTABLISHED);
    }

    /**
     * Ends the link to the sensor.
     */
    @Override
    public synchronized void disconnect() {
        active = false;
        EventBus.getInstance().post(null, EventType.SENSOR_DISCONNECTED);
    }
}
