/*
 * Receives Bluetooth discovery broadcasts and hands them to the AccessoryProcessor given at
 * construction. Each found device is tested with isAccessoryDevice and passed to processAccessory
 * only if it qualifies. The end of a discovery run triggers handleDiscoveryFinished.
 */
package de.weltalor.umd.accessory.sensor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HighPriorityAccessoryDetermine extends BroadcastReceiver {
    private final AccessoryProcessor accessoryProcessor;

    public HighPriorityAccessoryDetermine(AccessoryProcessor accessoryProcessor) {
        super();

        if(accessoryProcessor == null)
            throw new IllegalArgumentException("Accessory processor is: <null>");

        this.accessoryProcessor = accessoryProcessor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or an intent without an action is ignored rather than failing.
        String action = intent != null ? intent.getAction() : null;
        if(action == null)
            return;

        // Any action other than these two is silently dropped.
        if(BluetoothDevice.ACTION_FOUND.equals(action)) {
            onDeviceFound(context, intent);
        } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            onDiscoveryFinished();
        }
    }

    private void onDeviceFound(Context context, Intent intent) {
        // The device is read from the standard extra and passed on unchecked; isAccessoryDevice
        // decides what to do with it.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if(accessoryProcessor.isAccessoryDevice(context, device))
            accessoryProcessor.processAccessory(device);
    }

    private void onDiscoveryFinished() {
        accessoryProcessor.handleDiscoveryFinished();
    }
}
