package de.weltalor.umd.net.task;

import android.app.Activity;

import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.common.Logger;

import org.json.JSONObject;

/**
 * Takes the back end's answer to the test alarm: once the back end awaits the test call, dials the
 * test call number; else shows the back end's error.
 */
public class TestCallRequest implements RequestTaskBuilder.Listener {

    private final Activity activity;

    private final String testCallNumber;

    public TestCallRequest(Activity activity, String testCallNumber) {
        this.activity = activity;
        this.testCallNumber = testCallNumber;
    }

    @Override
    public void onResponse(JSONObject response) {
        Logger.info("TestCallRequest", "test alarm " + response.optString("alarmId") + " registered, calling "
                + testCallNumber);
        DialogUtil.dialNumber(activity, testCallNumber);
    }

    @Override
    public void onError(String message) {
        DialogUtil.showMessage(activity, message);
    }
}
