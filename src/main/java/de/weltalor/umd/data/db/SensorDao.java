package de.weltalor.umd.data.db;

import android.database.Cursor;

import de.weltalor.umd.data.db.model.SensorInfo;

/**
 * The sensors table and its queries: the sensors registered for the accounts.
 */
public class SensorDao {

    static final String TABLE = "sensors";

    public static final String ID = "_id";
    public static final String USER_ID = "user_id";
    public static final String BLUETOOTH_ADDRESS = "bluetooth_address";
    public static final String SENSOR_NAME = "sensor_name";
    public static final String PRODUCT_CODE = "product_code";
    public static final String SERIAL_NUMBER = "serial_number";
    public static final String SENSOR_PHONE_NUMBER = "sensor_phone_number";
    public static final String SENSOR_TYPE = "sensor_type";
    public static final String FIRMWARE_VERSION = "firmware_version";
    public static final String REGISTRATION_STATE = "registration_state";

    static final String CREATE = "CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + USER_ID + " INTEGER, " + BLUETOOTH_ADDRESS + " TEXT NOT NULL, " + SENSOR_NAME + " TEXT, "
            + PRODUCT_CODE + " TEXT, " + SERIAL_NUMBER + " TEXT, " + SENSOR_PHONE_NUMBER + " TEXT, "
            + SENSOR_TYPE + " TEXT, " + FIRMWARE_VERSION + " TEXT, " + REGISTRATION_STATE + " TEXT)";

    private final Database database;

    SensorDao(Database database) {
        this.database = database;
    }

    /**
     * Stores the sensor as a new row and sets its id.
     */
    public void insert(SensorInfo sensor) {
        sensor.setSensorId(database.getWritableDatabase().insertOrThrow(TABLE, null, sensor.toValues()));
    }

    /**
     * @return the number of rows changed: 1 for a stored sensor, 0 for one that is not stored.
     */
    public int update(SensorInfo sensor) {
        return database.getWritableDatabase().update(TABLE, sensor.toValues(), ID + " = ?",
                new String[] {String.valueOf(sensor.getSensorId())});
    }

    /**
     * @return the account's sensor registered last, null while it has none.
     */
    public SensorInfo findByAccount(long accountId) {
        return findLast(USER_ID + " = ?", String.valueOf(accountId));
    }

    /**
     * @return the sensor with that Bluetooth address stored last, null for an unknown one.
     */
    public SensorInfo findByAddress(String bluetoothAddress) {
        return findLast(BLUETOOTH_ADDRESS + " = ?", bluetoothAddress);
    }

    private SensorInfo findLast(String selection, String argument) {
        Cursor cursor = database.getReadableDatabase().query(TABLE, null, selection, new String[] {argument},
                null, null, ID + " DESC", "1");
        try {
            return cursor.moveToFirst() ? new SensorInfo(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
