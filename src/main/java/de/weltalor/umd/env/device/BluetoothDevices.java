package de.weltalor.umd.env.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import de.weltalor.umd.accessory.sensor.bluetooth.BluetoothHelper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The sensors among the devices paired in the phone's Bluetooth settings.
 */
public class BluetoothDevices {

    /**
     * @return the paired sensors; none on a phone without Bluetooth.
     */
    public Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> sensors = new LinkedHashSet<BluetoothDevice>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (BluetoothHelper.isSensor(device)) {
                    sensors.add(device);
                }
            }
        }
        return sensors;
    }

    /**
     * @return true when the phone is paired with no sensor.
     */
    public boolean isEmpty() {
        return getBondedDevices().isEmpty();
    }
}
