package de.weltalor.umd.accessory.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.account.AccountSettings;
import de.weltalor.umd.activity.AccidentNotificationActivity;
import de.weltalor.umd.activity.util.AppInitializer;
import de.weltalor.umd.accessory.sensor.bluetooth.AccessoryProcessor;
import de.weltalor.umd.accessory.sensor.bluetooth.BluetoothHelper;
import de.weltalor.umd.accessory.sensor.bluetooth.BluetoothSensor;
import de.weltalor.umd.accessory.sensor.bluetooth.BluetoothSensor.BluetoothAccessState;
import de.weltalor.umd.accessory.sensor.bluetooth.HighPriorityAccessoryDetermine;
import de.weltalor.umd.common.ActivationMode;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.common.RegistrationState;
import de.weltalor.umd.data.db.Database;
import de.weltalor.umd.data.db.model.SensorInfo;
import de.weltalor.umd.env.CellInfoUtil;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.settings.NotificationSettings;
import de.weltalor.umd.vo.SensorDataVO;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONException;

/**
 * The link to the Bluetooth sensor. The bus event SENSOR_BLUETOOTH_LINK_ESTABLISHED (a screen asks
 * for the link) starts a search: a Bluetooth discovery whose results HighPriorityAccessoryDetermine
 * hands here, and the link over RFCOMM to the first sensor found (its frames: see
 * {@link BluetoothSensor}). The search posts its events: started (once the adapter reports the
 * discovery under way), trying to connect (with the sensor's name as "AccessoryName"), sensor
 * information, the sensor's acknowledgement ("returnCode", and "SensorData" when it accepts) and
 * finished, once both the discovery and the link's set-up are over. Each frame of the linked sensor
 * is also posted as it came, as SENSOR_MESSAGE with its bytes as "SensorResponse".
 * <p>
 * The action SETUP_SENSOR_FLASH asks the linked sensor to install the firmware that the back end's
 * configuration names as the lowest; the sensor's progress and result come as
 * SENSOR_FIRMWARE_UPDATE_STATUS ("FirmwareupdateType" 2 with "FirmwareCurrentMessage",
 * "FirmwareAllMessageCount" and "FirmwareupdateIsFinished"; 1 with "FirmwareupdateIsValid",
 * "FirmwareupdateHeaderId", "FirmwareupdateTextId" and the firmware version it runs as
 * "FirmwareupdateParam"). The sensor's firmware, learnt from its acknowledgement or a flash's result,
 * is told as SENSOR_FIRMWARE_UPDATE_IDENTIFIED. The linked sensor's alarm opens
 * {@link AccidentNotificationActivity}.
 */
public final class SensorManager implements SensorConnection, AccessoryProcessor, BluetoothSensor.FrameListener {

    private static final String TAG = "SensorManager";

    private static final SensorManager INSTANCE = new SensorManager();

    private Context context;

    private boolean active;

    private BluetoothAccessState accessState = BluetoothAccessState.RESTRICTED_ACCESS;

    private SensorAccessory accessory;

    private boolean searching;

    private boolean discovering;

    private final HighPriorityAccessoryDetermine discoveryReceiver = new HighPriorityAccessoryDetermine(this);

