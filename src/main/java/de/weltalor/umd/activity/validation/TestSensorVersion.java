package de.weltalor.umd.activity.validation;

import android.app.Activity;
import android.content.Context;

import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.data.db.model.SensorInfo;
import de.weltalor.umd.data.db.model.UserAccount;

/**
 * Passes when the firmware of the account's sensor is known: a sensor is stored with its type
 * and firmware version.
 */
public class TestSensorVersion<T extends Activity & TestResultListener> extends TestTask<T> {

    public TestSensorVersion(T screen) {
        super(screen);
    }

    @Override
    protected boolean check(Context context) {
        UserAccount account = AccountRepository.loadUserAccount(context);
        SensorInfo sensor = account == null ? null : AccountRepository.loadSensorInfo(context, account);
        return sensor != null && sensor.getSensorType() != null && sensor.getFirmwareVersion() != null;
    }
}
