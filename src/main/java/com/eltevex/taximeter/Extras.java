/*
 * Holds four extras slots, each a name, a unit price and a count, and totals them with getPrice.
 * Names and unit prices are final once constructed, while the counts stay adjustable through their
 * setters, so the same object can be re-totalled as counts change.
 */
package com.eltevex.taximeter;

import java.io.Serializable;
import java.math.BigDecimal;

class Extras implements Serializable {
    /**
     * Counts are not validated anywhere in the class; a count of zero leaves that slot out of the
     * total.
     */
    private int noExtras1;
    private final String nameExtras1;
    private final BigDecimal extras1;
    private int noExtras2;
    private final String nameExtras2;
    private final BigDecimal extras2;
    private int noExtras3;
    private final String nameExtras3;
    private final BigDecimal extras3;
    private int noExtras4;
    private final String nameExtras4;
    private final BigDecimal extras4;

    void setNoExtras1(int noExtras1) {
        this.noExtras1 = noExtras1;
    }

    void setNoExtras2(int noExtras2) {
        this.noExtras2 = noExtras2;
    }

    void setNoExtras3(int noExtras3) {
        this.noExtras3 = noExtras3;
    }

    void setNoExtras4(int noExtras4) {
        this.noExtras4 = noExtras4;
    }

    int getNoExtras1() {
        return noExtras1;
    }

    int getNoExtras2() {
        return noExtras2;
    }

    int getNoExtras3() {
        return noExtras3;
    }

    int getNoExtras4() {
        return noExtras4;
    }

    String getNameExtras1() {
        return nameExtras1;
    }

    String getNameExtras2() {
        return nameExtras2;
    }

    String getNameExtras3() {
        return nameExtras3;
    }

    String getNameExtras4() {
        return nameExtras4;
    }

    BigDecimal getExtras1() {
        return extras1;
    }

    BigDecimal getExtras2() {
        return extras2;
    }

    BigDecimal getExtras3() {
        return extras3;
    }

    BigDecimal getExtras4() {
        return extras4;
    }

    Extras(int noExtras1, String nameExtras1, BigDecimal extras1,
           int noExtras2, String nameExtras2, BigDecimal extras2,
           int noExtras3, String nameExtras3, BigDecimal extras3,
           int noExtras4, String nameExtras4, BigDecimal extras4) {

        this.noExtras1 = noExtras1;
        this.nameExtras1 = nameExtras1;
        this.extras1 = extras1;

        this.noExtras2 = noExtras2;
        this.nameExtras2 = nameExtras2;
        this.extras2 = extras2;

        this.noExtras3 = noExtras3;
        this.nameExtras3 = nameExtras3;
        this.extras3 = extras3;

        this.noExtras4 = noExtras4;
        this.nameExtras4 = nameExtras4;
        this.extras4 = extras4;
    }

    /**
     * Sums unit price times count over the four slots; the int counts convert exactly to
     * BigDecimal, so no rounding occurs. With unit prices 250 and 100, counts 2 and 1 and the
     * other counts 0, the result is 500 + 100 = 600, in whatever unit the prices were given. A
     * null unit price makes multiply throw NullPointerException, and negative counts are not
     * rejected, so they subtract.
     */
    BigDecimal getPrice() {
        BigDecimal totalPrice = BigDecimal.ZERO;
        BigDecimal price1 = extras1.multiply(new BigDecimal(noExtras1));
        BigDecimal price2 = extras2.multiply(new BigDecimal(noExtras2));
        BigDecimal price3 = extras3.multiply(new BigDecimal(noExtras3));
        BigDecimal price4 = extras4.multiply(new BigDecimal(noExtras4));

        return totalPrice.add(price1).add(price2).add(price3).add(price4);
    }
}
