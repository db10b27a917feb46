/*
 * Checks what a push does once AppHost.push hands it to the app: which screen it starts, what it
 * stores, and which bus events it posts. A main-looper handler records the type of each event of
 * the two registered kinds; it is registered before and unregistered after every test, so events
 * holds only that test's posts. Most tests go through openedAfterPush, which pushes, drains the
 * main looper and returns the activity the application started. The last test instead builds a
 * PushMessage from a Bundle and calls PushMessageProcessor directly, so it can catch the
 * exception.
 */
package de.weltalor.umd.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import de.weltalor.umd.AppHost;
import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.DialogNotifyActivity;
import de.weltalor.umd.activity.MainActivity;
import de.weltalor.umd.activity.SmsManagerSendActivity;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.AccountType;
import de.weltalor.umd.common.VerificationState;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.env.push.PushMessage;
import de.weltalor.umd.env.push.PushMessageProcessor;
import de.weltalor.umd.error.RegistrationException;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.vo.UserAccountDataVO;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Filled only by screen on the main thread, in the order the events are delivered.
     */
    private final List<EventType> events = new ArrayList<EventType>();

    private final Handler screen = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Each message the bus delivers must carry an EventMessage in obj, or this cast
            // throws.
            events.add(((EventMessage) message.obj).getType());
        }
    };

    @Before
    public void listen() {
        // Only these two types are recorded, so an empty list proves nothing about other event
        // types.
        EventBus.getInstance().register(screen, EventType.FUNCTIONAL_TEST_FINISHED_FOREGROUND,
                EventType.ACCOUNT_STATE_CHANGED_MESSAGE);
    }

    @After
    public void stopListening() {
        EventBus.getInstance().unregister(screen);
    }

    private Intent openedAfterPush(String extras) throws Exception {
        AppHost.push(context, extras);
        // Runs whatever the push posted to the main thread before the started activity is read;
        // the result is null when nothing was started.
        ShadowLooper.idleMainLooper();
        return shadowOf(context).getNextStartedActivity();
    }

    private static boolean logged(String tag, String text) {
        // Matches by substring, so a longer message that contains the text also counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aNotificationPushOpensTheDialogWithItsTexts() throws Exception {
        Intent opened = openedAfterPush("type=notification;header=Service notice;text=Down tonight, from 22:00.");

        assertEquals(DialogNotifyActivity.class.getName(), opened.getComponent().getClassName());
        // Building the activity with the pushed intent is what shows the alert dialog read next.
        Robolectric.buildActivity(DialogNotifyActivity.class, opened).setup();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Service notice", dialog.getTitle().toString());
        assertEquals("Down tonight, from 22:00.", dialog.getMessage().toString());
    }

    @Test
    public void anSmsPushSendsTheSms() throws Exception {
        Intent opened = openedAfterPush("type=sms;number=+491711234567;text=Your sensor is registered.");

        assertEquals(SmsManagerSendActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(SmsManagerSendActivity.class, opened).setup();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+491711234567", sms.getDestinationAddress());
        assertEquals("Your sensor is registered.", sms.getText());
    }

    @Test
    public void aFunctionTestResultPushStoresTheStateAndTellsTheWaitingScreen() throws Exception {
        // A result push starts no screen; it stores the state and reaches the waiting handler
        // once.
        assertNull(openedAfterPush("type=functionTestResult;verificationState=NOT_VERIFIED"));

        assertEquals(VerificationState.NOT_VERIFIED, new AccountRepository(context).getVerificationState());
        assertEquals(List.of(EventType.FUNCTIONAL_TEST_FINISHED_FOREGROUND), events);
    }

    @Test
    public void aPushOfAnUnknownTypeChangesNothing() throws Exception {
        assertNull(openedAfterPush("type=advert;text=Buy more sensors"));

        // UNKNOWN is the state before any result push, so it shows that nothing was stored.
        assertEquals(VerificationState.UNKNOWN, new AccountRepository(context).getVerificationState());
        assertTrue(events.isEmpty());
        assertTrue(logged("PushMessageProcessor", "Unknown push message type advert"));
    }

    @Test
    public void aPushThatIsNoMessageIsOnlyLogged() throws Exception {
        // The message_type of deleted_messages stops the push before its type is read, so the
        // notification fields are ignored.
        assertNull(openedAfterPush("message_type=deleted_messages;type=notification;header=Lost;text=Lost"));

        assertTrue(logged("GcmDataIntentService", "Unknown type of push message deleted_messages"));
        // The empty processor log proves the push never reached PushMessageProcessor.
        assertTrue(ShadowLog.getLogsForTag("PushMessageProcessor").isEmpty());
    }

    /**
     * Takes alternating keys and values; the call below with four strings gives two entries, type
     * and accountStatus, and an odd count throws on the missing value.
     */
    private static PushMessage message(String... extras) throws Exception {
        Bundle bundle = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            bundle.putString(extras[i], extras[i + 1]);
        }
        return new PushMessage.Builder(bundle).build();
    }

    @Test
    public void anAccountStatusShowsOnTheOpenMainScreenAndIsKeptOverTheNextRefresh() throws Exception {
        UserAccountDataVO data = new UserAccountDataVO();
        data.setUserId(1000L);
        data.setToken("token");
        data.setAccountType(AccountType.MAIN_USER);
        data.setStatus(AccountStatus.ACTIVE);
        UserAccount account = AccountManager.getInstance().createAccount(context, data);
        // An active main user with id 1000 must exist before a status push can be applied.
        AccountManager.getInstance().setActiveAccount(context, account);
        AccountRepository repository = new AccountRepository(context);
        // Version code 7 is stored here so the later refresh can show that it is kept.
        repository.storeServerConfiguration(new JSONObject().put("accountStatus", "ACTIVE")
                .put("activationDate", 0L).put("versionCode", 7));
        // The main screen is open before the push, so it must update in place.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AppHost.push(context, "type=accountState;accountStatus=INACTIVE");
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.account_no_valid_account), header(main, R.id.content));
        // After the refresh, the account keeps the pushed INACTIVE status and the configuration
        // keeps version code 7.
        repository.refresh();
        assertEquals(AccountStatus.INACTIVE, AccountRepository.getActiveAccount(context).getStatus());
        assertEquals(Integer.valueOf(7), repository.getVersionCode());

        AppHost.push(context, "type=accountState;accountStatus=ACTIVE");
        ShadowLooper.idleMainLooper();
        // The next ACTIVE push brings back the main user's title.
        assertEquals(context.getString(R.string.account_management_main_user), header(main, R.id.title));
    }

    private static String header(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void anAccountStatusWithoutAnAccountIsRefused() throws Exception {
        try {
            // No account is created in this test, so the status has nothing to apply to.
            PushMessageProcessor.getInstance().process(context, message("type", "accountState", "accountStatus", "ACTIVE"));
            fail("a status without an account was taken");
        } catch (RegistrationException expected) {
            // nothing told
        }
        // Drains the main looper so any posted event would have arrived before the list is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(events.isEmpty());
    }
}
