/*
 * Shows the overview of the active account, the sensor, the position and the stored emergency
 * events. The layout is inflated once, and all content is filled in onResume, so a changed
 * account, event bus state or new event shows each time the screen returns. The sensor and
 * position lines test bits of the event bus state, and the list shows every row that the event
 * table's queryAll returns, each drawn by showEvent. A click hands the clicked event object to the
 * details screen as the "eventDetailsData" extra.
 */
package de.weltalor.umd.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.EventDetailsActivity;
import de.weltalor.umd.activity.util.ActivityIntents;
import de.weltalor.umd.activity.util.DateFormatter;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.ActivationMode;
import de.weltalor.umd.data.db.Database;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.vo.EmergencyEventDataVO;

import java.util.Date;

/**
 * The system overview: the active account, the state of the sensor and the position, and the stored
 * emergency events (newest first), each opening its details.
 */
public class SystemOverviewFragment extends Fragment implements AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.system_overview, container, false);
    }

    /**
     * Shows the current state each time the overview comes to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The view from onCreateView, which exists by the time onResume runs.
        View view = getView();
        UserAccount account = AccountRepository.getActiveAccount(getContext());
        // One int of flags; EventType.isSet tests single bits of it for the sensor connection and
        // the international position.
        int state = EventBus.getInstance().getState();
        // Without an account or a stored mark a placeholder text stands in its place.
        String mark = account == null || account.getVehicleRegistrationMark() == null
                ? getString(R.string.account_management_no_licence_plate_number) : account.getVehicleRegistrationMark();
        // No account gives the no-valid-account text, ACTIVE the active text, NOT_VALID_YET the
        // in-registration text, and every other status the inactive text.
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
        ListView events = (ListView) view.findViewById(R.id.system_overview_events);
        // Resource id 0 is passed because getView is overridden and inflates its own row layout.
        events.setAdapter(new ArrayAdapter<EmergencyEventDataVO>(getContext(), 0,
                Database.getInstance(getContext()).getEventTable().queryAll()) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // A recycled row is reused and only refilled; a new one is inflated only when none
                // is given.
                return showEvent(getItem(position), row != null ? row
                        : LayoutInflater.from(getContext()).inflate(R.layout.system_overview_event_item, parent, false));
            }
        });
        events.setOnItemClickListener(this);
    }

    /**
     * Shows the event's date and time with its status icon, and how it was raised.
     */
    private View showEvent(EmergencyEventDataVO event, View row) {
        Date date = new Date(event.getEventDate());
        TextView dateView = (TextView) row.findViewById(R.id.event_item_date);
        // Date and time are joined by " - " on one line, with the status icon drawn at the left of
        // it.
        dateView.setText(DateFormatter.formatDate(date) + " - " + DateFormatter.formatTime(date));
        ActivityIntents.setDrawables(dateView, EventDetailsActivity.getStatusIcon(event), 0, 0, 0);
        // Any activation mode other than AUTOMATIC is shown as manual; Boolean.TRUE.equals lets a
        // null cancellation flag count as not cancelled, and a cancelled event wraps the
        // activation text in the cancelled string.
        String activation = getString(event.getActivationMode() == ActivationMode.AUTOMATIC
                ? R.string.event_details_automatic_activation : R.string.event_details_manual_activiation);
        ((TextView) row.findViewById(R.id.event_item_activation)).setText(Boolean.TRUE.equals(event.isCancelled())
                ? getString(R.string.event_details_cancelled, activation) : activation);
        return row;
    }

    @Override
    public void onItemClick(AdapterView<?> list, View row, int position, long id) {
        Intent details = new Intent(getContext(), EventDetailsActivity.class);
        // getItemAtPosition returns the adapter's item, so the event object itself is passed, not
        // an id.
        details.putExtra("eventDetailsData", (EmergencyEventDataVO) list.getItemAtPosition(position));
        startActivity(details);
    }
}
