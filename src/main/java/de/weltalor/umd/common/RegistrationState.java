package de.weltalor.umd.common;

/**
 * Where a sensor stands in its registration: registered at the back end, and valid once the
 * function test has confirmed it.
 */
public enum RegistrationState {
    REGISTERED,
    VALID
}
