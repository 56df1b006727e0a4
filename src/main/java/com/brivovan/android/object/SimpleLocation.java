package com.brivovan.android.object;

import android.location.Location;

/**
 * The parts of a location fix that are stored and compared: position, accuracy, time and
 * provider. It is stored as JSON through Jackson, so it has only getter/setter pairs. A new
 * instance is empty: time 0 and no provider.
 */
public class SimpleLocation {
    private double latitude;
    private double longitude;
    private float accuracy;
    private long time;
    private String provider;

    public SimpleLocation() {
    }

    public SimpleLocation fromLocation(Location location) {
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
        setAccuracy(location.getAccuracy());
        setTime(location.getTime());
        setProvider(location.getProvider());
        return this;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
