package de.weltalor.umd.data.db;

import android.content.ContentValues;
import android.database.Cursor;

import de.weltalor.umd.data.db.model.LocationData;
import de.weltalor.umd.vo.LocationMapper;

/**
 * The track points table: the locations the phone had around an alarm, each stored for its event.
 */
public class TrackPointTable {

    static final String TABLE = "track_points";

    public static final String ID = "_id";
    public static final String EVENT_ID = "event_id";

    static final String CREATE = "CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + EVENT_ID + " INTEGER NOT NULL, " + LocationMapper.COLUMNS + ")";

    private final Database database;

    TrackPointTable(Database database) {
        this.database = database;
    }

    /**
     * Stores the location as a track point of the event with that id.
     */
    public void insert(long eventId, LocationData location) {
        ContentValues values = new ContentValues();
        values.put(EVENT_ID, eventId);
        LocationMapper.toValues(location, values);
        database.getWritableDatabase().insertOrThrow(TABLE, null, values);
    }

    /**
     * @return the track points of the event with that id, oldest first; the caller closes the cursor
     */
    public Cursor queryByEventId(Long eventId) {
        return database.getReadableDatabase().query(TABLE, null, EVENT_ID + " = ?",
                new String[] {String.valueOf(eventId)}, null, null, LocationMapper.LOCATION_TIME + ", " + ID);
    }
}
