// Stand-in for the RevenueCat Purchases SDK (a billing service, not rebuilt here). It always
// answers unpaid, on the main thread: no active subscription or entitlement, and no store for
// offerings and purchases. The shared instance is the one place that answer comes from; only test
// code in this package replaces it.
package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.util.Collections;

public class Purchases {
    static Purchases sharedInstance = new Purchases();

    protected Purchases() {}

    public static Purchases getSharedInstance() {
        return sharedInstance;
    }

    protected static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static PurchasesError storeUnreachable() {
        return new PurchasesError("The store can't be reached.");
    }

    public void getPurchaserInfo(ReceivePurchaserInfoListener listener) {
        post(() -> listener.onReceived(new PurchaserInfo(Collections.emptySet(), Collections.emptyMap(), null)));
    }

    public void restorePurchases(ReceivePurchaserInfoListener listener) {
        getPurchaserInfo(listener);
    }

    public void getOfferings(ReceiveOfferingsListener listener) {
        post(() -> listener.onError(storeUnreachable()));
    }

    public void purchasePackage(Activity activity, Package packageToPurchase, MakePurchaseListener listener) {
        post(() -> listener.onError(storeUnreachable(), false));
    }
}
