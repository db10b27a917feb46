package de.weltalor.umd.env.device;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

/**
 * The sensors the phone is paired with.
 */
public interface DeviceSource {

    Set<BluetoothDevice> getBondedDevices();

    /**
     * @return true when the phone is paired with no sensor.
     */
    boolean isEmpty();
}
