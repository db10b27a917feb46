/*
 * Tests the function test that follows sensor registration: the screen dials a test call through
 * CallMonitoringService, a waiting screen polls the back end, and a result screen shows success or
 * failure. Setup registers an account and stores a sensor row for it in state REGISTERED. extras
 * carries that sensor and the account id for every FunctionTestActivity built here. A call is
 * simulated by setting the shadow TelephonyManager's call state and advancing the main looper
 * clock by the call's length. functionTest and resultScreen chain these steps, and the tests
 * differ in call length, account number and verification state.
 */
package de.weltalor.umd.activity.register.sensor;

import static de.weltalor.umd.activity.register.account.AccountRegistrationTest.awaitDialog;
import static de.weltalor.umd.activity.register.account.AccountRegistrationTest.awaitStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.register.account.AccountMobileNumberRegistrationActivity;
import de.weltalor.umd.activity.register.account.AccountRegistrationTest;
import de.weltalor.umd.activity.util.AppInitializer;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.RegistrationState;
import de.weltalor.umd.common.VerificationState;
import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.data.db.Database;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.service.CallMonitoringService;
import de.weltalor.umd.stub.UmdBackend;
import de.weltalor.umd.vo.CallMonitorSettingsVO;
import de.weltalor.umd.vo.SensorDataVO;

