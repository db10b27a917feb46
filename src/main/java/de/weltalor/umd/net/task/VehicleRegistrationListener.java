/*
 * Reacts to the back end's answer to a vehicle registration mark. On success it takes the mark
 * from the answer, writes it to the current account and saves it, then posts an account data
 * change and clears the stack back to the main screen before finishing itself. On failure, and
 * also when the answer lacks the mark, it shows a message dialog and stays on the screen.
 */
package de.weltalor.umd.net.task;

import android.app.Activity;
import android.content.Intent;

import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.activity.util.ActivityNavigator;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.net.request.VehicleRegistrationRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the back end's answer to a vehicle registration mark: stores the mark on the active account
 * and returns to the main screen, or shows the back end's error.
 */
public class VehicleRegistrationListener implements RequestTaskBuilder.Listener {

    private final Activity activity;

    /**
     * @param request the request that is answered
     */
    public VehicleRegistrationListener(Activity activity, VehicleRegistrationRequest request) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            UserAccount account = AccountManager.getInstance().getCurrentAccount(activity);
            // The mark comes from the answer, not from the request; getString throws when it is
            // missing, so nothing is stored, posted or opened then.
            account.setVehicleRegistrationMark(response.getString("vehicleRegistrationMark"));
            AccountTable.update(activity, account);
            // Posted only after the table update.
            EventBus.getInstance().post(activity, EventType.ACCOUNT_DATA_CHANGED_MESSAGE);
            // CLEAR_TOP with SINGLE_TOP returns to a main screen already in the stack instead of
            // starting a new one, dropping the screens above it.
            ActivityNavigator.navigate(activity, ActivityTarget.MAIN_ACTIVTY,
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.finish();
        } catch (JSONException e) {
            Logger.error("VehicleRegistrationListener", e.getMessage(), e);
            // A parse failure takes the same dialog path as a back end error.
            onError(e.getMessage());
        }
    }

    @Override
    public void onError(String message) {
        DialogUtil.showMessage(activity, message);
    }
}
