/*
 * Creates and upgrades the four tables in the umd.db file and hands out the table objects built on
 * this helper. getInstance keeps one shared helper per application context, which SensorDao,
 * EventTable and TrackPointTable use; AccountDao instead goes through AccountTable's static
 * methods, which open short-lived helpers of their own on the same file.
 */
package de.weltalor.umd.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database.
 */
public class Database extends SQLiteOpenHelper {

    private static final String NAME = "umd.db";

    /**
     * Raising this makes onUpgrade drop and recreate every table on the next open.
     */
    private static final int VERSION = 1;

    private static Database instance;

    private static Context instanceContext;

    private final SensorDao sensorDao = new SensorDao(this);

    private final AccountDao accountDao;

    private final EventTable eventTable = new EventTable(this);

    private final TrackPointTable trackPointTable = new TrackPointTable(this);

    public Database(Context context) {
        super(context.getApplicationContext(), NAME, null, VERSION);
        // AccountDao gets the context, not this helper, because AccountTable opens its own helper
        // for each call.
        accountDao = new AccountDao(context.getApplicationContext());
    }

    /**
     * @return the database that the DAOs share, open for the application's lifetime.
     */
    public static synchronized Database getInstance(Context context) {
        // A new helper replaces the old one when none exists or the application context differs
        // from the one it was built for.
        if (instance == null || instanceContext != context.getApplicationContext()) {
            instanceContext = context.getApplicationContext();
            instance = new Database(context);
        }
        return instance;
    }

    public SensorDao getSensorDao() {
        return sensorDao;
    }

    public AccountDao getAccountDao() {
        return accountDao;
    }

    public EventTable getEventTable() {
        return eventTable;
    }

    public TrackPointTable getTrackPointTable() {
        return trackPointTable;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not exist yet.
        db.execSQL(AccountTable.CREATE);
        db.execSQL(SensorDao.CREATE);
        db.execSQL(EventTable.CREATE);
        db.execSQL(TrackPointTable.CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all four tables with their rows before recreating them, so
        // stored accounts, sensors and events are lost.
        db.execSQL("DROP TABLE IF EXISTS " + AccountTable.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + SensorDao.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + EventTable.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TrackPointTable.TABLE);
        onCreate(db);
    }
}
