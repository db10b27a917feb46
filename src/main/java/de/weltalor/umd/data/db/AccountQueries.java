package de.weltalor.umd.data.db;

import android.content.Context;

import de.weltalor.umd.account.AccountSettings;
import de.weltalor.umd.data.db.model.SensorInfo;
import de.weltalor.umd.data.db.model.UserAccount;

/**
 * The look-ups of accounts and their sensors that the sensor registration screens make.
 */
public final class AccountQueries {

    private AccountQueries() {
    }

    /**
     * @return the account the app uses (the active one), null while none is stored.
     */
    public static UserAccount findAccount(Context context) {
        return AccountTable.findById(context, new AccountSettings(context).getActiveAccountId());
    }

    /**
     * @return the stored account with that local id, null when there is none.
     */
    public static UserAccount findAccountById(Context context, long accountId) {
        return AccountTable.findById(context, accountId);
    }

    /**
     * @return the sensor registered last for the account, null for no account or no sensor.
     */
    public static SensorInfo findSensorForAccount(Context context, UserAccount account) {
        return account == null ? null
                : Database.getInstance(context).getSensorDao().findByAccount(account.getAccountId());
    }
}