@RunWith(RobolectricTestRunner.class)
public class FunctionTestTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private UmdBackend backend;

    private UserAccount account;

    private Intent extras;

    /** A new user whose account becomes active in 3 days, with a sensor registered at the back end. */
    @Before
    public void registerAccountAndSensor() throws Exception {
        backend = UmdBackend.start(8765, "A1B2C:2A3B4C5D:3");
        // Initializes the app before the registration, which the other test classes in this
        // document do not do.
        AppInitializer.getInstance().initialize(context);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3e2d1c");
        AccountRegistrationTest.registerNumber("2A3B4C5D", "01711234567");
        account = AccountRepository.getActiveAccount(context);
        SensorDataVO sensor = new SensorDataVO();
        sensor.setUserId(account.getAccountId().intValue());
        sensor.setBluetoothAddress("00:11:22:33:44:55");
        sensor.setRegistrationState(RegistrationState.REGISTERED);
        // The sensor is written straight to the database instead of going through the sensor
        // registration screens.
        Database.getInstance(context).getSensorDao().insert(sensor);
        // Both ids are passed as ints, which matches how getAccountId is unboxed here.
        extras = new Intent().putExtra("SensorData", sensor).putExtra("UserRegistrationId", account.getAccountId().intValue());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void anAnsweredTestCallLeadsToTheVerifiedResult() throws Exception {
        // A 10-second call is long enough to count as answered.
        Activity result = resultScreen(functionTest(10));

        assertEquals(context.getString(R.string.function_test_result_header_success), text(result, R.id.function_test_result_header));
        assertEquals(View.GONE, result.findViewById(R.id.function_test_result_retry).getVisibility());
        // A verified test marks the account active and the sensor valid.
        assertEquals(AccountStatus.ACTIVE, AccountTable.findById(context, account.getAccountId()).getStatus());
        assertEquals(RegistrationState.VALID,
                Database.getInstance(context).getSensorDao().findByAccount(account.getAccountId()).getRegistrationState());
        assertTrue("the disconnected sensor is linked again",
                EventType.isSet(EventBus.getInstance().getState(), EventType.SENSOR_BLUETOOTH_LINK_ESTABLISHED));
    }

    @Test
    public void anUnansweredTestCallShowsTheInvalidCallDialog() throws Exception {
        // A 2-second call is too short, so the invalid call dialog appears instead of the waiting
        // screen.
        Activity screen = functionTest(2);

        awaitDialog(context.getString(R.string.function_test_invalid_call));
        // One more idle after the dialog gives any pending screen start the chance to show up
        // before the check.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aNumberTheBackEndDoesNotKnowShowsTheFailureWithRetry() throws Exception {
        // The number is changed only in the local table, to one the back end does not know.
        account.setMobileNumber("+491719999999");
        AccountTable.update(context, account);
        Activity result = resultScreen(functionTest(10));

        assertEquals(context.getString(R.string.function_test_result_header_failure), text(result, R.id.function_test_result_header));
        assertEquals(View.VISIBLE, result.findViewById(R.id.function_test_result_retry).getVisibility());
        assertEquals(VerificationState.UNKNOWN, new AccountRepository(context).getVerificationState());
        assertEquals(AccountStatus.NOT_VALID_YET, AccountTable.findById(context, account.getAccountId()).getStatus());
        result.findViewById(R.id.function_test_error_change_number).performClick();
        assertEquals(AccountMobileNumberRegistrationActivity.class.getName(),
                shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theChangeNumberButtonOpensTheNumberEntryAndATestWithoutAccountShowsAnError() throws Exception {
        FunctionTestActivity screen = Robolectric.buildActivity(FunctionTestActivity.class, extras).setup().get();
        screen.findViewById(R.id.function_test_change_number).performClick();
        assertEquals(AccountMobileNumberRegistrationActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The account row is deleted after the screen was built, so the send finds no account and
        // shows the technical error.
        AccountTable.delete(context, account.getAccountId());
        screen.findViewById(R.id.send_button).performClick();
        awaitDialog(context.getString(R.string.account_data_registration_technical_interaction_error));
    }

    @Test
    public void theServerIsPolledAtMostOncePer30Seconds() {
        Activity waiting = Robolectric.buildActivity(AwaitingServerConfirmationActivity.class).setup().get();
        View poll = waiting.findViewById(R.id.function_test_poll_result);
        // The looper clock is not advanced between the two clicks, so the second poll falls inside
        // the 30 seconds and gets the too-many-polls toast, while the first gets none.
        poll.performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        poll.performClick();
        assertEquals(context.getString(R.string.function_test_awaiting_server_notification_too_many_poll_retries),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWaitingScreenGoesOnOnceTheVerificationIsDecided() {
        AccountRepository repository = new AccountRepository(context);
        // Every verification state is tried; only UNKNOWN keeps the waiting screen, and only
        // VERIFIED and VERIFIED_IN_VALIDATION give the success header.
        for (VerificationState state : VerificationState.values()) {
            repository.setVerificationState(state);
            Activity waiting = Robolectric.buildActivity(AwaitingServerConfirmationActivity.class).setup().get();
            Intent next = shadowOf(waiting).getNextStartedActivity();
            assertEquals(state.name(), state != VerificationState.UNKNOWN, next != null);
            if (next != null) {
                boolean verified = state == VerificationState.VERIFIED || state == VerificationState.VERIFIED_IN_VALIDATION;
                Activity result = Robolectric.buildActivity(FunctionTestResultActivity.class, next).setup().get();
                assertEquals(state.name(), context.getString(verified ? R.string.function_test_result_header_success
                        : R.string.function_test_result_header_failure), text(result, R.id.function_test_result_header));
            }
        }
    }

    @Test
    public void aTestCallSucceedsWhenItLastedTheTimeout() {
        CallMonitorSettingsVO settings = new CallMonitorSettingsVO.Builder(CallMonitorSettingsVO.Mode.TESTCALL)
                .setTimeout(8000).build();
        Robolectric.buildService(CallMonitoringService.class,
                new Intent(context, CallMonitoringService.class).putExtra("callMonitorSettings", settings)).create()
                .startCommand(0, 1);
        // USER_CHANGED is posted as a marker; it remains the last event when the idle call below
        // triggers nothing.
        EventBus.getInstance().post(context, EventType.USER_CHANGED);
        call(0, TelephonyManager.CALL_STATE_IDLE);
        assertEquals(EventType.USER_CHANGED, EventBus.getInstance().getLastEvent());
        // Traced: a call of 7999 ms, one less than the 8000 ms timeout, fails, and one of exactly
        // 8000 ms succeeds.
        call(7999, TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(EventType.TEST_CALL_FAILURE, EventBus.getInstance().getLastEvent());
        call(8000, TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(EventType.TEST_CALL_SUCCESS, EventBus.getInstance().getLastEvent());
    }

    /** Starts the function test as the sensor registration does, sends it and lets the test call last. */
    private Activity functionTest(int seconds) throws Exception {
        FunctionTestActivity screen = Robolectric.buildActivity(FunctionTestActivity.class, extras).setup().get();
        assertEquals(new AccountRepository(context).getPhoneNumber(), text(screen, R.id.function_test_used_number));
        screen.findViewById(R.id.send_button).performClick();
        // Robolectric records started services without running them, so the intent is taken from
        // the application and the service is created and started by hand.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(CallMonitoringService.class, service).create().startCommand(0, 1);
        // The intent awaited here is the dial of the test call, not the next screen.
        Intent dialled = awaitStartedActivity(screen);
        assertEquals(Intent.ACTION_CALL, dialled.getAction());
        assertEquals(context.getString(R.string.test_call_number), dialled.getData().getSchemeSpecificPart());
        // The seconds are multiplied as a long, giving the call length in milliseconds.
        call(seconds * 1000L, TelephonyManager.CALL_STATE_OFFHOOK);
        return screen;
    }

    /** Follows the test call's success to the waiting screen, polls the server and opens the result. */
    private static Activity resultScreen(Activity screen) throws Exception {
        // After the call, the function test screen itself starts the waiting screen.
        Intent next = awaitStartedActivity(screen);
        assertEquals(AwaitingServerConfirmationActivity.class.getName(), next.getComponent().getClassName());
        Activity waiting = Robolectric.buildActivity(AwaitingServerConfirmationActivity.class, next).setup().get();
        // One poll is allowed at once, since the first poll shows no toast.
        waiting.findViewById(R.id.function_test_poll_result).performClick();
        next = awaitStartedActivity(waiting);
        assertEquals(FunctionTestResultActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FunctionTestResultActivity.class, next).setup().get();
    }

    /** Puts the phone in the call state, then back to idle after the given milliseconds. */
    private void call(long millis, int state) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The call state is set before the clock advances and reset to idle afterwards, so the
        // call lasts exactly millis on the looper clock.
        shadowOf(telephony).setCallState(state);
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
