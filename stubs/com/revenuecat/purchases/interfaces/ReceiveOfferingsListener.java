// Stand-in for the RevenueCat Purchases SDK's listener (a billing service, not rebuilt here).
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;

public interface ReceiveOfferingsListener {
    void onReceived(Offerings offerings);
    void onError(PurchasesError error);
}
