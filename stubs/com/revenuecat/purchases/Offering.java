// Stand-in for the RevenueCat Purchases SDK's Offering (a billing service, not rebuilt here).
package com.revenuecat.purchases;

public class Offering {
    private final Package monthly, threeMonth, sixMonth, annual;

    public Offering(Package monthly, Package threeMonth, Package sixMonth, Package annual) {
        this.monthly = monthly;
        this.threeMonth = threeMonth;
        this.sixMonth = sixMonth;
        this.annual = annual;
    }

    public Package getMonthly() { return monthly; }
    public Package getThreeMonth() { return threeMonth; }
    public Package getSixMonth() { return sixMonth; }
    public Package getAnnual() { return annual; }
}
