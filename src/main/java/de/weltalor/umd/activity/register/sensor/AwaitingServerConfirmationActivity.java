package de.weltalor.umd.activity.register.sensor;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.activity.util.ActivityNavigator;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.activity.util.LoadingOverlay;
import de.weltalor.umd.activity.util.MessageHandler;
import de.weltalor.umd.activity.util.PollTimerTask;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.common.VerificationState;
import de.weltalor.umd.env.server.ReminderTask;
import de.weltalor.umd.env.server.ResultMessage;
import de.weltalor.umd.env.server.ResultType;
import de.weltalor.umd.env.server.TestResultSender;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.service.CallMonitoringService;
import de.weltalor.umd.account.AccountRepository;

import java.util.Timer;

/**
 * Waits for the server to confirm the function test result.
 */
public class AwaitingServerConfirmationActivity extends AbstractUmdActivity implements View.OnClickListener,
        MessageHandler {

    /**
     * 0 means no poll has happened yet, which isPollAllowed always accepts.
     */
    private long lastPollNanos = 0;
    /**
     * Static for the same reason as in the connection screen: the previous overlay is passed back
     * into attach.
     */
    private static LoadingOverlay progressOverlay;
    /**
     * Runs the poll and reminder tasks; cancelled when the screen is destroyed.
     */
    private Timer timer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_test_awaiting_server_confirmation);
        initActionBar(savedInstanceState);
        progressOverlay = LoadingOverlay.attach(this, findViewById(android.R.id.content), progressOverlay)
                .setActive(true);
        // Only the foreground finished event is of interest here, and handleMessage reacts only to
        // it.
        EventBus.getInstance().register(progressOverlay, EventType.FUNCTIONAL_TEST_FINISHED_FOREGROUND);
        // The call monitoring service is stopped while this screen is shown.
        stopService(new Intent(this, CallMonitoringService.class));
    }

    /**
     * If the account's verification state is already known, continue to the
     * result activity without displaying the
     * {@link AwaitingServerConfirmationActivity}.
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        final Boolean state = getKnownFunctionTestResult();
        // A known result, true or false, skips waiting and opens the result screen directly.
        if (state != null) {
            openResultScreen(getApplicationContext());
        }
    }

    /**
     * Return the {@link Boolean} for the account's {@link VerificationState}
     * if the state is either VERIFIED/VERIFIED_IN_VALIDATION=true or
     * NOT_VERIFIED/NOT_VERIFIED_IN_VALIDATION=false. By default, returns null
     * in all other cases.
     * 
     * @return Boolean the account's state
     */
    private Boolean getKnownFunctionTestResult() {
        // Returns null for every other state, and also when reading the store throws.
        Boolean functionTestResult = null;
        try {
            final AccountRepository repository = new AccountRepository(getApplicationContext());

            Logger.info("AwaitingServerConfirmationActivity",
                    "function test state: " + repository.getVerificationState());
            if (repository.getVerificationState() == VerificationState.VERIFIED
                    || repository.getVerificationState() == VerificationState.VERIFIED_IN_VALIDATION) {
                functionTestResult = Boolean.TRUE;
            } else if (repository.getVerificationState() == VerificationState.NOT_VERIFIED
                    || repository.getVerificationState() == VerificationState.NOT_VERIFIED_IN_VALIDATION) {
                functionTestResult = Boolean.FALSE;
            }

        } catch (Exception e) {
            Logger.warn("AwaitingServerConfirmationActivity", e.getMessage());
        }
        return functionTestResult;
    }

    @Override
    public void handleMessage(View view, Message msg) {
        // The isFinishing check keeps the result screen from opening twice when onResume has
        // already navigated.
        if (msg != null && msg.obj != null && !isFinishing() && msg.obj instanceof EventMessage) {
            final EventMessage eventMsg = (EventMessage) msg.obj;
            if (eventMsg.getType() == EventType.FUNCTIONAL_TEST_FINISHED_FOREGROUND) {
                openResultScreen(getApplicationContext());
            }
        }
    }

    @Override
    protected void initActionBar(final Bundle savedInstanceState) {
        super.initActionBar(savedInstanceState);

        setUpProgress();

        final TextView pollResultTextView = (TextView) findViewById(R.id.function_test_poll_result);
        // Requires the poll view in the layout. A missing view throws here.
        setClickListenerById(pollResultTextView.getId(), this);

        final PollTimerTask pollTimerTask = new PollTimerTask.Builder(this).setView(pollResultTextView, 0).build();
        final ReminderTask reminderTask = new ReminderTask.Builder(this).setEnabled(true).build();

        timer = new Timer();
        // One-shot tasks with delays in milliseconds: the poll task after 30 s, the reminder after
        // 15 s. A new Timer is created each time initActionBar runs.
        timer.schedule(pollTimerTask, 30 * 1000);
        timer.schedule(reminderTask, 15 * 1000);
    }

    private void setUpProgress() {
        try {
            final ProgressBar connectionProgressBar = (ProgressBar) findViewById(R.id.awaiting_server_response_progressbar);
            connectionProgressBar.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(R.color.progressbar_progress_color), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            Logger.error("AwaitingServerConfirmationActivity", e.getMessage());
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            if (view.getId() == R.id.function_test_poll_result) {
                pollServer();
            }
        }
    }

    /**
     * Check if the server may be polled for the current state. If so, send the
     * function test result or request a poll, depending on the network state.
     * If not, display a Toast message about too many poll retries.
     */
    private void pollServer() {
        // The limit is 30 seconds, and every tap resets the window, including a denied one. For
        // example, taps at 0 s, 20 s and 40 s are allowed, denied, denied, because the 40 s tap is
        // measured from the 20 s tap.
        if (isPollAllowed(lastPollNanos, 30)) {
            // With a network the result is sent directly. Otherwise a poll is requested through
            // TestResultSender with 0L.
            if (DialogUtil.isNetworkAvailable(getApplicationContext())) {
                sendFunctionTestResult();
            } else {
                TestResultSender.getInstance().requestPoll(getApplicationContext(), 0L);
            }

        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.function_test_awaiting_server_notification_too_many_poll_retries),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void sendFunctionTestResult() {
        try {
            // This screen always reports the function test as successful.
            ResultMessage msg = new ResultMessage.Builder().setSuccess(Boolean.TRUE)
                    .setType(ResultType.FUNCTIONAL_TEST_RESULT).build();
            TestResultSender.getInstance().send(getApplicationContext(), msg);
        } catch (Exception e) {
            Logger.error("AwaitingServerConfirmationActivity", e.getMessage());
        }
    }

    /**
     * Launch the result activity in a new task and close this activity.
     */
    private final void openResultScreen(final Context context) {
        // Intent extras are forwarded to the result screen, or null when there is no intent.
        final Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        // NEW_TASK is required because the navigation starts from the application context, not
        // from an activity.
        ActivityNavigator.navigate(getApplicationContext(), ActivityTarget.FUNCTION_TEST_RESULT,
                Intent.FLAG_ACTIVITY_NEW_TASK, extras);
        this.finish();
    }

    /**
     * Check a poll threshold in seconds. The current system time is compared to
     * the last poll time (stored in nanoseconds), and a flag indicates whether
     * polling is allowed.
     * 
     * @param lastPollTime
     *            = 0 if not polled yet, else the time in nanoseconds of the
     *            last poll.
     * @param limit
     *            the time in seconds before polling is allowed.
     * @returns true if the polling threshold (time difference) was exceeded,
     *          otherwise false
     */
    private boolean isPollAllowed(final long lastPollTime, final long limit) {
        // nanoTime is monotonic, so changes to the wall clock do not affect the interval.
        final long currentPollTime = System.nanoTime();
        // Integer division truncates to whole seconds and the comparison is strict. With limit 30,
        // 30.9 s counts as 30 and is denied; 31 s or more is needed.
        final boolean allowed = (lastPollTime == 0) || (limit < (currentPollTime - lastPollTime) / 1000000000);
        lastPollNanos = System.nanoTime();
        return allowed;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every menu item disconnects the sensor and returns to the main screen.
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
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the overlay registered in onCreate and drops the tasks not run yet.
        EventBus.getInstance().unregister(progressOverlay);
        timer.cancel();
    }
}
