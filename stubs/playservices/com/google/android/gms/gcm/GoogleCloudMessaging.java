// Stand-in for Google Cloud Messaging of Google Play services (not part of the app; no version of
// it is served, and it needs the Play services app): the push service delivers each message as a
// broadcast with the action RECEIVE, the sender's values as string extras and, for anything but a
// data message, its kind in the extra "message_type".

package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/** The app's side of the push service: tells the kind of a delivered push intent. */
public class GoogleCloudMessaging {

    /** A data message from the app's back end. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /** The action of the intent that delivers a push. */
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** The extra that names a push's kind when it is no data message. */
    static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * @return the kind of the push that the intent delivers (a data message without a kind of its
     *         own), null when the intent delivers no push.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
