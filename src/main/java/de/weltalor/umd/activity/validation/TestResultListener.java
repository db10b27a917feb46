package de.weltalor.umd.activity.validation;

/**
 * Gets the result of each check that has run.
 */
public interface TestResultListener {

    void onTestResult(TestResult result);
}
