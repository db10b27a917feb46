package de.weltalor.umd.common;

/**
 * The kind of alarm sent to the back end: the function test's test alarm or a breakdown.
 */
public enum AlarmType {
    TEST,
    BREAKDOWN
}
