// Stand-in for the RevenueCat Purchases SDK's Offerings (a billing service, not rebuilt here).
package com.revenuecat.purchases;

import java.util.Map;

public class Offerings {
    private final Map<String, Offering> all;

    public Offerings(Map<String, Offering> all) {
        this.all = all;
    }

    public Offering getOffering(String identifier) { return all.get(identifier); }
}
