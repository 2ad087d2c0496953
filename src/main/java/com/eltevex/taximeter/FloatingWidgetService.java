/*
 * Keeps a draggable overlay on screen that shows the running taxi fare, recomputed on a timer from
 * the stored location rows of the current trip. onStartCommand reads the trip settings from the
 * intent, adds the overlay view once, and restarts a Timer whose task calls calculateValuesFromDb
 * on the timer's background thread. That method sums a price over consecutive location rows, adds
 * the start price and extras, and posts the formatted text to the main thread through the handler.
 * A tap on the overlay while activity_background is set opens MainActivity and stops the service;
 * onDestroy cancels the timer and removes the overlay. The settings fields are written by
 * onStartCommand and read by the timer thread.
 */
package com.eltevex.taximeter;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FloatingWidgetService extends Service {
    private WindowManager mWindowManager;
    private View  mOverlayView;
    /**
     * Saved overlay position in pixels, loaded from preferences with defaults 0 and 100, and
     * written back each time the finger is lifted.
     */
    float startX;
    float startY;
    /**
     * Only when this is true does a tap on the overlay open MainActivity and stop the service.
     */
    boolean activity_background;
    /**
     * When true, or when no intent arrives, the start command stops the service instead of showing
     * the overlay.
     */
    boolean close_widget;
    /**
     * Seconds between fare recalculations; createTimer multiplies it by 1000, so the intent
     * default of 6 gives a 6000 ms period.
     */
    private int refreshTime;
    private Timer timer;
    /**
     * Lower bound for LocationDate in the query; a value above zero also keeps the calculation
     * running when Taximeter.taximeterStarted is false.
     */
    private long taximeterStartDate;
    /**
     * Signed percentage applied to each segment distance only when subscribed: 5 turns 100 m into
     * 105 m, and -5 turns it into 95 m.
     */
    private Integer calibrate_percent = 0;
    private String units = "mi";
    private String calculatingType = "distance+wait";
    private boolean subscribed = false;
    /**
     * Speed in km/h or mph at or above which a segment in distance+wait mode is charged by
     * distance; below it the segment is charged as waiting time.
     */
    private double crossoverSpeed;
    private Extras extras;
    private String currency;
    TextView tvTaximeterPrice;
    /**
     * Two fixed decimals, so a total of 12.3 is shown as 12.30.
     */
    DecimalFormat df = new DecimalFormat("0.00");
    Handler handler = new Handler();
    /**
     * Fare total, reset to zero at the start of every calculation and then rebuilt from all rows.
     */
    BigDecimal priceW = new BigDecimal(0);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The touch listener below captures this same preferences object to save the overlay
        // position on release.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FloatingWidgetService.this);
        startX = pref.getFloat("widget_x", 0);
        startY = pref.getFloat("widget_y", 100);

        // Without an intent there are no trip settings, so close_widget is forced and the service
        // stops.
        if(intent != null){
            activity_background = intent.getBooleanExtra("activity_background",false);
            close_widget = intent.getBooleanExtra("close_widget", false);
            refreshTime = intent.getIntExtra("refresh_time", 6);
            taximeterStartDate = intent.getLongExtra("taximeter_start_date", 0);
            calibrate_percent = intent.getIntExtra("calibrate_percent", 0);
            units = intent.getStringExtra("units");
            calculatingType = intent.getStringExtra("calculating_type");
            subscribed = intent.getBooleanExtra("subscribed", false);
            crossoverSpeed = intent.getDoubleExtra("crossover_speed", 10);
            Bundle bundle = intent.getExtras();
            // The bundle must carry a Serializable Extras under this key; its price is added to
            // every fare calculation.
            extras = (Extras) bundle.getSerializable("extras");
            currency = intent.getStringExtra("currency");
        }else{
            close_widget = true;
        }
        if(!close_widget) {
            // The overlay is created only on the first start command; later commands just replace
            // the settings and restart the timer.
            if (mOverlayView == null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                mOverlayView = inflater.inflate(R.layout.floating_widget_layout, null);

                int LAYOUT_FLAG;
                // From Android 8.0 (API 26) apps must use TYPE_APPLICATION_OVERLAY for such
                // windows; older releases use TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
                }

                // FLAG_NOT_FOCUSABLE leaves key input and focus with whatever app lies underneath
                // the overlay.
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                // With TOP|LEFT gravity, params.x and params.y are offsets from the top-left
                // corner, which both the drag arithmetic and the saved position rely on.
                params.gravity = Gravity.TOP | Gravity.LEFT;

                params.x = Math.round(startX);
                params.y = Math.round(startY);

                mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                mWindowManager.addView(mOverlayView, params);

                tvTaximeterPrice = mOverlayView.findViewById(R.id.tvTaximeterPrice);
                // Kept hidden until the first computed price is posted, so no empty text shows on
                // screen.
                tvTaximeterPrice.setVisibility(View.GONE);
                tvTaximeterPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44);

                tvTaximeterPrice.setOnTouchListener(new View.OnTouchListener() {
                    // Drag state recorded on ACTION_DOWN and read by the later MOVE and UP events
                    // of the same gesture.
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {

                            // Remembers where the window and the finger started; returning true is
                            // what keeps the MOVE and UP events coming to this listener.
                            case MotionEvent.ACTION_DOWN:
                                initialX = params.x;
                                initialY = params.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                return true;
                            // The position is saved on every release, whether the gesture was a
                            // drag or a tap.
                            case MotionEvent.ACTION_UP:
                                // Save position
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putFloat("widget_x", params.x);
                                editor.putFloat("widget_y", params.y);
                                editor.apply();
                                // Open MainActivity
                                if (activity_background) {
                                    float xDiff = event.getRawX() - initialTouchX;
                                    float yDiff = event.getRawY() - initialTouchY;
                                    // Movement under 5 px on both axes counts as a tap: a finger
                                    // that moved by (3, -2) opens the activity, while one that
                                    // moved by (12, 0) just ends a drag.
                                    if (Math.abs(xDiff) < 5 && Math.abs(yDiff) < 5) {
                                        Intent intent = new Intent(FloatingWidgetService.this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        // The overlay is not needed once the activity is in front,
                                        // so the service stops itself right after starting it.
                                        startActivity(intent);
                                        //close the service
                                        stopSelf();
                                    }
                                }
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                //this code is helping the widget to move around the screen with fingers
                                int x = Math.round(event.getRawX() - initialTouchX);
                                int y = Math.round(event.getRawY() - initialTouchY);
                                // The new window position is the starting position plus the
                                // finger's offset, so with initialX of 0 and a finger moved 40 px
                                // right the overlay sits at x 40.
                                params.x = initialX + x;
                                params.y = initialY + y;

                                mWindowManager.updateViewLayout(mOverlayView, params);
                                return true;
                        }
                        return false;
                    }
                });
            }
            // The old timer is cancelled before a new one is made, so repeated start commands do
            // not stack several calculation tasks.
            if(timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            createTimer(refreshTime);
        }else{
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Closing the app's task also stops the service, and onDestroy then removes the overlay.
        stopSelf();
    }

    /**
     * Rebuilds the whole fare from the database on every tick rather than adding to the last
     * result, then hands the text to the main thread; when no trip is active it stops its own
     * timer and the service.
     */
    private void calculateValuesFromDb(){
       try{
           if(Taximeter.taximeterStarted || taximeterStartDate > 0L) {

               priceW = new BigDecimal(0);

               ArrayList<Route> routes = new ArrayList();
               long waiting_duration = 0;
               long total_time =  0;
               double distance = 0;
               double total_distance = 0;

               // A percentage of zero or more lengthens distances and a negative one shortens
               // them, by its absolute value.
               boolean slower_calibration = (calibrate_percent >= 0);
               double calibration_percent = Math.abs((double) calibrate_percent / 100d);

               double distConstant;
               double speedConstant;
               double firstKmDistanceConstant;
               // Metres to km or miles, m/s to km/h or mph, and the length of the first unit in
               // metres; any units value other than "km" is treated as miles.
               if (units.equals("km")) {
                   distConstant = 0.001;
                   speedConstant = 3.6;
                   firstKmDistanceConstant = 1000;
               } else {
                   distConstant = 0.000621371;
                   speedConstant = 2.23694;
                   firstKmDistanceConstant = 1609.34;
               }

               // open the database if it isn't open yet
               if (Taximeter.database == null) {
                   Taximeter AppContext = (Taximeter) getApplication();
                   AppContext.dbhelper = SQLDBhelper.getInstance(getApplicationContext());
                   Taximeter.database = AppContext.dbhelper.getWritableDatabase();
               }

                // All rows from the trip start up to now, in Id order; each row is later paired
                // with the row read just before it.
                Cursor cursor = Taximeter.database.rawQuery(
                        "SELECT * FROM " + Taximeter.locationTableName +
                                " WHERE LocationDate >= " + taximeterStartDate +
                                " AND LocationDate <= " + System.currentTimeMillis() +
                                " ORDER BY Id ASC",null);

                // The row count bounds the loop, and moveToNext runs at the end of each pass even
                // when a row throws, so the cursor stays in step with row.
                int count = cursor.getCount();

                if (cursor.moveToFirst()){
                    for(int row = 0; row < count; row++) {
                        try {
                            int enabled = cursor.getInt(cursor.getColumnIndex("Enabled"));
                            long locationDateDB = cursor.getLong(cursor.getColumnIndex("LocationDate"));

                            double lat = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Latitude")));
                            double lng = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Longitude")));
                            LatLng location = new LatLng(lat, lng);

                            double speed = cursor.getDouble(cursor.getColumnIndex("Speed"));
                            // Prices are stored as whole hundredths and truncated to two places,
                            // so 250 becomes 2.50.
                            BigDecimal driving_price = BigDecimal.valueOf(cursor.getLong(cursor.getColumnIndex("DrivingPrice")))
                                    .divide(new BigDecimal(100), 2, RoundingMode.DOWN);

                            BigDecimal waiting_price = BigDecimal.valueOf(cursor.getLong(cursor.getColumnIndex("WaitingPrice")))
                                    .divide(new BigDecimal(100), 2, RoundingMode.DOWN);

                            routes.add(new Route(enabled, locationDateDB, location, speed, driving_price, waiting_price));
                            // A row that fails to parse is not in routes, so the segment joins its
                            // neighbours.
                            int i = routes.size() - 1;

                            // The first row only anchors the route; each later row charges the
                            // segment from the previous row up to itself.
                            if (i > 0) {

                                long duration_millis = routes.get(i).getLocationDate() - routes.get(i - 1).getLocationDate(); // Duration in milliseconds
                                total_time += duration_millis;

                                // Segments ending on a disabled row still add to total_time but
                                // add nothing to the price.
                                if(routes.get(i).getEnabled() == 1) {
                                    // In this mode each segment is charged either by distance or
                                    // by waiting time, chosen by the speed stored on its later
                                    // row.
                                    if (calculatingType.equals("distance+wait")) {
                                        distance = SphericalUtil.computeDistanceBetween(routes.get(i - 1).getLokacija(), routes.get(i).getLokacija());

                                        //Check for limited calibration access
                                        if (subscribed) {
                                            if (slower_calibration) {
                                                distance = distance + (distance * calibration_percent);
                                            } else {
                                                distance = distance - (distance * calibration_percent);
                                            }
                                        }

                                        // For example, 5 m/s times 3.6 is 18 km/h, which is at or
                                        // above a crossover of 10, so the segment is charged by
                                        // distance.
                                        double current_speed = routes.get(i).getSpeed() * speedConstant; //m/s to km/h || m/s to mph
                                        if (Double.compare(current_speed, crossoverSpeed) >= 0) {
                                            total_distance += distance;

                                            BigDecimal distDrivingPrice = BigDecimal.valueOf(distance * distConstant);
                                            // The first-unit price applies while the total
                                            // distance, including this segment, is below 1000 m or
                                            // 1609.34 m, so the segment that crosses the limit
                                            // already gets the regular price.
                                            if (subscribed && (Taximeter.FirstKmEnabled == 1 && Double.compare(total_distance, firstKmDistanceConstant) < 0)) {
                                                priceW = priceW.add(distDrivingPrice.multiply(Taximeter.FirstKmPrice));
                                            } else {
                                                priceW = priceW.add(distDrivingPrice.multiply(routes.get(i).getDrivingPrice()));
                                            }

                                        } else {
                                            waiting_duration += duration_millis;

                                            // Waiting time is charged per minute: a 30000 ms
                                            // segment is 0.5 minutes times the row's waiting
                                            // price.
                                            BigDecimal distWaitingPrice = BigDecimal.valueOf(duration_millis / 1000.0 / 60.0);
                                            priceW = priceW.add(distWaitingPrice.multiply(routes.get(i).getWaitingPrice()));
                                        }
                                    } else {
                                        // In any other calculating type, every enabled segment is
                                        // charged both for its time and for its distance.
                                        double duration_price = duration_millis / 1000.0 / 60.0; // millis to minutes

                                        BigDecimal durationWaitingPrice = new BigDecimal(duration_price);
                                        priceW = priceW.add(durationWaitingPrice.multiply(routes.get(i).getWaitingPrice()));

                                        distance = SphericalUtil.computeDistanceBetween(routes.get(i - 1).getLokacija(), routes.get(i).getLokacija());

                                        //Check for limited calibration access
                                        if (subscribed) {
                                            if (slower_calibration) {
                                                distance = distance + (distance * calibration_percent);
                                            } else {
                                                distance = distance - (distance * calibration_percent);
                                            }
                                        }

                                        total_distance += distance;

                                        double distanceInUnits = (distance * distConstant);
                                        if (subscribed && (Taximeter.FirstKmEnabled == 1 && Double.compare(total_distance, firstKmDistanceConstant) < 0)) {
                                            priceW = priceW.add((new BigDecimal(distanceInUnits).multiply(Taximeter.FirstKmPrice)));
                                        } else {
                                            priceW = priceW.add((new BigDecimal(distanceInUnits).multiply(routes.get(i).getDrivingPrice())));
                                        }
                                    }
                                }
                            }

                        } catch (Exception e){
                            // A failed row is logged and left out of routes, and the loop moves on
                            // to the next row.
                            e.printStackTrace();
                        }

                        cursor.moveToNext();
                    }
                }
                cursor.close();

                // The start price and the extras are added once, after the sum over all segments.
                priceW = priceW.add(Taximeter.startPrice);

                BigDecimal additional_price = extras.getPrice();

                priceW = priceW.add(additional_price);

                // MIN PRICE - DISABLED IF USER UNSUBSCRIBES //
                if (subscribed && (Taximeter.MinPriceEnabled == 1 && priceW.compareTo(Taximeter.MinPrice) <= 0)) {
                    // The minimum replaces the total when the total is at or below it, so a fare
                    // of 4.00 with a minimum of 5.00 shows as 5.00.
                    priceW = Taximeter.MinPrice;
                }

                // The currency string, a space, then the total with two decimals.
                final String textToShow = currency+" "+df.format(priceW);

                // This method runs on the Timer thread and views may only be changed on the main
                // thread, so the update is posted through the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tvTaximeterPrice.setText(textToShow);
                        if (tvTaximeterPrice.getVisibility() == View.GONE)
                            tvTaximeterPrice.setVisibility(View.VISIBLE);
                    }
                });

           } else {
               // No trip is running, so the timer is stopped before the service ends, which ends
               // the periodic calls.
               if (timer != null) {
                   timer.cancel();
                   timer.purge();
                   timer = null;
               }
               stopSelf();
           }
       } catch (Exception e) {
           // Any failure is logged and the timer keeps running, so the next tick tries the whole
           // calculation again.
           e.printStackTrace();
           Log.e("calculateValuesFromDb()","FloatingWidgetService : "+e.getMessage());
       }
    }

    /**
     * Runs the first calculation at once (delay 0) and then repeats it every refreshTime seconds
     * on the Timer's own background thread.
     */
    private void createTimer(int refreshTime) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = new Timer();
            timer.schedule(new CalculateValuesTimer(), 0, refreshTime * 1000);
        } else {
            timer = new Timer();
            timer.schedule(new CalculateValuesTimer(), 0, refreshTime * 1000);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the app theme on the service context, which the overlay layout is inflated from.
        setTheme(R.style.AppTheme);
    }


    @Override
    public void onDestroy() {
        // Stopping the timer first means no further calculations are started once the service is
        // ending.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // The overlay exists only if a start command added it, so a service that stopped at once
        // has nothing to remove.
        if (mOverlayView != null) mWindowManager.removeView(mOverlayView);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started with intents and cannot be bound, so it returns no binder.
        return null;
    }

    /**
     * Timer task that runs one full fare calculation on each tick.
     */
    private class CalculateValuesTimer extends TimerTask {
        @Override
        public void run() {
            calculateValuesFromDb();
        }
    }
}
