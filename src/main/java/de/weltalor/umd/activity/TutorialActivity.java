/*
 * Shows the tutorial layout with the shared action bar. Its options menu adds no items, and any
 * selected item navigates up to the parent activity within the same task.
 */
package de.weltalor.umd.activity;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import de.weltalor.umd.R;

public class TutorialActivity extends AbstractUmdActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tutorial);
		initActionBar(savedInstanceState);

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
