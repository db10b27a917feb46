package de.weltalor.umd.env;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.weltalor.umd.activity.util.ActivityIntents;

/**
 * Handling of GCM message (BroadcastIntent)
 * <p/>
 * Received messages are forwarded to {@link de.weltalor.umd.env.GcmDataIntentService} for further processing at a background thread.
 */
public class GcmDataBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GcmDataIntentService will handle the intent.
        ComponentName componentName = new ComponentName(context.getPackageName(),
                GcmDataIntentService.class.getName());
        // Setting the component makes the intent explicit, so startWakefulService starts only
        // GcmDataIntentService of this package.
        intent.setComponent(componentName);

        // Runs before the service is started, so the service receives the intent as prepared here.
        ActivityIntents.prepareIntent(intent);

        // Start the service, keeping the device awake while it is launching.
        this.startWakefulService(context, intent);
        this.setResultCode(Activity.RESULT_OK); // use this for an "ordered broadcast"
    }
}
