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
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountSettings;
import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.data.db.Database;
import de.weltalor.umd.data.db.model.SensorInfo;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.navigation.target.ActivityTarget;

@RunWith(RobolectricTestRunner.class)
public class SystemValidationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fromTheSettingsAirplaneModeOnFailsAndDisablesTheChecksAndOffLetsThemRun() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showFragment(ActivityTarget.SETTINGS.getPosition());
        ShadowLooper.idleMainLooper();
        ListView settings = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        settings.performItemClick(null, 5, 5);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SystemValidationActivity.class.getName(), next.getComponent().getClassName());
        SystemValidationActivity screen = Robolectric.buildActivity(SystemValidationActivity.class, next).setup().get();

        assertItem(screen, R.id.system_validation_airplane_mode_context, R.string.system_validation_airplane_mode_failed,
                R.drawable.ic_action_cancel);
        TextView bluetooth = (TextView) screen.findViewById(R.id.system_validation_bluetooth_context);
        assertFalse(bluetooth.isEnabled());
        assertItem(screen, R.id.system_validation_bluetooth_context, R.string.system_validation_bluetooth_impossible,
                R.drawable.ic_action_cancel);
        assertFalse(((TextView) screen.findViewById(R.id.system_validation_sim_context)).isEnabled());
        assertEquals("App version 1.0", text(screen, R.id.system_validation_app_version_header));
        assertEquals(app.getString(R.string.system_validation_no_sensor_found_header),
                text(screen, R.id.system_validation_firmware_version_header));
        // a tap while airplane mode is on runs nothing
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bluetooth.performClick();
        assertEquals(app.getString(R.string.system_validation_bluetooth_impossible), bluetooth.getText().toString());

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        EventBus.getInstance().post(app, EventType.AIRPLANE_MODE_DISABLED);
        ShadowLooper.idleMainLooper();
        assertTrue(bluetooth.isEnabled());
        bluetooth.performClick();
        assertItem(screen, R.id.system_validation_bluetooth_context, R.string.system_validation_bluetooth_ok,
                R.drawable.ic_action_accept);
        screen.findViewById(R.id.system_validation_airplane_mode_context).performClick();
        assertItem(screen, R.id.system_validation_airplane_mode_context, R.string.system_validation_airplane_mode_ok,
                R.drawable.ic_action_accept);
    }

    @Test
    public void busEventsRefreshTheCheckedItemsAndTheFirmwareHeader() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SystemValidationActivity screen = Robolectric.buildActivity(SystemValidationActivity.class).setup().get();
        screen.findViewById(R.id.system_validation_bluetooth_context).performClick();
        assertItem(screen, R.id.system_validation_bluetooth_context, R.string.system_validation_bluetooth_ok,
                R.drawable.ic_action_accept);
        TextView sim = (TextView) screen.findViewById(R.id.system_validation_sim_context);
        String unchecked = sim.getText().toString();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        EventBus.getInstance().post(app, EventType.BLUETOOTH_DEACTIVATED);
        EventBus.getInstance().post(app, EventType.SIM_INVALID);
        ShadowLooper.idleMainLooper();
        assertItem(screen, R.id.system_validation_bluetooth_context, R.string.system_validation_bluetooth_failed,
                R.drawable.ic_action_cancel);
        assertEquals("an item not checked yet stays so", unchecked, sim.getText().toString());
        assertNull(sim.getTag());

        UserAccount account = new UserAccount();
        AccountTable.insert(app, account);
        new AccountSettings(app).setActiveAccountId(account.getAccountId());
        SensorInfo sensor = new SensorInfo();
        sensor.setUserId(account.getAccountId().intValue());
        sensor.setBluetoothAddress("00:11:22:33:44:55");
        sensor.setSensorType("MAIN");
        Database.getInstance(app).getSensorDao().insert(sensor);
        EventBus.getInstance().post(app, EventType.SENSOR_FIRMWARE_UPDATE_IDENTIFIED);
        ShadowLooper.idleMainLooper();
        assertEquals("without a firmware version there is no sensor to show",
                app.getString(R.string.system_validation_no_sensor_found_header),
                text(screen, R.id.system_validation_firmware_version_header));

        sensor.setFirmwareVersion("2.3");
        Database.getInstance(app).getSensorDao().update(sensor);
        EventBus.getInstance().post(app, EventType.SENSOR_FIRMWARE_UPDATE_IDENTIFIED);
        ShadowLooper.idleMainLooper();
        assertEquals("Sensor MAIN, firmware 2.3", text(screen, R.id.system_validation_firmware_version_header));
    }

    @Test
    public void theLocationAccessFailsOnceTheUserRevokedItInTheSettings() {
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
        screen.findViewById(R.id.system_validation_app_version_info).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store"), browser.getData());
        assertNull(browser.getComponent());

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
        assertNull("one intent only", shadowOf(app).getNextStartedActivity());
    }

    private static ResolveInfo resolver(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = "StoreActivity";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    private void assertItem(SystemValidationActivity screen, int id, int text, int icon) {
        assertEquals(app.getString(text), text(screen, id));
        assertEquals(icon, screen.findViewById(id).getTag());
    }

    private static String text(SystemValidationActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
