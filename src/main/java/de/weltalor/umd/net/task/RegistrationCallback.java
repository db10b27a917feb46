package de.weltalor.umd.net.task;

import android.app.Activity;
import android.content.Intent;

import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.common.RegistrationState;
import de.weltalor.umd.data.db.Database;
import de.weltalor.umd.data.db.SensorDao;
import de.weltalor.umd.navigation.intent.IntentFactory;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.net.request.ServerRegistrationRequest;
import de.weltalor.umd.vo.SensorDataVO;

import org.json.JSONObject;

/**
 * Takes the back end's answer to a sensor registration: stores the screen's sensor ("SensorData")
 * as registered for its account and opens the function test with the sensor and the account
 * ("UserRegistrationId"), or shows the back end's error.
 */
public class RegistrationCallback implements RequestTaskBuilder.Listener {

    private final Activity activity;

    /**
     * @param request the request that is answered
     */
    public RegistrationCallback(Activity activity, ServerRegistrationRequest request) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        SensorDataVO sensor = activity.getIntent().getParcelableExtra("SensorData");
        sensor.setRegistrationState(RegistrationState.REGISTERED);
        SensorDao sensors = Database.getInstance(activity).getSensorDao();
        if (sensors.update(sensor) == 0) {
            sensors.insert(sensor);
        }
        Intent functionTest = IntentFactory.create(activity, ActivityTarget.FUNCTION_TEST);
        functionTest.putExtra("SensorData", sensor);
        functionTest.putExtra("UserRegistrationId", sensor.getUserId().intValue());
        activity.startActivity(functionTest);
        activity.finish();
    }

    @Override
    public void onError(String message) {
        DialogUtil.showMessage(activity, message);
    }
}
