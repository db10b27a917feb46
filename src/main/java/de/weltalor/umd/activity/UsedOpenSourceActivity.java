/*
 * Shows license text on a screen. A background AsyncTask gets a string from e.b with the
 * application context and collapses its line breaks with unwrapLines. On the UI thread it puts the
 * string into the google_maps_legal text view. Any options item navigates up within the same task.
 */
package de.weltalor.umd.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.common.e;

import de.weltalor.umd.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsedOpenSourceActivity extends AbstractUmdActivity {

	private LicenseTask licenseTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.used_open_source);
		// Created before initActionBar, because the override starts the task there; an AsyncTask
		// instance can be executed only once, so a second initActionBar call on the same instance
		// throws.
		licenseTask = new LicenseTask(getApplicationContext());
		initActionBar(savedInstanceState);
	}

	@Override
	protected void initActionBar(Bundle savedInstanceState) {
		super.initActionBar(savedInstanceState);

		licenseTask.execute();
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

	/**
	 * Removes each lone newline, one with no newline on either side, so wrapped lines join while
	 * blank-line paragraph breaks stay; for example "a\nb\n\nc" becomes "ab\n\nc". Null is
	 * returned unchanged.
	 */
	protected String unwrapLines(String text) {

		if (text!=null) {
			// entferne alle einfachen Zeilenumbrüche
			Pattern pattern = Pattern.compile("(?<![\n])\n(?![\n])", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(text);
			if (matcher.find()) {
				text = matcher.replaceAll("");
			}

			// entferne doppelte Leerzeichen
			text = text.replaceAll("  ", " ");
		}

		return text;
	}

	/**
	 * Inner class, so it can call unwrapLines and findViewById of the enclosing activity.
	 * licenseText is written in doInBackground and read in onPostExecute, which AsyncTask runs
	 * afterwards on the UI thread.
	 */
	private class LicenseTask extends AsyncTask<Void, Void, Void> {
		private final Context context;
		private String licenseText;

		public LicenseTask(Context context) {
			this.context = context;
		}

	    protected Void loadLicenses(Void... voids) {
	       licenseText = e.b(context);
	       licenseText = unwrapLines(licenseText);
	       return null;
	    }

	   @Override
	   protected Void doInBackground(Void[] voids) {
		   return loadLicenses(voids);
	   }

	   protected void showLicenses(Void voids) {
		   super.onPostExecute(voids);
	       // lade den text auf der gui
		   TextView googlePlayLicenses = (TextView)findViewById(R.id.google_maps_legal);
		   googlePlayLicenses.setText(licenseText);
	   }

	   @Override
	   protected void onPostExecute(Void voids) {
	       showLicenses(voids);
	   }
	}
}
