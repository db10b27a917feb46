package de.weltalor.umd.navigation.target;

/**
 * The app's navigation targets. A target shown in the main screen's drawer knows its row there;
 * the rows follow the order that AbstractUmdNavigationDrawActivity.buildMainMenu builds: the system
 * section (header and its entries), the account section (header and its entries), the settings item.
 */
public enum ActivityTarget {

    NONE(0, -1),
    MAIN_ACTIVTY(1, -1),
    SYSTEM_OVERVIEW(2, 1),
    REGISTER_SENSOR(3, 2),
    DEBUGGING(4, 3),
    ACCOUNT_DATA_REGISTRATION(5, 5),
    MANAGE_GUEST_USER(6, 6),
    SETTINGS(7, 7),
    ACCOUNT_MOBILE_NUMBER_REGISTRATION(8, -1),
    VEHICLE_REGISTRATION_MARK(9, -1),
    SENSOR_REGISTRATION_AWAITING_CONNECTION(10, -1),
    SENSOR_REGISTRATION_AWAITING_CONNECTION_ERROR(11, -1),
    SENSOR_REGISTRATION_REGISTER_AT_SERVER(12, -1),
    SENSOR_FLASHING(13, -1),
    FUNCTION_TEST(14, -1),
    AWAITING_SERVER_CONFIRMATION(15, -1),
    FUNCTION_TEST_RESULT(16, -1);

    private final int value;

    private final int position;

    ActivityTarget(int value, int position) {
        this.value = value;
        this.position = position;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the drawer row of this target, -1 when it has none.
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return the id that the main screen's "ShowFragment" extra carries: the drawer row.
     */
    public int getFragmentId() {
        return position;
    }

    /**
     * @return the target of the given drawer row, NONE for a row without one (the section headers).
     */
    public static ActivityTarget fromPosition(int position) {
        for (ActivityTarget target : values()) {
            if (target.position == position && position >= 0) {
                return target;
            }
        }
        return NONE;
    }
}
