/*
 * Drives the accident alarm from end to end under Robolectric. A stub sensor is linked over a
 * shadowed Bluetooth radio, alarm() makes it report an accident, and open() runs the screen that
 * appears. Tests then check the countdown, the number that is dialled, the call-monitoring
 * service, and the block on alarms after a cancel. The context's queues of started activities and
 * services are shared by all tests and helpers. Each getNext call removes one entry, so the
 * helpers must use them in the order the app starts things.
 */
package de.weltalor.umd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.activity.util.AppInitializer;
import de.weltalor.umd.common.ActivationMode;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.service.CallMonitoringService;
import de.weltalor.umd.settings.NotificationSettings;
import de.weltalor.umd.stub.BluetoothRadio;
import de.weltalor.umd.stub.SensorDevice;
import de.weltalor.umd.vo.CallMonitorSettingsVO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothRadio.class, SensorDevice.class})
public class AccidentNotificationTest {

    private final Application context = RuntimeEnvironment.getApplication();

    // Filled by the create listener, so index 0 is the first player the app creates, the ringtone.
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /** The app has started at home, with its sensor linked, and the phone has a ringtone. */
    @Before
    public void linkTheSensor() throws Exception {
        // Sets a home country, so alarms are not foreign calls unless a test changes the ISO code.
        telephony().setNetworkCountryIso("de");
        // Registers 30-second media with no preparation delay for the default ringtone, so the
        // shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppInitializer.getInstance().initialize(context);
        BluetoothRadio.switchOn();
        SensorDevice.putInReach("UMD-4711");
        SensorManager.getInstance().reconnect();
        // Connecting completes off the main thread, so each pass both idles the looper and sleeps.
        // It makes at most 150 passes of about 20 ms, roughly 3 s, and stops as soon as the bus
        // state has the SENSOR_CONNECTED bit. It does not fail on timeout.
        for (int i = 0; i < 150 && !EventType.isSet(EventBus.getInstance().getState(), EventType.SENSOR_CONNECTED); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @After
    public void unlinkTheSensor() {
        // Drops the link after each test so the next setup can reconnect on its own.
        SensorManager.getInstance().disconnect();
    }

    @Test
    public void theSensorsAlarmAlertsAndCountsDownFrom10To0ThenDialsTheEmergencyNumber() throws Exception {
        Intent alarm = alarm();
        assertEquals(ActivationMode.AUTOMATIC.getCode(), alarm.getIntExtra("Activation", -1));
        assertFalse(alarm.getBooleanExtra("ForeignCountryCall", true));
        Activity screen = open(alarm);
        assertEquals(context.getString(R.string.accident_notification_header_automatic), text(screen, R.id.accident_header));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The alarm must have raised the music stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(players.get(0).isPlaying() && vibrating() && ShadowPowerManager.getLatestWakeLock().isHeld());

        List<String> left = new ArrayList<String>();
        ProgressBar progress = (ProgressBar) screen.findViewById(R.id.progress_bar);
        Intent dialled = null;
        // Polls for at most 1000 passes of about 20 ms each, roughly 20 s, and ends at the first
        // started activity, which is the dial.
        for (int i = 0; i < 1000 && dialled == null; i++, Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            // Strips all non-digits, so a label such as "7 s" becomes "7".
            String shown = text(screen, R.id.time_remaining).replaceAll("\\D", "");
            // Records only changes, so repeated idles at the same second are not added twice. The
            // progress bar must show the same number.
            if (left.isEmpty() || !left.get(left.size() - 1).equals(shown)) {
                left.add(shown);
                assertEquals(shown, String.valueOf(progress.getProgress()));
            }
            dialled = shadowOf(context).getNextStartedActivity();
        }
        // Every second from 10 down to 0 must appear once, in order, with none skipped.
        assertEquals(Arrays.asList("10", "9", "8", "7", "6", "5", "4", "3", "2", "1", "0"), left);
        assertDialled(R.string.emergency_call_number, dialled);
        assertTrue(screen.isFinishing());
        assertFalse(players.get(0).isPlaying() || vibrating() || ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void callNowDialsAtOnceAndTheEmergencyProceedsScreenOpensDuringTheCallAndStopsTheService() throws Exception {
        Activity screen = open(alarm());
        screen.findViewById(R.id.immediately_call).performClick();
        Intent service = shadowOf(context).getNextStartedService();
        CallMonitorSettingsVO settings = service.getParcelableExtra("callMonitorSettings");
        assertEquals(CallMonitorSettingsVO.Mode.ALERTCALL, settings.getMode());
        assertDialled(R.string.emergency_call_number, shadowOf(context).getNextStartedActivity());
        // Calling at once leaves the stored notification time at 0, so it does not block later
        // alarms.
        assertEquals(0, NotificationSettings.getInstance().getLastNotificationTime());

        // Robolectric only records startService, so the test creates the service and delivers the
        // command itself.
        Robolectric.buildService(CallMonitoringService.class, service).create().startCommand(0, 1);
        // Going off-hook is what makes the service open the proceed screen.
        telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Intent proceed = shadowOf(context).getNextStartedActivity();
        assertEquals(EmergencyProceedActivity.class.getName(), proceed.getComponent().getClassName());
        Robolectric.buildActivity(EmergencyProceedActivity.class, proceed).setup();
        // Setting up that screen must stop the very service that was started.
        assertEquals(service.getComponent(), shadowOf(context).getNextStoppedService().getComponent());
    }

    @Test
    public void cancelOrBackStoresTheTimeOpensTheMainScreenAndBlocksAlarmsForAMinute() throws Exception {
        Intent alarm = alarm();
        long before = System.currentTimeMillis();
        Activity screen = open(alarm);
        // the countdown's last tick is queued on the busy main thread when the user cancels
        Thread.sleep(10500);
        screen.findViewById(R.id.cancel_call_button).performClick();
        // Runs the queued ticks only after the click, so the cancel has to win and nothing may be
        // dialled.
        ShadowLooper.idleMainLooper();
        assertMainScreen(screen);
        assertNull("not dialled", shadowOf(context).getNextStartedActivity());
        long cancelled = NotificationSettings.getInstance().getLastNotificationTime();
        assertTrue(cancelled >= before && cancelled <= System.currentTimeMillis());
        assertFalse(vibrating());
        assertNull(shadowOf(context).getNextStartedService());
        // Within the block window, alarm() polls for about 1 s and finds no screen.
        assertNull("blocked", alarm());

        // Reuses the first alarm intent because the blocked alarm produced none.
        screen = open(alarm);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertMainScreen(screen);
        // Backdates the stored time by the block length instead of waiting for it to run out.
        NotificationSettings.getInstance().setLastNotificationTime(System.currentTimeMillis() - NotificationSettings.BLOCK_MILLIS);
        assertNotNull("a minute later", alarm());
    }

    @Test
    public void aForeignCountryAlarmDialsTheInternationalNumberAndItsCancelStoresNoTime() throws Exception {
        // A network country other than the home one turns the alarm into a foreign call.
        telephony().setNetworkCountryIso("at");
        Intent alarm = alarm();
        assertTrue(alarm.getBooleanExtra("ForeignCountryCall", false));
        Activity screen = open(alarm);
        screen.findViewById(R.id.immediately_call).performClick();
        // Drops the service intent so that the next started activity is the dial.
        shadowOf(context).getNextStartedService();
        assertDialled(R.string.accident_int_call_number, shadowOf(context).getNextStartedActivity());

        screen = open(alarm());
        screen.findViewById(R.id.cancel_call_button).performClick();
        assertMainScreen(screen);
        // A cancel on a foreign alarm stores no time, so the next alarm is not blocked.
        assertEquals(0, NotificationSettings.getInstance().getLastNotificationTime());
        assertNotNull("not blocked", alarm());
    }

    @Test
    public void aMainThreadBusyPastTheEndStillDialsOnce() throws Exception {
        open(alarm());
        // Sleeps 12.5 s, past the 10-second countdown, without idling. The single idle then runs
        // every queued tick at once, and exactly one call and one service start may result.
        Thread.sleep(12500);
        ShadowLooper.idleMainLooper();
        assertDialled(R.string.emergency_call_number, shadowOf(context).getNextStartedActivity());
        assertNull(shadowOf(context).getNextStartedActivity());
        assertNotNull(shadowOf(context).getNextStartedService());
        assertNull(shadowOf(context).getNextStartedService());
    }

    /** Lets the linked sensor report an accident; the screen the app opens, null for none. */
    private Intent alarm() throws InterruptedException {
        assertTrue(SensorDevice.sendAlarm());
        // Polls for at most 50 passes of about 20 ms, roughly 1 s, and returns the first started
        // activity. That activity must be the accident screen.
        for (int i = 0; i < 50; i++, Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(context).getNextStartedActivity();
            if (next != null) {
                assertEquals(AccidentNotificationActivity.class.getName(), next.getComponent().getClassName());
                return next;
            }
        }
        return null;
    }

    private void assertDialled(int number, Intent dialled) {
        assertEquals(Intent.ACTION_CALL, dialled.getAction());
        // The part of the call's data URI after its scheme must equal the given number resource.
        assertEquals(context.getString(number), dialled.getData().getSchemeSpecificPart());
    }

    private void assertMainScreen(Activity screen) {
        // Uses up the next started activity, so it must come right after the action that opens the
        // main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Activity open(Intent alarm) {
        // setup runs the full create, start and resume sequence, so the alert and the countdown
        // are already running when this returns.
        return Robolectric.buildActivity(AccidentNotificationActivity.class, alarm).setup().get();
    }
}
