package com.eltevex.taximeter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, done as a device does it: location permission granted, LocationUpdatesService
 * bound to its real binder, and the raw sounds known to the media player.
 */
final class Host {

    static LocationUpdatesService service;

    private Host() {
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next in the same JVM; a new
     * process would start them afresh, so they are set back here.
     */
    static void freshProcess() {
        Taximeter app = (Taximeter) RuntimeEnvironment.getApplication();
        try {
            // The application of this test opened the helper of the one before it.
            java.lang.reflect.Field instance = SQLDBhelper.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            if (app.dbhelper != null) {
                app.dbhelper.close();
            }
            app.dbhelper = SQLDBhelper.getInstance(app);
            Taximeter.database = app.dbhelper.getWritableDatabase();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Taximeter.taximeterStarted = false;
        Taximeter.locationTableName = null;
        Taximeter.startPrice = java.math.BigDecimal.ZERO;
        Taximeter.FirstKmPrice = java.math.BigDecimal.ZERO;
        Taximeter.MinPrice = java.math.BigDecimal.ZERO;
        Taximeter.FirstKmEnabled = 0;
        Taximeter.MinPriceEnabled = 0;
        MainActivity.taximeterPaused = false;
        MainActivity.taximeterStartDate = 0;
        MainActivity.readDb = true;
        MainActivity.importDB = false;
        MainActivity.mapReady = false;
        MainActivity.subscribed = false;
        MainActivity.MyLocation = null;
        MainActivity.activeTariff = null;
        MainActivity.tariffsArray = new java.util.ArrayList<>();
        MainActivity.taximeterArrayDistTemp.clear();
        MainActivity.calibrate_percent = 0;
        MainActivity.changedLanguage = false;
        MainActivity.animationFinished = true;
        MainActivity.mBluetoothSocket = null;
        MainActivity.mBluetoothDevice = null;
        MainActivity.mBluetoothAdapter = null;
        com.revenuecat.purchases.PaidPurchases.unpay();
        LocationUpdatesService.finish = false;
        LocationUpdatesService.latlng = null;
    }

    private static Application prepared;
    private static ActivityController<MainActivity> last;

    /** Once a test: a fresh process, and the host's part. */
    static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == prepared) {
            return app;
        }
        prepared = app;
        // The last test's main screen would go on metering on its own timer thread.
        if (last != null) {
            try {
                last.pause();
            } catch (RuntimeException e) {
                // it belonged to the last test's host
            }
            last = null;
        }
        freshProcess();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Intent intent = new Intent(app, LocationUpdatesService.class);
        service = Robolectric.buildService(LocationUpdatesService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class), binder);
        return app;
    }

    static ActivityController<MainActivity> startMain() {
        prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        last = controller;
        settle();
        return controller;
    }

    /** Lays the screen out at a phone's size, as the window would. */
    static void layout(android.app.Activity activity) {
        android.view.View root = activity.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1600, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    /**
     * Runs the main looper until the background tasks that post to it have finished.
     */
    static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Another app on the device that answers the intent with the named activity. */
    static void handles(Intent intent, String packageName, String activityName) {
        ResolveInfo answer = new ResolveInfo();
        answer.activityInfo = new ActivityInfo();
        answer.activityInfo.packageName = packageName;
        answer.activityInfo.name = activityName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, answer);
    }
}
