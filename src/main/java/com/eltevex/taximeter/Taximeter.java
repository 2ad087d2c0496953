package com.eltevex.taximeter;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The application: it opens the database once for every screen, and holds the state of the ride
 * that the screens and services share.
 */
public class Taximeter extends Application {

    public static SQLiteDatabase database;

    /**
     * Boxed, as callers call toString() on it.
     */
    public static Boolean taximeterStarted = false;
    public static boolean showWidget;

    /**
     * The monthly table ("Locations_MM_yyyy") that the running ride writes its points into.
     */
    public static String locationTableName;

    public static BigDecimal startPrice = BigDecimal.ZERO;
    public static BigDecimal FirstKmPrice = BigDecimal.ZERO;
    public static BigDecimal MinPrice = BigDecimal.ZERO;
    public static int FirstKmEnabled;
    public static int MinPriceEnabled;

    public SQLDBhelper dbhelper;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        dbhelper = SQLDBhelper.getInstance(this);
        database = dbhelper.getWritableDatabase();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public void errorWidgetToast() {
        Toast toast = Toast.makeText(this, getString(R.string.widget_permission_denied), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The name of the location table of that date's month.
     */
    static String locationTableOf(Date date) {
        return "Locations" + new SimpleDateFormat("_MM_yyyy", Locale.US).format(date);
    }

    /**
     * Whether the location table of that date's month exists.
     */
    public static boolean checkIfExistLocationTable(Date date) {
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{locationTableOf(date)})) {
            return cursor.getCount() > 0;
        }
    }

    /**
     * Creates the location table of that date's month, with the columns of SQLDBhelper's
     * Locations table, and makes it the running ride's table.
     */
    public static void createLocationTable(Date date) {
        locationTableName = locationTableOf(date);
        database.execSQL("CREATE TABLE IF NOT EXISTS '" + locationTableName + "'(Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
                + "Date DATETIME NOT NULL DEFAULT (datetime('now','localtime')), Latitude TEXT, Longitude TEXT, LocationDate INTEGER, "
                + "Enabled INTEGER, Speed REAL, DrivingPrice INTEGER, WaitingPrice INTEGER)");
    }

    /**
     * The Id of the newest ride, or 0 when there is none.
     */
    public static int getLastId(SQLDBhelper dbhelper) {
        try (Cursor cursor = dbhelper.getReadableDatabase().rawQuery("SELECT MAX(Id) FROM Driving", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
