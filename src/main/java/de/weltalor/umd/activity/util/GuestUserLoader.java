/*
 * Builds a request task on the activity that shows a loading message, and executes a guest list
 * request carrying the main user's id and token. On a response, the "guests" array is stored for
 * the main user through AccountRepository, and USER_CHANGED is posted on the event bus so that
 * screens can reload their accounts. A malformed response or an error message is only logged, and
 * the stored guests stay as they were.
 */
package de.weltalor.umd.activity.util;

import android.app.Activity;
import android.content.Context;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.net.request.GuestUserListRequest;
import de.weltalor.umd.net.task.RequestTaskBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the guest users of a main user into the screen: fetches their list from the back end,
 * stores it and tells the screen that the accounts changed.
 */
public class GuestUserLoader {

    private final Activity activity;

    public GuestUserLoader(Activity activity) {
        this.activity = activity;
    }

    public void load(Context context, final UserAccount mainUser) {
        // With a null main user or a closing screen, no request is started and nothing is posted.
        if (mainUser == null || activity.isFinishing()) {
            return;
        }
        // The listener hands the application context, not the activity, to the repository and the
        // bus.
        final Context appContext = context.getApplicationContext();
        new RequestTaskBuilder.Builder<>(activity)
                .setUri(activity.getString(R.string.uri_guest_user_list))
                .setListener(new RequestTaskBuilder.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            new AccountRepository(appContext).storeGuestUsers(mainUser, response.getJSONArray("guests"));
                            // This is posted only after the store succeeded, so a JSONException
                            // skips it.
                            EventBus.getInstance().post(appContext, EventType.USER_CHANGED);
                        } catch (JSONException e) {
                            Logger.error("GuestUserLoader", e.getMessage(), e);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Logger.warn("GuestUserLoader", message);
                    }
                })
                .setProgressMessage(activity.getString(R.string.guest_user_list_loading))
                .build()
                .execute(new GuestUserListRequest.Builder().setUserId(mainUser.getUserId())
                        .setToken(mainUser.getToken()).build());
    }
}
