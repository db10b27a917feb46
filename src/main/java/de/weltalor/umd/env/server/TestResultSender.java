/*
 * Runs the function test's requests on one daemon background thread. send and requestPoll both
 * wrap a message in a task on the shared executor, so requests run one at a time. When a task
 * runs, it looks up the active account, attaches it to the message, posts the message to its
 * type's address and reads the JSON answer. A decided state from a successful answer is stored and
 * announced; failed requests and unreadable answers are only logged, never retried.
 */
package de.weltalor.umd.env.server;

import android.content.Context;

import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.common.VerificationState;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.net.task.RequestTaskBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the function test's messages to the back end in the background, for the active account.
 * The back end answers the verification state it decided; a decided state is stored in the
 * {@link AccountRepository} and ends the function test (FUNCTIONAL_TEST_FINISHED_FOREGROUND).
 */
public final class TestResultSender {

    private static final String TAG = "TestResultSender";

    private static final TestResultSender INSTANCE = new TestResultSender();

    /**
     * A single daemon thread serves the one instance, so a queued poll never holds the JVM open at
     * exit.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private TestResultSender() {
    }

    public static TestResultSender getInstance() {
        return INSTANCE;
    }

    public void send(Context context, ResultMessage message) {
        // The application context is kept rather than the caller's, because the task may run after
        // the calling screen is gone.
        schedule(context.getApplicationContext(), message, 0L);
    }

    /**
     * Asks the back end for the verification state after the delay, in milliseconds.
     */
    public void requestPoll(Context context, long delay) {
        schedule(context.getApplicationContext(),
                new ResultMessage.Builder().setType(ResultType.FUNCTIONAL_TEST_POLL).build(), delay);
    }

    private void schedule(final Context context, final ResultMessage message, long delay) {
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                deliver(context, message);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void deliver(Context context, ResultMessage message) {
        // The account is read when the task runs, not when it is queued, so a delayed poll uses
        // whichever account is active then; with none, the message is dropped.
        UserAccount account = AccountManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            Logger.warn(TAG, "no account to send the " + message.getType() + " for");
            return;
        }
        message.setAccount(account);
        try {
            HttpURLConnection connection = RequestTaskBuilder.send(context, context.getString(message.getType().getUri()),
                    message);
            try {
                // Any 2xx code counts as success: 200 / 100 = 2, while 404 / 100 = 4, which reads
                // the error stream instead.
                boolean ok = connection.getResponseCode() / 100 == 2;
                JSONObject answer = new JSONObject(
                        RequestTaskBuilder.read(ok ? connection.getInputStream() : connection.getErrorStream()));
                if (!ok) {
                    Logger.warn(TAG, answer.optString("message"));
                    return;
                }
                // getString throws JSONException when the field is missing, and valueOf throws
                // IllegalArgumentException for a name outside VerificationState; both are caught
                // below.
                VerificationState state = VerificationState.valueOf(answer.getString("verificationState"));
                Logger.info(TAG, message.getType() + " answered: " + state);
                // UNKNOWN means not decided yet, so nothing is stored and no event is posted.
                if (state != VerificationState.UNKNOWN) {
                    new AccountRepository(context).setVerificationState(state);
                    EventBus.getInstance().post(context, EventType.FUNCTIONAL_TEST_FINISHED_FOREGROUND);
                }
            } finally {
                // Runs in finally, so the connection is released even when reading or parsing
                // throws.
                connection.disconnect();
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Logger.warn(TAG, e.getMessage(), e);
        }
    }
}
