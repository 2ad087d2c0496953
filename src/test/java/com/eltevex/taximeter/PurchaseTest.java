/*
 * Opens the subscription screen with Robolectric and checks its state before and after a purchase
 * made through PaidPurchases. With no offer set up, the lock icons stay closed, the buy buttons
 * start nothing, and restore shows a failure label, then toasts and puts the label back after a
 * delay. After PaidPurchases.offer(), prices and descriptions fill in, and buying the yearly plan
 * opens only its lock and enables subscription management. The first test also checks where back
 * and close lead, which depends on the started_from extra.
 */
package com.eltevex.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.revenuecat.purchases.PaidPurchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * A null startedFrom leaves the extra out, the case the close button check uses.
     */
    private static PurchaseActivity purchase(String startedFrom) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class);
        if (startedFrom != null) {
            intent.putExtra("started_from", startedFrom);
        }
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        Host.settle();
        return activity;
    }

    /**
     * Reads which drawable resource the ImageView was created from, so the locks are compared by
     * resource id, closed or open icon.
     */
    private static int lock(PurchaseActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void unpaidTheLocksAreClosedAndRestoreFindsNothing() throws Exception {
        Host.prepare();
        PurchaseActivity activity = purchase("MainActivity");
        for (int id : new int[]{R.id.ivLock1Month, R.id.ivLock3Month, R.id.ivLock6Month, R.id.ivLock1Year}) {
            assertEquals(R.drawable.ic_baseline_lock_24, lock(activity, id));
        }
        // The store can't be reached: no offer is set up, so the buttons buy nothing.
        activity.findViewById(R.id.btnPurchase1Month).performClick();
        // The label is still buy after the click, so no purchase was started.
        assertEquals(activity.getString(R.string.buy), Ride.text(activity.findViewById(R.id.btnPurchase1Month)));
        assertFalse(activity.findViewById(R.id.tvManageSubscription).isEnabled());

        TextView restore = activity.findViewById(R.id.tvResumeSubscription);
        assertTrue(restore.isEnabled());
        restore.performClick();
        Host.settle();
        assertEquals("Unsuccessfully restore purchase", Ride.text(restore));
        // The failure label appears at once; the toast and the label reset only come from a
        // delayed step, and the 1.3 s sleep lets it fall due before settle runs it.
        Thread.sleep(1300);
        Host.settle();
        assertEquals("Unsuccessfully restore purchase.", ShadowToast.getTextOfLatestToast());
        assertEquals("Restore Purchases", Ride.text(restore));

        // Started from MainActivity, back returns there; without the extra, close starts
        // SettingsActivity as a new task that clears the old one.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity = purchase(null);
        activity.findViewById(R.id.ivClose).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, settings.getFlags());
    }

    @Test
    public void theOffersShowAndBuyingOpensTheLockAndTheSubscriptionsManagement() {
        Host.prepare();
        // With the offers available, prices and descriptions appear, but the yearly lock stays
        // closed and management stays disabled until something is bought.
        PaidPurchases.offer();
        PurchaseActivity activity = purchase("MainActivity");
        assertEquals(R.drawable.ic_baseline_lock_24, lock(activity, R.id.ivLock1Year));
        assertTrue(activity.findViewById(R.id.tvResumeSubscription).isEnabled());
        assertFalse(activity.findViewById(R.id.tvManageSubscription).isEnabled());
        assertEquals("€2.99", Ride.text(activity.findViewById(R.id.tv1MonthPrice)));
        assertEquals(activity.getString(R.string.includes_free_trial_7d), Ride.text(activity.findViewById(R.id.tv1MonthDescription)));
        assertEquals("€24.99", Ride.text(activity.findViewById(R.id.tv1YearPrice)));
        assertEquals("One year", Ride.text(activity.findViewById(R.id.tv1YearDescription)));

        // Buying the yearly plan opens only its lock, relabels its button, disables restore and
        // enables management, which opens a view intent.
        activity.findViewById(R.id.btnPurchase1Year).performClick();
        Host.settle();
        assertEquals(R.drawable.ic_baseline_lock_open_24, lock(activity, R.id.ivLock1Year));
        assertEquals(R.drawable.ic_baseline_lock_24, lock(activity, R.id.ivLock1Month));
        assertEquals(activity.getString(R.string.stringMsg182), Ride.text(activity.findViewById(R.id.btnPurchase1Year)));
        assertFalse(activity.findViewById(R.id.tvResumeSubscription).isEnabled());
        activity.findViewById(R.id.tvManageSubscription).performClick();
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manage.getAction());
        assertEquals("https://billing.example/manage", manage.getDataString());
    }
}
