package de.weltalor.umd.vo;

import android.os.Parcel;
import android.os.Parcelable;

import de.weltalor.umd.data.db.model.SensorInfo;

/**
 * A sensor's data as the screens hand it on to each other.
 */
public class SensorDataVO extends SensorInfo implements Parcelable {

    public SensorDataVO() {
    }

    protected SensorDataVO(Parcel parcel) {
        setSensorType(parcel.readString());
        setFirmwareVersion(parcel.readString());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getSensorType());
        parcel.writeString(getFirmwareVersion());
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
