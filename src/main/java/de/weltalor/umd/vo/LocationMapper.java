package de.weltalor.umd.vo;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import de.weltalor.umd.data.db.model.LocationData;
import de.weltalor.umd.data.db.model.TrackPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a location to the location columns that the events and the track points tables share, and back.
 */
public final class LocationMapper {

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ACCURACY = "accuracy";
    public static final String LOCATION_TIME = "location_time";
    public static final String ADDRESS = "address";

    /** The location columns, for a table's CREATE statement. */
    public static final String COLUMNS = LATITUDE + " REAL, " + LONGITUDE + " REAL, " + ACCURACY + " REAL, "
            + LOCATION_TIME + " INTEGER, " + ADDRESS + " TEXT";

    private LocationMapper() {
    }

    /**
     * @return the track points of the cursor's rows, from its position on; the cursor stays open
     */
    public static List<TrackPoint> fromCursor(Cursor cursor) {
        List<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
        while (cursor.moveToNext()) {
            TrackPoint trackPoint = new TrackPoint();
            trackPoint.setLocation(toLocationData(cursor));
            trackPoints.add(trackPoint);
        }
        return trackPoints;
    }

    /**
     * @return the location of the cursor's row; a column that is null stays null
     */
    public static LocationData toLocationData(Cursor cursor) {
        LocationData location = new LocationData();
        int column = cursor.getColumnIndexOrThrow(LATITUDE);
        location.setLatitude(cursor.isNull(column) ? null : cursor.getDouble(column));
        column = cursor.getColumnIndexOrThrow(LONGITUDE);
        location.setLongitude(cursor.isNull(column) ? null : cursor.getDouble(column));
        column = cursor.getColumnIndexOrThrow(ACCURACY);
        location.setAccuracy(cursor.isNull(column) ? null : cursor.getFloat(column));
        column = cursor.getColumnIndexOrThrow(LOCATION_TIME);
        location.setTimestamp(cursor.isNull(column) ? null : cursor.getLong(column));
        location.setAddress(cursor.getString(cursor.getColumnIndexOrThrow(ADDRESS)));
        return location;
    }

    /**
     * @return the phone's location as stored: without an address, and without accuracy when it has none
     */
    public static LocationData fromLocation(Location location) {
        LocationData data = new LocationData();
        data.setLatitude(location.getLatitude());
        data.setLongitude(location.getLongitude());
        data.setAccuracy(location.hasAccuracy() ? location.getAccuracy() : null);
        data.setTimestamp(location.getTime());
        return data;
    }

    /**
     * Puts the location (null for none) into the location columns.
     */
    public static void toValues(LocationData location, ContentValues values) {
        values.put(LATITUDE, location != null ? location.getLatitude() : null);
        values.put(LONGITUDE, location != null ? location.getLongitude() : null);
        values.put(ACCURACY, location != null ? location.getAccuracy() : null);
        values.put(LOCATION_TIME, location != null ? location.getTimestamp() : null);
        values.put(ADDRESS, location != null ? location.getAddress() : null);
    }
}
