/*
 * Turns the back end's JSON answer to a registration into the device's active account, then
 * replaces the current screen with the registration confirmation. The account combines the
 * response's user id, token, status and activation date with the hex code and mobile number the
 * user entered, which come from the wrapper passed in. A missing or malformed field ends in
 * onError, which shows the message in a dialog over the same activity.
 */
package de.weltalor.umd.server.task;

import android.app.Activity;
import android.content.Intent;

import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.data.RegisterAccountDataWrapper;
import de.weltalor.umd.activity.register.account.AccountRegistrationConfirmationActivity;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.AccountType;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.net.task.RequestTaskBuilder;
import de.weltalor.umd.server.request.RegistrationRequest;
import de.weltalor.umd.vo.UserAccountDataVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the back end's answer to an account registration: stores the account it issued as the
 * active one and opens the confirmation screen, or shows the back end's error.
 */
public class RegistrationResponseHandler implements RequestTaskBuilder.Listener {

    private final Activity activity;

    private final RegisterAccountDataWrapper registrationData;

    /**
     * @param request the request that is answered
     */
    public RegistrationResponseHandler(Activity activity, RegistrationRequest request,
            RegisterAccountDataWrapper registrationData) {
        this.activity = activity;
        this.registrationData = registrationData;
    }

    @Override
    public void onResponse(JSONObject response) {
        // All four response fields are read before createAccount, so a missing one throws
        // JSONException before anything is stored.
        try {
            UserAccountDataVO data = new UserAccountDataVO();
            data.setUserId(response.getLong("userId"));
            data.setToken(response.getString("token"));
            data.setStatus(AccountStatus.valueOf(response.getString("accountStatus")));
            data.setActivationDate(response.getLong("activationDate"));
            // Registration here always makes a main user account, whatever the response holds.
            data.setAccountType(AccountType.MAIN_USER);
            data.setHexCode(registrationData.getHexCode());
            data.setMobileNumber(registrationData.getMobileNumber());

            UserAccount account = AccountManager.getInstance().createAccount(activity, data);
            AccountManager.getInstance().setActiveAccount(activity, account);
            AccountRepository repository = new AccountRepository(activity);
            repository.storeServerConfiguration(response);
            repository.setDeviceMobileNumber(registrationData.getMobileNumber());

            activity.startActivity(new Intent(activity, AccountRegistrationConfirmationActivity.class));
            // Finishing takes the registration screen off the back stack, so going back from the
            // confirmation does not return to it.
            activity.finish();
        } catch (JSONException e) {
            Logger.error("RegistrationResponseHandler", e.getMessage(), e);
            // The exception's message is the text the user sees in the dialog.
            onError(e.getMessage());
        }
    }

    @Override
    public void onError(String message) {
        DialogUtil.showMessage(activity, message);
    }
}
