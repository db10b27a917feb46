package de.weltalor.umd.data.db;

import android.content.Context;

import de.weltalor.umd.data.db.model.UserAccount;

/**
 * The accounts table as the database's DAOs offer it.
 */
public class AccountDao {

    private final Context context;

    AccountDao(Context context) {
        this.context = context;
    }

    /**
     * @return the number of rows changed: 1 for a stored account, 0 for one that is not stored.
     */
    public int update(UserAccount account) {
        return AccountTable.update(context, account);
    }
}
