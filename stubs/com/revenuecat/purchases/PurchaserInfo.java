// Stand-in for the RevenueCat Purchases SDK's PurchaserInfo (a billing service, not rebuilt here).
package com.revenuecat.purchases;

import android.net.Uri;

import java.util.Map;
import java.util.Set;

/**
 * Returns the subscriptions, entitlements and management link passed to the constructor,
 * unchanged.
 */
public class PurchaserInfo {
    private final Set<String> activeSubscriptions;
    private final Map<String, EntitlementInfo> entitlements;
    private final Uri managementURL;

    public PurchaserInfo(Set<String> activeSubscriptions, Map<String, EntitlementInfo> entitlements, Uri managementURL) {
        this.activeSubscriptions = activeSubscriptions;
        this.entitlements = entitlements;
        this.managementURL = managementURL;
    }

    public Set<String> getActiveSubscriptions() { return activeSubscriptions; }
    public Map<String, EntitlementInfo> getEntitlements() { return entitlements; }
    public Uri getManagementURL() { return managementURL; }
}
