/*
 * A Robolectric test that a first start of MainActivity seeds the database and shows an idle
 * meter. The database holds six tariffs, Tariff 1 first with a start price of 250, and one Extras
 * row. All six tariffs are loaded into MainActivity.tariffsArray, Tariff 1 is shown as active, and
 * the price, time and waiting time displays read zero.
 */
package com.eltevex.taximeter;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void appStartsToTheMeterWithTheSeededTariffs() {
        MainActivity activity = Host.startMain().get();

        try (Cursor tariffs = Taximeter.database.rawQuery("SELECT Name, Start, Driving, Waiting FROM Tariffs ORDER BY Id", null)) {
            assertEquals(6, tariffs.getCount());
            tariffs.moveToFirst();
            assertEquals("Tariff 1", tariffs.getString(0));
            assertEquals(250, tariffs.getInt(1));
        }
        try (Cursor extras = Taximeter.database.rawQuery("SELECT NameExtras1 FROM Extras", null)) {
            assertEquals(1, extras.getCount());
        }
        assertEquals(6, MainActivity.tariffsArray.size());
        assertEquals("Tariff 1", Ride.text(activity.findViewById(R.id.tvTariff)));
        assertEquals("0.00", Ride.text(activity.findViewById(R.id.tvPriceMeter)));
        assertEquals("0:00", Ride.text(activity.findViewById(R.id.tvTimeMeter)));
        assertEquals("0:00", Ride.text(activity.findViewById(R.id.tvWaitingTimeMeter)));
    }
}
