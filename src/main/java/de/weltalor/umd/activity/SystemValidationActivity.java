/*
 * Shows a screen of system checks and version headers, and keeps each check row current. Taps on a
 * row re-run the matching test from the TestRegistry through refreshValidationTest,
 * refreshSystemTest or refreshVersionTest with executeTest true. Event messages reaching
 * handleMessage call the same methods with executeTest false. Results enter the registry through
 * onTestResult and postTestResult under one shared lock. onResume recomputes which rows are
 * enabled and redraws the headers, and the overlay registered for SYSTEM_VALIDATION events in
 * onCreate is unregistered in onDestroy.
 */
package de.weltalor.umd.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.validation.TestResult;
import de.weltalor.umd.activity.validation.TestResultListener;
import de.weltalor.umd.activity.validation.TestTask;
import de.weltalor.umd.activity.util.ActivityIntents;
import de.weltalor.umd.activity.util.ActivityNavigator;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.activity.util.LoadingOverlay;
import de.weltalor.umd.activity.util.MessageHandler;
import de.weltalor.umd.activity.util.TestRegistry;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.data.db.model.SensorInfo;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.vo.UserAccountDataVO;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves as click listener for every check row, as TestResultListener through onTestResult and as
 * MessageHandler through handleMessage.
 */
