package de.weltalor.umd.accessory.sensor;

/**
 * The link to the sensor as the screens use it.
 */
public interface SensorConnection {

    /**
     * @return the sensor that is connected or being connected, null while there is none.
     */
    SensorAccessory getAccessory();

    /**
     * Asks the connected sensor to do the action.
     */
    void requestAction(SensorAccessory.SensorAction action);

    /**
     * Starts a new search, which links the first sensor it finds.
     */
    void reconnect();

    /**
     * Ends the link to the sensor.
     */
    void disconnect();
}
