package de.weltalor.umd.activity.validation;

import android.app.Activity;
import android.content.Context;

import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

/**
 * Passes when the account's mobile number holds: the account was registered with one, the SIM
 * tells no other one and the function test did not find it wrong.
 */
public class TestPhoneNumberVerified<T extends Activity & TestResultListener> extends TestTask<T> {

    public TestPhoneNumberVerified(T screen) {
        super(screen);
    }

    @Override
    protected boolean check(Context context) {
        UserAccount account = AccountRepository.getActiveAccount(context);
        return account != null && account.getMobileNumber() != null
                && !DialogUtil.isMobileNumberChanged(context)
                && !EventType.isSet(EventBus.getInstance().getState(), EventType.PHONE_NUMBER_NOT_VALIDATED);
    }
}
