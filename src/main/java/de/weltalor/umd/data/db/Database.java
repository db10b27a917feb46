package de.weltalor.umd.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database.
 */
public class Database extends SQLiteOpenHelper {

    private static final String NAME = "umd.db";

    private static final int VERSION = 1;

    private static Database instance;

    private static Context instanceContext;

    private final SensorDao sensorDao = new SensorDao(this);

    public Database(Context context) {
        super(context.getApplicationContext(), NAME, null, VERSION);
    }

    /**
     * @return the database that the DAOs share, open for the application's lifetime.
     */
    public static synchronized Database getInstance(Context context) {
        if (instance == null || instanceContext != context.getApplicationContext()) {
            instanceContext = context.getApplicationContext();
            instance = new Database(context);
        }
        return instance;
    }

    public SensorDao getSensorDao() {
        return sensorDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(AccountTable.CREATE);
        db.execSQL(SensorDao.CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + AccountTable.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + SensorDao.TABLE);
        onCreate(db);
    }
}
