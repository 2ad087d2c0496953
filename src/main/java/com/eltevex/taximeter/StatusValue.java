/*
 * Holds one immutable fare snapshot in which each quantity is stored twice: once as the text to
 * show, and once as the number that text came from (price as BigDecimal, distance as Double, times
 * as Long). Callers can then display the result and compute with it without parsing the strings
 * back.
 */
package com.eltevex.taximeter;

import java.math.BigDecimal;

/**
 * A computed fare snapshot: the shown texts and the values they come from.
 */
public class StatusValue {

    private final String price;
    private final String distance;
    private final String time;
    private final String waitingtime;
    private final BigDecimal priceBD;
    /**
     * Boxed types, so any of these may be null if the caller passed null; unboxing one without a
     * check would throw.
     */
    private final Double distanceD;
    private final Long timeL;
    private final Long waitingtimeL;

    public StatusValue(String price, String distance, String time, String waitingtime, BigDecimal priceBD, Double distanceD, Long timeL, Long waitingtimeL, Long lastCalc) {
        this.price = price;
        this.distance = distance;
        this.time = time;
        this.waitingtime = waitingtime;
        this.priceBD = priceBD;
        this.distanceD = distanceD;
        this.timeL = timeL;
        this.waitingtimeL = waitingtimeL;
    }

    public StatusValue(String price, String distance, String time, String waitingtime, BigDecimal priceBD, Double distanceD, Long timeL, Long waitingtimeL) {
        // Shorter form for callers that have no calculation time; it passes null for that last
        // argument.
        this(price, distance, time, waitingtime, priceBD, distanceD, timeL, waitingtimeL, null);
    }

    public String getPrice() {
        return price;
    }

    public String getDistance() {
        return distance;
    }

    public String getTime() {
        return time;
    }

    public String getWaitingtime() {
        return waitingtime;
    }

    public BigDecimal getPriceBD() {
        return priceBD;
    }

    public Double getDistanceD() {
        return distanceD;
    }

    public Long getTimeL() {
        return timeL;
    }

    public Long getWaitingtimeL() {
        return waitingtimeL;
    }
}
