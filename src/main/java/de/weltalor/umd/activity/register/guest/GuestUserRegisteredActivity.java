/*
 * Shows the result of a guest user registration. Alias, registration mark, account id and
 * activation code come from the intent extras into a GuestUserInfo; the title and content texts of
 * the layout serve as format templates filled with them, and the account id and activation code
 * appear in disabled text fields. The finish button and the back key both open the main activity.
 */
package de.weltalor.umd.activity.register.guest;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.activity.data.GuestUserInfo;

/**
 * Returns message after a guest user was registered.
 */
public class GuestUserRegisteredActivity extends AbstractUmdActivity implements View.OnClickListener {

	private GuestUserInfo  guestUserData;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.guest_user_registered);

		// --- Get intent parameters
		final Bundle  extras = this.getIntent().getExtras();

		// Every extra is read as a string, UserAccountId included, and a missing key gives null;
		// extras is used without a null check, so the starting intent must carry extras.
		this.guestUserData = new GuestUserInfo(extras.getString("GuestUserAlias"),         extras.getString("VehicleRegistrationMark"),
				                               extras.getString("UserAccountId"),          extras.getString("ActivationCode"));

		initActionBar(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see de.weltalor.umd.activity.AbstractUmdActivity#initActionBar(android.os.Bundle)
	 */
	@Override protected void initActionBar(Bundle savedInstanceState) {

		super.initActionBar(savedInstanceState);

		// --- Setup screen content
		setClickListenerById(R.id.finish_guest_user_registration, this);

		final TextView  title = (TextView)findViewById(R.id.created_guest_user_title);
		final TextView  content = (TextView)findViewById(R.id.created_guest_user_content);

		final EditText  accountField = (EditText)findViewById(R.id.guest_user_account);
		// The fields are disabled so the account id and activation code are shown but cannot be
		// edited.
		accountField.setEnabled(false);
		final EditText  activationCodeField = (EditText)findViewById(R.id.guest_user_activation_code);
		activationCodeField.setEnabled(false);

		// The title template takes the alias first and then the registration mark; the content
		// template takes only the alias.
		final String  titleText = String.format(title.getText().toString(), guestUserData.getAlias(),
				                                                guestUserData.getVehicleRegistrationMark());
		final String  contentText = String.format(content.getText().toString(), guestUserData.getAlias());

		title.setText(titleText);
		content.setText(contentText);

		accountField.setText(guestUserData.getUserAccountId());
		activationCodeField.setText(guestUserData.getActivationCode());
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override public void onClick(final View aView) {

		if ((aView != null) && (aView.getId() == R.id.finish_guest_user_registration) ) {
			finishRegistration();
		}
	}

	/**
	 * Finishes the registration screen.
	 */
	private void finishRegistration() {
		closeScreen();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// After opening the main activity the key is still passed to super, so the default
			// back handling follows.
			closeScreen();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns to the main activity.
	 */
	private final void closeScreen() {
		openMainActivity();
	}

	/* (non-Javadoc)
	 * @see de.weltalor.umd.activity.AbstractUmdActivity#shouldShowTitle()
	 */
	@Override protected boolean shouldShowTitle() {
		return false;
	}
}
