package de.weltalor.umd.accessory.sensor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Takes the results of a Bluetooth discovery: the devices found and the end of the discovery.
 */
public interface AccessoryProcessor {

    /**
     * @return true when the found device is a sensor the app links to.
     */
    boolean isAccessoryDevice(Context context, BluetoothDevice device);

    /**
     * Links to the found sensor.
     */
    void processAccessory(BluetoothDevice device);

    void handleDiscoveryFinished();
}
