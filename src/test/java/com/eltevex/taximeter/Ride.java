package com.eltevex.taximeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A driver's part of a ride on the main screen: taps on its views, and fixes from the platform
 * LocationManager.
 */
final class Ride {

    /**
     * The seeded Tariff 1: start 2.50, 1.56 a km and 0.50 a waiting minute; km, crossover 10 km/h.
     */
    static final double LAT = 60;
    static final double LNG = 25;
    /** Degrees of latitude in one km on SphericalUtil's earth. */
    static final double KM = Math.toDegrees(1000 / 6371009.0);

    private Ride() {
    }

    static void metric() {
        Host.prefs().edit().putString("length_format", "Metric").putString("refresh_time", "1").commit();
    }

    /** The company that the receipts name. */
    static void company() {
        Host.prefs().edit().putString("company", "Cab Co").putString("web", "cab.example").putString("email", "desk@cab.example").commit();
    }

    static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgYes).performClick();
        Host.settle();
    }

    /** Starts a ride and moves its start ten minutes back, so fixes can carry past times. */
    static long start(MainActivity activity) {
        tap(activity, R.id.tvTaximeterStart);
        confirm();
        MainActivity.taximeterStartDate -= 600_000;
        Taximeter.database.execSQL("UPDATE Driving SET StartDate = ? WHERE Id = (SELECT MAX(Id) FROM Driving)", new Object[]{MainActivity.taximeterStartDate});
        return MainActivity.taximeterStartDate;
    }

    static void fix(double lat, double lng, float speed, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        Host.settle();
    }

    /**
     * Lets CalculateValuesTimer (every second here) run until the meter shows the expected text,
     * for up to eight seconds, and returns what it shows.
     */
    static String meter(MainActivity activity, int id, String expected) {
        long end = System.currentTimeMillis() + 8000;
        do {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Host.settle();
        } while (!text(activity.findViewById(id)).equals(expected) && System.currentTimeMillis() < end);
        return text(activity.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A point of the running ride that can't be read: it has a time but no coordinates. */
    static void unreadablePoint(long time) {
        android.content.ContentValues point = new android.content.ContentValues();
        point.put("LocationDate", time);
        point.put("Enabled", 1);
        Taximeter.database.insert(Taximeter.locationTableName, null, point);
    }

    /** The number that the query answers. */
    static long number(String sql, Object... args) {
        try (SQLiteStatement statement = Taximeter.database.compileStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
            }
            return statement.simpleQueryForLong();
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
