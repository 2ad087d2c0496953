package com.eltevex.taximeter;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Finished rides written the way addDriving writes them, with their location points in their
 * month's table.
 */
final class Rides {

    private Rides() {
    }

    /** A moment in this month, so that the history lists the ride: the 1st at 8:00 plus some hours. */
    static long thisMonth(int hours) {
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.set(java.util.Calendar.DAY_OF_MONTH, 1);
        day.set(java.util.Calendar.HOUR_OF_DAY, 8);
        day.set(java.util.Calendar.MINUTE, 0);
        day.set(java.util.Calendar.SECOND, 0);
        day.set(java.util.Calendar.MILLISECOND, 0);
        return day.getTimeInMillis() + hours * 3600_000L;
    }

    /**
     * A ride north from (60, 25) of the given km, in the given minutes, with a minute's waiting
     * and one "Airport" extra at 5.00.
     */
    static int finished(long start, int minutes, long priceCents, double km, int typeOfMoney) {
        long end = start + minutes * 60_000L;
        ContentValues ride = new ContentValues();
        ride.put("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(start)));
        ride.put("StartDate", start);
        ride.put("StartPrice", 250);
        ride.put("CrossoverSpeed", 10.0);
        ride.put("Price", priceCents);
        ride.put("TypeOfMoney", typeOfMoney);
        ride.put("EndDate", end);
        ride.put("Distance", km * 1000);
        ride.put("WaitingTime", 60_000L);
        ride.put("TotalTime", end - start);
        ride.put("CalculatingType", "distance+wait");
        ride.put("NoExtras1", 1);
        ride.put("Extras1Name", "Airport");
        ride.put("Extras1Price", 500);
        for (int n = 2; n <= 4; n++) {
            ride.put("NoExtras" + n, 0);
            ride.put("Extras" + n + "Name", "Extras " + n);
            ride.put("Extras" + n + "Price", 0);
        }
        int id = (int) Taximeter.database.insert("Driving", null, ride);

        if (!Taximeter.checkIfExistLocationTable(new Date(start))) {
            Taximeter.createLocationTable(new Date(start));
        }
        String table = Taximeter.locationTableOf(new Date(start));
        for (int i = 0; i <= 4; i++) {
            ContentValues point = new ContentValues();
            point.put("LocationDate", start + (end - start) * i / 4);
            point.put("Latitude", String.valueOf(60 + Ride.KM * km * i / 4));
            point.put("Longitude", "25");
            point.put("Enabled", 1);
            point.put("Speed", 10.0);
            point.put("DrivingPrice", 156);
            point.put("WaitingPrice", 50);
            Taximeter.database.insert(table, null, point);
        }
        return id;
    }

    /** The file of the ride's thumbnail, as its Note holds it. */
    static String note(int id) {
        return DatabaseUtils.stringForQuery(Taximeter.database, "SELECT Note FROM Driving WHERE Id = ?", new String[]{String.valueOf(id)});
    }

    /** The history screen, laid out. */
    static DetailsActivity history() {
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class).setup().get();
        Host.settle();
        Host.layout(activity);
        return activity;
    }

    /** Taps an entry of the menu behind a row's three dots. */
    static void rowMenu(DetailsActivity history, int position, int entry) {
        Host.layout(history);
        RecyclerView list = history.findViewById(R.id.rvDrivingItems);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rlThreeDot).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }
}
