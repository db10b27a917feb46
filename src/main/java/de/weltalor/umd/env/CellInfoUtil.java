package de.weltalor.umd.env;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's position: in Germany (national) or abroad as the mobile network tells it, and the
 * locations the network provider reports while it listens.
 */
public class CellInfoUtil implements LocationListener {

    private static final String NATIONAL_COUNTRY = "de";

    private final Context context;

    private final List<Location> locations = new ArrayList<Location>();

    public CellInfoUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Posts NATIONAL_POSITION or INTERNATIONAL_POSITION for the country of the mobile network the
     * device is in; nothing while it is in none.
     */
    public void updatePosition() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getNetworkCountryIso() : null;
        if (country != null && !country.isEmpty()) {
            EventBus.getInstance().post(context, NATIONAL_COUNTRY.equalsIgnoreCase(country)
                    ? EventType.NATIONAL_POSITION : EventType.INTERNATIONAL_POSITION);
        }
    }

    /**
     * Listens to the network provider's locations.
     *
     * @param minTime the least time between two locations, in milliseconds
     * @param minDistance the least distance between two locations, in meters
     */
    public void startListening(long minTime, float minDistance) {
        updatePosition();
        getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this,
                Looper.getMainLooper());
    }

    public void stopListening() {
        getLocationManager().removeUpdates(this);
    }

    /**
     * Forgets the locations received so far.
     */
    public synchronized void reset() {
        locations.clear();
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (this) {
            locations.add(location);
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
