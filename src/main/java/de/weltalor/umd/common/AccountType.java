package de.weltalor.umd.common;

/**
 * The kinds of accounts: the main user that registered the sensor and the guests.
 */
public enum AccountType {
    MAIN_USER,
    GUEST
}
