// Stand-in for the RevenueCat Purchases SDK's PurchasesError (a billing service, not rebuilt here).
package com.revenuecat.purchases;

public class PurchasesError {
    private final String message;

    public PurchasesError(String message) {
        this.message = message;
    }

    public String getMessage() { return message; }
}
