package de.weltalor.umd.activity.util;

import android.app.Activity;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.validation.TestAccountState;
import de.weltalor.umd.activity.validation.TestAirplaneModeSystem;
import de.weltalor.umd.activity.validation.TestAppVersion;
import de.weltalor.umd.activity.validation.TestBlueToothSensorConnection;
import de.weltalor.umd.activity.validation.TestBlueToothSystem;
import de.weltalor.umd.activity.validation.TestForeignCountryDetection;
import de.weltalor.umd.activity.validation.TestGoogleLocationAccess;
import de.weltalor.umd.activity.validation.TestLocationSystem;
import de.weltalor.umd.activity.validation.TestMobileNetwork;
import de.weltalor.umd.activity.validation.TestPhoneNumberVerified;
import de.weltalor.umd.activity.validation.TestResult;
import de.weltalor.umd.activity.validation.TestResultListener;
import de.weltalor.umd.activity.validation.TestSensorVersion;
import de.weltalor.umd.activity.validation.TestSimCardState;
import de.weltalor.umd.activity.validation.TestTask;
import de.weltalor.umd.activity.validation.VerifyAdditionalContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The checks of the system validation screen, by their identifiers, and the items that show their
 * results. The system test (airplane mode) decides whether the validation tests can run; the
 * version tests belong to the version headers. The scheduled tests run as the registry is attached
 * to the screen, the airplane mode test first.
 *
 * @param <T> the screen
 */
public class TestRegistry<T extends Activity & TestResultListener> {

    private final List<TestTask<T>> scheduledTests = new ArrayList<TestTask<T>>();

    private final Map<String, TestTask<T>> systemTests = new LinkedHashMap<String, TestTask<T>>();

    private final Map<String, TestTask<T>> validationTests = new LinkedHashMap<String, TestTask<T>>();

    private final Map<String, TestTask<T>> versionTests = new LinkedHashMap<String, TestTask<T>>();

    /**
     * The item of each test that has one: its view, its text when the test passed and when it
     * failed (0: the text stays).
     */
    private final Map<String, int[]> items = new HashMap<String, int[]>();

    private T screen;

    /**
     * Makes the checks for the screen, whose layout holds their items, and runs the scheduled ones.
     */
    public void attach(T screen) {
        this.screen = screen;
        add(systemTests, new TestAirplaneModeSystem<T>(screen), true, R.id.system_validation_airplane_mode_context,
                R.string.system_validation_airplane_mode_ok, R.string.system_validation_airplane_mode_failed);
        add(validationTests, new TestPhoneNumberVerified<T>(screen), false,
                R.id.system_validation_phone_number_verified_context, R.string.system_validation_phone_number_ok,
                R.string.system_validation_phone_number_failed);
        add(validationTests, new TestAccountState<T>(screen), false, R.id.system_validation_account_state_context,
                R.string.system_validation_account_state_ok, R.string.system_validation_account_state_failed);
        add(validationTests, new TestForeignCountryDetection<T>(screen), false,
                R.id.system_validation_foreign_country_context, R.string.system_validation_foreign_country_ok,
                R.string.system_validation_foreign_country_failed);
        add(validationTests, new TestBlueToothSystem<T>(screen), false, R.id.system_validation_bluetooth_context,
                R.string.system_validation_bluetooth_ok, R.string.system_validation_bluetooth_failed);
        add(validationTests, new TestBlueToothSensorConnection<T>(screen), false,
                R.id.system_validation_sensor_connection_context, R.string.system_validation_sensor_ok,
                R.string.system_validation_sensor_failed);
        add(validationTests, new TestLocationSystem<T>(screen), false, R.id.system_validation_location_context,
                R.string.system_validation_location_service_ok, R.string.system_validation_location_service_failed);
        add(validationTests, new TestGoogleLocationAccess<T>(screen), false,
                R.id.system_validation_location_access_context, R.string.system_validation_location_access_ok,
                R.string.system_validation_location_access_failed);
        add(validationTests, new TestSimCardState<T>(screen), false, R.id.system_validation_sim_context,
                R.string.system_validation_sim_ok, R.string.system_validation_sim_failed);
        add(validationTests, new TestMobileNetwork<T>(screen), false, R.id.system_validation_mobiledata_context,
                R.string.system_validation_mobile_data_ok, R.string.system_validation_mobile_data_failed);
        add(validationTests, new VerifyAdditionalContent<T>(screen), true, 0, 0, 0);
        add(versionTests, new TestAppVersion<T>(screen), true, R.id.system_validation_app_version_info,
                R.string.system_validation_app_version_ok, R.string.system_validation_app_version_failed);
        add(versionTests, new TestSensorVersion<T>(screen), true, R.id.system_validation_firmware_version_header, 0, 0);
        for (TestTask<T> test : scheduledTests) {
            test.execute();
        }
    }

    private void add(Map<String, TestTask<T>> tests, TestTask<T> test, boolean scheduled, int itemId,
            int passedText, int failedText) {
        tests.put(test.getIdentifier(), test);
        if (scheduled) {
            scheduledTests.add(test);
        }
        if (itemId != 0) {
            items.put(test.getIdentifier(), new int[] {itemId, passedText, failedText});
        }
    }

    /**
     * @return the tests that run as the registry is attached, the airplane mode test first.
     */
    public List<TestTask<T>> getScheduledTests() {
        return scheduledTests;
    }

    public Map<String, TestTask<T>> getSystemTests() {
        return systemTests;
    }

    public Map<String, TestTask<T>> getValidationTests() {
        return validationTests;
    }

    public Map<String, TestTask<T>> getVersionTests() {
        return versionTests;
    }

    /**
     * @return false while a system test has failed (airplane mode is on): the validation tests
     *         can't tell anything then.
     */
    public boolean isValidationEnabled() {
        for (TestTask<T> test : systemTests.values()) {
            if (test.hasFailed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the result of a test that has run on its item: its text and an icon, accept when it
     * passed and cancel when it failed, whose id the item keeps as its tag.
     */
    public void addResult(TestResult result) {
        int[] item = items.get(result.getIdentifier());
        TextView view = item == null || screen == null ? null : (TextView) screen.findViewById(item[0]);
        if (view == null || !result.isCompleted()) {
            return;
        }
        boolean failed = result.hasFailed();
        int text = failed ? item[2] : item[1];
        if (text != 0) {
            view.setText(text);
        }
        int icon = failed ? R.drawable.ic_action_cancel : R.drawable.ic_action_accept;
        view.setTag(icon);
        ActivityIntents.setDrawables(view, icon, 0, 0, 0);
    }
}
