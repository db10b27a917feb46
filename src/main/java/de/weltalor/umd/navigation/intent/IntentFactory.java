/*
 * Maps each navigation target to what the app shows for it: an intent that starts a screen by
 * class name, a fragment for the main screen's drawer, and a title. create asks getActivityName
 * for a name relative to the activity package and prefixes ACTIVITY, so a moved or renamed
 * activity class must also be changed in the strings here, since nothing checks them at compile
 * time. Most drawer targets resolve to the main screen in create and to their own fragment in
 * createFragment.
 */
package de.weltalor.umd.navigation.intent;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.fragment.GuestUserFragment;
import de.weltalor.umd.activity.fragment.SettingsFragment;
import de.weltalor.umd.activity.fragment.SystemOverviewFragment;
import de.weltalor.umd.activity.fragment.register.account.AccountDataFragment;
import de.weltalor.umd.activity.fragment.register.sensor.SensorRegistrationFragment;

import de.weltalor.umd.navigation.target.ActivityTarget;

/**
 * Creates the intents of the navigation targets. Screens are named by class name.
 */
public final class IntentFactory {

    /**
     * Package prefix for every activity name; for example DEBUGGING gives
     * de.weltalor.umd.activity.DebuggingActivity.
     */
    private static final String ACTIVITY = "de.weltalor.umd.activity.";

    /**
     * Only static helpers, so there are no instances.
     */
    private IntentFactory() {
    }

    /**
     * @return the intent that opens the target's screen; the main screen for a null target, null
     *         for NONE.
     */
    public static Intent create(Context context, ActivityTarget target) {
        String activity = getActivityName(target);
        // NONE is the only target mapped to a null name, so it is the only one for which no intent
        // is built.
        if (activity == null) {
            return null;
        }
        // A name with no matching activity is not noticed here; it only fails when the intent is
        // started.
        return new Intent().setClassName(context, ACTIVITY + activity);
    }

    /**
     * @return the fragment that shows a drawer target in the main screen, null for a target
     *         without one.
     */
    public static Fragment createFragment(ActivityTarget target) {
        // Switching on a null target throws NullPointerException here, unlike create, which maps
        // null to the main screen.
        switch (target) {
            case SYSTEM_OVERVIEW:
                return new SystemOverviewFragment();
            case REGISTER_SENSOR:
                return new SensorRegistrationFragment();
            case ACCOUNT_DATA_REGISTRATION:
                return new AccountDataFragment();
            case MANAGE_GUEST_USER:
                return new GuestUserFragment();
            case SETTINGS:
                return new SettingsFragment();
            // DEBUGGING has a drawer row but no fragment, so it yields null like the targets
            // outside the drawer.
            default:
                return null;
        }
    }

    /**
     * @return the title of a drawer target, the app's name for the others.
     */
    public static String getTitle(Context context, ActivityTarget target) {
        // The same null rule as createFragment holds; DEBUGGING gets a title here although it has
        // no fragment.
        switch (target) {
            case SYSTEM_OVERVIEW:
                return context.getString(R.string.system_overview);
            case REGISTER_SENSOR:
                return context.getString(R.string.sensor_registration_bluetooth_linking_name);
            case DEBUGGING:
                return context.getString(R.string.debugging);
            case ACCOUNT_DATA_REGISTRATION:
                return context.getString(R.string.account_data);
            case MANAGE_GUEST_USER:
                return context.getString(R.string.manage_guests_user_name);
            case SETTINGS:
                return context.getString(R.string.settings);
            default:
                return context.getString(R.string.app_name);
        }
    }

    private static String getActivityName(ActivityTarget target) {
        // Null is handled before the switch, since switching on a null enum throws.
        if (target == null) {
            return "MainActivity";
        }
        switch (target) {
            case NONE:
                return null;
            // ACCOUNT_DATA_REGISTRATION has its own activity here and also a drawer fragment in
            // createFragment, unlike the other drawer targets, which map to the main screen.
            case ACCOUNT_DATA_REGISTRATION:
                return "register.account.AccountDataRegistrationActivity";
            case ACCOUNT_MOBILE_NUMBER_REGISTRATION:
                return "register.account.AccountMobileNumberRegistrationActivity";
            case VEHICLE_REGISTRATION_MARK:
                return "register.account.VehicleRegistrationMarkActivity";
            case DEBUGGING:
                return "DebuggingActivity";
            case SENSOR_REGISTRATION_AWAITING_CONNECTION:
                return "register.sensor.AwaitingSensorConnectionActivity";
            case SENSOR_REGISTRATION_AWAITING_CONNECTION_ERROR:
                return "register.sensor.AwaitingSensorConnectionErrorActivity";
            case SENSOR_REGISTRATION_REGISTER_AT_SERVER:
                return "register.sensor.SensorServerRegistrationActivity";
            case SENSOR_FLASHING:
                return "SensorFlashActivity";
            case FUNCTION_TEST:
                return "register.sensor.FunctionTestActivity";
            case AWAITING_SERVER_CONFIRMATION:
                return "register.sensor.AwaitingServerConfirmationActivity";
            case FUNCTION_TEST_RESULT:
                return "register.sensor.FunctionTestResultActivity";
            // Reached by MAIN_ACTIVTY, SYSTEM_OVERVIEW, REGISTER_SENSOR, MANAGE_GUEST_USER and
            // SETTINGS; a new enum constant without its own case also lands here.
            default:
                // the main screen and the targets shown in its drawer
                return "MainActivity";
        }
    }
}
