package de.weltalor.umd.accessory.sensor.bluetooth;

import android.bluetooth.BluetoothDevice;

import de.weltalor.umd.env.device.BluetoothDevices;

/**
 * Bluetooth checks of the sensor registration.
 */
public final class BluetoothHelper {

    /**
     * How the sensors name themselves over Bluetooth.
     */
    public static final String SENSOR_NAME_PREFIX = "UMD-";

    private BluetoothHelper() {
    }

    /**
     * @return true when the device's name is a sensor's.
     */
    public static boolean isSensor(BluetoothDevice device) {
        String name = device != null ? device.getName() : null;
        return name != null && name.startsWith(SENSOR_NAME_PREFIX);
    }

    /**
     * A sensor paired in the phone's Bluetooth settings holds its link to the phone and does not
     * answer the app's search.
     *
     * @return true when the phone is paired with a sensor.
     */
    public static boolean isWrongDevicePaired() {
        return !new BluetoothDevices().isEmpty();
    }
}
