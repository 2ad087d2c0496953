package com.eltevex.taximeter;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.SphericalUtil;
import com.eltevex.taximeter.printer.DeviceListActivity;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, Runnable {

    public static boolean importDB;
    public static Extras extras;
    public GoogleMap mMap;
    public static String currency;
    public static boolean subscribed;
    public static double crossoverSpeed;
    /**
     * Standard Serial Port Profile UUID; the printer socket in run() is opened against this RFCOMM
     * service record.
     */
    public UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String TAG = "MainActivity";
    private BroadcastReceiver taximeterReceiver;
    private Handler mHandler;
    private ProgressBar progressbar_main;
    public static BluetoothSocket mBluetoothSocket;
    public static BluetoothDevice mBluetoothDevice;
    public static BluetoothAdapter mBluetoothAdapter;

    //region GPS
    public static Long timeGlobal;
    public static Long waitingTimeGlobal;
    public static BigDecimal priceGlobal;
    public static Double distanceGlobal;
    public static int refreshTime;
    public static long taximeterStartDate;
    public static Integer calibrate_percent;
    public static String units;
    public static String calculatingType;
    boolean closeWidget;
    private Timer timer;
    private FirebaseAnalytics firebaseAnalytics;
    //endregion

    private void ListPairedDevices() {
        // Paired devices are only logged here; the choice of printer happens in
        // DeviceListActivity.
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  " + mDevice.getAddress());
            }
        }
    }

    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            nOpenSocket.close();
            Log.d(TAG, "SocketClosed");
        } catch (IOException ex) {
            Log.d(TAG, "CouldNotCloseSocket");
        }
    }

    public void PrintConnected(OutputStream outputStream) {
        try {
            // Writes one newline to the printer stream and logs the connection event.
            outputStream.write("\n".getBytes());

            Bundle bundle = new Bundle();
            bundle.putString("MainActivity", "Printer");
            firebaseAnalytics.logEvent("a_Printer_connected", bundle);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            // connect() blocks, which is why this runs on the thread started from
            // onActivityResult. The handler then receives 0 on success or 1 on failure.
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
            // Discovery is cancelled before connecting because an active discovery slows down or
            // disturbs RFCOMM connections.
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothSocket.connect();

            mHandler.sendEmptyMessage(0);
        } catch (IOException eConnectException) {
            Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
            closeSocket(mBluetoothSocket);
            mHandler.sendEmptyMessage(1);
        }

    }

    @Override
    public void onActivityResult(int mRequestCode, int mResultCode, Intent mDataIntent) {
        super.onActivityResult(mRequestCode, mResultCode, mDataIntent);

        switch (mRequestCode) {
            // On Android M and newer the widget needs the draw-over-apps permission; without it
            // the user only sees an error toast.
            case 123: { // overlay permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        // You don't have permission
                        ((Taximeter) getApplication()).errorWidgetToast();
                    }
                }
                break;
            }
            // Reached after case 2 opens DeviceListActivity with request code 1. The result
            // carries the chosen printer under "DeviceAddress".
            case 1: { // printer chosen in DeviceListActivity
                if (mResultCode == Activity.RESULT_OK) {
                    String address = mDataIntent.getExtras().getString("DeviceAddress");
                    Log.v(TAG, "Coming incoming address " + address);
                    mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);

                    LinearLayout llProgressBar = findViewById(R.id.llProgressBar);
                    llProgressBar.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                    llProgressBar.setVisibility(View.VISIBLE);
                    llProgressBar.bringToFront();

                    TextView tvProgressBar = findViewById(R.id.tvProgressBar);
                    tvProgressBar.setText(getResources().getString(R.string.stringMsg035));
                    tvProgressBar.setVisibility(View.VISIBLE);

                    TextView tvProgress = findViewById(R.id.tvProgress);
                    tvProgress.setText("");
                    tvProgress.setVisibility(View.GONE);

                    int progressbar_main_color = ContextCompat.getColor(MainActivity.this, R.color.colorPrimary);

                    progressbar_main.getIndeterminateDrawable().setColorFilter(progressbar_main_color, PorterDuff.Mode.SRC_IN);

                    DrawableCompat.setTint(progressbar_main.getIndeterminateDrawable(), ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));

                    progressbar_main.setBackgroundResource(R.drawable.progress_circles_white);
                    progressbar_main.setVisibility(View.VISIBLE);

                    // Touches on the window are ignored from here while the connection thread
                    // runs.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    new Thread(this).start();

                }
                break;
            }

            case 2: { // Bluetooth enabled
                // Only after Bluetooth is on is the device list opened, and its result comes back
                // as case 1.
                if (mResultCode == Activity.RESULT_OK) {
                    ListPairedDevices();
                    Intent connectIntent = new Intent(MainActivity.this, DeviceListActivity.class);
                    startActivityForResult(connectIntent, 1);
                }
                break;
            }

            case 103: { // backup document created
                if (mResultCode == Activity.RESULT_OK && mDataIntent != null) {
                    Uri uriBackup = mDataIntent.getData();

                    new backupSettingsAndDb(this, uriBackup).execute();
                }

                break;
            }

            case 104: { // backup document opened for restore
                if (mResultCode == Activity.RESULT_OK && mDataIntent != null) {
                    Uri uriRestore = mDataIntent.getData();
                    // Set before the restore task starts, so the task and anything it triggers see
                    // the flag.
                    importDB = true;
                    new restoreSettingsAndDb(this, uriRestore).execute();
                }
                break;
            }
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences sharedPref = newBase.getSharedPreferences("com.eltevex.taximeter_preferences", Context.MODE_PRIVATE);
        String languagePrefs = sharedPref.getString("language", "en_US");

        // "en_US" yields language "en" and country "US". A value without exactly one underscore
        // falls back to the device default locale.
        String[] split = languagePrefs.split("_");

        Locale newLocale;
        if (split.length == 2) {
            newLocale = new Locale(split[0], split[1]);
        } else {
            newLocale = Locale.getDefault();
        }

        super.attachBaseContext(ContextWrapper.wrap(newBase, newLocale));
    }

    boolean reDrawRouteLine;

    //region Back button
    @Override
    public void onBackPressed() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);

        TextView tvMsg = dialog.findViewById(R.id.tvDlgMsg);
        tvMsg.setText(getResources().getString(R.string.stringMsg058));

        Button btnYes = dialog.findViewById(R.id.btnDlgYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set before finish() so that the onPause that follows passes close_widget=true to
                // the widget service.
                closeWidget = true;

                final Intent intent = new Intent(MainActivity.this, LocationUpdatesService.class);
                // The location service is told the request comes from the notification path.
                intent.putExtra("com.eltevex.taximeter.started_from_notification", true);

                startService(intent);

                dialog.dismiss();

                try {

                    // The printer socket is static and outlives this activity, so it is closed
                    // here before finishing.
                    if (MainActivity.mBluetoothSocket != null) {
                        MainActivity.mBluetoothSocket.close();
                    }

                } catch (Exception e) {
                    Log.e("Tag", "Exe ", e);
                }

                finish();
            }
        });

        Button btnNo = dialog.findViewById(R.id.btnDlgNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }//end onBackPressed Method
    //endregion

    @Override
    protected void onPause() {
        // The timer is cancelled and dropped on every pause.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (taximeterReceiver != null) {
            // Unregistering a receiver that is not currently registered throws
            // IllegalArgumentException, hence the try.
            try {
                unregisterReceiver(taximeterReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The floating widget receives the full meter state as extras, since it keeps running
        // after the activity goes to the background.
        if (Taximeter.showWidget) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    // You can draw the overlay
                    startService(new Intent(MainActivity.this, FloatingWidgetService.class)
                            .putExtra("activity_background", true)
                            .putExtra("close_widget", closeWidget)
                            .putExtra("refresh_time", refreshTime)
                            .putExtra("taximeter_start_date", taximeterStartDate)
                            .putExtra("calibrate_percent", calibrate_percent)
                            .putExtra("units", units)
                            .putExtra("calculating_type", calculatingType)
                            .putExtra("subscribed", subscribed)
                            .putExtra("crossover_speed", crossoverSpeed)
                            .putExtra("extras", extras)
                            .putExtra("currency", currency));

                } else {
                    // Tell the user that the overlay permission is needed
                    ((Taximeter) getApplication()).errorWidgetToast();
                }
            } else {
                // No permission required
                startService(new Intent(MainActivity.this, FloatingWidgetService.class)
                        .putExtra("activity_background", true)
                        .putExtra("close_widget", closeWidget)
                        .putExtra("refresh_time", refreshTime)
                        .putExtra("taximeter_start_date", taximeterStartDate)
                        .putExtra("calibrate_percent", calibrate_percent)
                        .putExtra("units", units)
                        .putExtra("calculating_type", calculatingType)
                        .putExtra("subscribed", subscribed)
                        .putExtra("crossover_speed", crossoverSpeed)
                        .putExtra("extras", extras)
                        .putExtra("currency", currency));
            }
        }

        super.onPause();
    }

    boolean loadingValues;
    StatusValue statusValueGlobal;

    DecimalFormat df = new DecimalFormat("0.00");
    private ProgressBar pbRefreshValues;

    Long lastTimeCalculateValues;

    /**
     * Rebuilds price, distance, driving time and waiting time from every stored location since
     * taximeterStartDate. It calls Thread.sleep and posts UI work through runOnUiThread, so it
     * must run off the UI thread.
     */
    private void calculateValuesFromDb() {
        try {
            // A call made while a previous one is still running is skipped. The flag is cleared
            // only inside the final UI runnable, after the display is updated.
            if (!loadingValues) {
                loadingValues = true;
                long startTimeMillis = System.currentTimeMillis();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pbRefreshValues.setVisibility(View.VISIBLE);
                    }
                });

                priceGlobal = BigDecimal.valueOf(0);
                distanceGlobal = 0.0;

                waitingTimeGlobal = 0L;
                timeGlobal = 0L;

                // The sign picks lengthen or shorten, and the magnitude is the factor: -5 gives
                // 0.05, so a 200 m segment counts as 190 m.
                boolean isPositive = calibrate_percent >= 0;

                Double absoluteCalibratePercent = Math.abs(calibrate_percent / 100.0);

                Double tempKmMi;
                Double tempKmMiMultiplier;
                Double calibrate;

                if (units.equals("km")) {
                    // Metres in one km, the factor from metres to km, and the factor from m/s to
                    // km/h. The mile branch uses the same three for miles and mph.
                    tempKmMi = 1000.0;
                    tempKmMiMultiplier = 0.001;
                    calibrate = 3.6;
                } else {
                    tempKmMi = 1609.34;
                    tempKmMiMultiplier = 0.000621371;
                    calibrate = 2.23694;
                }

                ArrayList<Route> routeTemp = new ArrayList<>();

                lastTimeCalculateValues = System.currentTimeMillis();

                //region SQL Queries
                if (Taximeter.database == null) {
                    ((Taximeter) getApplication()).dbhelper = SQLDBhelper.getInstance(getApplicationContext());
                    Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                }

                // Rows are walked in Id order. Each segment's time and distance come from a row
                // and the row before it in that order.
                Cursor db = Taximeter.database.rawQuery("SELECT * FROM " + Taximeter.locationTableName +
                        " WHERE LocationDate >= " + taximeterStartDate +
                        " AND LocationDate <= " + lastTimeCalculateValues +
                        " ORDER BY Id ASC", null);

                final int rowCount = db.getCount();

                if (db.moveToFirst()) {
                    for (int i = 0; i < rowCount; i++) {
                        try {
                            //region Read database

                            int enabled = db.getInt(db.getColumnIndex("Enabled"));
                            long locationDate = db.getLong(db.getColumnIndex("LocationDate"));
                            double latitudeS = Double.parseDouble(db.getString(db.getColumnIndex("Latitude")));
                            double longitudeS = Double.parseDouble(db.getString(db.getColumnIndex("Longitude")));
                            LatLng latLng = new LatLng(latitudeS, longitudeS);
                            double speed = db.getDouble(db.getColumnIndex("Speed"));

                            // Prices are stored as whole hundredths, so 1234 becomes 12.34.
                            // Dividing a long by 100 to scale 2 is always exact, so DOWN never
                            // discards anything.
                            BigDecimal drivingPrice = BigDecimal.valueOf(db.getLong(db.getColumnIndex("DrivingPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                            BigDecimal waitingPrice = BigDecimal.valueOf(db.getLong(db.getColumnIndex("WaitingPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);

                            //endregion

                            routeTemp.add(new Route(enabled, locationDate, latLng, speed, drivingPrice, waitingPrice));

                            //region Calculations

                            if (i > 0) {

                                Long time_diff = routeTemp.get(i).getLocationDate() - routeTemp.get(i - 1).getLocationDate();
                                // Elapsed time counts every segment, including rows whose Enabled
                                // is not 1. Those rows add no distance, waiting time or price.
                                timeGlobal += time_diff;

                                if (routeTemp.get(i).getEnabled() == 1) {

                                    // In this mode each segment is billed either as waiting or as
                                    // driving. In the other mode it is billed both per minute and
                                    // per distance.
                                    if (calculatingType.equals("distance+wait")) {
                                        Double distance = SphericalUtil.computeDistanceBetween(routeTemp.get(i - 1).getLokacija(), routeTemp.get(i).getLokacija());


                                        // Calibration applies only to subscribed users. The
                                        // adjusted distance is also what gets added to the total.
                                        if (subscribed) {
                                            if (isPositive) {
                                                distance = distance + distance * absoluteCalibratePercent;
                                            } else {
                                                distance = distance - distance * absoluteCalibratePercent;
                                            }
                                        }

                                        // Speed converted to km/h or mph is compared with
                                        // crossoverSpeed. Only strictly slower segments count as
                                        // waiting; a segment exactly at the crossover is driving.
                                        if (Double.compare(routeTemp.get(i).getSpeed() * calibrate, crossoverSpeed) < 0) {

                                            waitingTimeGlobal += time_diff;
                                            // Milliseconds to minutes: a 30000 ms segment is 0.5
                                            // min times the per-minute waiting price.
                                            BigDecimal price = BigDecimal.valueOf((time_diff / 1000.) / 60.);
                                            priceGlobal = priceGlobal.add(price.multiply(routeTemp.get(i).getWaitingPrice()));

                                        } else {

                                            distanceGlobal += distance;
                                            // Metres to billing units: 250 m in km mode is 0.25
                                            // times the per-km price.
                                            BigDecimal price = BigDecimal.valueOf(distance * tempKmMiMultiplier);

                                            // The check runs after this segment is added to
                                            // distanceGlobal. The segment that crosses 1000 m (or
                                            // 1609.34 m) is therefore billed entirely at the
                                            // regular driving price.
                                            if (subscribed && (Taximeter.FirstKmEnabled == 1) && (Double.compare(distanceGlobal, tempKmMi) < 0)) {
                                                priceGlobal = priceGlobal.add(price.multiply(Taximeter.FirstKmPrice));
                                            } else {
                                                priceGlobal = priceGlobal.add(price.multiply(routeTemp.get(i).getDrivingPrice()));
                                            }

                                        }


                                    } else {

                                        double time_diff_min = (time_diff / 1000.) / 60.;

                                        priceGlobal = priceGlobal.add(new BigDecimal(time_diff_min).multiply(routeTemp.get(i).getWaitingPrice())); // to add price per minute

                                        Double distance = SphericalUtil.computeDistanceBetween(routeTemp.get(i - 1).getLokacija(), routeTemp.get(i).getLokacija());

                                        if (subscribed) {
                                            if (isPositive) {
                                                distance = distance + distance * absoluteCalibratePercent;
                                            } else {
                                                distance = distance - distance * absoluteCalibratePercent;
                                            }
                                        }

                                        distanceGlobal += distance;

                                        double distancePrice = distance * tempKmMiMultiplier;

                                        // Same first-unit rule as above, checked after the
                                        // distance is added.
                                        if (subscribed && (Taximeter.FirstKmEnabled == 1) && (Double.compare(distanceGlobal, tempKmMi) < 0)) {
                                            priceGlobal = priceGlobal.add(new BigDecimal(distancePrice).multiply(Taximeter.FirstKmPrice));
                                        } else {
                                            priceGlobal = priceGlobal.add(new BigDecimal(distancePrice).multiply(routeTemp.get(i).getDrivingPrice()));
                                        }

                                    }

                                }
                            }
                            //endregion

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        db.moveToNext();
                    }
                }
                db.close();
                //endregion

                long endTimeMillis = System.currentTimeMillis();
                long calculateValueTime = endTimeMillis - startTimeMillis;

                // keep the progress bar visible for at least half a second
                if (calculateValueTime < 500L) {
                    try {
                        Thread.sleep(500L - calculateValueTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                //region Add start price || Extras || Minimal Fare
                priceGlobal = priceGlobal.add(Taximeter.startPrice);

                //For extras
                priceGlobal = priceGlobal.add(extras.getPrice());

                //For subscribed users we have a minimal fare option
                if (subscribed && (Taximeter.MinPriceEnabled == 1) && (priceGlobal.compareTo(Taximeter.MinPrice) <= 0)) {
                    priceGlobal = Taximeter.MinPrice;
                }
                //endregion

                final String priceGlobal2dec = df.format(priceGlobal);
                // distanceGlobal stays in metres and is converted only for display.
                final String distanceGlobal2dec = df.format(distanceGlobal * tempKmMiMultiplier);

                final String timeGlobalString = getTime(timeGlobal);
                final String waitingTimeGlobalString = getTime(waitingTimeGlobal);

                statusValueGlobal = new StatusValue(priceGlobal2dec, distanceGlobal2dec,
                        timeGlobalString, waitingTimeGlobalString, priceGlobal, distanceGlobal,
                        timeGlobal, waitingTimeGlobal, lastTimeCalculateValues);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        updateDisplayTextWithoutSpeed(df.format(priceGlobal),
                                df.format(distanceGlobal * tempKmMiMultiplier),
                                getTime(timeGlobal),
                                getTime(waitingTimeGlobal)
                        );

                        loadingValues = false;

                        // The route line is redrawn only when requested, and only once per
                        // request. A single point cannot form a line.
                        if (reDrawRouteLine) {
                            reDrawRouteLine = false;
                            if (routeTemp.size() > 1) {
                                drawLine(mMap, routeTemp);
                            }
                        }

                        pbRefreshValues.setVisibility(View.GONE);

                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("calculateValuesFromDb()", TAG + " : " + e.getMessage());
        }

    }//end calculateValuesFromDb

}
