// Stand-in for the RevenueCat Purchases SDK's EntitlementInfo (a billing service, not rebuilt here).
package com.revenuecat.purchases;

public class EntitlementInfo {
    private final boolean active;

    public EntitlementInfo(boolean active) {
        this.active = active;
    }

    public boolean isActive() { return active; }
}
