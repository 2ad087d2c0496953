package com.eltevex.taximeter;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;

/**
 * The bound service that feeds the meter: it takes GPS fixes from the platform LocationManager,
 * stores them in the running ride's location table, and tells MainActivity through broadcasts.
 */
public class LocationUpdatesService extends Service {

    private static final String TAG = "LocationUpdatesService";
    private static final String PACKAGE_NAME = "com.eltevex.taximeter";
    static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";
    static final String EXTRA_TYPE = PACKAGE_NAME + ".type";
    private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".started_from_notification";

    /**
     * The answer of getLastLocation: finish turns true once latlng holds a known position.
     */
    public static volatile boolean finish;
    public static volatile LatLng latlng;

    private final IBinder mBinder = new LocalBinder();
    private final LocationListener mLocationListener = this::onNewLocation;
    private LocationManager mLocationManager;
    private boolean firstLocation = true;

    public class LocalBinder extends Binder {
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The menu's Exit sends this: the updates and the service stop.
        if (intent != null && intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false)) {
            removeLocationUpdates();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @SuppressLint("MissingPermission")
    public void requestLocationUpdates() {
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "Location permission lost", e);
        }
    }

    public void removeLocationUpdates() {
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * Called from a background thread at the ride's end. The position comes from the last known
     * fix, or else from the next one.
     */
    @SuppressLint("MissingPermission")
    public void getLastLocation() {
        finish = false;
        try {
            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                latlng = new LatLng(location.getLatitude(), location.getLongitude());
                finish = true;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Location permission lost", e);
        }
    }

    private void onNewLocation(Location location) {
        MainActivity.MyLocation = location;
        latlng = new LatLng(location.getLatitude(), location.getLongitude());
        finish = true;

        Intent intent = new Intent(ACTION_BROADCAST);
        intent.setPackage(getPackageName());
        if (Taximeter.taximeterStarted) {
            store(location);
        }
        if (firstLocation) {
            firstLocation = false;
            intent.putExtra(EXTRA_TYPE, "firstlocation");
        } else if (Taximeter.taximeterStarted) {
            // The screen shows km/h or mph, and the crossover speed is set in the same unit.
            double speed = MainActivity.units.equals("km") ? location.getSpeed() * 3.6 : location.getSpeed() * 2.23694;
            String status;
            if (MainActivity.taximeterPaused) {
                status = "paused";
            } else if (speed >= MainActivity.crossoverSpeed) {
                status = "driving";
            } else {
                status = "waiting";
            }
            intent.putExtra(EXTRA_TYPE, "taximeter");
            intent.putExtra("speed", speed);
            intent.putExtra("status", status);
        } else {
            intent.putExtra(EXTRA_TYPE, "updatemap");
        }
        sendBroadcast(intent);
    }

    /**
     * One row of the running ride, in the columns and units that MainActivity and
     * FloatingWidgetService read: the fix time in ms, the position as text, the speed in m/s and
     * the active tariff's prices in hundredths.
     */
    private void store(Location location) {
        Tariffs tariff = MainActivity.activeTariff;
        ContentValues values = new ContentValues();
        values.put("LocationDate", location.getTime());
        values.put("Latitude", String.valueOf(location.getLatitude()));
        values.put("Longitude", String.valueOf(location.getLongitude()));
        values.put("Enabled", MainActivity.taximeterPaused ? 0 : 1);
        values.put("Speed", location.getSpeed());
        if (tariff != null) {
            values.put("DrivingPrice", tariff.getDriving().multiply(new BigDecimal(100)).longValue());
            values.put("WaitingPrice", tariff.getWaiting().multiply(new BigDecimal(100)).longValue());
        }
        try {
            Taximeter.database.insert(Taximeter.locationTableName, null, values);
        } catch (Exception e) {
            Log.e(TAG, "Storing the location failed", e);
        }
    }
}
