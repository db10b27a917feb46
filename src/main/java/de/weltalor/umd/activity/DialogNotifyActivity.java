package de.weltalor.umd.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import de.weltalor.umd.common.Logger;

/**
 * Activity showing a dialog with the header and the text given by the intent extras; the OK button closes it.
 */
public class DialogNotifyActivity extends Activity {
    
    /**
     * The dialog showing an alerting message
     */
    private AlertDialog dialog;
    
    /**
     * Configure the activity with the values for showing the message
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        try {
            // Extras are used only when both the intent and its extras exist.
            Bundle extras = this.getIntent() != null && this.getIntent().getExtras() != null ? this.getIntent().getExtras() : null;
            // Take values from extras when given
            String headerText = "";
            String bodyText = "";
            if ( extras != null ) {
                // A missing key gives empty text, but a key present with a null value passes null
                // to the builder.
                headerText = extras.containsKey("shownNotificationResultHeader") ? extras.getString("shownNotificationResultHeader") : "";
                bodyText = extras.containsKey("shownNotificationResultText") ? extras.getString("shownNotificationResultText") : "";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle( headerText );
            builder.setMessage( bodyText );
            builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick( DialogInterface dialogInterface, int arg1 ) {
                    // The dialog is dismissed before finish() so its window closes together with
                    // the activity.
                    if ( dialog != null && dialog.isShowing() ) {
                        dialog.dismiss();    
                    }
                    DialogNotifyActivity.this.finish();
                }
            } );
            // Dismissed with the back key, the dialog finishes this screen as OK does.
            builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel( DialogInterface dialogInterface ) {
                    DialogNotifyActivity.this.finish();
                }
            } );
            dialog = builder.create();
            dialog.show();
        }
        catch ( Exception e ) {
            // Any failure here is only logged, and then no dialog is shown.
            Logger.warn( "DialogNotifyActivity", e.getMessage(), e );
        }
    }
    
}
