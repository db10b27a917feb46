package de.weltalor.umd.accessory.sensor;

import android.bluetooth.BluetoothDevice;

import de.weltalor.umd.accessory.sensor.bluetooth.BluetoothSensor;
import de.weltalor.umd.vo.SensorDataVO;

/**
 * A sensor the app links to: its Bluetooth device, the link, what the sensor told of itself in its
 * acknowledgement, its status and the action the app asked of it.
 */
public class SensorAccessory {

    /**
     * What the sensor is doing.
     */
    public enum Status {
        CONNECTING,
        READY,
        SETUP_SENSOR_FLASH
    }

    /**
     * What the app can ask of a sensor.
     */
    public enum SensorAction {
        SETUP_SENSOR_FLASH
    }

    /**
     * What kind of device the sensor is.
     */
    public static class DeviceInfo {

        private final String type;

        public DeviceInfo(String type) {
            this.type = type;
        }

        /**
         * @return the sensor type the sensor reports.
         */
        public String getType() {
            return type;
        }
    }

    private final BluetoothDevice device;

    private final BluetoothSensor connection;

    private Status status = Status.CONNECTING;

    private SensorAction action;

    private SensorDataVO sensorData;

    public SensorAccessory(BluetoothDevice device, BluetoothSensor connection) {
        this.device = device;
        this.connection = connection;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothSensor getConnection() {
        return connection;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * @return the action the app asked of the sensor last, null for none.
     */
    public SensorAction getAction() {
        return action;
    }

    public void setAction(SensorAction action) {
        this.action = action;
    }

    /**
     * @return the sensor's data from its acknowledgement, null before it.
     */
    public SensorDataVO getSensorData() {
        return sensorData;
    }

    public void setSensorData(SensorDataVO sensorData) {
        this.sensorData = sensorData;
    }

    /**
     * @return the sensor's device information, null before its acknowledgement.
     */
    public DeviceInfo getDeviceInfo() {
        return sensorData == null ? null : new DeviceInfo(sensorData.getSensorType());
    }
}
