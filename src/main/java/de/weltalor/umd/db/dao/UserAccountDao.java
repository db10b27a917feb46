package de.weltalor.umd.db.dao;

import android.content.Context;

import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.data.db.model.UserAccount;

/**
 * Looks up stored accounts by their local id.
 */
public final class UserAccountDao {

    private UserAccountDao() {
    }

    /**
     * @return the stored account, null when there is none with that id.
     */
    public static UserAccount findById(Context context, int accountId) {
        return AccountTable.findById(context, accountId);
    }
}
