package de.weltalor.umd.activity.register.guest;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.activity.data.GuestRegistrationData;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.db.dao.UserAccountDao;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.net.request.GuestUserRegistrationRequest;
import de.weltalor.umd.net.task.GuestUserRegistrationListener;
import de.weltalor.umd.net.task.RequestTaskBuilder;
import de.weltalor.umd.vo.UserAccountDataVO;
import de.velrovan.widget.MaterialEditText;

import org.json.JSONException;

/**
 * <code>
 * Returns data for registration of a guest user.
 * </code>
 */
public class GuestUserRegistrationActivity extends AbstractUmdActivity implements View.OnClickListener, View.OnFocusChangeListener {

	private MaterialEditText   aliasField;
	private GuestRegistrationData registrationData;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.guest_user_registration);

		// Initialize alias validation data
		this.registrationData = new GuestRegistrationData(getIntent().getExtras() != null ? getIntent().getExtras().getInt("UserAccountId", -1) : -1);

		initActionBar(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see de.weltalor.umd.activity.AbstractUmdActivity#initActionBar(android.os.Bundle)
	 */
	@Override protected void initActionBar(Bundle savedInstanceState) {

		super.initActionBar(savedInstanceState);

		// --- Setup input field
		this.aliasField = this.findEditText(R.id.guest_user_alias_field, this);

		setClickListenerById(R.id.register_guest_user, this);

		showCreateAliasHint();
	}

	/**
	 * Pick stored account id from activity parameters. Append account specific data to
	 * alias creation hint.
	 */
	private void showCreateAliasHint() {

		// The account may be null. The registration data then holds null, and the hint text stays
		// unformatted.
		final UserAccountDataVO  account  = UserAccountDao.findById(getApplicationContext(), registrationData.getAccountId());

		// --- Update registration helper
		registrationData.setAccount(account);

		if (account != null) {
			// --- Show current user for which an alias is requested
			final TextView  aliasHint = (TextView)findViewById(R.id.create_alias_for);
			aliasHint.setText(String.format(aliasHint.getText().toString(), account.getVehicleRegistrationMark()));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	@Override public void onFocusChange(final View aView, final boolean hasFocus) {

		// The alias is validated only when the field loses focus.
		if ((aView != null) && (!hasFocus)) {

			if ( aView.getId() == R.id.guest_user_alias ) {
				updateAlias(R.id.guest_user_alias, aliasField.getText().toString());
			}
		}
	}

	/**
	 * Updates input field.
	 *
	 * @param  id valid field id.
	 * @param  value field value
	 */
	private void updateAlias( final int id, final Object value ) {

		if ( id == R.id.guest_user_alias ) {
			validateAlias(value != null ? value.toString() : "");
		}
	}

	/**
	 * Validates the given alias: it must not be empty and must not exist already.
	 *
	 * @param      alias valid string content with possible user alias
	 */
	private final void validateAlias( final String alias ) {

		// --- Update registration helper
		registrationData.setAlias(alias, getApplicationContext());

		// An empty alias gets the missing-alias error. A non-empty alias replaces that with the
		// availability result, which names the alias and the owner's registration mark.
		aliasField.setError(registrationData.hasAlias() ? null : String.format(getResources().getString(R.string.guest_user_registration_missing_alias), alias));
		if (registrationData.hasAlias()) {
			// --- Alias is not empty, validation applicable
			aliasField.setError(registrationData.isAliasAvailable() ? null : String.format(getResources().getString(R.string.guest_user_registration_alias_exists_already),
					                                                        registrationData.getAlias(), registrationData.getAccount().getVehicleRegistrationMark()));
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override public void onClick(final View aView) {

		if ((aView != null) && (R.id.register_guest_user == aView.getId()) ) {
			submitRegistration();
		}
	}

	/**
	 * Validates the current alias input.
	 */
	private final void updateAliasFromInput( ) {
		updateAlias(R.id.guest_user_alias, aliasField.getText().toString());
	}

	/**
	 * Validates the alias input and initiates the guest user registration.
	 */
	private final void submitRegistration() {

		// Validates again before sending, because the alias field may still have focus and its
		// focus-loss check has not run.
		updateAliasFromInput();

		// With invalid data nothing is sent, and the error text on the field remains.
		if ( registrationData.isValid() ) {
			try {
				startRegistrationRequest(buildRequest());
			} catch (Exception e) {
				// Meldung dass die Anfrage nicht erstellt wurde
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.guest_user_registration_create_request), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Builds the guest user registration request.
	 *
	 * @throws JSONException if JSON creation failed
	 */
	protected GuestUserRegistrationRequest buildRequest() throws JSONException {

		// The request authenticates with the account that owns the guest user.
		final UserAccount        account = AccountManager.getInstance().getAccountFor(getApplicationContext(), registrationData.getAccount());

		return new GuestUserRegistrationRequest.Builder()
				                                                                    .setUserId(account.getUserId())
				                                                                    .setToken(account.getToken())
				                                                                    .setAlias(registrationData.getAlias())
						                                                            .build();
	}

	/**
	 * Starts the guest user registration request.
	 */
	protected void startRegistrationRequest( final GuestUserRegistrationRequest request ) {

		try {

			// The listener receives the request and the owning account.
			GuestUserRegistrationListener  listener = new GuestUserRegistrationListener(this, request, registrationData.getAccount());

			// Resolve URI
			new RequestTaskBuilder.Builder<>(this)
					.setUri(getResources().getString(R.string.uri_guest_user_registration))
					.setListener(listener)
					.setProgressMessage(getResources().getString(R.string.guest_user_registration_initiating))
					.build()
					.execute(request);

		} catch (Exception e) {
			// Logs the failure, then rethrows it unchecked so submitRegistration can show its
			// toast.
			Logger.error("GuestUserAliasActivity", e.getMessage(),e);
			throw new RuntimeException(e);
		}
	}

}
