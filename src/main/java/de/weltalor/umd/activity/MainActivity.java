/*
 * Entry screen with a navigation drawer. onCreate attaches a loading overlay, kept in a static
 * field, registers it on the EventBus for user and account change events, then loads guest users
 * and shows a hint if the mobile number changed. onResume and onPause start or stop cell-info
 * listening depending on flags in the EventBus state. handleMessage rebuilds the drawer on
 * account-related events, and onNewIntent handles the "refreshUi" and "ShowFragment" extras before
 * reloading guest users. The account listener callbacks delegate to static helpers of
 * AccountDataRegistrationActivity.
 */
package de.weltalor.umd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.activity.data.RegisterAccountDataWrapper;
import de.weltalor.umd.activity.register.account.AccountDataRegistrationActivity;
import de.weltalor.umd.activity.util.AccountActionListener;
import de.weltalor.umd.activity.util.AccountData;
import de.weltalor.umd.activity.util.AppInitializer;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.activity.util.GuestUserLoader;
import de.weltalor.umd.activity.util.LoadingOverlay;
import de.weltalor.umd.activity.util.MessageHandler;
import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.env.CellInfoUtil;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.util.RequestType;

/**
 * {@link MainActivity}: Einstieg der Applikation.
 */
public class MainActivity extends AbstractUmdNavigationDrawActivity
        implements AccountActionListener, MessageHandler {

    /**
     * Static, so the overlay outlives a single activity instance. onCreate passes the previous
     * value to LoadingOverlay.attach, and onDestroy unregisters it only while it is still attached
     * to the instance being destroyed.
     */
    private static LoadingOverlay messageBar;

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.main);
        initActionBar(aSavedInstanceState);

        messageBar =
                LoadingOverlay.attach(this,
                        findViewById(android.R.id.content), messageBar).setActive(true);
        // Registered for the same three event types that handleMessage reacts to.
        EventBus.getInstance().register(messageBar, EventType.USER_CHANGED,
                EventType.ACCOUNT_DATA_CHANGED_MESSAGE,
                EventType.ACCOUNT_STATE_CHANGED_MESSAGE);
        loadGuestUsersAndCheckMobileNumber();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final AppInitializer appInitializer = AppInitializer.getInstance();
        final CellInfoUtil cellInfoUtil = appInitializer.getCellInfoUtil();

        if (cellInfoUtil != null) {
            // When the INTERNATIONAL_POSITION bit is set in the bus state, listening is stopped
            // and the location helper reset, so the following start begins from fresh state.
            if (EventType.isSet(EventBus.getInstance().getState(),
                    EventType.INTERNATIONAL_POSITION)) {
                cellInfoUtil.stopListening();
                appInitializer.getLocationHelper().reset();
            }
            Logger.debug("MainActivity", "## OnResume() startListening(5000, 0)");
            cellInfoUtil.startListening(5000, 0);
        }

        // Records the resume time, in wall-clock milliseconds, as the account's last activity.
        AccountManager.getInstance().updateLastActivity(getApplicationContext(),
                System.currentTimeMillis());
    }

    @Override
    protected void onPause() {
        final int eventState = EventBus.getInstance().getState();
        final AppInitializer appInitializer = AppInitializer.getInstance();
        final CellInfoUtil cellInfoUtil = appInitializer.getCellInfoUtil();
        // Stops only when the sensor is flagged disconnected and SensorManager is inactive.
        // Otherwise listening continues while paused.
        if (EventType.isSet(eventState, EventType.SENSOR_DISCONNECTED) &&
            (cellInfoUtil != null) &&
            (!SensorManager.getInstance().isActive())) {
            cellInfoUtil.stopListening();
            // Even after the stop above, an international position restarts listening with a reset
            // location helper.
            if (EventType.isSet(eventState, EventType.INTERNATIONAL_POSITION)) {
                Logger.debug("MainActivity", "## OnPause() startListening(5000,0)");
                appInitializer.getLocationHelper().reset();
                cellInfoUtil.startListening(5000, 0);
            }
        }
        else {
            Logger.debug("MainActivity", "OnPause(): stoplistening not executed.");
        }

        // Called last, after the listening state has been settled.
        super.onPause();
    }

    @Override
    public void handleMessage(final View pView, final Message pMessage) {
        // Expects the message object to be an EventMessage; any other object makes this cast
        // throw.
        final EventMessage eventMessage = (EventMessage) pMessage.obj;
        if (EventType.USER_CHANGED.equals(eventMessage.getType())
            ||
            EventType
                    .ACCOUNT_DATA_CHANGED_MESSAGE.equals(eventMessage.getType())
            || EventType.ACCOUNT_STATE_CHANGED_MESSAGE.equals(eventMessage
                    .getType())) {
            try {
                refreshDrawer();
            }
            catch (Exception e) {
                // Drawer refresh failures are logged without the stack trace and do not propagate.
                Logger.error("MainActivity", e.getMessage());

            }
        }
    }

    /**
     * Guest users are loaded before the number-change dialog is shown; each step catches its own
     * exceptions, so a failure in one does not block the other.
     */
    private final void loadGuestUsersAndCheckMobileNumber() {
        loadGuestUsers();
        showMobileNumberChangedHint();
    }

    /**
     * Zeigt einen Hinweis an, wenn sich die Rufnummer geändert hat.
     */
    private void showMobileNumberChangedHint() {
        try {
            // Prüfen ob die Rufnummer gewechselt worden ist.
            if (DialogUtil.isMobileNumberChanged(getApplicationContext())) {
                DialogUtil.createDialog(this,
                        getString(R.string.mobile_number_changed_header),
                        getString(R.string.mobile_number_changed_text))
                        .show();
            }
        }
        catch (Exception e) {
            Logger.error("MainActivity", e.getMessage());
        }
    }

    private void loadGuestUsers() {
        try {
            final AccountRepository accountRepository =
                    new AccountRepository(getApplicationContext());
            final UserAccount mainUser =
                    AccountTable
                            .getMainUser(getApplicationContext());
            // Guest users are fetched only when a main user exists and its request type asks for
            // them; any failure is logged and ignored.
            if ((mainUser != null) &&
                (mainUser.getRequestType() == RequestType.RETRIEVE_GUEST_USERS)) {
                final UserAccount subUsers =
                        accountRepository.retrieveGuestUsers(mainUser);
                new GuestUserLoader(this).load(getApplicationContext(), subUsers);
            }
        }
        catch (Exception e) {
            Logger.error("MainActivity", e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(final Intent pIntent) {
        super.onNewIntent(pIntent);
        // Extras are handled before guest users are reloaded, so a requested drawer refresh comes
        // first.
        handleIntentExtras(pIntent);
        loadGuestUsers();
    }

    private void handleIntentExtras(final Intent pIntent) {
        Bundle extras = null;
        if (pIntent != null) {
            extras = pIntent.getExtras();
        }
        if (extras != null) {
            // Defaults to false when the key is absent, so no refresh happens.
            final boolean refreshUi = extras.getBoolean("refreshUi", false);
            if (refreshUi) {
                refreshDrawer();
                // The flag is removed after the drawer is rebuilt.
                extras.remove("refreshUi");
            }
            if (extras.containsKey("ShowFragment")) {
                // Passes null as the first argument and the whole intent as the second.
                handleShowFragmentExtra(null, pIntent);
            }
        }
    }

    @Override
    public void onUsageTermsRequested(final AccountData pAccount) {
        AccountDataRegistrationActivity.showUsageTermsDialog(this,
                getApplicationContext(), pAccount);
    }

    @Override
    public void onSecurityTermsRequested(final AccountData pAccount) {
        AccountDataRegistrationActivity.showSecurityTermsDialog(this,
                getApplicationContext(), pAccount);
    }

    @Override
    public void onRegistrationDataReady(final RegisterAccountDataWrapper pAccount) {
        final boolean activityFinished =
                AccountDataRegistrationActivity.openMobileNumberRegistration(
                        getApplicationContext(), pAccount);
        // This activity finishes only when the helper reports true.
        if (activityFinished) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregister before super.onDestroy, so the static overlay gets no events for a destroyed
        // activity; an overlay that a newer main screen has taken over stays registered for it.
        if (messageBar.isAttachedTo(this)) {
            EventBus.getInstance().unregister(messageBar);
        }
        super.onDestroy();
    }
}
