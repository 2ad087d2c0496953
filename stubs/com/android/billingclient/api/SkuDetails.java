// Stand-in for the Play Billing library's SkuDetails (a billing service, not rebuilt here).
package com.android.billingclient.api;

public class SkuDetails {
    private final String price, freeTrialPeriod, description;

    public SkuDetails(String price, String freeTrialPeriod, String description) {
        this.price = price;
        this.freeTrialPeriod = freeTrialPeriod;
        this.description = description;
    }

    public String getPrice() { return price; }
    public String getFreeTrialPeriod() { return freeTrialPeriod; }
    public String getDescription() { return description; }
}
