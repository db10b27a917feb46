/*
 * Tests the event details screen and the helpers it uses. The alarm helper sends fixes directly to
 * the location guardian, opens the automatic alarm screen and either cancels or calls at once.
 * pick then selects a system overview row and rebuilds the details screen from a parcelled copy of
 * the intent that was started. The first test records two alarms this way and checks list order
 * and each details screen. The others call getStatusIcon and LocationMapper.fromCursor directly.
 */
package de.weltalor.umd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.activity.util.AppInitializer;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.AccountType;
import de.weltalor.umd.common.ActivationMode;
import de.weltalor.umd.common.AlarmType;
import de.weltalor.umd.data.db.model.AlarmState;
import de.weltalor.umd.data.db.model.LocationData;
import de.weltalor.umd.data.db.model.TrackPoint;
import de.weltalor.umd.vo.LocationMapper;
import de.weltalor.umd.vo.UserAccountDataVO;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The sensor's alarm screen as the app opens it, after the phone's network provider reported
     * the locations (latitude, longitude pairs); it is cancelled or calls now.
     */
    private void alarm(boolean cancel, double... locations) {
        // Reads the varargs as latitude, longitude pairs. An odd count throws
        // ArrayIndexOutOfBoundsException at the unpaired latitude.
        for (int i = 0; i < locations.length; i += 2) {
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(locations[i]);
            location.setLongitude(locations[i + 1]);
            // The fixed accuracy is what the details screen later shows as "Accuracy: 12.5 m".
            location.setAccuracy(12.5f);
            // Calls the listener directly, bypassing LocationManager, so the fixes need no clock
            // spacing.
            AppInitializer.getInstance().getLocationGuardian().onLocationChanged(location);
        }
        Intent alarm = new Intent(context, AccidentNotificationActivity.class)
                .putExtra("Activation", ActivationMode.AUTOMATIC.getCode());
        Robolectric.buildActivity(AccidentNotificationActivity.class, alarm).setup().get()
                .findViewById(cancel ? R.id.cancel_call_button : R.id.immediately_call).performClick();
        // Drains every activity the alarm started. The empty body is intended, and it leaves the
        // queue empty for the next getNextStartedActivity in pick.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens the alarm opened: the main screen after a cancel, the call
        }
    }

    /**
     * The system overview's row at that position, picked, then its details screen as the system
     * opens it (the intent parcelled, as between processes).
     */
    private EventDetailsActivity pick(ListView events, int position) {
        // The view is null and the id equals the position; the list click handler gets nothing
        // else.
        events.performItemClick(null, position, position);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        next.writeToParcel(parcel, 0);
        // Rewinding to 0 is required before createFromParcel. Without it the read starts at the
        // end of the written data.
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(EventDetailsActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
    }

    private static String text(EventDetailsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int icon(EventDetailsActivity screen) {
        // Index 0 of getCompoundDrawables is the left-hand drawable, and the shadow reports which
        // resource it was created from.
        return shadowOf(((TextView) screen.findViewById(R.id.event_activation)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private static GoogleMap map(EventDetailsActivity screen) {
        return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    @Test
    public void twoAlarmsAreListedNewestFirstAndEachOpensItsDetails() {
        AppInitializer.getInstance().initialize(context);
        UserAccountDataVO data = new UserAccountDataVO();
        data.setUserId(1000L);
        data.setAccountType(AccountType.MAIN_USER);
        data.setStatus(AccountStatus.ACTIVE);
        data.setVehicleRegistrationMark("B-AB 123");
        AccountManager.getInstance().setActiveAccount(context, AccountManager.getInstance().createAccount(context, data));
        // The first alarm is cancelled after two fixes. The second calls at once after a third
        // fix.
        alarm(true, 52.52, 13.40, 52.53, 13.41);
        alarm(false, 52.54, 13.42);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView events = (ListView) main.findViewById(R.id.system_overview_events);
        assertEquals(2, events.getCount());

        // Row 0 is the newest alarm, the one that called, with the last fix at 52.54.
        EventDetailsActivity details = pick(events, 0);
        assertEquals("Alarm of the vehicle B-AB 123", text(details, R.id.event_details_for));
        assertTrue(text(details, R.id.event_date).matches("\\d\\d\\.\\d\\d\\.\\d{4} - \\d\\d:\\d\\d"));
        assertEquals("Automatic activation", text(details, R.id.event_activation));
        assertEquals(R.drawable.ic_action_flash_on, icon(details));
        assertEquals("Address unknown", text(details, R.id.event_location));
        assertEquals("Latitude: 52.54", text(details, R.id.event_location_longitude));
        assertEquals("Accuracy: 12.5 m", text(details, R.id.event_accuracy));
        // Each details map has one marker more than the fixes the guardian had received by that
        // alarm. That is 4 here, after three fixes, and 3 for the first alarm, after two.
        assertEquals(4, map(details).getMarkers().size());
        assertEquals(52.52, map(details).getMarkers().get(1).getPosition().latitude, 0);
        assertEquals(52.54, map(details).getCameraPosition().target.latitude, 0);

        // Row 1 is the older, cancelled alarm.
        details = pick(events, 1);
        assertEquals("Automatic activation (cancelled)", text(details, R.id.event_activation));
        assertEquals(R.drawable.ic_action_cancel, icon(details));
        assertEquals(3, map(details).getMarkers().size());
    }

    @Test
    public void theStatusIconTellsCancelledFirstThenABreakdownElseAFlash() {
        // A fresh AlarmState has no type set and gets the flash icon. Cancelled is checked before
        // the type, so a cancelled breakdown shows the cancel icon.
        AlarmState state = new AlarmState();
        assertEquals(R.drawable.ic_action_flash_on, EventDetailsActivity.getStatusIcon(state));
        state.setAlarmType(AlarmType.BREAKDOWN);
        assertEquals(R.drawable.ic_action_warning, EventDetailsActivity.getStatusIcon(state));
        state.setCancelled(true);
        assertEquals(R.drawable.ic_action_cancel, EventDetailsActivity.getStatusIcon(state));
        state.setCancelled(false);
        state.setAlarmType(AlarmType.TEST);
        assertEquals(R.drawable.ic_action_flash_on, EventDetailsActivity.getStatusIcon(state));
        // A null state gives -1 rather than throwing.
        assertEquals(-1, EventDetailsActivity.getStatusIcon(null));
    }

    @Test
    public void theCursorGivesEachRowsLocationAndKeepsMissingValuesMissing() {
        // The column names come from LocationMapper's constants, so the cursor matches what
        // fromCursor looks up.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", LocationMapper.LATITUDE, LocationMapper.LONGITUDE,
                LocationMapper.ACCURACY, LocationMapper.LOCATION_TIME, LocationMapper.ADDRESS});
        cursor.addRow(new Object[] {1, 52.5, 13.4, 20.0, 1735725600000L, "Berlin"});
        // An all-null row must still become a point. Its missing values stay null rather than 0,
        // and toLatLng returns null when the coordinates are missing.
        cursor.addRow(new Object[] {2, null, null, null, null, null});
        List<TrackPoint> points = LocationMapper.fromCursor(cursor);
        assertEquals(2, points.size());
        LocationData first = points.get(0).getLocation();
        assertEquals(13.4, first.toLatLng().longitude, 0);
        assertEquals(20f, first.getAccuracy(), 0);
        assertEquals(Long.valueOf(1735725600000L), first.getTimestamp());
        assertEquals("Berlin", first.getAddress());
        LocationData second = points.get(1).getLocation();
        assertNull(second.toLatLng());
        assertNull(second.getAccuracy());
        assertNull(second.getTimestamp());
    }
}
