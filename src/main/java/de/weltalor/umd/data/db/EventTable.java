/*
 * Reads and writes the emergency events table through the shared Database helper it was built
 * with: insert stores one EmergencyEventDataVO and queryAll reads them all back. The location
 * columns come from LocationMapper.COLUMNS, so schema and mapping share one definition. Only
 * cursors are closed here, never the database.
 */
package de.weltalor.umd.data.db;

import android.database.Cursor;

import de.weltalor.umd.vo.EmergencyEventDataVO;
import de.weltalor.umd.vo.LocationMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The emergency events table: the alarms raised on this phone, each with where the phone was.
 */
public class EventTable {

    static final String TABLE = "emergency_events";

    public static final String ID = "_id";
    public static final String EVENT_DATE = "event_date";
    public static final String ACTIVATION_MODE = "activation_mode";
    public static final String ALARM_TYPE = "alarm_type";
    public static final String CANCELLED = "cancelled";
    public static final String VEHICLE_MARK = "vehicle_mark";

    /**
     * Event date and cancelled are NOT NULL, so values lacking either make insertOrThrow throw.
     */
    static final String CREATE = "CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + EVENT_DATE + " INTEGER NOT NULL, " + ACTIVATION_MODE + " INTEGER, " + ALARM_TYPE + " TEXT, "
            + CANCELLED + " INTEGER NOT NULL, " + VEHICLE_MARK + " TEXT, " + LocationMapper.COLUMNS + ")";

    private final Database database;

    EventTable(Database database) {
        this.database = database;
    }

    /**
     * Stores the event as a new row and sets its id.
     */
    public void insert(EmergencyEventDataVO event) {
        // insertOrThrow throws on failure, so setId never receives -1.
        event.setId(database.getWritableDatabase().insertOrThrow(TABLE, null, event.toValues()));
    }

    /**
     * @return the stored events, newest first
     */
    public List<EmergencyEventDataVO> queryAll() {
        List<EmergencyEventDataVO> events = new ArrayList<EmergencyEventDataVO>();
        Cursor cursor = database.getReadableDatabase().query(TABLE, null, null, null, null, null,
                EVENT_DATE + " DESC, " + ID + " DESC");
        try {
            while (cursor.moveToNext()) {
                events.add(new EmergencyEventDataVO(cursor));
            }
        } finally {
            // finally closes the cursor even when building an event from a row throws.
            cursor.close();
        }
        return events;
    }
}
