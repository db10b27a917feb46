/*
 * Shown after a failed sensor connection, this screen displays the error text passed in as an
 * extra. On each resume it raises a dialog about a wrongly paired device or airplane mode. Its
 * buttons open the Bluetooth settings, retry the connection or cancel. Retry reopens the waiting
 * screen only when the last EventBus event is SENSOR_DISCONNECTED; otherwise a toast appears.
 * Cancel, the menu and the back key disconnect the sensor and open the main activity.
 */
package de.weltalor.umd.activity.register.sensor;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.accessory.sensor.bluetooth.BluetoothHelper;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.activity.util.ActivityIntents;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.navigation.intent.IntentFactory;

/**
 * Activity that is launched after a failed Sensor connection attempt and shows
 * an error message.
 */
public class AwaitingSensorConnectionErrorActivity extends AbstractUmdActivity implements View.OnClickListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensor_registration_awaiting_sensor_connection_error);
        initActionBar(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so returning from Bluetooth settings checks again; a wrong
        // paired device takes precedence, and at most one dialog is shown.
        if (BluetoothHelper.isWrongDevicePaired()) {
            DialogUtil.showErrorDialog(this, R.string.sensor_registration_wrong_device_paired);
        } else if (ActivityIntents.isAirplaneModeOn(getApplicationContext())) {
            DialogUtil.showErrorDialog(this, R.string.sensor_registration_flight_mode_activated);
        }

    }

    @Override
    protected void initActionBar(final Bundle savedInstanceState) {
        super.initActionBar(savedInstanceState);
        if (getIntent() != null) {
            // The waiting screen puts this extra in only when it has collected information
            // messages.
            if (getIntent().hasExtra("AccessoryConnectionError")) {
                TextView errorView = (TextView) findViewById(R.id.sensor_error_message);
                View errorMessageContainer = findViewById(R.id.error_message_container);
                if (errorMessageContainer != null && errorView != null) {
                    errorMessageContainer.setVisibility(View.VISIBLE);
                    errorView.setText(getIntent().getStringExtra("AccessoryConnectionError"));
                }
            }
            // In this mode retry is hidden and cancel reads OK, but cancel still disconnects and
            // opens the main activity.
            if (getIntent().getBooleanExtra("FaqSupport", false)) {
                final Button connectionErrorRetryButton = (Button) findViewById(R.id.sensor_registration_connection_error_retry);
                if (connectionErrorRetryButton != null) {
                    connectionErrorRetryButton.setVisibility(View.GONE);
                }
                final Button cancelButton = (Button) findViewById(R.id.sensor_registration_connection_error_cancel);
                if (cancelButton != null) {
                    cancelButton.setText(android.R.string.ok);
                }
            }

        }

        // Listeners are set even on buttons hidden above, which do no harm while gone.
        setClickListenerById(R.id.open_bluetooth_settings_button, this);
        setClickListenerById(R.id.sensor_registration_connection_error_cancel, this);
        setClickListenerById(R.id.sensor_registration_connection_error_retry, this);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            if (view.getId() == R.id.open_bluetooth_settings_button) {
                openBluetoothSettings();
            } else if (view.getId() == R.id.sensor_registration_connection_error_retry) {
                retryConnection();
            } else if (view.getId() == R.id.sensor_registration_connection_error_cancel) {
                cancelConnection();
            }
        }
    }

    private void cancelConnection() {
        // Prevents a second disconnect and navigation when the screen is already finishing.
        if (!isFinishing()) {
            SensorManager.getInstance().disconnect();
            openMainActivity();
        }
    }

    private void retryConnection() {
        // In any other last event the screen stays and a toast explains that registration is
        // temporarily unavailable.
        if (EventType.matches(EventBus.getInstance().getLastEvent(), EventType.SENSOR_DISCONNECTED)) {
            final Intent intent = IntentFactory.create(getApplicationContext(),
                    ActivityTarget.SENSOR_REGISTRATION_AWAITING_CONNECTION);
            startActivity(intent);
            // Posted after the waiting screen is started, so the event comes after its launch has
            // been requested.
            EventBus.getInstance().post(getApplicationContext(), EventType.SENSOR_BLUETOOTH_LINK_ESTABLISHED);
            if (!isFinishing()) {
                finish();
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.register_sensor_temp_disabled), Toast.LENGTH_LONG).show();
        }
    }

    private void openBluetoothSettings() {
        startActivity(ActivityIntents.bluetoothSettingsIntent());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        SensorManager.getInstance().disconnect();
        return openMainActivity();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // disconnect from the sensor
            SensorManager.getInstance().disconnect();
            // navigate to startup
            openMainActivity();
        }
        // The key event still goes to the superclass after navigating to the main activity.
        return super.onKeyDown(keyCode, event);
    }
}
