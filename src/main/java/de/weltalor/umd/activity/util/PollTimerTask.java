/*
 * The Builder takes the activity first and then the view with its target visibility through
 * setView, and build copies them into final fields. When a Timer runs the task on its own thread,
 * run posts the visibility change to the activity's UI thread, where views may be changed.
 */
package de.weltalor.umd.activity.util;

import android.app.Activity;
import android.view.View;

import java.util.TimerTask;

/**
 * Shows a screen's poll link when it runs: sets the view's visibility on the main thread.
 */
public class PollTimerTask extends TimerTask {

    private final Activity activity;

    private final View view;

    private final int visibility;

    private PollTimerTask(Builder builder) {
        this.activity = builder.activity;
        this.view = builder.view;
        this.visibility = builder.visibility;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visibility);
            }
        });
    }

    public static class Builder {

        private final Activity activity;

        private View view;

        private int visibility;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * @param visibility the visibility the view gets (View.VISIBLE, ...)
         */
        public Builder setView(View view, int visibility) {
            this.view = view;
            this.visibility = visibility;
            return this;
        }

        /**
         * setView has to be called before build; otherwise run works on a null view.
         */
        public PollTimerTask build() {
            return new PollTimerTask(this);
        }
    }
}
