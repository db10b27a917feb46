package de.weltalor.umd.data.db.model;

/**
 * A location the phone had around an alarm, as the track points table stores it for the alarm's event.
 */
public class TrackPoint {

    private LocationData location;

    public LocationData getLocation() {
        return location;
    }

    public void setLocation(LocationData location) {
        this.location = location;
    }
}
