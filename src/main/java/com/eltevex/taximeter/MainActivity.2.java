package com.eltevex.taximeter;

import android.Manifest;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.apache.commons.math3.util.Precision;

/**
 * Main screen. It shows the map, speedometer, battery state and taximeter status, and is fed by
 * LocationUpdatesService through broadcasts.
 */
public class MainActivity extends AppCompatActivity implements
        OnMapReadyCallback, Runnable {

    public static Location MyLocation;
    public static ArrayList<Route> route;
    /**
     * These are static, so they are shared with other classes and outlive a single activity
     * instance. mapReady starts false, which keeps the camera code inactive until it is set.
     */
    public static boolean drawRouteLineChangedValue, mapReady = false, subscribed, show_debug_panel, drawRouteLine;
    public static String units;
    public static BluetoothSocket mBluetoothSocket = null;
    public static double crossoverSpeed;
    int noLinesDebugText;
    ImageView ivTaximeterStatus, ivBattery;
    TextView tvDebug;
    TextView tvSpeedMeter, tvBattery;
    public GoogleMap mMap;
    int noOfPolyLine = 0;
    /**
     * Formats to one decimal place, so 36.04 is shown as "36.0".
     */
    DecimalFormat dfSpeedAndDistance = new DecimalFormat("0.0");
    private ProgressBar progressbar_main;
    private LocationUpdatesService mService = null;
    private boolean mBound = false;
    boolean reDrawRouteLine;
    /**
     * Uses a 24-hour clock for debug panel timestamps.
     */
    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    public DecimalFormat df1 = new DecimalFormat("0");
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Location updates start right away only if fine location is already granted.
            // Otherwise both location permissions are requested.
            boolean permissionGranted = (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (permissionGranted) {
                mService.requestLocationUpdates();
            } else {
                // Request code 99 identifies this request in the permission result callback.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 99);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Updates are removed while the service reference is still valid, then the reference
            // is dropped.
            mService.removeLocationUpdates();
            mService = null;
            mBound = false;
        }
    };
    private BroadcastReceiver taximeterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // One receiver handles both system battery broadcasts and the app's own taximeter
            // broadcasts.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging, so a plugged-in device at 100 shows the
                // charging-full icon.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int statusInfo = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // The float cast avoids integer division: level 45 of scale 50 gives 0.9 * 100 =
                // 90, where int division would give 0. If both extras are missing, -1 / -1 gives
                // 100.
                int percentOfBatt = (int) (((float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)) * 100f);

                if (percentOfBatt == 100) {
                    if (isCharging) {
                        ivBattery.setImageResource(R.drawable.ic_battery_charging_full_white_32dp);
                    }else{
                        ivBattery.setImageResource(R.drawable.ic_battery_full_white_32dp);
                    }
                }
                else if (percentOfBatt > 90) {
                    if (isCharging) {
                        ivBattery.setImageResource(R.drawable.ic_battery_charging_90_white_32dp);
                    }else{
                        ivBattery.setImageResource(R.drawable.ic_battery_90_white_32dp);
                    }
                }
                else if ((percentOfBatt > 80) && (percentOfBatt <= 90)) {
                    if (isCharging) {
                        ivBattery.setImageResource(R.drawable.ic_battery_charging_80_white_32dp);
                    }else{
                        ivBattery.setImageResource(R.drawable.ic_battery_80_white_32dp);
                    }
                }
                else if ((percentOfBatt > 60) && (percentOfBatt <= 80)) {
                    if (isCharging) {
                        ivBattery.setImageResource(R.drawable.ic_battery_charging_60_white_32dp);
                    }else{
                        ivBattery.setImageResource(R.drawable.ic_battery_60_white_32dp);
                    }
                }
                else if ((percentOfBatt > 50) && (percentOfBatt <= 60)) {
                    if (isCharging) {
                        ivBattery.setImageResource(R.drawable.ic_battery_charging_50_white_32dp);
                    }else{
                        ivBattery.setImageResource(R.drawable.ic_battery_50_white_32dp);
                    }
                }
                else if ((percentOfBatt > 30) && (percentOfBatt <= 50)) {
                    if (isCharging) {
                        ivBattery.setImageResource(R.drawable.ic_battery_charging_30_white_32dp);
                    }else{
                        ivBattery.setImageResource(R.drawable.ic_battery_30_white_32dp);
                    }
                }
                else if ((percentOfBatt > 20) && (percentOfBatt <= 30)) {
                    if (isCharging) {
                        ivBattery.setImageResource(R.drawable.ic_battery_charging_20_white_32dp);
                    }else{
                        ivBattery.setImageResource(R.drawable.ic_battery_20_white_32dp);
                    }
                }
                else if ((percentOfBatt > 10) && (percentOfBatt <= 20)) {
                    if (isCharging) {
                        ivBattery.setImageResource(R.drawable.ic_battery_charging_20_white_32dp);
                    }else{
                        ivBattery.setImageResource(R.drawable.ic_battery_20_white_32dp);
                    }
                }
                else if ((percentOfBatt > 0) && (percentOfBatt <= 10)) {
                    if (isCharging) {
                        ivBattery.setImageResource(R.drawable.ic_battery_alert_white_32dp);
                    }else{
                        ivBattery.setImageResource(R.drawable.ic_battery_alert_white_32dp);
                    }
                }

                String batteryStatus = String.valueOf(percentOfBatt) + "%";
                tvBattery.setText(batteryStatus);

                if(statusInfo == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                    Log.e("taximeterReceiver","Battery Info = Discharging at " + percentOfBatt + " %");
                }
                if(statusInfo == BatteryManager.BATTERY_STATUS_FULL) {
                    Log.e("taximeterReceiver","Battery Info= Battery Full at " + percentOfBatt + " %");
                }
                if(statusInfo == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                    Log.e("taximeterReceiver","Battery Info = Unknown at " + percentOfBatt + " %");
                }
                if(statusInfo == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                    Log.e("taximeterReceiver","Battery Info = Not Charging at " + percentOfBatt + " %");
                }
            }else {
                // Broadcasts that are not battery changes are routed by this extra. A missing
                // extra is ignored.
                String action = intent.getStringExtra("com.eltevex.taximeter.type");

                if (action != null) {
                    if (action.equals("taximeter")) {
                        // Speed falls back to 0 when the sender omits it.
                        Double speed = intent.getDoubleExtra("speed", 0);
                        String status = intent.getStringExtra("status");
                        tvSpeedMeter.setText(dfSpeedAndDistance.format(speed));
                        if (status.equals("driving")) {

                            if (mMap != null && mapReady) {
                                // While driving, the camera takes the fix's bearing so the map
                                // turns with the heading. The other states keep the current camera
                                // bearing.
                                CameraPosition cameraPos = new CameraPosition(new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude()), mMap.getCameraPosition().zoom, mMap.getCameraPosition().tilt, MyLocation.getBearing());
                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos), 1000, null);
                            }
                            //----------Begin of Draw Route Line Handling----------
                            if (drawRouteLineChangedValue) {
                                drawRouteLineChangedValue = false;
                                if (drawRouteLine) {
                                    // Clearing removes all markers and lines, so the start marker
                                    // has to be added again after a redraw.
                                    if (mMap != null) mMap.clear();
                                    reDrawRouteLine = true;
                                } else {
                                    if (mMap != null) mMap.clear();
                                }
                            }
                            //----------End of Draw Route Line Handling----------
                            ivTaximeterStatus.setColorFilter(ContextCompat.getColor(context, R.color.title_stat), android.graphics.PorterDuff.Mode.SRC_IN);

                        } else if (status.equals("waiting")) {
                            if (mMap != null && mapReady) {
                                CameraPosition cameraPos = new CameraPosition(new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude()), mMap.getCameraPosition().zoom, mMap.getCameraPosition().tilt, mMap.getCameraPosition().bearing);
                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos), 1000, null);
                            }
                            ivTaximeterStatus.setColorFilter(ContextCompat.getColor(context, R.color.red), android.graphics.PorterDuff.Mode.SRC_IN);
                        } else {

                            if (mMap != null && mapReady) {
                                CameraPosition cameraPos = new CameraPosition(new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude()), mMap.getCameraPosition().zoom, mMap.getCameraPosition().tilt, mMap.getCameraPosition().bearing);
                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos), 1000, null);
                            }
                            ivTaximeterStatus.setColorFilter(ContextCompat.getColor(context, R.color.taximeterStatusGrey), android.graphics.PorterDuff.Mode.SRC_IN);

                        }
                        // Failures while drawing are logged and swallowed, so the debug panel
                        // update below still runs.
                        try {
                            if (drawRouteLine) {
                                // Up to 100 segments are drawn incrementally. Past that, the
                                // counter restarts and a full redraw is requested instead of
                                // adding more.
                                if (noOfPolyLine <= 100) {
                                    if (MyLocation != null) {

                                        // The start marker is added only when the counter is
                                        // exactly 1, and it is placed at the first stored route
                                        // point rather than the current fix.
                                        if(noOfPolyLine == 1){
                                            if (route.size()>0) {
                                                mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.start_blue)).position(route.get(0).getLokacija()));
                                            }
                                        }

                                        drawLine2(new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude()));
                                    }
                                } else {
                                    //----------Begin of Draw Route Line Changed Value Handling----------
                                    reDrawRouteLine = true;
                                    noOfPolyLine = 0;
                                    //----------End of Draw Route Line Changed Value Handling----------
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("onLocationChanged", ex.getMessage(), ex);
                        }
                        if (subscribed && show_debug_panel) {
                            noLinesDebugText++;
                            // Newest entries go on top. Once the counter reaches 100 it keeps
                            // growing, so every later message trims one line from the bottom.
                            tvDebug.setText(noLinesDebugText + ". " + status + " : " + sdf1.format(new Date(System.currentTimeMillis())) + "\n" + tvDebug.getText().toString());

                            if (noLinesDebugText >= 100) {
                                removeLastLine(tvDebug);
                            }
                        }
                    } else if (action.equals("updatemap")) {

                        // Location speed is in m/s. 3.6 gives km/h and 2.23694 gives mph, so 10
                        // m/s shows 36.0 or 22.4. Any units value other than "km" is treated as
                        // miles.
                        double calculatedSpeed = units.equals("km") ? MyLocation.getSpeed() * 3.6 : MyLocation.getSpeed() * 2.23694;

                        // Speed is rounded to two decimals before the crossover test, so 4.996
                        // becomes 5.0 and is not below a crossover of 5.0. Below the crossover
                        // shows red, at or above shows title_stat.
                        double ppp = Precision.round(calculatedSpeed, 2);
                        if (Double.compare(ppp,crossoverSpeed)<0) {
                            ivTaximeterStatus.setColorFilter(ContextCompat.getColor(context, R.color.red), android.graphics.PorterDuff.Mode.SRC_IN);
                        }
                        else{
                            ivTaximeterStatus.setColorFilter(ContextCompat.getColor(context, R.color.title_stat), android.graphics.PorterDuff.Mode.SRC_IN);
                        }

                        //----------Begin of Draw Route Line Handling----------
                        if (drawRouteLineChangedValue) {
                            drawRouteLineChangedValue = false;
                            if (drawRouteLine) {
                                if (mMap != null) mMap.clear();
                                reDrawRouteLine = true;
                            } else {
                                if (mMap != null) mMap.clear();
                            }
                        }
                        //----------End of Draw Route Line Handling----------

                        if (mMap != null && mapReady) {
                            CameraPosition cameraPos = new CameraPosition(new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude()), mMap.getCameraPosition().zoom, mMap.getCameraPosition().tilt, MyLocation.getBearing());
                            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos), 1000, null);
                        }

                        // This displays the rounded value, not the raw one, so the readout agrees
                        // with the colour decision above.
                        tvSpeedMeter.setText(dfSpeedAndDistance.format(ppp));

                        if (subscribed && show_debug_panel) {
                            noLinesDebugText++;
                            tvDebug.setText(noLinesDebugText + ". " + action + " : " + sdf1.format(new Date(System.currentTimeMillis())) + "\n" + tvDebug.getText().toString());

                            if (noLinesDebugText >= 100) {
                                removeLastLine(tvDebug);
                            }
                        }
                    } else if (action.equals("speed")) {

                        double calculatedSpeed = units.equals("km") ? MyLocation.getSpeed() * 3.6 : MyLocation.getSpeed() * 2.23694;
                        tvSpeedMeter.setText(dfSpeedAndDistance.format(calculatedSpeed));
                        if (subscribed && show_debug_panel) {
                            noLinesDebugText++;
                            tvDebug.setText(noLinesDebugText + ". " + action + " : " + sdf1.format(new Date(System.currentTimeMillis())) + "\n" + tvDebug.getText().toString());
                            if (noLinesDebugText >= 100) {
                                removeLastLine(tvDebug);
                            }
                        }
                    } else if (action.equals("waiting")) {

                        // A "waiting" action always shows red, whatever the speed compared with
                        // the crossover.
                        double calculatedSpeed = units.equals("km") ? MyLocation.getSpeed() * 3.6 : MyLocation.getSpeed() * 2.23694;
                        tvSpeedMeter.setText(dfSpeedAndDistance.format(calculatedSpeed));

                        ivTaximeterStatus.setColorFilter(ContextCompat.getColor(context, R.color.red), android.graphics.PorterDuff.Mode.SRC_IN);

                        if (subscribed && show_debug_panel) {
                            noLinesDebugText++;
                            tvDebug.setText(noLinesDebugText + ". " + action + " : " + sdf1.format(new Date(System.currentTimeMillis())) + "\n" + tvDebug.getText().toString());
                            if (noLinesDebugText >= 100) {
                                removeLastLine(tvDebug);
                            }
                        }
                    } else if (action.equals("firstlocation")) {

                        // A first fix resets the status indicator to grey until a drive or wait
                        // state arrives.
                        ivTaximeterStatus.setColorFilter(ContextCompat.getColor(context, R.color.taximeterStatusGrey), android.graphics.PorterDuff.Mode.SRC_IN);

                        if (subscribed && show_debug_panel) {
                            noLinesDebugText++;
                            tvDebug.setText(noLinesDebugText + ". " + action + " : " + sdf1.format(new Date(System.currentTimeMillis())) + "\n" + tvDebug.getText().toString());
                            if (noLinesDebugText >= 100) {
                                removeLastLine(tvDebug);
                            }
                        }
                        try {

                            if (mMap != null && MyLocation != null) {
                                // On the first fix the camera jumps without animation to a fixed
                                // zoom of 13. Later updates keep the user's zoom and tilt.
                                CameraPosition cameraPos = new CameraPosition(new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude()), 13, mMap.getCameraPosition().tilt, mMap.getCameraPosition().bearing);
                                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    };
    private int globalTimerRepeatPeriod = 5000;
    /**
     * This handler is created on the thread that builds the activity, so its messages run there
     * and may touch views. It always hides the progress overlay and restores touch input first,
     * then acts on msg.what.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LinearLayout llProgressBar = (LinearLayout) findViewById(R.id.llProgressBar);
            llProgressBar.setBackgroundColor(ContextCompat.getColor(MainActivity.this,R.color.colorPrimary));
            llProgressBar.setVisibility(View.INVISIBLE);
            llProgressBar.bringToFront();

            TextView tvProgress = (TextView) findViewById(R.id.tvProgressBar);
            tvProgress.setText(getResources().getString(R.string.stringMsg035));

            tvProgress.setVisibility(View.GONE);
            TextView tvProgressPerc = (TextView) findViewById(R.id.tvProgress);
            tvProgressPerc.setText("");
            tvProgressPerc.setVisibility(View.GONE);

            int color = ContextCompat.getColor(MainActivity.this,R.color.colorPrimary);
            progressbar_main.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            DrawableCompat.setTint(progressbar_main.getIndeterminateDrawable(), ContextCompat.getColor(MainActivity.this,R.color.colorPrimary));
            progressbar_main.setBackgroundResource(R.drawable.progress_circles_white);
            progressbar_main.setVisibility(View.GONE);

            MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            switch(msg.what) {
                case 0:
                    // Printing runs only when a socket exists and its stream opens. Message 06 is
                    // shown in every case of what 0.
                    if (mBluetoothSocket != null) {
                        try {
                            OutputStream opstream;
                            opstream = mBluetoothSocket.getOutputStream();

                            PrintConnected(opstream);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.printer_msg06), Toast.LENGTH_LONG).show();
                    break;
                // What 1 only reports message 07 and does not touch the socket.
                case 1:
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.printer_msg07), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    boolean bannerIsLoaded = false;
    boolean closeWidget = true;
    public final int PERMISSION_REQUEST_EXTERNAL_STORAGE_IMPORT = 95;
    public final int PERMISSION_REQUEST_EXTERNAL_STORAGE_EXPORT = 96;

}
