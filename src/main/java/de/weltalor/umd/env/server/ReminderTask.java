package de.weltalor.umd.env.server;

import android.content.Context;

import java.util.TimerTask;

/**
 * Reminds the back end of the function test when it runs: asks it for the decided verification
 * state through {@link TestResultSender}.
 */
public class ReminderTask extends TimerTask {

    private final Context context;

    private final boolean enabled;

    private ReminderTask(Builder builder) {
        this.context = builder.context.getApplicationContext();
        this.enabled = builder.enabled;
    }

    @Override
    public void run() {
        if (enabled) {
            TestResultSender.getInstance().requestPoll(context, 0L);
        }
    }

    public static class Builder {

        private final Context context;

        private boolean enabled;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public ReminderTask build() {
            return new ReminderTask(this);
        }
    }
}
