package de.weltalor.umd.data.db.model;

import de.weltalor.umd.common.AlarmType;

/**
 * The state of a stored alarm: its type and whether the user cancelled it.
 */
public class AlarmState {

    private AlarmType alarmType;

    private Boolean cancelled;

    public AlarmType getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(AlarmType alarmType) {
        this.alarmType = alarmType;
    }

    /**
     * @return true for a cancelled alarm, null when it is not known
     */
    public Boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }
}
