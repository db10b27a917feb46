package de.weltalor.umd.activity.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.weltalor.umd.account.AccountSettings;
import de.weltalor.umd.activity.StartScreenActivity;
import de.weltalor.umd.navigation.intent.IntentFactory;
import de.weltalor.umd.navigation.target.ActivityTarget;

/**
 * Starts the screens of the navigation targets.
 */
public final class ActivityNavigator {

    private ActivityNavigator() {
    }

    /**
     * Opens the first screen: the start screen while no account is stored, else the main screen.
     */
    public static void openInitialActivity(Activity activity) {
        boolean accountStored = new AccountSettings(activity.getApplicationContext()).getActiveAccountId() > -1;
        Intent intent = accountStored ? IntentFactory.create(activity, ActivityTarget.MAIN_ACTIVTY)
                : new Intent(activity, StartScreenActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Opens the target's screen from the given activity.
     */
    public static void open(Activity activity, ActivityTarget target) {
        navigate(activity, target, 0, null);
    }

    public static void navigate(Context context, ActivityTarget target, int flags) {
        navigate(context, target, flags, null);
    }

    /**
     * Opens the target's screen (the main screen for a null target) with the given flags and extras.
     */
    public static void navigate(Context context, ActivityTarget target, int flags, Bundle extras) {
        Intent intent = IntentFactory.create(context, target);
        if (intent == null) {
            return;
        }
        intent.addFlags(flags);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }
}
