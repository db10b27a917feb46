package de.weltalor.umd.activity.fragment.register.sensor;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.navigation.intent.IntentFactory;
import de.weltalor.umd.navigation.target.ActivityTarget;

/**
 * The drawer's sensor registration: opens the screen that waits for the sensor and starts the
 * search for it.
 */
public class SensorRegistrationFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // recreated: the search was started when it was first shown
            return;
        }
        startActivity(IntentFactory.create(getActivity(), ActivityTarget.SENSOR_REGISTRATION_AWAITING_CONNECTION));
        EventBus.getInstance().post(getActivity().getApplicationContext(), EventType.SENSOR_BLUETOOTH_LINK_ESTABLISHED);
    }
}
