package de.weltalor.umd.activity.validation;

import android.app.Activity;
import android.content.Context;

import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

/**
 * Passes when the phone is not abroad, as the position on the event bus tells: the alarm works in
 * Germany.
 */
public class TestForeignCountryDetection<T extends Activity & TestResultListener> extends TestTask<T> {

    public TestForeignCountryDetection(T screen) {
        super(screen);
    }

    @Override
    protected boolean check(Context context) {
        return !EventType.isSet(EventBus.getInstance().getState(), EventType.INTERNATIONAL_POSITION);
    }
}
