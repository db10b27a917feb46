package de.weltalor.umd.activity.register.guest;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.db.dao.UserAccountDao;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.net.request.GuestUserDeletionRequest;
import de.weltalor.umd.net.task.GuestUserDeletionListener;
import de.weltalor.umd.net.task.RequestTaskBuilder;
import de.weltalor.umd.vo.UserAccountDataVO;

import org.json.JSONException;

/**
 * <code>
 * Returns dialog to delete a given guest user.
 *
 * The information part of the activity changes its content dependent on which display way is requested by caller:
 * whether the owner deletes a guest user or the guest user deletes himself.
 * </code>
 */
public class GuestUserDeletionActivity extends AbstractUmdActivity implements View.OnClickListener {

	private UserAccountDataVO userAccount;
	/**
	 * Set to true only by showQuestion for a layout other than 1. It marks the deletion request as
	 * self-deletion.
	 */
	private boolean           iAmGuestUser;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {

		// Initialize defaults
		iAmGuestUser = false;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.guest_user_deletion);

		// A missing extra gives -1. A null result is handled in initActionBar.
		this.userAccount = UserAccountDao.findById(getApplicationContext(), getIntent().getIntExtra("UserAccountId", -1));

		initActionBar(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see de.weltalor.umd.activity.AbstractUmdActivity#initActionBar(android.os.Bundle)
	 */
	@Override protected void initActionBar(Bundle savedInstanceState) {

		super.initActionBar(savedInstanceState);

		// --- Layout 1: owner deletes a guest user
		final int layout = getIntent().getIntExtra("guestUserLayout", 1);

		// Without an account only an error text is shown, and no click listener is registered, so
		// deletion cannot start.
		if (userAccount != null) { // --- Guest user is given

			showQuestion(layout, userAccount);
			showInformation(layout, userAccount);

			setClickListenerById(R.id.initiate_guest_user_deletion, this);
		} else {
			((TextView)findViewById(R.id.guest_user_deletion_question)).setText(getResources().getString(R.string.guest_user_deletion_unknown_initiation_error));
		}
	}

	/**
	 * Shows the deletion question for the given layout.
	 */
	private final void showQuestion( final int layout, final UserAccountDataVO account ) {

		final TextView question = (TextView)findViewById(R.id.guest_user_deletion_question);

		if (1 == layout) {
			// Layout 1 fills in the alias and the registration mark. Other layouts fill in only
			// the mark.
			question.setText(String.format(getResources().getString(R.string.guest_user_deletion_question), account.getAlias(), account.getVehicleRegistrationMark()));
		} else {
			question.setText(String.format(getResources().getString(R.string.guest_user_i_am_guest_user_deletion_question), account.getVehicleRegistrationMark()));
			this.iAmGuestUser = true;
		}
	}

	/**
	 * Shows the deletion information for the given layout.
	 */
	private final void showInformation( final int layout, final UserAccountDataVO account ) {

		final TextView information = (TextView)findViewById(R.id.guest_user_deletion_information);

		information.setText(String.format(getResources().getString((1 == layout) ? R.string.guest_user_deletion_information
                                                                  : R.string.guest_user_i_am_guest_user_deletion_information),
				                account.getVehicleRegistrationMark()));
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override public void onClick(final View aView) {

		if ((aView != null) && (aView.getId() == R.id.initiate_guest_user_deletion) ) {
			initiateDeletion();
		}
	}

	/**
	 * Get current account data and start deletion.
	 */
	private final void initiateDeletion() {
		try {
			// Any failure while building or starting the request ends in a toast.
			startDeletionRequest(buildRequest());
		} catch (Exception e) {
			// Meldung dass die Anfrage nicht erstellt wurde
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.guest_user_deletion_create_request), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the guest user deletion request.
	 *
	 * @throws JSONException if JSON creation failed
	 */
	protected GuestUserDeletionRequest buildRequest() throws JSONException {

		// The request uses the parent account's credentials when the guest has a parent account.
		// Otherwise it uses the account found by account id, with -1 when that id is missing.
		final UserAccount  account = userAccount.getParentAccountId() != null ? UserAccountDao.findById(getApplicationContext(), userAccount.getParentAccountId().intValue())
				                                                        : AccountManager.getInstance().getAccountById(getApplicationContext(),
				                                                        		                 userAccount.getAccountId() != null ? userAccount.getAccountId().intValue() : -1);

		// Server data is loaded for this account so that the user id and token come from the
		// server account.
		final UserAccount  serverAccount = new AccountRepository(getApplicationContext()).loadServerAccount(account);

		return new GuestUserDeletionRequest.Builder()
				                                                       .setUserId(serverAccount.getUserId())
				                                                       .setToken(serverAccount.getToken())
				                                                       .setGuestUserId(userAccount.getUserId())
						                                               .build();
	}

	/**
	 * Starts the guest user deletion request.
	 */
	protected void startDeletionRequest( final GuestUserDeletionRequest request ) {

		try {

			GuestUserDeletionListener  listener = new GuestUserDeletionListener(this, userAccount);

			if (iAmGuestUser) {
				// Tells the listener the guest deleted himself, not that the owner deleted him.
				listener.setSelfDeletion(true);
			}

			// Resolve URI
			new RequestTaskBuilder.Builder<>(this)
					.setUri(getResources().getString(R.string.uri_guest_user_deletion))
					.setListener(listener)
					.setProgressMessage(getResources().getString(R.string.guest_user_deletion_initiating))
					.build()
					.execute(request);

		} catch (Exception e) {
			Logger.error(GuestUserDeletionActivity.class.getSimpleName(), e.getMessage(),e);
			// Logs the failure, then rethrows it unchecked so initiateDeletion can show its toast.
			throw new RuntimeException(e);
		}
	}

}
