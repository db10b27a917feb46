package de.weltalor.umd.util;

/**
 * A request that the back end has pending for an account.
 */
public enum RequestType {
    RETRIEVE_GUEST_USERS
}
