package de.weltalor.umd.env.push;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message that the back end pushed. The push service delivers the back end's values as plain
 * string extras of the push intent (no JSON inside them); these are the extras the app reads:
 * <ul>
 * <li>{@link #TYPE}: what the message asks of the app, one of the TYPE_ values below;</li>
 * <li>{@link #TYPE_NOTIFICATION}: show {@link #HEADER} and {@link #TEXT} in a dialog;</li>
 * <li>{@link #TYPE_SMS}: send {@link #TEXT} as SMS to {@link #NUMBER};</li>
 * <li>{@link #TYPE_FUNCTION_TEST_RESULT}: the function test's {@link #VERIFICATION_STATE}, a name of
 * {@link de.weltalor.umd.common.VerificationState};</li>
 * <li>{@link #TYPE_ACCOUNT_STATE}: the account's new {@link #ACCOUNT_STATUS}, a name of
 * {@link de.weltalor.umd.common.AccountStatus}.</li>
 * </ul>
 */
public class PushMessage {

    public static final String TYPE = "type";

    public static final String TYPE_NOTIFICATION = "notification";

    public static final String TYPE_SMS = "sms";

    public static final String TYPE_FUNCTION_TEST_RESULT = "functionTestResult";

    public static final String TYPE_ACCOUNT_STATE = "accountState";

    public static final String HEADER = "header";

    public static final String TEXT = "text";

    public static final String NUMBER = "number";

    public static final String VERIFICATION_STATE = "verificationState";

    public static final String ACCOUNT_STATUS = "accountStatus";

    private final JSONObject data;

    private PushMessage(JSONObject data) {
        this.data = data;
    }

    /**
     * @return the message's {@link #TYPE}, null when it names none.
     */
    public String getType() {
        return data.optString(TYPE, null);
    }

    /**
     * @return all values of the push intent's extras, by their keys.
     */
    public JSONObject getData() {
        return data;
    }

    /**
     * Makes the message of a push intent's extras.
     */
    public static class Builder {

        private final Bundle extras;

        public Builder(Bundle extras) {
            this.extras = extras;
        }

        public PushMessage build() throws JSONException {
            JSONObject data = new JSONObject();
            for (String key : extras.keySet()) {
                data.put(key, extras.get(key));
            }
            return new PushMessage(data);
        }
    }
}
