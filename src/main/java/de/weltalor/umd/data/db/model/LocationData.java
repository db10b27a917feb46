package de.weltalor.umd.data.db.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A stored location: latitude and longitude in degrees, its accuracy in meters, the time it was
 * taken (milliseconds since the epoch) and its address; each may be null.
 */
public class LocationData {

    private Double latitude;

    private Double longitude;

    private Float accuracy;

    private Long timestamp;

    private String address;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @return the place on the map, null without latitude or longitude
     */
    public LatLng toLatLng() {
        return latitude == null || longitude == null ? null : new LatLng(latitude, longitude);
    }
}
