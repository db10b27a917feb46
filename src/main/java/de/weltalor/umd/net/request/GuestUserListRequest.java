package de.weltalor.umd.net.request;

import de.weltalor.umd.net.ServerRequest;

/**
 * The request for the list of a main user's guest users at the back end.
 */
public class GuestUserListRequest extends ServerRequest {

    private GuestUserListRequest() {
    }

    public static class Builder extends UserRequestBuilder<GuestUserListRequest, Builder> {

        public Builder() {
            super(new GuestUserListRequest());
        }
    }
}
