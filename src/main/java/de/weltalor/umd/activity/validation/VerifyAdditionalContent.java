package de.weltalor.umd.activity.validation;

import android.app.Activity;
import android.content.Context;

import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.data.db.model.UserAccount;

/**
 * Passes when the content an alarm sends beside the position is stored: the active account with
 * its vehicle registration mark.
 */
public class VerifyAdditionalContent<T extends Activity & TestResultListener> extends TestTask<T> {

    public VerifyAdditionalContent(T screen) {
        super(screen);
    }

    @Override
    protected boolean check(Context context) {
        UserAccount account = AccountRepository.getActiveAccount(context);
        return account != null && account.getVehicleRegistrationMark() != null;
    }
}
