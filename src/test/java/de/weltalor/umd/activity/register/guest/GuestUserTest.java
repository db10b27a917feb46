/*
 * Tests adding and deleting guest users of a main account that owns the mark B-AB 123, all against
 * the stub back end. Setup registers an account, sends that mark through
 * VehicleRegistrationMarkActivity and keeps the resulting active account as owner. Guests are
 * added from the main screen's guest fragment through GuestUserRegistrationActivity and removed
 * through GuestUserDeletionActivity and GuestUserDeletedActivity. Each screen is opened from the
 * intent the previous one started, with open checking the target class first. Assertions read both
 * the screens' texts and the owner's guest rows in AccountTable.
 */
package de.weltalor.umd.activity.register.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.MainActivity;
import de.weltalor.umd.activity.register.account.AccountRegistrationTest;
import de.weltalor.umd.activity.register.account.VehicleRegistrationMarkActivity;
import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.stub.UmdBackend;
import de.velrovan.widget.MaterialEditText;

@RunWith(RobolectricTestRunner.class)
public class GuestUserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private UmdBackend backend;

    /**
     * The main account, read after the mark was stored; tests compare guests and the active
     * account against its id.
     */
    private UserAccount owner;

    @Before
    public void registerAMainUserWithAMark() throws Exception {
        backend = UmdBackend.start(8765, "A1B2C:2A3B4C5D");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3e2d1c");
        AccountRegistrationTest.registerNumber("2A3B4C5D", "01711234567");
        Activity mark = Robolectric.buildActivity(VehicleRegistrationMarkActivity.class).setup().get();
        field(mark, R.id.distinction_indicator_field).setText("B");
        field(mark, R.id.identification_digit_characters_field).setText("AB");
        field(mark, R.id.identification_digit_field).setText("123");
        mark.findViewById(R.id.send_vehicle_data).performClick();
        // Waits until the mark screen has moved on, so owner is read only after the mark has been
        // stored on the account.
        AccountRegistrationTest.awaitStartedActivity(mark);
        owner = AccountRepository.getActiveAccount(context);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static MaterialEditText field(Activity activity, int id) {
        return (MaterialEditText) activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checking the class name first makes a wrong navigation fail with both class names, before
     * Robolectric builds the wrong screen.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The main screen as its drawer's guest row shows it, once it has loaded the guest list. */
    private MainActivity guestScreen(Intent intent) throws InterruptedException {
        MainActivity main = open(MainActivity.class, intent);
        // Waits up to 250 rounds of 20 ms while the latest dialog is still showing; the loop ends
        // as soon as there is none or it is closed, and the test goes on even if the limit is
        // reached.
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Switches to the guest fragment by the position of MANAGE_GUEST_USER, then idles so the
        // fragment's views exist before the caller looks them up.
        main.showFragment(ActivityTarget.MANAGE_GUEST_USER.getPosition());
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Returns the intent started after the alias was sent; the tests open it as
     * GuestUserRegisteredActivity or drop it.
     */
    private Intent registerGuest(String alias) throws Exception {
        MainActivity main = guestScreen(new Intent(context, MainActivity.class));
        main.findViewById(R.id.add_guest_user).performClick();
        GuestUserRegistrationActivity registration = open(GuestUserRegistrationActivity.class,
                shadowOf(main).getNextStartedActivity());
        field(registration, R.id.guest_user_alias_field).setText(alias);
        registration.findViewById(R.id.register_guest_user).performClick();
        return AccountRegistrationTest.awaitStartedActivity(registration);
    }

    private ListView guestList(MainActivity main) {
        return (ListView) main.findViewById(R.id.guest_user_list);
    }

    @Test
    public void aRegisteredGuestShowsItsCodesAndIsListedAfterTheMainScreenRetrievedTheList() throws Exception {
        GuestUserRegisteredActivity registered = open(GuestUserRegisteredActivity.class, registerGuest("Anna"));
        // Right after one registration, the owner has exactly one guest, so index 0 is Anna.
        UserAccount guest = AccountTable.getGuestUsers(context, owner.getAccountId()).get(0);
        assertEquals("Anna is now a guest user of B-AB 123.", text(registered, R.id.created_guest_user_title));
        assertEquals(String.valueOf(guest.getUserId()), text(registered, R.id.guest_user_account));
        // The activation code must be eight characters from A to Z and 2 to 9, shown in a view
        // that is disabled.
        assertTrue(text(registered, R.id.guest_user_activation_code).matches("[A-Z2-9]{8}"));
        assertFalse(registered.findViewById(R.id.guest_user_activation_code).isEnabled());

        registered.findViewById(R.id.finish_guest_user_registration).performClick();
        MainActivity main = guestScreen(shadowOf(registered).getNextStartedActivity());
        // After the guest list was retrieved again, the owner's row has no request type left.
        assertNull(AccountTable.findById(context, owner.getAccountId()).getRequestType());
        assertEquals("Anna", guestList(main).getAdapter().getItem(0));
        main.findViewById(R.id.account_switch).performClick();
        assertEquals(2, ((ListView) main.findViewById(R.id.list_slidermenu)).getAdapter().getCount());
    }

    @Test
    public void theOwnerDeletesOneGuestAndTheOtherStays() throws Exception {
        registerGuest("Anna");
        registerGuest("Ben");
        MainActivity main = guestScreen(new Intent(context, MainActivity.class));
        // Item 0 is Anna, as the deletion question below confirms.
        guestList(main).performItemClick(null, 0, 0);
        GuestUserDeletionActivity deletion = open(GuestUserDeletionActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Delete the guest user Anna of B-AB 123?", text(deletion, R.id.guest_user_deletion_question));
        deletion.findViewById(R.id.initiate_guest_user_deletion).performClick();

        Activity deleted = open(GuestUserDeletedActivity.class, AccountRegistrationTest.awaitStartedActivity(deletion));
        assertEquals("The guest user Anna was deleted.", text(deleted, R.id.guest_user_delete_hint));
        deleted.findViewById(R.id.finish_guest_user_delete).performClick();
        main = guestScreen(shadowOf(deleted).getNextStartedActivity());
        assertEquals(1, guestList(main).getAdapter().getCount());
        assertEquals("Ben", guestList(main).getAdapter().getItem(0));
        // Deleting a guest as the owner must leave the owner as the active account.
        assertEquals(owner.getAccountId(), AccountRepository.getActiveAccount(context).getAccountId());
    }

    @Test
    public void anEmptyOrRepeatedAliasIsMarkedAndNothingIsSent() throws Exception {
        registerGuest("Anna");
        // Builds the registration screen directly from the owner's id, passed as an int extra,
        // instead of going through the main screen.
        Intent intent = new Intent().putExtra("UserAccountId", owner.getAccountId().intValue());
        GuestUserRegistrationActivity registration = open(GuestUserRegistrationActivity.class,
                intent.setClass(context, GuestUserRegistrationActivity.class));
        assertEquals("Enter an alias for a new guest user of B-AB 123.", text(registration, R.id.create_alias_for));
        Dialog before = ShadowDialog.getLatestDialog();
        // A blank alias is rejected as empty, and Anna with a trailing space is treated as the
        // existing Anna.
        String[][] cases = {{" ", "Enter an alias."}, {"Anna ", "Anna is already a guest user of B-AB 123."}};
        for (String[] c : cases) {
            field(registration, R.id.guest_user_alias_field).setText(c[0]);
            registration.findViewById(R.id.register_guest_user).performClick();
            assertEquals(c[1], field(registration, R.id.guest_user_alias_field).getError());
        }
        // Neither rejected alias may open a dialog, start a screen or add a guest row.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(registration).getNextStartedActivity());
        assertEquals(1, AccountTable.getGuestUsers(context, owner.getAccountId()).size());
    }

    @Test
    public void aGuestDeletesHimselfOnceAndTheMainUserBecomesActive() throws Exception {
        registerGuest("Anna");
        UserAccount anna = AccountTable.getGuestUsers(context, owner.getAccountId()).get(0);
        // With Anna active, the main screen must show the guest's view: no add button, but a
        // button to delete the own account.
        AccountManager.getInstance().setActiveAccount(context, anna);
        MainActivity main = guestScreen(new Intent(context, MainActivity.class));
        assertEquals(View.GONE, main.findViewById(R.id.add_guest_user).getVisibility());
        main.findViewById(R.id.delete_own_guest_user).performClick();
        Intent self = shadowOf(main).getNextStartedActivity();
        GuestUserDeletionActivity deletion = open(GuestUserDeletionActivity.class, self);
        // A second deletion screen from a copy of the same intent, opened before the first one
        // deletes, so it can later send a deletion for a guest the back end has already removed.
        GuestUserDeletionActivity again = open(GuestUserDeletionActivity.class, new Intent(self));
        assertEquals("Delete your guest account for B-AB 123?", text(deletion, R.id.guest_user_deletion_question));
        deletion.findViewById(R.id.initiate_guest_user_deletion).performClick();

        Activity deleted = open(GuestUserDeletedActivity.class, AccountRegistrationTest.awaitStartedActivity(deletion));
        assertEquals("Your guest account was deleted.", text(deleted, R.id.guest_user_delete_hint));
        // After a guest deletes itself, the owner becomes the active account again.
        assertEquals(owner.getAccountId(), AccountRepository.getActiveAccount(context).getAccountId());

        // the back end knows the guest no more
        again.findViewById(R.id.initiate_guest_user_deletion).performClick();
        assertTrue(AccountRegistrationTest.awaitDialog("The guest user is not known.").isShowing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
