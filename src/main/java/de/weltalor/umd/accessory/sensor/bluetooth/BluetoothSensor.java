package de.weltalor.umd.accessory.sensor.bluetooth;

import android.bluetooth.BluetoothSocket;

import de.weltalor.umd.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The Bluetooth sensor's link: an RFCOMM socket (serial port profile) to the sensor, over which
 * the app and the sensor exchange frames.
 * <p>
 * The frames, in both directions: one byte type (an ASCII letter), two bytes payload length
 * (big-endian, up to 65535), the payload. The payload is UTF-8 text of {@code key=value} lines
 * separated by '\n'; a frame without fields has an empty payload. A reader skips a frame whose type
 * it does not know, so each new kind of frame gets a letter of its own.
 * <ul>
 * <li>{@code C} connect, app to sensor, no fields: asks the sensor to identify itself.</li>
 * <li>{@code A} acknowledgement, sensor to app: {@code returnCode} (0 or more: the sensor accepts the
 * link; below 0: it refuses), {@code productCode}, {@code serialNumber}, {@code sensorType},
 * {@code firmwareVersion} (MAJOR.MINOR) and, for a sensor with a SIM of its own,
 * {@code phoneNumber}.</li>
 * <li>{@code I} information, sensor to app: {@code code} and {@code message}, an error or notice of
 * the sensor.</li>
 * <li>{@code F} flash, app to sensor: {@code firmwareVersion} (MAJOR.MINOR), the lowest version the
 * sensor is to run: the sensor copies its new firmware in parts (messages), the last of which
 * installs it.</li>
 * <li>{@code U} flash progress (update status), sensor to app: {@code message} (the number of the
 * message done, from 0) of {@code messageCount}, and {@code finished} 1 once the installation is
 * done.</li>
 * <li>{@code R} flash result, sensor to app: {@code valid} (1: the new firmware runs; 0: none was
 * installed) and {@code firmwareVersion}, the version it runs now.</li>
 * <li>{@code Q} quit, app to sensor, no fields: stops a flash under way; the sensor keeps its
 * firmware.</li>
 * <li>{@code X} alarm, sensor to app, no fields: the sensor detected an accident.</li>
 * </ul>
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

    /**
     * The service of the sensor's serial port.
     */
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final char CONNECT = 'C';

    public static final char ACK = 'A';

    public static final char INFORMATION = 'I';

    public static final char FLASH = 'F';

    public static final char FLASH_PROGRESS = 'U';

    public static final char FLASH_RESULT = 'R';

    public static final char FLASH_QUIT = 'Q';
    public static final char ALARM = 'X';

    /**
     * Gets the frames the sensor sends and the end of the link.
     */
    public interface FrameListener {

        void onFrame(BluetoothSensor sensor, Frame frame);

        /**
         * @param cause why the link ended, null when it was closed on purpose
         */
        void onClosed(BluetoothSensor sensor, IOException cause);
    }

    /**
     * One frame: its type and its fields, and its bytes as they came.
     */
    public static class Frame {

        private final char type;

        private final Map<String, String> fields;

        private final byte[] bytes;

        public Frame(char type, Map<String, String> fields, byte[] bytes) {
            this.type = type;
            this.fields = fields;
            this.bytes = bytes;
        }

        public char getType() {
            return type;
        }

        /**
         * @return the whole frame as it came: type, length and payload.
         */
        public byte[] getBytes() {
            return bytes;
        }

        /**
         * @return the field's value, null when the frame lacks it.
         */
        public String get(String key) {
            return fields.get(key);
        }

        /**
         * @return the field as a number, the default when the frame lacks it or it is no number.
         */
        public int getInt(String key, int defaultValue) {
            try {
                return fields.containsKey(key) ? Integer.parseInt(fields.get(key).trim()) : defaultValue;
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    private final BluetoothSocket socket;

    private volatile boolean closed;

    private Thread reader;

    public BluetoothSensor(BluetoothSocket socket) {
        this.socket = socket;
    }

    /**
     * @return true while the socket to the sensor is open.
     */
    public boolean isConnected() {
        return !closed && socket.isConnected();
    }

    /**
     * Connects the socket, sends the connect frame and hands each frame the sensor sends to the
     * listener, on the calling thread, until the link ends. Blocks until then.
     */
    public void run(FrameListener listener) {
        IOException cause = null;
        reader = Thread.currentThread();
        try {
            socket.connect();
            send(CONNECT, null);
            InputStream in = socket.getInputStream();
            Frame frame;
            while (!closed && (frame = read(in)) != null) {
                listener.onFrame(this, frame);
            }
        } catch (IOException e) {
            cause = closed ? null : e;
        }
        close();
        listener.onClosed(this, cause);
    }

    /**
     * Sends a frame with the given fields (null for none).
     */
    public synchronized void send(char type, Map<String, String> fields) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(encode(type, fields));
        out.flush();
    }

    /**
     * Ends the link; the thread that runs it returns.
     */
    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            Logger.warn("BluetoothSensor", e.getMessage(), e);
        }
        if (reader != null && reader != Thread.currentThread()) {
            reader.interrupt();
        }
    }

    /**
     * @return the frame as bytes.
     */
    public static byte[] encode(char type, Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                text.append(text.length() > 0 ? "\n" : "").append(field.getKey()).append('=').append(field.getValue());
            }
        }
        byte[] payload = text.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(type);
        frame.write(payload.length >> 8);
        frame.write(payload.length & 0xFF);
        frame.write(payload, 0, payload.length);
        return frame.toByteArray();
    }

    /**
     * Reads the next frame of a type this app knows, skipping the others.
     *
     * @return the frame, null at the end of the stream between two frames
     * @throws EOFException when the stream ends within a frame
     */
    public static Frame read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        while (true) {
            int type = data.read();
            if (type < 0) {
                return null;
            }
            int length = data.readUnsignedShort();
            byte[] frame = new byte[3 + length];
            frame[0] = (byte) type;
            frame[1] = (byte) (length >> 8);
            frame[2] = (byte) length;
            data.readFully(frame, 3, length);
            if (type == ACK || type == INFORMATION || type == FLASH_PROGRESS || type == FLASH_RESULT || type == ALARM) {
                return new Frame((char) type, parse(new String(frame, 3, length, StandardCharsets.UTF_8)), frame);
            }
            Logger.debug("BluetoothSensor", "Skipped a frame of type " + type);
        }
    }

    private static Map<String, String> parse(String payload) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String line : payload.split("\n")) {
            int separator = line.indexOf('=');
            if (separator > 0) {
                fields.put(line.substring(0, separator), line.substring(separator + 1));
            }
        }
        return fields;
    }
}
