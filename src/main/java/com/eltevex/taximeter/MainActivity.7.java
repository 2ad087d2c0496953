package com.eltevex.taximeter;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, Runnable {

    public static String calculatingType;
    public static double        crossoverSpeed;
    public static Extras        extras;
    public static long taximeterStartDate;
    public static String units;
    public static boolean fullScreen;
    public static Integer calibrate_percent;
    public static boolean    subscribed;

    private Timer timer;

    /**
     * Fare and distance are shown with exactly two decimals.
     */
    DecimalFormat df =new DecimalFormat("0.00");

    // ===== TAXIMETER LOGIC =====
    private class CalculateValuesTimer extends TimerTask {
        @Override
        public void run() {
            calculateValuesFromDb();
        }
    }

    // Create and start timer
    private void createTimer(int delay, int intervalSeconds) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = new Timer();
            timer.schedule(new CalculateValuesTimer(), delay, intervalSeconds * 1000);
        } else {
            timer = new Timer();
            timer.schedule(new CalculateValuesTimer(), delay, intervalSeconds * 1000);
        }
    }

    // Checks the active subscriptions and updates the premium lock icon
    private void checkSubscription() {
        Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(PurchaserInfo info) {
                if (!info.getActiveSubscriptions().isEmpty()) {
                    subscribed = true;
                    ImageView ivPremium = (ImageView) findViewById(R.id.ivPremium);
                    ivPremium.setImageResource(R.drawable.ic_baseline_lock_open_24);
                    ivPremium.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.unlock_color), PorterDuff.Mode.SRC_IN);
                } else {
                    subscribed = false;
                    ImageView ivPremium = (ImageView) findViewById(R.id.ivPremium);
                    ivPremium.setImageResource(R.drawable.ic_baseline_lock_24);
                    ivPremium.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.fontColorRed), PorterDuff.Mode.SRC_IN);
                }
                // Full screen is reapplied after the icon update, with the current setting.
                changeFullScreen(fullScreen);
            }

            @Override
            public void onError(PurchasesError error) {
                // When subscription info cannot be fetched, the user is treated as not subscribed.
                subscribed = false;
                ImageView ivPremium = (ImageView) findViewById(R.id.ivPremium);
                ivPremium.setImageResource(R.drawable.ic_baseline_lock_24);
                ivPremium.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.fontColorRed), PorterDuff.Mode.SRC_IN);
                changeFullScreen(fullScreen);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Calculate fare from database
    private StatusValue calculateValuesFromDbFinish(Long date) {
        BigDecimal value = BigDecimal.ZERO;
        int sign;
        if (calibrate_percent >= 0) {
            sign = +1;
        } else {
            // A negative calibration sets sign to 0, so the distance branches below subtract
            // instead of add. Example: -5 gives percent_ 0.05, and a 100 m segment counts as 95 m.
            sign = 0;
        }

        // Only the magnitude is kept here; the direction comes from sign.
        Double percent_ = Math.abs((double) calibrate_percent / 100);
        Double distance = 0.0;
        Long durationStop = (long) 0;
        Long duration = (long) 0;

        double distFactor;
        double speedFactor;
        double distLimit;
        if (units.equals("km")) {
            // These factors convert metres to km or miles and m/s to km/h or mph. distLimit stays
            // in metres, as one km or one mile.
            distFactor = 0.001;
            speedFactor = 3.6;
            distLimit = 1000;
        } else {
            distFactor = 0.000621371;
            speedFactor = 2.23694;
            distLimit = 1609.34;
        }

        ArrayList<Route> route = new ArrayList<>();
        Long diff;

        // Initialize database if needed
        if (Taximeter.database == null) {
            ((Taximeter) getApplication()).dbhelper = SQLDBhelper.getInstance(getApplicationContext());
            Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
        }

        // Query all GPS data from the trip
        String query = "SELECT * FROM " + Taximeter.locationTableName + " WHERE LocationDate >= " + taximeterStartDate + " AND LocationDate <= " + date + " ORDER BY Id ASC";
        Cursor c = Taximeter.database.rawQuery(query, null);

        int size = c.getCount();

        if (c.moveToFirst()) {
            for (int i = 0; i < size; i++) {
                try {
                    int en = c.getInt(c.getColumnIndex("Enabled"));
                    long d = c.getLong(c.getColumnIndex("LocationDate"));
                    String lat = c.getString(c.getColumnIndex("Latitude"));
                    String lon = c.getString(c.getColumnIndex("Longitude"));
                    LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                    double sp = c.getDouble(c.getColumnIndex("Speed"));
                    // Prices are stored as whole hundredths and cut to two decimals, rounding
                    // down. Example: 250 becomes 2.50.
                    BigDecimal drivingPrice = BigDecimal.valueOf(c.getLong(c.getColumnIndex("DrivingPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                    BigDecimal waitingPrice = BigDecimal.valueOf(c.getLong(c.getColumnIndex("WaitingPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                    route.add(new Route(en, d, latLng, sp, drivingPrice, waitingPrice));

                    // The first row has no predecessor, so it only sets the starting point. Every
                    // later gap counts toward duration, even when the row is disabled and nothing
                    // is charged.
                    if (i > 0) {
                        diff = route.get(i).getLocationDate() - route.get(i - 1).getLocationDate();
                        duration += diff;

                        if (route.get(i).getEnabled() == 1) {
                            if (calculatingType.equals("distance+wait")) {
                                // Below the crossover speed the time is charged, above it the distance
                                double dist = SphericalUtil.computeDistanceBetween(route.get(i - 1).getLokacija(), route.get(i).getLokacija());
                                if (subscribed) {
                                    if (sign == 1) {
                                        dist = dist + dist * percent_;
                                    } else {
                                        dist = dist - dist * percent_;
                                    }
                                }
                                // The stored speed is taken as metres per second and converted to
                                // km/h or mph, because crossoverSpeed is compared in the chosen
                                // unit.
                                double speed = route.get(i).getSpeed() * speedFactor;
                                if (Double.compare(speed, crossoverSpeed) < 0) {
                                    durationStop = durationStop + diff;
                                    // Waiting is charged per minute of elapsed gap. Example: a
                                    // 30000 ms gap is 0.5 minutes times the waiting price.
                                    BigDecimal waiting = (BigDecimal.valueOf(diff / (double) 1000 / (double) 60).multiply(route.get(i).getWaitingPrice()));
                                    value = value.add(waiting);
                                } else {
                                    distance = distance + dist;
                                    BigDecimal driving = BigDecimal.valueOf(dist * distFactor);
                                    // The first-distance price applies only while the running
                                    // distance, in metres, is below distLimit. The running
                                    // distance is increased first, so the segment that crosses the
                                    // limit is charged at the row's driving price.
                                    if (subscribed && Taximeter.FirstKmEnabled == 1 && Double.compare(distance, distLimit) < 0) {
                                        value = value.add(driving.multiply(Taximeter.FirstKmPrice));
                                    } else {
                                        value = value.add(driving.multiply(route.get(i).getDrivingPrice()));
                                    }
                                }
                            } else {
                                // Both the elapsed time and the distance are charged
                                double tim = (diff.doubleValue() / 1000) / 60;
                                // In this mode every enabled segment is charged for both its time
                                // and its distance, whatever the speed.
                                value = value.add(new BigDecimal(tim).multiply(route.get(i).getWaitingPrice()));
                                double dist = SphericalUtil.computeDistanceBetween(route.get(i - 1).getLokacija(), route.get(i).getLokacija());
                                if (subscribed) {
                                    if (sign == 1) {
                                        dist = dist + dist * percent_;
                                    } else {
                                        dist = dist - dist * percent_;
                                    }
                                }
                                distance = distance + dist;
                                double res = (dist * distFactor);
                                if (subscribed && Taximeter.FirstKmEnabled == 1) {
                                    if (Double.compare(distance, distLimit) < 0) {
                                        value = value.add(new BigDecimal(res).multiply(Taximeter.FirstKmPrice));
                                    } else {
                                        value = value.add(new BigDecimal(res).multiply(route.get(i).getDrivingPrice()));
                                    }
                                } else {
                                    value = value.add(new BigDecimal(res).multiply(route.get(i).getDrivingPrice()));
                                }
                            }
                        }
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                c.moveToNext();
            }
        } else {
            // With no rows in the range, distance, durations and the segment charges all stay
            // zero.
            duration = 0L;
            durationStop = 0L;
        }
        c.close();

        // Add start price
        BigDecimal finalPrice = value.add(Taximeter.startPrice);
        finalPrice = finalPrice.add(extras.getPrice());

        // Check minimum price
        if (subscribed && Taximeter.MinPriceEnabled == 1 && finalPrice.compareTo(Taximeter.MinPrice) <= 0) {
            finalPrice = Taximeter.MinPrice;
        }

        String tmValue = df.format(finalPrice);
        String tmDistance = df.format(distance.doubleValue() * distFactor);
        String tmDuration = getTime(duration);
        String tmTimeStop = getTime(durationStop);

        return new StatusValue(tmValue, tmDistance, tmDuration, tmTimeStop, finalPrice, distance, duration, durationStop, date);
    }
    // ===== END TAXIMETER LOGIC =====
}
