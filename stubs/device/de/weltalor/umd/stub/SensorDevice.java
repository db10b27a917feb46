// Stand-in for the Bluetooth sensor (a device, not part of the app): the sensor's end of the RFCOMM
// link. A shadow of BluetoothDevice: an RFCOMM socket that the app opens to the sensor in reach gets
// the sensor at its other end, which reads the app's frames (format: the app's BluetoothSensor) and
// answers a connect frame with its acknowledgement: its product code, the serial number from its
// name, its type and firmware version. Put in reach with SensorDevice.putInReach("UMD-4711").
// Its firmware (2.1 unless setFirmwareVersion names another) is flashed as the app asks: for an asked
// version above its own it reports each of its 10 firmware messages copied (0.8 s each), the
// installation (2 s) finished and the valid result with the new version; for any other version at
// once the invalid result with its own. The app's quit frame stops a flash; switchOff ends the link and
// takes the sensor out of reach (a connect to it then fails).
// SensorDevice.sendAlarm() lets the linked sensor report an accident (its alarm frame).

package de.weltalor.umd.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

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
    static final int FLASH_MESSAGES = 10;

    private static volatile String sensorName;
    private static volatile String firmware = FIRMWARE;
    /** The sensor's end of the current link, toward the app, and the flash under way. */
    private static volatile OutputStream link;
    /** The frames toward the app on the current link, null while there is none. */
    private static volatile BlockingQueue<byte[]> linked;
    private static volatile Thread flash;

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

    /** The sensor's firmware version from now on (MAJOR.MINOR). */
    public static void setFirmwareVersion(String version) {
        firmware = version;
    }

    /** Switches the sensor off: out of reach, a flash under way stops and its link to the app ends. */
    public static void switchOff() throws IOException {
        sensorName = null;
        BluetoothRadio.outOfReach(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        stopFlash();
        if (link != null) {
            link.close();
        }
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
        sensorName = null;
        firmware = FIRMWARE;
        link = null;
        linked = null;
        stopFlash();
    }

    /**
     * Lets the linked sensor report an accident: its alarm frame, without fields.
     *
     * @return false when no link to the app is open
     */
    public static boolean sendAlarm() {
        BlockingQueue<byte[]> frames = linked;
        if (frames == null) {
            return false;
        }
        send(frames, 'X', "");
        return true;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        String name = sensorName;
        ShadowBluetoothSocket end = Shadow.extract(socket);
        if (!ADDRESS.equals(device.getAddress()) || name == null) {
            // nothing answers: the connect fails as a socket's does
            end.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
        } else {
            Thread sensor = new Thread(() -> serve(name, end.getOutputStreamSink(), end.getInputStreamFeeder()), "SensorDevice");
            sensor.setDaemon(true);
            sensor.start();
        }
        return socket;
    }

    /**
     * Answers the app's frames until the app ends the link. One thread writes the frames toward the
     * app for the whole link (a pipe's end fails once the thread that used it last has ended).
     */
    private static void serve(String name, InputStream fromApp, OutputStream toApp) {
        link = toApp;
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        Thread sender = new Thread(() -> {
            try {
                while (true) {
                    toApp.write(frames.take());
                    toApp.flush();
                }
            } catch (InterruptedException | IOException e) {
                // the link ended
            }
        }, "SensorDeviceSender");
        sender.setDaemon(true);
        sender.start();
        linked = frames;
        try {
            DataInputStream in = new DataInputStream(fromApp);
            for (int type = in.read(); type >= 0; type = in.read()) {
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                if (type == 'C') {
                    send(frames, 'A', "returnCode=0\nproductCode=" + PRODUCT_CODE + "\nserialNumber="
                            + name.substring(name.indexOf('-') + 1) + "\nsensorType=" + TYPE + "\nfirmwareVersion=" + firmware);
                } else if (type == 'F') {
                    String asked = fields(payload).get("firmwareVersion");
                    flash = new Thread(() -> flash(asked, frames), "SensorDeviceFlash");
                    flash.setDaemon(true);
                    flash.start();
                } else if (type == 'Q') {
                    stopFlash();
                }
            }
        } catch (IOException e) {
            // the app ended the link
        }
        if (linked == frames) {
            linked = null;
        }
        sender.interrupt();
    }

    /** Installs the asked version when it is above the own one, reporting the progress, then the result. */
    private static void flash(String asked, BlockingQueue<byte[]> frames) {
        try {
            boolean newer = asked != null && asked.matches("\\d+\\.\\d+") && compare(asked, firmware) > 0;
            if (newer) {
                for (int message = 0; message < FLASH_MESSAGES; message++) {
                    Thread.sleep(800);
                    send(frames, 'U', "message=" + message + "\nmessageCount=" + FLASH_MESSAGES + "\nfinished=0");
                }
                Thread.sleep(2000);
                firmware = asked;
                send(frames, 'U', "message=" + (FLASH_MESSAGES - 1) + "\nmessageCount=" + FLASH_MESSAGES + "\nfinished=1");
            }
            send(frames, 'R', "valid=" + (newer ? 1 : 0) + "\nfirmwareVersion=" + firmware);
        } catch (InterruptedException e) {
            // the flash was stopped: the sensor keeps its firmware
        }
    }

    private static void stopFlash() {
        Thread running = flash;
        if (running != null) {
            running.interrupt();
        }
    }

    /** Compares two versions MAJOR.MINOR by their numbers. */
    private static int compare(String version, String other) {
        String[] a = version.split("\\.");
        String[] b = other.split("\\.");
        int major = Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0]));
        return major != 0 ? major : Integer.compare(Integer.parseInt(a[1]), Integer.parseInt(b[1]));
    }

    private static Map<String, String> fields(byte[] payload) {
        Map<String, String> fields = new HashMap<>();
        for (String line : new String(payload, StandardCharsets.UTF_8).split("\n")) {
            if (line.indexOf('=') > 0) {
                fields.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        return fields;
    }

    private static void send(BlockingQueue<byte[]> frames, char type, String fields) {
        byte[] payload = fields.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(type);
        frame.write(payload.length >> 8);
        frame.write(payload.length & 0xFF);
        frame.write(payload, 0, payload.length);
        frames.add(frame.toByteArray());
    }
}
