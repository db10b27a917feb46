package de.weltalor.umd.common;

/**
 * The status of an account, as the back end reports it. Each status is a bit of {@link #getValue()}.
 */
public enum AccountStatus {

    ACTIVE(1),
    NOT_VALID_YET(2),
    INACTIVE(4);

    private final int value;

    AccountStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
