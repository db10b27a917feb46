package de.weltalor.umd.net.request;

import de.weltalor.umd.net.ServerRequest;

/**
 * The deletion of a guest user at the back end, asked by its main user or by the guest user himself.
 */
public class GuestUserDeletionRequest extends ServerRequest {

    private GuestUserDeletionRequest() {
    }

    public static class Builder extends UserRequestBuilder<GuestUserDeletionRequest, Builder> {

        public Builder() {
            super(new GuestUserDeletionRequest());
        }

        public Builder setGuestUserId(Long guestUserId) {
            request.put("guestUserId", guestUserId);
            return this;
        }
    }
}
