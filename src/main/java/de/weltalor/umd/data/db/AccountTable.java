/*
 * Holds the accounts table's schema and the static reads and writes on it. Each method opens its
 * own Database helper, runs one statement and closes the helper again in finally, so none of them
 * uses the shared instance from Database.getInstance. Rows turn into UserAccount through its
 * toValues and cursor constructor. Writes go by the local row id; every read goes through query,
 * which sorts by that id, so results come in insertion order.
 */
package de.weltalor.umd.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.weltalor.umd.common.AccountType;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.util.RequestType;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts table and its queries.
 */
public final class AccountTable {

    static final String TABLE = "accounts";

    public static final String ID = "_id";
    public static final String USER_ID = "user_id";
    public static final String TOKEN = "token";
    public static final String HEX_CODE = "hex_code";
    public static final String MOBILE_NUMBER = "mobile_number";
    public static final String STATUS = "status";
    public static final String ACCOUNT_TYPE = "account_type";
    public static final String ACTIVATION_DATE = "activation_date";
    public static final String VEHICLE_MARK = "vehicle_mark";
    public static final String LAST_ACTIVITY = "last_activity";
    public static final String ALIAS = "alias";
    public static final String PARENT_ACCOUNT_ID = "parent_account_id";
    public static final String REQUEST_TYPE = "request_type";

    /**
     * Status and account type are NOT NULL text columns, so an insert whose values lack either of
     * them throws.
     */
    static final String CREATE = "CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + USER_ID + " INTEGER, " + TOKEN + " TEXT, " + HEX_CODE + " TEXT, " + MOBILE_NUMBER + " TEXT, "
            + STATUS + " TEXT NOT NULL, " + ACCOUNT_TYPE + " TEXT NOT NULL, " + ACTIVATION_DATE + " INTEGER, "
            + VEHICLE_MARK + " TEXT, " + LAST_ACTIVITY + " INTEGER, " + ALIAS + " TEXT, " + PARENT_ACCOUNT_ID + " INTEGER, "
            + REQUEST_TYPE + " TEXT)";

    private AccountTable() {
    }

    /**
     * Stores the account as a new row and sets its id.
     */
    public static void insert(Context context, UserAccount account) {
        Database database = new Database(context);
        try {
            // insertOrThrow throws on a failed insert instead of returning -1, so the account
            // never gets an invalid id.
            account.setAccountId(database.getWritableDatabase().insertOrThrow(TABLE, null, account.toValues()));
        } finally {
            database.close();
        }
    }

    /**
     * @return the number of rows changed: 1 for a stored account, 0 for one that is not stored.
     */
    public static int update(Context context, UserAccount account) {
        // Rewrites every column from the account's values, matched by its stored id.
        return update(context, account.getAccountId(), account.toValues());
    }

    public static void updateLastActivity(Context context, long accountId, long time) {
        ContentValues values = new ContentValues();
        values.put(LAST_ACTIVITY, time);
        // Only the last activity column changes; the row count is dropped, so an unknown id passes
        // without notice.
        update(context, accountId, values);
    }

    /**
     * Stores the request that the back end has pending for the account (null for none).
     */
    public static void updateRequestType(Context context, long accountId, RequestType requestType) {
        ContentValues values = new ContentValues();
        // Stores the enum constant's name as text; null clears the column.
        values.put(REQUEST_TYPE, requestType != null ? requestType.name() : null);
        update(context, accountId, values);
    }

    public static void delete(Context context, long accountId) {
        Database database = new Database(context);
        try {
            // An id that is not stored changes nothing and raises no error, and guest rows naming
            // it as parent are left as they are.
            database.getWritableDatabase().delete(TABLE, ID + " = ?", new String[] {String.valueOf(accountId)});
        } finally {
            database.close();
        }
    }

    private static int update(Context context, long accountId, ContentValues values) {
        Database database = new Database(context);
        try {
            // Returns the rows matched by id: 1 or 0, since _id is the primary key.
            return database.getWritableDatabase().update(TABLE, values, ID + " = ?", new String[] {String.valueOf(accountId)});
        } finally {
            database.close();
        }
    }

    /**
     * @return the stored account, null when there is none with that id.
     */
    public static UserAccount findById(Context context, long accountId) {
        List<UserAccount> accounts = query(context, ID + " = ?", String.valueOf(accountId));
        // The primary key allows at most one row, and an empty result gives null.
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * @return the main user's account, null while none is stored.
     */
    public static UserAccount getMainUser(Context context) {
        List<UserAccount> accounts = getAccounts(context, AccountType.MAIN_USER);
        // Rows come sorted by id, so when more than one main user is stored the one inserted last
        // is returned.
        return accounts.isEmpty() ? null : accounts.get(accounts.size() - 1);
    }

    public static List<UserAccount> getAccounts(Context context, AccountType type) {
        return query(context, ACCOUNT_TYPE + " = ?", type.name());
    }

    /**
     * @return the guest users of the main user's account with that id, in the order stored.
     */
    public static List<UserAccount> getGuestUsers(Context context, long parentAccountId) {
        // An account without guests gives an empty list, not null.
        return query(context, PARENT_ACCOUNT_ID + " = ?", String.valueOf(parentAccountId));
    }

    private static List<UserAccount> query(Context context, String selection, String argument) {
        List<UserAccount> accounts = new ArrayList<UserAccount>();
        Database database = new Database(context);
        try {
            // Null columns select every column; the selection's single placeholder takes the one
            // argument, and rows are ordered by _id ascending.
            Cursor cursor = database.getReadableDatabase().query(TABLE, null, selection, new String[] {argument},
                    null, null, ID);
            while (cursor.moveToNext()) {
                accounts.add(new UserAccount(cursor));
            }
            cursor.close();
        } finally {
            database.close();
        }
        // An empty list, never null, when nothing matches.
        return accounts;
    }
}
