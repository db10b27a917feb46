package de.weltalor.umd.account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account settings kept in the preferences: which stored account is the active one.
 */
public class AccountSettings {

    private static final String PREFERENCES = "account_settings";

    private static final String ACTIVE_ACCOUNT_ID = "active_account_id";

    private final SharedPreferences preferences;

    public AccountSettings(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @return the id of the active account, -1 while none is stored.
     */
    public long getActiveAccountId() {
        return preferences.getLong(ACTIVE_ACCOUNT_ID, -1);
    }

    public void setActiveAccountId(long accountId) {
        preferences.edit().putLong(ACTIVE_ACCOUNT_ID, accountId).apply();
    }
}
