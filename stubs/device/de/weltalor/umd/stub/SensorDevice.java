// Stand-in for the Bluetooth sensor (a device, not part of the app): the sensor's end of the RFCOMM
// link. A shadow of BluetoothDevice: an RFCOMM socket that the app opens to the sensor in reach gets
// the sensor at its other end, which reads the app's frames (format: the app's BluetoothSensor) and
// answers a connect frame with its acknowledgement: its product code, the serial number from its
// name, its type and firmware version. Put in reach with SensorDevice.putInReach("UMD-4711");
// SensorDevice.sendAlarm() lets the linked sensor report an accident (its alarm frame).

package de.weltalor.umd.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The sensor: its Bluetooth device and its end of the link. */
@Implements(BluetoothDevice.class)
public class SensorDevice extends ShadowBluetoothDevice {
    public static final String ADDRESS = "00:12:6F:47:11:00";
    public static final String PRODUCT_CODE = "S1";
    public static final String TYPE = "BT1";
    public static final String FIRMWARE = "2.1";

    private static volatile String sensorName;

    /** The sensor's end of the link the app holds, null while none. */
    private static volatile OutputStream linked;

    @RealObject
    private BluetoothDevice device;

    /** Switches the sensor with that name on near the phone. */
    public static BluetoothDevice putInReach(String name) {
        BluetoothDevice sensor = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        ((ShadowBluetoothDevice) Shadow.extract(sensor)).setName(name);
        sensorName = name;
        BluetoothRadio.putInReach(sensor);
        return sensor;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
        sensorName = null;
        linked = null;
    }

    /**
     * Lets the linked sensor report an accident: its alarm frame, without fields.
     *
     * @return false when no link to the app is open
     */
    public static boolean sendAlarm() {
        OutputStream toApp = linked;
        try {
            if (toApp != null) {
                send(toApp, 'X', "");
                return true;
            }
        } catch (IOException e) {
            // the app ended the link
        }
        return false;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        String name = sensorName;
        if (ADDRESS.equals(device.getAddress()) && name != null) {
            ShadowBluetoothSocket end = Shadow.extract(socket);
            Thread sensor = new Thread(() -> serve(name, end.getOutputStreamSink(), end.getInputStreamFeeder()), "SensorDevice");
            sensor.setDaemon(true);
            sensor.start();
        }
        return socket;
    }

    /** Answers the app's frames until the app ends the link. */
    private static void serve(String name, InputStream fromApp, OutputStream toApp) {
        linked = toApp;
        try {
            DataInputStream in = new DataInputStream(fromApp);
            for (int type = in.read(); type >= 0; type = in.read()) {
                in.readFully(new byte[in.readUnsignedShort()]);
                if (type == 'C') {
                    send(toApp, 'A', "returnCode=0\nproductCode=" + PRODUCT_CODE + "\nserialNumber="
                            + name.substring(name.indexOf('-') + 1) + "\nsensorType=" + TYPE + "\nfirmwareVersion=" + FIRMWARE);
                }
            }
        } catch (IOException e) {
            // the app ended the link
        }
        if (linked == toApp) {
            linked = null;
        }
    }

    private static void send(OutputStream out, char type, String fields) throws IOException {
        byte[] payload = fields.getBytes(StandardCharsets.UTF_8);
        out.write(type);
        out.write(payload.length >> 8);
        out.write(payload.length & 0xFF);
        out.write(payload);
        out.flush();
    }
}
