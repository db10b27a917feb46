/*
 * Collects an alarm registration's fields through a builder that writes each value under a fixed
 * JSON name in the underlying ServerRequest as soon as it is set. Setters may be called in any
 * order and more than once; a repeated call overwrites the earlier value. build returns the same
 * request object every time, so setter calls made after build still change a request already
 * handed out.
 */
package de.weltalor.umd.net.request;

import android.location.Location;

import de.weltalor.umd.common.ActivationMode;
import de.weltalor.umd.common.AlarmType;
import de.weltalor.umd.common.DeviceInfo;
import de.weltalor.umd.net.ServerRequest;
import de.weltalor.umd.net.SignalStrengthWrapper;
import de.weltalor.umd.vo.LocationWrapperVO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registration of an alarm at the back end (the function test's test alarm among them): who
 * raises it, how, and where the phone is.
 */
public class RegistrationRequest extends ServerRequest {

    /**
     * Private so that requests come only from the Builder.
     */
    private RegistrationRequest() {
    }

    public static class Builder {

        private final RegistrationRequest request = new RegistrationRequest();

        public Builder setUserName(String userName) {
            request.put("userName", userName);
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            request.put("phoneNumber", phoneNumber);
            return this;
        }

        public Builder setSignalStrength(SignalStrengthWrapper signalStrength) throws JSONException {
            // A null wrapper puts a null value instead of calling toJson; a JSONException from the
            // wrapper's toJson passes to the caller.
            request.put("signalStrength", signalStrength != null ? signalStrength.toJson() : null);
            return this;
        }

        /**
         * @param cellCode the country the locations were taken in, see CellInfoUtil.encode
         */
        public Builder setLocations(LocationWrapperVO[] locations, short cellCode) throws JSONException {
            // Each location becomes an object of latitude, longitude, accuracy and time, in array
            // order; an empty array gives an empty list, while a null array or a null element
            // throws NullPointerException.
            JSONArray list = new JSONArray();
            for (LocationWrapperVO wrapper : locations) {
                Location location = wrapper.getLocation();
                list.put(new JSONObject().put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude()).put("accuracy", location.getAccuracy())
                        .put("time", location.getTime()));
            }
            request.put("locations", list);
            request.put("cellCode", cellCode);
            return this;
        }

        /**
         * @param serverLocation the position the back end already knows for the alarm, null for none
         */
        public Builder setServerLocation(String serverLocation) {
            request.put("serverLocation", serverLocation);
            return this;
        }

        public Builder setNetworkType(Integer networkType) {
            request.put("networkType", networkType);
            return this;
        }

        public Builder setActivationMode(ActivationMode activationMode) {
            // Enum constants are sent by name, so renaming an ActivationMode or AlarmType constant
            // changes what the back end receives; a null mode or type throws NullPointerException.
            request.put("activationMode", activationMode.name());
            return this;
        }

        public Builder setAlarmType(AlarmType alarmType) {
            request.put("alarmType", alarmType.name());
            return this;
        }

        public Builder setDeviceInfo(DeviceInfo deviceInfo) {
            // deviceInfo must not be null; its toJson result is stored as is.
            request.put("deviceInfo", deviceInfo.toJson());
            return this;
        }

        public RegistrationRequest build() {
            return request;
        }
    }
}
