package de.weltalor.umd.common;

/**
 * How an alarm was raised: by the user (manual), by the sensor (automatic), or not at all.
 */
public enum ActivationMode {

    NONE(0),
    MANUAL(1),
    AUTOMATIC(2);

    private final int code;

    ActivationMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the mode with that code, NONE for an unknown code.
     */
    public static ActivationMode fromCode(int code) {
        for (ActivationMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return NONE;
    }
}
