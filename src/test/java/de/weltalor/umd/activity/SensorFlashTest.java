/*
 * Robolectric tests that drive the sensor firmware flash screen, with the Bluetooth radio and the
 * sensor device replaced by stubs and, in the first test, a back end stub listening on a local
 * port. The first test walks a new user from the mobile-number screen to the flash screen, then
 * polls the progress bar and the hint text until the screen starts the server registration. The
 * second test posts hand-built status bundles through the event bus and checks how progress and
 * hints follow from them. The third test interrupts a flash, once with back and once with a
 * disconnect. The helpers run the main looper and sleep in 20 ms steps so that background work can
 * reach the views.
 */
package de.weltalor.umd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.sensor.SensorAccessory;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.data.SensorFlashDataWrapper;
import de.weltalor.umd.activity.register.account.AccountMobileNumberRegistrationActivity;
import de.weltalor.umd.activity.register.account.AccountRegistrationTest;
import de.weltalor.umd.activity.register.sensor.SensorServerRegistrationActivity;
import de.weltalor.umd.activity.util.AppInitializer;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.stub.BluetoothRadio;
import de.weltalor.umd.stub.SensorDevice;
import de.weltalor.umd.stub.UmdBackend;
import de.velrovan.widget.MaterialEditText;

/**
 * Every test in this class uses BluetoothRadio and SensorDevice as shadows, so no real radio or
 * device is touched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothRadio.class, SensorDevice.class})
public class SensorFlashTest {

    // The application context is used for the settings, the event bus posts and the account
    // repository.
    private final Context context = RuntimeEnvironment.getApplication();

    // A server configuration with minimum firmware 2.0; once stored through AccountRepository, the
    // sensor's version is compared against it.
    private static final String MINIMUM = "{\"minMajorVersion\":2,\"minMinorVersion\":0}";

    /** A new user (the back end's minimum is 2.0) links a sensor with 1.2: it is flashed, then registered. */
    @Test
    public void anOldFirmwareIsCopiedAndInstalledThenTheRegistrationGoesOn() throws Exception {
        // Starts the back end stub on port 8765 with the given string as it stands; the finally
        // block stops it even when an assertion fails.
        UmdBackend backend = UmdBackend.start(8765, "A1B2C:2A3B4C5D");
        try {
            // The device id and the network country are fixed before the app is initialised, so
            // the registration runs with known values.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3e2d1c");
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
            // The stub sensor reports firmware 1.2, which is below the minimum 2.0, so the
            // registration has to pass through the flash screen.
            sensorInReach();
            AppInitializer.getInstance().initialize(context);
            AccountMobileNumberRegistrationActivity mobile = AccountRegistrationTest.startMobileNumberScreen("2A3B4C5D");
            ((MaterialEditText) mobile.findViewById(R.id.mobile_number_field)).setText("01711234567");
            mobile.findViewById(R.id.send_registration_data).performClick();
            // next() runs the looper until the mobile screen starts its follower, then builds and
            // sets up that activity.
            Activity screen = next(mobile);
            screen.findViewById(R.id.register_sensor).performClick();
            // Three more screens open on their own before the flash screen; the assertion below
            // checks that the chain ends there.
            screen = next(next(next(screen)));
            assertEquals(SensorFlashActivity.class, screen.getClass());

            List<Integer> progress = new ArrayList<Integer>();
            List<String> hints = new ArrayList<String>();
            Intent next = null;
            // Polls at most 1000 times with a 20 ms sleep each, about 20 s, and stops as soon as
            // the screen has started another activity; each pass runs the main looper so posted
            // status updates reach the views.
            for (int i = 0; i < 1000 && next == null; i++, Thread.sleep(20)) {
                ShadowLooper.idleMainLooper();
                int value = ((ProgressBar) screen.findViewById(R.id.flash_progress_bar)).getProgress();
                // Only distinct progress values are kept, in the order they were first seen, so
                // the sorted comparison below can check that progress never went back.
                if (!progress.contains(value)) {
                    progress.add(value);
                }
                // Every hint is recorded, duplicates included, because only membership is checked
                // later.
                hints.add(hint(screen));
                next = shadowOf(screen).getNextStartedActivity();
            }
            // If the loop ran out, next is still null and this line throws a NullPointerException
            // instead of a failed assertion.
            assertEquals(SensorServerRegistrationActivity.class.getName(), next.getComponent().getClassName());
            // rising from 0 to 100, one value at least for each of the 10 messages
            assertEquals(new ArrayList<Integer>(new TreeSet<Integer>(progress)), progress);
            assertTrue(progress.toString(), progress.size() > 10 && progress.get(0) == 0 && progress.contains(100));
            assertTrue(hints.contains("Copying the firmware to the sensor: 5 of 10 parts"));
            assertTrue(hints.contains("The sensor installs the new firmware…"));
            // The hint is read after the next screen was started, and by then it shows the finish
            // text.
            assertEquals("The new firmware is installed.", hint(screen));
            // After the flash, the stub sensor reports the minimum version 2.0.
            assertEquals("2.0", SensorManager.getInstance().getAccessory().getSensorData().getFirmwareVersion());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void onlyAConnectedSensorBelowTheMinimumIsFlashedAndTheProgressGoesTo90UntilInstalled() throws Exception {
        new AccountRepository(context).storeServerConfiguration(new JSONObject(MINIMUM));
        EventBus bus = EventBus.getInstance();
        bus.post(context, EventType.SENSOR_CONNECTED);
        // While the sensor is connected and the minimum is 2.0, version 2.0 gives false and 1.9
        // gives true, so true means the version is below the minimum.
        assertFalse(SensorFlashDataWrapper.isSensorVersionSupported(context, bus, 2, 0));
        assertTrue(SensorFlashDataWrapper.isSensorVersionSupported(context, bus, 1, 9));
        // With the minimum raised to 2.2, version 2.1 is below it, while 3.1 is not, because its
        // higher major number outweighs the lower minor number.
        new AccountRepository(context).storeServerConfiguration(new JSONObject("{\"minMajorVersion\":2,\"minMinorVersion\":2}"));
        assertTrue(SensorFlashDataWrapper.isSensorVersionSupported(context, bus, 2, 1));
        assertFalse("a newer major version", SensorFlashDataWrapper.isSensorVersionSupported(context, bus, 3, 1));
        // After the disconnect event even 1.9 gives false, so the result needs a connected sensor.
        bus.post(context, EventType.SENSOR_DISCONNECTED);
        assertFalse(SensorFlashDataWrapper.isSensorVersionSupported(context, bus, 1, 9));

        // outside the registration the result is shown in a dialog
        SensorFlashActivity screen = Robolectric.buildActivity(SensorFlashActivity.class,
                new Intent().putExtra("IsRegistrationMode", false)).setup().get();
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.flash_progress_bar);
        // Copying fills at most 90 of the bar: message 5 of 10 gives 5 * 90 / 10 = 45, and message
        // 9 gives 81. At message 9 the hint already shows the install text, and only the finished
        // flag sets the bar to 100.
        progress(5, 10, false);
        assertEquals(45, bar.getProgress());
        assertEquals("Copying the firmware to the sensor: 5 of 10 parts", hint(screen));
        progress(9, 10, false);
        assertEquals(81, bar.getProgress());
        assertEquals("The sensor installs the new firmware…", hint(screen));
        progress(9, 10, true);
        assertEquals(100, bar.getProgress());

        // Type 1 marks a result, while progress() uses type 2. The header and text are resource
        // ids, and the parameter "1.2" is placed into the dialog message.
        Bundle result = new Bundle();
        result.putInt("FirmwareupdateType", 1);
        result.putInt("FirmwareupdateHeaderId", R.string.flash_result_header);
        result.putInt("FirmwareupdateTextId", R.string.flash_result_invalid);
        result.putString("FirmwareupdateParam", "1.2");
        post(result);
        assertEquals("The new firmware could not be installed.", hint(screen));
        assertEquals("The update failed. The sensor still runs the firmware 1.2.",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void backWhileFlashingAsksAndItsStopEndsTheFlashAndADisconnectShowsTheDisconnectedDialog() throws Exception {
        new AccountRepository(context).storeServerConfiguration(new JSONObject(MINIMUM));
        AppInitializer.getInstance().initialize(context);
        sensorInReach();
        // The link event starts the connection; await then runs the looper until the bus state has
        // the SENSOR_CONNECTED flag set.
        EventBus.getInstance().post(context, EventType.SENSOR_BLUETOOTH_LINK_ESTABLISHED);
        await(() -> EventType.isSet(EventBus.getInstance().getState(), EventType.SENSOR_CONNECTED));

        SensorFlashActivity screen = startFlashing();
        // Back during a flash opens the interrupt dialog, and onKeyDown returns false.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog interrupt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Firmware update under way", shadowOf(interrupt).getTitle().toString());
        // The negative button stops the flash: after the looper runs, the accessory is READY again
        // and MainActivity has been started.
        interrupt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SensorAccessory.Status.READY, SensorManager.getInstance().getAccessory().getStatus());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen = startFlashing();
        // Switching off the stub sensor during a second flash ends in the disconnected dialog,
        // which await waits for.
        SensorDevice.switchOff();
        await(() -> ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("Sensor disconnected", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    // Switches on the radio and puts a sensor named "UMD-4711" with firmware 1.2 in reach, below
    // the minimum 2.0 used here.
    private static void sensorInReach() {
        BluetoothRadio.switchOn();
        SensorDevice.putInReach("UMD-4711");
        SensorDevice.setFirmwareVersion("1.2");
    }

    /** The flash screen of the registration, once the sensor reports its first copied message. */
    private SensorFlashActivity startFlashing() throws InterruptedException {
        // Registration mode is on; await returns once the hint shows any text.
        SensorFlashActivity screen = Robolectric.buildActivity(SensorFlashActivity.class,
                new Intent().putExtra("IsRegistrationMode", true)).setup().get();
        await(() -> !hint(screen).isEmpty());
        return screen;
    }

    /** The device's time passes until the condition holds (5 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass moves the main looper's clock on by 20 ms and sleeps 20 ms so background
        // threads can run. The assertion after the loop turns a timeout into a test failure.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++, Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void progress(int message, int messages, boolean finished) {
        Bundle status = new Bundle();
        // Type 2 marks a progress status; the message count is stored as a short.
        status.putInt("FirmwareupdateType", 2);
        status.putInt("FirmwareCurrentMessage", message);
        status.putShort("FirmwareAllMessageCount", (short) messages);
        status.putBoolean("FirmwareupdateIsFinished", finished);
        post(status);
    }

    private void post(Bundle status) {
        // Posts the bundle with the firmware status event and runs the main looper, so the views
        // are updated before the caller asserts.
        EventBus.getInstance().post(context, status, EventType.SENSOR_FIRMWARE_UPDATE_STATUS);
        ShadowLooper.idleMainLooper();
    }

    private static String hint(Activity screen) {
        return ((TextView) screen.findViewById(R.id.flash_text_user_hint)).getText().toString();
    }

    /** The device's time passes until the screen starts another, which opens. */
    private static Activity next(Activity screen) throws Exception {
        // Tries 250 times, each with 20 ms of looper time and a 20 ms sleep. The first started
        // intent is built through setup(), so the new activity is created, started and resumed. An
        // AssertionError is thrown if no activity was started.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no screen opened");
    }
}
