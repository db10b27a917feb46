package de.weltalor.umd.activity.validation;

import android.app.Activity;
import android.content.Context;

/**
 * A check of the system validation and its result: {@link #execute()} reads the device's or the
 * app's state and hands the result to the screen.
 *
 * @param <T> the screen, which gets the results
 */
public abstract class TestTask<T extends Activity & TestResultListener> implements TestResult {

    private final T screen;

    private boolean completed;

    private boolean failed;

    private boolean outdated;

    protected TestTask(T screen) {
        this.screen = screen;
    }

    @Override
    public String getIdentifier() {
        return getClass().getSimpleName();
    }

    /**
     * Runs the check now and hands its result to the screen.
     */
    public void execute() {
        failed = !check(screen);
        outdated = false;
        completed = true;
        screen.onTestResult(this);
    }

    /**
     * Drops the outcome of the last run, as the state it read may have changed: a completed task
     * checks again when its outcome is next asked for.
     */
    public void cancel() {
        outdated = true;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public boolean hasFailed() {
        if (completed && outdated) {
            failed = !check(screen);
            outdated = false;
        }
        return completed && failed;
    }

    /**
     * @return true when the state lets the phone raise an alarm.
     */
    protected abstract boolean check(Context context);
}
