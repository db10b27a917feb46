/*
 * Tests the main screen under Robolectric: entry from the registration confirmation, the drawer
 * rows and their fragments, account switching, and the dialogs that guard drawer targets. Before
 * each test, freshBus copies the instance fields of a newly constructed EventBus into the
 * singleton. Events posted in one test therefore do not carry into the next. account creates
 * accounts that share a user id and token, and mainScreen makes one of them active, builds the
 * screen and idles the looper.
 */
package de.weltalor.umd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.activity.fragment.SettingsFragment;
import de.weltalor.umd.activity.fragment.SystemOverviewFragment;
import de.weltalor.umd.activity.register.account.AccountRegistrationConfirmationActivity;
import de.weltalor.umd.activity.register.account.VehicleRegistrationMarkActivity;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.AccountType;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.menu.model.DrawerMenuItem;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.vo.UserAccountDataVO;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The bus lives as long as the process: each method starts from the bus of a fresh start.
     */
    @Before
    public void freshBus() throws Exception {
        // The constructor is not public, so it is opened through reflection.
        Constructor<EventBus> create = EventBus.class.getDeclaredConstructor();
        create.setAccessible(true);
        EventBus fresh = create.newInstance();
        for (Field field : EventBus.class.getDeclaredFields()) {
            // Static fields are skipped, which keeps the singleton reference itself. Only its
            // per-instance state is replaced with that of a fresh bus.
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(EventBus.getInstance(), field.get(fresh));
            }
        }
    }

    /**
     * All accounts get user id 1000 and the same token. Only type, status and mark vary between
     * them.
     */
    private UserAccount account(AccountType type, AccountStatus status, String mark) {
        UserAccountDataVO data = new UserAccountDataVO();
        data.setUserId(1000L);
        data.setToken("token");
        data.setAccountType(type);
        data.setStatus(status);
        data.setVehicleRegistrationMark(mark);
        return AccountManager.getInstance().createAccount(context, data);
    }

    private MainActivity mainScreen(UserAccount active) {
        AccountManager.getInstance().setActiveAccount(context, active);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles so work the screen posted during setup has run before the test reads the header or
        // the fragment.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmationFinishOpensTheSystemOverviewAndTheDrawerRowsShowTheirFragments() {
        AccountManager.getInstance().setActiveAccount(context, account(AccountType.MAIN_USER, AccountStatus.ACTIVE, "B-AB 123"));
        ActivityController<AccountRegistrationConfirmationActivity> confirmation = Robolectric
                .buildActivity(AccountRegistrationConfirmationActivity.class).setup();
        // Finish must start the next screen and finish the confirmation. The confirmation is then
        // torn down before MainActivity is built from that intent.
        confirmation.get().findViewById(R.id.account_confirmation_finish).performClick();
        Intent next = shadowOf(confirmation.get()).getNextStartedActivity();
        assertTrue(confirmation.get().isFinishing());
        confirmation.pause().stop().destroy();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SystemOverviewFragment);
        assertEquals("System overview", main.getSupportActionBar().getTitle());
        // The drawer header shows the vehicle mark in the content view and the account type in the
        // title.
        assertEquals("B-AB 123", text(main, R.id.content));
        assertEquals("Main user", text(main, R.id.title));

        ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
        String[] rows = new String[drawer.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((DrawerMenuItem) drawer.getAdapter().getItem(i)).getTitle();
        }
        // The rows include the section headers "System" and "Account", which take their own
        // positions.
        assertEquals("[System, System overview, Register sensor, Debugging, Account, Account data, Guest users, Settings]",
                java.util.Arrays.toString(rows));

        main.showFragment(ActivityTarget.SETTINGS.getPosition());
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SettingsFragment);
        assertEquals("Settings", main.getSupportActionBar().getTitle());
    }

    @Test
    public void switchingTheAccountChangesTheHeaderAndAnAccountWithoutMarkGoesToTheMarkScreen() {
        UserAccount main = account(AccountType.MAIN_USER, AccountStatus.ACTIVE, "B-AB 123");
        account(AccountType.GUEST, AccountStatus.ACTIVE, "M-XY 9");
        account(AccountType.GUEST, AccountStatus.NOT_VALID_YET, null);
        MainActivity screen = mainScreen(main);

        // The switch turns the drawer into an account list with one row per account, three here.
        screen.findViewById(R.id.account_switch).performClick();
        ListView drawer = (ListView) screen.findViewById(R.id.list_slidermenu);
        assertEquals(3, drawer.getAdapter().getCount());
        // Position 1 is the guest that has a mark, so the header changes to that account.
        drawer.performItemClick(null, 1, 1);
        assertEquals("Guest user", text(screen, R.id.title));
        assertEquals("M-XY 9", text(screen, R.id.content));

        screen.findViewById(R.id.account_switch).performClick();
        // Position 2 is the account without a mark. Instead of a header change, the vehicle
        // registration mark screen is started.
        drawer.performItemClick(null, 2, 2);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VehicleRegistrationMarkActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void guardsShowTheirDialogInsteadOfTheTarget() {
        // A main user that is not valid yet is refused sensor registration and guest management,
        // each with its own message.
        MainActivity screen = mainScreen(account(AccountType.MAIN_USER, AccountStatus.NOT_VALID_YET, "B-AB 123"));
        assertDialogFor(screen, ActivityTarget.REGISTER_SENSOR, R.string.register_sensor_user_invalid);
        assertDialogFor(screen, ActivityTarget.MANAGE_GUEST_USER, R.string.register_guest_user_locked_user);

        // Once a sensor is connected, account data registration and account switching are refused
        // with the temporary messages.
        EventBus.getInstance().post(context, EventType.SENSOR_CONNECTED);
        assertDialogFor(screen, ActivityTarget.ACCOUNT_DATA_REGISTRATION, R.string.register_account_temp_disabled);
        screen.findViewById(R.id.account_switch).performClick();
        ((ListView) screen.findViewById(R.id.list_slidermenu)).performItemClick(null, 0, 0);
        assertLatestDialog(R.string.switch_user_user_temp_disabled);

        // After an update is required, account data registration shows the update message instead.
        EventBus.getInstance().post(context, EventType.APP_UPDATE_IS_REQUIRED);
        assertDialogFor(screen, ActivityTarget.ACCOUNT_DATA_REGISTRATION, R.string.register_account_disabled_critical_app_update);
        // None of the refused targets replaced the starting fragment.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SystemOverviewFragment);
    }

    private void assertDialogFor(MainActivity screen, ActivityTarget target, int messageId) {
        screen.showFragment(target.getPosition());
        ShadowLooper.idleMainLooper();
        assertLatestDialog(messageId);
    }

    private void assertLatestDialog(int messageId) {
        // assertNotNull fails the test when no dialog was shown at all.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(context.getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }
}
