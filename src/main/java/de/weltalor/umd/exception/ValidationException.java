package de.weltalor.umd.exception;

/**
 * Data for a request could not be collected or is not valid; the message tells the user why.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
