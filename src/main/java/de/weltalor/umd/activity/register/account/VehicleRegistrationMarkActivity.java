/*
 * Collects the three parts of a vehicle registration mark, keeps them in a VehicleMarkState and
 * sends them to the server. When a field loses focus, onFocusChange passes its text through
 * updateField to one apply method, which stores it in vehicleMark, sets or clears the field's
 * error and writes the stored value back into the field. On the send button, validateAllFields
 * re-applies the fields in order and focuses the first invalid one. Only when
 * vehicleMark.isValid() holds is a request built from the current account and run as a request
 * task. The static loading overlay is registered on the event bus in onCreate and unregistered in
 * onDestroy.
 */
package de.weltalor.umd.activity.register.account;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.activity.data.VehicleMarkState;
import de.weltalor.umd.activity.util.LoadingOverlay;
import de.weltalor.umd.activity.util.MessageHandler;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.net.request.VehicleRegistrationRequest;
import de.weltalor.umd.net.task.RequestTaskBuilder;
import de.weltalor.umd.net.task.VehicleRegistrationListener;
import de.velrovan.widget.MaterialEditText;

import org.json.JSONException;

/**
 * <code>
 * Returns input for the vehicle registration mark.
 * </code>
 */
public class VehicleRegistrationMarkActivity extends AbstractUmdActivity implements View.OnClickListener,
                                                                                    View.OnFocusChangeListener,
                                                                                    MessageHandler {

	/**
	 * Static, so the value left by an earlier instance of this activity is passed back into
	 * LoadingOverlay.attach in onCreate.
	 */
	private static        LoadingOverlay    loader;
	/**
	 * Assigned in initActionBar; validateAllFields and the apply methods use them without a null
	 * check, so they must not run before it.
	 */
	private               MaterialEditText  distinctionIndicatorField, identificationDigitCharactersField, identificationDigitField;
	/**
	 * Holds the last applied value of each part and decides validity; the request is built from
	 * this state, not from the widget text.
	 */
	private final         VehicleMarkState  vehicleMark = new VehicleMarkState();

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_registration_vehicle_mark);

		// --- Overlay
		loader = LoadingOverlay.attach(this, findViewById(android.R.id.content), loader).setActive(true);
		// register for specific event types
		EventBus.getInstance().register(loader, EventType.SENSOR_CONNECTED);

		// Runs last, so the layout is set and the overlay attached before the fields and the send
		// button are looked up.
		initActionBar(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see de.weltalor.umd.activity.AbstractUmdActivity#initActionBar(android.os.Bundle)
	 */
	@Override protected void initActionBar(Bundle savedInstanceState) {

		super.initActionBar(savedInstanceState);

		// --- Setup input fields
		distinctionIndicatorField         = this.findEditText(R.id.distinction_indicator_field,         this);
		identificationDigitCharactersField= this.findEditText(R.id.identification_digit_characters_field,this);
		identificationDigitField          = this.findEditText(R.id.identification_digit_field,          this);

		// bindClickListener uses the findViewById result unchecked, so the layout must contain
		// this button.
		bindClickListener(R.id.send_vehicle_data);
	}

	/**
	 * Registers current activity as content click listener.
	 *
	 * @param    viewId valid view resource identifier
	 * @see #onClick(View)
	 */
	private final void bindClickListener( final int viewId ) {
		findViewById(viewId).setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	@Override public void onFocusChange(final View aView, final boolean hasFocus) {

		// Only focus loss triggers validation, because the apply methods rewrite the field text
		// and would otherwise interfere while the user is still typing.
		if ((aView != null) && (!hasFocus)) {

			if ( (aView.getId() == R.id.distinction_indicator)
					              && (distinctionIndicatorField != null) ) {

				updateField(R.id.distinction_indicator,          distinctionIndicatorField.getText().toString());
			} else if ( (aView.getId() == R.id.identification_digit_characters)
					                    && (identificationDigitCharactersField != null) ) {

				updateField(R.id.identification_digit_characters,identificationDigitCharactersField.getText().toString());
			} else if ( (aView.getId() == R.id.identification_digit)
					                    && (identificationDigitField != null) ){

				updateField(R.id.identification_digit,           identificationDigitField.getText().toString());
			}
		}
	}

	/**
	 * Updates input field.
	 *
	 * @param  id valid field id.
	 * @param  value field value
	 */
	private void updateField( final int id, final Object value ) {

		// A null value becomes an empty string, so each apply method always gets a non-null
		// string; ids not listed here are ignored.
		if ( id == R.id.distinction_indicator ) {
			applyDistinctionIndicator(value != null ? value.toString() : "");
		} else if ( id == R.id.identification_digit_characters ) {
			applyIdentificationDigitCharacters(value != null ? value.toString() : "");
		} else if ( id == R.id.identification_digit ) {
			applyIdentificationDigit(value != null ? value.toString() : "");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override public void onClick(final View aView) {

		if ((aView != null) && (aView.getId() == R.id.send_vehicle_data)) {
			submitVehicleData();
		}
	}

	/**
	 * Validates all input fields and focuses the first invalid one.
	 */
	protected void validateAllFields() {

		// Prüfe Unterscheidungszeichen
		updateField(R.id.distinction_indicator,          distinctionIndicatorField         .getText().toString());

		// The checks are chained: a later field is re-applied only when all earlier ones are
		// valid, so at most one field gets focus. If the distinction indicator is invalid, only it
		// is re-applied and focused, and the other two keep their previous text and error.
		if ( vehicleMark.isDistinctionIndicatorValid() ) {
			// Prüfe Erkennungsbuchstaben
			updateField(R.id.identification_digit_characters,identificationDigitCharactersField.getText().toString());

			if ( vehicleMark.isIdentificationDigitCharactersValid() ) {
				// Prüfe Erkennungsziffern
				updateField(R.id.identification_digit,           identificationDigitField          .getText().toString());

				// The digit field is focused for a classic car mark even when the digits
				// themselves are valid, matching the classic-car error set in
				// applyIdentificationDigit.
				if ( vehicleMark.isClassicCar() || (!vehicleMark.isIdentificationDigitValid()) ) // Oldtimer-Zeichen oder ungültig
					identificationDigitField          .requestFieldFocus();
			} else {
				identificationDigitCharactersField.requestFieldFocus();
			}
		} else {
			distinctionIndicatorField         .requestFieldFocus();
		}
	}

	/**
	 * Manages distinction indicator input field.
	 *
	 * @param value given string content
	 */
	private void applyDistinctionIndicator( final String value ) {

		vehicleMark.setDistinctionIndicator(value);
		// The error is cleared with null when valid; setText then shows the value as vehicleMark
		// holds it, which may differ from what was typed.
		distinctionIndicatorField.setError(vehicleMark.isDistinctionIndicatorValid() ? null : getResources().getString(R.string.vehicle_registration_mark_invalid_distinction_indicator));
		distinctionIndicatorField.setText( vehicleMark.getDistinctionIndicator());
	}

	/**
	 * Manages identification digit characters.
	 *
	 * @param value given string content
	 */
	private void applyIdentificationDigitCharacters( final String value ) {

		vehicleMark.setIdentificationDigitCharacters(value);
		identificationDigitCharactersField.setError(vehicleMark.isIdentificationDigitCharactersValid() ? null : getResources().getString(R.string.vehicle_registration_mark_invalid_identification_digit_characters));
		identificationDigitCharactersField.setText( vehicleMark.getIdentificationDigitCharacters());
	}

	/**
	 * Manages identification digit.
	 *
	 * @param value given string content
	 */
	private void applyIdentificationDigit( final String value ) {

		vehicleMark.setIdentificationDigit(value);

		// The classic-car error takes priority: when isClassicCar is true it is shown whatever
		// isIdentificationDigitValid returns.
		if ( vehicleMark.isClassicCar() ) {
			identificationDigitField.setError(getResources().getString(R.string.vehicle_registration_mark_invalid_classic_car_character));
		} else {
			identificationDigitField.setError(vehicleMark.isIdentificationDigitValid() ? null : getResources().getString(R.string.vehicle_registration_mark_invalid_identification_digit));
		}
		identificationDigitField.setText( vehicleMark.getIdentificationDigit());
	}


	/**
	 * Submits the vehicle registration mark request to server.
	 */
	private void submitVehicleData() {

		// Re-reads all three widgets first, so the state matches the current text even for a field
		// that never lost focus.
		validateAllFields();

		if ( vehicleMark.isValid() ) {
			try {
				// A JSONException from buildRequest or the RuntimeException thrown by
				// startRegistrationRequest both end in the toast below; the request is not
				// retried.
				startRegistrationRequest(buildRequest());
			} catch (Exception e) {
				// Meldung dass die Anfrage nicht erstellt wurde
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.vehicle_registration_mark_create_request), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starts a vehicle registration request.
	 *
	 * @throws RuntimeException if the request could not be started
	 */
	protected void startRegistrationRequest( final VehicleRegistrationRequest request ) {

		try {

			// The server's answer is handled by this listener, which receives the activity and the
			// request.
			VehicleRegistrationListener  listener = new VehicleRegistrationListener(this, request);

			// The URI and progress message come from string resources; execute sends the request
			// through the built task.
			new RequestTaskBuilder.Builder<>(this)
					.setUri(getResources().getString(R.string.uri_car_license_plate_registration))
					.setListener(listener)
					.setProgressMessage(getResources().getString(R.string.vehicle_registration_mark_initiating))
					.build()
					.execute(request);

		} catch (Exception e) {
			Logger.error(VehicleRegistrationMarkActivity.class.getSimpleName(), e.getMessage(),e);
			// Rethrown after logging so that the caller's catch in submitVehicleData shows the
			// failure toast.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds client registration request for vehicle plate registration.
	 *
	 * @throws JSONException if JSON creation failed
	 */
	protected VehicleRegistrationRequest buildRequest() throws JSONException {

		// The current account is used without a null check; its user id and token go into the
		// request beside the three mark parts.
		UserAccount account = AccountManager.getInstance().getCurrentAccount(getApplicationContext());
		return new VehicleRegistrationRequest.Builder()
				                                                          .setUserId(account.getUserId())
				                                                          .setToken(account.getToken())
				                                                          .setDistinctionIndicator(vehicleMark.getDistinctionIndicator())                     // Distinction Indicator (Unterscheidungszeichen)
				                                                          .setIdentificationDigit(vehicleMark.getIdentificationDigit())                       // Identification Digit
				                                                          .setIdentificationDigitCharacters(vehicleMark.getIdentificationDigitCharacters())   // Identification Digit Characters
				                                                          .build();
	}

   	/*
   	 * (non-Javadoc)
   	 * @see de.weltalor.umd.activity.util.MessageHandler#handleMessage(android.view.View, android.os.Message)
   	 */
   	@Override public void handleMessage(View toastView, Message message) {

   		// Every message shows the connected dialog; toastView and message are not read.
   		showConnectedDialog();
   	}

	/* (non-Javadoc)
	 * @see de.weltalor.umd.activity.AbstractUmdActivity#shouldShowTitle()
	 */
	@Override protected boolean shouldShowTitle() {
		// Hides the title for this screen.
		return false;
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		EventBus.getInstance().unregister(loader);
	}
}
