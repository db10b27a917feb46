package de.weltalor.umd.net.task;

import android.app.Activity;
import android.content.Intent;

import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.activity.register.guest.GuestUserDeletedActivity;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.util.RequestType;
import de.weltalor.umd.vo.UserAccountDataVO;

import org.json.JSONObject;

/**
 * Takes the back end's answer to a guest user's deletion and opens the deleted screen, or shows the
 * back end's error. The main user's guest list is marked for retrieval: the main screen then
 * removes the stored guest user, which the deleted screen still names. A guest user that deleted
 * himself leaves the main user active, and the deleted screen gets the main user's account.
 */
public class GuestUserDeletionListener implements RequestTaskBuilder.Listener {

    private final Activity activity;

    private final UserAccountDataVO guestUser;

    private boolean selfDeletion;

    /**
     * @param guestUser the guest user that is deleted
     */
    public GuestUserDeletionListener(Activity activity, UserAccountDataVO guestUser) {
        this.activity = activity;
        this.guestUser = guestUser;
    }

    /**
     * @param selfDeletion true when the guest user deletes himself, false when his main user does
     */
    public void setSelfDeletion(boolean selfDeletion) {
        this.selfDeletion = selfDeletion;
    }

    @Override
    public void onResponse(JSONObject response) {
        Long mainUserId = guestUser.getParentAccountId();
        long shownAccountId = guestUser.getAccountId();
        if (mainUserId != null) {
            AccountTable.updateRequestType(activity, mainUserId, RequestType.RETRIEVE_GUEST_USERS);
            if (selfDeletion) {
                AccountManager.getInstance().setActiveAccount(activity, AccountTable.findById(activity, mainUserId));
                shownAccountId = mainUserId;
            }
        }
        activity.startActivity(new Intent(activity, GuestUserDeletedActivity.class)
                .putExtra("UserAccountId", (int) shownAccountId));
        activity.finish();
    }

    @Override
    public void onError(String message) {
        DialogUtil.showMessage(activity, message);
    }
}
