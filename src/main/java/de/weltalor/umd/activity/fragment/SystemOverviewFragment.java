package de.weltalor.umd.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

/**
 * The system overview: the active account and the state of the sensor and the position.
 */
public class SystemOverviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.system_overview, container, false);
        UserAccount account = AccountRepository.getActiveAccount(getContext());
        int state = EventBus.getInstance().getState();
        String mark = account == null || account.getVehicleRegistrationMark() == null
                ? getString(R.string.account_management_no_licence_plate_number) : account.getVehicleRegistrationMark();
        int status = account == null ? R.string.account_no_valid_account
                : account.getStatus() == AccountStatus.ACTIVE ? R.string.system_overview_account_active
                : account.getStatus() == AccountStatus.NOT_VALID_YET ? R.string.system_overview_account_in_registration
                : R.string.system_overview_account_inactive;
        ((TextView) view.findViewById(R.id.system_overview_account)).setText(mark);
        ((TextView) view.findViewById(R.id.system_overview_account_status)).setText(status);
        ((TextView) view.findViewById(R.id.system_overview_sensor)).setText(
                EventType.isSet(state, EventType.SENSOR_CONNECTED) ? R.string.system_overview_sensor_connected
                        : R.string.system_overview_sensor_disconnected);
        ((TextView) view.findViewById(R.id.system_overview_position)).setText(
                EventType.isSet(state, EventType.INTERNATIONAL_POSITION) ? R.string.system_overview_position_international
                        : R.string.system_overview_position_national);
        return view;
    }
}
