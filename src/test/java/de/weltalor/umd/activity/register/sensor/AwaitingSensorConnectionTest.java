/*
 * Tests how the screen waiting for a sensor connection reacts to events posted on the EventBus.
 * Covered are which acknowledgement moves it on, how the sensor's firmware version is compared
 * with the stored server minimum, an acknowledgement that arrives while the screen is paused, and
 * a search that ends without a sensor. post sends one event, idles the main looper and returns the
 * intent the current screen started, or null. The fields are set when JUnit creates the test
 * instance, so every test begins with a screen that is already set up.
 */
package de.weltalor.umd.activity.register.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.vo.SensorDataVO;

@RunWith(RobolectricTestRunner.class)
public class AwaitingSensorConnectionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Kept so that tests can pause and resume the first screen.
     */
    private final ActivityController<AwaitingSensorConnectionActivity> controller =
            Robolectric.buildActivity(AwaitingSensorConnectionActivity.class).setup();

    /**
     * Reassigned in the firmware test, so that post reads the newest screen's started intents.
     */
    private AwaitingSensorConnectionActivity screen = controller.get();

    private Intent post(EventType type, Bundle data) {
        EventBus.getInstance().post(context, data, type);
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns, so each intent can be read only
        // once.
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * A successful acknowledgement: return code 0 plus the sensor data carrying the given firmware
     * version.
     */
    private static Bundle ack(String firmwareVersion) {
        SensorDataVO sensor = new SensorDataVO();
        sensor.setFirmwareVersion(firmwareVersion);
        Bundle ack = new Bundle();
        ack.putInt("returnCode", 0);
        ack.putParcelable("SensorData", sensor);
        return ack;
    }

    @Test
    public void onlyAnAckWithAReturnCodeMovesOnToTheRegistrationOrToFlashingAnOldFirmware() throws Exception {
        Bundle withoutCode = ack("2.1");
        withoutCode.remove("returnCode");
        // Without a returnCode the acknowledgement is ignored and no screen is started.
        assertNull(post(EventType.SENSOR_CONNECTION_ACK, withoutCode));

        Intent next = post(EventType.SENSOR_CONNECTION_ACK, ack("2.1"));
        assertEquals(SensorServerRegistrationActivity.class.getName(), next.getComponent().getClassName());

        // Stores a server minimum of version 2.2, so the 2.1 firmware below is too old and must be
        // flashed in registration mode.
        new AccountRepository(context).storeServerConfiguration(new JSONObject("{\"minMajorVersion\":2,\"minMinorVersion\":2}"));
        // A new screen is built after each acknowledgement that moved on, and the field is
        // reassigned so post checks that screen.
        screen = Robolectric.buildActivity(AwaitingSensorConnectionActivity.class).setup().get();
        next = post(EventType.SENSOR_CONNECTION_ACK, ack("2.1"));
        assertEquals("de.weltalor.umd.activity.SensorFlashActivity", next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IsRegistrationMode", false));
        screen = Robolectric.buildActivity(AwaitingSensorConnectionActivity.class).setup().get();
        // Firmware 3.1 has a higher major version than the 2.2 minimum, so the screen goes
        // straight to the registration again.
        next = post(EventType.SENSOR_CONNECTION_ACK, ack("3.1"));
        assertEquals("a newer major version", SensorServerRegistrationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anAckWhileTheScreenIsCoveredMovesOnWhenItComesBack() {
        // The search is started first; the acknowledgement then arrives while the screen is paused
        // and starts nothing.
        post(EventType.SENSOR_START_FIND_CONNECTABLE_DEVICE, null);
        controller.pause();
        assertNull(post(EventType.SENSOR_CONNECTION_ACK, ack("2.1")));
        controller.resume();
        // Read from the shadow directly because resume, not post, caused the start.
        assertEquals(SensorServerRegistrationActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSearchSeenToStartAndFinishWithoutSensorOpensTheErrorScreenWithTheSensorsMessages() {
        Bundle info = new Bundle();
        info.putString("message", "Battery low");
        post(EventType.SENSOR_INFORMATION, info);
        // A finished search is ignored when no search start was seen, even though a message is
        // already stored.
        assertNull(post(EventType.SENSOR_FINISHED_FIND_CONNECTABLE_DEVICE, null));

        post(EventType.SENSOR_START_FIND_CONNECTABLE_DEVICE, null);
        // The same bundle now also carries code 7, so this second message reads Battery low (code
        // 7).
        info.putInt("code", 7);
        post(EventType.SENSOR_INFORMATION, info);
        // Both messages are kept, including the one from before the search started; the screen
        // lists the newest first.
        assertEquals("Battery low (code 7)\n\nBattery low",
                ((TextView) screen.findViewById(R.id.sensor_error_message)).getText().toString());
        Intent error = post(EventType.SENSOR_FINISHED_FIND_CONNECTABLE_DEVICE, null);
        assertEquals(AwaitingSensorConnectionErrorActivity.class.getName(), error.getComponent().getClassName());
        // The error screen gets the same messages in the order they came, oldest first.
        assertEquals("Battery low\n\nBattery low (code 7)", error.getStringExtra("AccessoryConnectionError"));
    }
}
