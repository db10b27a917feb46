/*
 * Runs the app's initialization at launch, hands off to the activity the navigator picks first,
 * and finishes so the splash is not left on the back stack.
 */
package de.weltalor.umd.activity;

import android.app.Activity;
import android.os.Bundle;

import de.weltalor.umd.activity.util.AppInitializer;
import de.weltalor.umd.activity.util.ActivityNavigator;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	AppInitializer.getInstance().initialize(getApplicationContext());
	ActivityNavigator.openInitialActivity(this);
	finish();
    }
}
