package de.weltalor.umd.common;

import android.content.Context;

import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

/**
 * The time limit of a screen that waits for the sensor: it looks a number of times, one interval
 * apart, whether the sensor is connected, and ends the search under way when it still is not. An
 * interrupt (the screen closes) ends it early.
 */
public class TimeoutThread extends Thread {

    private final String owner;

    private final int checks;

    private final long interval;

    /**
     * @param interval milliseconds between two checks
     */
    public TimeoutThread(Context owner, int checks, long interval) {
        super("TimeoutThread");
        this.owner = owner.getClass().getSimpleName();
        this.checks = checks;
        this.interval = interval;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            for (int check = 0; check < checks; check++) {
                Thread.sleep(interval);
                if (EventType.isSet(EventBus.getInstance().getState(), EventType.SENSOR_CONNECTED)) {
                    return;
                }
            }
            Logger.info("TimeoutThread", owner + ": no sensor connected in time, the search ends.");
            SensorManager.getInstance().abortSetup();
        } catch (InterruptedException e) {
            Logger.debug("TimeoutThread", owner + " stopped waiting.");
        }
    }
}
