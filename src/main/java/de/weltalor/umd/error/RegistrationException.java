package de.weltalor.umd.error;

/**
 * A registration's data could not be read, stored or processed.
 */
public class RegistrationException extends Exception {

    public RegistrationException(String message) {
        super(message);
    }

    public RegistrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
