/*
 * Holds one emergency event and converts it three ways: from a row of the events table, to and
 * from a Parcel for passing between components, and to ContentValues for writing the row. The
 * alarm type and cancelled flag are kept by the AlarmState superclass. The location columns are
 * read and written through LocationMapper, so their names are the ones it shares with the track
 * points table. The parcel form and the table form differ for a missing activation mode: the
 * parcel writes NONE's code, the table a SQL null.
 */
package de.weltalor.umd.vo;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import de.weltalor.umd.common.ActivationMode;
import de.weltalor.umd.common.AlarmType;
import de.weltalor.umd.data.db.EventTable;
import de.weltalor.umd.data.db.model.AlarmState;
import de.weltalor.umd.data.db.model.LocationData;

/**
 * An emergency event (a raised alarm) as the events table stores it and the screens hand it on: when
 * and how it was raised, whether it was cancelled, the vehicle's registration mark and where the
 * phone was.
 */
public class EmergencyEventDataVO extends AlarmState implements Parcelable {

    private Long id;

    private Long eventDate;

    private ActivationMode activationMode;

    private String vehicleRegistrationMark;

    private LocationData locationData;

    public EmergencyEventDataVO() {
    }

    /**
     * Reads the event at the cursor's row.
     */
    public EmergencyEventDataVO(Cursor cursor) {
        // Every column is looked up with getColumnIndexOrThrow, so a query that leaves one out
        // throws IllegalArgumentException.
        setId(cursor.getLong(cursor.getColumnIndexOrThrow(EventTable.ID)));
        setEventDate(cursor.getLong(cursor.getColumnIndexOrThrow(EventTable.EVENT_DATE)));
        setActivationMode(ActivationMode.fromCode(cursor.getInt(cursor.getColumnIndexOrThrow(EventTable.ACTIVATION_MODE))));
        String alarmType = cursor.getString(cursor.getColumnIndexOrThrow(EventTable.ALARM_TYPE));
        // The column holds the AlarmType constant name; null stays null, while a name that no
        // constant has makes valueOf throw.
        setAlarmType(alarmType == null ? null : AlarmType.valueOf(alarmType));
        // Any non-zero value counts as cancelled, matching toValues, which writes 1 or 0.
        setCancelled(cursor.getInt(cursor.getColumnIndexOrThrow(EventTable.CANCELLED)) != 0);
        setVehicleRegistrationMark(cursor.getString(cursor.getColumnIndexOrThrow(EventTable.VEHICLE_MARK)));
        // LocationMapper always returns a LocationData here, with null fields for null columns, so
        // an event read from the table has a non-null location even without a fix.
        setLocationData(LocationMapper.toLocationData(cursor));
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or reordering a
     * field in one method without the other shifts every read after it.
     */
    protected EmergencyEventDataVO(Parcel parcel) {
        setId((Long) parcel.readValue(Long.class.getClassLoader()));
        setEventDate((Long) parcel.readValue(Long.class.getClassLoader()));
        setActivationMode(ActivationMode.fromCode(parcel.readInt()));
        String alarmType = parcel.readString();
        setAlarmType(alarmType == null ? null : AlarmType.valueOf(alarmType));
        setCancelled((Boolean) parcel.readValue(Boolean.class.getClassLoader()));
        setVehicleRegistrationMark(parcel.readString());
        // The 1 or 0 flag tells whether the five location values follow; with 0 the location stays
        // null.
        if (parcel.readInt() != 0) {
            LocationData location = new LocationData();
            location.setLatitude((Double) parcel.readValue(Double.class.getClassLoader()));
            location.setLongitude((Double) parcel.readValue(Double.class.getClassLoader()));
            location.setAccuracy((Float) parcel.readValue(Float.class.getClassLoader()));
            location.setTimestamp((Long) parcel.readValue(Long.class.getClassLoader()));
            location.setAddress(parcel.readString());
            setLocationData(location);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeValue keeps nulls, so the null id of an event that is not stored survives the round
        // trip.
        parcel.writeValue(getId());
        parcel.writeValue(getEventDate());
        // A null activation mode is written as NONE's code, so it comes back as whatever fromCode
        // returns for that code, not as null.
        parcel.writeInt(getActivationMode() == null ? ActivationMode.NONE.getCode() : getActivationMode().getCode());
        parcel.writeString(getAlarmType() == null ? null : getAlarmType().name());
        parcel.writeValue(isCancelled());
        parcel.writeString(getVehicleRegistrationMark());
        LocationData location = getLocationData();
        parcel.writeInt(location == null ? 0 : 1);
        if (location != null) {
            parcel.writeValue(location.getLatitude());
            parcel.writeValue(location.getLongitude());
            parcel.writeValue(location.getAccuracy());
            parcel.writeValue(location.getTimestamp());
            parcel.writeString(location.getAddress());
        }
    }

    /**
     * @return the columns of this event, without its id.
     */
    public ContentValues toValues() {
        // The id is left out, so these values can be used for an insert or an update without
        // writing the id column.
        ContentValues values = new ContentValues();
        values.put(EventTable.EVENT_DATE, getEventDate());
        values.put(EventTable.ACTIVATION_MODE, getActivationMode() == null ? null : getActivationMode().getCode());
        values.put(EventTable.ALARM_TYPE, getAlarmType() == null ? null : getAlarmType().name());
        // Only Boolean.TRUE is stored as 1; false and null both become 0.
        values.put(EventTable.CANCELLED, Boolean.TRUE.equals(isCancelled()) ? 1 : 0);
        values.put(EventTable.VEHICLE_MARK, getVehicleRegistrationMark());
        // With no location, all five location columns are put as null.
        LocationMapper.toValues(getLocationData(), values);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EmergencyEventDataVO> CREATOR = new Parcelable.Creator<EmergencyEventDataVO>() {
        @Override
        public EmergencyEventDataVO createFromParcel(Parcel parcel) {
            return new EmergencyEventDataVO(parcel);
        }

        @Override
        public EmergencyEventDataVO[] newArray(int size) {
            return new EmergencyEventDataVO[size];
        }
    };

    /**
     * @return the event's id in the events table, null while it is not stored
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the time the alarm was raised, in milliseconds since the epoch
     */
    public Long getEventDate() {
        return eventDate;
    }

    public void setEventDate(Long eventDate) {
        this.eventDate = eventDate;
    }

    public ActivationMode getActivationMode() {
        return activationMode;
    }

    public void setActivationMode(ActivationMode activationMode) {
        this.activationMode = activationMode;
    }

    public String getVehicleRegistrationMark() {
        return vehicleRegistrationMark;
    }

    public void setVehicleRegistrationMark(String vehicleRegistrationMark) {
        this.vehicleRegistrationMark = vehicleRegistrationMark;
    }

    /**
     * @return where the phone was at the alarm, null when that is not known
     */
    public LocationData getLocationData() {
        return locationData;
    }

    public void setLocationData(LocationData locationData) {
        this.locationData = locationData;
    }

    /**
     * @return the event's place on the map, null without one
     */
    public LatLng getLatLng() {
        return locationData == null ? null : locationData.toLatLng();
    }
}
