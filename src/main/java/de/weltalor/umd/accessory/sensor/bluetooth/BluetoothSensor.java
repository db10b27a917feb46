package de.weltalor.umd.accessory.sensor.bluetooth;

/**
 * The Bluetooth sensor.
 */
public final class BluetoothSensor {

    /**
     * What the app may do with a connected sensor: all, or only what the accident notification
     * needs, while the sensor belongs to a registered account.
     */
    public enum BluetoothAccessState {
        FULL_ACCESS,
        RESTRICTED_ACCESS
    }

    private BluetoothSensor() {
    }
}
