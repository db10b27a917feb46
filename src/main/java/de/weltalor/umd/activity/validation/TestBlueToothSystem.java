/*
 * Validation check on the phone's default Bluetooth adapter, run and reported through TestTask.
 */
package de.weltalor.umd.activity.validation;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Passes when the phone has Bluetooth and it is on.
 */
public class TestBlueToothSystem<T extends Activity & TestResultListener> extends TestTask<T> {

    public TestBlueToothSystem(T screen) {
        super(screen);
    }

    @Override
    protected boolean check(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a phone without Bluetooth, and that fails the check
        // instead of throwing.
        return adapter != null && adapter.isEnabled();
    }
}
