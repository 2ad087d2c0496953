// Stand-in for the RevenueCat Purchases SDK's Package (a billing service, not rebuilt here).
package com.revenuecat.purchases;

import com.android.billingclient.api.SkuDetails;

public class Package {
    private final String identifier;
    private final SkuDetails product;
    private final String offering;

    public Package(String identifier, SkuDetails product, String offering) {
        this.identifier = identifier;
        this.product = product;
        this.offering = offering;
    }

    public String getIdentifier() { return identifier; }
    public SkuDetails getProduct() { return product; }
    public String getOffering() { return offering; }
}
