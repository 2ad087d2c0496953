/*
 * Robolectric tests that take MainActivity through whole taximeter rides. Ride starts the meter,
 * feeds timed location points and taps buttons, and each test then checks the Driving row, the
 * location table and the meter texts. The prices follow one tariff: 2.50 to start, 1.56 per km
 * driven fast and 0.50 per minute standing, so most expected totals are sums of those three.
 * Ride.metric runs before every test, and each test then builds its own activity through Host.
 */
package com.eltevex.taximeter;

import static com.eltevex.taximeter.Ride.KM;
import static com.eltevex.taximeter.Ride.LAT;
import static com.eltevex.taximeter.Ride.LNG;
import static com.eltevex.taximeter.Ride.fix;
import static com.eltevex.taximeter.Ride.meter;
import static com.eltevex.taximeter.Ride.tap;
import static com.eltevex.taximeter.Ride.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.revenuecat.purchases.PaidPurchases;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RideTest {

    /**
     * Assigned by each test from Host.startMain; driveAndWait reads it, so a test must set it
     * before calling that helper.
     */
    private MainActivity activity;

    @Before
    public void metric() {
        // Runs ahead of every test, before any activity is built.
        Ride.metric();
    }

    /** 1 km fast in the first minute, then one minute standing: 2.50 + 1.56 + 0.50. */
    private long driveAndWait() {
        // Ride.start begins the ride and returns its start time, from which every later point is
        // timed.
        long t0 = Ride.start(activity);
        fix(LAT, LNG, 0, t0);
        // The second point is one KM step north a minute later and moving, so that km is charged
        // at 1.56; the third stays put for another minute at speed 0, which is charged as one
        // waiting minute at 0.50.
        fix(LAT + KM, LNG, 16.7f, t0 + 60_000);
        fix(LAT + KM, LNG, 0, t0 + 120_000);
        return t0;
    }

    @Test
    public void startWritesTheRideAndRunsTheMeter() {
        activity = Host.startMain().get();
        Ride.start(activity);

        assertTrue(Taximeter.taximeterStarted);
        // The single Driving row keeps the start moment, the start price 250 in cents and the
        // crossover speed 10.0, with the first-km price off.
        try (Cursor c = Taximeter.database.rawQuery("SELECT StartDate, StartPrice, CrossoverSpeed, FirstKmEnabled, MinPriceEnabled FROM Driving", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(MainActivity.taximeterStartDate, c.getLong(0));
            assertEquals(250, c.getLong(1));
            assertEquals(10.0, c.getDouble(2), 0);
            assertEquals(0, c.getInt(3));
        }
        // The points go into a table named for the current date, created at start and remembered
        // in locationTableName.
        assertTrue(Taximeter.checkIfExistLocationTable(new Date()));
        assertEquals(Taximeter.locationTableOf(new Date()), Taximeter.locationTableName);
        assertEquals(activity.getString(R.string.stringMsg141), text(activity.findViewById(R.id.tvTaximeterStart)));
    }

    @Test
    public void distanceAndWaitChargesFastByDistanceAndSlowByTime() {
        activity = Host.startMain().get();
        driveAndWait();

        // Each of the three stored points is enabled and carries the tariff's prices in cents: 156
        // per km and 50 per waiting minute.
        assertEquals(3, Ride.number("SELECT COUNT(*) FROM " + Taximeter.locationTableName + " WHERE Enabled = 1 AND DrivingPrice = 156 AND WaitingPrice = 50"));
        // 2.50 + 1.56 for the km + 0.50 for the one standing minute = 4.56; total time counts both
        // minutes, waiting time only the standing one.
        assertEquals("4.56", meter(activity, R.id.tvPriceMeter, "4.56"));
        assertEquals("1.00", text(activity.findViewById(R.id.tvDistanceMeter)));
        assertEquals("2:00", text(activity.findViewById(R.id.tvTimeMeter)));
        assertEquals("1:00", text(activity.findViewById(R.id.tvWaitingTimeMeter)));
    }

    @Test
    public void aPointThatCannotBeReadIsSkippedAndTheLaterOnesStillCharge() {
        activity = Host.startMain().get();
        long t0 = Ride.start(activity);
        fix(LAT, LNG, 0, t0);
        // The unreadable point at 30 s is passed over; the readable points around it still give
        // the 4.56 of driveAndWait, and the stop dialog shows that amount with the currency sign.
        Ride.unreadablePoint(t0 + 30_000);
        fix(LAT + KM, LNG, 16.7f, t0 + 60_000);
        fix(LAT + KM, LNG, 0, t0 + 120_000);

        assertEquals("4.56", meter(activity, R.id.tvPriceMeter, "4.56"));
        tap(activity, R.id.tvTaximeterStop);
        assertEquals("$ 4.56", text(Ride.dialog().findViewById(R.id.tvPrice)));
    }

    @Test
    public void distanceAndTimeChargesBoth() {
        // Written before the activity is built, so the whole ride runs under distance+time.
        Host.prefs().edit().putString("calculating_type", "distance+time").commit();
        activity = Host.startMain().get();
        driveAndWait();

        // 2.50 + 1.56 for the km + 2 minutes at 0.50
        assertEquals("5.06", meter(activity, R.id.tvPriceMeter, "5.06"));
    }

    @Test
    public void pauseStoresFixesThatChargeNothingAndResumeGoesOn() {
        activity = Host.startMain().get();
        long t0 = Ride.start(activity);
        fix(LAT, LNG, 0, t0);

        // While a ride runs, the start button toggles the pause, and the flag, the
        // taximeter_paused preference and the rlPause overlay all follow it.
        tap(activity, R.id.tvTaximeterStart);
        assertTrue(MainActivity.taximeterPaused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlPause).getVisibility());
        assertTrue(Host.prefs().getBoolean("taximeter_paused", false));
        // A point taken while paused is stored with Enabled = 0 and adds nothing, so the meter
        // stays at the 2.50 start price.
        fix(LAT + KM, LNG, 16.7f, t0 + 60_000);
        assertEquals(1, Ride.number("SELECT COUNT(*) FROM " + Taximeter.locationTableName + " WHERE Enabled = 0"));
        assertEquals("2.50", meter(activity, R.id.tvPriceMeter, "2.50"));

        tap(activity, R.id.tvTaximeterStart);
        assertFalse(MainActivity.taximeterPaused);
        assertFalse(Host.prefs().getBoolean("taximeter_paused", true));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rlPause).getVisibility());
        // After resume only the km from LAT + KM to LAT + 2 * KM is charged: 2.50 + 1.56 = 4.06;
        // the paused km is never billed.
        fix(LAT + 2 * KM, LNG, 16.7f, t0 + 120_000);
        assertEquals("4.06", meter(activity, R.id.tvPriceMeter, "4.06"));
    }

    @Test
    public void extrasChangeTheirCountsAndThePriceOnlyDuringARide() {
        Host.prepare();
        Taximeter.database.execSQL("UPDATE Extras SET Extras1Price = 300");
        activity = Host.startMain().get();

        Dialog before = Ride.dialog();
        // With no ride running, tapping extras opens no dialog: the latest dialog is still the
        // same object.
        tap(activity, R.id.ivExtras);
        assertTrue(Ride.dialog() == before);

        Ride.start(activity);
        tap(activity, R.id.ivExtras);
        Dialog extras = Ride.dialog();
        // Twelve presses up and one down end at 9, so the count stops rising at 10; the stored
        // NoExtras1, the label and the meter follow: 2.50 + 9 × 3.00 = 29.50.
        for (int i = 0; i < 12; i++) {
            extras.findViewById(R.id.llExtras1Plus).performClick();
        }
        extras.findViewById(R.id.llExtras1Minus).performClick();
        assertEquals(9, Ride.number("SELECT NoExtras1 FROM Extras"));
        assertEquals("Extras 1: 9 x 3.00 = 27.00", text(extras.findViewById(R.id.tvExtras1)));
        assertEquals("29.50", meter(activity, R.id.tvPriceMeter, "29.50"));
    }

    @Test
    public void stopSavesTheRideResetsTheScreenAndOpensItsDetails() {
        activity = Host.startMain().get();
        // Stop without a ride only shows the stringMsg009 toast.
        tap(activity, R.id.tvTaximeterStop);
        assertEquals(activity.getString(R.string.stringMsg009), ShadowToast.getTextOfLatestToast());

        long t0 = driveAndWait();
        meter(activity, R.id.tvPriceMeter, "4.56");
        // A point dated ten minutes ahead goes straight into the table; after stop no point later
        // than the current time is left, and the totals below do not include it.
        ContentValues late = new ContentValues();
        late.put("LocationDate", System.currentTimeMillis() + 600_000);
        Taximeter.database.insert(Taximeter.locationTableName, null, late);

        tap(activity, R.id.tvTaximeterStop);
        Dialog pay = Ride.dialog();
        assertEquals("$ 4.56", text(pay.findViewById(R.id.tvPrice)));
        // The credit card choice is stored as TypeOfMoney 1; confirm and settle let the stop
        // finish before the row is read.
        pay.findViewById(R.id.rbCreditCard).performClick();
        Ride.confirm();
        Host.settle();

        assertFalse(Taximeter.taximeterStarted);
        try (Cursor c = Taximeter.database.rawQuery("SELECT Price, TypeOfMoney, EndDate, Distance, TotalTime, WaitingTime, CalculatingType FROM Driving", null)) {
            c.moveToFirst();
            assertEquals(456, c.getLong(0));
            assertEquals(1, c.getInt(1));
            assertTrue(c.getLong(2) > t0);
            // Distance is kept in metres and times in milliseconds: 1 km, two minutes in all, one
            // of them waiting.
            assertEquals(1000, c.getDouble(3), 0.01);
            assertEquals(120_000, c.getLong(4));
            assertEquals(60_000, c.getLong(5));
            assertEquals("distance+wait", c.getString(6));
        }
        assertEquals(0, Ride.number("SELECT COUNT(*) FROM " + Taximeter.locationTableName + " WHERE LocationDate > ?", System.currentTimeMillis()));
        // After the stop the meter reads 0.00 again and the next started activity is the ride's
        // details screen.
        assertEquals("0.00", text(activity.findViewById(R.id.tvPriceMeter)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DriveDetailsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void stopBeforeTheFirstCalculationFinishesTheRideAtItsStartPrice() {
        activity = Host.startMain().get();
        // Start plus confirm begins a ride with no point yet, and stopping at once offers the
        // start price alone.
        tap(activity, R.id.tvTaximeterStart);
        Ride.confirm();
        tap(activity, R.id.tvTaximeterStop);
        assertEquals("$ 2.50", text(Ride.dialog().findViewById(R.id.tvPrice)));
    }

    @Test
    public void paidFirstKmPriceAndCalibrationApply() {
        Host.prepare();
        Taximeter.database.execSQL("UPDATE Tariffs SET FirstKmEnabled = 1, FirstKmPrice = 300 WHERE Id = 1");
        Host.prefs().edit().putInt("calibrate_percent", 10).commit();
        ActivityController<MainActivity> controller = Host.startMain();
        activity = controller.get();
        long t0 = Ride.start(activity);
        fix(LAT, LNG, 0, t0);
        fix(LAT + 0.5 * KM, LNG, 16.7f, t0 + 30_000);
        // Unpaid: 2.50 + 0.5 km at 1.56, no calibration or first-km price.
        assertEquals("3.28", meter(activity, R.id.tvPriceMeter, "3.28"));

        // After paying, pausing, resuming and settling, MainActivity reports subscribed and the
        // same half km is priced again with calibration and the first-km price.
        PaidPurchases.pay();
        controller.pause().resume();
        Host.settle();
        assertTrue(MainActivity.subscribed);
        // Paid: 2.50 + 0.55 km (calibrated) at the first-km price of 3.00.
        assertEquals("4.15", meter(activity, R.id.tvPriceMeter, "4.15"));
    }

    @Test
    public void aRideLeftOpenIsPickedUpWhenTheAppStartsAgain() {
        Host.prepare();
        // An open ride ten minutes old: a Driving row with EndDate 0 and a start price of 4.00,
        // plus its location table, both written before the app starts.
        long started = System.currentTimeMillis() - 600_000;
        ContentValues open = new ContentValues();
        open.put("StartDate", started);
        open.put("StartPrice", 400);
        open.put("EndDate", 0);
        Taximeter.database.insert("Driving", null, open);
        Taximeter.createLocationTable(new Date(started));
        activity = Host.startMain().get();

        // On startup the app takes the ride up with its own start date, and one standing minute
        // adds 0.50: 4.00 + 0.50 = 4.50.
        assertTrue(Taximeter.taximeterStarted);
        assertEquals(started, MainActivity.taximeterStartDate);
        fix(LAT, LNG, 0, started + 1000);
        fix(LAT, LNG, 0, started + 61_000);
        assertEquals("4.50", meter(activity, R.id.tvPriceMeter, "4.50"));
    }
}
