package de.weltalor.umd.activity;

import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SignalStrength;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.util.AppInitializer;
import de.weltalor.umd.activity.util.DateFormatter;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.activity.util.LoadingOverlay;
import de.weltalor.umd.activity.util.MessageHandler;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.env.CellInfoUtil;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.vo.LocationWrapperVO;

import java.util.ArrayDeque;
import java.util.Date;

/**
 * Activity shows location, direction, network and sensor debug information and marks the received locations 
 * on a {@code GoogleMap} in a {@link SupportMapFragment} for debugging purposes<br>
 */
public class DebuggingActivity extends AbstractUmdActivity implements MessageHandler {
    
    /**
     * Markers on the {@link DebuggingActivity#googleMap}; if the count exceeds 100 entries, the oldest is removed
     */
    private ArrayDeque<Marker>      markers                 = new ArrayDeque<Marker>( 100 );
    
    /**
     * Checkbox for unchecking the location debug active
     */
    private CheckBox                locationDebugBox;
    
    /**
     * Checkbox for unchecking the direction debug active
     */
    private CheckBox                directionDebugBox;
    
    /**
     * Checkbox for unchecking the network debug active
     */
    private CheckBox                networkDebugBox;
    
    /**
     * Checkbox for unchecking the sensor debug active
     */
    private CheckBox                sensorDebugBox;
    
    /**
     * Last location updated for the actual position on the google map
     */
    private Location                lastLocation;
    
    /**
     * The google map of the map fragment {@code R.id.debug_map}
     */
    private GoogleMap               googleMap;
    
    /**
     * Message handler bound to the event bus
     */
    private static LoadingOverlay   debugHelper;
    
