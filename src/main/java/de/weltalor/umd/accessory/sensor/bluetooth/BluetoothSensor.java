package de.weltalor.umd.accessory.sensor.bluetooth;

import android.bluetooth.BluetoothSocket;

/**
 * The Bluetooth sensor's link: an RFCOMM socket to the sensor.
 */
public class BluetoothSensor {

    /**
     * What the app may do with a connected sensor: all, or only what the accident notification
     * needs, while the sensor belongs to a registered account.
     */
    public enum BluetoothAccessState {
        FULL_ACCESS,
        RESTRICTED_ACCESS
    }

    private final BluetoothSocket socket;

    public BluetoothSensor(BluetoothSocket socket) {
        this.socket = socket;
    }

    /**
     * @return true while the socket to the sensor is open.
     */
    public boolean isConnected() {
        return socket.isConnected();
    }
}
