/*
 * Shows the terms of use. After the layout is set, initActionBar fills the use_terms_legal view
 * with the registration use-terms description text through DialogUtil. The menu adds no items, and
 * any selected item navigates up within the same task.
 */
package de.weltalor.umd.activity;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.util.DialogUtil;

public class UseTermsActivity extends AbstractUmdActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.use_terms);
		// Must follow setContentView, since the override writes into a view of this layout.
		initActionBar(savedInstanceState);
	}



	@Override
	protected void initActionBar(Bundle savedInstanceState) {
		super.initActionBar(savedInstanceState);
		DialogUtil.setContentText(this, R.id.use_terms_legal, R.string.account_data_registration_use_terms_description);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		NavUtils.navigateUpFromSameTask(this);
		return true;
	}

}
