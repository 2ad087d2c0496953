/*
 * Carries one tariff as a mutable value object: its list position and database id, its name,
 * BigDecimal prices, a start flag and start moment for each of the seven weekdays, and optional
 * first-kilometre and minimum prices, each with an enable flag. Identity, name and prices are
 * fixed by the constructor, while the weekday schedule, the enable flags and dateTime can be
 * changed later through setters. LocationUpdatesService reads getDriving and getWaiting of the
 * active tariff for every point it stores.
 */
package com.eltevex.taximeter;

import java.math.BigDecimal;

/**
 * One tariff row and its schedule: for each weekday whether the tariff starts then, and the
 * moment (ms) whose time of day it starts at.
 */
public class Tariffs {

    private int id;
    private int dbId;
    private String name;
    private BigDecimal start;
    /**
     * LocationUpdatesService stores these two multiplied by 100 and cut to a long, so 1.255
     * becomes 125; any digits beyond the hundredths are dropped, not rounded.
     */
    private BigDecimal driving;
    private BigDecimal waiting;
    /**
     * Seven int flags, one per weekday, each paired with the start moment of the same day declared
     * below.
     */
    private int monday;
    private int tuesday;
    private int wednesday;
    private int thursday;
    private int friday;
    private int saturday;
    private int sunday;
    /**
     * Each is a long in milliseconds. Reading a clock time from it depends on the time zone used,
     * so the same value can give different hours in different zones.
     */
    private long timeMonday;
    private long timeTuesday;
    private long timeWednesday;
    private long timeThursday;
    private long timeFriday;
    private long timeSaturday;
    private long timeSunday;
    /**
     * Enable flag for firstKmPrice, held as an int like the weekday flags; only the flag has a
     * setter, and the price is fixed at construction.
     */
    private int firstKmEnabled;
    private BigDecimal firstKmPrice;
    /**
     * Enable flag for minPrice, paired the same way: the flag can be changed later, the price
     * cannot.
     */
    private int minPriceEnabled;
    private BigDecimal minPrice;
    /** Not stored: the moment the schedule picked for this tariff. */
    private long dateTime;

    /**
     * @param id   the position in the list, as MainActivity.tariffsArray is indexed
     * @param dbId the Id of the Tariffs row
     */
    public Tariffs(int id, int dbId, String name, BigDecimal start, BigDecimal driving, BigDecimal waiting, int monday, int tuesday, int wednesday, int thursday, int friday, int saturday, int sunday, long timeMonday, long timeTuesday, long timeWednesday, long timeThursday, long timeFriday, long timeSaturday, long timeSunday, int firstKmEnabled, BigDecimal firstKmPrice, int minPriceEnabled, BigDecimal minPrice) {
        // All 24 values are positional, with the seven flags and then the seven times in
        // Monday-to-Sunday order, so swapping two arguments of the same type still compiles.
        // dateTime is not set here and stays 0 until setDateTime is called.
        this.id = id;
        this.dbId = dbId;
        this.name = name;
        this.start = start;
        this.driving = driving;
        this.waiting = waiting;
        this.monday = monday;
        this.tuesday = tuesday;
        this.wednesday = wednesday;
        this.thursday = thursday;
        this.friday = friday;
        this.saturday = saturday;
        this.sunday = sunday;
        this.timeMonday = timeMonday;
        this.timeTuesday = timeTuesday;
        this.timeWednesday = timeWednesday;
        this.timeThursday = timeThursday;
        this.timeFriday = timeFriday;
        this.timeSaturday = timeSaturday;
        this.timeSunday = timeSunday;
        this.firstKmEnabled = firstKmEnabled;
        this.firstKmPrice = firstKmPrice;
        this.minPriceEnabled = minPriceEnabled;
        this.minPrice = minPrice;
    }

    public int getId() {
        return id;
    }

    public int getDbId() {
        return dbId;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getStart() {
        return start;
    }

    public BigDecimal getDriving() {
        return driving;
    }

    public BigDecimal getWaiting() {
        return waiting;
    }

    public int getMonday() {
        return monday;
    }

    /**
     * The schedule setters let a tariff be edited in place; the name and prices have none, so
     * changing them needs a new instance.
     */
    public void setMonday(int monday) {
        this.monday = monday;
    }

    public int getTuesday() {
        return tuesday;
    }

    public void setTuesday(int tuesday) {
        this.tuesday = tuesday;
    }

    public int getWednesday() {
        return wednesday;
    }

    public void setWednesday(int wednesday) {
        this.wednesday = wednesday;
    }

    public int getThursday() {
        return thursday;
    }

    public void setThursday(int thursday) {
        this.thursday = thursday;
    }

    public int getFriday() {
        return friday;
    }

    public void setFriday(int friday) {
        this.friday = friday;
    }

    public int getSaturday() {
        return saturday;
    }

    public void setSaturday(int saturday) {
        this.saturday = saturday;
    }

    public int getSunday() {
        return sunday;
    }

    public void setSunday(int sunday) {
        this.sunday = sunday;
    }

    public long getTimeMonday() {
        return timeMonday;
    }

    public void setTimeMonday(long timeMonday) {
        this.timeMonday = timeMonday;
    }

    public long getTimeTuesday() {
        return timeTuesday;
    }

    public void setTimeTuesday(long timeTuesday) {
        this.timeTuesday = timeTuesday;
    }

    public long getTimeWednesday() {
        return timeWednesday;
    }

    public void setTimeWednesday(long timeWednesday) {
        this.timeWednesday = timeWednesday;
    }

    public long getTimeThursday() {
        return timeThursday;
    }

    public void setTimeThursday(long timeThursday) {
        this.timeThursday = timeThursday;
    }

    public long getTimeFriday() {
        return timeFriday;
    }

    public void setTimeFriday(long timeFriday) {
        this.timeFriday = timeFriday;
    }

    public long getTimeSaturday() {
        return timeSaturday;
    }

    public void setTimeSaturday(long timeSaturday) {
        this.timeSaturday = timeSaturday;
    }

    public long getTimeSunday() {
        return timeSunday;
    }

    public void setTimeSunday(long timeSunday) {
        this.timeSunday = timeSunday;
    }

    public int getFirstKmEnabled() {
        return firstKmEnabled;
    }

    public void setFirstKmEnabled(int firstKmEnabled) {
        this.firstKmEnabled = firstKmEnabled;
    }

    public BigDecimal getFirstKmPrice() {
        return firstKmPrice;
    }

    public int getMinPriceEnabled() {
        return minPriceEnabled;
    }

    public void setMinPriceEnabled(int minPriceEnabled) {
        this.minPriceEnabled = minPriceEnabled;
    }

    public BigDecimal getMinPrice() {
        return minPrice;
    }

    /**
     * Returns 0 until setDateTime has been called, since the constructor leaves it unset.
     */
    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }
}
