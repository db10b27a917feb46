package de.weltalor.umd.activity.register.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.activity.data.AccountDataStore;
import de.weltalor.umd.activity.util.ActivityNavigator;
import de.weltalor.umd.activity.util.LoadingOverlay;
import de.weltalor.umd.activity.util.MessageHandler;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventDispatcher;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.navigation.target.ActivityTarget;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * Returns UMD registration confirmation screen.
 */
public class AccountRegistrationConfirmationActivity extends AbstractUmdActivity implements View.OnClickListener, MessageHandler {

	/**
	 * Static, so the overlay kept from an earlier instance of this screen is passed back into
	 * LoadingOverlay.attach on the next onCreate.
	 */
	private static LoadingOverlay busyIndicator;
	private AccountDataStore	  accountData;
	private EventDispatcher 	  eventBus;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_registration_confirmation);

		// --- Overlay
		busyIndicator = LoadingOverlay.attach(this, findViewById(android.R.id.content), busyIndicator).setActive(true);
		// eventBus must be set before initActionBar, because showConfirmationInformation reads its
		// state.
		eventBus     = EventBus.getInstance();
		// register for specific event types
		EventBus.getInstance().register(busyIndicator, EventType.SENSOR_CONNECTED);

		// accountData must exist before initActionBar runs, because showConfirmationInformation reads
		// it there.
		accountData = new AccountDataStore(getApplicationContext());

		initActionBar(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see de.weltalor.umd.activity.AbstractUmdActivity#initActionBar(android.os.Bundle)
	 */
	@Override protected void initActionBar(Bundle savedInstanceState) {

		super.initActionBar(savedInstanceState);

		showConfirmationInformation(accountData);

		// Register click listeners for the buttons
		setClickListenerById(R.id.register_sensor, this);
		setClickListenerById(R.id.account_confirmation_finish, this);
	}

	/**
	 * Fills the confirmation information text.
	 *
	 * @param store data store for account data
	 */
	private void showConfirmationInformation(final AccountDataStore store) {

		String         informationText = null;

		// Three outcomes. Activated with a national position shows the active text and keeps the
		// sensor button. Activated otherwise shows the international text. Not activated shows the
		// activation date. The last two hide the sensor button.
		if (store.isActivated()) {

			if ( EventType.isSet(eventBus.getState(), EventType.NATIONAL_POSITION) ) {
				informationText = getString(R.string.account_registration_confirmation_active);
			} else {
				informationText = getString(R.string.account_registration_confirmation_international_position);
				hideRegisterSensorButton();
			}
		} else {

			// Day, month and four-digit year separated by dots, in the device's default time zone.
			final SimpleDateFormat  dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
			dateFormat.setTimeZone(TimeZone.getDefault());

			// getActivationDate is used as epoch milliseconds. The string resource needs one
			// placeholder for the formatted date.
			informationText = String.format(getString(R.string.account_registration_confirmation_preactive),
					          dateFormat.format(new Date(store.getUserAccount().getActivationDate())));

			hideRegisterSensorButton();
		}

		// --- Setze Informationstext
		((TextView)findViewById(R.id.account_register_confirmation_information)).setText(informationText);
	}

	/**
	 * Makes the sensor registration button invisible.
	 */
	private void hideRegisterSensorButton() {

		View  registerSensorButton = findViewById(R.id.register_sensor);
		// When the layout has no such view, hiding is skipped.
		if (registerSensorButton != null) {
			registerSensorButton.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override public void onClick(final View aView) {

		if (aView != null) {

			if ( aView.getId() == R.id.account_confirmation_finish ) {
				// --- Navigiere zur Fahrzeugübersicht
				openSystemOverview();
			} else if ( aView.getId() == R.id.register_sensor ) {
				// --- Sensor registrieren
				startSensorRegistration();
			}
		}
	}

	/**
	 * Starts the sensor registration if no sensor is connected, else shows a hint.
	 */
	protected void startSensorRegistration() {

		// Sensor registration starts only while the state contains SENSOR_DISCONNECTED. Any other
		// state shows a hint instead.
		if ( EventType.isSet(eventBus.getState(), EventType.SENSOR_DISCONNECTED) ) {
			// Start sensor binding registration
			finishAndNavigate(ActivityTarget.REGISTER_SENSOR);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.register_sensor_temp_disabled), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Navigiert zur Fahrzeugübersicht.
	 */
	private void openSystemOverview() {
		finishAndNavigate(ActivityTarget.SYSTEM_OVERVIEW);
	}

	/**
	 * Refreshes the user account, opens the given target and closes this activity.
	 *
	 * @param target target to open
	 */
	private void finishAndNavigate(final ActivityTarget target) {

		// The account is refreshed before the main activity opens, and this screen finishes only
		// after both steps succeed. Any failure, including a JSONException from the refresh, is
		// logged and told to the user, and the screen stays open.
		try {
			// Aktualisiere Account mit neuen Daten
			refreshUserAccount(getApplicationContext());
			// Navigiere zum Ziel weiter
			openMainWithFragment(target);
			// Schließe diese Aktivität
			finish();
		} catch (Exception e) {
			Logger.error(AccountRegistrationConfirmationActivity.class.getSimpleName(), e.getMessage(),e);
			Toast.makeText(getApplicationContext(), getString(R.string.account_data_registration_technical_interaction_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the main activity with a special entry fragment.
	 */
	protected void openMainWithFragment( final ActivityTarget value ) {

		Bundle  extras = new Bundle();

		// The main activity receives a refresh flag and the fragment id of the chosen target.
		extras.putBoolean("refreshUi",     true);
		extras.putInt(   "ShowFragment",  value.getFragmentId());

		// --- Show main activity
		ActivityNavigator.navigate(getApplicationContext(), ActivityTarget.MAIN_ACTIVTY, Intent.FLAG_ACTIVITY_NEW_TASK, extras);

		// --- Update user status, as the back key does
		eventBus.post(getApplicationContext(), accountData.isActivated() ? EventType.CURRENT_USER_IS_ACTIVE : EventType.CURRENT_USER_IS_INACTIVE);
	}

	/**
	 * Loads current server data into user account.
	 *
	 * @param       context valid global context
	 * @throws JSONException if server data scan failed
	 */
	final protected void refreshUserAccount( final Context context ) throws JSONException {
		new AccountRepository( context ).refresh();
	}

	/**
	 * Updates the user state and returns to the main activity on back.
	 */
	@Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// An account that is missing or has any status other than ACTIVE sets the inactive state.
		// super.onKeyDown still runs after the navigation, so the default back handling also
		// applies.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if ( (accountData.getUserAccount() != null)
			     && (accountData.getUserAccount().getStatus() == AccountStatus.ACTIVE) ) {
				eventBus.post(getApplicationContext(), EventType.CURRENT_USER_IS_ACTIVE);
			} else {
				eventBus.post(getApplicationContext(), EventType.CURRENT_USER_IS_INACTIVE);
			}

			openMainActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The message content is ignored. Every message from the overlay shows the connected dialog.
	 */
	@Override
	public void handleMessage(View toastView, Message message) {

		showConnectedDialog();
	}

	/* (non-Javadoc)
	 * @see de.weltalor.umd.activity.AbstractUmdActivity#shouldShowTitle()
	 */
	@Override protected boolean shouldShowTitle() {
		return false;
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Removes the static overlay from the event bus.
		EventBus.getInstance().unregister(busyIndicator);
	}
}
