package de.weltalor.umd.activity.data;

import android.content.Context;

import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.data.db.model.UserAccount;

/**
 * The active account as a screen shows it.
 */
public class AccountDataStore {

    private final UserAccount userAccount;

    public AccountDataStore(Context context) {
        this.userAccount = AccountRepository.getActiveAccount(context);
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    /**
     * @return true when the active account is active at the back end.
     */
    public boolean isActivated() {
        return userAccount != null && userAccount.getStatus() == AccountStatus.ACTIVE;
    }
}
