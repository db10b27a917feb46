/*
 * Carries a sensor's SensorInfo fields between components as a Parcelable, writing them in a fixed
 * order and reading them back in that same order.
 */
package de.weltalor.umd.vo;

import android.os.Parcel;
import android.os.Parcelable;

import de.weltalor.umd.common.RegistrationState;
import de.weltalor.umd.data.db.model.SensorInfo;

/**
 * A sensor's data as the screens hand it on to each other.
 */
public class SensorDataVO extends SensorInfo implements Parcelable {

    public SensorDataVO() {
    }

    /**
     * The reads must follow writeToParcel's order field for field; the user id goes through
     * readValue so that a null Integer survives.
     */
    protected SensorDataVO(Parcel parcel) {
        setSensorId(parcel.readLong());
        setUserId((Integer) parcel.readValue(Integer.class.getClassLoader()));
        setBluetoothAddress(parcel.readString());
        setSensorName(parcel.readString());
        setProductCode(parcel.readString());
        setSerialNumber(parcel.readString());
        setSensorPhoneNumber(parcel.readString());
        setSensorType(parcel.readString());
        setFirmwareVersion(parcel.readString());
        // The registration state travels as its enum constant name, with null for none; a name
        // that no constant has makes valueOf throw.
        String state = parcel.readString();
        setRegistrationState(state == null ? null : RegistrationState.valueOf(state));
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The sensor id is written with writeLong, a primitive, while the user id uses writeValue
        // to keep a possible null.
        parcel.writeLong(getSensorId());
        parcel.writeValue(getUserId());
        parcel.writeString(getBluetoothAddress());
        parcel.writeString(getSensorName());
        parcel.writeString(getProductCode());
        parcel.writeString(getSerialNumber());
        parcel.writeString(getSensorPhoneNumber());
        parcel.writeString(getSensorType());
        parcel.writeString(getFirmwareVersion());
        parcel.writeString(getRegistrationState() == null ? null : getRegistrationState().name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SensorDataVO> CREATOR = new Parcelable.Creator<SensorDataVO>() {
        @Override
        public SensorDataVO createFromParcel(Parcel parcel) {
            return new SensorDataVO(parcel);
        }

        @Override
        public SensorDataVO[] newArray(int size) {
            return new SensorDataVO[size];
        }
    };
}
