package de.weltalor.umd.common;

/**
 * How far the back end has verified the phone number through the function test. Each state is a
 * bit set of {@link #getValue()}: the verified states share the {@link #VERIFIED} bit, the
 * unverified ones the {@link #NOT_VERIFIED} bit, and the states of a test still in validation add
 * the validation bit.
 */
public enum VerificationState {

    UNKNOWN(0),
    VERIFIED(1),
    NOT_VERIFIED(2),
    VERIFIED_IN_VALIDATION(1 | 4),
    NOT_VERIFIED_IN_VALIDATION(2 | 4);

    private final int value;

    VerificationState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
