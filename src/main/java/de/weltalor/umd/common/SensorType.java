package de.weltalor.umd.common;

/**
 * The sensors of an account: the main sensor and the backup.
 */
public enum SensorType {
    MAIN,
    BACKUP
}
