/*
 * Tests the vehicle registration mark screen for an account registered through
 * AccountRegistrationTest.registerNumber against the stub back end. A mark is entered in three
 * parts, the distinction indicator, the identification letters and the identification digits.
 * Sending either stores the joined mark on the active account and returns to the main screen, or
 * sets an error on the field whose part is invalid. Each test gets a newly registered account and
 * a newly built screen from registerAnAccount.
 */
package de.weltalor.umd.activity.register.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.MainActivity;
import de.weltalor.umd.stub.UmdBackend;
import de.velrovan.widget.MaterialEditText;

@RunWith(RobolectricTestRunner.class)
public class VehicleRegistrationMarkTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private UmdBackend backend;

    /**
     * The screen under test; built in registerAnAccount only after an account is active.
     */
    private VehicleRegistrationMarkActivity screen;

    @Before
    public void registerAnAccount() throws Exception {
        backend = UmdBackend.start(8765, "A1B2C:2A3B4C5D");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3e2d1c");
        // Registration must finish before the screen is built, and registerNumber returns only
        // after the next screen was started.
        AccountRegistrationTest.registerNumber("2A3B4C5D", "01711234567");
        screen = Robolectric.buildActivity(VehicleRegistrationMarkActivity.class).setup().get();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Fills all three parts and presses send, so every call is one complete send attempt.
     */
    private void enter(String indicator, String letters, String digits) {
        field(R.id.distinction_indicator_field).setText(indicator);
        field(R.id.identification_digit_characters_field).setText(letters);
        field(R.id.identification_digit_field).setText(digits);
        screen.findViewById(R.id.send_vehicle_data).performClick();
    }

    private MaterialEditText field(int id) {
        return (MaterialEditText) screen.findViewById(id);
    }

    @Test
    public void aValidMarkIsStoredAndLeadsBackToTheMainScreen() throws Exception {
        // Traced: b, ab and 123 are stored as B-AB 123, upper-cased and joined with a dash and a
        // space.
        enter("b", "ab", "123");
        Intent next = AccountRegistrationTest.awaitStartedActivity(screen);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("B-AB 123", AccountRepository.getActiveAccount(context).getVehicleRegistrationMark());
    }

    @Test
    public void eachInvalidPartShowsItsErrorAndNothingIsSent() {
        // The dialog shown before any send; comparing it at the end proves that none of the four
        // attempts opened a dialog.
        Dialog before = ShadowAlertDialog.getLatestDialog();
        // The four cases: a digit in the indicator, three letters, five digits, and a trailing H
        // on the digits; each must set its own message on the named field.
        assertPartError("1X", "AB", "123", R.id.distinction_indicator_field,
                R.string.vehicle_registration_mark_invalid_distinction_indicator);
        assertPartError("B", "ABC", "123", R.id.identification_digit_characters_field,
                R.string.vehicle_registration_mark_invalid_identification_digit_characters);
        assertPartError("B", "AB", "12345", R.id.identification_digit_field,
                R.string.vehicle_registration_mark_invalid_identification_digit);
        assertPartError("B", "AB", "123H", R.id.identification_digit_field,
                R.string.vehicle_registration_mark_invalid_classic_car_character);

        assertSame(before, ShadowAlertDialog.getLatestDialog());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The active account must still have no mark after all four rejected attempts.
        assertNull(AccountRepository.getActiveAccount(context).getVehicleRegistrationMark());
    }

    /**
     * Only the given field's error is checked; errors on the other two fields are not looked at.
     */
    private void assertPartError(String indicator, String letters, String digits, int fieldId, int errorId) {
        enter(indicator, letters, digits);
        assertEquals(context.getString(errorId), field(fieldId).getError());
    }
}
