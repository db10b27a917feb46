package de.weltalor.umd.event;

/**
 * The events of the app. Each sets a bit of the bus state; a type of a pair (connected and
 * disconnected, national and international position, ...) sets its bit and clears the other's.
 */
public enum EventType {

    SENSOR_CONNECTED,
    SENSOR_DISCONNECTED,
    SENSOR_BLUETOOTH_LINK_ESTABLISHED,
    SENSOR_CONNECTION_ACK,
    TRYING_TO_CONNECT_TO_ACCESSORY,
    SENSOR_START_FIND_CONNECTABLE_DEVICE,
    SENSOR_FINISHED_FIND_CONNECTABLE_DEVICE,
    SENSOR_INFORMATION,
    SENSOR_MESSAGE,
    SENSOR_FIRMWARE_UPDATE_STARTED,
    SENSOR_FIRMWARE_UPDATE_STATUS,
    SENSOR_FIRMWARE_UPDATE_FINISHED,
    NATIONAL_POSITION,
    INTERNATIONAL_POSITION,
    LOCATION_UPDATE,
    NETWORK_SIGNAL_STRENGTH_UPDATE,
    CURRENT_USER_IS_ACTIVE,
    CURRENT_USER_IS_INACTIVE,
    USER_CHANGED,
    ACCOUNT_DATA_CHANGED_MESSAGE,
    ACCOUNT_STATE_CHANGED_MESSAGE,
    APP_UPDATE_IS_REQUIRED,
    PHONE_NUMBER_VALIDATED,
    PHONE_NUMBER_NOT_VALIDATED,
    TEST_CALL_SUCCESS,
    TEST_CALL_FAILURE,
    FUNCTIONAL_TEST_FINISHED_FOREGROUND,
    SYSTEM_VALIDATION;

    /**
     * @return the bit of this type in the bus state.
     */
    public int getBit() {
        return 1 << ordinal();
    }

    /**
     * @return the type whose bit this type clears, null when it has no counterpart.
     */
    EventType getCounterpart() {
        switch (this) {
            case SENSOR_CONNECTED: return SENSOR_DISCONNECTED;
            case SENSOR_DISCONNECTED: return SENSOR_CONNECTED;
            case SENSOR_START_FIND_CONNECTABLE_DEVICE: return SENSOR_FINISHED_FIND_CONNECTABLE_DEVICE;
            case SENSOR_FINISHED_FIND_CONNECTABLE_DEVICE: return SENSOR_START_FIND_CONNECTABLE_DEVICE;
            case SENSOR_FIRMWARE_UPDATE_STARTED: return SENSOR_FIRMWARE_UPDATE_FINISHED;
            case SENSOR_FIRMWARE_UPDATE_FINISHED: return SENSOR_FIRMWARE_UPDATE_STARTED;
            case NATIONAL_POSITION: return INTERNATIONAL_POSITION;
            case INTERNATIONAL_POSITION: return NATIONAL_POSITION;
            case CURRENT_USER_IS_ACTIVE: return CURRENT_USER_IS_INACTIVE;
            case CURRENT_USER_IS_INACTIVE: return CURRENT_USER_IS_ACTIVE;
            case PHONE_NUMBER_VALIDATED: return PHONE_NUMBER_NOT_VALIDATED;
            case PHONE_NUMBER_NOT_VALIDATED: return PHONE_NUMBER_VALIDATED;
            case TEST_CALL_SUCCESS: return TEST_CALL_FAILURE;
            case TEST_CALL_FAILURE: return TEST_CALL_SUCCESS;
            default: return null;
        }
    }

    /**
     * @return true when the type's bit is set in the given state.
     */
    public static boolean isSet(int state, EventType type) {
        return type != null && (state & type.getBit()) != 0;
    }

    /**
     * @return true when the last event is of the given type.
     */
    public static boolean matches(EventType last, EventType type) {
        return last != null && last == type;
    }
}
