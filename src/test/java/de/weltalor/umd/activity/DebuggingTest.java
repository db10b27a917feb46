/*
 * Runs the debugging screen under Robolectric, opened the way a registered user opens it from the
 * main screen's drawer, with the Bluetooth radio and sensor replaced by the stub shadows. The
 * setup creates an active main-user account, builds MainActivity, picks the Debugging target and
 * builds DebuggingActivity from the intent the main screen started. feed pushes a network fix
 * through the shadow LocationManager, and lines and map read back what the screen shows. One test
 * covers the location, direction, signal and sensor output and that a destroyed screen stops
 * writing. The others cover the 100-marker cap and CellInfoUtil's direction rules.
 */
package de.weltalor.umd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SignalStrengthBuilder;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.activity.util.AppInitializer;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.AccountType;
import de.weltalor.umd.env.CellInfoUtil;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.stub.BluetoothRadio;
import de.weltalor.umd.stub.SensorDevice;
import de.weltalor.umd.vo.LocationWrapperVO;
import de.weltalor.umd.vo.UserAccountDataVO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothRadio.class, SensorDevice.class})
public class DebuggingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // Kept after setup so the sensor test can pick another drawer target on the same main screen.
    private MainActivity main;

    // The controller is kept rather than the activity so the test can later drive pause, stop and
    // destroy.
    private ActivityController<DebuggingActivity> debugging;

    /**
     * A registered user's main screen (which starts the location guardian listening), then the
     * drawer's Debugging row.
     */
    @Before
    public void openFromTheDrawer() {
        // Granted before any screen is built, so the permission is already in place while the main
        // screen sets itself up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        AppInitializer.getInstance().initialize(context);
        UserAccountDataVO data = new UserAccountDataVO();
        data.setUserId(1000L);
        data.setToken("token");
        data.setAccountType(AccountType.MAIN_USER);
        data.setStatus(AccountStatus.ACTIVE);
        data.setVehicleRegistrationMark("B-AB 123");
        AccountManager.getInstance().setActiveAccount(context, AccountManager.getInstance().createAccount(context, data));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Debugging target does not swap a fragment. It starts an activity, and the next line
        // checks which one.
        main.showFragment(ActivityTarget.DEBUGGING.getPosition());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DebuggingActivity.class.getName(), next.getComponent().getClassName());
        // Built from the started intent, so DebuggingActivity receives exactly what the main
        // screen sent.
        debugging = Robolectric.buildActivity(DebuggingActivity.class, next).setup();
    }

    /**
     * A location from the network provider, 5 s after the one before (the app asks for no more often).
     */
    private void feed(double latitude, double longitude) {
        // The clock advances before the fix is stamped. Successive fixes from feed are therefore 5
        // s apart in both wall time and elapsed realtime.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the delivery and the screen's update, so the text view and map reflect this fix
        // when feed returns.
        ShadowLooper.idleMainLooper();
    }

    private String[] lines(String start) {
        String text = ((TextView) debugging.get().findViewById(R.id.debug_text_view)).getText().toString();
        // Keeps display order, so index 0 is the first matching line and index 1 the second.
        return java.util.Arrays.stream(text.split("\n")).filter(line -> line.startsWith(start)).toArray(String[]::new);
    }

    private GoogleMap map() {
        return ((SupportMapFragment) debugging.get().getSupportFragmentManager().findFragmentById(R.id.debug_map)).getMap();
    }

    @Test
    public void locationsDirectionSignalAndSensorDataShowWhileTheirBoxesAreOn() throws Exception {
        feed(52.52, 13.40);
        feed(52.53, 13.42);
        // Two fixes give two location lines. The second carries the newer fix, longitude before
        // latitude.
        assertEquals(2, lines("Lon: ").length);
        assertTrue(lines("Lon: ")[1].startsWith("Lon: 13.42, Lat: 52.53, "));
        assertEquals(2, map().getMarkers().size());
        assertEquals(52.53, map().getCameraPosition().target.latitude, 0);
        // The expected bearing is computed independently with Location.bearingTo from the first
        // fix to the second, then rounded. Only the "true=" part is compared, and the geo value is
        // left open.
        Location from = new Location("");
        from.setLatitude(52.52);
        from.setLongitude(13.40);
        Location to = new Location("");
        to.setLatitude(52.53);
        to.setLongitude(13.42);
        String[] directions = lines("** direction: ");
        assertEquals(2, directions.length);
        assertTrue(directions[1], directions[1].startsWith("** direction: true=" + Math.round(from.bearingTo(to)) + " geo="));

        ((TextView) debugging.get().findViewById(R.id.enable_location_debug)).performClick();
        feed(52.54, 13.44);
        assertEquals(2, lines("Lon: ").length);
        assertEquals(2, map().getMarkers().size());

        // RSSI −83 dBm is GSM ASU level (−83 + 113) / 2 = 15, the value the signal line must show.
        CellSignalStrength gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-83).setBer(0).build();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(gsm)).build());
        ShadowLooper.idleMainLooper();
        assertEquals(1, lines(":: signal strength [ GSM Signal Strength: 15 ,").length);

        // the sensor's acknowledgement when the drawer's sensor registration links it: 'A', length 80, "returnCode=0\n..."
        BluetoothRadio.switchOn();
        SensorDevice.putInReach("UMD-4711");
        // Picking the sensor registration target is what links the stub sensor.
        main.showFragment(ActivityTarget.REGISTER_SENSOR.getPosition());
        // Polls at most 150 rounds of 20 ms, about 3 s, and stops at the first sensor line. Each
        // round idles the looper and also sleeps real time, so work outside the main thread can
        // run and post back.
        for (int i = 0; i < 150 && lines("-- sensor data: ").length == 0; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Bytes are printed as two-digit hex separated by spaces. Only this prefix is compared.
        assertTrue(lines("-- sensor data: ")[0].startsWith("-- sensor data: 41 00 50 72 65 74 75 72 6E 43 6F 64 65 3D 30 0A 70"));

        debugging.pause().stop().destroy();
        // The direction lines are counted after destroy. The next fix must not add one, which
        // shows the destroyed screen no longer receives fixes.
        int shown = lines("** direction: ").length;
        feed(52.55, 13.46);
        assertEquals(shown, lines("** direction: ").length);
    }

    @Test
    public void theMapKeepsTheNewestHundredMarkers() {
        // Feeds 101 fixes, i = 0..100, with latitude 50.000, 50.001 … 50.100.
        for (int i = 0; i <= 100; i++) {
            feed(50 + i / 1000.0, 10);
        }
        // One marker too many is dropped from the oldest end. 50.000 goes, leaving 50.001 first,
        // and the camera sits on the newest fix, 50.1.
        assertEquals(100, map().getMarkers().size());
        assertEquals(50.001, map().getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(50.1, map().getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void theDirectionRunsFromTheOldestToTheNewestLocation() {
        // newest first, as the guardian gives them; the middle one is off the way
        LocationWrapperVO[] westward = { wrap(52.0, 13.0), wrap(52.5, 13.5), wrap(52.0, 13.5) };
        // The oldest entry is last, (52.0, 13.5), and the newest first, (52.0, 13.0). Same
        // latitude with falling longitude gives 270, and the middle point does not change the
        // result.
        assertEquals(270, CellInfoUtil.computeDirection(westward));
        // Newest 52.1 north of oldest 52.0 on the same longitude gives 0. The single-location case
        // below has no pair to compare, so it gives NO_DIRECTION.
        assertEquals(0, CellInfoUtil.computeDirection(new LocationWrapperVO[] { wrap(52.1, 13.0), wrap(52.0, 13.0) }));
        assertEquals(CellInfoUtil.NO_DIRECTION, CellInfoUtil.computeDirection(new LocationWrapperVO[] { wrap(52.0, 13.0) }));
        // Berlin's magnetic declination is about 5 degrees east: a compass shows north as about 355
        short geo = CellInfoUtil.computeGeoDirection((short) 0, new LocationWrapperVO[] { wrap(52.5, 13.4), wrap(52.4, 13.4) });
        assertTrue("geo=" + geo, geo >= 353 && geo <= 357);
        // NO_DIRECTION as input passes straight through, even with usable locations.
        assertEquals(CellInfoUtil.NO_DIRECTION, CellInfoUtil.computeGeoDirection(CellInfoUtil.NO_DIRECTION, westward));
    }

    // Every wrapped fix gets the same fixed time and the same second constructor argument, so only
    // the coordinates differ between them.
    private static LocationWrapperVO wrap(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(1735689600000L);
        return new LocationWrapperVO(location, "26201");
    }
}
