/*
 * Shows a waiting screen while the sensor connects, then moves to flashing, to server registration
 * or to the error screen, depending on events handed to handleMessage. The progress overlay is
 * registered for five event types in onCreate and unregistered when the screen proceeds or is
 * destroyed. The fields destroyed, searching, pendingBundle and errorBuffer are shared between the
 * event handler and the lifecycle callbacks. An acknowledgement that arrives while the app is in
 * the background is kept in pendingBundle and replayed in onResume. Information events build up
 * the text handed to the error screen, and a TimeoutThread runs from onCreate until onDestroy
 * interrupts it.
 */
package de.weltalor.umd.activity.register.sensor;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.sensor.SensorAccessory;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.activity.data.SensorDataChecker;
import de.weltalor.umd.activity.util.LoadingOverlay;
import de.weltalor.umd.activity.util.MessageHandler;
import de.weltalor.umd.activity.util.UmdApplication;
import de.weltalor.umd.common.AccountType;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.common.TimeoutThread;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.errors.ErrorMessages;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.navigation.intent.IntentFactory;
import de.weltalor.umd.vo.SensorDataVO;

/**
 * Activity that waits for the connection to the sensor.
 */
public class AwaitingSensorConnectionActivity extends AbstractUmdActivity implements MessageHandler {

