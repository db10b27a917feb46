package de.weltalor.umd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import de.weltalor.umd.activity.SplashActivity;
import de.weltalor.umd.stub.BluetoothRadio;
import de.weltalor.umd.stub.SensorDevice;

/**
 * The app's host: starts SplashActivity as the launcher intent would, follows the screens it
 * starts, prints each screen's (and dialog's) visible texts and writes a PNG of each screen to
 * target/screens. With -Dumd.press=Text1,id=text,... the host presses the visible view with that text
 * (in the dialog first), types the text into the field with that id, (MENU) presses the menu key or
 * (WAIT) waits up to a minute for the next screen, one step whenever no new screen opens. The host
 * keeps the app's screens as Android's task does (a covered screen stops, a finished one is
 * destroyed and the one below resumes) and runs the services the app starts and stops; with
 * -Dumd.call=answered|unanswered a call the app dials goes off the hook and ends after 10 s (the
 * other end kept it) or 2 s (it was dropped unanswered). With -Dumd.sensor=UMD-4711 the sensor
 * stand-in with that name is switched on near the phone, with the firmware -Dumd.firmware=1.2 (2.1
 * without it); the step SENSOR_OFF switches it off, BACK presses the back key. -Dumd.airplane=on
 * turns airplane mode on (the step AIRPLANE switches it), -Dumd.bluetooth=off turns Bluetooth off;
 * an intent for another app is printed, not followed. A screen's texts are printed again whenever they change while the host waits.
 * After the presses, -Dumd.push=key=value;... delivers a push with those extras as the push
 * service would, and prints the app's log of it. After the presses, -Dumd.locations=lat:lon;lat:lon
 * lets the network provider report each location (the step LOCATION reports the next one at once)
 * and -Dumd.signal=-83 sets the GSM signal strength (RSSI, dBm). A screen's map prints its markers. -Dumd.alarm=plain|foreign lets the linked sensor report an accident at the press
 * step ALARM (or after the presses), a foreign one while the phone is abroad; the host then waits
 * for the next screen and prints the alert (vibration, sound, volume). While the host waits, it
 * prints the screen's texts whenever they change.
 * Run: mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {BluetoothRadio.class, SensorDevice.class})
public class AppHost {

    private static final List<MediaPlayer> PLAYERS = new CopyOnWriteArrayList<>();

    /**
     * The app's task: its screens, the top one first.
     */
    private static final Deque<ActivityController<? extends Activity>> SCREENS = new ArrayDeque<>();

    /**
     * The app's running services by class name.
     */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    @Test
    public void start() throws Exception {
        String[] presses = System.getProperty("umd.press", "").isEmpty() ? new String[0]
                : System.getProperty("umd.press").split(",");
        String push = System.getProperty("umd.push", "");
        String[] locations = System.getProperty("umd.locations", "").isEmpty() ? new String[0]
                : System.getProperty("umd.locations").split(";");
        String signal = System.getProperty("umd.signal");
        if (!System.getProperty("umd.alarm", "").isEmpty() && !Arrays.asList(presses).contains("ALARM")) {
            presses = Arrays.copyOf(presses, presses.length + 1);
            presses[presses.length - 1] = "ALARM";
        }
        Application device = RuntimeEnvironment.getApplication();
        // the device: an Android id and a German mobile network
        Settings.Secure.putString(device.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3e2d1c");
        shadowOf((TelephonyManager) device.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        shadowOf((TelephonyManager) device.getSystemService(Context.TELEPHONY_SERVICE))
                .setDataState(TelephonyManager.DATA_CONNECTED);
        // the phone's switches: -Dumd.airplane=on, -Dumd.bluetooth=off
        Settings.Global.putInt(device.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,
                "on".equals(System.getProperty("umd.airplane")) ? 1 : 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(!"off".equals(System.getProperty("umd.bluetooth")));
        // the install grants the manifest's permissions (the app targets API 22, before runtime permissions)
        shadowOf(device).grantPermissions(device.getPackageManager()
                .getPackageInfo(device.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // the phone's ringtone, which an alarm plays; the host keeps the players the app makes
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(device, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(player));
        // the sensor near the phone when asked for
        if (!System.getProperty("umd.sensor", "").isEmpty()) {
            SensorDevice.putInReach(System.getProperty("umd.sensor"));
            SensorDevice.setFirmwareVersion(System.getProperty("umd.firmware", SensorDevice.FIRMWARE));
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(device, SplashActivity.class);
        Activity activity = toFront(Robolectric.buildActivity(SplashActivity.class, launch), null);
        Dialog dialog = null;
        int screen = 0;
        int press = 0;
        boolean waiting = false;
        int fed = 0;
        String shown = texts(activity.getWindow().getDecorView());
        while (true) {
            Intent next = null;
            for (int wait = 0; wait < (waiting ? 3000 : 150) && next == null; wait++) {
                ShadowLooper.idleMainLooper();
                // the screen's texts again whenever they change while the host waits
                if (!shown.equals(texts(activity.getWindow().getDecorView()))) {
                    shown = texts(activity.getWindow().getDecorView());
                    System.out.print("-- " + activity.getClass().getSimpleName() + " now\n" + shown);
                }
                runServices(device);
                next = shadowOf(activity).getNextStartedActivity();
                if (next != null && Intent.ACTION_CALL.equals(next.getAction())) {
                    call(device, next);
                    next = null;
                }
                if (next == null && activity.isFinishing()) {
                    break;
                } else if (next == null) {
                    // the device's time passes while the host waits
                    Thread.sleep(20);
                    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                }
            }
            if (next != null && (next.getComponent() == null
                    || !device.getPackageName().equals(next.getComponent().getPackageName()))) {
                // another app's screen (a store, a browser): shown, not followed
                System.out.println("== started " + next.getAction() + " " + next.getDataString()
                        + (next.getComponent() == null ? "" : " in " + next.getComponent().getPackageName()));
                next = null;
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                System.out.println("== dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type;
                try {
                    type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    System.out.println("== " + next.getComponent().getShortClassName() + " (started; not in this build yet)");
                    break;
                }
                activity = open(type, next);
                waiting = false;
                ShadowLooper.idleMainLooper();
                View root = activity.getWindow().getDecorView();
                System.out.println("== " + type.getSimpleName());
                printTexts(root);
                printAlert(device);
                printMaps(activity);
                shown = texts(root);
                writePng(root, ++screen + "-" + type.getSimpleName());
            } else if (activity.isFinishing()) {
                // the top screen finished: the one below resumes, or the app has closed
                ActivityController<? extends Activity> below = null;
                for (ActivityController<? extends Activity> candidate : SCREENS) {
                    below = below == null && !candidate.get().isFinishing() ? candidate : below;
                }
                if (below == null) {
                    System.out.println("== the app's last screen closed");
                    break;
                }
                activity = toFront(below, null);
                ShadowLooper.idleMainLooper();
                System.out.println("== " + activity.getClass().getSimpleName() + " (back)");
                printTexts(activity.getWindow().getDecorView());
            } else if (press < presses.length && "LOCATION".equals(presses[press]) && fed < locations.length) {
                press++;
                feedLocation(device, locations[fed++]);
                ShadowLooper.idleMainLooper();
            } else if (press < presses.length) {
                waiting = "WAIT".equals(presses[press]) || "ALARM".equals(presses[press]);
                press(activity, dialog != null && dialog.isShowing() ? dialog : null, presses[press]);
                if (!presses[press++].contains("=")) {
                    ShadowLooper.idleMainLooper();
                    System.out.println("-- " + activity.getClass().getSimpleName() + " now");
                    shown = texts(activity.getWindow().getDecorView());
                    System.out.print(shown);
                }
            } else if (!push.isEmpty() || fed < locations.length || signal != null) {
                // the screen as it is after the push, the location or the signal
                if (!push.isEmpty()) {
                    push(device, push);
                    push = "";
                } else if (fed < locations.length) {
                    feedLocation(device, locations[fed++]);
                } else {
                    feedSignal(device, Integer.parseInt(signal));
                    signal = null;
                }
                ShadowLooper.idleMainLooper();
                System.out.println("-- " + activity.getClass().getSimpleName() + " now");
                shown = texts(activity.getWindow().getDecorView());
                System.out.print(shown);
            } else {
                break;
            }
            shown = texts(activity.getWindow().getDecorView());
        }
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (sms != null) {
            System.out.println("== sent SMS to " + sms.getDestinationAddress() + ": " + sms.getText());
        }
    }

    /**
     * Delivers a push as the push service does: the RECEIVE broadcast with the extras
     * "key=value;key=value", then runs the service that the app's receiver starts, printing the
     * app's log of it.
     */
    public static void push(Application device, String extras) throws Exception {
        System.out.println("(push " + extras + ")");
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (String extra : extras.split(";")) {
            intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        int logged = ShadowLog.getLogs().size();
        device.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(device).peekNextStartedService();
        runServices(device);
        for (int wait = 0; started != null && wait < 150 && SERVICES.containsKey(started.getComponent().getClassName()); wait++) {
            Thread.sleep(20);
            runServices(device);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logged, ShadowLog.getLogs().size())) {
            if (item.tag.startsWith("GcmData") || item.tag.startsWith("Push")) {
                System.out.println("  (log " + item.tag + ") " + item.msg);
            }
        }
    }

    /**
     * Lets the linked sensor report an accident as -Dumd.alarm tells: foreign while the phone's
     * mobile network is abroad (Austria), plain at home.
     */
    private static void raiseAlarm(Context device) {
        if ("foreign".equals(System.getProperty("umd.alarm"))) {
            System.out.println("(the phone is abroad: mobile network in Austria)");
            shadowOf((TelephonyManager) device.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("at");
        }
        System.out.println(SensorDevice.sendAlarm() ? "(the sensor reports an accident)" : "(no sensor linked: no alarm)");
    }

    /**
     * Prints the markers of the screen's maps (latitude:longitude), which the maps stand-in does not draw.
     */
    private static void printMaps(Activity activity) {
        List<Fragment> fragments = activity instanceof FragmentActivity
                ? ((FragmentActivity) activity).getSupportFragmentManager().getFragments() : null;
        for (Fragment fragment : fragments != null ? fragments : Collections.<Fragment>emptyList()) {
            if (fragment instanceof SupportMapFragment) {
                StringBuilder markers = new StringBuilder();
                for (Marker marker : ((SupportMapFragment) fragment).getMap().getMarkers()) {
                    markers.append(' ').append(marker.getPosition().latitude).append(':').append(marker.getPosition().longitude);
                }
                System.out.println("  (map markers:" + markers + ")");
            }
        }
    }

    /**
     * Prints how the phone alerts its user: vibration, a playing sound and its stream's volume, a held wake lock.
     */
    private static void printAlert(Context device) {
        AudioManager audio = (AudioManager) device.getSystemService(Context.AUDIO_SERVICE);
        for (MediaPlayer player : PLAYERS) {
            if (player.isPlaying()) {
                System.out.println("  (plays the ringtone, music volume "
                        + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + " of " + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + ")");
            }
        }
        if (shadowOf((Vibrator) device.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating()) {
            System.out.println("  (vibrates)");
        }
        if (ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld()) {
            System.out.println("  (wake lock held: the screen is on)");
        }
    }

    /**
     * Lets the device's network provider report the location "latitude:longitude", 5 s after the one before.
     */
    private static void feedLocation(Context device, String latLon) {
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        String[] parts = latLon.split(":");
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(Double.parseDouble(parts[0]));
        location.setLongitude(Double.parseDouble(parts[1]));
        location.setAccuracy(500);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        System.out.println("(location " + latLon + ")");
        shadowOf((LocationManager) device.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Lets the device's mobile network have a GSM signal of the given strength (RSSI in dBm).
     */
    private static void feedSignal(Context device, int rssi) {
        System.out.println("(signal strength " + rssi + " dBm)");
        shadowOf((TelephonyManager) device.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(
                SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).setBer(0).build())).build());
    }

    /**
     * Presses the view with the given text, or types "id=text" into the text field with that id.
     */
    private static void press(Activity activity, Dialog dialog, String what) {
        int typed = what.indexOf('=');
        if (typed > 0) {
            int id = activity.getResources().getIdentifier(what.substring(0, typed), "id", activity.getPackageName());
            TextView field = id == 0 ? null : (TextView) activity.findViewById(id);
            System.out.println(field == null ? "(no field " + what + ")" : "(typed " + what + ")");
            if (field != null) {
                field.setText(what.substring(typed + 1));
            }
            return;
        }
        if ("ALARM".equals(what)) {
            raiseAlarm(activity);
            return;
        }
        if ("WAIT".equals(what)) {
            System.out.println("(waiting for the next screen)");
            return;
        }
        if ("BACK".equals(what) || "SENSOR_OFF".equals(what)) {
            System.out.println("(pressed " + what + ")");
            if ("BACK".equals(what)) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                try {
                    SensorDevice.switchOff();
                } catch (java.io.IOException e) {
                    System.out.println("  (" + e + ")");
                }
            }
            return;
        }
        if ("AIRPLANE".equals(what)) {
            // the user switches airplane mode in the phone's settings, and the system tells the apps
            boolean on = Settings.Global.getInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
            System.out.println("(airplane mode switched " + (on ? "on)" : "off)"));
            Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
            activity.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
            return;
        }
        if ("MENU".equals(what)) {
            System.out.println("(pressed the menu key)");
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            settleDrawer(activity);
            return;
        }
        View view = dialog != null ? findByText(dialog.getWindow().getDecorView(), what) : null;
        if (view == null) {
            view = findByText(activity.getWindow().getDecorView(), what);
        }
        System.out.println(view == null ? "(nothing to press named " + what + ")" : "(pressed " + what + ")");
        // the view with the text, or the list row or the clickable view that holds it
        while (view != null && !view.hasOnClickListeners()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settleDrawer(activity);
                return;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view != null) {
            view.performClick();
            settleDrawer(activity);
        }
    }

    /**
     * Opens a started screen as Android's task does: with FLAG_ACTIVITY_CLEAR_TOP the screens above
     * an instance of the target finish, and that instance gets the intent anew with SINGLE_TOP (else
     * it finishes too); a SINGLE_TOP target on top (the screen that started it, also when it finished
     * after the start) gets it anew; otherwise a new screen goes on top.
     */
    private static Activity open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> same = null;
        ActivityController<? extends Activity> top = SCREENS.peek();
        for (ActivityController<? extends Activity> screen : SCREENS) {
            same = same == null && screen.get().getClass() == type && !screen.get().isFinishing() ? screen : same;
        }
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && same != null) {
            for (ActivityController<? extends Activity> screen : SCREENS) {
                if (screen == same) {
                    break;
                }
                screen.get().finish();
            }
            if (!singleTop) {
                same.get().finish();
                same = null;
            }
        } else if (!singleTop || same != top) {
            same = null;
        }
        return toFront(same != null ? same : Robolectric.buildActivity(type, intent), same != null ? intent : null);
    }

    /**
     * Brings a screen to the front: the resumed screen pauses; the front one is created, or (from
     * below) gets the new intent if any and restarts; it resumes; the covered screen stops and the
     * finished ones are destroyed.
     */
    private static Activity toFront(ActivityController<? extends Activity> front, Intent intent) {
        ActivityController<? extends Activity> resumed = SCREENS.peek();
        if (resumed != null) {
            resumed.pause();
        }
        if (front == resumed) {
            front.newIntent(intent).resume();
        } else if (SCREENS.remove(front)) {
            if (intent != null) {
                front.newIntent(intent);
            }
            front.restart().resume();
        } else {
            front.setup();
        }
        for (ActivityController<? extends Activity> screen : SCREENS) {
            if (screen.get().isFinishing()) {
                screen.close();
            } else if (screen == resumed && screen != front) {
                screen.stop();
            }
        }
        SCREENS.removeIf(screen -> screen.get().isFinishing());
        SCREENS.remove(front);
        SCREENS.push(front);
        return front.get();
    }

    /**
     * Runs the app's services as Android does: a started service is created once and gets each start
     * command; a service stopped by the app or by itself is destroyed.
     */
    private static void runServices(Application device) throws ClassNotFoundException {
        for (Intent started = shadowOf(device).getNextStartedService(); started != null;
                started = shadowOf(device).getNextStartedService()) {
            ServiceController<? extends Service> service = SERVICES.get(started.getComponent().getClassName());
            if (service == null) {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                System.out.println("== service " + type.getSimpleName());
                service = Robolectric.buildService(type, started).create();
                SERVICES.put(started.getComponent().getClassName(), service);
            }
            service.withIntent(started).startCommand(0, 1);
        }
        for (Intent stopped = shadowOf(device).getNextStoppedService(); stopped != null;
                stopped = shadowOf(device).getNextStoppedService()) {
            if (SERVICES.containsKey(stopped.getComponent().getClassName())) {
                SERVICES.remove(stopped.getComponent().getClassName()).destroy();
            }
        }
        for (ServiceController<? extends Service> service : SERVICES.values().toArray(new ServiceController<?>[0])) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                SERVICES.values().remove(service.destroy());
            }
        }
    }

    /**
     * Plays the dialled call as -Dumd.call tells: off the hook, then idle after 10 s (answered) or
     * 2 s (unanswered); without the option the call does not happen.
     */
    private static void call(Application device, Intent dial) {
        String course = System.getProperty("umd.call", "");
        System.out.println("(dialled " + dial.getData().getSchemeSpecificPart()
                + (course.isEmpty() ? ", no call: -Dumd.call is not set)" : ", " + course + ")"));
        if (course.isEmpty()) {
            return;
        }
        TelephonyManager telephony = (TelephonyManager) device.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper("answered".equals(course) ? 10 : 2, TimeUnit.SECONDS);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * Lets a drawer slide to its end, which no draw pass does here, unless a screen was started
     * meanwhile: that one opens first.
     */
    private static void settleDrawer(Activity activity) {
        View drawer = activity.findViewById(R.id.drawer_layout);
        for (int step = 0; drawer != null && step < 40 && shadowOf(activity).peekNextStartedActivity() == null; step++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /**
     * @return the shown view with the text; of several, the one drawn on top (the last).
     */
    private static View findByText(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        boolean match = view instanceof TextView && text.contentEquals(((TextView) view).getText());
        return match && view.isShown() ? view : null;
    }

    private static void printTexts(View view) {
        System.out.print(texts(view));
    }

    /**
     * @return the shown texts (and the values of progress bars that show one), a line each.
     */
    private static String texts(View view) {
        if (!view.isShown()) {
            return "";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            texts.append("  [").append(((ProgressBar) view).getProgress()).append(" of ")
                    .append(((ProgressBar) view).getMax()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    private static void writePng(View root, String name) {
        try {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable e) {
            System.out.println("  (no picture: " + e + ")");
        }
    }
}
