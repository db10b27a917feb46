/*
 * Drives the sensor registration screens end to end under Robolectric, against an in-memory
 * back-end and shadowed Bluetooth radio and sensor device. The setup method carries a fresh user
 * through account registration, so each test starts on that flow's last screen. Tests then click
 * views and open whichever activity the current screen started; the field screen always holds the
 * activity now shown. The teardown stops the back-end and drops the process-wide sensor link, so
 * no test inherits the previous one's connection.
 */
package de.weltalor.umd.activity.register.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.SplashActivity;
import de.weltalor.umd.activity.register.account.AccountRegistrationTest;
import de.weltalor.umd.data.db.AccountQueries;
import de.weltalor.umd.data.db.model.SensorInfo;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.stub.BluetoothRadio;
import de.weltalor.umd.stub.SensorDevice;
import de.weltalor.umd.stub.UmdBackend;
import de.weltalor.umd.vo.SensorDataVO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothRadio.class, SensorDevice.class})
public class SensorRegistrationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // Started fresh for each test and stopped in stopBackend, so the next test can bind port 8765
    // again.
    private UmdBackend backend;

    // Every click and every lookup of a started intent goes through this activity, so open must
    // replace it before the next step.
    private Activity screen;

    /** The app starts and a new user registers up to the confirmation screen. */
    @Before
    public void registerAnAccount() throws Exception {
        // One known account: hex code A1B2C with registration code 2A3B4C5D and no DAYS part, so
        // days is 0 and registration answers ACTIVE.
        backend = UmdBackend.start(8765, "A1B2C:2A3B4C5D");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3e2d1c");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        BluetoothRadio.switchOn();
        // the app starts; its start screen is left for the registration's number screen
        shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        // registerNumber is given the same registration code as the back-end account, so the
        // registration is accepted and its resulting screen becomes screen.
        open(AccountRegistrationTest.registerNumber("2A3B4C5D", "01711234567"));
    }

    @After
    public void stopBackend() {
        backend.stop();
        // the link lives as long as the process: the next method starts without it
        SensorManager.getInstance().disconnect();
    }

    @Test
    public void theFoundSensorIsRegisteredForTheUserAndTheFunctionTestStarts() throws Exception {
        // The serial number 4711 in this name shows up later as the sensor label S1.4711 and as
        // the stored serial number.
        SensorDevice.putInReach("UMD-4711");
        pressRegisterSensor();
        assertNextScreen(SensorServerRegistrationActivity.class);
        assertEquals("Sensor S1.4711 is connected. Register it for the vehicle without registration mark.",
                ((TextView) screen.findViewById(R.id.sensor_connected)).getText().toString());

        screen.findViewById(R.id.register_sensor_at_server).performClick();
        // The function test screen is only checked by its intent and extras, so it is awaited but
        // not opened.
        Intent functionTest = awaitNextScreen();
        UserAccount account = AccountRepository.getActiveAccount(context);
        assertEquals("de.weltalor.umd.activity.register.sensor.FunctionTestActivity",
                functionTest.getComponent().getClassName());
        // The default -1 makes a missing extra fail against the real account id.
        assertEquals(account.getAccountId().intValue(), functionTest.getIntExtra("UserRegistrationId", -1));
        SensorDataVO sent = functionTest.getParcelableExtra("SensorData");
        SensorInfo stored = AccountQueries.findSensorForAccount(context, account);
        assertEquals("4711", stored.getSerialNumber());
        // The sensor handed to the function test must be the very row stored for the account.
        assertEquals(stored.getSensorId(), sent.getSensorId());
    }

    @Test
    public void withoutASensorInReachTheErrorScreenOpensAndRetrySearchesAgain() throws Exception {
        pressRegisterSensor();
        // With no sensor put in reach, the search ends on the error screen.
        assertNextScreen(AwaitingSensorConnectionErrorActivity.class);

        screen.findViewById(R.id.sensor_registration_connection_error_retry).performClick();
        // Retry first shows the waiting screen again; with still nothing in reach, it falls back
        // to the error screen.
        assertNextScreen(AwaitingSensorConnectionActivity.class);
        assertNextScreen(AwaitingSensorConnectionErrorActivity.class);
    }

    @Test
    public void aNewSearchOverTheLinkedSensorTellsTheBusItIsDisconnected() throws Exception {
        SensorDevice.putInReach("UMD-4711");
        pressRegisterSensor();
        assertNextScreen(SensorServerRegistrationActivity.class);
        // A successful link sets the connected bit in the bus's state.
        assertTrue(EventType.isSet(EventBus.getInstance().getState(), EventType.SENSOR_CONNECTED));

        // the search finds nothing: Bluetooth is off
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SensorManager.getInstance().reconnect();
        // Runs the main-thread work that reconnect posted before the bus state is read.
        ShadowLooper.idleMainLooper();
        assertTrue(EventType.isSet(EventBus.getInstance().getState(), EventType.SENSOR_DISCONNECTED));
    }

    // Leaves screen on the waiting screen; the screen opened by the click is itself only a step
    // toward it.
    private void pressRegisterSensor() throws Exception {
        screen.findViewById(R.id.register_sensor).performClick();
        open(shadowOf(screen).getNextStartedActivity());
        assertNextScreen(AwaitingSensorConnectionActivity.class);
    }

    // The intent must name its component explicitly; setup runs the activity through create, start
    // and resume.
    private void open(Intent intent) throws ClassNotFoundException {
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    private void assertNextScreen(Class<? extends Activity> type) throws Exception {
        Intent next = awaitNextScreen();
        assertEquals(type.getName(), next.getComponent().getClassName());
        open(next);
    }

    /** The device's time passes until the screen starts another. */
    private Intent awaitNextScreen() throws InterruptedException {
        // Up to 150 rounds, each advancing the main looper 20 ms and sleeping 20 ms of real time,
        // about 3 s in all, before the test fails.
        for (int i = 0; i < 150; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // The real sleep gives work on other threads, such as the back-end's, time to finish
            // before the next round.
            Thread.sleep(20);
        }
        throw new AssertionError("no screen opened");
    }
}
