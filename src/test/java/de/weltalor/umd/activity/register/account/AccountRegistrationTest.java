/*
 * Drives the account registration screens under Robolectric against a stub back end that each test
 * starts and stops: the start screen, the account data screen with its two terms dialogs, mobile
 * number entry and the confirmation. Each screen is built from the intent the previous screen
 * started, so the tests follow the app's own navigation. Checks cover what AccountRepository
 * stores, field errors, the server's error dialog, an unreachable server and the main screen's
 * changed-number dialog. The static helpers startMobileNumberScreen, registerNumber,
 * awaitStartedActivity and awaitDialog are reused by the vehicle mark, guest user and function
 * test classes to get a registered account. Where a result appears only after the back end
 * answers, the await helpers repeatedly idle the main looper and sleep instead of idling once.
 */
package de.weltalor.umd.activity.register.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.MainActivity;
import de.weltalor.umd.activity.SplashActivity;
import de.weltalor.umd.activity.StartScreenActivity;
import de.weltalor.umd.activity.data.RegisterAccountDataWrapper;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.stub.UmdBackend;
import de.velrovan.widget.MaterialEditText;

@RunWith(RobolectricTestRunner.class)
public class AccountRegistrationTest {

    /**
     * Stub back end, started in startBackend before each test and stopped in stopBackend after it.
     */
    private UmdBackend backend;

