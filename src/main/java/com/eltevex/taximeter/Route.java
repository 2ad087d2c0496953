package com.eltevex.taximeter;

import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;

/**
 * One stored GPS point of a ride, with the tariff prices in force when it was recorded.
 */
public class Route {

    private final int enabled;
    private final long locationDate;
    private final LatLng lokacija;
    private final double speed;
    private final BigDecimal drivingPrice;
    private final BigDecimal waitingPrice;

    /**
     * @param enabled 1 when the point was metered, 0 while paused
     * @param speed   speed in m/s
     */
    public Route(int enabled, long locationDate, LatLng lokacija, double speed, BigDecimal drivingPrice, BigDecimal waitingPrice) {
        this.enabled = enabled;
        this.locationDate = locationDate;
        this.lokacija = lokacija;
        this.speed = speed;
        this.drivingPrice = drivingPrice;
        this.waitingPrice = waitingPrice;
    }

    public int getEnabled() {
        return enabled;
    }

    public long getLocationDate() {
        return locationDate;
    }

    public LatLng getLokacija() {
        return lokacija;
    }

    public double getSpeed() {
        return speed;
    }

    public BigDecimal getDrivingPrice() {
        return drivingPrice;
    }

    public BigDecimal getWaitingPrice() {
        return waitingPrice;
    }
}
