package de.weltalor.umd.env.push;

import android.content.Context;
import android.content.Intent;

import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.DialogNotifyActivity;
import de.weltalor.umd.activity.SmsManagerSendActivity;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.common.VerificationState;
import de.weltalor.umd.error.RegistrationException;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts on the messages that the back end pushes (their types and values: {@link PushMessage}).
 */
public final class PushMessageProcessor {

    private static final String LOG_TAG = "PushMessageProcessor";

    private static final PushMessageProcessor INSTANCE = new PushMessageProcessor();

    private PushMessageProcessor() {
    }

    public static PushMessageProcessor getInstance() {
        return INSTANCE;
    }

    /**
     * Shows a notification, sends an SMS, or stores the function test's result or the account's
     * status and tells the screens about it.
     *
     * @return true when the message was processed, false for a message of an unknown type
     * @throws RegistrationException when an account status comes while no account is stored
     * @throws JSONException when a value that the type needs is missing
     */
    public boolean process(Context context, PushMessage message) throws RegistrationException, JSONException {
        JSONObject data = message.getData();
        String type = message.getType();
        if (PushMessage.TYPE_NOTIFICATION.equals(type)) {
            context.startActivity(new Intent(context, DialogNotifyActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("shownNotificationResultHeader", data.getString(PushMessage.HEADER))
                    .putExtra("shownNotificationResultText", data.getString(PushMessage.TEXT)));
        } else if (PushMessage.TYPE_SMS.equals(type)) {
            context.startActivity(new Intent(context, SmsManagerSendActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("PHONE_NUMBER", data.getString(PushMessage.NUMBER))
                    .putExtra("SMS_TEXT", data.getString(PushMessage.TEXT)));
        } else if (PushMessage.TYPE_FUNCTION_TEST_RESULT.equals(type)) {
            VerificationState state = VerificationState.valueOf(data.getString(PushMessage.VERIFICATION_STATE));
            new AccountRepository(context).setVerificationState(state);
            EventBus.getInstance().post(context, EventType.FUNCTIONAL_TEST_FINISHED_FOREGROUND);
        } else if (PushMessage.TYPE_ACCOUNT_STATE.equals(type)) {
            AccountStatus status = AccountStatus.valueOf(data.getString(PushMessage.ACCOUNT_STATUS));
            if (AccountRepository.getActiveAccount(context) == null) {
                throw new RegistrationException("No account for the pushed status " + status);
            }
            new AccountRepository(context).storeAccountStatus(status);
            EventBus.getInstance().post(context, EventType.ACCOUNT_STATE_CHANGED_MESSAGE);
        } else {
            Logger.warn(LOG_TAG, "Unknown push message type " + type);
            return false;
        }
        return true;
    }
}
