/*
 * Runs each intent handed over by the wakeful receiver on the IntentService worker thread. It
 * reads the extras, asks GCM for the message type, and passes non-empty extras of ordinary
 * messages to the push message processor. Any exception is only logged, and the finally block
 * releases the wake lock the receiver acquired, whatever the outcome.
 */
package de.weltalor.umd.env;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.weltalor.umd.env.push.PushMessage;
import de.weltalor.umd.env.push.PushMessageProcessor;
import de.weltalor.umd.error.RegistrationException;
import de.weltalor.umd.common.Logger;

import org.json.JSONException;

/**
 * This Service acts as a worker service for the GCM messages forwarded by
 * {@link de.weltalor.umd.env.GcmDataBroadcastReceiver}.
 */
public class GcmDataIntentService extends IntentService {
    private static final String LOG_TAG = "GcmDataIntentService";

    /**
     * Creates the service; the log tag is used as name of its worker thread.
     */
    public GcmDataIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                Logger.info(LOG_TAG, "push received. Extras: " + (extras != null ? extras.toString() : "<null>"));

                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(GcmDataIntentService.this);
                String messageType = gcm.getMessageType(intent);
                // A null or empty extras bundle is skipped silently, but the wake lock is still
                // released in finally.
                if (extras != null && !extras.isEmpty()) {
                    processPushMessage(extras, messageType);
                }
            }
        } catch (Exception ex) {
            Logger.info(LOG_TAG, ex.getMessage(), ex);
        } finally {
            // Release the wake lock
            try {
                // This must run on every path, or the wake lock held since the receiver started
                // the service stays acquired; its own try keeps a failure here from escaping.
                GcmDataBroadcastReceiver.completeWakefulIntent(intent);
            } catch (Exception e2) {
                Logger.info(LOG_TAG, e2.getMessage(), e2);
            }
        }
    }

    /**
     * GCM handling
     */
    private void processPushMessage(Bundle extras, String messageType) throws RegistrationException, JSONException {
        // Only the plain message type is built into a PushMessage; any other type reported by GCM
        // is logged as unknown.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            PushMessage message = new PushMessage.Builder(
                    extras).build();

            Logger.info(LOG_TAG, "Push message to process: " + message.getData()
                    .toString());

            // A false result is only logged; exceptions from building or processing propagate to
            // the catch in onHandleIntent.
            if (!PushMessageProcessor.getInstance().process(getApplicationContext(), message)) {
                Logger.warn(LOG_TAG, String.format("The received GCM message wasn't processed valid", messageType, extras.toString()));
            }
        } else {
            Logger.warn(LOG_TAG, String.format("Unknown type of push message %s (%s)", messageType, extras.toString()));
        }
    }
}