    /**
     * The Robolectric application, used for string resources, secure settings, system services and
     * repository lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // The other test classes in this document start the back end on the same port 8765;
        // VehicleRegistrationMarkTest and GuestUserTest also use the same configuration string.
        backend = UmdBackend.start(8765, "A1B2C:2A3B4C5D");
        // Puts a fixed ANDROID_ID in place before any screen is built, so every screen that reads
        // the device id sees the same value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3e2d1c");
        // The country is set before any screen reads it; the number tests expect German
        // normalization, for example 0171 1234567 becoming +491711234567.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
    }

    @After
    public void stopBackend() {
        // Stopping after every test lets the next test's startBackend start its own back end on
        // the same port.
        backend.stop();
    }

    @Test
    public void newUserRegistersFromTheStartScreenToTheConfirmation() throws Exception {
        // The splash screen is set up only to capture the intent it starts, and the start screen
        // is then built from that intent.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        start.findViewById(R.id.startRegistration).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(AccountDataRegistrationActivity.class.getName(), next.getComponent().getClassName());

        // Kept as a controller rather than a bare activity so that recreate can rebuild the screen
        // further down.
        ActivityController<AccountDataRegistrationActivity> dataScreen = Robolectric.buildActivity(AccountDataRegistrationActivity.class, next)
                .setup();
        AccountDataRegistrationActivity data = dataScreen.get();
        ((MaterialEditText) data.findViewById(R.id.hex_code_field)).setText("a1b2c");
        ((MaterialEditText) data.findViewById(R.id.registration_code_field)).setText("2a3b4c5d");
        // Each answerTerms call opens one terms dialog and presses its positive button, so both
        // terms are accepted before the screen is rebuilt.
        answerTerms(data, R.id.use_terms, AlertDialog.BUTTON_POSITIVE);
        answerTerms(data, R.id.security_terms, AlertDialog.BUTTON_POSITIVE);
        // the phone is turned: the screen is made anew and keeps what was entered
        data = dataScreen.recreate().get();
        // If the entered codes or the accepted terms were lost on recreation, this click would
        // keep the user on this screen, as in decliningATermKeepsTheUserOnTheAccountData, and no
        // intent would be found.
        data.findViewById(R.id.account_data_next).performClick();
        next = shadowOf(data).getNextStartedActivity();
        assertEquals(AccountMobileNumberRegistrationActivity.class.getName(), next.getComponent().getClassName());

        AccountMobileNumberRegistrationActivity mobile = Robolectric
                .buildActivity(AccountMobileNumberRegistrationActivity.class, next).setup().get();
        ((MaterialEditText) mobile.findViewById(R.id.mobile_number_field)).setText("0171 1234567");
        // Sending goes to the back end, so the next screen is awaited with polling rather than
        // read right after the click.
        mobile.findViewById(R.id.send_registration_data).performClick();
        next = awaitStartedActivity(mobile);
        assertEquals(AccountRegistrationConfirmationActivity.class.getName(), next.getComponent().getClassName());

        UserAccount account = AccountRepository.getActiveAccount(context);
        assertNotNull(account.getToken());
        // The hex code was typed as lower case a1b2c and is stored upper case.
        assertEquals("A1B2C", account.getHexCode());
        // Traced: 0171 1234567 loses its space and leading zero and gets the +49 prefix, giving
        // +491711234567.
        assertEquals("+491711234567", account.getMobileNumber());

        Activity confirmation = Robolectric.buildActivity(AccountRegistrationConfirmationActivity.class, next)
                .setup().get();
        assertEquals(context.getString(R.string.account_registration_confirmation_active),
                ((TextView) confirmation.findViewById(R.id.account_register_confirmation_information)).getText());
        confirmation.findViewById(R.id.account_confirmation_finish).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(confirmation).getNextStartedActivity().getComponent().getClassName());
        // Finishing also sets CURRENT_USER_IS_ACTIVE in the event bus state, which EventType.isSet
        // reads back.
        assertTrue("the active user", EventType.isSet(EventBus.getInstance().getState(), EventType.CURRENT_USER_IS_ACTIVE));
    }

    @Test
    public void decliningATermKeepsTheUserOnTheAccountData() {
        // Built without an intent, because this test never gets past the account data screen.
        AccountDataRegistrationActivity data = Robolectric.buildActivity(AccountDataRegistrationActivity.class)
                .setup().get();
        ((MaterialEditText) data.findViewById(R.id.hex_code_field)).setText("A1B2C");
        ((MaterialEditText) data.findViewById(R.id.registration_code_field)).setText("2A3B4C5D");
        answerTerms(data, R.id.use_terms, AlertDialog.BUTTON_POSITIVE);
        answerTerms(data, R.id.security_terms, AlertDialog.BUTTON_NEGATIVE);
        // With the security terms declined, the next button must refuse to move on and show the
        // terms-required toast instead.
        data.findViewById(R.id.account_data_next).performClick();

        assertNull(shadowOf(data).getNextStartedActivity());
        assertEquals(context.getString(R.string.account_data_registration_terms_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongRegistrationCodeShowsTheServersErrorAndStoresNothing() throws Exception {
        // The registration code differs from 2A3B4C5D, which the successful tests send, only in
        // its last character.
        AccountMobileNumberRegistrationActivity mobile = startMobileNumberScreen("2A3B4C5E");
        ((MaterialEditText) mobile.findViewById(R.id.mobile_number_field)).setText("01711234567");
        mobile.findViewById(R.id.send_registration_data).performClick();
        // The error text is matched in full, so the dialog must show the server's message
        // unchanged.
        Dialog error = awaitDialog("The registration code does not match the hex code.");

        assertTrue(error.isShowing());
        assertNull(shadowOf(mobile).getNextStartedActivity());
        assertNull(AccountRepository.getActiveAccount(context));
    }

    @Test
    public void anInvalidNumberIsMarkedAndNothingIsSent() {
        AccountMobileNumberRegistrationActivity mobile = startMobileNumberScreen("2A3B4C5D");
        MaterialEditText field = (MaterialEditText) mobile.findViewById(R.id.mobile_number_field);
        // Letters make the number invalid, so the field is marked before anything is sent.
        field.setText("+49 abc");
        mobile.findViewById(R.id.send_registration_data).performClick();
        assertEquals(context.getString(R.string.account_mobile_number_registration_invalid_mobilenumber), field.getError());
        // Only the field error is expected: no alert dialog may appear, neither a server answer
        // nor any other.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void aNumberIsNormalizedToTheGermanInternationalForm() {
        AccountMobileNumberRegistrationActivity mobile = startMobileNumberScreen("2A3B4C5D");
        MaterialEditText field = (MaterialEditText) mobile.findViewById(R.id.mobile_number_field);
        String[][] cases = {{"0171 1234567", "+491711234567"}, {"1711234567", "+491711234567"}};
        for (String[] c : cases) {
            field.setText(c[0]);
            // Normalization runs when focus leaves the R.id.mobile_number view, so that view's
            // listener is called directly with hasFocus false; the text is read from the separate
            // field view.
            mobile.findViewById(R.id.mobile_number).getOnFocusChangeListener()
                    .onFocusChange(mobile.findViewById(R.id.mobile_number), false);
            assertEquals(c[1], field.getText());
            // Both inputs, with and without the leading zero, must be accepted as valid after
            // normalization.
            assertFalse(field.getError() != null);
        }
    }

    @Test
    public void withoutTheServerTheUserIsToldItCantBeReached() throws Exception {
        // The back end is stopped before the screen is built, so the send below cannot connect.
        backend.stop();
        AccountMobileNumberRegistrationActivity mobile = startMobileNumberScreen("2A3B4C5D");
        ((MaterialEditText) mobile.findViewById(R.id.mobile_number_field)).setText("01711234567");
        mobile.findViewById(R.id.send_registration_data).performClick();

        assertTrue(awaitDialog(context.getString(R.string.server_not_reachable)).isShowing());
        assertNull(AccountRepository.getActiveAccount(context));
    }

    @Test
    public void theMainScreenTellsOfAChangedNumberOnlyWhenTheSimReportsAnotherOne() throws Exception {
        // Stores an active account whose number is +491711234567.
        registerNumber("2A3B4C5D", "0171 1234567");
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String changed = context.getString(R.string.mobile_number_changed_header);

        // The SIM reports the stored number in national form, so no changed-number dialog is
        // expected.
        shadowOf(telephony).setLine1Number("01711234567");
        Robolectric.buildActivity(MainActivity.class).setup();
        // latestDialogTitle returns null when no dialog is showing, so this assertion also passes
        // when the main screen shows no dialog at all.
        assertNotEquals(changed, latestDialogTitle());
        // A different number on the SIM must now bring up the changed-number dialog on a newly
        // built main screen.
        shadowOf(telephony).setLine1Number("01719999999");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(changed, latestDialogTitle());
    }

    /**
     * Returns the title only while the latest alert dialog is still showing, and null when there
     * is none or it was dismissed.
     */
    private static String latestDialogTitle() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
    }

    /**
     * Opens the mobile number screen directly by handing it the AccountDataWrapper extra: hex code
     * A1B2C, both terms accepted and the given registration code, with the account data
     * registration target as the registration type.
     */
    public static AccountMobileNumberRegistrationActivity startMobileNumberScreen(String registrationCode) {
        RegisterAccountDataWrapper wrapper = new RegisterAccountDataWrapper();
        wrapper.setHexCode("A1B2C");
        wrapper.setRegistrationCode(registrationCode);
        wrapper.setUsageTermsAccepted(true);
        wrapper.setSecurityTermsAccepted(true);
        wrapper.setRegistrationType(ActivityTarget.ACCOUNT_DATA_REGISTRATION.getValue());
        Intent intent = new Intent().putExtra("AccountDataWrapper", wrapper);
        return Robolectric.buildActivity(AccountMobileNumberRegistrationActivity.class, intent).setup().get();
    }

    /**
     * The latest dialog is taken to be the one the click on termsId opened; idling the main looper
     * afterwards lets the button's handler finish before the next step.
     */
    private static void answerTerms(Activity activity, int termsId, int button) {
        activity.findViewById(termsId).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A new user sends the number from the number screen.
     *
     * @return the screen that opens after the back end's answer
     */
    public static Intent registerNumber(String registrationCode, String number) throws InterruptedException {
        // Callers must have a back end running; the method returns only once the send has started
        // another screen, and fails after the await limit otherwise.
        AccountMobileNumberRegistrationActivity mobile = startMobileNumberScreen(registrationCode);
        ((MaterialEditText) mobile.findViewById(R.id.mobile_number_field)).setText(number);
        mobile.findViewById(R.id.send_registration_data).performClick();
        return awaitStartedActivity(mobile);
    }

    /**
     * Tries up to 250 rounds, each idling the main looper, checking for a started intent and
     * sleeping 20 ms, so it gives up after roughly five seconds of sleep. getNextStartedActivity
     * removes the intent it returns, so the caller receives the only copy.
     */
    public static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no screen opened");
    }

    /**
     * Looks only at the latest dialog, which must be an AlertDialog whose message equals the text
     * exactly; a matching dialog that a later dialog has replaced is not found. It uses the same
     * 250 rounds of 20 ms as awaitStartedActivity.
     */
    public static Dialog awaitDialog(String message) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowAlertDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog: " + message);
    }
}
