package de.weltalor.umd.activity.data;

import android.content.Context;

import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.vo.UserAccountDataVO;

/**
 * The data of a guest user's registration: the main user's account and the alias, which must not
 * be empty and must not be the alias of one of that account's stored guest users.
 */
public class GuestRegistrationData {

    private final int accountId;

    private UserAccountDataVO account;

    private String alias = "";

    private boolean aliasAvailable = true;

    /**
     * @param accountId the local id of the main user's account, -1 for none
     */
    public GuestRegistrationData(int accountId) {
        this.accountId = accountId;
    }

    public int getAccountId() {
        return accountId;
    }

    public UserAccountDataVO getAccount() {
        return account;
    }

    public void setAccount(UserAccountDataVO account) {
        this.account = account;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Takes the alias (trimmed) and looks whether the account has a guest user of that alias already.
     */
    public void setAlias(String alias, Context context) {
        this.alias = alias != null ? alias.trim() : "";
        aliasAvailable = true;
        if (account != null) {
            for (UserAccount guest : AccountTable.getGuestUsers(context, account.getAccountId())) {
                if (this.alias.equals(guest.getAlias())) {
                    aliasAvailable = false;
                }
            }
        }
    }

    public boolean hasAlias() {
        return !alias.isEmpty();
    }

    public boolean isAliasAvailable() {
        return aliasAvailable;
    }

    /**
     * @return true when the alias may be registered: not empty and not taken.
     */
    public boolean isValid() {
        return hasAlias() && aliasAvailable;
    }
}
