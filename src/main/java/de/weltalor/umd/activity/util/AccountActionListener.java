package de.weltalor.umd.activity.util;

import de.weltalor.umd.activity.data.RegisterAccountDataWrapper;

/**
 * The screen that hosts the account data entry: it shows the terms and goes on with the entered data.
 */
public interface AccountActionListener {

    void onUsageTermsRequested(AccountData data);

    void onSecurityTermsRequested(AccountData data);

    void onRegistrationDataReady(RegisterAccountDataWrapper wrapper);
}
