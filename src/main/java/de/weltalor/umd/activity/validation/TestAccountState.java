/*
 * Validation check that reads the active account from AccountRepository and passes only when one
 * exists and its status is ACTIVE; TestTask runs it and hands the result to the screen.
 */
package de.weltalor.umd.activity.validation;

import android.app.Activity;
import android.content.Context;

import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.data.db.model.UserAccount;

/**
 * Passes when the active account is active at the back end.
 */
public class TestAccountState<T extends Activity & TestResultListener> extends TestTask<T> {

    public TestAccountState(T screen) {
        super(screen);
    }

    @Override
    protected boolean check(Context context) {
        UserAccount account = AccountRepository.getActiveAccount(context);
        // A missing account fails instead of throwing, and NOT_VALID_YET and INACTIVE both fail.
        return account != null && account.getStatus() == AccountStatus.ACTIVE;
    }
}
