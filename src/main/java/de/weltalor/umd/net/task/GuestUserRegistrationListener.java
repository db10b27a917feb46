package de.weltalor.umd.net.task;

import android.app.Activity;
import android.content.Intent;

import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.register.guest.GuestUserRegisteredActivity;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.net.request.GuestUserRegistrationRequest;
import de.weltalor.umd.util.RequestType;
import de.weltalor.umd.vo.UserAccountDataVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the back end's answer to a guest user's registration: stores the guest user's account
 * under the main user, marks the main user's guest list for retrieval and opens the registered
 * screen with the guest user's alias, mark, account id and activation code; or shows the back
 * end's error.
 */
public class GuestUserRegistrationListener implements RequestTaskBuilder.Listener {

    private final Activity activity;

    private final UserAccountDataVO mainUser;

    /**
     * @param request the request that is answered
     * @param mainUser the account of the main user that the guest user belongs to
     */
    public GuestUserRegistrationListener(Activity activity, GuestUserRegistrationRequest request,
            UserAccountDataVO mainUser) {
        this.activity = activity;
        this.mainUser = mainUser;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            UserAccount guest = AccountManager.getInstance().createAccount(activity,
                    AccountRepository.toGuestUser(mainUser, response));
            AccountTable.updateRequestType(activity, mainUser.getAccountId(), RequestType.RETRIEVE_GUEST_USERS);

            activity.startActivity(new Intent(activity, GuestUserRegisteredActivity.class)
                    .putExtra("GuestUserAlias", guest.getAlias())
                    .putExtra("VehicleRegistrationMark", guest.getVehicleRegistrationMark())
                    .putExtra("UserAccountId", String.valueOf(guest.getUserId()))
                    .putExtra("ActivationCode", response.getString("activationCode")));
            activity.finish();
        } catch (JSONException e) {
            Logger.error("GuestUserRegistrationListener", e.getMessage(), e);
            onError(e.getMessage());
        }
    }

    @Override
    public void onError(String message) {
        DialogUtil.showMessage(activity, message);
    }
}
