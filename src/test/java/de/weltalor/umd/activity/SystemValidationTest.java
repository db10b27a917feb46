/*
 * Robolectric tests of the system validation screen, which shows one item each for airplane mode,
 * Bluetooth, the SIM, location access, the app version and the firmware version. Each item has a
 * text and an icon, and the icon's drawable id is kept as the view's tag. The tests open the
 * screen from the settings list or directly, set the phone's state through shadows and broadcasts,
 * and tap items to run their checks. assertItem then reads back each item's text and tag. One test
 * registers an account against a back end stub that demands a newer app; another checks which
 * intent the version item starts.
 */
package de.weltalor.umd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.register.account.AccountRegistrationConfirmationActivity;
import de.weltalor.umd.activity.register.account.AccountRegistrationTest;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.stub.UmdBackend;

@RunWith(RobolectricTestRunner.class)
public class SystemValidationTest {

    /**
     * The application is used for the settings, the shadows, the broadcasts and the resource
     * strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fromTheSettingsAirplaneModeOnFailsAndDisablesTheChecksAndOffLetsThemRun() {
        // Airplane mode is switched on before MainActivity is created, so the validation screen
        // starts with it on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showFragment(ActivityTarget.SETTINGS.getPosition());
        ShadowLooper.idleMainLooper();
        ListView settings = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        // Position 5 of the settings list, whose fragment view is the list itself, opens the
        // validation screen.
        settings.performItemClick(null, 5, 5);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SystemValidationActivity.class.getName(), next.getComponent().getClassName());
        SystemValidationActivity screen = Robolectric.buildActivity(SystemValidationActivity.class, next).setup().get();

        assertItem(screen, R.id.system_validation_airplane_mode_context, R.string.system_validation_airplane_mode_failed,
                R.drawable.ic_action_cancel);
        TextView bluetooth = (TextView) screen.findViewById(R.id.system_validation_bluetooth_context);
        // While airplane mode is on, the Bluetooth item is disabled and shows the "impossible"
        // text with the cancel icon; the SIM item is disabled as well.
        assertFalse(bluetooth.isEnabled());
        assertItem(screen, R.id.system_validation_bluetooth_context, R.string.system_validation_bluetooth_impossible,
                R.drawable.ic_action_cancel);
        assertFalse(((TextView) screen.findViewById(R.id.system_validation_sim_context)).isEnabled());
        assertEquals("App version 1.0", text(screen, R.id.system_validation_app_version_header));
        // No sensor is connected, so the firmware header shows the no-sensor text.
        assertEquals(app.getString(R.string.system_validation_no_sensor_found_header),
                text(screen, R.id.system_validation_firmware_version_header));
        // a tap while airplane mode is on runs nothing
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bluetooth.performClick();
        assertEquals(app.getString(R.string.system_validation_bluetooth_impossible), bluetooth.getText().toString());

        // The setting is cleared and the airplane-mode broadcast is sent. Once the looper has run,
        // the Bluetooth item is enabled again, and a tap now checks the adapter, which is on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        ShadowLooper.idleMainLooper();
        assertTrue(bluetooth.isEnabled());
        bluetooth.performClick();
        assertItem(screen, R.id.system_validation_bluetooth_context, R.string.system_validation_bluetooth_ok,
                R.drawable.ic_action_accept);
        // Tapping the airplane-mode item checks again and now passes.
        screen.findViewById(R.id.system_validation_airplane_mode_context).performClick();
        assertItem(screen, R.id.system_validation_airplane_mode_context, R.string.system_validation_airplane_mode_ok,
                R.drawable.ic_action_accept);
    }

    @Test
    public void thePhonesBroadcastsRefreshTheCheckedItems() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SystemValidationActivity screen = Robolectric.buildActivity(SystemValidationActivity.class).setup().get();
        screen.findViewById(R.id.system_validation_bluetooth_context).performClick();
        assertItem(screen, R.id.system_validation_bluetooth_context, R.string.system_validation_bluetooth_ok,
                R.drawable.ic_action_accept);
        // The SIM item has not been tapped; its current text is recorded to compare after the
        // broadcasts.
        TextView sim = (TextView) screen.findViewById(R.id.system_validation_sim_context);
        String unchecked = sim.getText().toString();

        // Bluetooth off and SIM absent are both announced by broadcast. The Bluetooth item,
        // checked before, is checked again and fails, while the SIM item keeps its text and its
        // null tag.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertItem(screen, R.id.system_validation_bluetooth_context, R.string.system_validation_bluetooth_failed,
                R.drawable.ic_action_cancel);
        assertEquals("an item not checked yet stays so", unchecked, sim.getText().toString());
        assertNull(sim.getTag());
    }

    @Test
    public void aBackEndThatTakesOnlyANewerAppBlocksTheSensorRegistrationAndFailsTheVersionItem() throws Exception {
        // The argument "app=2:2" makes the stub accept only a newer app, as the failing version
        // item below shows.
        UmdBackend backend = UmdBackend.start(8765, "A1B2C:2A3B4C5D", "app=2:2");
        try {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3e2d1c");
            shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
            // Building the confirmation activity with this intent registers the account against
            // the stub, which is stopped in finally before the screens below open.
            Robolectric.buildActivity(AccountRegistrationConfirmationActivity.class,
                    AccountRegistrationTest.registerNumber("2A3B4C5D", "01711234567")).setup();
        } finally {
            backend.stop();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the sensor registration target shows the critical app update dialog in place of
        // the registration.
        main.showFragment(ActivityTarget.REGISTER_SENSOR.getPosition());
        assertEquals(app.getString(R.string.register_sensor_disabled_critical_app_update),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        SystemValidationActivity screen = Robolectric.buildActivity(SystemValidationActivity.class).setup().get();
        assertItem(screen, R.id.system_validation_app_version_info, R.string.system_validation_app_version_failed,
                R.drawable.ic_action_cancel);
    }

    @Test
    public void theLocationAccessFailsOnceTheUserRevokedItInTheSettings() {
        // The permission is granted, but the location app op is set to ignored, as when the user
        // revokes access in the settings; the check must still fail.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_COARSE_LOCATION,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        SystemValidationActivity screen = Robolectric.buildActivity(SystemValidationActivity.class).setup().get();
        screen.findViewById(R.id.system_validation_location_access_context).performClick();
        assertItem(screen, R.id.system_validation_location_access_context,
                R.string.system_validation_location_access_failed, R.drawable.ic_action_cancel);
    }

    @Test
    public void theVersionItemOpensTheStoreAppOrElseTheWebStore() {
        SystemValidationActivity screen = Robolectric.buildActivity(SystemValidationActivity.class).setup().get();
        // While no app resolves the market intent, the tap opens the web store address with no
        // component set.
        screen.findViewById(R.id.system_validation_app_version_info).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store"), browser.getData());
        assertNull(browser.getComponent());

        // Two activities resolve the market address; the opened intent is tied to
        // com.android.vending, whichever order the two were added in.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.weltalor.umd"));
        ResolveInfo other = resolver("org.example.store");
        ResolveInfo store = resolver("com.android.vending");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, other);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        screen.findViewById(R.id.system_validation_app_version_info).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(market.getData(), opened.getData());
        assertEquals("com.android.vending", opened.getComponent().getPackageName());
        assertEquals("StoreActivity", opened.getComponent().getClassName());
        // Each tap starts exactly one activity.
        assertNull("one intent only", shadowOf(app).getNextStartedActivity());
    }

    /**
     * Builds a ResolveInfo with the package name on both the activity and its application info;
     * the activity name "StoreActivity" becomes the started component's class.
     */
    private static ResolveInfo resolver(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = "StoreActivity";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    /**
     * The item's text must match the string resource, and its tag must equal the icon's drawable
     * id.
     */
    private void assertItem(SystemValidationActivity screen, int id, int text, int icon) {
        assertEquals(app.getString(text), text(screen, id));
        assertEquals(icon, screen.findViewById(id).getTag());
    }

    private static String text(SystemValidationActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
