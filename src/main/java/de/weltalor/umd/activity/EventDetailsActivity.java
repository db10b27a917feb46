/*
 * Shows the details of one alarm event that arrives in the launching intent as a parcelable under
 * "eventDetailsData". The screen shows the vehicle registration mark, the event date, the
 * activation mode and cancellation state, the address, coordinates, accuracy and location time,
 * and a hybrid map with the event position and the event's stored track points. onCreate inflates
 * the layout and then calls initActionBar, which reads the event, queries its track points and
 * fills each view in turn. Each view is looked up by id and null-checked, so a view missing from
 * the layout only skips that field. handleMessage lets an address that arrives later replace the
 * location text.
 */
package de.weltalor.umd.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.util.ActivityIntents;
import de.weltalor.umd.activity.util.DateFormatter;
import de.weltalor.umd.activity.util.MessageHandler;
import de.weltalor.umd.data.db.Database;
import de.weltalor.umd.data.db.model.AlarmState;
import de.weltalor.umd.data.db.model.LocationData;
import de.weltalor.umd.data.db.model.TrackPoint;
import de.weltalor.umd.common.ActivationMode;
import de.weltalor.umd.common.AlarmType;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.vo.EmergencyEventDataVO;
import de.weltalor.umd.vo.LocationMapper;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/**
 * {@link EventDetailsActivity}: Zeigt die Details eines Alarms an.
 */
public class EventDetailsActivity extends AbstractUmdActivity implements MessageHandler {

    /**
     * Allows up to five fraction digits and drops trailing zeros, using the default locale's
     * decimal separator; for example, 8.123456 formats as "8.12346".
     */
    private static final DecimalFormat coordinateFormat = new DecimalFormat("#.#####");

    /**
     * Same pattern as coordinateFormat, applied to the accuracy value in showAccuracy.
     */
    private static final DecimalFormat accuracyFormat = new DecimalFormat("#.#####");

