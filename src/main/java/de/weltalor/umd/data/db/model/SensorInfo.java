package de.weltalor.umd.data.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import de.weltalor.umd.common.RegistrationState;
import de.weltalor.umd.data.db.SensorDao;

/**
 * A sensor of an account as the sensors table stores it: the account it belongs to, its Bluetooth
 * address and name, what the sensor tells of itself (product code, serial number, phone number,
 * type, firmware version) and its registration state.
 */
public class SensorInfo {

    private long sensorId = -1;

    private Integer userId;

    private String bluetoothAddress;

    private String sensorName;

    private String productCode;

    private String serialNumber;

    private String sensorPhoneNumber;

    private String sensorType;

    private String firmwareVersion;

    private RegistrationState registrationState;

    public SensorInfo() {
    }

    /**
     * Reads the sensor at the cursor's row.
     */
    public SensorInfo(Cursor cursor) {
        setSensorId(cursor.getLong(cursor.getColumnIndexOrThrow(SensorDao.ID)));
        int userId = cursor.getColumnIndexOrThrow(SensorDao.USER_ID);
        setUserId(cursor.isNull(userId) ? null : cursor.getInt(userId));
        setBluetoothAddress(cursor.getString(cursor.getColumnIndexOrThrow(SensorDao.BLUETOOTH_ADDRESS)));
        setSensorName(cursor.getString(cursor.getColumnIndexOrThrow(SensorDao.SENSOR_NAME)));
        setProductCode(cursor.getString(cursor.getColumnIndexOrThrow(SensorDao.PRODUCT_CODE)));
        setSerialNumber(cursor.getString(cursor.getColumnIndexOrThrow(SensorDao.SERIAL_NUMBER)));
        setSensorPhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow(SensorDao.SENSOR_PHONE_NUMBER)));
        setSensorType(cursor.getString(cursor.getColumnIndexOrThrow(SensorDao.SENSOR_TYPE)));
        setFirmwareVersion(cursor.getString(cursor.getColumnIndexOrThrow(SensorDao.FIRMWARE_VERSION)));
        String state = cursor.getString(cursor.getColumnIndexOrThrow(SensorDao.REGISTRATION_STATE));
        setRegistrationState(state == null ? null : RegistrationState.valueOf(state));
    }

    /**
     * @return the columns of this sensor, without its id.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(SensorDao.USER_ID, getUserId());
        values.put(SensorDao.BLUETOOTH_ADDRESS, getBluetoothAddress());
        values.put(SensorDao.SENSOR_NAME, getSensorName());
        values.put(SensorDao.PRODUCT_CODE, getProductCode());
        values.put(SensorDao.SERIAL_NUMBER, getSerialNumber());
        values.put(SensorDao.SENSOR_PHONE_NUMBER, getSensorPhoneNumber());
        values.put(SensorDao.SENSOR_TYPE, getSensorType());
        values.put(SensorDao.FIRMWARE_VERSION, getFirmwareVersion());
        values.put(SensorDao.REGISTRATION_STATE, getRegistrationState() == null ? null : getRegistrationState().name());
        return values;
    }

    /**
     * @return the pattern filled with the product code and the serial number, in this order.
     */
    public String formatName(String pattern) {
        return String.format(pattern, productCode, serialNumber);
    }

    /**
     * @return the local id of the stored sensor, -1 while it is not stored.
     */
    public long getSensorId() {
        return sensorId;
    }

    public void setSensorId(long sensorId) {
        this.sensorId = sensorId;
    }

    /**
     * @return the local id of the account the sensor belongs to, null for none.
     */
    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    /**
     * @return the sensor's Bluetooth name.
     */
    public String getSensorName() {
        return sensorName;
    }

    public void setSensorName(String sensorName) {
        this.sensorName = sensorName;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return the phone number of the sensor's own SIM, null for a sensor without one.
     */
    public String getSensorPhoneNumber() {
        return sensorPhoneNumber;
    }

    public void setSensorPhoneNumber(String sensorPhoneNumber) {
        this.sensorPhoneNumber = sensorPhoneNumber;
    }

    public String getSensorType() {
        return sensorType;
    }

    public void setSensorType(String sensorType) {
        this.sensorType = sensorType;
    }

    /**
     * @return the firmware version as MAJOR.MINOR, for example "2.3".
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * @return the major part of the firmware version, null without a version.
     */
    public String getMajorVersion() {
        return versionPart(0);
    }

    /**
     * @return the minor part of the firmware version, "0" when the version has none.
     */
    public String getMinorVersion() {
        return versionPart(1);
    }

    private String versionPart(int index) {
        if (firmwareVersion == null) {
            return null;
        }
        String[] parts = firmwareVersion.split("\\.");
        return index < parts.length ? parts[index] : "0";
    }

    /**
     * @return the sensor's registration state, null while it is not registered.
     */
    public RegistrationState getRegistrationState() {
        return registrationState;
    }

    public void setRegistrationState(RegistrationState registrationState) {
        this.registrationState = registrationState;
    }
}
