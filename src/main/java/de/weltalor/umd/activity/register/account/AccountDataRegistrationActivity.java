package de.weltalor.umd.activity.register.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.activity.data.RegisterAccountDataWrapper;
import de.weltalor.umd.activity.fragment.register.account.AccountDataFragment;
import de.weltalor.umd.activity.util.AccountActionListener;
import de.weltalor.umd.activity.util.AccountData;
import de.weltalor.umd.activity.util.ActivityIntents;
import de.weltalor.umd.activity.util.ActivityNavigator;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.navigation.target.ActivityTarget;

/**
 * Activity for collecting user details for account registration.
 */
public class AccountDataRegistrationActivity extends AbstractUmdActivity
        implements AccountActionListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_registration_data);

        // Init ActionBar
        this.initActionBar(savedInstanceState);

        // open fragment; after a configuration change the fragment manager restores the one
        // that holds the entered data
        if (savedInstanceState == null) {
            FragmentManager fManager = getSupportFragmentManager();
            AccountDataFragment fragment = new AccountDataFragment();
            // The fragment reads its start data from this activity's intent.
            fragment.setIntent(getIntent());

            // commit transmission to fragment manager
            fManager.beginTransaction().replace(R.id.frame_container,
                    fragment, "AccountDataRegistrationActivity").commit();
        }

        // Check sensor connection
        ActivityIntents.checkSensorConnection(getApplicationContext(), this);
    }

    @Override
    protected boolean shouldShowTitle() {
        return false;
    }

    @Override
    protected void onResume() {
        // The sensor connection is checked again whenever the activity returns to the foreground,
        // not only on creation.
        super.onResume();
        // Check sensor connection
        ActivityIntents.checkSensorConnection(getApplicationContext(), this);
    }

    @Override
    public void onUsageTermsRequested(final AccountData data) {
        showUsageTermsDialog(this, getApplicationContext(), data);
    }

    @Override
    public void onSecurityTermsRequested(final AccountData data) {
        showSecurityTermsDialog(this, getApplicationContext(), data);
    }

    /**
     * Opens and shows dialog.
     *
     * @param activity
     *            The activity to the messagedialog can be added.
     * @param context
     *            The application context.
     * @param wrapper
     *            Wrapper holding terms acceptance information.
     */
    public static final void showUsageTermsDialog(final Activity activity,
            final Context context, final AccountData wrapper) {
        // Any failure while building or showing the dialog becomes a toast. The terms flags then
        // stay unchanged.
        try {
            createUsageTermsDialog(activity, wrapper).show();
        } catch (Exception exce) {
            Toast.makeText(
                    context,
                    context.getString(R.string.account_data_registration_technical_interaction_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens and shows dialog.
     *
     * @param activity
     *            The activity to the messagedialog can be added.
     * @param context
     *            The application context.
     * @param wrapper
     *            Wrapper holding terms acceptance information.
     */
    public static final void showSecurityTermsDialog(final Activity activity,
            final Context context, final AccountData wrapper) {
        // Any failure while building or showing the dialog becomes a toast. The terms flags then
        // stay unchanged.
        try {
            createSecurityTermsDialog(activity, wrapper).show();
        } catch (Exception exce) {
            Toast.makeText(
                    context,
                    context.getString(R.string.account_data_registration_technical_interaction_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRegistrationDataReady(final RegisterAccountDataWrapper wrapper) {

        // Check sensor connection
        if (ActivityIntents.checkSensorConnection(getApplicationContext(), this)) {
            // Nothing happens without a sensor connection. This activity only finishes when
            // navigation succeeded, so the entered data stays available for another try.
            boolean opened= openMobileNumberRegistration(getApplicationContext(), wrapper);
            if (opened) {
                finish();
            }
        }
    }

    /**
     * Opens Account registration activity with given wrapper as parameter.
     *
     * @param context
     *            The context.
     * @param accountDataWrapper
     *            The wrapper.
     * @return True if opening was successful, false in any other case.
     */
    public static boolean openMobileNumberRegistration(final Context context,  final RegisterAccountDataWrapper accountDataWrapper) {
        // Starts as true and only the catch block below clears it.
        boolean result = true;
        try {
            Bundle extras = new Bundle();
            // The bundle holds a reference to the wrapper, so the type set on the next line is
            // still included when the extras are marshalled. The caller's wrapper is modified as
            // well.
            extras.putParcelable("AccountDataWrapper", accountDataWrapper);
            // The mobile number screen checks this type to show its normal mode instead of the
            // cancel-only mode.
            accountDataWrapper.setRegistrationType(ActivityTarget.ACCOUNT_DATA_REGISTRATION.getValue());
            // NEW_TASK is required because the context may be the application context rather than
            // an Activity.
            ActivityNavigator.navigate(context,
                    ActivityTarget.ACCOUNT_MOBILE_NUMBER_REGISTRATION,
                    Intent.FLAG_ACTIVITY_NEW_TASK, extras);
        } catch (Exception exce) {
            Toast.makeText(
                    context,
                    context.getString(R.string.account_data_registration_technical_interaction_error),
                    Toast.LENGTH_LONG).show();
            // Lets the caller keep its activity open when navigation failed.
            result = false;
        }
        return result;
    }

    /**
     * Creates the usage terms dialog.
     *
     * @param activity
     *            The activity to the messagedialog can be added.
     * @param wrapper
     *            Wrapper holding terms acceptance information.
     * @return A {@link AlertDialog} to show.
     */
    public static AlertDialog createUsageTermsDialog(final Activity activity,
            final AccountData wrapper) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DialogUtil.applyDescription(activity, builder, R.string.account_data_registration_use_terms_description);
        builder.setPositiveButton(R.string.account_data_registration_terms_accept,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Only the button handlers write the flag. Dismissing the dialog another
                        // way leaves the previous value.
                        wrapper.setUsageTermsAccepted(true);
                    }
                });
        builder.setNegativeButton(R.string.account_data_registration_terms_decline,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        wrapper.setUsageTermsAccepted(false);
                    }
                });

        return builder.create();
    }

    /**
     * Creates the security terms dialog.
     *
     * @param activity
     *            The activity to the messagedialog can be added.
     * @param wrapper
     *            Wrapper holding terms acceptance information.
     * @return A {@link AlertDialog} to show.
     */
    public static AlertDialog createSecurityTermsDialog(final Activity activity,
            final AccountData wrapper) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DialogUtil.applyDescription(activity, builder, R.string.account_data_registration_security_terms_description);
        builder.setPositiveButton(R.string.account_data_registration_terms_accept,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Only the button handlers write the flag. Dismissing the dialog another
                        // way leaves the previous value.
                        wrapper.setSecurityTermsAccepted(true);
                    }
                });
        builder.setNegativeButton(R.string.account_data_registration_terms_decline,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        wrapper.setSecurityTermsAccepted(false);
                    }
                });

        return builder.create();
    }
}