    /**
     * Set by setupMap from the map fragment; the marker methods draw on this field once it is
     * non-null.
     */
    private GoogleMap map;

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.emergency_event_details);

        final ViewGroup detailContainer = (ViewGroup) findViewById(R.id.details_container);
        // Runs before initActionBar sets up the map, so the window computes its transparent region
        // for the details container.
        detailContainer.requestTransparentRegion(detailContainer);
        // Must follow setContentView, because initActionBar finds every detail view by id in the
        // inflated layout.
        initActionBar(aSavedInstanceState);
    }

    @Override
    public void handleMessage(final View pView, final Message pMessage) {
        // The given view is only used as a type check; the text is written through showLocation,
        // which looks up the location view by id.
        if ((pView != null) && (pMessage != null) &&
            (pView instanceof TextView)) {

            // Messages without this key leave the location text unchanged.
            final String address = pMessage.getData().getString("LocationAddressUpdate");
            if (address != null) {
                try {
                    showLocation(address);
                }
                catch (Exception e) {
                    // A failed update is logged at debug level and swallowed, so the screen keeps
                    // its previous address.
                    Logger.debug("EventDetailsActivity", e.getMessage(), e);
                }
            }
        }
    }

    @Override
    protected void initActionBar(final Bundle aSavedInstanceState) {
        super.initActionBar(aSavedInstanceState);

        if (getIntent() != null) {
            // Without this extra nothing below runs, and every view keeps the text from the
            // layout.
            final EmergencyEventDataVO lEmergencyEvent =
                    getIntent().getParcelableExtra("eventDetailsData");

            if (lEmergencyEvent != null) {

                final LocationData locationData = lEmergencyEvent.getLocationData();

                // Queried before setupMap, which needs the points for its markers; the result is
                // null when the event has no id or the query fails.
                final List<TrackPoint> trackPoints = queryLocations(lEmergencyEvent);

                showVehicleRegistration(lEmergencyEvent);
                setupMap(lEmergencyEvent, trackPoints);
                showEventDate(lEmergencyEvent);
                showActivation(lEmergencyEvent);
                // Writes the initial location text, which handleMessage may later replace with an
                // updated address.
                showAddress(locationData);
                showLongitude(locationData);
                showLatitude(locationData);
                showAccuracy(locationData);
                showLocationTime(locationData);
            }
        }
    }

    /**
     * Returns null when the event or its id is null, or when the query or mapping throws; in that
     * case the exception is logged as a warning. The finally block closes any cursor that was
     * opened, on every path.
     */
    private final List<TrackPoint> queryLocations(final EmergencyEventDataVO pEmergencyEvent) {
        List<TrackPoint> trackPoints = null;
        if ((pEmergencyEvent != null) && (pEmergencyEvent.getId() != null)) {
            Cursor cursor = null;
            try {
                cursor =
                        Database.getInstance(getApplicationContext()).getTrackPointTable()
                                .queryByEventId(pEmergencyEvent.getId());
                trackPoints = LocationMapper.fromCursor(cursor);
            }
            catch (Exception e) {
                Logger.warn("EventDetailsActivity", e.getMessage(),
                        e);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return trackPoints;
    }

    /**
     * The title view's current text serves as the format pattern. For example, a layout text
     * "Event %s" with the mark "X" yields "Event X". A null or empty mark is replaced by the
     * unknown-mark resource. The event must be non-null; initActionBar guarantees this.
     */
    private final void showVehicleRegistration(final EmergencyEventDataVO pEmergencyEvent) {
        final TextView titleView = (TextView) findViewById(R.id.event_details_for);
        if (titleView != null) {
            String vehicleRegistration = pEmergencyEvent.getVehicleRegistrationMark();
            if ((vehicleRegistration == null) || (vehicleRegistration.isEmpty())) {
                vehicleRegistration =
                        getResources().getString(
                                R.string.event_details_unknown_vehicle_registration_mark);
            }
            titleView.setText(String.format(titleView.getText().toString(),
                    vehicleRegistration));
        }
    }

    /**
     * Requires a SupportMapFragment with id map in the layout. The event marker is placed first,
     * and its result tells showLocationMarkers whether the camera still needs positioning.
     */
    private final void setupMap(final EmergencyEventDataVO pEmergencyEvent,
            final List<TrackPoint> pTrackPoints) {

        final SupportMapFragment supportMapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);

        map = supportMapFragment.getMap();

        if (map != null) {
            // Hybrid shows satellite imagery with road and place labels.
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            final boolean cameraPositioned = showEventMarker(map, pEmergencyEvent);
            showLocationMarkers(map, pTrackPoints, cameraPositioned);
        }
    }

    /**
     * Returns true only when the event has a LatLng; in that case the camera is centred on that
     * position at zoom 19 and a default marker is added there.
     */
    private final boolean showEventMarker(final GoogleMap pMap,
            final EmergencyEventDataVO pEmergencyEvent) {
        boolean cameraPositioned = false;
        if ((pMap != null) && (pEmergencyEvent != null)) {
            final LatLng latLng = pEmergencyEvent.getLatLng();
            if (latLng != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19f));
                final MarkerOptions markerOptions = new MarkerOptions().position(latLng);
                map.addMarker(markerOptions);
                cameraPositioned = true;
            }
        }
        return cameraPositioned;
    }

    /**
     * Adds one marker per track point that has a location, with hue (pos + 1) * 10 degrees: 10 for
     * the first entry, 20 for the second, 50 for the fifth. Null entries and entries without a
     * location add no marker, but they still advance pos, so the hue follows the list index. If no
     * event marker positioned the camera, it moves to the first point that gets a marker.
     */
    private final void showLocationMarkers(final GoogleMap pMap,
            final List<TrackPoint> pTrackPoints, boolean pCameraPositioned) {
        boolean cameraPositioned = pCameraPositioned;
        if (pTrackPoints != null) {
            for (int pos = 0; pos < pTrackPoints.size(); pos++) {
                final TrackPoint trackPoint = pTrackPoints.get(pos);
                LatLng latlng = null;
                if ((trackPoint != null) && (trackPoint.getLocation() != null)) {
                    latlng = trackPoint.getLocation().toLatLng();
                }

                if (latlng != null) {
                    final MarkerOptions markerOptions =
                            new MarkerOptions().position(latlng).icon(
                                    BitmapDescriptorFactory.defaultMarker((pos + 1) * 10f));

                    map.addMarker(markerOptions);

                    // Moves the camera once only, so later points do not pull the view away from
                    // the first one.
                    if (!cameraPositioned) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 19f));
                        cameraPositioned = true;
                    }
                }
            }
        }
    }

    /**
     * Writes "date - time". When the event has no date, date stays null and is passed to
     * DateFormatter unchanged. Any exception during formatting is logged and leaves the view's
     * text as it was.
     */
    private final void showEventDate(final EmergencyEventDataVO pEmergencyEvent) {
        final TextView dateTimeView = (TextView) findViewById(R.id.event_date);
        if (dateTimeView != null) {
            try {
                Date date = null;
                if (pEmergencyEvent.getEventDate() != null) {
                    date = new Date(pEmergencyEvent.getEventDate().longValue());
                }
                dateTimeView
                        .setText(String.format("%s - %s", DateFormatter.formatDate(date),
                                DateFormatter.formatTime(date)));
            }
            catch (Exception e) {
                Logger.warn("EventDetailsActivity", e.getMessage(), e);
            }
        }
    }

    /**
     * Mode AUTOMATIC selects the automatic text; any other mode, including null, selects the
     * manual text.
     */
    private final void showActivation(final EmergencyEventDataVO pEmergencyEvent) {
        final TextView activationTextView = (TextView) findViewById(R.id.event_activation);
        if ((activationTextView != null) && (pEmergencyEvent != null)) {
            String activation = "";
            if (pEmergencyEvent.getActivationMode() == ActivationMode.AUTOMATIC) {
                activation =
                        getResources().getString(R.string.event_details_automatic_activation);
            }
            else {
                activation = getResources().getString(R.string.event_details_manual_activiation);
            }

            // A cancelled event wraps the chosen text in the cancelled pattern, which receives it
            // as its argument.
            if (pEmergencyEvent.isCancelled()) {
                activation =
                        String.format(
                                getResources().getString(R.string.event_details_cancelled),
                                activation);
            }

            activationTextView.setText(activation);
            // The status icon from getStatusIcon goes in the first drawable slot, and the other
            // three slots get 0. The event is non-null here, so the icon id is never -1.
            ActivityIntents.setDrawables(activationTextView,
                    getStatusIcon(pEmergencyEvent), 0, 0, 0);
        }
    }

    /**
     * Falls back to the unknown-address resource when the location data or its address is null or
     * empty.
     */
    private final void showAddress(final LocationData locationData) {
        String address = getResources().getString(R.string.unknown_address);
        if ((locationData != null) && (locationData.getAddress() != null) &&
            (!locationData.getAddress().isEmpty())) {
            address = locationData.getAddress();
        }

        showLocation(address);
    }

    /**
     * Shared by showAddress and handleMessage, so both write to the same view.
     */
    private final void showLocation(final String pValue) {
        final TextView locationView = (TextView) findViewById(R.id.event_location);
        if (locationView != null) {
            locationView.setText(pValue);
        }
    }

    /**
     * Skipped when the longitude is null. The longitude resource is the pattern; for example,
     * 13.4049539 is inserted as "13.40495".
     */
    private final void showLongitude(final LocationData locationData) {
        final TextView longitudeView = (TextView) findViewById(R.id.event_location_latitude);
        if ((longitudeView != null) && (locationData != null) &&
            (locationData.getLongitude() != null)) {
            final String latLongLabel =
                    String.format(getResources().getString(R.string.event_details_longitude),
                            (locationData.getLongitude() != null ? coordinateFormat.format(locationData
                                    .getLongitude()) : ""));
            longitudeView.setText(latLongLabel);
        }
    }

    /**
     * Skipped when the latitude is null. For example, 52.5200066 rounds to "52.52001" inside the
     * latitude resource pattern.
     */
    private final void showLatitude(final LocationData locationData) {
        final TextView latitudeView = (TextView) findViewById(R.id.event_location_longitude);
        if ((latitudeView != null) && (locationData != null) &&
            (locationData.getLatitude() != null)) {
            final String latLongLabel =
                    String.format(getResources().getString(R.string.event_details_latitude),
                            (locationData.getLatitude() != null ? coordinateFormat.format(locationData
                                    .getLatitude()) : ""));
            latitudeView.setText(latLongLabel);
        }
    }

    /**
     * Setzt Datum und Uhrzeit eines Ortes in der
     * {@link TextView} <code>R.id.location_time</code>.
     * 
     * @param aLocationData
     *            {@link LocationData}; darf <code>null</code> sein.
     */
    private void showLocationTime(final LocationData aLocationData) {
        final TextView trackPointTimeView = (TextView) findViewById(R.id.location_time);
        if ((trackPointTimeView != null) && (aLocationData != null) &&
            (aLocationData.getTimestamp() != null)) {
            // The timestamp is taken as milliseconds since the epoch, as Date(long) expects.
            final Date timestamp = new Date(aLocationData.getTimestamp());
            final String trackpointDate =
                    String.format("%s - %s", DateFormatter.formatDate(timestamp),
                            DateFormatter.formatTime(timestamp));
            final String locationTimeLabel =
                    String.format(getResources().getString(R.string.event_details_location_time),
                            trackpointDate);
            trackPointTimeView.setText(locationTimeLabel);
        }
    }

    /**
     * Skipped when the accuracy is null. Because the pattern uses #, 12.0 shows as "12" and 3.25
     * as "3.25".
     */
    private final void showAccuracy(final LocationData locationData) {
        final TextView accuracyView = (TextView) findViewById(R.id.event_accuracy);
        if ((accuracyView != null) && (locationData != null) &&
            (locationData.getAccuracy() != null)) {

            final String accuracyLabel =
                    String.format(getResources().getString(R.string.event_details_accuracy),
                            (locationData.getAccuracy() != null ? accuracyFormat.format(locationData
                                    .getAccuracy()) : ""));
            accuracyView.setText(accuracyLabel);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu aMenu) {
        // Returns true so the options menu is displayed, although no items are added here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every selected item, including the home/up button, navigates to the parent activity
        // declared for this one.
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }

    /**
     * Bestimmt aus den Informationen des aAlarmState, welches Icon angezeigt werden muss.
     * 
     * @return Drawable-Id des Icons oder -1, wenn aAlarmState <code>null</code> ist.
     */
    public static final int getStatusIcon(final AlarmState aAlarmState) {
        int iconId = -1;

        if (aAlarmState != null) {
            // A cancelled flag takes precedence over the alarm type, and a null flag counts as not
            // cancelled.
            if ((aAlarmState.isCancelled() != null) && (aAlarmState.isCancelled())) {
                iconId = R.drawable.ic_action_cancel;
            }
            else if (aAlarmState.getAlarmType() == AlarmType.BREAKDOWN) {
                iconId = R.drawable.ic_action_warning;
            }
            else {
                // Any type other than BREAKDOWN, including null, gets the flash icon.
                iconId = R.drawable.ic_action_flash_on;
            }
        }

        return iconId;
    }
}
