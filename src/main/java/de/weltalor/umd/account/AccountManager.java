package de.weltalor.umd.account;

import android.content.Context;

import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.vo.UserAccountDataVO;

/**
 * Creates the stored accounts and keeps track of the active one.
 */
public final class AccountManager {

    private static final AccountManager INSTANCE = new AccountManager();

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the given account data as a new account, unless it is stored already.
     */
    public UserAccount createAccount(Context context, UserAccountDataVO data) {
        UserAccount account = new UserAccount(data);
        if (account.getAccountId() < 0) {
            AccountTable.insert(context, account);
        }
        return account;
    }

    public void setActiveAccount(Context context, UserAccountDataVO account) {
        new AccountSettings(context).setActiveAccountId(account.getAccountId());
    }

    /**
     * @return the active account, null while none is stored.
     */
    public UserAccount getCurrentAccount(Context context) {
        return AccountRepository.getActiveAccount(context);
    }

    /**
     * @return the account used when no other is named: the active one, null while none is stored.
     */
    public UserAccount getDefaultAccount(Context context) {
        return getCurrentAccount(context);
    }

    public UserAccount getMainAccount(Context context) {
        return AccountTable.getMainUser(context);
    }

    /**
     * @return the stored account with that local id, null when there is none.
     */
    public UserAccount getAccountById(Context context, int accountId) {
        return AccountTable.findById(context, accountId);
    }

    /**
     * @return the stored account of the given account data (as last stored), null when it is not stored.
     */
    public UserAccount getAccountFor(Context context, UserAccountDataVO account) {
        return AccountTable.findById(context, account.getAccountId());
    }

    /**
     * Records the time of the active account's last use.
     */
    public void updateLastActivity(Context context, long time) {
        AccountTable.updateLastActivity(context, new AccountSettings(context).getActiveAccountId(), time);
    }
}