    /**
     * Set in onDestroy; once true, a late acknowledgement or error only disconnects the sensor
     * instead of navigating away from a dead screen.
     */
    private boolean destroyed = false;
    /**
     * Becomes true when a device search starts and is reset only in launchErrorScreen after
     * navigating; while true, a finished search without a live connection, or a resume without a
     * stored acknowledgement, opens the error screen.
     */
    private boolean searching = false;
    private StringBuilder errorBuffer;
    /**
     * Holds the last non-blank name shown and is the fallback for blank names in
     * updateAccessoryText; it is set to null when a search starts or finishes, so later blank
     * names show the search text.
     */
    private String accessoryName = "";
    private TimeoutThread timeoutThread;
    private TextView statusText;
    /**
     * Static, so the overlay of an earlier instance is handed back to attach in the next onCreate.
     */
    private static LoadingOverlay progressOverlay;
    /**
     * Holds acknowledgement data received while the app was in the background until onResume
     * forwards it.
     */
    private Bundle pendingBundle;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensor_registration_awaiting_sensor_connection);
        progressOverlay = LoadingOverlay.attach(this, findViewById(android.R.id.content), progressOverlay)
                .setActive(true);
        EventBus.getInstance().register(progressOverlay, EventType.SENSOR_CONNECTION_ACK,
                EventType.SENSOR_INFORMATION,EventType.SENSOR_START_FIND_CONNECTABLE_DEVICE,EventType.TRYING_TO_CONNECT_TO_ACCESSORY, EventType.SENSOR_FINISHED_FIND_CONNECTABLE_DEVICE);
        initActionBar(savedInstanceState);
        errorBuffer = new StringBuilder();

        // Must be created here, because onDestroy interrupts it without a null check.
        timeoutThread = new TimeoutThread(this, 5, 10000);
        timeoutThread.start();
    }

    @Override
    protected void initActionBar(final Bundle savedInstanceState) {
        super.initActionBar(savedInstanceState);
        statusText = (TextView) findViewById(R.id.awaiting_sensor_connection);
        // With a null or blank name and the initial empty accessoryName, the fallback is still
        // blank, so the search text is shown.
        updateAccessoryText(SensorManager.getInstance().getAccessoryName());
        setUpProgress();
        // guest users get an additional connection hint
        final UserAccount account = AccountRepository.getActiveAccount(getApplicationContext());
        // With no active account the hint keeps its layout visibility.
        if (account != null && account.getAccountType() == AccountType.GUEST) {
            TextView guestUsrFaq = (TextView) findViewById(R.id.guest_user_connect_info);
            if (guestUsrFaq != null)
                guestUsrFaq.setVisibility(View.VISIBLE);
        }
    }

    private void setUpProgress() {
        // A missing progress bar or drawable throws, which is only logged, and the default colour
        // stays.
        try {
            ProgressBar connectionProgressBar = (ProgressBar) findViewById(R.id.awaiting_sensor_connection_progressbar);
            connectionProgressBar.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(R.color.progressbar_progress_color), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            Logger.error("AwaitingSensorConnectionActivity", e.getMessage());
        }
    }

    @Override
    public void handleMessage(View view, Message msg) {
        // Messages whose obj is not an EventMessage are ignored.
        if (msg != null && msg.obj != null && msg.obj instanceof EventMessage) {
            EventMessage eventMsg = (EventMessage) msg.obj;
            Bundle bundle = msg.getData();
            if (eventMsg.getType() == EventType.SENSOR_CONNECTION_ACK) {
                // A missing returnCode reads as -1, so only acknowledgements carrying a code of 0
                // or more are acted on.
                if (bundle != null && bundle.getInt("returnCode", -1) > -1) {
                    handleConnectionAck(msg);
                }
            } else if (eventMsg.getType() == EventType.SENSOR_INFORMATION) {
                appendErrorMessage(bundle);
            } else if (eventMsg.getType() == EventType.SENSOR_START_FIND_CONNECTABLE_DEVICE){
                accessoryName = null;
                searching=true;
            } else if (eventMsg.getType() == EventType.SENSOR_FINISHED_FIND_CONNECTABLE_DEVICE) {
                SensorAccessory connectedAccessory=SensorManager.getInstance()!=null?SensorManager.getInstance()
                        .getAccessory():null;
                // This reduces to: no accessory, no connection, or a connection that is not
                // connected, and it applies only after a search was seen to start. Example: the
                // search started and the accessory has a connection whose isConnected is false, so
                // the error screen opens.
                if(searching && (connectedAccessory==null || connectedAccessory.getConnection()==null 
                		|| (connectedAccessory != null && connectedAccessory.getConnection() != null && !connectedAccessory
                		.getConnection().isConnected()))){
                launchErrorScreen();
            }
           // Cleared whatever the outcome, so blank names that arrive later show the search text
           // rather than an old name.
           accessoryName = null;
            }		
            else if (eventMsg.getType() == EventType.TRYING_TO_CONNECT_TO_ACCESSORY) {
                showAccessoryFromBundle(msg.getData());
            } else {
                Logger.info(AwaitingSensorConnectionActivity.class.getSimpleName(), String.format(
                        "Unexpected UI notification state update while waiting for the sensor connection: %s",
                        eventMsg.getType()));
            }
        }
    }

    private void showAccessoryFromBundle(Bundle bundle) {
        if (bundle != null && bundle.containsKey("AccessoryName")) {
            try {
                updateAccessoryText(bundle.getString("AccessoryName"));
            } catch (Exception e) {
                Logger.error(AwaitingSensorConnectionActivity.class.getSimpleName(), e.getMessage());
            }
        }
    }

    protected void updateAccessoryText(String accessoryNameFromActivity) {
        // Example: input "  " with stored accessoryName "X" shows X; input null with stored ""
        // stays blank and falls to the search text.
        if ((accessoryNameFromActivity == null || accessoryNameFromActivity.trim().isEmpty()) && accessoryName != null) {
            accessoryNameFromActivity = accessoryName;
        }
        if (accessoryNameFromActivity != null && !accessoryNameFromActivity.trim().isEmpty()) {
            final String status = String.format(getString(R.string.sensor_registration_awaiting_sensor_connection),
                    accessoryNameFromActivity);
            // statusText is assigned in initActionBar, so this method must not run before it.
            statusText.setText(status);
            // Stored so that a later blank name keeps showing this one.
            accessoryName = accessoryNameFromActivity;
        } else {
            statusText.setText(getString(R.string.sensor_registration_awaiting_sensor_connection_accessory_search));
        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // proceedToNextScreen ignores a null bundle, so this branch only moves on when an ack was
        // stored while in the background. A search seen to start that brought no ack shows the error.
        if (!searching || pendingBundle != null){
            proceedToNextScreen(pendingBundle);
        } else {
            launchErrorScreen();
        }
    }

    private void handleConnectionAck(Message msg) {
        if (destroyed) {
            SensorManager.getInstance().disconnect();
        } else if (UmdApplication.isInForeground()) {
            proceedToNextScreen(msg.getData());
        } else {
            // Not forwarded now; onResume finds it and proceeds.
            pendingBundle = msg.getData();
        }

    }

    private void launchErrorScreen() {
        // When the screen is neither destroyed nor in the foreground nothing happens here;
        // onResume then sees searching still true and no pending bundle, and calls this again.
        if (destroyed) {
            SensorManager.getInstance().disconnect();
        } else if (UmdApplication.isInForeground()) {
            SensorManager.getInstance().disconnect();
            Intent intent = IntentFactory.create(getApplicationContext(),
                    ActivityTarget.SENSOR_REGISTRATION_AWAITING_CONNECTION_ERROR);
            // The extra is added only when at least one information message was collected.
            if (errorBuffer != null && errorBuffer.toString() != null && !errorBuffer.toString().isEmpty())
                intent.putExtra("AccessoryConnectionError", errorBuffer.toString());
            startActivity(intent);
            finish();
            // Reset after navigating so the searching checks no longer fire for this instance.
            searching = false;
        }
    }

    private void proceedToNextScreen(Bundle bundle) {
        if (bundle != null) {
            // Without the SensorData key, null is passed to needsFlashing as it stands.
            SensorDataVO sensorData = bundle.containsKey("SensorData") ? bundle
                    .getParcelable("SensorData") : null;
            Intent intent;
            if (SensorDataChecker.needsFlashing(getApplicationContext(), sensorData)) {
                intent = IntentFactory.create(getApplicationContext(),
                        ActivityTarget.SENSOR_FLASHING);
                intent.putExtra("IsRegistrationMode", true);
            } else {
                intent = IntentFactory.create(getApplicationContext(),
                        ActivityTarget.SENSOR_REGISTRATION_REGISTER_AT_SERVER);
            }
            // The whole acknowledgement bundle, including returnCode and SensorData, goes on to
            // the next screen.
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            // Stops event delivery to this screen once it has handed over.
            EventBus.getInstance().unregister(progressOverlay);
        }
    }

    private void appendErrorMessage(Bundle info) {
        String errorMessage = ErrorMessages.format(getApplicationContext(), info);
        // A null formatted message adds nothing to the buffer or the view.
        if (errorMessage != null) {
            if (errorBuffer.toString().isEmpty()) {
                errorBuffer.append(errorMessage);
            } else {
                // The buffer keeps the oldest message first and the view puts the newest first.
                // Example: messages A then B give the buffer "A\n\nB" and the view "B\n\nA".
                errorBuffer.append("\n\n").append(errorMessage);
            }
            TextView errorView = (TextView) findViewById(R.id.sensor_error_message);
            View errorMessageContainer = findViewById(R.id.error_message_container);
            if (errorMessageContainer != null && errorView != null) {
                CharSequence text = errorView.getText();
                String textStr = (text != null && text.length() > 0) ? errorMessage + "\n\n" + text : errorMessage;
                errorMessageContainer.setVisibility(View.VISIBLE);
                errorView.setText(textStr);
            }
        }
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        EventBus.getInstance().unregister(progressOverlay);
        try {
            // Any exception from the interrupt is only logged at info level.
            timeoutThread.interrupt();
        } catch (Exception ex) {
            Logger.info(AwaitingSensorConnectionActivity.class.getSimpleName(), ex.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Disconnects before leaving, so no connection outlives the registration flow.
        SensorManager.getInstance().disconnect();
        return openMainActivity();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // disconnect from the sensor
            SensorManager.getInstance().disconnect();
            openMainActivity();
        }
        // The key event still goes to the superclass after navigating to the main activity.
        return super.onKeyDown(keyCode, event);
    }

}
