/*
 * Gathers a sensor registration's fields through a builder; each setter stores its value under a
 * fixed name in the underlying ServerRequest, and build hands back that one request.
 */
package de.weltalor.umd.net.request;

import de.weltalor.umd.common.SensorType;
import de.weltalor.umd.net.ServerRequest;

/**
 * The registration of a user's sensor at the back end.
 */
public class ServerRegistrationRequest extends ServerRequest {

    private ServerRegistrationRequest() {
    }

    public static class Builder {

        /**
         * Created together with the builder, so one builder fills exactly one request and build
         * returns it each time.
         */
        private final ServerRegistrationRequest request = new ServerRegistrationRequest();

        public Builder setUserName(String userName) {
            request.put("userName", userName);
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            request.put("phoneNumber", phoneNumber);
            return this;
        }

        public Builder setSensorType(SensorType type) {
            // Type and subtype are both SensorType constants sent by name; null for either throws
            // NullPointerException, while the string setters accept null.
            request.put("sensorType", type.name());
            return this;
        }

        public Builder setSensorSubtype(SensorType subtype) {
            request.put("sensorSubtype", subtype.name());
            return this;
        }

        public Builder setBluetoothAddress(String bluetoothAddress) {
            request.put("bluetoothAddress", bluetoothAddress);
            return this;
        }

        public Builder setSensorName(String sensorName) {
            request.put("sensorName", sensorName);
            return this;
        }

        public Builder setSensorIdentifier(String sensorIdentifier) {
            request.put("sensorIdentifier", sensorIdentifier);
            return this;
        }

        public Builder setSensorPhoneNumber(String sensorPhoneNumber) {
            request.put("sensorPhoneNumber", sensorPhoneNumber);
            return this;
        }

        public ServerRegistrationRequest build() {
            return request;
        }
    }
}
