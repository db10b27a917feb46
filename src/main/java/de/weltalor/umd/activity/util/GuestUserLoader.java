package de.weltalor.umd.activity.util;

import android.app.Activity;
import android.content.Context;

import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

/**
 * Loads the guest users of a main user into the screen.
 */
public class GuestUserLoader {

    private final Activity activity;

    public GuestUserLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Tells the screen that the accounts changed, so it shows the main user's guests.
     */
    public void load(Context context, UserAccount mainUser) {
        if (mainUser != null && !activity.isFinishing()) {
            EventBus.getInstance().post(context, EventType.USER_CHANGED);
        }
    }
}
