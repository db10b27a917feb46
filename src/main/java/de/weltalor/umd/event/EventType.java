package de.weltalor.umd.event;

/**
 * The events of the app. Each state type sets a bit of the bus state; a type of a pair (connected
 * and disconnected, national and international position, ...) sets its bit and clears the other's.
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
    SYSTEM_VALIDATION,
    AIRPLANE_MODE_ENABLED,
    AIRPLANE_MODE_DISABLED,
    SIM_VALID,
    SIM_INVALID,
    BLUETOOTH_ACTIVATED,
    BLUETOOTH_DEACTIVATED,
    DATA_CONNECTION_ACTIVE,
    DATA_CONNECTION_DEACTIVE,
    GPS_LOCATION_ENABLED,
    GPS_LOCATION_DISABLED,
    WLAN_LOCATION_ENABLED,
    WLAN_LOCATION_DISABLED,
    APP_UPDATE_IS_NOT_REQUIRED,
    SENSOR_FIRMWARE_UPDATE_IDENTIFIED;

    /**
     * @return the bit of this type in the bus state, 0 for a type that is no state. The state has
     *         32 bits, fewer than the types: only the types of a pair and the sensor's Bluetooth link
     *         are states, numbered in their order.
     */
    public int getBit() {
        int bit = 1;
        for (EventType type : values()) {
            boolean state = type.getCounterpart() != null || type == SENSOR_BLUETOOTH_LINK_ESTABLISHED;
            if (type == this) {
                return state ? bit : 0;
            }
            if (state) {
                bit <<= 1;
            }
        }
        return 0;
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
            case AIRPLANE_MODE_ENABLED: return AIRPLANE_MODE_DISABLED;
            case AIRPLANE_MODE_DISABLED: return AIRPLANE_MODE_ENABLED;
            case SIM_VALID: return SIM_INVALID;
            case SIM_INVALID: return SIM_VALID;
            case BLUETOOTH_ACTIVATED: return BLUETOOTH_DEACTIVATED;
            case BLUETOOTH_DEACTIVATED: return BLUETOOTH_ACTIVATED;
            case DATA_CONNECTION_ACTIVE: return DATA_CONNECTION_DEACTIVE;
            case DATA_CONNECTION_DEACTIVE: return DATA_CONNECTION_ACTIVE;
            case GPS_LOCATION_ENABLED: return GPS_LOCATION_DISABLED;
            case GPS_LOCATION_DISABLED: return GPS_LOCATION_ENABLED;
            case WLAN_LOCATION_ENABLED: return WLAN_LOCATION_DISABLED;
            case WLAN_LOCATION_DISABLED: return WLAN_LOCATION_ENABLED;
            case APP_UPDATE_IS_REQUIRED: return APP_UPDATE_IS_NOT_REQUIRED;
            case APP_UPDATE_IS_NOT_REQUIRED: return APP_UPDATE_IS_REQUIRED;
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
