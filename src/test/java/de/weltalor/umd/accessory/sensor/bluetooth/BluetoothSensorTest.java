/*
 * Checks frame reading from a byte stream built with the class's own encoder. Frames are written
 * back to back, with raw bytes before and after them, and read with successive calls on the one
 * stream. Each read continues where the last one stopped, so the order of the assertions has to
 * match the order of the writes.
 */
package de.weltalor.umd.accessory.sensor.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSensorTest {

    @Test
    public void unknownFramesAreSkippedLongPayloadsReadWholeAndACutFrameFails() throws Exception {
        // This value is 302 characters long and contains '='. Reading it back unchanged shows that
        // a long field arrives whole.
        String message = "x=" + "y".repeat(300);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Raw bytes for a frame that read never returns: the first read skips past it to the
        // information frame.
        bytes.write(new byte[] {'P', 0, 2, '4', '0'});
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("code", "7");
        fields.put("message", message);
        bytes.write(BluetoothSensor.encode(BluetoothSensor.INFORMATION, fields));
        bytes.write(BluetoothSensor.encode(BluetoothSensor.ACK, Collections.singletonMap("returnCode", "none")));
        // A frame that the stream ends inside, to check the cut-frame case.
        bytes.write(new byte[] {'A', 0, 9, 'r'});
        InputStream in = new ByteArrayInputStream(bytes.toByteArray());

        BluetoothSensor.Frame information = BluetoothSensor.read(in);
        assertEquals(BluetoothSensor.INFORMATION, information.getType());
        assertEquals(7, information.getInt("code", 0));
        assertEquals(message, information.get("message"));
        // The value "none" is not a number, so getInt gives back the supplied default.
        assertEquals(-1, BluetoothSensor.read(in).getInt("returnCode", -1));
        try {
            BluetoothSensor.read(in);
            fail("a cut frame was read");
        } catch (EOFException expected) {
            // the stream ended within the frame
        }
        // A stream that is empty before any frame starts gives null, not EOFException.
        assertNull(BluetoothSensor.read(new ByteArrayInputStream(new byte[0])));
    }
}
