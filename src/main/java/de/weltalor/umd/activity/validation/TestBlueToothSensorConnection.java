/*
 * Validation check that tests the SENSOR_CONNECTED flag in the event bus's state; it reads only
 * what the bus has recorded and does not contact the sensor itself.
 */
package de.weltalor.umd.activity.validation;

import android.app.Activity;
import android.content.Context;

import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

/**
 * Passes when the sensor is connected, as the event bus tells.
 */
public class TestBlueToothSensorConnection<T extends Activity & TestResultListener> extends TestTask<T> {

    public TestBlueToothSensorConnection(T screen) {
        super(screen);
    }

    @Override
    protected boolean check(Context context) {
        return EventType.isSet(EventBus.getInstance().getState(), EventType.SENSOR_CONNECTED);
    }
}
