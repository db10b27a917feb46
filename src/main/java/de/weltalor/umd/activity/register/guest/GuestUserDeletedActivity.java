package de.weltalor.umd.activity.register.guest;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.db.dao.UserAccountDao;
import de.weltalor.umd.data.db.model.UserAccount;

/**
 * Returns confirmation screen after deleting a guest user.
 */
public class GuestUserDeletedActivity extends AbstractUmdActivity implements View.OnClickListener {

	private UserAccount  guestUser;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.guest_user_deleted);

		// A missing extra gives -1. The lookup may return null, and showDeletionHint handles
		// that case.
		guestUser = UserAccountDao.findById(getApplicationContext(), getIntent().getIntExtra("UserAccountId", -1));

		initActionBar(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see de.weltalor.umd.activity.AbstractUmdActivity#initActionBar(android.os.Bundle)
	 */
	@Override protected void initActionBar(Bundle savedInstanceState) {

		super.initActionBar(savedInstanceState);

		// --- Setup deletion hint
		showDeletionHint();
		setClickListenerById(R.id.finish_guest_user_delete, this);
	}

	/**
	 * Shows the deletion hint for the deleted guest user.
	 */
	private void showDeletionHint() {

		final TextView hint = (TextView)findViewById(R.id.guest_user_delete_hint);

		if (hint != null) {

			final String  alias = (guestUser != null)? guestUser.getAlias() : null;

			// An existing user without an alias means the guest deleted himself. Otherwise the
			// owner text is used, and a missing user or alias is filled in as an empty string.
			if ( (guestUser != null) && (guestUser.getAlias() == null) ) {
				// --- Guest user initiated
				hint.setText(getString(R.string.guest_user_deleted_confirmation_by_guest_user));
			} else { // --- Owner initiated
				// --- Update hint text
				hint.setText(String.format(hint.getText().toString(), alias != null ? alias : ""));
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override public void onClick(final View aView) {

		if ((aView != null) && (R.id.finish_guest_user_delete == aView.getId()) ) {
			closeScreen();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// Back does the same as the finish button. super.onKeyDown still runs afterwards.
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
