/*
 * Shows the data security terms: onCreate inflates the layout, then initActionBar runs the base
 * setup and puts the terms description into the legal text view, and any options item navigates
 * up.
 */
package de.weltalor.umd.activity;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.util.DialogUtil;

/**
 * The activity which is responsible for handling data security terms
 */
public class DataSecurityTermsActivity extends AbstractUmdActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        this.setContentView( R.layout.data_security_terms );
        // Called after setContentView, so the legal text view this fills already exists.
        this.initActionBar( savedInstanceState );
    }
    
    /**
     * @see de.weltalor.umd.activity.AbstractUmdActivity#initActionBar(android.os.Bundle)
     */
    @Override
    protected void initActionBar(Bundle bundle) {
        super.initActionBar( bundle );
        DialogUtil.setContentText( this, R.id.datasecurity_terms_legal, R.string.account_data_registration_security_terms_description );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The item's id is not checked, so every selected item navigates up to the parent activity
        // and is reported as handled.
        NavUtils.navigateUpFromSameTask( this );
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        return true;
    }

}
