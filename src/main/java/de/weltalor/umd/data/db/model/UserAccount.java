/*
 * Converts an account between three forms: a row of the accounts table read through a cursor,
 * another account's data, and the ContentValues that are written back. Both constructors set the
 * same twelve fields, and toValues writes eleven of them as columns. The account id stays out of
 * the values, so it can serve as the key of an update. The linked sensor is held only in memory.
 */
package de.weltalor.umd.data.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.AccountType;
import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.util.RequestType;
import de.weltalor.umd.vo.UserAccountDataVO;

/**
 * An account as the accounts table stores it.
 */
public class UserAccount extends UserAccountDataVO {

    /**
     * Neither constructor sets this field and toValues never writes it, so it is not part of the
     * stored row.
     */
    private SensorInfo sensor;

    public UserAccount() {
    }

    /**
     * Reads the account at the cursor's row.
     */
    public UserAccount(Cursor cursor) {
        // getColumnIndexOrThrow throws when a column is missing, so the cursor must hold every
        // column of the table.
        setAccountId(cursor.getLong(cursor.getColumnIndexOrThrow(AccountTable.ID)));
        int userId = cursor.getColumnIndexOrThrow(AccountTable.USER_ID);
        // getLong would turn a NULL column into 0, so isNull keeps a missing user id as null.
        setUserId(cursor.isNull(userId) ? null : cursor.getLong(userId));
        setToken(cursor.getString(cursor.getColumnIndexOrThrow(AccountTable.TOKEN)));
        setHexCode(cursor.getString(cursor.getColumnIndexOrThrow(AccountTable.HEX_CODE)));
        setMobileNumber(cursor.getString(cursor.getColumnIndexOrThrow(AccountTable.MOBILE_NUMBER)));
        // valueOf throws on a NULL column or on a name that no constant has, so the column must
        // hold a name as toValues writes it.
        setStatus(AccountStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(AccountTable.STATUS))));
        setAccountType(AccountType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(AccountTable.ACCOUNT_TYPE))));
        setActivationDate(cursor.getLong(cursor.getColumnIndexOrThrow(AccountTable.ACTIVATION_DATE)));
        setVehicleRegistrationMark(cursor.getString(cursor.getColumnIndexOrThrow(AccountTable.VEHICLE_MARK)));
        setAlias(cursor.getString(cursor.getColumnIndexOrThrow(AccountTable.ALIAS)));
        int parentAccountId = cursor.getColumnIndexOrThrow(AccountTable.PARENT_ACCOUNT_ID);
        setParentAccountId(cursor.isNull(parentAccountId) ? null : cursor.getLong(parentAccountId));
        String requestType = cursor.getString(cursor.getColumnIndexOrThrow(AccountTable.REQUEST_TYPE));
        setRequestType(requestType == null ? null : RequestType.valueOf(requestType));
    }

    /**
     * Copies the data of the given account.
     */
    public UserAccount(UserAccountDataVO data) {
        // Copies every field but the sensor, which stays null.
        setAccountId(data.getAccountId());
        setUserId(data.getUserId());
        setToken(data.getToken());
        setHexCode(data.getHexCode());
        setMobileNumber(data.getMobileNumber());
        setStatus(data.getStatus());
        setAccountType(data.getAccountType());
        setActivationDate(data.getActivationDate());
        setVehicleRegistrationMark(data.getVehicleRegistrationMark());
        setAlias(data.getAlias());
        setParentAccountId(data.getParentAccountId());
        setRequestType(data.getRequestType());
    }

    /**
     * @return the columns of this account, without its id.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(AccountTable.USER_ID, getUserId());
        values.put(AccountTable.TOKEN, getToken());
        values.put(AccountTable.HEX_CODE, getHexCode());
        values.put(AccountTable.MOBILE_NUMBER, getMobileNumber());
        // Throws NullPointerException when the status or the account type is null.
        values.put(AccountTable.STATUS, getStatus().name());
        values.put(AccountTable.ACCOUNT_TYPE, getAccountType().name());
        values.put(AccountTable.ACTIVATION_DATE, getActivationDate());
        values.put(AccountTable.VEHICLE_MARK, getVehicleRegistrationMark());
        values.put(AccountTable.ALIAS, getAlias());
        values.put(AccountTable.PARENT_ACCOUNT_ID, getParentAccountId());
        // A null request type is stored as NULL, and the cursor constructor reads it back as null.
        values.put(AccountTable.REQUEST_TYPE, getRequestType() != null ? getRequestType().name() : null);
        return values;
    }

    /**
     * @return the name the back end knows the user by: its user id, null before the registration.
     */
    public String getUserName() {
        // A user id of 4711 gives "4711".
        return getUserId() == null ? null : String.valueOf(getUserId());
    }

    /**
     * @return the mobile number the account was registered with.
     */
    public String getPhoneNumber() {
        return getMobileNumber();
    }

    /**
     * @return the sensor being linked to the account, null for none.
     */
    public SensorInfo getSensor() {
        return sensor;
    }

    public void setSensor(SensorInfo sensor) {
        this.sensor = sensor;
    }
}
