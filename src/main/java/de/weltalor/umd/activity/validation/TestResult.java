package de.weltalor.umd.activity.validation;

/**
 * The result of a check of the system validation.
 */
public interface TestResult {

    /**
     * @return the name of the check, the simple name of its class.
     */
    String getIdentifier();

    /**
     * @return true once the check has run.
     */
    boolean isCompleted();

    /**
     * @return true when the check has run and found the state wanting.
     */
    boolean hasFailed();
}
