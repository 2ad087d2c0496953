/*
 * Robolectric tests of what runs alongside the meter: the floating price widget, the battery
 * readout, the speed and status icon, the tools bar, and the paid-only full-screen and debug
 * options. MainActivity starts the widget on pause when the show_widget preference is on and
 * overlays are allowed. Each test starts MainActivity through Host.startMain, which prepares the
 * process once per test, and drives rides with Ride.start and Ride.fix. Background work posts back
 * to the main looper, so assertions come after Host.settle or an explicit idle of the looper.
 */
package com.eltevex.taximeter;

import static com.eltevex.taximeter.Ride.KM;
import static com.eltevex.taximeter.Ride.LAT;
import static com.eltevex.taximeter.Ride.LNG;
import static com.eltevex.taximeter.Ride.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.revenuecat.purchases.PaidPurchases;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * What runs beside the meter: the floating widget and the main screen's live status.
 */
@RunWith(RobolectricTestRunner.class)
public class BesideTheMeterTest {

    /**
     * Runs before every test so the distance and speed displays use the units the expected strings
     * below are written in.
     */
    @Before
    public void metric() {
        Ride.metric();
    }

    /**
     * Builds one MotionEvent with equal down and event times and sends it through the view's touch
     * dispatch, so the widget's touch listener sees it. It then recycles the event, because obtain
     * takes events from a shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theWidgetShowsTheRunningPriceMovesReopensTheMeterAndCloses() throws Exception {
        // The widget starts only with this preference on and overlays allowed; pausing the main
        // screen then hands the running ride over to it.
        Host.prefs().edit().putBoolean("show_widget", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> main = Host.startMain();
        long t0 = Ride.start(main.get());
        fix(LAT, LNG, 0, t0);
        // A point that can't be read is skipped; the segment after it is still charged.
        Ride.unreadablePoint(t0 + 30_000);
        fix(LAT + KM, LNG, 16.7f, t0 + 60_000);
        // Clearing the services started while the meter ran leaves the widget's start intent as
        // the next one recorded after the pause.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        main.pause();

        // The intent carries the ride's start time so the widget can price the same ride, and
        // close_widget false marks it as a request to show.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingWidgetService.class.getName(), start.getComponent().getClassName());
        assertFalse(start.getBooleanExtra("close_widget", true));
        assertEquals(t0, start.getLongExtra("taximeter_start_date", 0));
        // The service is built with that same intent, so onStartCommand reads the extras asserted
        // above.
        ServiceController<FloatingWidgetService> widget = Robolectric.buildService(FloatingWidgetService.class, start).create().startCommand(0, 1);
        TextView price = widget.get().tvTaximeterPrice;
        // The widget fills its price from work off the main thread, so this waits up to 20 rounds
        // of 100 ms sleep and settle, two seconds in all, for the price view to be shown.
        for (int i = 0; i < 20 && price.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            Host.settle();
        }
        // 4.06 is Tariff 1's 2.50 start plus one km at 1.56, so the unreadable point does not lose
        // that km.
        assertEquals("$ 4.06", Ride.text(price));

        // A drag from (10,10) to (60,90) moves the widget by 50 by 80 pixels, and release saves
        // the new position. The stored y of 180 includes where the widget stood before the drag.
        touch(price, MotionEvent.ACTION_DOWN, 10, 10);
        touch(price, MotionEvent.ACTION_MOVE, 60, 90);
        touch(price, MotionEvent.ACTION_UP, 60, 90);
        assertEquals(50f, Host.prefs().getFloat("widget_x", 0), 0);
        assertEquals(180f, Host.prefs().getFloat("widget_y", 0), 0);

        // A press and release only one pixel apart count as a tap, not a drag: the tap opens
        // MainActivity and the widget stops itself.
        touch(price, MotionEvent.ACTION_DOWN, 60, 90);
        touch(price, MotionEvent.ACTION_UP, 61, 91);
        assertEquals(MainActivity.class.getName(), shadowOf(widget.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(widget.get()).isStoppedBySelf());

        // A second widget is started so the close request sent on resume has a running service to
        // reach.
        ServiceController<FloatingWidgetService> again = Robolectric.buildService(FloatingWidgetService.class, start).create().startCommand(0, 2);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Resuming the main screen sends an intent with close_widget true, and handing it to the
        // service makes it stop itself.
        main.resume();
        Intent close = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(close.getBooleanExtra("close_widget", false));
        again.withIntent(close).startCommand(0, 3);
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
        widget.destroy();
        again.destroy();
    }

    @Test
    public void withoutTheOverlayPermissionTheDriverIsTold() {
        Host.prefs().edit().putBoolean("show_widget", true).commit();
        // With show_widget on but overlays refused, pausing the main screen shows the
        // widget_permission_denied toast.
        ShadowSettings.setCanDrawOverlays(false);
        Host.startMain().pause();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.widget_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBatteryIconAndPercentFollowTheBattery() {
        MainActivity activity = Host.startMain().get();
        // Each case is level, status and expected icon. At 45% discharging the 30 icon shows, a
        // full battery while charging shows the charging-full icon, and 8% shows the alert icon.
        // The scale is 100, so the level is also the percent shown.
        int[][] cases = {{45, BatteryManager.BATTERY_STATUS_DISCHARGING, R.drawable.ic_battery_30_white_32dp},
                {100, BatteryManager.BATTERY_STATUS_CHARGING, R.drawable.ic_battery_charging_full_white_32dp},
                {8, BatteryManager.BATTERY_STATUS_DISCHARGING, R.drawable.ic_battery_alert_white_32dp}};
        for (int[] battery : cases) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, battery[0]).putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_STATUS, battery[1]));
            Host.settle();
            assertEquals(battery[0] + "%", Ride.text(activity.findViewById(R.id.tvBattery)));
            assertEquals(battery[2], shadowOf(((ImageView) activity.findViewById(R.id.ivBattery)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void speedStatusAndRouteLineFollowTheFixes() {
        MainActivity activity = Host.startMain().get();
        long t0 = Ride.start(activity);
        ImageView status = activity.findViewById(R.id.ivTaximeterStatus);
        fix(LAT, LNG, 0, t0);
        fix(LAT + KM, LNG, 16.7f, t0 + 60_000);
        // Speed 16.7 m/s is 60.12 km/h, shown as 60.1, and the status icon is tinted with
        // title_stat.
        assertEquals("60.1", Ride.text(activity.findViewById(R.id.tvSpeedMeter)));
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.title_stat), PorterDuff.Mode.SRC_IN), status.getColorFilter());
        // At 0.5 m/s, which is 1.8 km/h, the tint turns red; by then the map holds a route
        // polyline drawn from the fixes.
        fix(LAT + KM, LNG, 0.5f, t0 + 120_000);
        assertEquals("1.8", Ride.text(activity.findViewById(R.id.tvSpeedMeter)));
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.red), PorterDuff.Mode.SRC_IN), status.getColorFilter());
        assertFalse(activity.mMap.getPolylines().isEmpty());
    }

    @Test
    public void theToolsBarHidesAndShowsAndAutoHidesAfterThreeSeconds() {
        MainActivity activity = Host.startMain().get();
        View tools = activity.findViewById(R.id.llTools);
        View toggle = activity.findViewById(R.id.ivShowToolsMenu);
        toggle.performClick();
        // Each toggle is followed by half a second of looper time so the show or hide animation
        // finishes before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, tools.getVisibility());
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, tools.getVisibility());

        // The setting is read when the main screen is made: in auto-hide mode the bar starts hidden.
        Host.prefs().edit().putBoolean("autohide_bottom_buttons", true).commit();
        // A new main screen is needed, since the existing one read the preference before it
        // changed.
        activity = Host.startMain().get();
        tools = activity.findViewById(R.id.llTools);
        toggle = activity.findViewById(R.id.ivShowToolsMenu);
        assertEquals(View.GONE, tools.getVisibility());
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, tools.getVisibility());
        // 3.5 seconds of idle time pass the three-second auto-hide delay, so the bar is gone again
        // without a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(View.GONE, tools.getVisibility());
    }

    @Test
    public void fullScreenAndTheDebugPanelWorkOnlyPaid() {
        Host.prefs().edit().putBoolean("full_screen", true).putBoolean("show_debug_panel", true).commit();
        ActivityController<MainActivity> main = Host.startMain();
        int flags = main.get().getWindow().getAttributes().flags;
        // Before paying, both preferences are on, yet the window has no FLAG_FULLSCREEN and the
        // debug text stays hidden.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(View.GONE, main.get().findViewById(R.id.tvDebug).getVisibility());

        PaidPurchases.pay();
        // After paying, a pause and resume applies the preferences again. Full screen is checked
        // after the first resume and the debug panel after a second one.
        main.pause().resume();
        Host.settle();
        flags = main.get().getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        main.pause().resume();
        Host.settle();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.tvDebug).getVisibility());
    }
}
