package de.weltalor.umd.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.weltalor.umd.activity.EmergencyProceedActivity;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.vo.CallMonitorSettingsVO;

/**
 * Watches the phone's call state while the app places a call, as the "callMonitorSettings" extra
 * ({@link CallMonitorSettingsVO}) tells. TESTCALL: Android does not tell when an outgoing call is
 * answered, so the test call counts as answered when it was off the hook for the settings' timeout
 * at least; when it ends, the service posts TEST_CALL_SUCCESS or TEST_CALL_FAILURE. ALERTCALL: once
 * the emergency call is under way (off the hook), the service opens {@link EmergencyProceedActivity},
 * which stops the service.
 */
public class CallMonitoringService extends Service {

    private static final String TAG = "CallMonitoringService";

    private CallMonitorSettingsVO settings;

    /**
     * When the call went off the hook (elapsed real time), 0 while it has not.
     */
    private long offHookSince;

    private final PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            CallMonitoringService.this.onCallStateChanged(state);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CallMonitorSettingsVO started = intent != null ? intent.getParcelableExtra("callMonitorSettings") : null;
        if (started != null && settings == null) {
            settings = started;
            getTelephonyManager().listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            Logger.info(TAG, "monitoring the " + settings.getMode() + " call");
        }
        return START_NOT_STICKY;
    }

    void onCallStateChanged(int state) {
        if (settings == null) {
            return;
        }
        switch (settings.getMode()) {
            case TESTCALL:
                onTestCallState(state);
                break;
            case ALERTCALL:
                onAlertCallState(state);
                break;
            default:
                break;
        }
    }

    private void onTestCallState(int state) {
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && offHookSince == 0) {
            offHookSince = SystemClock.elapsedRealtime();
        } else if (state == TelephonyManager.CALL_STATE_IDLE && offHookSince != 0) {
            long connected = SystemClock.elapsedRealtime() - offHookSince;
            offHookSince = 0;
            Logger.info(TAG, "test call ended after " + connected + " ms");
            EventBus.getInstance().post(getApplicationContext(), connected >= settings.getTimeout()
                    ? EventType.TEST_CALL_SUCCESS : EventType.TEST_CALL_FAILURE);
        }
    }

    private void onAlertCallState(int state) {
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && offHookSince == 0) {
            offHookSince = SystemClock.elapsedRealtime();
            Logger.info(TAG, "emergency call under way");
            startActivity(new Intent(this, EmergencyProceedActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void onDestroy() {
        getTelephonyManager().listen(listener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
