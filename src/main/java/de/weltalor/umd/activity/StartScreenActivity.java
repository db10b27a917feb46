/*
 * Shows the start screen, where one button leads to account data registration. Choosing it, or
 * pressing back, finishes this activity.
 */
package de.weltalor.umd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.util.ActivityHelper;
import de.weltalor.umd.activity.util.ActivityNavigator;
import de.weltalor.umd.navigation.target.ActivityTarget;

/**
 * Activity for the start screen.
 *
 */
public class StartScreenActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// the class keeps its readable name only in builds that are not obfuscated
	if ("de.weltalor.umd.activity.util.ActivityHelper".equals(ActivityHelper.class.getName())) {

	    Toast.makeText(getApplicationContext(), "Code not obfuscated! Don't use it as a release version!",
		    Toast.LENGTH_LONG).show();

	}

	setContentView(R.layout.start_screen);
	bindClickListeners(savedInstanceState);
    }

    /**
     * Protected, so a subclass can override it to bind more views; the saved state is passed
     * through but not used here.
     */
    protected void bindClickListeners(Bundle savedInstanceState) {
	findViewById(R.id.startRegistration).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
	if (v == null) {
	    return;
	}

	// Only the registration button reacts; clicks from any other view fall through to the empty
	// default.
	switch (v.getId()) {

	    case R.id.startRegistration:

		openRegistration();
		break;

	    default:
		break;
	}

    }

    /**
     * Opens the registration of account data.
     */
    private void openRegistration() {
	ActivityNavigator.open(this, ActivityTarget.ACCOUNT_DATA_REGISTRATION);
	// Finishing after navigating keeps the start screen out of the back stack, so back from
	// registration does not return here.
	finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back closes the screen directly and reports the key as handled.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    finish();
	    return true;
	}

	// Other keys still get the default handling, but false is returned whatever that handling
	// decides.
	super.onKeyDown(keyCode, event);
	return false;
    }

}
