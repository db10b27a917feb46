/*
 * Collects the fields of an account registration into a RegistrationRequest through a chained
 * Builder: each setter puts one value under a fixed key and returns the builder, and build hands
 * out the request. The constructor is private, so a Builder is the only way to get an instance.
 */
package de.weltalor.umd.server.request;

import de.weltalor.umd.common.SensorType;
import de.weltalor.umd.net.ServerRequest;

/**
 * The registration of a new account at the back end.
 */
public class RegistrationRequest extends ServerRequest {

    private RegistrationRequest() {
    }

    public static class Builder {

        /**
         * One request per builder: build returns this same object each time, so setters called
         * after build also change the request already handed out, and two builds give the same
         * instance.
         */
        private final RegistrationRequest request = new RegistrationRequest();

        public Builder setHexCode(String hexCode) {
            request.put("hexCode", hexCode);
            return this;
        }

        public Builder setRegistrationCode(String registrationCode) {
            request.put("registrationCode", registrationCode);
            return this;
        }

        public Builder setPrimarySensorType(SensorType type) {
            // The sensor type goes out as its enum constant name; a null type throws
            // NullPointerException here.
            request.put("primarySensorType", type.name());
            return this;
        }

        public Builder setSecondarySensorType(SensorType type) {
            request.put("secondarySensorType", type.name());
            return this;
        }

        public Builder setManufacturer(String manufacturer) {
            request.put("manufacturer", manufacturer);
            return this;
        }

        public Builder setModel(String model) {
            request.put("model", model);
            return this;
        }

        public Builder setMobileNumber(String mobileNumber) {
            request.put("mobileNumber", mobileNumber);
            return this;
        }

        public Builder setAppId(String appId) {
            request.put("appId", appId);
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            request.put("deviceId", deviceId);
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            request.put("appVersion", appVersion);
            return this;
        }

        /**
         * The two terms flags are put as booleans and companyId as an Integer; every other value
         * is a string.
         */
        public Builder setCompanyId(Integer companyId) {
            request.put("companyId", companyId);
            return this;
        }

        public Builder setDeviceSerial(String deviceSerial) {
            request.put("deviceSerial", deviceSerial);
            return this;
        }

        public Builder setSecurityTermsAccepted(boolean accepted) {
            request.put("securityTermsAccepted", accepted);
            return this;
        }

        public Builder setUsageTermsAccepted(boolean accepted) {
            request.put("usageTermsAccepted", accepted);
            return this;
        }

        public RegistrationRequest build() {
            return request;
        }
    }
}
