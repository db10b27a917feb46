package de.weltalor.umd.vo;

import android.location.Location;

/**
 * A location the network provider reported, with the mobile network (its operator code, MCC and
 * MNC) the device was in at that time.
 */
public class LocationWrapperVO {

    private final Location location;

    private final String networkOperator;

    public LocationWrapperVO(Location location, String networkOperator) {
        this.location = location;
        this.networkOperator = networkOperator;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * @return the mobile network's operator code (MCC and MNC, such as "26201"), null or empty for none
     */
    public String getNetworkOperator() {
        return networkOperator;
    }
}
