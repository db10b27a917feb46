package de.weltalor.umd.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What {@link de.weltalor.umd.service.CallMonitoringService} watches for: the kind of call and how
 * long it must last.
 */
public class CallMonitorSettingsVO implements Parcelable {

    /**
     * The kind of call: the function test's test call or the emergency call of an alarm.
     */
    public enum Mode {
        TESTCALL,
        ALERTCALL
    }

    private final Mode mode;

    private final long timeout;

    private CallMonitorSettingsVO(Mode mode, long timeout) {
        this.mode = mode;
        this.timeout = timeout;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * @return how long the call must be connected, in milliseconds
     */
    public long getTimeout() {
        return timeout;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mode.name());
        parcel.writeLong(timeout);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CallMonitorSettingsVO> CREATOR = new Parcelable.Creator<CallMonitorSettingsVO>() {
        @Override
        public CallMonitorSettingsVO createFromParcel(Parcel parcel) {
            return new CallMonitorSettingsVO(Mode.valueOf(parcel.readString()), parcel.readLong());
        }

        @Override
        public CallMonitorSettingsVO[] newArray(int size) {
            return new CallMonitorSettingsVO[size];
        }
    };

    public static class Builder {

        private final Mode mode;

        private long timeout;

        public Builder(Mode mode) {
            this.mode = mode;
        }

        /**
         * @param timeout how long the call must be connected, in milliseconds
         */
        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public CallMonitorSettingsVO build() {
            return new CallMonitorSettingsVO(mode, timeout);
        }
    }
}
