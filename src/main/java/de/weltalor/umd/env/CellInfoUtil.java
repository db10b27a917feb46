package de.weltalor.umd.env;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.vo.LocationWrapperVO;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's location guardian: the device's position in Germany (national) or abroad as the mobile
 * network tells it, the locations the network provider reports while it listens (each posted as
 * LOCATION_UPDATE) and the phone's signal strength (posted as NETWORK_SIGNAL_STRENGTH_UPDATE with the
 * {@link SignalStrength} under "SignalStrength").
 */
public class CellInfoUtil implements LocationListener {

    private static final String NATIONAL_COUNTRY = "de";

    /** The direction of too few locations to tell one. */
    public static final short NO_DIRECTION = -1;

    private final Context context;

    private final List<LocationWrapperVO> locations = new ArrayList<LocationWrapperVO>();

    private final PhoneStateListener signalListener;

    /**
     * Call on the main thread: the phone's signal strength arrives there.
     */
    public CellInfoUtil(Context context) {
        this.context = context.getApplicationContext();
        this.signalListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                EventBus.getInstance().setSignalStrength(CellInfoUtil.this.context, signalStrength);
            }
        };
    }

    /**
     * Posts NATIONAL_POSITION or INTERNATIONAL_POSITION for the country of the mobile network the
     * device is in; nothing while it is in none.
     */
    public void updatePosition() {
        TelephonyManager telephony = getTelephonyManager();
        String country = telephony != null ? telephony.getNetworkCountryIso() : null;
        if (country != null && !country.isEmpty()) {
            EventBus.getInstance().post(context, NATIONAL_COUNTRY.equalsIgnoreCase(country)
                    ? EventType.NATIONAL_POSITION : EventType.INTERNATIONAL_POSITION);
        }
    }

    /**
     * Listens to the network provider's locations and the phone's signal strength.
     *
     * @param minTime the least time between two locations, in milliseconds
     * @param minDistance the least distance between two locations, in meters
     */
    public void startListening(long minTime, float minDistance) {
        updatePosition();
        getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this,
                Looper.getMainLooper());
        TelephonyManager telephony = getTelephonyManager();
        if (telephony != null) {
            telephony.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    public void stopListening() {
        getLocationManager().removeUpdates(this);
        TelephonyManager telephony = getTelephonyManager();
        if (telephony != null) {
            telephony.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Forgets the locations received so far.
     */
    public synchronized void reset() {
        locations.clear();
    }

    /**
     * @param count the most locations to return
     * @param oldestFirst the order: oldest first, else newest first
     * @return the latest locations received, at most count of them
     */
    public synchronized LocationWrapperVO[] getLocations(int count, boolean oldestFirst) {
        int size = Math.min(count, locations.size());
        LocationWrapperVO[] latest = new LocationWrapperVO[size];
        for (int i = 0; i < size; i++) {
            LocationWrapperVO location = locations.get(locations.size() - 1 - i);
            latest[oldestFirst ? size - 1 - i : i] = location;
        }
        return latest;
    }

    /**
     * @see #getLocations(int, boolean)
     */
    public LocationWrapperVO[] getRecentLocations(int count, boolean oldestFirst) {
        return getLocations(count, oldestFirst);
    }

    /**
     * @return the latest location received while listening, null for none
     */
    public synchronized Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1).getLocation();
    }

    /**
     * @return the device's location as the location service knows it now (its network provider's
     *         last known one, also one that came while this did not listen), null for none
     */
    public Location getCurrentLocation() {
        return getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * @param locations recent locations, newest first
     * @return the true direction (degrees clockwise from true north, 0 to 359) from the oldest of the
     *         locations to the newest, {@link #NO_DIRECTION} for fewer than two
     */
    public static short computeDirection(LocationWrapperVO[] locations) {
        if (locations.length < 2) {
            return NO_DIRECTION;
        }
        Location oldest = locations[locations.length - 1].getLocation();
        float bearing = oldest.bearingTo(locations[0].getLocation());
        return (short) ((Math.round(bearing) + 360) % 360);
    }

    /**
     * @param trueDirection a direction from {@link #computeDirection(LocationWrapperVO[])}
     * @param locations the same locations, newest first
     * @return the direction a compass shows (degrees clockwise from magnetic north, 0 to 359) at the
     *         newest location, {@link #NO_DIRECTION} without a direction
     */
    public static short computeGeoDirection(short trueDirection, LocationWrapperVO[] locations) {
        if (trueDirection == NO_DIRECTION || locations.length == 0) {
            return NO_DIRECTION;
        }
        Location newest = locations[0].getLocation();
        GeomagneticField field = new GeomagneticField((float) newest.getLatitude(), (float) newest.getLongitude(),
                (float) newest.getAltitude(), newest.getTime());
        return (short) ((Math.round(trueDirection - field.getDeclination()) + 360) % 360);
    }

    /**
     * @return the operator code of the mobile network of the newest of the locations that has one,
     *         null for none
     */
    public static String findCellCode(LocationWrapperVO[] locations) {
        String cellCode = null;
        long newest = Long.MIN_VALUE;
        for (LocationWrapperVO location : locations) {
            String operator = location.getNetworkOperator();
            if (operator != null && operator.length() >= 3 && location.getLocation().getTime() >= newest) {
                newest = location.getLocation().getTime();
                cellCode = operator;
            }
        }
        return cellCode;
    }

    /**
     * @param cellCode a mobile network's operator code (MCC and MNC)
     * @return the country (MCC) the locations were taken in, 0 without locations or a code
     */
    public static short encode(String cellCode, LocationWrapperVO[] locations) {
        if (cellCode == null || locations.length == 0) {
            return 0;
        }
        try {
            return Short.parseShort(cellCode.substring(0, 3));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onLocationChanged(Location location) {
        TelephonyManager telephony = getTelephonyManager();
        synchronized (this) {
            locations.add(new LocationWrapperVO(location, telephony != null ? telephony.getNetworkOperator() : null));
        }
        updatePosition();
        EventBus.getInstance().post(context, EventType.LOCATION_UPDATE);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
