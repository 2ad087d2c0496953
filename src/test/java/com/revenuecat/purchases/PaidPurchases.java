package com.revenuecat.purchases;

import android.app.Activity;
import android.net.Uri;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Test code only: replaces the billing stand-in's shared instance with one that answers paid (a
 * monthly subscription), and puts the unpaid one back.
 */
public final class PaidPurchases extends Purchases {

    public static final String MONTH = "taximeter.subscription.1month";

    private PaidPurchases() {
    }

    public static void pay() {
        sharedInstance = new PaidPurchases();
    }

    public static void unpay() {
        sharedInstance = new Purchases();
    }

    static PurchaserInfo info() {
        return new PurchaserInfo(Collections.singleton(MONTH), Collections.singletonMap(MONTH, new EntitlementInfo(true)),
                Uri.parse("https://billing.example/manage"));
    }

    @Override
    public void getPurchaserInfo(ReceivePurchaserInfoListener listener) {
        post(() -> listener.onReceived(info()));
    }

    @Override
    public void getOfferings(ReceiveOfferingsListener listener) {
        Map<String, Offering> all = new HashMap<>();
        all.put(MONTH, new Offering(new Package("$rc_monthly", new SkuDetails("€2.99", "P1W", "One month"), MONTH), null, null, null));
        all.put("taximeter.subscription.12months", new Offering(null, null, null,
                new Package("$rc_annual", new SkuDetails("€24.99", "", "One year"), "taximeter.subscription.12months")));
        post(() -> listener.onReceived(new Offerings(all)));
    }

    @Override
    public void purchasePackage(Activity activity, Package packageToPurchase, MakePurchaseListener listener) {
        post(() -> listener.onCompleted(new Purchase(), info()));
    }
}
