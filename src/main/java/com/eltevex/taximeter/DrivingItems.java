/*
 * Holds one recorded drive as plain values. These are when the drive happened, its fare and
 * payment type, its timing and distance (both raw and as display strings), four extras slots with
 * counts, names and unit prices, and the tariff settings that applied: start price, plus first-km
 * and minimum price with their enabled flags. Every value arrives through the single constructor
 * and is read back through getters; nothing is computed or checked here.
 */
package com.eltevex.taximeter;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Setters exist only for the date string, note, calculation type, price, id, payment type, date,
 * start and end time, waiting and total time, and distance; the display strings, extras and tariff
 * fields are fixed once constructed.
 */
public class DrivingItems {
	private String DateString;
	private Integer id;
	private Date Date;
	private int TypeOfMoney;
	private String Note;
	private BigDecimal priceBD;
	/**
	 * These Long values can be null; the constructor and setters accept null and the getters
	 * return it as is.
	 */
	private Long startDate;
	private Long endDate;
	private Long waitingTime;
	private Long totalTime;
	private double distance;
	private String calculatingType;
	private String totalTimeString;
	private String distanceString;
	private Integer noExtras1;
	private String extras1Name;
	private Integer noExtras2;
	private String extras2Name;
	private Integer noExtras3;
	private String extras3Name;
	private Integer noExtras4;
	private String extras4Name;
	private BigDecimal extras1Price;
	private BigDecimal extras2Price;
	private BigDecimal extras3Price;
	private BigDecimal extras4Price;
	private BigDecimal firstKmPrice;
	private BigDecimal minPrice;
	private int firstKmEnabled;
	private int minPriceEnabled;
	private BigDecimal startPrice;
	/**
	 * Arguments are positional and their order differs from the field order: distance comes before
	 * waitingTime and totalTime, and each extras slot is passed as count, name, price. Several
	 * neighbours share a type (startDate, endDate, waitingTime and totalTime are all Long, and the
	 * BigDecimal prices sit next to each other), so swapped arguments still compile and land in
	 * the wrong fields.
	 */
	DrivingItems(String DateString, int id, Date Date, int TypeOfMoney, String Note,
			BigDecimal priceBD, Long startDate, Long endDate, double distance, Long waitingTime, Long totalTime
			, String calculatingType, int noExtras1, String extras1Name, BigDecimal extras1Price, int noExtras2, String extras2Name, BigDecimal extras2Price
			, int noExtras3, String extras3Name, BigDecimal extras3Price, int noExtras4, String extras4Name, BigDecimal extras4Price
			, String totalTimeString, String distanceString, int firstKmEnabled, BigDecimal firstKmPrice, int minPriceEnabled, BigDecimal minPrice, BigDecimal startPrice) {
		this.DateString = DateString;
		// The int id is boxed here, so it is never null after construction; only setId can make
		// getId return null, and a caller unboxing that would get a NullPointerException.
		this.id = id;
		this.Date = Date;
		this.TypeOfMoney = TypeOfMoney;
		this.Note = Note;
		this.priceBD = priceBD;
		this.startDate = startDate;
		this.endDate = endDate;
		this.distance = distance;
		this.waitingTime = waitingTime;
		this.totalTime = totalTime;
		this.calculatingType = calculatingType;
		this.totalTimeString = totalTimeString;
		this.distanceString = distanceString;
		// The counts are boxed from int parameters and have no setters, so getNoExtras1 to
		// getNoExtras4 never return null.
		this.noExtras1 = noExtras1;
		this.extras1Name = extras1Name;
		this.noExtras2 = noExtras2;
		this.extras2Name = extras2Name;
		this.noExtras3 = noExtras3;
		this.extras3Name = extras3Name;
		this.noExtras4 = noExtras4;
		this.extras4Name = extras4Name;
		this.extras1Price = extras1Price;
		this.extras2Price = extras2Price;
		this.extras3Price = extras3Price;
		this.extras4Price = extras4Price;
		this.firstKmPrice = firstKmPrice;
		this.minPrice = minPrice;
		this.firstKmEnabled = firstKmEnabled;
		this.minPriceEnabled = minPriceEnabled;
		this.startPrice = startPrice;
	}

	public BigDecimal getStartPrice() {
		return startPrice;
	}

	public int getFirstKmEnabled() {
		return firstKmEnabled;
	}

	public int getMinPriceEnabled() {
		return minPriceEnabled;
	}

	public BigDecimal getFirstKmPrice() {
		return firstKmPrice;
	}

	public BigDecimal getMinPrice() {
		return minPrice;
	}

	public String getDistanceString() {
		return distanceString;
	}

	public BigDecimal getExtras1Price() {
		return extras1Price;
	}

	public BigDecimal getExtras2Price() {
		return extras2Price;
	}

	public BigDecimal getExtras3Price() {
		return extras3Price;
	}

	public BigDecimal getExtras4Price() {
		return extras4Price;
	}

	public Integer getNoExtras1() {
		return noExtras1;
	}

	public Integer getNoExtras2() {
		return noExtras2;
	}

	public Integer getNoExtras3() {
		return noExtras3;
	}

	public Integer getNoExtras4() {
		return noExtras4;
	}

	public String getExtras1Name() {
		return extras1Name;
	}

	public String getExtras2Name() {
		return extras2Name;
	}

	public String getExtras3Name() {
		return extras3Name;
	}

	public String getExtras4Name() {
		return extras4Name;
	}

	public String getTotalTimeString() {
		return totalTimeString;
	}

	public String getDateString() {
		return DateString;
	}
	public void setDateString(String dateString) {
		DateString = dateString;
	}
	public String getNote() {
		return Note;
	}
	public void setNote(String note) {
		Note = note;
	}
	public String getCalculatingType() {
		return calculatingType;
	}
	public void setCalculatingType(String calculatingType) {
		this.calculatingType = calculatingType;
	}
	public BigDecimal getPriceBD() {
		return priceBD;
	}
	public void setPriceBD(BigDecimal priceBD) {
		this.priceBD = priceBD;
	}
	public java.util.Date getDate() {
		return Date;
	}
	public void setDate(Date date) {
		Date = date;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public int getTypeOfMoney() {
		return TypeOfMoney;
	}
	public void setTypeOfMoney(int typeOfMoney) {
		TypeOfMoney = typeOfMoney;
	}
	public Long getStartDate() {
		return startDate;
	}
	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}
	public Long getEndDate() {
		return endDate;
	}
	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}
	public Long getWaitingTime() {
		return waitingTime;
	}
	public void setWaitingTime(Long waitingTime) {
		this.waitingTime = waitingTime;
	}
	public Long getTotalTime() {
		return totalTime;
	}
	public void setTotalTime(Long totalTime) {
		this.totalTime = totalTime;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
}
