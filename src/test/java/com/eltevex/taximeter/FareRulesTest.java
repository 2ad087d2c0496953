package com.eltevex.taximeter;

import static com.eltevex.taximeter.Ride.KM;
import static com.eltevex.taximeter.Ride.LAT;
import static com.eltevex.taximeter.Ride.LNG;
import static com.eltevex.taximeter.Ride.fix;
import static com.eltevex.taximeter.Ride.meter;
import static org.junit.Assert.assertEquals;

import com.revenuecat.purchases.PaidPurchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The fare rules that the meter rests on, each on a ride driven through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FareRulesTest {

    private MainActivity activity;

    @Before
    public void metric() {
        Ride.metric();
    }

    /** Paid, starts a ride on Tariff 1 as the SET clause changes it, and stands at the start. */
    private long ride(String tariff) {
        Host.prepare();
        Taximeter.database.execSQL("UPDATE Tariffs SET " + tariff + " WHERE Id = 1");
        PaidPurchases.pay();
        activity = Host.startMain().get();
        long t0 = Ride.start(activity);
        fix(LAT, LNG, 0, t0);
        return t0;
    }

    @Test
    public void aSegmentExactlyAtTheCrossoverSpeedIsDrivingAndJustBelowIsWaiting() {
        Host.prefs().edit().putFloat("crossover_speed", 18f).commit();
        long t0 = ride("FirstKmEnabled = 0, MinPriceEnabled = 0");
        // 5 m/s is exactly 18 km/h: the km is charged by distance.
        fix(LAT + KM, LNG, 5f, t0 + 200_000);
        // 4.9 m/s is 17.64 km/h: the next two minutes are waiting.
        fix(LAT + 2 * KM, LNG, 4.9f, t0 + 320_000);

        assertEquals("5.06", meter(activity, R.id.tvPriceMeter, "5.06"));
        assertEquals("1.00", Ride.text(activity.findViewById(R.id.tvDistanceMeter)));
        assertEquals("2:00", Ride.text(activity.findViewById(R.id.tvWaitingTimeMeter)));
    }

    @Test
    public void theFirstKmPriceStopsWithTheSegmentThatCrossesTheFirstKm() {
        long t0 = ride("FirstKmEnabled = 1, FirstKmPrice = 300");
        fix(LAT + 0.6 * KM, LNG, 16.7f, t0 + 40_000);
        fix(LAT + 1.2 * KM, LNG, 16.7f, t0 + 80_000);

        // 2.50 + 0.6 km at 3.00 + 0.6 km at 1.56 (the crossing segment is at the regular price)
        assertEquals("5.24", meter(activity, R.id.tvPriceMeter, "5.24"));
    }

    @Test
    public void theMinimumPriceIsAFloorOnly() {
        long t0 = ride("MinPriceEnabled = 1, MinPrice = 300");
        assertEquals("3.00", meter(activity, R.id.tvPriceMeter, "3.00"));
        fix(LAT + KM, LNG, 16.7f, t0 + 60_000);
        assertEquals("4.06", meter(activity, R.id.tvPriceMeter, "4.06"));
    }
}