    /**
     * {@inheritDoc}
     */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.debugging_fragment );    
        ViewGroup contentView = (ViewGroup) findViewById( R.id.debugging_container );
        contentView.requestTransparentRegion( contentView );
        // Configure map and load location information
        this.initActionBar( savedInstanceState );
        // debugHelper is static, so the previous instance survives activity recreation and is
        // handed back to attach.
        debugHelper = LoadingOverlay.attach( this, findViewById( android.R.id.content ), debugHelper );
        // Only these three event types are subscribed. onDestroy unsubscribes the same object.
        EventBus.getInstance().register( debugHelper, 
                EventType.LOCATION_UPDATE, EventType.NETWORK_SIGNAL_STRENGTH_UPDATE, EventType.SENSOR_MESSAGE
        );
	}
	
	/**
	 * Sets up the google map, shows the actual location and binds the debugging settings checkboxes
	 * 
	 * @param savedInstanceState the saved bundle
	 */
    @Override
    protected void initActionBar( Bundle savedInstanceState ) {
        super.initActionBar( savedInstanceState );
        // The map has to be set up before the first location update, because that update adds a
        // marker to googleMap.
        this.setUpMap();
        // This runs before the checkboxes are bound. Null checkboxes count as enabled, so this
        // first update always runs.
        this.updateLocationDebug( this.findViewById( android.R.id.content ) );
        // bind the debugging settings checkbox
        this.locationDebugBox = (CheckBox) this.findViewById( R.id.enable_location_debug );
        this.directionDebugBox = (CheckBox) this.findViewById( R.id.enable_direction_debug );
        this.networkDebugBox = (CheckBox) this.findViewById( R.id.enable_network_debug );
        this.sensorDebugBox = (CheckBox) this.findViewById( R.id.enable_sensor_debug );
    }
    
    /**
     * Handle incoming debug messages from the {@link DebuggingActivity#debugHelper}
     * 
     * @param view
     * @param message
     */
    @Override
    public void handleMessage( View view, Message message ) {
        // Location info is refreshed on every message and direction only on location updates. The
        // network and sensor methods check the message type themselves.
        this.updateLocationDebug( view );
        TextView debugView = view != null ? (TextView) view.findViewById( R.id.debug_text_view ) : null;
        EventMessage eventMessage = (EventMessage) message.obj;
        if ( EventType.LOCATION_UPDATE.equals( eventMessage.getType() ) ) {
            this.showDirectionDebug( debugView );
        }
        this.showNetworkDebug( debugView, message );
        this.showSensorDebug( debugView, message );
    }
    
    /**
     * Shows the true and the geo direction computed from the recent locations, if the user enabled it
     * 
     * @param debugView. For write out the result information
     */
    private void showDirectionDebug( TextView debugView ) {
        // Validate first if the user requested by check box to show the direction
        if ( this.directionDebugBox == null || this.directionDebugBox.isChecked() ) {
            // Update the direction info to view from the location guardian
            if ( debugView != null ) {
                CellInfoUtil locationGuardian = AppInitializer.getInstance().getLocationGuardian();
                if ( locationGuardian != null ) {
                    // The direction is computed from up to three recent locations.
                    LocationWrapperVO[] queuedLocations = locationGuardian.getRecentLocations( 3, false );
                    if ( queuedLocations != null && queuedLocations.length > 0 ) {
                        // The geo direction is derived from this true direction and the same
                        // locations.
                        short trueDirection = CellInfoUtil.computeDirection( queuedLocations );
                        DebuggingActivity.this.appendLine( debugView, "*****************************");
                        DebuggingActivity.this.appendLine( debugView, String.format( "** direction: true=%s geo=%s", trueDirection, CellInfoUtil.computeGeoDirection( trueDirection, queuedLocations ) ) );
                    }
                }
            }
        }
    }
    
    /**
     * Shows the received sensor data as text, if the user enabled it
     * 
     * @param debugView. For write out the result information
     * @param message. With the sensor response in its data
     */
    private void showSensorDebug( TextView debugView, Message message ) {
        // Validate first if the user requested by check box to show the sensor data
        if ( ( this.sensorDebugBox == null || this.sensorDebugBox.isChecked() ) && debugView != null ) {
            // Get the sensor data from the message inserting into the view
            EventMessage eventMessage = (EventMessage) message.obj;
            // Only sensor messages that carry a data bundle are shown, with the response bytes
            // printed as hex.
            if ( eventMessage != null && message != null && message.getData() != null && EventType.SENSOR_MESSAGE.equals( eventMessage.getType() ) ) {
                Bundle messageData = message.getData();
                if ( messageData != null ) {
                    DebuggingActivity.this.appendLine( debugView, "-----------------------------");
                    appendLine( debugView, String.format( "-- sensor data: %s", DialogUtil.toHexString( messageData.getByteArray( "SensorResponse" ) ) ) );
                }
            }
        }
    }
    
    /**
     * Shows the network signal strength, if the user enabled it
     * 
     * @param debugView. For write out the result information
     * @param message. With the signal strength in its data
     */
    private void showNetworkDebug( TextView debugView, Message message ) {
        // Validate first if the user requested by check box to show the network signal strength
        if ( networkDebugBox == null || this.networkDebugBox.isChecked() ) {
            // Acquire the carried signal strength object from the message to show in the debug view 
            EventMessage eventMessage = (EventMessage) message.obj;
            if ( eventMessage != null && message != null && message.getData() != null && EventType.NETWORK_SIGNAL_STRENGTH_UPDATE.equals( eventMessage.getType() ) && message.getData().containsKey( "SignalStrength" ) ) {
                // The label is "gsm|lte" when isGsm() is true, otherwise "cdma".
                SignalStrength signalStrength = message.getData().getParcelable( "SignalStrength" );
                DebuggingActivity.this.appendLine( debugView, ":::::::::::::::::::::::::::::" );
                appendLine( debugView, String.format( ":: signal strength [ GSM Signal Strength: %s , GSM Bit Error rate: %s, EVDO RSS[dBm]: %s, isGsm=%s ]", signalStrength.getGsmSignalStrength(), signalStrength.getGsmBitErrorRate(), signalStrength.getEvdoDbm(), ( signalStrength.isGsm() ? "gsm|lte" : "cdma" ) ) );
            }
        }
    }
    
    /**
     * Update the view with the actual information about the current location.
     * 
     * @param view. For write out the location information
     * @param location. To display the information from
     */
    private void showLocationInfo( TextView view, Location location ) {
        // A null location appends nothing.
        if ( location != null ) {
            String newLine = String.format( "Lon: %s, Lat: %s, accuracy: %s, provider: %s, time: %s)", location.getLongitude(), location.getLatitude(), location.getAccuracy(), location.getProvider(), DateFormatter.format( new Date( location.getTime() ) ) );
            this.appendLine( view, newLine);
        }
    }
    
    /**
     * Update the view with a new line
     * 
     * @param view. For write out the location information
     * @param text. String to append
     */
    private void appendLine( TextView view, String text ) {
        if ( view != null ) {
            // Each call rewrites the whole text with the new line appended after a line break. The
            // text therefore grows with every message and starts with an empty line.
            String oldLine = view.getText().toString();
            view.setText( oldLine + "\n" + text );
        }
    }
    
    /**
     * Displays the location determined by the location guardian when there is a new location.
     * 
     * @param view The view for showing the information or a toast about a missing location guardian
     * 
     * @see AppInitializer#getLocationGuardian()
     */
    private final void updateLocationDebug( View view ) {
        if ( locationDebugBox == null || this.locationDebugBox.isChecked() ) {
            CellInfoUtil locationGuardian = AppInitializer.getInstance().getLocationGuardian();
            if ( locationGuardian != null ) {
                TextView debugView = view != null ? (TextView) view.findViewById( R.id.debug_text_view ) : null;
                DebuggingActivity.this.appendLine( debugView, "#############################");
                Location lastLocation = locationGuardian.getLastLocation();
                Location currentLocation = locationGuardian.getCurrentLocation();
                // A location is shown only when the guardian's current location equals its last
                // location and differs from the one shown before, so each location is marked once.
                if ( currentLocation != null && currentLocation.equals( lastLocation ) && ( this.lastLocation == null || !this.lastLocation.equals ( currentLocation ) ) ) {
                    DebuggingActivity.this.appendLine( debugView, "Successfully location update: " + currentLocation.toString() );
                    // Do display the new location marker on the google map
                    this.showLocationOnMap( debugView, currentLocation );
                    // By the condition above, this equals currentLocation.
                    this.lastLocation = lastLocation;
                }
            }
            else if ( view != null ) {
                // The toast is shown only when a view is given.
                Toast.makeText( view.getContext(), "No location guardian for determine the location for debug purposes!", Toast.LENGTH_LONG ).show();
            }
        }
    }
    
    /**
     * Shows the location information and adds a marker for the location on the {@link DebuggingActivity#googleMap}.<br>
     *
     * @param view for updating informative text view about the location
     * @param location lastly updated value to display on the map
     */
    private final void showLocationOnMap( TextView view, Location location ) {
        this.showLocationInfo( view, location );
        // A null location leads to no marker.
        final LatLng latLng = location != null ? new LatLng( location.getLatitude(), location.getLongitude() ) : null;
        this.addMarker( latLng );
    }
    
    /**
     * Add a new marker on the {@link DebuggingActivity#googleMap}, move the camera there and keep at most 100 markers in {@link DebuggingActivity#markers}
     * 
     * @param latLng is the parameter value for the new marker
     */
    private final void addMarker( LatLng latLng ) {
        if ( latLng != null ) {
            MarkerOptions markerOptions = new MarkerOptions().position( latLng );
            Marker marker = this.googleMap.addMarker( markerOptions );
            // The camera centres on the newest marker at zoom level 18.
            googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom( latLng, 18 ) );
            // Arrange the latest 100 elements inside the list 
            this.markers.offer( marker );
            if ( this.markers.size() > 100 ) {
                this.markers.pollFirst().remove();
            }
        }
    }

    /**
     * Sets up the google map from the map fragment {@code R.id.debug_map}
     */
    private final void setUpMap() {
        if ( this.getSupportFragmentManager() != null ) {
            this.googleMap = ( (SupportMapFragment) this.getSupportFragmentManager().findFragmentById( R.id.debug_map ) ).getMap();
            // Change the map type in order to display satellite images with roads
            this.googleMap.setMapType( GoogleMap.MAP_TYPE_HYBRID );
        }
        else {
            Logger.info( "DebuggingFragment", "no activity to setup the map for debugging purposes!" );
        }
    }
    
    /**
     * Unsubscribe the helper object from the event bus for preventing memory leak 
     */
    @Override
    protected void onDestroy() {
        // The subscription is removed before super.onDestroy. debugHelper itself stays in the
        // static field for the next instance.
        EventBus.getInstance().unregister( debugHelper );
        super.onDestroy();
    }

}
