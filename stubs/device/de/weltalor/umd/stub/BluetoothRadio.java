// Stand-in for the phone's Bluetooth controller (not part of the app): Robolectric's adapter shadow
// only flags a discovery. This shadow runs one in the device's time, as a controller does: half a
// second on it reports the discovery started, then each device in reach found, 0.2 s apart, then
// finished 0.3 s later (at once when the app cancels it). Its reports are broadcasts on the main
// looper, so time has to pass there (ShadowLooper.idleMainLooper(duration)) for them to arrive.
// Used with @Config(shadows = {BluetoothRadio.class, SensorDevice.class}).

package de.weltalor.umd.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The phone's Bluetooth controller: its discovery finds the devices in reach. */
@Implements(BluetoothAdapter.class)
public class BluetoothRadio extends ShadowBluetoothAdapter {
    private static final List<BluetoothDevice> IN_REACH = new CopyOnWriteArrayList<>();

    private Handler air;

    /** Switches the phone's Bluetooth on. */
    public static void switchOn() {
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
    }

    /** From now on each discovery finds the device. */
    public static void putInReach(BluetoothDevice device) {
        IN_REACH.add(device);
    }

    /** From now on no discovery finds the device. */
    public static void outOfReach(BluetoothDevice device) {
        IN_REACH.remove(device);
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothAdapter.reset();
        IN_REACH.clear();
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!isEnabled() || isDiscovering()) {
            return false;
        }
        super.startDiscovery();
        air = new Handler(Looper.getMainLooper());
        long at = 500;
        air.postDelayed(() -> report(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)), at);
        for (BluetoothDevice device : IN_REACH) {
            at += 200;
            air.postDelayed(() -> report(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())), at);
        }
        air.postDelayed(this::finish, at + 300);
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        if (isDiscovering()) {
            air.removeCallbacksAndMessages(null);
            air.post(this::finish);
        }
        return true;
    }

    private void finish() {
        super.cancelDiscovery();
        report(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private static void report(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
