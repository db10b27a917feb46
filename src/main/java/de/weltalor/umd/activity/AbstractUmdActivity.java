/*
 * Base activity that reports resume and pause to UmdApplication and configures the support action
 * bar through the overridable hooks useActionBar and shouldShowTitle. It also offers helpers for
 * binding views, hiding the keyboard and navigating. Reaching the main screen always goes through
 * createMainIntent and then finishes the current activity. showConnectedDialog ends in that same
 * navigation whether the dialog appears or a toast is shown instead.
 */
package de.weltalor.umd.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.util.UmdApplication;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.navigation.intent.IntentFactory;
import de.velrovan.widget.MaterialEditText;

import java.util.Map;

public abstract class AbstractUmdActivity extends ActionBarActivity {
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause, so every resume a subclass goes through is
        // matched by a reported pause.
        UmdApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmdApplication.activityPaused();
    }

    protected void showConnectedDialog() {
        Resources resources = getResources();
        String dialogMessage = resources.getString(R.string.account_data_registration_sensor_connected);
        // The message is resolved before the try so the toast fallback can reuse it.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(dialogMessage);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the OK button navigates; dismissing the dialog any other way leaves the
                    // user on this screen.
                    openMainActivity();
                }
            });

            builder.create().show();
        } catch (Exception e) {
            // Dialog could not be shown, fall back to a toast
            Toast.makeText(getApplicationContext(), dialogMessage, Toast.LENGTH_LONG).show();
            // Navigation still happens in the fallback, so the user leaves this screen whether or
            // not the dialog could be shown.
            openMainActivity();
        }
    }

    /**
     * Call this after the layout is set; if there is no support action bar, nothing is configured.
     */
    protected void initActionBar(Bundle savedInstanceState) {
        configureActionBar();
    }

    private void configureActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar == null)
            return;

        // Subclasses returning false from useActionBar get the bar hidden instead of configured.
        if(useActionBar())
            applyActionBarSettings(actionBar);
        else
            actionBar.hide();
    }

    protected void applyActionBarSettings(android.support.v7.app.ActionBar actionBar) {
        if(actionBar == null)
            return;

        actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(shouldShowTitle());
        actionBar.setHomeButtonEnabled(true);
    }

    protected final MaterialEditText findEditText(int editTextId, View.OnFocusChangeListener onFocusChangeListener) {
        // The id must name a MaterialEditText in the current layout; any other view type throws
        // ClassCastException, and a missing id fails with NullPointerException on the next line.
        MaterialEditText editText = (MaterialEditText)findViewById(editTextId);
        editText.setOnFocusChangeListener(onFocusChangeListener);
        return editText;
    }

    protected final void setClickListenerById(int viewId, View.OnClickListener clickListener) {
        // A missing view id makes findViewById return null, so the listener call throws.
        View view = findViewById(viewId);
        view.setOnClickListener(clickListener);
    }

    protected boolean openMainActivity() {
        Intent intent = createMainIntent();
        startActivity(intent);
        // Finishing after the start removes this activity from the back stack, so pressing back
        // does not return here.
        finish();
        return true;
    }

    protected Intent createMainIntent() {
        Context ctx = getApplicationContext();
        Intent intent = IntentFactory.create(ctx, ActivityTarget.MAIN_ACTIVTY);
        // setFlags replaces any flags the factory set. NEW_TASK is needed because the intent is
        // started from an activity, and SINGLE_TOP reuses a main activity already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public boolean startActivityWithExtras(Context ctx, ActivityTarget activityTarget, Map<String, Parcelable> extras) {
        // Returns false without starting anything when the context or target is null; otherwise it
        // returns true once startActivity has been called.
        if(ctx == null || activityTarget == null)
            return false;

        Intent intent = IntentFactory.create(ctx, activityTarget);
        // REORDER_TO_FRONT moves an existing instance of the target to the front instead of
        // stacking a new one; NEW_TASK allows a non-activity context.
        int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        intent.addFlags(flag);

        if(extras != null) {
            for(Map.Entry<String, Parcelable> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }

        ctx.startActivity(intent);
        return true;
    }

    /**
     * Hides the soft keyboard.
     */
    protected void collapseSoftKeys() {
        View focus = getCurrentFocus();
        // With no focused view there is no window token, so the keyboard is left as is.
        if (focus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Both hooks default to true: the bar is shown with its title.
     */
    protected boolean useActionBar() {
        return true;
    }

    protected boolean shouldShowTitle() {
        return true;
    }
}