    private final BroadcastReceiver discoveryStarted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            post(null, EventType.SENSOR_START_FIND_CONNECTABLE_DEVICE);
        }
    };

    private final Handler linkRequests = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            startSearch();
        }
    };

    private SensorManager() {
    }

    public static SensorManager getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the link to the application: from now on the bus event of a Bluetooth link to set up
     * starts a search.
     */
    public synchronized void initialize(Context context) {
        this.context = context.getApplicationContext();
        EventBus.getInstance().register(linkRequests, EventType.SENSOR_BLUETOOTH_LINK_ESTABLISHED);
    }

    /**
     * @return true while a search runs or a sensor is linked.
     */
    public synchronized boolean isActive() {
        return active;
    }

    public synchronized BluetoothAccessState getAccessState() {
        return accessState;
    }

    @Override
    public synchronized SensorAccessory getAccessory() {
        return accessory;
    }

    /**
     * @return the Bluetooth name of the sensor being linked or linked, null for none.
     */
    public synchronized String getAccessoryName() {
        return accessory != null ? accessory.getDevice().getName() : null;
    }

    @Override
    public synchronized void requestAction(SensorAccessory.SensorAction action) {
        if (accessory != null) {
            accessory.setAction(action);
            if (action == SensorAccessory.SensorAction.SETUP_SENSOR_FLASH) {
                startFlash();
            }
        }
    }

    /**
     * Starts a new search for the sensor, as the bus event of a Bluetooth link to set up does.
     */
    @Override
    public void reconnect() {
        EventBus.getInstance().post(context, EventType.SENSOR_BLUETOOTH_LINK_ESTABLISHED);
    }

    /**
     * Ends the link to the sensor and a search under way.
     */
    @Override
    public synchronized void disconnect() {
        searching = false;
        stopDiscovery();
        closeLink();
        active = false;
        post(null, EventType.SENSOR_DISCONNECTED);
    }

    /**
     * Ends the search under way (the discovery and a link the sensor has not acknowledged yet) and
     * a flash under way.
     */
    public synchronized void abortSetup() {
        if (searching) {
            stopDiscovery();
            if (accessory != null && accessory.getStatus() == SensorAccessory.Status.CONNECTING) {
                closeLink();
            }
            settle();
        }
        if (accessory != null && accessory.getStatus() == SensorAccessory.Status.SETUP_SENSOR_FLASH) {
            endFlash();
            try {
                accessory.getConnection().send(BluetoothSensor.FLASH_QUIT, null);
            } catch (IOException e) {
                Logger.warn(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Asks the sensor for the firmware of the back end's lowest version.
     */
    private void startFlash() {
        try {
            AccountRepository repository = new AccountRepository(context);
            String version = repository.getMinMajorVersion() + "." + repository.getMinMinorVersion();
            accessory.setStatus(SensorAccessory.Status.SETUP_SENSOR_FLASH);
            accessory.getConnection().send(BluetoothSensor.FLASH, Collections.singletonMap("firmwareVersion", version));
        } catch (JSONException | IOException e) {
            Logger.warn(TAG, e.getMessage(), e);
        }
    }

    private void endFlash() {
        accessory.setStatus(SensorAccessory.Status.READY);
        accessory.setAction(null);
    }

    private synchronized void startSearch() {
        // a linked sensor's end is told once, as disconnect() tells it (closeLink alone does not)
        if (accessory != null && accessory.getStatus() != SensorAccessory.Status.CONNECTING) {
            disconnect();
        }
        searching = false;
        stopDiscovery();
        closeLink();
        accessState = BluetoothAccessState.FULL_ACCESS;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            information(context.getString(R.string.sensor_bluetooth_off));
            post(null, EventType.SENSOR_FINISHED_FIND_CONNECTABLE_DEVICE);
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);
        context.registerReceiver(discoveryStarted, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        discovering = true;
        searching = true;
        active = true;
        if (!adapter.startDiscovery()) {
            stopDiscovery();
            settle();
        }
    }

    @Override
    public boolean isAccessoryDevice(Context context, BluetoothDevice device) {
        return BluetoothHelper.isSensor(device);
    }

    /**
     * Ends the discovery and links to the sensor on a thread of the link's own.
     */
    @Override
    public synchronized void processAccessory(BluetoothDevice device) {
        if (!searching || accessory != null) {
            return;
        }
        stopDiscovery();
        final BluetoothSensor link;
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothSensor.SERIAL_PORT);
            link = new BluetoothSensor(socket);
        } catch (IOException e) {
            Logger.warn(TAG, e.getMessage(), e);
            information(context.getString(R.string.sensor_connection_failed, device.getName()));
            settle();
            return;
        }
        accessory = new SensorAccessory(device, link);
        Bundle name = new Bundle();
        name.putString("AccessoryName", device.getName());
        post(name, EventType.TRYING_TO_CONNECT_TO_ACCESSORY);
        new Thread(new Runnable() {
            @Override
            public void run() {
                link.run(SensorManager.this);
            }
        }, "SensorLink").start();
    }

    @Override
    public synchronized void handleDiscoveryFinished() {
        stopDiscovery();
        settle();
    }

    @Override
    public synchronized void onFrame(BluetoothSensor link, BluetoothSensor.Frame frame) {
        if (accessory == null || accessory.getConnection() != link) {
            return;
        }
        Bundle response = new Bundle();
        response.putByteArray("SensorResponse", frame.getBytes());
        post(response, EventType.SENSOR_MESSAGE);
        if (frame.getType() == BluetoothSensor.INFORMATION) {
            Bundle info = new Bundle();
            info.putInt("code", frame.getInt("code", 0));
            info.putString("message", frame.get("message"));
            post(info, EventType.SENSOR_INFORMATION);
        } else if (frame.getType() == BluetoothSensor.ALARM) {
            openAccidentNotification();
        } else if (frame.getType() == BluetoothSensor.ACK && accessory.getStatus() == SensorAccessory.Status.CONNECTING) {
            Bundle ack = new Bundle();
            ack.putInt("returnCode", frame.getInt("returnCode", -1));
            if (ack.getInt("returnCode") < 0) {
                post(ack, EventType.SENSOR_CONNECTION_ACK);
                link.close();
                return;
            }
            SensorDataVO sensorData = toSensorData(accessory.getDevice(), frame);
            accessory.setSensorData(sensorData);
            accessory.setStatus(SensorAccessory.Status.READY);
            accessState = sensorData.getRegistrationState() == RegistrationState.VALID
                    ? BluetoothAccessState.RESTRICTED_ACCESS : BluetoothAccessState.FULL_ACCESS;
            ack.putParcelable("SensorData", sensorData);
            post(null, EventType.SENSOR_CONNECTED);
            post(null, EventType.SENSOR_FIRMWARE_UPDATE_IDENTIFIED);
            post(ack, EventType.SENSOR_CONNECTION_ACK);
            settle();
        } else if (frame.getType() == BluetoothSensor.FLASH_PROGRESS
                && accessory.getStatus() == SensorAccessory.Status.SETUP_SENSOR_FLASH) {
            Bundle progress = new Bundle();
            progress.putInt("FirmwareupdateType", 2);
            progress.putInt("FirmwareCurrentMessage", frame.getInt("message", 0));
            progress.putShort("FirmwareAllMessageCount", (short) frame.getInt("messageCount", 0));
            progress.putBoolean("FirmwareupdateIsFinished", frame.getInt("finished", 0) == 1);
            post(progress, EventType.SENSOR_FIRMWARE_UPDATE_STATUS);
        } else if (frame.getType() == BluetoothSensor.FLASH_RESULT
                && accessory.getStatus() == SensorAccessory.Status.SETUP_SENSOR_FLASH) {
            boolean valid = frame.getInt("valid", 0) == 1;
            endFlash();
            accessory.getSensorData().setFirmwareVersion(frame.get("firmwareVersion"));
            post(null, EventType.SENSOR_FIRMWARE_UPDATE_IDENTIFIED);
            Bundle result = new Bundle();
            result.putInt("FirmwareupdateType", 1);
            result.putBoolean("FirmwareupdateIsValid", valid);
            result.putInt("FirmwareupdateHeaderId", R.string.flash_result_header);
            result.putInt("FirmwareupdateTextId", valid ? R.string.flash_result_valid : R.string.flash_result_invalid);
            result.putString("FirmwareupdateParam", frame.get("firmwareVersion"));
            post(result, EventType.SENSOR_FIRMWARE_UPDATE_STATUS);
        }
    }

    @Override
    public synchronized void onClosed(BluetoothSensor link, IOException cause) {
        if (accessory == null || accessory.getConnection() != link) {
            return;
        }
        boolean linked = accessory.getStatus() != SensorAccessory.Status.CONNECTING;
        if (cause != null) {
            Logger.warn(TAG, cause.getMessage(), cause);
            information(context.getString(R.string.sensor_connection_failed, accessory.getDevice().getName()));
        }
        accessory = null;
        active = searching;
        if (linked) {
            post(null, EventType.SENSOR_DISCONNECTED);
        }
        settle();
    }

    /**
     * Opens the accident notification of the sensor's alarm, activated automatically, unless a
     * cancellation blocks it ({@link NotificationSettings}). Abroad (the phone's position taken
     * now) it calls the international emergency number ("ForeignCountryCall").
     */
    private void openAccidentNotification() {
        if (NotificationSettings.getInstance().isNotificationBlocked(System.currentTimeMillis())) {
            Logger.info(TAG, "The sensor's alarm is blocked by the last cancellation");
            return;
        }
        CellInfoUtil position = AppInitializer.getInstance().getCellInfoUtil();
        if (position != null) {
            position.updatePosition();
        }
        Intent alarm = new Intent(context, AccidentNotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alarm.putExtra("Activation", ActivationMode.AUTOMATIC.getCode());
        alarm.putExtra("HeaderText", context.getString(R.string.accident_notification_header_automatic));
        alarm.putExtra("ForeignCountryCall",
                EventType.isSet(EventBus.getInstance().getState(), EventType.INTERNATIONAL_POSITION));
        context.startActivity(alarm);
    }

    /**
     * The sensor's data from its acknowledgement, with the account it belongs to: the one stored
     * for a known sensor, the active account for a new one.
     */
    private SensorDataVO toSensorData(BluetoothDevice device, BluetoothSensor.Frame ack) {
        SensorDataVO sensorData = new SensorDataVO();
        SensorInfo stored = Database.getInstance(context).getSensorDao().findByAddress(device.getAddress());
        if (stored != null) {
            sensorData.setSensorId(stored.getSensorId());
            sensorData.setUserId(stored.getUserId());
            sensorData.setRegistrationState(stored.getRegistrationState());
        } else {
            long accountId = new AccountSettings(context).getActiveAccountId();
            sensorData.setUserId(accountId > -1 ? Integer.valueOf((int) accountId) : null);
        }
        sensorData.setBluetoothAddress(device.getAddress());
        sensorData.setSensorName(device.getName());
        sensorData.setProductCode(ack.get("productCode"));
        sensorData.setSerialNumber(ack.get("serialNumber"));
        sensorData.setSensorType(ack.get("sensorType"));
        sensorData.setFirmwareVersion(ack.get("firmwareVersion"));
        sensorData.setSensorPhoneNumber(ack.get("phoneNumber"));
        return sensorData;
    }

    /**
     * Posts the end of the search once the discovery is over and no link waits for its
     * acknowledgement.
     */
    private void settle() {
        if (searching && !discovering
                && (accessory == null || accessory.getStatus() != SensorAccessory.Status.CONNECTING)) {
            searching = false;
            active = accessory != null;
            post(null, EventType.SENSOR_FINISHED_FIND_CONNECTABLE_DEVICE);
        }
    }

    private void stopDiscovery() {
        if (discovering) {
            discovering = false;
            context.unregisterReceiver(discoveryReceiver);
            context.unregisterReceiver(discoveryStarted);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
    }

    private void closeLink() {
        if (accessory != null) {
            BluetoothSensor link = accessory.getConnection();
            accessory = null;
            link.close();
        }
    }

    private void information(String message) {
        Bundle info = new Bundle();
        info.putString("message", message);
        post(info, EventType.SENSOR_INFORMATION);
    }

    private void post(Bundle data, EventType type) {
        EventBus.getInstance().post(context, data, type);
    }
}
