package de.weltalor.umd.net.request;

import de.weltalor.umd.net.ServerRequest;

/**
 * The registration of a guest user of a main user at the back end, under an alias.
 */
public class GuestUserRegistrationRequest extends ServerRequest {

    private GuestUserRegistrationRequest() {
    }

    public static class Builder extends UserRequestBuilder<GuestUserRegistrationRequest, Builder> {

        public Builder() {
            super(new GuestUserRegistrationRequest());
        }

        public Builder setAlias(String alias) {
            request.put("alias", alias);
            return this;
        }
    }
}
