/*
 * Test-only billing that replaces the shared Purchases instance so the app sees the subscription
 * state a test needs. pay() marks the monthly product bought, offer() serves the offers with
 * nothing bought, and unpay() puts back a plain Purchases. Every answer goes through post, so
 * callers see it only after the posted work runs. A purchase adds the package's offering to the
 * bought set, and later purchaser info reports it.
 */
package com.revenuecat.purchases;

import android.app.Activity;
import android.net.Uri;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Test code only: replaces the billing stand-in's shared instance with a store that serves the
 * offers and answers with what was bought (paid: a monthly subscription), and puts the unpaid one
 * back.
 */
public final class PaidPurchases extends Purchases {

    public static final String MONTH = "taximeter.subscription.1month";

    /**
     * Product ids bought so far; pay() starts it with the monthly one.
     */
    private final Set<String> bought = new HashSet<>();

    private PaidPurchases() {
    }

    public static void pay() {
        PaidPurchases store = new PaidPurchases();
        store.bought.add(MONTH);
        sharedInstance = store;
    }

    /** The offers are served, and nothing is bought yet. */
    public static void offer() {
        sharedInstance = new PaidPurchases();
    }

    public static void unpay() {
        sharedInstance = new Purchases();
    }

    /**
     * Each bought id becomes an entitlement under the same id, and the management link is null
     * while nothing is bought.
     */
    private PurchaserInfo info() {
        Map<String, EntitlementInfo> entitlements = new HashMap<>();
        for (String offering : bought) {
            entitlements.put(offering, new EntitlementInfo(true));
        }
        return new PurchaserInfo(new HashSet<>(bought), entitlements, bought.isEmpty() ? null : Uri.parse("https://billing.example/manage"));
    }

    @Override
    public void getPurchaserInfo(ReceivePurchaserInfoListener listener) {
        post(() -> listener.onReceived(info()));
    }

    @Override
    public void getOfferings(ReceiveOfferingsListener listener) {
        Map<String, Offering> all = new HashMap<>();
        // The monthly package fills the first slot of its Offering with a "P1W" free trial, and
        // the annual one fills the fourth slot with an empty trial period; both offerings are
        // keyed by product id.
        all.put(MONTH, new Offering(new Package("$rc_monthly", new SkuDetails("€2.99", "P1W", "One month"), MONTH), null, null, null));
        all.put("taximeter.subscription.12months", new Offering(null, null, null,
                new Package("$rc_annual", new SkuDetails("€24.99", "", "One year"), "taximeter.subscription.12months")));
        post(() -> listener.onReceived(new Offerings(all)));
    }

    @Override
    public void purchasePackage(Activity activity, Package packageToPurchase, MakePurchaseListener listener) {
        // The bought id is taken from the package, so the purchase shows up in this and every
        // later info() answer.
        bought.add(packageToPurchase.getOffering());
        post(() -> listener.onCompleted(new Purchase(), info()));
    }
}
