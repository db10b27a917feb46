/*
 * Gathers the user id, the token and the three parts of a vehicle registration mark under fixed
 * field names through a builder; build returns the request it filled.
 */
package de.weltalor.umd.net.request;

import de.weltalor.umd.net.ServerRequest;

/**
 * The registration of an account's vehicle registration mark at the back end.
 */
public class VehicleRegistrationRequest extends ServerRequest {

    private VehicleRegistrationRequest() {
    }

    public static class Builder {

        /**
         * setUserId and setToken write the same field names that ServerRequest.UserRequestBuilder
         * uses.
         */
        private final VehicleRegistrationRequest request = new VehicleRegistrationRequest();

        public Builder setUserId(Long userId) {
            request.put("userId", userId);
            return this;
        }

        public Builder setToken(String token) {
            request.put("token", token);
            return this;
        }

        /**
         * The three mark parts are plain strings; values, null among them, are stored as given and
         * nothing is checked here.
         */
        public Builder setDistinctionIndicator(String distinctionIndicator) {
            request.put("distinctionIndicator", distinctionIndicator);
            return this;
        }

        public Builder setIdentificationDigitCharacters(String identificationDigitCharacters) {
            request.put("identificationDigitCharacters", identificationDigitCharacters);
            return this;
        }

        public Builder setIdentificationDigit(String identificationDigit) {
            request.put("identificationDigit", identificationDigit);
            return this;
        }

        public VehicleRegistrationRequest build() {
            return request;
        }
    }
}
