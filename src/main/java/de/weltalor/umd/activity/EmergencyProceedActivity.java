package de.weltalor.umd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import de.weltalor.umd.R;
import de.weltalor.umd.service.CallMonitoringService;

/**
 * Activity informs the user that the emergency call proceeds.
 */
public class EmergencyProceedActivity extends AbstractUmdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate stops CallMonitoringService, the service AccidentNotificationActivity starts
        // before dialling the emergency number.
        super.onCreate( savedInstanceState );
        this.setContentView( R.layout.emergency_proceed );
        // Prepare and show the main action bar
        this.initActionBar( savedInstanceState );
        // Stop the call monitoring service
        this.stopService( new Intent(this, CallMonitoringService.class) );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Every menu item navigates up to the parent activity.
        NavUtils.navigateUpFromSameTask( this );
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // No items are inflated, but returning true still lets the menu be shown.
        return true;
    }

}