public class SystemValidationActivity extends AbstractUmdActivity
		implements View.OnClickListener, TestResultListener, MessageHandler {

	/**
	 * Static, so it outlives a single activity instance; each onCreate hands the previous value
	 * back to attach and stores the result.
	 */
	private static LoadingOverlay progressOverlay;
	/**
	 * Holds the tests keyed by identifier in separate validation, system and version maps, plus a
	 * scheduled-test list; attach(this) in onCreate binds it to this activity, and each new
	 * activity instance starts with a new registry.
	 */
	private TestRegistry<SystemValidationActivity> testRegistry = new TestRegistry<SystemValidationActivity>();
	/**
	 * Fair lock that serializes addResult calls, which come both from the test result callback and
	 * from refreshValidationTest.
	 */
	private Lock lock = new ReentrantLock(true);
	/**
	 * Both header views are looked up in initActionBar and filled by showVersionHeaders, so they
	 * must be set before onResume runs.
	 */
	private TextView appVersionText;
	private TextView firmwareVersionText;
	/**
	 * Application context, used for package, account and store lookups and for starting activities
	 * with FLAG_ACTIVITY_NEW_TASK.
	 */
	private Context appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before anything else, since showVersionHeaders and openPlayStore read it.
		appContext = getApplicationContext();
		setContentView(R.layout.system_validation);
		// Runs after setContentView, because the overridden initActionBar looks up views in this
		// layout.
		initActionBar(savedInstanceState);
		testRegistry.attach(this);

		progressOverlay = LoadingOverlay.attach(this, findViewById(android.R.id.content), progressOverlay).setActive(true);
		// The overlay, not the activity, is registered for SYSTEM_VALIDATION events; onDestroy
		// unregisters the same static reference.
		EventBus.getInstance().register(progressOverlay, EventType.SYSTEM_VALIDATION);
	}

	@Override
	protected void initActionBar(Bundle savedInstanceState) {
		super.initActionBar(savedInstanceState);

		// Every check row and the version info row send taps to onClick, which dispatches by view
		// id.
		setClickListenerById(R.id.system_validation_airplane_mode_context, this);
		setClickListenerById(R.id.system_validation_phone_number_verified_context, this);
		setClickListenerById(R.id.system_validation_account_state_context, this);
		setClickListenerById(R.id.system_validation_foreign_country_context, this);
		setClickListenerById(R.id.system_validation_bluetooth_context, this);
		setClickListenerById(R.id.system_validation_sensor_connection_context, this);
		setClickListenerById(R.id.system_validation_location_context, this);
		setClickListenerById(R.id.system_validation_location_access_context, this);
		setClickListenerById(R.id.system_validation_sim_context, this);
		setClickListenerById(R.id.system_validation_mobiledata_context, this);

		appVersionText = (TextView)findViewById(R.id.system_validation_app_version_header);
		firmwareVersionText = (TextView)findViewById(R.id.system_validation_firmware_version_header);

		setClickListenerById(R.id.system_validation_app_version_info, this);
	}

	/**
	 * The app header gets the package versionName, or an empty string when there is no package
	 * info. The firmware header shows the no-sensor text when there is no user account, no sensor
	 * info, or a null sensor type or firmware version.
	 */
	private void showVersionHeaders() {

		PackageInfo packageInfo = DialogUtil.getPackageInfo(appContext);
		String appVersion = "";

		if (packageInfo!=null) {
			// String.valueOf turns a null versionName into the text "null", not an empty string.
			appVersion = String.valueOf(packageInfo.versionName);
		}
		appVersionText.setText(String.format(getString(R.string.system_validation_app_version_header), appVersion));

		UserAccountDataVO accountData = AccountRepository.loadUserAccount(appContext);

		if (accountData!=null) {

			SensorInfo sensorInfo = AccountRepository.loadSensorInfo(appContext, accountData);

			if (sensorInfo!=null && sensorInfo.getSensorType()!=null && sensorInfo.getFirmwareVersion()!=null) {

				String firmwareVersion = sensorInfo.getFirmwareVersion();
				String sensorType = sensorInfo.getSensorType();

				// The format string takes the sensor type first and the firmware version second.
				firmwareVersionText.setText(String.format(getString(R.string.system_validation_firmware_version_header), sensorType, firmwareVersion));
			}
			else {
				firmwareVersionText.setText(getString(R.string.system_validation_no_sensor_found_header));
			}
		}
		else {
			firmwareVersionText.setText(getString(R.string.system_validation_no_sensor_found_header));
		}
	}

	@Override
	protected void onResume() {
		// Runs on every return to the screen, so enabled states and headers reflect changes made
		// while the activity was paused.
		super.onResume();

		refreshTestStates();
		showVersionHeaders();
	}

	@Override
	public void handleMessage(View viewContainer, Message message) {

		// nur EventMessage verarbeiten, Message kann null sein
		if (message != null && message.obj != null && message.obj instanceof EventMessage) {

			EventMessage em = (EventMessage) message.obj;

			try {

				// Skipped while the activity is finishing, so no test is touched during teardown.
				if (em.getType() != null && !isFinishing()) {
					// Every typed event first refreshes VerifyAdditionalContent, whatever its
					// type, and then the switch picks the test for that event. With executeTest
					// false a test is only cancelled, and a completed validation test has its
					// result posted again.
					refreshValidationTest("VerifyAdditionalContent", false);

					switch (em.getType()) {
					case AIRPLANE_MODE_ENABLED:
					case AIRPLANE_MODE_DISABLED:
						// Airplane mode goes through refreshSystemTest, which also recomputes the enabled
						// state of all validation items.
						refreshSystemTest("TestAirplaneModeSystem", false);
						break;
					case NATIONAL_POSITION:
					case INTERNATIONAL_POSITION:
						refreshValidationTest("TestForeignCountryDetection", false);
						break;

					case SIM_VALID:
					case SIM_INVALID:
						refreshValidationTest("TestSimCardState", false);
						break;
					case BLUETOOTH_ACTIVATED:
					case BLUETOOTH_DEACTIVATED:
						refreshValidationTest("TestBlueToothSystem", false);
						break;
					case SENSOR_CONNECTED:
					case SENSOR_DISCONNECTED:
						refreshValidationTest("TestBlueToothSensorConnection", false);
						break;
					case DATA_CONNECTION_ACTIVE:
					case DATA_CONNECTION_DEACTIVE:
						refreshValidationTest("TestMobileNetwork", false);
						break;
					case GPS_LOCATION_ENABLED:
					case GPS_LOCATION_DISABLED:
					case WLAN_LOCATION_ENABLED:
					case WLAN_LOCATION_DISABLED:
						refreshValidationTest("TestLocationSystem", false);
						break;
					case CURRENT_USER_IS_ACTIVE:
					case CURRENT_USER_IS_INACTIVE:
						refreshValidationTest("TestAccountState", false);
						break;
					case PHONE_NUMBER_VALIDATED:
					case PHONE_NUMBER_NOT_VALIDATED:
						refreshValidationTest("TestPhoneNumberVerified", false);
						break;
					case APP_UPDATE_IS_REQUIRED:
					case APP_UPDATE_IS_NOT_REQUIRED:
						// Version events go through refreshVersionTest, which also redraws the version
						// headers.
						refreshVersionTest("TestAppVersion", false);
						break;
					case SENSOR_FIRMWARE_UPDATE_IDENTIFIED:
						refreshVersionTest("TestSensorVersion", false);
						break;
					// Other event types get only the VerifyAdditionalContent refresh above.
					default:
						break;
					}
				}
			} catch (Exception e) {
				// Any exception from a refresh is logged at debug level and dropped, so it never
				// propagates out of handleMessage.
				Logger.debug("SystemValidationActivity", e.getMessage());
			}
		}
	}

	/**
	 * Only the first scheduled test decides: if it has failed, every row is disabled whatever the
	 * later entries say, and a null or empty list enables them all.
	 */
	private final void refreshTestStates() {

		List<TestTask<SystemValidationActivity>> scheduledTests = testRegistry.getScheduledTests();

		if (scheduledTests!=null && scheduledTests.size()>0) {
			setValidationsEnabled(!scheduledTests.get(0).hasFailed());
		}
		else {
			setValidationsEnabled(true);
		}

	}

	/**
	 * Covers nine rows; the airplane mode row is not among them, so it stays usable when the
	 * others are blocked.
	 */
	private final void setValidationsEnabled(boolean enabled) {

		setItemState(R.id.system_validation_foreign_country_context, enabled, getResources().getString(R.string.system_validation_foreign_country_test_impossible));
		setItemState(R.id.system_validation_account_state_context, enabled, getResources().getString(R.string.system_validation_account_state_validation_impossible));
		setItemState(R.id.system_validation_phone_number_verified_context, enabled, getResources().getString(R.string.system_validation_phone_number_validation_impossible));
		setItemState(R.id.system_validation_bluetooth_context, enabled, getResources().getString(R.string.system_validation_bluetooth_impossible));
		setItemState(R.id.system_validation_sensor_connection_context, enabled, getResources().getString(R.string.system_validation_sensor_impossible));
		setItemState(R.id.system_validation_location_context, enabled, getResources().getString(R.string.system_validation_location_service_impossible));
		setItemState(R.id.system_validation_location_access_context, enabled, getResources().getString(R.string.system_validation_google_location_access_impossible));
		setItemState(R.id.system_validation_sim_context, enabled, getResources().getString(R.string.system_validation_sim_impossible));
		setItemState(R.id.system_validation_mobiledata_context, enabled, getResources().getString(R.string.system_validation_mobile_data_impossible));

	}

	/**
	 * Ids with no view in the layout are skipped. Disabling switches to the hint color, replaces
	 * the text with the given message, tags the view with the cancel icon id and passes that icon
	 * as the first drawable argument. Enabling resets only the enabled flag and the text color;
	 * text, tag and icon are left as they are.
	 */
	private final void setItemState(int id, boolean isEnabled, String text) {
		TextView tv = (TextView)findViewById(id);
		if (tv!=null) {
			tv.setEnabled(isEnabled);

			if (isEnabled) {
				tv.setTextColor(getResources().getColor(R.color.primary_text_color));
			}
			else {
				tv.setTextColor(getResources().getColor(R.color.hint_text_color));
				tv.setText(text);
				tv.setTag(R.drawable.ic_action_cancel);
				ActivityIntents.setDrawables(tv, R.drawable.ic_action_cancel, 0, 0, 0);
			}

		}
	}


	/**
	 * Looks only in the version tests. The task is cancelled, then run again only when executeTest
	 * is true and it is not completed. The headers are redrawn in every case, even for an unknown
	 * identifier.
	 */
	private void refreshVersionTest(final String identifier, boolean executeTest) {
		if (testRegistry != null && testRegistry.getVersionTests().containsKey(identifier)) {

			TestTask<SystemValidationActivity> testTask = testRegistry.getVersionTests().get(identifier);
			if (testTask != null) {
				testTask.cancel();
				if (!testTask.isCompleted() && executeTest) {
					testTask.execute();
				}
			}
		}
		showVersionHeaders();
	}


	/**
	 * Does nothing unless the identifier is a validation test and the registry reports validation
	 * as enabled. After cancelling, a completed task is handed to postTestResult as its own
	 * result, and an unfinished one runs only when executeTest is true. For example, a tap on an
	 * unfinished TestSimCardState runs it, while a SIM event only cancels it.
	 */
	private final void refreshValidationTest(final String identifier, boolean executeTest) {
		if (testRegistry != null && testRegistry.getValidationTests().containsKey(identifier) && testRegistry.isValidationEnabled()) {
			TestTask<SystemValidationActivity> testTask = testRegistry.getValidationTests().get(identifier);
			if (testTask != null) {
				testTask.cancel();
				if (testTask.isCompleted()) {
					postTestResult(testTask, 0);
				} else {
					if (executeTest) {
						testTask.execute();
					}
				}
			}
		}
	}


	/**
	 * Looks only in the system tests. Unlike refreshValidationTest there is no completed check, and the item
	 * states are refreshed even when the identifier is unknown.
	 */
	private final void refreshSystemTest(final String identifier, boolean executeTest) {
		if (testRegistry != null && testRegistry.getSystemTests().containsKey(identifier)) {
			TestTask<SystemValidationActivity> testTask = testRegistry.getSystemTests().get(identifier);
			if (testTask != null) {
				testTask.cancel();
				if (executeTest) {
					testTask.execute();
				}
			}
		}
		refreshTestStates();
	}


	/**
	 * A null view or an unlisted id is ignored. The airplane row takes the system-test path, the
	 * version info row opens the store, and every other row calls refreshValidationTest with
	 * execution.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			if (v.getId() == R.id.system_validation_airplane_mode_context) {
				onClickValidationAirplaneMode(v);
			} else if (v.getId() == R.id.system_validation_phone_number_verified_context) {
				onClickPhoneNumberVerifiedTest(v);
			} else if (v.getId() == R.id.system_validation_account_state_context) {
				onClickAccountStateVerifiedTest(v);
			} else if (v.getId() == R.id.system_validation_foreign_country_context) {
				onClickValidationForeignCountry(v);
			} else if (v.getId() == R.id.system_validation_bluetooth_context) {
				onClickValidateBluetooth(v);
			} else if (v.getId() == R.id.system_validation_sensor_connection_context) {
				onClickValidateSensorConnection(v);
			} else if (v.getId() == R.id.system_validation_location_context) {
				onClickValidateLocationService(v);
			} else if (v.getId() == R.id.system_validation_location_access_context) {
				onClickValidateGoogleLocationAccess(v);
			} else if (v.getId() == R.id.system_validation_sim_context) {
				onClickValidatSIMCard(v);
			} else if (v.getId() == R.id.system_validation_mobiledata_context) {
				onClickValidateMobileData(v);
			} else if (v.getId() == R.id.system_validation_app_version_info) {
				openPlayStore();
			}
		}
	}

	/**
	 * Starts a market details intent only on a resolved handler from the com.android.vending
	 * package, and opens the store website in a browser when no such handler exists or every start
	 * fails.
	 */
	private void openPlayStore() {

		// package name under which the app is listed in the Playstore
		String packageName = getString(R.string.playstore_package_name);

		// A blank or whitespace-only resource value falls back to this app's own package name.
		if (packageName==null || packageName.trim().isEmpty()) {
			// otherwise use the package name of this app
			packageName = getPackageName();
		}

		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
		PackageManager manager = appContext.getPackageManager();
		// Flags 0 lists all matching activities, not only those that accept the default category.
		List<ResolveInfo> resolveInfoList = manager.queryIntentActivities(marketIntent, 0);

		boolean playstoreStarted = false;
		if (resolveInfoList!=null) {

			int position = 0;
			// Stops at the first handler that started; an exception on one handler is logged and
			// the next one is tried.
			while (position<resolveInfoList.size() && !playstoreStarted) {
				ResolveInfo resolveInfo = resolveInfoList.get(position);
				ActivityInfo activityInfo = resolveInfo!=null?resolveInfo.activityInfo:null;

				try {
					if (activityInfo != null && activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
						// The explicit component pins the intent to that store activity, so the
						// system shows no chooser.
						ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
						marketIntent.setComponent(name);
						// NEW_TASK is required because the start goes through the application
						// context, not an activity.
						marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appContext.startActivity(marketIntent);
						playstoreStarted = true;
					}
				}
				catch(Exception e) {
					// fehler beim öffnen des Playstore
					Logger.error("SystemValidationActivity", e.getMessage());
				}
				position++;

			}
		}

		// no playstore available open the browser and load the playstore website instead
		if (!playstoreStarted) {
			String url = "https://play.google.com/store";
			Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(browser);
			}
			catch (Exception e) {
				// A failed browser start is only logged, so the tap then has no visible effect.
				Logger.error("SystemValidationActivity", e.getMessage(), e);
			}
		}
	}


	@Override
	public void onTestResult(TestResult result) {
		// Forwards each reported result to postTestResult with stage 0.
		postTestResult(result, 0);
	}

	private final void postTestResult(final TestResult result, final int stage) {

		// Unlocking in finally means an exception from addResult still releases the lock, so later
		// results are not blocked.
		lock.lock();
		try {

			// Ergebnis registrieren
			testRegistry.addResult(result);

		} finally {

			lock.unlock();
		}

	}

	public void onClickValidationAirplaneMode(View v) {
		// Airplane mode is the only row that uses refreshSystemTest, which also recomputes which
		// other rows are enabled.
		refreshSystemTest("TestAirplaneModeSystem", true);
	}

	public void onClickPhoneNumberVerifiedTest(View v) {
		refreshValidationTest("TestPhoneNumberVerified", true);
	}

	public void onClickAccountStateVerifiedTest(View v) {
		refreshValidationTest("TestAccountState", true);
	}

	public void onClickValidationForeignCountry(View v) {
		refreshValidationTest("TestForeignCountryDetection", true);
	}

	public void onClickValidateBluetooth(View v) {
		refreshValidationTest("TestBlueToothSystem", true);
	}

	public void onClickValidateSensorConnection(View v) {
		refreshValidationTest("TestBlueToothSensorConnection", true);
	}

	public void onClickValidateLocationService(View v) {
		refreshValidationTest("TestLocationSystem", true);
	}

	public void onClickValidateGoogleLocationAccess(View v) {
		// No event in handleMessage refreshes TestGoogleLocationAccess, so this row changes only
		// on a tap.
		refreshValidationTest("TestGoogleLocationAccess", true);
	}

	public void onClickValidatSIMCard(View v) {
		refreshValidationTest("TestSimCardState", true);
	}

	public void onClickValidateMobileData(View v) {
		refreshValidationTest("TestMobileNetwork", true);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Any selected item, whatever its id, navigates through ActivityNavigator with NO_HISTORY,
		// SINGLE_TOP, NEW_TASK and CLEAR_TOP.
		ActivityNavigator.navigate(getApplicationContext(), null,
				Intent.FLAG_ACTIVITY_NO_HISTORY |
						   Intent.FLAG_ACTIVITY_SINGLE_TOP |
						   Intent.FLAG_ACTIVITY_NEW_TASK |
						   Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back navigates with the same flags minus NO_HISTORY and still passes the key to super,
		// so the default back handling runs as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityNavigator.navigate(getApplicationContext(), null,
					Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the overlay registered in onCreate; the static field keeps its value for the
		// next instance's attach call.
		EventBus.getInstance().unregister(progressOverlay);
	}

}
