package de.weltalor.umd.data.db.model;

/**
 * A sensor of an account: its type and firmware version.
 */
public class SensorInfo {

    private String sensorType;

    private String firmwareVersion;

    public String getSensorType() {
        return sensorType;
    }

    public void setSensorType(String sensorType) {
        this.sensorType = sensorType;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
