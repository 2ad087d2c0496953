/*
 * Main taximeter screen: it turns location points stored by LocationUpdatesService into a running
 * fare, distance and time, and draws the route on the map. onCreate reads preferences into static
 * fields. onStart binds the location service, and onResume registers taximeterReceiver, which
 * moves the camera, recolours the status icon and extends the route line. While a ride runs, a
 * Timer calls calculateValuesFromDb every refreshTime seconds, which rebuilds the totals from the
 * ride's location rows. Stop runs FinishDriving, then addDriving saves the ride and resets state;
 * refreshData reloads tariffs and extras and schedules automatic tariff changes. Backup and
 * restore zip or unzip the database through document pickers.
 */
package com.eltevex.taximeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;
import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;
import org.apache.commons.math3.util.Precision;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import androidx.core.content.res.ResourcesCompat;
import java.io.File;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.SquareCap;
import com.eltevex.taximeter.printer.DeviceListActivity;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.List;
import android.database.Cursor;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import android.app.Activity;
import com.google.maps.android.SphericalUtil;
import java.util.Set;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;
import java.util.TimerTask;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import com.google.android.gms.maps.model.MapStyleOptions;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Gravity;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.commons.io.FileUtils;
import android.os.ParcelFileDescriptor;
import java.util.Arrays;
import java.util.zip.ZipOutputStream;
import com.eltevex.taximeter.printer.Print;
import java.util.Collections;
import android.widget.RadioButton;
import android.widget.Switch;

/**
 * Most state is static, so it is shared by all instances and outlives a recreated activity for as
 * long as the process runs.
 *
 * Main screen. It shows the map, speedometer, battery state and taximeter status, and is fed by
 * LocationUpdatesService through broadcasts.
 *
 * The static settings fields are read by static helpers such as getSpeed, so they must be assigned
 * before those helpers run.
 *
 * This is the main meter screen. The ride totals, the active tariff and the settings are kept in
 * static fields, so other classes read them from here.
 *
 * Main screen of the taximeter: it draws the recorded route on the map, shows the start/stop/pause
 * state and the sliding tools bar, and listens for taximeter and battery broadcasts.
 *
 * Main screen of the app, hosting the map.
 *
 * Holds the static values that the background tasks write into each drive. Both tasks below share
 * progressbar_main and the touch-blocking window flag.
 *
 * Runnable is implemented alongside the map callback. Taximeter state is kept in static fields
 * shared with the async tasks.
 *
 * Activity holding the taximeter screen. The static fields below are shared with the nested task
 * classes, which read them directly rather than through an instance, and with timer threads.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback,Runnable {

    /**
     * Recreated on every refreshData pass after the old one is cancelled, so only the latest set
     * of scheduled automatic tariff changes can fire.
     */
    private static Timer timerTariffChange;
    private static final String TAG = "MainActivity";
    /**
     * Request code that will be used to verify IF the user enabled manually the permission that ables the app to draw over other apps.
     */
    public static final int DRAW_OVER_OTHER_APP_PERMISSION = 123;

    /**
     * Holds current location's coordinates
     */
    public static Location MyLocation;

    // A reference to the service used to get location updates.
    private LocationUpdatesService mService = null;
    // Whether this activity is currently bound to the service
    private boolean mBound = false;
    // Monitors the state of the connection to the service.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Runs on the main thread after bindService in onStart or in the location permission
        // result. Updates start at once when fine location is already granted; otherwise the
        // permission dialog opens, and the PERMISSION_REQUEST_LOCATION branch of
        // onRequestPermissionsResult starts them after a grant.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only because the service returns its LocalBinder from the same
            // process; a remote binder would fail here with ClassCastException.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            // mBound is what onStop checks before unbinding, so it must be set as soon as the
            // binding is live.
            mBound = true;
            boolean permissionGranted = (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (permissionGranted) {
                mService.requestLocationUpdates();
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_LOCATION);
            }
        }

        // Android calls this when the service's process dies, not after unbindService. Clearing
        // mService makes a later permission grant bind again instead of calling into the old
        // service.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService.removeLocationUpdates();
            mService = null;
            mBound = false;
        }
    };
    /**
     * Link to the map view
     */
    public GoogleMap mMap;
    /**
     * Locale string such as "en_US" from the "language" preference; managerOfSound chooses the
     * spoken clip by exact equality with it.
     */
    public static String language;
    /**
     * When onResume sees this set, it clears it and recreates the activity, so the new locale from
     * attachBaseContext applies; nothing else in onResume runs on that pass.
     */
    public static boolean changedLanguage = false;
    /**
     * Style of the Google map
     */
    public static String mapType;
    //Which type of calculating is currently active
    public static String calculatingType;
    /**
     * A colour int from getFontColorInt. drawLine uses it for points whose Enabled flag is 1, and
     * onResume picks pauseLineColor so the two differ.
     */
    public static int routeLineColor;
    /**
     * Replaced in onCreate by the "route_line_size" preference; routeLineSizeBlack is kept 6
     * larger so the black outline shows around the coloured line.
     */
    public static int routeLineSize = 18;
    /**
     * When false, onResume hides rlMap entirely; the map still receives camera moves.
     */
    public static boolean showMap;
    /**
     * When true, the tools bar is hidden on resume and slides down again 3 seconds after each
     * slide up.
     */
    public static boolean autoHideBottomButtons= false;
    /**
     * Compared against speed in km/h when units is "km", otherwise in mph. A point below it counts
     * as waiting, a point at or above it as driving.
     */
    public static double crossoverSpeed;
    /**
     * Read from "map_draw_route_line"; when false the receiver adds no route segments on
     * "taximeter" broadcasts.
     */
    public static boolean drawRouteLine=false;
    /**
     * One-shot flag. The next "taximeter" or "updatemap" broadcast clears it, clears the map, and
     * requests a full redraw when drawRouteLine is on.
     */
    public static boolean drawRouteLineChangedValue=false;
    /**
     * In auto-hide mode the tools button only starts a slide up while this is true; the slide-down
     * listener sets it back when the bar is hidden again.
     */
    public static boolean animationFinished=true;

    /**
     * Blue when the route colour is red or orange, red otherwise; chosen in onResume so paused
     * stretches never share the route colour.
     */
    public static int pauseLineColor;
    //Reading Database??
    /**
     * Is set to true when user imports database from file.
     */
    public static boolean readDb= true;

    /**
     * Upper LocationDate bound of the last refresh query. Stop passes it to FinishDriving so the
     * final fare covers the same rows the screen last showed; null until the first pass.
     */
    Long lastTimeCalculateValues;


    /**
     * Recomputed as routeLineSize + 6 in onCreate and onResume, so with the default 18 the outline
     * is 24 wide and shows 3 pixels on each side.
     */
    int routeLineSizeBlack = 24;
    // Store map lines
    public static ArrayList<Route> route;
    /**
     * This is the standard Bluetooth Serial Port Profile UUID, so a device is reached only if it
     * offers that serial service.
     *
     * Standard Serial Port Profile UUID; the printer socket in run() is opened against this RFCOMM
     * service record.
     */
    public UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set from the address returned by DeviceListActivity; run() opens the printer socket to it,
     * and the test print clears it after closing.
     */
    public static BluetoothDevice mBluetoothDevice= null;
    public static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Static, so addDriving can print through it after the ride is saved; run() replaces it on
     * each new connection.
     */
    public static BluetoothSocket mBluetoothSocket = null;  // used for printing
    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;

    /**
     * Each permission request code is matched by one case in onRequestPermissionsResult, and the
     * activity request codes by one case in onActivityResult; all must stay distinct, including
     * 95, 96, 123, 1 and 2.
     */
    public static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 97;
    public static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_PDF = 98;
    public static final int PERMISSION_REQUEST_LOCATION = 99;
    public static final int BACKUP_REQUEST_CODE = 103;
    public static final int RESTORE_REQUEST_CODE = 104;
    /**
     * Counts extendRouteLine calls since the last reset. At 1 the start marker is placed; once it
     * passes 100 the receiver stops adding segments, requests a full redraw from the database and
     * restarts the count.
     */
    int noOfPolyLine= 0;
    /**
     * Epoch milliseconds of the ride start, the lower LocationDate bound of every fare query; 0
     * when no ride is running.
     */
    public static long taximeterStartDate=0;

    /**
     * "km" selects metric factors everywhere in this class; any other value, including the default
     * "mi", selects miles and mph.
     */
    public static String units = "mi";
    public static String currency;
    public static String dateFormat;
    /**
     * Built in onCreate from the "date_format" preference; receipts and tariff-change logs format
     * times with it, so it must exist before a ride is saved.
     */
    public static SimpleDateFormat sdf;

    /**
     * Seconds between refresh passes; createTimer multiplies it by 1000, so the default 6 gives a
     * 6000 ms period.
     */
    public static int refreshTime;
    /**
     * Uses the default locale's separator and HALF_EVEN rounding, so 3.456 shows as "3.46", or
     * "3,46" in some locales.
     *
     * Prices are always shown with two decimals, e.g. 7 shows as "7.00".
     *
     * Fare and distance are shown with exactly two decimals.
     */
    DecimalFormat df= new DecimalFormat("0.00");
    /**
     * One decimal place, so 12.34 shows as "12.3".
     *
     * Formats to one decimal place, so 36.04 is shown as "36.0".
     *
     * Speed and distance are shown with one decimal, e.g. 12.34 shows as "12.3".
     */
    DecimalFormat dfSpeedAndDistance= new DecimalFormat("0.0");

    /**
     * Holds the strings and raw totals of the last completed refresh pass, rebuilt on every pass.
     */
    StatusValue statusValueGlobal;

    /**
     * BigDecimal keeps the fare free of binary floating-point rounding.
     *
     * This is the fare. Extras change it by exact amounts and then truncate it to two decimals.
     */
    public static BigDecimal priceGlobal;
    /**
     * Running totals written by each refresh pass: time and waiting time in milliseconds, distance
     * in metres before any unit conversion.
     */
    public static Long timeGlobal;
    public static Long waitingTimeGlobal;
    public static Double distanceGlobal;

    /**
     * Loaded in onCreate; onResume cancels them and installs fresh listeners each time, so
     * handlers never pile up across resumes.
     */
    Animation slide_down;
    Animation slide_up;

    /**
     * Replaced in onCreate by a player for the click sound; every button restarts it before doing
     * its own work.
     */
    MediaPlayer mpClick= new MediaPlayer();
    MediaPlayer mpDingDong= new MediaPlayer();
    float volClick = (float) (1 - (Math.log(100 - 100) / Math.log(100)));

    /**
     * Replaced in onCreate by the cash register sound, which addDriving plays after a ride is
     * saved.
     */
    MediaPlayer mpCash_register = new MediaPlayer();
    // The log of 50 is the reference volume.
    float volCash_register = (float) (1 - (Math.log(100 - 50) / Math.log(100)));  // cash register volume
    private int globalTimerRepeatPeriod = 5000;
    /**
     * The refresh Timer. It is cancelled in onPause, onDestroy, in onResume when no ride runs, and
     * when a ride is confirmed finished; createTimer always builds a new one because a cancelled
     * Timer cannot schedule again.
     */
    private Timer timer;

    //define widgets
    LinearLayout llTools;
    ImageView ivShowToolsMenu;
    ImageView ivOpenMenu;
    /**
     * Tinted grey while idle, title_stat while driving and red while waiting, by the receiver and
     * the start button.
     */
    ImageView ivTaximeterStatus;
    ImageView ivTaximeterPauseSignal;
    ImageView ivExtras;

    ImageView ivBattery;
    TextView tvBattery;
    TextView tvCurrency;
    TextView tvPriceMeter;
    TextView tvPriceTitle;

    TextView tvWaitingTimeMeter;
    TextView tvTimeMeter;
    TextView tvWaitingTimeMeterTitle;
    TextView tvTimeMeterTitle;

    TextView tvDistanceMeter;
    TextView tvDistanceMeterTitle;
    TextView tvSpeedMeter;
    TextView tvSpeedMeterTitle;

    /**
     * Shown only when subscribed and show_debug_panel are both set; the newest entry is prepended,
     * so the oldest sits at the bottom.
     */
    TextView tvDebug;
    TextView tvTaximeterStart;
    TextView tvTaximeterStop;

    TextView tvPause;
    TextView tvTariffChange;

    SupportMapFragment mapFragment;

    /**
     * Numbers the debug entries; once it reaches 100, every new entry also drops the bottom line,
     * keeping the panel near 100 lines.
     */
    int noLinesDebugText= 0;

    public static boolean show_debug_panel=false;
    public static boolean isTariffChangeAutomatic=false;
    /**
     * "ding" plays only the ding, "ding+voice" plays a spoken clip where one exists for the
     * language; any other value plays nothing.
     */
    public static String audio_tariff_change;

    /**
     * Plain ArrayList with no synchronization, so it should be touched from one thread only.
     *
     * This is cleared when a new ride starts. It is a static list, so it must already exist before
     * the first start.
     */
    public static ArrayList<LatLng> taximeterArrayDistTemp= new ArrayList<>();  // used to store taximeter points in main activity
    /**
     * Created on the main thread, so handleMessage runs there even though run() posts from the
     * Bluetooth thread. what 0 means the socket connected, 1 that it failed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The overlay and touch block set in onActivityResult before the thread started are
            // undone first, whatever the outcome.
            LinearLayout llProgressBar = findViewById(R.id.llProgressBar);
            llProgressBar.setBackgroundColor(ContextCompat.getColor(MainActivity.this,R.color.colorPrimary));
            llProgressBar.setVisibility(View.INVISIBLE);
            llProgressBar.bringToFront();

            TextView tvProgress = findViewById(R.id.tvProgressBar);
            tvProgress.setText(getResources().getString(R.string.stringMsg035));

            tvProgress.setVisibility(View.GONE);
            TextView tvProgressPerc = findViewById(R.id.tvProgress);
            tvProgressPerc.setText("");
            tvProgressPerc.setVisibility(View.GONE);

            int color = ContextCompat.getColor(MainActivity.this,R.color.colorPrimary);
            progressbar_main.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            DrawableCompat.setTint(progressbar_main.getIndeterminateDrawable(), ContextCompat.getColor(MainActivity.this,R.color.colorPrimary));
            progressbar_main.setBackgroundResource(R.drawable.progress_circles_white);
            progressbar_main.setVisibility(View.GONE);

            // Touches were blocked with FLAG_NOT_TOUCHABLE while connecting; clearing it returns
            // input to the screen.
            MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // On success a single newline goes through PrintConnected as a connection check before
            // the success toast; a failure only shows a toast.
            switch(msg.what) {
                case 0:
                    // The socket can be non-null but closed if connect failed after creation; the
                    // IOException is then only logged.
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
                case 1:
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.printer_msg07), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    /**
     * Progress bar shown on screen while the app reads or writes the database.
     *
     * Shown and recoloured by both tasks: primary-coloured on white circles for the backup, white
     * on blue circles while saving a drive.
     */
    private ProgressBar progressbar_main;

    /**
     * Indicates a pending database import from file; cleared when the restore finishes.
     */
    public static boolean importDB= false;

    // whether the taximeter is paused
    public static boolean taximeterPaused= false;

    public static boolean fullScreen= false;

    /**
     * Small spinner shown only while a refresh pass runs, separate from progressbar_main which
     * covers the background tasks.
     */
    private ProgressBar pbRefreshValues;

    /**
     * The open coloured segment that extendRouteLine appends to. drawLine, the start and pause
     * buttons and addDriving replace it, usually seeded with the last point so the line stays
     * joined.
     */
    public PolylineOptions myPolylineOptionsInstance;
    /**
     * Black outline drawn one zIndex below the coloured line, with routeLineSizeBlack width, so
     * the route has a dark border.
     */
    public PolylineOptions myPolylineOptionsInstanceBlackLine;

    /**
     * Together with subscribed, lets refreshData schedule changeTariff tasks and lets those tasks
     * switch the tariff when they fire.
     */
    public static boolean auto_tariff_change=false;
    boolean bannerIsLoaded = false;
    /**
     * Set when the widget is to be closed
     */
    boolean closeWidget = true;

    //Percent of calibration value
    public static Integer calibrate_percent = 0;

    /**
     * Taken from the application in onResume. It can stay null, so most logging checks it first.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Filled by refreshData in cursor order, cleared in place each time. The tariff spinner shows
     * it in the same order, so a spinner position is an index here.
     */
    public static ArrayList<Tariffs> tariffsArray= new ArrayList<>();
    /**
     * Index into tariffsArray persisted as "active_tariff_id"; refreshData resolves activeTariff
     * with tariffs.get(activeTariffId).
     */
    public static int activeTariffId = 0;


    public static boolean startedDeviceListActivity= false;

    /**
     * True only while drawLine rebuilds the options objects; extendRouteLine adds nothing while it
     * is set.
     */
    boolean drawingRouteLine= false;
    /**
     * Request for a full redraw from the database. The UI runnable of the next refresh pass
     * consumes it, and only draws when that pass read at least two points.
     */
    boolean reDrawRouteLine;
    /**
     * Wall-clock time for debug panel entries.
     */
    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    public DecimalFormat df1 = new DecimalFormat("0");
    // Set while values are being loaded or saved
    boolean loadingValues= false;
    /**
     * Set by refreshData, the tariff dialog and changeTariff. Starting a ride copies its start,
     * first-km and minimum prices into Taximeter statics, so changing it later does not alter
     * those for the running ride.
     */
    public static Tariffs activeTariff= null;


    // The extras
    public static Extras extras;

    /**
     * Is set to true when google map is ready
     */
    public static boolean mapReady = false;


    /**
     * Request codes for the import and export storage permission flows, matched in
     * onRequestPermissionsResult.
     */
    public final int PERMISSION_REQUEST_EXTERNAL_STORAGE_IMPORT = 95;
    public final int PERMISSION_REQUEST_EXTERNAL_STORAGE_EXPORT = 96;

    /**
     * Read from preferences in onCreate; no code here acts on it.
     */
    public static boolean sendDataToTaximanager = false;


    /**
     * Set by checkSubscription. When false, calibration, the first-distance price, the minimum
     * fare, full screen, the debug panel, bill printing and automatic tariff changes are all off.
     */
    public static boolean subscribed =false;

    /**
     * Set in onMapReady; refreshData waits up to about three seconds for it before finishing.
     */
    boolean googleMapisReady = false;
    /**
     * Registered in onResume and unregistered in onPause. Battery intents update the icon; the
     * app's own broadcast carries "com.eltevex.taximeter.type", which picks the branch below.
     */
    private BroadcastReceiver taximeterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the battery icon is filled in as
            // soon as onResume registers.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging, so a plugged-in phone at 100% shows the
                // charging-full icon.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int statusInfo = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Level over scale as a float times 100, then truncated; for example level 45 of
                // scale 100 gives 45, and 87 of 200 gives 43.
                int percentOfBatt = (int) (((float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)) * 100f);

                // Ranges are checked from the top: 91 to 99 share the 90 icon, 11 to 30 share the
                // 20 icon, and 1 to 10 show the alert icon. At 0 no branch matches and the
                // previous icon stays.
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

                // Status values are only logged; none changes the display.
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
                // The extra, not the intent action, selects the branch; an intent without it does
                // nothing.
                String action = intent.getStringExtra("com.eltevex.taximeter.type");

                if (action != null) {
                    // "taximeter" carries the current speed and a status of "driving", "waiting"
                    // or anything else, which is treated as idle.
                    if (action.equals("taximeter")) {
                        Double speed = intent.getDoubleExtra("speed", 0);
                        String status = intent.getStringExtra("status");
                        tvSpeedMeter.setText(dfSpeedAndDistance.format(speed));
                        if (status.equals("driving")) {

                            // Each branch follows the location while keeping zoom and tilt. Only
                            // "driving" takes the bearing from the location, so the map turns with
                            // the heading; the others keep the map's bearing.
                            if (mMap != null && mapReady) {
                                CameraPosition cameraPos = new CameraPosition(new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude()), mMap.getCameraPosition().zoom, mMap.getCameraPosition().tilt, MyLocation.getBearing());
                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos), 1000, null);
                            }
                            //----------Begin of Draw Route Line Handling----------
                            if (drawRouteLineChangedValue) {
                                // Cleared before acting, so one settings change causes one clear
                                // and at most one redraw.
                                drawRouteLineChangedValue = false;
                                if (drawRouteLine) {
                                    // mMap.clear removes the route, the marker and all polylines;
                                    // reDrawRouteLine makes the next refresh pass rebuild them
                                    // from the database.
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
                        // Extending the route touches mMap and route, which can be unset early on;
                        // any failure is logged without stopping the rest of the broadcast
                        // handling.
                        try {
                            if (drawRouteLine) {
                                // Up to 100 calls extend the line in place. After that the
                                // receiver requests a full redraw and resets the counter, and
                                // redraws also keep the number of stacked polylines bounded.
                                if (noOfPolyLine <= 100) {
                                    if (MyLocation != null) {

                                        // The counter is checked before extendRouteLine raises it,
                                        // so the start marker goes down on the second extension,
                                        // at the first entry of route.
                                        if(noOfPolyLine == 1){
                                            if (route.size()>0) {
                                                mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.start_blue)).position(route.get(0).getLokacija()));
                                            }
                                        }

                                        extendRouteLine(new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude()));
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
                        // Each entry is "n. status : HH:mm:ss", prepended so the newest shows
                        // first.
                        if (subscribed && show_debug_panel) {
                            noLinesDebugText++;
                            tvDebug.setText(noLinesDebugText + ". " + status + " : " + sdf1.format(new Date(System.currentTimeMillis())) + "\n" + tvDebug.getText().toString());

                            // Once 100 is reached the counter keeps rising, so every later entry
                            // removes the bottom line.
                            if (noLinesDebugText >= 100) {
                                removeLastLine(tvDebug);
                            }
                        }
                    } else if (action.equals("updatemap")) {

                        // Location speed is in metres per second: 10 m/s becomes 36 km/h with the
                        // 3.6 factor, or about 22.4 mph with 2.23694.
                        double calculatedSpeed = units.equals("km") ? MyLocation.getSpeed() * 3.6 : MyLocation.getSpeed() * 2.23694;

                        // Rounded to two places before comparing, so 9.996 becomes 10.00; against
                        // a crossover of 10 the compare gives 0, not below, and the icon shows
                        // driving.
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

                        // The rounded value is shown with one decimal, so 9.996 displays as
                        // "10.0".
                        tvSpeedMeter.setText(dfSpeedAndDistance.format(ppp));

                        if (subscribed && show_debug_panel) {
                            noLinesDebugText++;
                            tvDebug.setText(noLinesDebugText + ". " + action + " : " + sdf1.format(new Date(System.currentTimeMillis())) + "\n" + tvDebug.getText().toString());

                            if (noLinesDebugText >= 100) {
                                removeLastLine(tvDebug);
                            }
                        }
                    } else if (action.equals("speed")) {

                        // "speed" only refreshes the speed display and the debug panel; status and
                        // map stay unchanged.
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

                        double calculatedSpeed = units.equals("km") ? MyLocation.getSpeed() * 3.6 : MyLocation.getSpeed() * 2.23694;
                        tvSpeedMeter.setText(dfSpeedAndDistance.format(calculatedSpeed));

                        // "waiting" forces the red waiting tint whatever the current speed.
                        ivTaximeterStatus.setColorFilter(ContextCompat.getColor(context, R.color.red), android.graphics.PorterDuff.Mode.SRC_IN);

                        if (subscribed && show_debug_panel) {
                            noLinesDebugText++;
                            tvDebug.setText(noLinesDebugText + ". " + action + " : " + sdf1.format(new Date(System.currentTimeMillis())) + "\n" + tvDebug.getText().toString());
                            if (noLinesDebugText >= 100) {
                                removeLastLine(tvDebug);
                            }
                        }
                    } else if (action.equals("firstlocation")) {

                        // "firstlocation" resets the tint to idle grey and jumps, without
                        // animation, to zoom 13 on the first fix.
                        ivTaximeterStatus.setColorFilter(ContextCompat.getColor(context, R.color.taximeterStatusGrey), android.graphics.PorterDuff.Mode.SRC_IN);

                        if (subscribed && show_debug_panel) {
                            noLinesDebugText++;
                            tvDebug.setText(noLinesDebugText + ". " + action + " : " + sdf1.format(new Date(System.currentTimeMillis())) + "\n" + tvDebug.getText().toString());
                            if (noLinesDebugText >= 100) {
                                removeLastLine(tvDebug);
                            }
                        }
                        try {

                            // Both mMap and MyLocation can still be null this early; the camera
                            // move is simply skipped then.
                            if (mMap != null && MyLocation != null) {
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

    /**
     * "Digital" selects the seven-segment font in changeFont; any other value selects the bold
     * regular font.
     */
    public static String fontType;
    /**
     * Colour int from getFontColorInt, applied by changeFont to all meters, the pause label and
     * the pause icon.
     */
    public static int fontColor=0;


    //****************************************************************************************************************

    //SHOW DATA INTO TEXTVIEWS METHOD
    private void updateDisplayText(String strPrice, String strDistance, String strSpeed, String strTimeMeter, String strWaitingTimeMeter) {
        tvPriceMeter.setText(strPrice);
        tvDistanceMeter.setText(strDistance);
        tvSpeedMeter.setText(strSpeed);
        tvTimeMeter.setText(strTimeMeter);
        tvWaitingTimeMeter.setText(strWaitingTimeMeter);
    }

    /**
     * The refresh pass uses this form so the speed written by broadcasts is not overwritten by a
     * stale value.
     */
    private void updateDisplayTextWithoutSpeed(String strPrice, String strDistance, String strTimeMeter, String strWaitingTimeMeter) {
        tvPriceMeter.setText(strPrice);
        tvDistanceMeter.setText(strDistance);
        tvTimeMeter.setText(strTimeMeter);
        tvWaitingTimeMeter.setText(strWaitingTimeMeter);
    }

    //****************************************************************************************************************

    //UPDATE TITLES OF TEXTVIEWS
    @SuppressLint("SetTextI18n")
    private void updateTitleLabels() {

        // Titles depend on units and calculatingType, so onResume calls this after settings may
        // have changed.
        tvCurrency.setText(currency);

        String strUnitsCustom;

        // Only "km" yields "(km/h)"; every other units value gets "(mph)". The distance title
        // shows units verbatim, for example "(mi)".
        if (units.equals("km")) strUnitsCustom = getString(R.string.stringMsg127) + " (km/h)";
        else strUnitsCustom = getString(R.string.stringMsg127) + " (mph)";
        tvSpeedMeterTitle.setText(strUnitsCustom);

        strUnitsCustom = getString(R.string.stringMsg128) + " (" + units + ")";
        tvDistanceMeterTitle.setText(strUnitsCustom);

        strUnitsCustom = getString(R.string.stringMsg129);
        tvTimeMeterTitle.setText(strUnitsCustom);

        strUnitsCustom = getString(R.string.stringMsg147);
        tvWaitingTimeMeterTitle.setText(strUnitsCustom);

        TextView tvCalculateType = findViewById(R.id.tvCalculateType);
        // "distance+wait" shows "D+W"; any other calculating type shows "D+T".
        if (calculatingType.equals("distance+wait"))
            tvCalculateType.setText("D+W");
        else
            tvCalculateType.setText("D+T");
    }

    //****************************************************************************************************************

    //CHANGE FULL SCREEN MODE
    private void changeFullScreen(boolean ifFull) {
        // Full screen is only allowed when subscribed; otherwise the flag is cleared whatever
        // ifFull says.
        if(subscribed) {
            if (ifFull) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    //****************************************************************************************************************

    //CHANGE FONT OF TEXTVIEWS
    private void changeFont(String strFont, int strFontColor) {

        final Typeface typeFace;

        // Both branches set the same views; the digital font gets smaller sizes, 56 and 34, than
        // the bold font's 64 and 42.
        if (strFont.equals("Digital")) {
            typeFace = ResourcesCompat.getFont(this, R.font.dseg7classic_bold);

            tvPriceMeter.setTypeface(typeFace, Typeface.NORMAL);
            tvPriceMeter.setTextSize(56);
            tvPriceMeter.setTextColor(strFontColor);

            tvSpeedMeter.setTypeface(typeFace, Typeface.NORMAL);
            tvSpeedMeter.setTextSize(34);
            tvSpeedMeter.setTextColor(strFontColor);

            tvDistanceMeter.setTypeface(typeFace, Typeface.NORMAL);
            tvDistanceMeter.setTextSize(34);
            tvDistanceMeter.setTextColor(strFontColor);

            tvTimeMeter.setTypeface(typeFace, Typeface.NORMAL);
            tvTimeMeter.setTextSize(34);
            tvTimeMeter.setTextColor(strFontColor);

            tvWaitingTimeMeter.setTypeface(typeFace, Typeface.NORMAL);
            tvWaitingTimeMeter.setTextSize(34);
            tvWaitingTimeMeter.setTextColor(strFontColor);

        } else {
            typeFace = ResourcesCompat.getFont(this, R.font.fakt_black);

            tvPriceMeter.setTypeface(typeFace, Typeface.BOLD);
            tvPriceMeter.setTextSize(64);
            tvPriceMeter.setTextColor(strFontColor);

            tvSpeedMeter.setTypeface(typeFace, Typeface.BOLD);
            tvSpeedMeter.setTextSize(42);
            tvSpeedMeter.setTextColor(strFontColor);

            tvDistanceMeter.setTypeface(typeFace, Typeface.BOLD);
            tvDistanceMeter.setTextSize(42);
            tvDistanceMeter.setTextColor(strFontColor);

            tvTimeMeter.setTypeface(typeFace, Typeface.BOLD);
            tvTimeMeter.setTextSize(42);
            tvTimeMeter.setTextColor(strFontColor);

            tvWaitingTimeMeter.setTypeface(typeFace, Typeface.BOLD);
            tvWaitingTimeMeter.setTextSize(42);
            tvWaitingTimeMeter.setTextColor(strFontColor);
        }

        // The pause label and icon take the font colour too, so they match the meters in every
        // font.
        tvPause.setTextColor(strFontColor);

        ivTaximeterPauseSignal.setColorFilter(strFontColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    //****************************************************************************************************************

    //CHANGING THE COLOR OF THE TEXT IN TEXTVIEWS
    private int getFontColorInt(String strColor) {
        // Red is the starting value, so any name not in the switch, for example "Purple", also
        // yields red.
        int strFontColorRe = getResources().getColor(R.color.fontColorRed);
        switch (strColor) {
            case "Red":
                strFontColorRe = getResources().getColor(R.color.fontColorRed);
                break;
            case "Yellow":
                strFontColorRe = getResources().getColor(R.color.fontColorYellow);
                break;
            case "Green":
                strFontColorRe = getResources().getColor(R.color.fontColorGreen);
                break;
            case "Blue":
                strFontColorRe = getResources().getColor(R.color.fontColorBlue);
                break;
            case "Orange":
                strFontColorRe = getResources().getColor(R.color.fontColorOrange);
                break;
            case "White":
                strFontColorRe = getResources().getColor(R.color.fontColorWhite);
                break;
        }
        return strFontColorRe;
    }

    //****************************************************************************************************************

    //PLAY TARIFF CHANGE SOUND
    protected void managerOfSound() {
        // Each call releases the previous player before creating a new one, so clips never overlap
        // and only one native player is held.
        if (audio_tariff_change.equals("ding")) {
            if (mpDingDong != null) {
                mpDingDong.reset();
                mpDingDong.release();
            }
            mpDingDong = MediaPlayer.create(this, R.raw.ding_sound_effect_2_1);
            // The voice and ding use the same volume as button clicks.
            mpDingDong.setVolume(volClick, volClick);
            mpDingDong.start();
        }
        else if(audio_tariff_change.equals("ding+voice")) {
            if (mpDingDong != null) {
                mpDingDong.reset();
                mpDingDong.release();
            }
            // The voice clip is picked by the exact locale string, and only these five are
            // matched. Any other language plays the ding alone.
            if(language.equals("en_US"))
                mpDingDong = MediaPlayer.create(this, R.raw.tariff_changed_english);
            else if(language.equals("fi_FI"))
                mpDingDong = MediaPlayer.create(this, R.raw.tariff_changed_finnish);
            else if(language.equals("de_DE"))
                mpDingDong = MediaPlayer.create(this, R.raw.tariff_changed_german);
            else if(language.equals("pt_BR"))
                mpDingDong = MediaPlayer.create(this, R.raw.tariff_changed_portuguese);
            else if(language.equals("ru_RU"))
                mpDingDong = MediaPlayer.create(this, R.raw.tariff_changed_russian);
            else
                mpDingDong = MediaPlayer.create(this, R.raw.ding_sound_effect_2_1);

            mpDingDong.setVolume(volClick, volClick);
            mpDingDong.start();
        }
    }

    //****************************************************************************************************************


    //COUNT DISTANCE
    public static float distance(float lat_a, float lng_a, float lat_b, float lng_b) {
        // Haversine on a sphere of 3958.75 miles, converted with 1609 metres per mile. For 0.01
        // degrees of latitude: c is about 0.00017453 rad, times 3958.75 is 0.69094 mi, times 1609
        // is about 1111.7 m.
        double earthRadius = 3958.75;
        double latDiff = Math.toRadians(lat_b - lat_a);
        double lngDiff = Math.toRadians(lng_b - lng_a);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                Math.cos(Math.toRadians(lat_a)) * Math.cos(Math.toRadians(lat_b)) *
                Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = earthRadius * c;

        int meterConversion = 1609;

        return (float) (distance * meterConversion);
    }

    //****************************************************************************************************************

    //FORMAT TIME
    public static String getTime(long time) {
        String formattedTime;

        // Durations of an hour or more print as H:MM:SS, shorter ones as M:SS. For example
        // 3,725,000 ms gives "1:02:05" and 125,000 ms gives "2:05".
        if (time >= 60 * 60 * 1000) {
            formattedTime = String.format(Locale.getDefault(),
                    "%d:%02d:%02d",
                    time / (60 * 60 * 1000),
                    (time % (60 * 60 * 1000)) / (60 * 1000),
                    (time % (60 * 1000)) / 1000);
        } else {
            formattedTime = String.format(Locale.getDefault(),
                    "%01d:%02d",
                    (time % (60 * 60 * 1000)) / (60 * 1000),
                    (time % (60 * 1000)) / 1000);
        }
        return formattedTime;
    }

    //****************************************************************************************************************

    // SPEED FROM GPS LOCATION
    public static String getSpeed(Location location) {
        // "0.#" keeps at most one decimal and drops a trailing zero: 10 m/s shows "36" in km/h and
        // "22.4" in mph. Every units value other than "km" uses mph.
        String user_speed;

        if (units.equals("km")) {
            DecimalFormat user_speed_decimal = new DecimalFormat("0.#");
            user_speed = user_speed_decimal.format(location.getSpeed() * 3.6);
        } else if(units.equals("mpgus") || units.equals("mpguk") || units.equals("mi")){
            DecimalFormat user_speed_decimal = new DecimalFormat("0.#");
            user_speed = user_speed_decimal.format(location.getSpeed() * 2.23694);
        } else {
            DecimalFormat user_speed_decimal = new DecimalFormat("0.#");
            user_speed = user_speed_decimal.format(location.getSpeed() * 2.23694);
        }
        return user_speed;
    }

    //****************************************************************************************************************

    // Deletes the cached map zoom tables file once, remembered in preferences
    private void fixGoogleMapBug() {
        // Only the presence of the marker key is checked, not its value, so the file delete runs
        // at most once per preferences file; its result is ignored.
        SharedPreferences googleBug = getSharedPreferences("google_bug", Context.MODE_PRIVATE);
        if (!googleBug.contains("fixed")) {
            File corruptedZoomTables = new File(getFilesDir(), "ZoomTables.data");
            corruptedZoomTables.delete();
            googleBug.edit().putBoolean("fixed", true).apply();
        }
    }

    //****************************************************************************************************************

    //RATE US
    public void rateMe(View view) {
        // The market scheme opens the store app; if nothing handles it, ActivityNotFoundException
        // leads to the web page instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    //****************************************************************************************************************

    // REQUEST OVERLAY PERMISSION
    private void askForSystemOverlayPermission() {
        // Below Android M no runtime grant exists for overlays. Otherwise the settings page opens,
        // and onActivityResult checks the outcome under DRAW_OVER_OTHER_APP_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, DRAW_OVER_OTHER_APP_PERMISSION);
            }
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply a fix if needed before loading the layout.
        fixGoogleMapBug();

        // A timer exists from the start, so createTimer and onPause always find a valid field.
        timer = new Timer();

        // Pins the decimal separator to the device locale, so 3.456 formats as "3,46" where the
        // locale uses a comma.
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.getDefault()));
        dfSpeedAndDistance.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.getDefault()));
        // The theme is set before setContentView, because views take their style when inflated.
        setTheme(R.style.AppThemeNoActionBar);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().hide();

        // The totals start at zero; if a ride is still running, refreshData restarts the timer and
        // the next pass rebuilds them from the database.
        priceGlobal = BigDecimal.ZERO;
        distanceGlobal = 0.0;
        timeGlobal = 0L;
        waitingTimeGlobal = 0L;

        // Keeps the display awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady; until then mMap is null, which is why map code
        // checks it.
        mapFragment.getMapAsync(this);

        // The blank players created with the fields are replaced by players bound to raw sounds.
        mpClick = MediaPlayer.create(this, R.raw.click1);
        mpCash_register = MediaPlayer.create(this, R.raw.cash_register_04_320);

        tvBattery = findViewById(R.id.tvBattery);
        ivBattery = findViewById(R.id.ivBattery);

        tvDebug = findViewById(R.id.tvDebug);
        tvDebug.setMovementMethod(new ScrollingMovementMethod());

        tvCurrency = findViewById(R.id.tvCurrency);

        tvSpeedMeterTitle = findViewById(R.id.tvSpeedMeterTitle);
        tvDistanceMeterTitle = findViewById(R.id.tvDistanceMeterTitle);
        tvTimeMeterTitle = findViewById(R.id.tvTimeMeterTitle);
        tvWaitingTimeMeterTitle = findViewById(R.id.tvWaitingTimeMeterTitle);

        ivTaximeterStatus = findViewById(R.id.ivTaximeterStatus);
        ivTaximeterStatus.setColorFilter(ContextCompat.getColor(this, R.color.taximeterStatusGrey), PorterDuff.Mode.SRC_IN);
        ivTaximeterPauseSignal = findViewById(R.id.ivTaximeterPauseSignal);
        tvPause = findViewById(R.id.tvPause);

        //Set the preferences.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        // "Imperial" and "Metric" are the recognised values; anything else falls back to miles.
        String length_format = sharedPref.getString("length_format", "Imperial");
        if (length_format.equals("Imperial")) {
            units = "mi";
        } else if (length_format.equals("Metric")) {
            units = "km";
        } else {
            units = "mi";
        }

        // Stored as a float, default 10 in the current units.
        crossoverSpeed = sharedPref.getFloat("crossover_speed", 10.0f);
        isTariffChangeAutomatic = sharedPref.getBoolean("is_tariff_change_automatic", true);

        currency = sharedPref.getString("currency", "$");

        drawRouteLine = sharedPref.getBoolean("map_draw_route_line", true);

        dateFormat = sharedPref.getString("date_format", "MM/dd/yyyy h:mm a");
        sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());

        mapType = sharedPref.getString("map_type", "Satellite");

        show_debug_panel = sharedPref.getBoolean("show_debug_panel", false);

        audio_tariff_change = sharedPref.getString("audio_tariff_change", "ding+voice");

        auto_tariff_change = sharedPref.getBoolean("auto_tariff_change", false);

        fullScreen = sharedPref.getBoolean("full_screen", true);

        sendDataToTaximanager = sharedPref.getBoolean("send_data_to_taximanager", false);

        // "distance+wait" charges either waiting or distance per segment; any other value charges
        // both.
        calculatingType = sharedPref.getString("calculating_type", "distance+wait");

        // Stored as a string and parsed; the default "18" gives width 18 and outline 24.
        routeLineSize = Integer.parseInt(sharedPref.getString("route_line_size", "18"));

        autoHideBottomButtons = sharedPref.getBoolean("autohide_bottom_buttons", false);

        // Stored as a string; the default "6" refreshes every 6 seconds.
        refreshTime = Integer.parseInt(sharedPref.getString("refresh_time", "6"));

        // Signed percent; calculations use its absolute value as a factor, so -5 shortens each
        // segment by 5% and +5 lengthens it.
        calibrate_percent = sharedPref.getInt("calibrate_percent", 0);

        Taximeter.showWidget = sharedPref.getBoolean("show_widget", false);

        // Kept in step with routeLineSize; onResume recomputes it too.
        routeLineSizeBlack = routeLineSize + 6;

        // Colour names go through getFontColorInt, so an unknown name falls back to red.
        String font_color = sharedPref.getString("font_color", "White");
        if (font_color != null) {
            fontColor = getFontColorInt(font_color);
        } else {
            fontColor = getResources().getColor(R.color.fontColorOrange);
        }

        fontType = sharedPref.getString("font_type", "Normal");

        String route_line_color = sharedPref.getString("route_line_color", "Green");
        if (route_line_color != null) {
            routeLineColor = getFontColorInt(route_line_color);
        } else {
            routeLineColor = getResources().getColor(R.color.fontColorOrange);
        }


        // Index into tariffsArray; activeTariff itself is only resolved later in refreshData.
        activeTariffId = sharedPref.getInt("active_tariff_id", 0);


        llTools = findViewById(R.id.llTools);

        showMap = sharedPref.getBoolean("map_visible", true);
        // Restored so a paused ride stays paused after a restart; onResume shows the pause panel
        // from it.
        taximeterPaused = sharedPref.getBoolean("taximeter_paused", false);


        language = sharedPref.getString("language", "en_US");

        // Load the animations.
        slide_down = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(this, R.anim.slide_up);


        tvPriceMeter = findViewById(R.id.tvPriceMeter);
        tvPriceTitle = findViewById(R.id.tvPriceTitle);
        // Lower-cased with the default locale's rules.
        tvPriceTitle.setText(getResources().getString(R.string.stringMsg047).toLowerCase());

        // Apply spacing between the letters for the price meter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop letter spacing is missing, so the same dimension is applied as
            // horizontal text scale.
            tvPriceMeter.setLetterSpacing(getResources().getDimension(R.dimen.letter_spacing));
        } else {
            tvPriceMeter.setTextScaleX(getResources().getDimension(R.dimen.letter_spacing));
        }

        tvSpeedMeter = findViewById(R.id.tvSpeedMeter);
        tvDistanceMeter = findViewById(R.id.tvDistanceMeter);

        tvTimeMeter = findViewById(R.id.tvTimeMeter);
        tvWaitingTimeMeter = findViewById(R.id.tvWaitingTimeMeter);

        // Set the listener to the "menu icon".
        ivOpenMenu = findViewById(R.id.ivTaximeterEditTariffs);
        // Opens the main menu; every entry plays the click sound and dismisses the menu itself.
        ivOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                // Check if the user is subscribed.
                checkSubscription();

                //Inflate the dialog_menu.xml.
                final Dialog alert = new Dialog(MainActivity.this);
                // The dialog layout supplies its own chrome, so the title bar and window
                // background are removed.
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                alert.setContentView(R.layout.dialog_menu);


                LinearLayout llHistory = alert.findViewById(R.id.llHistory);
                llHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();
                        // Set before every in-app navigation, so the onPause that follows passes
                        // close_widget=true to FloatingWidgetService.
                        closeWidget = true;
                        Intent detailsIntent = new Intent(MainActivity.this, DetailsActivity.class);
                        startActivity(detailsIntent);
                        //Add transaction to go from MainActivity to DetailsActivity.
                        MainActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
                        alert.dismiss();
                    }
                });

                LinearLayout llPrinter = alert.findViewById(R.id.llPrinter);
                llPrinter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();

                        // getDefaultAdapter returns null on hardware without Bluetooth, which
                        // shows the stringMsg032 toast.
                        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                        if (mBluetoothAdapter == null) {
                            Toast.makeText(MainActivity.this, getString(R.string.stringMsg032), Toast.LENGTH_SHORT).show();
                        } else {
                            // When Bluetooth is off, the system dialog opens; REQUEST_ENABLE_BT
                            // then leads straight to the device list.
                            if (!mBluetoothAdapter.isEnabled()) {
                                //Prompt user to turn on Bluetooth.
                                closeWidget = true;
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                MainActivity.this.overridePendingTransition(0, 0);
                                enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

                            } else {
                                //Check if BT device is connected.
                                if (mBluetoothSocket != null) {
                                    //Check if BT device is still connected.
                                    if (mBluetoothSocket.isConnected()) {
                                        // Inflate the dialog.xml.
                                        final Dialog dialog = new Dialog(MainActivity.this);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(R.layout.dialog);

                                        TextView dialogMsg = dialog.findViewById(R.id.tvDlgMsg);
                                        dialogMsg.setText(getResources().getString(R.string.printer_msg01));

                                        // "Yes" button.
                                        Button btnYes = dialog.findViewById(R.id.btnDlgYes);
                                        btnYes.setText(getResources().getString(R.string.stringMsg005));
                                        btnYes.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The test writes one newline, closes the socket and
                                                // clears mBluetoothDevice, so the next press goes to
                                                // the device list again.
                                                try {
                                                    OutputStream os = mBluetoothSocket.getOutputStream();
                                                    PrintConnected(os);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                closeSocket(mBluetoothSocket);
                                                mBluetoothDevice = null;
                                                Toast.makeText(MainActivity.this,
                                                        getResources().getString(R.string.printer_msg02), Toast.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                            }
                                        });

                                        // "No" button.
                                        Button btnNo = dialog.findViewById(R.id.btnDlgNo);
                                        btnNo.setText(getResources().getString(R.string.stringMsg006));
                                        btnNo.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });

                                        dialog.show();
                                    } else {
                                        closeWidget = true;
                                        // Only logs the paired devices; the list the user picks
                                        // from comes from DeviceListActivity.
                                        ListPairedDevices();
                                        Intent connectIntent = new Intent(MainActivity.this, DeviceListActivity.class);
                                        MainActivity.this.overridePendingTransition(0, 0);
                                        connectIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        // The result arrives under REQUEST_CONNECT_DEVICE with the
                                        // address, and onActivityResult starts the connect thread.
                                        startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                                    }

                                } else {
                                    closeWidget = true;
                                    ListPairedDevices();
                                    Intent connectIntent = new Intent(MainActivity.this, DeviceListActivity.class);
                                    MainActivity.this.overridePendingTransition(0, 0);
                                    connectIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                                }
                            }
                        }
                        // Reached in every branch, so the menu always closes.
                        alert.dismiss();
                    }
                });


                LinearLayout llImpExp = alert.findViewById(R.id.llImpExp);
                llImpExp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();

                        //Inflate the dialog.xml.
                        final Dialog alertImpExpo = new Dialog(MainActivity.this);
                        alertImpExpo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alertImpExpo.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        alertImpExpo.setContentView(R.layout.dialog_imp_exp);

                        LinearLayout llImport = alertImpExpo.findViewById(R.id.llImport);
                        // Import asks for confirmation first, because the restore replaces the
                        // database and restarts the app.
                        llImport.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //Inflate the dialog.xml.
                                final Dialog dialog = new Dialog(MainActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog);

                                TextView dialogMsg = dialog.findViewById(R.id.tvDlgMsg);
                                dialogMsg.setText(getResources().getString(R.string.stringMsg179));

                                // "Yes" button.
                                Button btnYes = dialog.findViewById(R.id.btnDlgYes);
                                btnYes.setText(getResources().getString(R.string.stringMsg005));
                                btnYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        closeWidget = true;

                                        String[] mimeTypes = new String[]{"application/zip"};

                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        intent.setType("application/zip");
                                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                                        // The picker grants read access to the chosen document,
                                        // which the restore task opens through the content
                                        // resolver.
                                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivityForResult(intent, RESTORE_REQUEST_CODE);

                                        dialog.dismiss();
                                    }
                                });

                                // "No" button.
                                Button btnNo = dialog.findViewById(R.id.btnDlgNo);
                                btnNo.setText(getResources().getString(R.string.stringMsg006));
                                btnNo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();

                                alertImpExpo.dismiss();
                            }
                        });


                        LinearLayout llExport = alertImpExpo.findViewById(R.id.llExport);
                        llExport.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeWidget = true;

                                Date currentTime = Calendar.getInstance().getTime();
                                // Locale.US keeps the digits ASCII in the suggested name
                                // "backup_taximeter_" followed by
                                // day-month-year_hour-minute-second.
                                String currentDate = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(currentTime);

                                String[] mimeTypes = new String[]{"application/zip"};

                                //Create file with "Create Document" from picker..
                                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("application/zip");
                                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                                intent.putExtra(Intent.EXTRA_TITLE, "backup_taximeter_" + currentDate + ".zip");
                                // The picker returns the new document under BACKUP_REQUEST_CODE,
                                // and backupSettingsAndDb writes the zip into it.
                                startActivityForResult(intent, BACKUP_REQUEST_CODE);

                                alertImpExpo.dismiss();
                            }
                        });


                        alertImpExpo.show();
                        alert.dismiss();
                    }
                });


                LinearLayout llShare = alert.findViewById(R.id.llShare);
                llShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();

                        try {
                            Bundle params = new Bundle();
                            params.putString("MainActivity", "Share Taximeter");
                            // Analytics may be unset; the share goes ahead either way.
                            if (firebaseAnalytics != null) {
                                firebaseAnalytics.logEvent("a_Share_taximeter", params);
                            }

                            closeWidget = true;

                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            String message = "\nLet me recommend you this application\n\n";

                            share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                            share.putExtra(Intent.EXTRA_TEXT, message + "https://play.google.com/store/apps/details?id=com.eltevex.taximeter \n\n");
                            startActivity(Intent.createChooser(share, "choose one"));
                        } catch (Exception e) {
                            // Empty
                        }
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        alert.dismiss();
                    }
                });


                LinearLayout llAbout = alert.findViewById(R.id.llAbout);
                llAbout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();

                        final Dialog alertAbout = new Dialog(MainActivity.this);

                        alertAbout.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alertAbout.setContentView(R.layout.dialog_about);

                        // If the package lookup fails, the dialog shows "?" for the version and 0
                        // for the database version.
                        PackageManager manager = getPackageManager();
                        PackageInfo info = null;
                        String versionName = "?";
                        String versionCode = "?";
                        int dbVersion = 0;
                        try {
                            info = manager.getPackageInfo(
                                    getPackageName(), 0);
                            versionName = info.versionName;
                            versionCode = String.valueOf(info.versionCode);
                            // The database is opened only to read its version number.
                            SQLiteDatabase db = ((Taximeter) getApplication()).dbhelper.getReadableDatabase();
                            dbVersion = db.getVersion();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        TextView temp = alertAbout.findViewById(R.id.tvAboutMsg);
                        temp.setText("\n" + getResources().getString(R.string.stringMsg077) + ": " + versionName + " (" + versionCode + ")" + "\n\n" + getResources().getString(R.string.stringMsg078) + ": " + dbVersion);

                        TextView tvPrivacyPolicy = alertAbout.findViewById(R.id.tvPrivacyPolicy);

                        //Set underline to the Privacy Policy.
                        SpannableString privacyPolicy =
                                new SpannableString(getString(R.string.dlg_about_privacy_policy));
                        // The underline covers the whole privacy text so it reads as a link.
                        privacyPolicy.setSpan(new UnderlineSpan(), 0, privacyPolicy.length(), 0);
                        tvPrivacyPolicy.setText(privacyPolicy);
                        tvPrivacyPolicy.setTextColor(Color.BLUE);
                        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertAbout.dismiss();

                                Intent privacyPolicy = new Intent(MainActivity.this, PrivacyPolicy.class);
                                privacyPolicy.putExtra("started_from", "MainActivity");
                                // CLEAR_TOP removes any instance already above in the task before
                                // the privacy screen opens.
                                privacyPolicy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(privacyPolicy);
                                // Add transaction to enter to Privacy Policy activity.
                                MainActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);

                                closeWidget = true;
                            }
                        });


                        alertAbout.show();
                        alert.dismiss();
                    }
                });


                LinearLayout llPrivacyPolicy = alert.findViewById(R.id.llPrivacyPolicy);
                llPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();

                        Intent privacyPolicy = new Intent(MainActivity.this, PrivacyPolicy.class);
                        privacyPolicy.putExtra("started_from", "MainActivity");
                        privacyPolicy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(privacyPolicy);
                        // Add transaction to enter to Privacy Policy activity.
                        MainActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
                        closeWidget = true;

                        alert.dismiss();
                    }
                });


                LinearLayout llPurchase = alert.findViewById(R.id.llPurchase);
                llPurchase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();

                        closeWidget = true;

                        // Opened with NEW_TASK and CLEAR_TOP like the privacy screen, tagged with
                        // where it was started from.
                        Intent purchaseActivity = new Intent(MainActivity.this, PurchaseActivity.class);
                        purchaseActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        purchaseActivity.putExtra("started_from", "MainActivity");
                        startActivity(purchaseActivity);
                        // Add transaction to enter to Purchase activity.
                        MainActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);

                        alert.dismiss();
                    }
                });


                LinearLayout llRate = alert.findViewById(R.id.llRate);
                llRate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();

                        rateMe(v);
                        alert.dismiss();
                    }
                });


                // Exit starts LocationUpdatesService with the started-from-notification extra
                // before finishing, the same steps as onBackPressed, then closes any printer
                // socket.
                LinearLayout llExit = alert.findViewById(R.id.llExit);
                llExit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();

                        // Inflate the dialog.xml.
                        final Dialog alertExit = new Dialog(MainActivity.this);
                        alertExit.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alertExit.setContentView(R.layout.dialog);

                        TextView dialogMsg = alertExit.findViewById(R.id.tvDlgMsg);
                        dialogMsg.setText(getResources().getString(R.string.dlg_exit) + "?");

                        // "Yes" button.
                        Button btnYes = alertExit.findViewById(R.id.btnDlgYes);
                        btnYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeWidget = true;


                                // Start the Location Service before closing the main activity.
                                Intent startServiceIntent = new Intent(MainActivity.this, LocationUpdatesService.class);
                                startServiceIntent.putExtra("com.eltevex.taximeter.started_from_notification", true);
                                // Started, not bound, so the service outlives this activity after
                                // finish.
                                startService(startServiceIntent);

                                //Close BT socket
                                try {
                                    if (mBluetoothSocket != null)
                                        mBluetoothSocket.close();
                                } catch (Exception e) {
                                    Log.e("Tag", "Exe ", e);
                                }


                                finish();
                                alertExit.dismiss();
                            }
                        });


                        // "No" button.
                        Button btnNo = alertExit.findViewById(R.id.btnDlgNo);
                        btnNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertExit.dismiss();
                            }
                        });

                        alertExit.show();

                        alert.dismiss();
                    }
                });


                LinearLayout llSettings = alert.findViewById(R.id.llSettings);
                llSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeWidget = true;

                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();

                        Intent settingsActivity = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(settingsActivity);
                        // Add transaction to go to the Settings activity.
                        MainActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);

                        alert.dismiss();
                    }
                });


                alert.show();
            }
        });


        // Set the listener to the "extras icon".
        ivExtras = findViewById(R.id.ivExtras);
        // Extras can only change while a ride runs; otherwise a tap only plays the click.
        ivExtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                if (Taximeter.taximeterStarted) {
                    final Dialog dialog = new Dialog(MainActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setContentView(R.layout.dialog_extras2);

                    // Extras1
                    final TextView tvExtras1 = dialog.findViewById(R.id.tvExtras1);
                    // Each row reads name, count, unit price and product; count 2 at 1.50 shows "2
                    // x 1.50 = 3.00", since the BigDecimal product keeps two decimals.
                    String temp = extras.getNameExtras1() +
                            ": " + extras.getNoExtras1() +
                            " x " + extras.getExtras1() +
                            " = " + (extras.getExtras1()).multiply(new BigDecimal(extras.getNoExtras1()));
                    tvExtras1.setText(temp);

                    LinearLayout llExtras1Plus = dialog.findViewById(R.id.llExtras1Plus);
                    llExtras1Plus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mpClick.setVolume(volClick, volClick);
                            mpClick.start();

                            // Counts stay between 0 and 10. Each change is written to Extras row
                            // Id 1, so refreshData reloads it after a restart.
                            int no = extras.getNoExtras1();
                            if (no < 10) {
                                extras.setNoExtras1(++no);

                                try {
                                    Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                                    ContentValues cv = new ContentValues();
                                    cv.put("NoExtras1", no);
                                    Taximeter.database.update("Extras", cv, "Id = 1", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String temp = extras.getNameExtras1() +
                                        ": " + extras.getNoExtras1() +
                                        " x " + extras.getExtras1() +
                                        " = " + (extras.getExtras1()).multiply(new BigDecimal(extras.getNoExtras1()));
                                tvExtras1.setText(temp);

                                // This updates the display at once; the next refresh pass rebuilds
                                // priceGlobal from zero and adds extras.getPrice(), so this value
                                // lasts only until then.
                                priceGlobal = priceGlobal.add(extras.getExtras1());
                                // Truncates to cents: 12.347 becomes 12.34, never rounded up.
                                priceGlobal = priceGlobal.setScale(2, RoundingMode.DOWN);
                                tvPriceMeter.setText(priceGlobal.toString());
                            }
                        }
                    });

                    LinearLayout llExtras1Minus = dialog.findViewById(R.id.llExtras1Minus);
                    llExtras1Minus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mpClick.setVolume(volClick, volClick);
                            mpClick.start();

                            int no = extras.getNoExtras1();
                            // A count already at 0 is left alone, so the price never drops below
                            // what was added.
                            if (no > 0) {
                                extras.setNoExtras1(--no);

                                try {
                                    Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                                    ContentValues cv = new ContentValues();
                                    cv.put("NoExtras1", no);
                                    Taximeter.database.update("Extras", cv, "Id = 1", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String temp = extras.getNameExtras1() +
                                        ": " + extras.getNoExtras1() +
                                        " x " + extras.getExtras1() +
                                        " = " + (extras.getExtras1()).multiply(new BigDecimal(extras.getNoExtras1()));
                                tvExtras1.setText(temp);

                                priceGlobal = priceGlobal.subtract(extras.getExtras1());
                                priceGlobal = priceGlobal.setScale(2, RoundingMode.DOWN);
                                tvPriceMeter.setText(priceGlobal.toString());
                            }
                        }
                    });


                    // Extras2
                    final TextView tvExtras2 = dialog.findViewById(R.id.tvExtras2);
                    // Slots 2 to 4 repeat slot 1: each has its own NoExtrasN column, the 0 to 10
                    // range, and an immediate price update.
                    temp = extras.getNameExtras2() +
                            ": " + extras.getNoExtras2() +
                            " x " + extras.getExtras2() +
                            " = " + (extras.getExtras2()).multiply(new BigDecimal(extras.getNoExtras2()));
                    tvExtras2.setText(temp);

                    LinearLayout llExtras2Plus = dialog.findViewById(R.id.llExtras2Plus);
                    llExtras2Plus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mpClick.setVolume(volClick, volClick);
                            mpClick.start();

                            int no = extras.getNoExtras2();
                            // Same cap of 10 as slot 1, written to NoExtras2.
                            if (no < 10) {
                                extras.setNoExtras2(++no);

                                try {
                                    Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                                    ContentValues cv = new ContentValues();
                                    cv.put("NoExtras2", no);
                                    Taximeter.database.update("Extras", cv, "Id = 1", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String temp = extras.getNameExtras2() +
                                        ": " + extras.getNoExtras2() +
                                        " x " + extras.getExtras2() +
                                        " = " + (extras.getExtras2()).multiply(new BigDecimal(extras.getNoExtras2()));
                                tvExtras2.setText(temp);

                                priceGlobal = priceGlobal.add(extras.getExtras2());
                                priceGlobal = priceGlobal.setScale(2, RoundingMode.DOWN);
                                tvPriceMeter.setText(priceGlobal.toString());
                            }
                        }
                    });

                    LinearLayout llExtras2Minus = dialog.findViewById(R.id.llExtras2Minus);
                    llExtras2Minus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mpClick.setVolume(volClick, volClick);
                            mpClick.start();

                            int no = extras.getNoExtras2();
                            // Same floor of 0 as slot 1, written to NoExtras2.
                            if (no > 0) {
                                extras.setNoExtras2(--no);

                                try {
                                    Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                                    ContentValues cv = new ContentValues();
                                    cv.put("NoExtras2", no);
                                    Taximeter.database.update("Extras", cv, "Id = 1", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String temp = extras.getNameExtras2() +
                                        ": " + extras.getNoExtras2() +
                                        " x " + extras.getExtras2() +
                                        " = " + (extras.getExtras2()).multiply(new BigDecimal(extras.getNoExtras2()));
                                tvExtras2.setText(temp);

                                priceGlobal = priceGlobal.subtract(extras.getExtras2());
                                priceGlobal = priceGlobal.setScale(2, RoundingMode.DOWN);
                                tvPriceMeter.setText(priceGlobal.toString());
                            }
                        }
                    });


                    // Extras3
                    final TextView tvExtras3 = dialog.findViewById(R.id.tvExtras3);
                    temp = extras.getNameExtras3() +
                            ": " + extras.getNoExtras3() +
                            " x " + extras.getExtras3() +
                            " = " + (extras.getExtras3()).multiply(new BigDecimal(extras.getNoExtras3()));
                    tvExtras3.setText(temp);

                    LinearLayout llExtras3Plus = dialog.findViewById(R.id.llExtras3Plus);
                    llExtras3Plus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mpClick.setVolume(volClick, volClick);
                            mpClick.start();

                            int no = extras.getNoExtras3();
                            // Same cap of 10, written to NoExtras3.
                            if (no < 10) {
                                extras.setNoExtras3(++no);

                                try {
                                    Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                                    ContentValues cv = new ContentValues();
                                    cv.put("NoExtras3", no);
                                    Taximeter.database.update("Extras", cv, "Id = 1", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String temp = extras.getNameExtras3() +
                                        ": " + extras.getNoExtras3() +
                                        " x " + extras.getExtras3() +
                                        " = " + (extras.getExtras3()).multiply(new BigDecimal(extras.getNoExtras3()));
                                tvExtras3.setText(temp);

                                priceGlobal = priceGlobal.add(extras.getExtras3());
                                priceGlobal = priceGlobal.setScale(2, RoundingMode.DOWN);
                                tvPriceMeter.setText(priceGlobal.toString());
                            }
                        }
                    });

                    LinearLayout llExtras3Minus = dialog.findViewById(R.id.llExtras3Minus);
                    llExtras3Minus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mpClick.setVolume(volClick, volClick);
                            mpClick.start();

                            int no = extras.getNoExtras3();
                            // Same floor of 0, written to NoExtras3.
                            if (no > 0) {
                                extras.setNoExtras3(--no);

                                try {
                                    Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                                    ContentValues cv = new ContentValues();
                                    cv.put("NoExtras3", no);
                                    Taximeter.database.update("Extras", cv, "Id = 1", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String temp = extras.getNameExtras3() +
                                        ": " + extras.getNoExtras3() +
                                        " x " + extras.getExtras3() +
                                        " = " + (extras.getExtras3()).multiply(new BigDecimal(extras.getNoExtras3()));
                                tvExtras3.setText(temp);

                                priceGlobal = priceGlobal.subtract(extras.getExtras3());
                                priceGlobal = priceGlobal.setScale(2, RoundingMode.DOWN);
                                tvPriceMeter.setText(priceGlobal.toString());
                            }
                        }
                    });


                    // Extras4
                    final TextView tvExtras4 = dialog.findViewById(R.id.tvExtras4);
                    temp = extras.getNameExtras4() +
                            ": " + extras.getNoExtras4() +
                            " x " + extras.getExtras4() +
                            " = " + (extras.getExtras4()).multiply(new BigDecimal(extras.getNoExtras4()));
                    tvExtras4.setText(temp);

                    LinearLayout llExtras4Plus = dialog.findViewById(R.id.llExtras4Plus);
                    llExtras4Plus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mpClick.setVolume(volClick, volClick);
                            mpClick.start();

                            int no = extras.getNoExtras4();
                            // Same cap of 10, written to NoExtras4.
                            if (no < 10) {
                                extras.setNoExtras4(++no);

                                try {
                                    Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                                    ContentValues cv = new ContentValues();
                                    cv.put("NoExtras4", no);
                                    Taximeter.database.update("Extras", cv, "Id = 1", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String temp = extras.getNameExtras4() +
                                        ": " + extras.getNoExtras4() +
                                        " x " + extras.getExtras4() +
                                        " = " + (extras.getExtras4()).multiply(new BigDecimal(extras.getNoExtras4()));
                                tvExtras4.setText(temp);

                                priceGlobal = priceGlobal.add(extras.getExtras4());
                                priceGlobal = priceGlobal.setScale(2, RoundingMode.DOWN);
                                tvPriceMeter.setText(priceGlobal.toString());
                            }
                        }
                    });

                    LinearLayout llExtras4Minus = dialog.findViewById(R.id.llExtras4Minus);
                    llExtras4Minus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mpClick.setVolume(volClick, volClick);
                            mpClick.start();

                            int no = extras.getNoExtras4();
                            // Same floor of 0, written to NoExtras4.
                            if (no > 0) {
                                extras.setNoExtras4(--no);

                                try {
                                    Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                                    ContentValues cv = new ContentValues();
                                    cv.put("NoExtras4", no);
                                    Taximeter.database.update("Extras", cv, "Id = 1", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String temp = extras.getNameExtras4() +
                                        ": " + extras.getNoExtras4() +
                                        " x " + extras.getExtras4() +
                                        " = " + (extras.getExtras4()).multiply(new BigDecimal(extras.getNoExtras4()));
                                tvExtras4.setText(temp);

                                priceGlobal = priceGlobal.subtract(extras.getExtras4());
                                priceGlobal = priceGlobal.setScale(2, RoundingMode.DOWN);
                                tvPriceMeter.setText(priceGlobal.toString());
                            }
                        }
                    });

                    dialog.show();
                }
            }
        });


        tvTaximeterStart = findViewById(R.id.tvTaximeterStart);
        tvTaximeterStart.setText(R.string.stringMsg017);
        // One button with three roles: no ride starts one after confirmation, a paused ride
        // resumes, and a running ride pauses.
        tvTaximeterStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                // Re-reads the newest Driving row first, so taximeterStarted matches the database
                // before the branch is chosen.
                checkLastRowDriving();

                if (!Taximeter.taximeterStarted) {
                    // Inflate the dialog.xml.
                    final Dialog alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setContentView(R.layout.dialog);

                    TextView dialogMsg = alert.findViewById(R.id.tvDlgMsg);
                    dialogMsg.setText(getResources().getString(R.string.stringMsg003));

                    // "Yes" button.
                    Button btnYes = alert.findViewById(R.id.btnDlgYes);
                    btnYes.setText(getResources().getString(R.string.stringMsg005));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mpClick.setVolume(volClick, volClick);
                            mpClick.start();

                            Bundle params = new Bundle();
                            params.putString("MainActivity", "Start driving");
                            if (firebaseAnalytics != null) {
                                firebaseAnalytics.logEvent("a_Start_driving", params);
                            }

                            tvTaximeterStart.setBackgroundResource(R.drawable.rounded_button_orange);
                            tvTaximeterStart.setText(R.string.stringMsg141);
                            tvTaximeterStop.setBackgroundResource(R.drawable.rounded_button_red);
                            ivTaximeterStatus.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.taximeterStatusGrey),
                                    PorterDuff.Mode.SRC_IN);

                            // Reset the values for a new driving.
                            priceGlobal = BigDecimal.ZERO;
                            // Totals and the point list restart at zero; noOfPolyLine back to 0
                            // makes the next extension place the start marker again.
                            distanceGlobal = 0.0;
                            waitingTimeGlobal = 0L;
                            timeGlobal = 0L;
                            taximeterArrayDistTemp.clear();
                            noOfPolyLine = 0;

                            Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();

                            // The tariff's fixed prices are copied into Taximeter statics. The
                            // refresh uses these copies, while per-point driving and waiting
                            // prices come from each location row.
                            Taximeter.startPrice = activeTariff.getStart();
                            Taximeter.FirstKmEnabled = activeTariff.getFirstKmEnabled();
                            Taximeter.FirstKmPrice = activeTariff.getFirstKmPrice();
                            Taximeter.MinPriceEnabled = activeTariff.getMinPriceEnabled();
                            Taximeter.MinPrice = activeTariff.getMinPrice();
                            taximeterStartDate = (new Date()).getTime();

                            ContentValues cv = new ContentValues();
                            cv.put("StartDate", taximeterStartDate);
                            // Money is stored as whole cents: a start price of 2.50 becomes 250.
                            // longValue drops any fraction below a cent.
                            cv.put("StartPrice", Taximeter.startPrice.multiply(new BigDecimal(100)).longValue());
                            cv.put("CrossoverSpeed", crossoverSpeed);
                            cv.put("FirstKmEnabled", activeTariff.getFirstKmEnabled());
                            cv.put("FirstKmPrice", activeTariff.getFirstKmPrice().multiply(new BigDecimal(100)).longValue());
                            cv.put("MinPriceEnabled", activeTariff.getMinPriceEnabled());
                            cv.put("MinPrice", activeTariff.getMinPrice().multiply(new BigDecimal(100)).longValue());
                            // The new row has no EndDate. checkLastRowDriving treats that as a
                            // ride in progress, and addDriving later fills the row with the
                            // highest rowid.
                            Taximeter.database.insert("Driving", null, cv);

                            //reset the myPolylineOptionsInstance
                            myPolylineOptionsInstance = new PolylineOptions()
                                    .color(routeLineColor)
                                    .width(routeLineSize);
                            // Round caps and joints make the first segment's ends and bends
                            // smooth.
                            myPolylineOptionsInstance.endCap(new RoundCap());
                            myPolylineOptionsInstance.startCap(new RoundCap());
                            myPolylineOptionsInstance.jointType(JointType.ROUND);

                            myPolylineOptionsInstanceBlackLine = new PolylineOptions()
                                    .color(Color.argb(255, 0, 0, 0))
                                    .width(routeLineSizeBlack);
                            myPolylineOptionsInstanceBlackLine.startCap(new RoundCap());
                            myPolylineOptionsInstanceBlackLine.endCap(new RoundCap());
                            myPolylineOptionsInstanceBlackLine.jointType(JointType.ROUND);
                            // All options default to zIndex 0, so the outline goes to -1 and is
                            // drawn beneath.
                            myPolylineOptionsInstanceBlackLine.zIndex(myPolylineOptionsInstance.getZIndex() - 1);


                            // Speed is left alone; it follows broadcasts, not the fare.
                            updateDisplayTextWithoutSpeed(
                                    df.format(0),
                                    dfSpeedAndDistance.format(0),
                                    "0:00",
                                    "0:00");

                            taximeterPaused = false;
                            RelativeLayout rlPause = findViewById(R.id.rlPause);
                            rlPause.setVisibility(View.INVISIBLE);


                            //Check if the location table for the current month and year exists.
                            if (!Taximeter.checkIfExistLocationTable(new Date(taximeterStartDate))) {
                                //Create the Location table.
                                Taximeter.createLocationTable(new Date(taximeterStartDate));
                            } else {
                                // Location rows live in one table per month, named "Locations"
                                // plus "_MM_yyyy" of the ride's start.
                                String dateTemp = new SimpleDateFormat("_MM_yyyy", Locale.US).
                                        format(taximeterStartDate);
                                Taximeter.locationTableName = "Locations" + dateTemp;
                            }

                            // Set only after the Driving row and location table are ready, because
                            // the refresh and the receiver key off this flag.
                            Taximeter.taximeterStarted = true;

                            // Create and start the refresh timer.
                            createTimer(1000, refreshTime);

                            alert.dismiss();
                        }
                    });

                    // "No" button.
                    Button btnNo = alert.findViewById(R.id.btnDlgNo);
                    btnNo.setText(getResources().getString(R.string.stringMsg006));
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mpClick.setVolume(volClick, volClick);
                            mpClick.start();

                            alert.dismiss();
                        }
                    });

                    alert.show();
                } else if (taximeterPaused) {

                    // Resuming starts a new segment in the route colour from the last point of the
                    // paused one, so the line stays joined.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                            MainActivity.this).edit();

                    taximeterPaused = false;

                    LatLng startPointOld = null;

                    // Resume the route from the end point of the last polyline.
                    if (!myPolylineOptionsInstance.getPoints().isEmpty()) {
                        startPointOld = myPolylineOptionsInstance.getPoints().get(myPolylineOptionsInstance.getPoints().size() - 1);
                    }

                    //reset the myPolylineOptionsInstance
                    myPolylineOptionsInstance = new PolylineOptions()
                            .color(routeLineColor)
                            .width(routeLineSize);

                    if (startPointOld != null) {
                        myPolylineOptionsInstance.add(startPointOld);
                    }

                    // Square caps end the segment exactly at its points, where the round caps of a
                    // new ride extend past them.
                    myPolylineOptionsInstance.startCap(new SquareCap());
                    myPolylineOptionsInstance.endCap(new SquareCap());
                    myPolylineOptionsInstance.jointType(JointType.ROUND);

                    RelativeLayout rlPause = findViewById(R.id.rlPause);
                    rlPause.setVisibility(View.INVISIBLE);

                    tvTaximeterStart.setBackgroundResource(R.drawable.rounded_button_orange);
                    tvTaximeterStart.setText(R.string.stringMsg141);
                    tvTaximeterStop.setBackgroundResource(R.drawable.rounded_button_red);

                    // Persisted, so a restart resumes in the same state.
                    editor.putBoolean("taximeter_paused", false);
                    editor.apply(); // Commit the edits!

                } else {

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                            MainActivity.this).edit();

                    taximeterPaused = true;

                    // Pause uses red unless the route is red or orange, then blue; the same rule
                    // as pauseLineColor in onResume.
                    int newColor;
                    if ((routeLineColor != getResources().getColor(R.color.fontColorRed)) &&
                            (routeLineColor != getResources().getColor(R.color.fontColorOrange))) {
                        newColor = getResources().getColor(R.color.fontColorRed);
                    } else {
                        newColor = getResources().getColor(R.color.fontColorBlue);
                    }

                    LatLng startPointOld = null;

                    // Continue the paused route from the end point of the last polyline.
                    if (!myPolylineOptionsInstance.getPoints().isEmpty()) {
                        startPointOld = myPolylineOptionsInstance.getPoints().get(myPolylineOptionsInstance.getPoints().size() - 1);
                    }

                    //reset the myPolylineOptionsInstance
                    myPolylineOptionsInstance = new PolylineOptions()
                            .color(newColor)
                            .width(routeLineSize);
                    if (startPointOld != null) {
                        myPolylineOptionsInstance.add(startPointOld);
                    }
                    myPolylineOptionsInstance.startCap(new SquareCap());
                    myPolylineOptionsInstance.endCap(new SquareCap());
                    myPolylineOptionsInstance.jointType(JointType.ROUND);

                    RelativeLayout rlPause = findViewById(R.id.rlPause);
                    rlPause.setVisibility(View.VISIBLE);

                    tvTaximeterStart.setBackgroundResource(R.drawable.rounded_button_orange);
                    tvTaximeterStart.setText(R.string.stringMsg152);
                    tvTaximeterStop.setBackgroundResource(R.drawable.rounded_button_red);

                    editor.putBoolean("taximeter_paused", true);
                    editor.apply(); // Commit the edits!
                }
            }
        });

        tvTaximeterStop = findViewById(R.id.tvTaximeterStop);
        tvTaximeterStop.setText(R.string.stringMsg130);
        // Stop only works while a ride runs; otherwise a toast explains there is nothing to stop.
        tvTaximeterStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                if (Taximeter.taximeterStarted) {
                    // Passes lastTimeCalculateValues, the cut-off of the last calculation, or now
                    // when Stop comes before the first one.
                    FinishDriving finishDriving = new FinishDriving(MainActivity.this, lastTimeCalculateValues != null ? lastTimeCalculateValues : System.currentTimeMillis());
                    finishDriving.execute();
                } else {
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.stringMsg009),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        });


        tvTariffChange = findViewById(R.id.tvTariff);
        // Opens a dialog showing the active tariff. Picking another in the spinner previews its
        // values, and confirming makes it active and turns automatic switching off.
        tvTariffChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                final Dialog alert = new Dialog(MainActivity.this);
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.setContentView(R.layout.dialog_tariff_change);

                final TextView tvTariffDriving = alert.findViewById(R.id.tvTariffDriving);
                tvTariffDriving.setText(df.format(activeTariff.getDriving()));

                final TextView tvTariffWaiting = alert.findViewById(R.id.tvTariffWaiting);
                tvTariffWaiting.setText(df.format(activeTariff.getWaiting()));

                final TextView tvTariffStart = alert.findViewById(R.id.tvTariffStart);
                tvTariffStart.setText(df.format(activeTariff.getStart()));

                final TextView tvFirstKmValue = alert.findViewById(R.id.tvFirstKmValue);
                tvFirstKmValue.setText(df.format(activeTariff.getFirstKmPrice()));

                final TextView tvMinPriceValue = alert.findViewById(R.id.tvMinPriceValue);
                tvMinPriceValue.setText(df.format(activeTariff.getMinPrice()));

                TextView tvFirstKm = alert.findViewById(R.id.tvFirstKm);
                if (units.equals("km")) {
                    tvFirstKm.setText(getText(R.string.switch_first_km));
                } else {
                    tvFirstKm.setText(getText(R.string.switch_first_mi));
                }

                // Set checkbox icon.
                final ImageView ivFirstKmEnabled = alert.findViewById(R.id.ivFirstKmEnabled);
                // Flag 1 shows a tick, anything else a cross.
                if (activeTariff.getFirstKmEnabled() == 1) {
                    ivFirstKmEnabled.setImageResource(R.drawable.ic_baseline_check_circle_24);
                } else {
                    ivFirstKmEnabled.setImageResource(R.drawable.ic_baseline_cancel_24);
                }
                // If not subscribed, set the switch as grey.
                if (!subscribed) {
                    ivFirstKmEnabled.setColorFilter(ContextCompat.getColor(MainActivity.this,
                            R.color.grey), PorterDuff.Mode.SRC_IN);
                }

                // Set the checkbox icon.
                final ImageView ivMinPriceEnabled = alert.findViewById(R.id.ivMinPriceEnabled);
                if (activeTariff.getMinPriceEnabled() == 1) {
                    ivMinPriceEnabled.setImageResource(R.drawable.ic_baseline_check_circle_24);
                } else {
                    ivMinPriceEnabled.setImageResource(R.drawable.ic_baseline_cancel_24);
                }
                // If not subscribed, set the switch as grey.
                if (!subscribed) {
                    ivMinPriceEnabled.setColorFilter(ContextCompat.getColor(MainActivity.this,
                            R.color.grey), PorterDuff.Mode.SRC_IN);
                }


                //Get the tariffs in a List of Strings.
                List<String> tariffsNamesArray = new ArrayList<>();
                // Names follow tariffsArray order, so a spinner position is also an index into
                // that list.
                for (int i = 0; i < tariffsArray.size(); i++) {
                    tariffsNamesArray.add(tariffsArray.get(i).getName());
                }

                final Spinner spinnerTariffChoose = alert.findViewById(R.id.spinnerTariffChoose);
                ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(MainActivity.this,
                        android.R.layout.simple_spinner_item, tariffsNamesArray);
                adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerTariffChoose.setAdapter(adapterSpinner);
                spinnerTariffChoose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long l) {
                        tvTariffDriving.setText(df.format(tariffsArray.get(position).getDriving()));
                        tvTariffWaiting.setText(df.format(tariffsArray.get(position).getWaiting()));
                        tvTariffStart.setText(df.format(tariffsArray.get(position).getStart()));
                        tvFirstKmValue.setText(df.format(tariffsArray.get(position).getFirstKmPrice()));
                        tvMinPriceValue.setText(df.format(tariffsArray.get(position).getMinPrice()));

                        // Set the chekbox icon.
                        if (tariffsArray.get(position).getFirstKmEnabled() == 1) {
                            ivFirstKmEnabled.setImageResource(R.drawable.ic_baseline_check_circle_24);
                        } else {
                            ivFirstKmEnabled.setImageResource(R.drawable.ic_baseline_cancel_24);
                        }

                        // Set the chekbox icon.
                        if (tariffsArray.get(position).getMinPriceEnabled() == 1) {
                            ivMinPriceEnabled.setImageResource(R.drawable.ic_baseline_check_circle_24);
                        } else {
                            ivMinPriceEnabled.setImageResource(R.drawable.ic_baseline_cancel_24);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Empty
                    }
                });
                spinnerTariffChoose.setSelection(activeTariff.getId());

                // "Yes" button.
                Button btnYes = alert.findViewById(R.id.btnDlgYes);
                btnYes.setText(getResources().getString(R.string.stringMsg010));
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();

                        // The selection is read as a position in tariffsArray.
                        Tariffs selectedTariff = tariffsArray.get(spinnerTariffChoose.getSelectedItemPosition());
                        // Choosing the tariff that is already active writes nothing and leaves
                        // automatic switching unchanged.
                        if (activeTariff.getId() != selectedTariff.getId()) {
                            // Save the active tariff to the preferences.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

                            // After manual tariff change, is_tariff_change_automatic is set to false.
                            isTariffChangeAutomatic = false;
                            editor.putBoolean("is_tariff_change_automatic", isTariffChangeAutomatic);

                            activeTariff = selectedTariff;
                            editor.putInt("active_tariff_id", activeTariff.getId());
                            editor.apply(); // Commit the edits!

                            // Kept in step with activeTariff so the next refreshData resolves the
                            // same tariff.
                            activeTariffId = activeTariff.getId();
                            tvTariffChange.setText(activeTariff.getName());
                        }

                        alert.dismiss();
                    }
                });

                // "No" button.
                Button btnNo = alert.findViewById(R.id.btnDlgNo);
                btnNo.setText(getResources().getString(R.string.stringMsg011));
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();
                        alert.dismiss();
                    }
                });

                alert.show();
            }
        });

        // Both progress indicators start hidden; each task recolours progressbar_main for its own
        // look.
        progressbar_main = findViewById(R.id.progressbar_main);
        pbRefreshValues = findViewById(R.id.pbRefreshValues);

        // Progress border.
        LinearLayout llProgressBar = findViewById(R.id.llProgressBar);
        // Default overlay look: primary background, hidden, brought above the map and meters.
        llProgressBar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        llProgressBar.setVisibility(View.INVISIBLE);
        llProgressBar.bringToFront();

        // Progress text.
        TextView tvProgressBar = findViewById(R.id.tvProgressBar);
        tvProgressBar.setText(getResources().getString(R.string.stringMsg035));

        TextView tvProgress = findViewById(R.id.tvProgress);
        tvProgress.setText("");
        tvProgress.setVisibility(View.GONE);


        int color = ContextCompat.getColor(this, R.color.colorPrimary);
        progressbar_main.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTint(progressbar_main.getIndeterminateDrawable(),
                ContextCompat.getColor(this, R.color.colorPrimary));
        progressbar_main.setBackgroundResource(R.drawable.progress_circles_white);
        progressbar_main.setVisibility(View.GONE);

        pbRefreshValues.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTint(pbRefreshValues.getIndeterminateDrawable(),
                ContextCompat.getColor(this, R.color.white));
        pbRefreshValues.setVisibility(View.GONE);


        // Let the window receive touch events.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);


        updateDisplayText(
                df.format(0),
                dfSpeedAndDistance.format(0),
                dfSpeedAndDistance.format(0),
                "0:00",
                "0:00");


        // The floating widget needs the overlay permission, so it is requested only when the
        // widget is on.
        if (Taximeter.showWidget) {
            askForSystemOverlayPermission();
        }
    }


    /**
     * Restores ride state from the newest Driving row. An unfinished row, with StartDate above 0
     * and EndDate 0, sets the ride as started and reloads its prices from cents; anything else, or
     * any failure, resets them all to zero.
     */
    private void checkLastRowDriving() {
        Taximeter.database = ((Taximeter) this.getApplication()).dbhelper.getWritableDatabase();
        // ORDER BY Id DESC LIMIT 1 returns at most one row, so moveToLast lands on the newest ride
        // and is false for an empty table.
        Cursor cursor = Taximeter.database.rawQuery("SELECT * FROM Driving ORDER BY [Id] DESC LIMIT 1", null);
        boolean isTabellaVuota = cursor.moveToLast();
        try {
            if (isTabellaVuota)
            {
                long _startDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
                long _endDate = cursor.getLong(cursor.getColumnIndex("EndDate"));
                if(_startDate > 0 && _endDate == 0)
                {
                    Taximeter.taximeterStarted = true;
                    taximeterStartDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
                    // The location table follows from the start month, the same name the start
                    // button built.
                    Taximeter.locationTableName = "Locations" + new SimpleDateFormat("_MM_yyyy", Locale.US).format(taximeterStartDate);
                    // Cents back to money with two decimals: 250 becomes 2.50.
                    Taximeter.startPrice = new BigDecimal(cursor.getLong(cursor.getColumnIndex("StartPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                    Taximeter.FirstKmEnabled = cursor.getInt(cursor.getColumnIndex("FirstKmEnabled"));
                    Taximeter.FirstKmPrice = new BigDecimal(cursor.getLong(cursor.getColumnIndex("FirstKmPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                    Taximeter.MinPriceEnabled = cursor.getInt(cursor.getColumnIndex("MinPriceEnabled"));
                    Taximeter.MinPrice = new BigDecimal(cursor.getLong(cursor.getColumnIndex("MinPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                }
                else
                {
                    Taximeter.taximeterStarted = false;
                    Taximeter.startPrice = BigDecimal.ZERO;
                    Taximeter.FirstKmEnabled = 0;
                    Taximeter.FirstKmPrice = BigDecimal.ZERO;
                    Taximeter.MinPriceEnabled = 0;
                    Taximeter.MinPrice = BigDecimal.ZERO;
                    Taximeter.locationTableName = null;
                }
            }
            else
            {
                Taximeter.taximeterStarted = false;
                Taximeter.startPrice = BigDecimal.ZERO;
                Taximeter.FirstKmEnabled = 0;
                Taximeter.FirstKmPrice = BigDecimal.ZERO;
                Taximeter.MinPriceEnabled = 0;
                Taximeter.MinPrice = BigDecimal.ZERO;
                Taximeter.locationTableName = null;
            }
        }
        catch (Exception e)
        {
            Taximeter.taximeterStarted = false;
            Taximeter.startPrice = BigDecimal.ZERO;
            Taximeter.FirstKmEnabled = 0;
            Taximeter.FirstKmPrice = BigDecimal.ZERO;
            Taximeter.MinPriceEnabled = 0;
            Taximeter.MinPrice = BigDecimal.ZERO;
            Taximeter.locationTableName = null;
            e.printStackTrace();
        }
        // Closed after the try, so it runs after the reset in the catch too.
        cursor.close();
    }

    /**
     * Returns true only when the permission is already held. Otherwise the request is sent and
     * false returned; the answer arrives in onRequestPermissionsResult with requestCode.
     */
    public boolean checkAndRequestPermissionWriteExternalStorage(int requestCode) {
        boolean res = true;
        if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            res = false;
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        return res;
    }

    /**
     * Reads the SQLite header field at byte offset 60, a 4-byte big-endian user version, which is
     * ByteBuffer's default order. Bytes 00 00 00 05 give version 5.
     */
    private static int getDbVersionFromFile(File file) throws Exception {
        try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
            reader.seek(60);
            byte[] bytesRead = new byte[4];
            reader.read(bytesRead, 0, 4);
            ByteBuffer wrapped = ByteBuffer.wrap(bytesRead);
            return wrapped.getInt();
        }
    }

    /**
     * Every case follows one pattern: granted moves on, denied with a rationale shows an
     * informative dialog, and denied without one offers the app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean show_permission_dialog;
        final Dialog alert;
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION:
                // Read after the answer; at this point false means the user chose not to be asked
                // again, since a request was just made.
                show_permission_dialog = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With the service already bound, updates start directly; otherwise binding
                    // leads to onServiceConnected, which starts them.
                    if (mService != null)
                        mService.requestLocationUpdates();
                    else
                        bindService(new Intent(MainActivity.this, LocationUpdatesService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
                    if (mMap != null) {
                        // setMyLocationEnabled needs a location permission, so it is re-checked
                        // and the method returns early when neither is held.
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            return;
                        mMap.setMyLocationEnabled(true);
                    }
                }
                else if (show_permission_dialog)
                {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setCancelable(false);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = alert.findViewById(R.id.tvDlgMsg);
                    btnYes.setText(getResources().getString(R.string.stringMsg010));
                    tvMsg.setText(getResources().getString(R.string.stringMsg067));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    // Only the OK button is shown, so the dialog just informs.
                    btnNo.setVisibility(View.GONE);
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                            MainActivity.this.finish();
                        }
                    });
                    alert.show();
                }
                else
                {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setCancelable(false);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = alert.findViewById(R.id.tvDlgMsg);
                    tvMsg.setText(getResources().getString(R.string.stringMsg066));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens this app's details page in settings, where the permission can
                            // be granted by hand.
                            Intent it = new Intent();
                            it.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            it.addCategory(Intent.CATEGORY_DEFAULT);
                            it.setData(Uri.parse("package:" + getPackageName()));
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(it);
                            alert.dismiss();
                        }
                    });
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity.this.finish();
                            alert.dismiss();
                        }
                    });
                    alert.show();
                }
                break;
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_IMPORT:
                show_permission_dialog = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Granted import permission leads to the same confirmation and picker as the
                // menu's import entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = alert.findViewById(R.id.tvDlgMsg);
                    tvMsg.setText(getResources().getString(R.string.stringMsg179));
                    btnYes.setText(getResources().getString(R.string.stringMsg005));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] mimeTypes = {"application/zip"};
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/zip");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(intent, RESTORE_REQUEST_CODE);
                            alert.dismiss();
                        }
                    });
                    btnNo.setText(getResources().getString(R.string.stringMsg006));
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                }
                else if (show_permission_dialog)
                {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setCancelable(false);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = alert.findViewById(R.id.tvDlgMsg);
                    btnYes.setText(getResources().getString(R.string.stringMsg010));
                    tvMsg.setText(getResources().getString(R.string.stringMsg065));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    btnNo.setVisibility(View.GONE);
                    alert.show();
                }
                else
                {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setCancelable(false);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = alert.findViewById(R.id.tvDlgMsg);
                    tvMsg.setText(getResources().getString(R.string.stringMsg064));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent it = new Intent();
                            it.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            it.addCategory(Intent.CATEGORY_DEFAULT);
                            it.setData(Uri.parse("package:" + getPackageName()));
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(it);
                            alert.dismiss();
                        }
                    });
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                }
                break;
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_EXPORT:
                show_permission_dialog = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Granted export permission opens the save picker at once with the suggested file
                // name.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String timestamp = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(Calendar.getInstance().getTime());
                    String[] mimeTypes = {"application/zip"};
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/zip");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    intent.putExtra(Intent.EXTRA_TITLE, "backup_taximeter_" + timestamp + ".zip");
                    startActivityForResult(intent, BACKUP_REQUEST_CODE);
                }
                else if (show_permission_dialog)
                {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setCancelable(false);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = alert.findViewById(R.id.tvDlgMsg);
                    btnYes.setText(getResources().getString(R.string.stringMsg010));
                    tvMsg.setText(getResources().getString(R.string.stringMsg065));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    btnNo.setVisibility(View.GONE);
                    alert.show();
                }
                else
                {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setCancelable(false);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = alert.findViewById(R.id.tvDlgMsg);
                    tvMsg.setText(getResources().getString(R.string.stringMsg064));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent it = new Intent();
                            it.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            it.addCategory(Intent.CATEGORY_DEFAULT);
                            it.setData(Uri.parse("package:" + getPackageName()));
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(it);
                            alert.dismiss();
                        }
                    });
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                }
                break;
            case PERMISSION_REQUEST_EXTERNAL_STORAGE:
                show_permission_dialog = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Granted general storage permission shows the import and export choice again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplication(), getResources().getString(R.string.stringMsg059), Toast.LENGTH_LONG).show();
                    final Dialog alert1 = new Dialog(MainActivity.this);
                    alert1.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    alert1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert1.setContentView(R.layout.dialog_imp_exp);
                    LinearLayout llImp = (LinearLayout) alert1.findViewById(R.id.llImport);
                    LinearLayout llExp = (LinearLayout) alert1.findViewById(R.id.llExport);
                    llImp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] mimeTypes = {"application/zip"};
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/zip");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(intent, RESTORE_REQUEST_CODE);
                            alert1.dismiss();
                        }
                    });
                    llExp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String timestamp = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(Calendar.getInstance().getTime());
                            String[] mimeTypes = {"application/zip"};
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/zip");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                            intent.putExtra(Intent.EXTRA_TITLE, "backup_taximeter_" + timestamp + ".zip");
                            startActivityForResult(intent, BACKUP_REQUEST_CODE);
                            alert1.dismiss();
                        }
                    });
                    alert1.show();
                }
                else if (show_permission_dialog)
                {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setCancelable(false);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = alert.findViewById(R.id.tvDlgMsg);
                    btnYes.setText(getResources().getString(R.string.stringMsg010));
                    tvMsg.setText(getResources().getString(R.string.stringMsg065));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    btnNo.setVisibility(View.GONE);
                    alert.show();
                }
                else
                {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setCancelable(false);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = alert.findViewById(R.id.tvDlgMsg);
                    tvMsg.setText(getResources().getString(R.string.stringMsg064));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent it = new Intent();
                            it.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            it.addCategory(Intent.CATEGORY_DEFAULT);
                            it.setData(Uri.parse("package:" + getPackageName()));
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(it);
                            alert.dismiss();
                        }
                    });
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                }
                break;
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_PDF:
                show_permission_dialog = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // The PDF case needs no follow-up after a grant; only denials show a dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted: nothing more to do here
                } else if (show_permission_dialog) {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setCancelable(false);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = alert.findViewById(R.id.tvDlgMsg);
                    btnYes.setText(getResources().getString(R.string.stringMsg010));
                    tvMsg.setText(getResources().getString(R.string.stringMsg069));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    btnNo.setVisibility(View.GONE);
                    alert.show();
                }
                else
                {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setCancelable(false);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = alert.findViewById(R.id.tvDlgMsg);
                    tvMsg.setText(getResources().getString(R.string.stringMsg068));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent it = new Intent();
                            it.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            it.addCategory(Intent.CATEGORY_DEFAULT);
                            it.setData(Uri.parse("package:" + getPackageName()));
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(it);
                            alert.dismiss();
                        }
                    });
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                }
                break;
        }
    }

    /**
     * Logs names and addresses at verbose level; it changes nothing else.
     */
    private void ListPairedDevices() {
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  " + mDevice.getAddress());
            }
        }
    }

    /**
     * A failure to close is only logged; callers go on either way.
     */
    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            nOpenSocket.close();
            Log.d(TAG, "SocketClosed");
        } catch (IOException ex) {
            Log.d(TAG, "CouldNotCloseSocket");
        }
    }

    /**
     * Writes one newline as a connection check and records an analytics event.
     */
    public void PrintConnected(OutputStream outputStream) {
        try {
            outputStream.write("\n".getBytes());

            Bundle bundle = new Bundle();
            bundle.putString("MainActivity", "Printer");
            firebaseAnalytics.logEvent("a_Printer_connected", bundle);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the thread started from onActivityResult. connect blocks until the printer answers
     * or fails, so it stays off the main thread, and results go through mHandler.
     */
    @Override
    public void run() {
        try {
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
            // Discovery is cancelled before connecting, as Android advises, because a running scan
            // slows the connection.
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothSocket.connect();

            // The UI is touched only on the main thread, so the outcome is posted as message 0 or
            // 1.
            mHandler.sendEmptyMessage(0);
        } catch (IOException eConnectException) {
            Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
            // The socket is still null when creating it failed.
            if (mBluetoothSocket != null) {
                closeSocket(mBluetoothSocket);
            }
            mHandler.sendEmptyMessage(1);
        }

    }

    @Override
    public void onActivityResult(int mRequestCode, int mResultCode, Intent mDataIntent) {
        super.onActivityResult(mRequestCode, mResultCode, mDataIntent);

        // Each request code started from this class is matched below; unknown codes are ignored.
        switch (mRequestCode) {
            case DRAW_OVER_OTHER_APP_PERMISSION: { // overlay permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Without the grant, the widget cannot show and the application shows its
                    // error toast.
                    if (!Settings.canDrawOverlays(this)) {
                        // You don't have permission
                        ((Taximeter) getApplication()).errorWidgetToast();
                    }
                }
                break;
            }
            case REQUEST_CONNECT_DEVICE: { // printer chosen in DeviceListActivity
                if (mResultCode == Activity.RESULT_OK) {
                    // DeviceListActivity returns the chosen printer address under "DeviceAddress".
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

                    // Touches stay blocked until mHandler clears the flag with the result.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    // Runs run() on a new thread for the blocking connect.
                    new Thread(this).start();

                }
                break;
            }

            case REQUEST_ENABLE_BT: { // Bluetooth enabled
                // Once Bluetooth is on, the device list opens directly without the menu.
                if (mResultCode == Activity.RESULT_OK) {
                    ListPairedDevices();
                    Intent connectIntent = new Intent(MainActivity.this, DeviceListActivity.class);
                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                }
                break;
            }

            case BACKUP_REQUEST_CODE: { // backup document created
                if (mResultCode == Activity.RESULT_OK && mDataIntent != null) {
                    Uri uriBackup = mDataIntent.getData();

                    // The URI is the empty document the picker just created.
                    new backupSettingsAndDb(this, uriBackup).execute();
                }

                break;
            }

            case RESTORE_REQUEST_CODE: { // backup document opened for restore
                if (mResultCode == Activity.RESULT_OK && mDataIntent != null) {
                    Uri uriRestore = mDataIntent.getData();
                    // onActivityResult runs before onResume, so setting importDB here makes that
                    // onResume skip its refresh while the restore runs; the restore clears it.
                    importDB = true;
                    new restoreSettingsAndDb(this, uriRestore).execute();
                }
                break;
            }
        }

    }

    /**
     * Runs before onCreate, so every resource this activity loads uses the chosen locale. The file
     * read is the default preferences file, named after the package.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences sharedPref = newBase.getSharedPreferences("com.eltevex.taximeter_preferences", Context.MODE_PRIVATE);
        String languagePrefs = sharedPref.getString("language", "en_US");

        // "pt_BR" splits into language "pt" and country "BR"; a value without exactly one
        // underscore falls back to the device locale.
        String[] split = languagePrefs.split("_");

        Locale newLocale;
        if (split.length == 2) {
            newLocale = new Locale(split[0], split[1]);
        } else {
            newLocale = Locale.getDefault();
        }

        super.attachBaseContext(ContextWrapper.wrap(newBase, newLocale));
    }

    //region Back button
    @Override
    public void onBackPressed() {

        // Back asks for confirmation instead of closing at once.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);

        TextView tvMsg = dialog.findViewById(R.id.tvDlgMsg);
        tvMsg.setText(getResources().getString(R.string.stringMsg058));

        Button btnYes = dialog.findViewById(R.id.btnDlgYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeWidget = true;

                // Started with the notification extra before finishing, the same as the menu's
                // exit.
                final Intent intent = new Intent(MainActivity.this, LocationUpdatesService.class);
                intent.putExtra("com.eltevex.taximeter.started_from_notification", true);

                startService(intent);

                dialog.dismiss();

                try {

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
        // The refresh stops while the screen is hidden; onResume or refreshData starts it again.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (taximeterReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws, so the failure is only
                // logged.
                unregisterReceiver(taximeterReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The widget service receives a snapshot of the current settings, ride start and extras,
        // since it runs apart from this activity.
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

    /**
     * Runs on the refresh Timer's thread. It re-reads every location row from the ride start to
     * now and rebuilds all totals from zero, then posts the display update to the main thread.
     */
    private void calculateValuesFromDb() {
        try {
            // A call made while a previous one is still running is skipped. The flag is cleared
            // inside the final UI runnable, after the display is updated, or when the pass fails.
            if (!loadingValues) {
                loadingValues = true;
                long startTimeMillis = System.currentTimeMillis();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pbRefreshValues.setVisibility(View.VISIBLE);
                    }
                });

                // Totals restart each pass, so the screen shows only what the current pass adds
                // up.
                priceGlobal = BigDecimal.valueOf(0);
                distanceGlobal = 0.0;

                waitingTimeGlobal = 0L;
                timeGlobal = 0L;

                // Calibration uses the absolute percent as a factor: -5 gives isPositive false and
                // factor 0.05, so a 100 m segment counts as 95 m. It applies only when subscribed.
                boolean isPositive = calibrate_percent >= 0;

                Double absoluteCalibratePercent = Math.abs(calibrate_percent / 100.0);

                Double tempKmMi;
                Double tempKmMiMultiplier;
                Double calibrate;

                // Metric uses 1000 m for the first-distance limit, 0.001 to turn metres into km
                // and 3.6 for m/s to km/h; otherwise 1609.34 m, 0.000621371 and 2.23694.
                if (units.equals("km")) {
                    tempKmMi = 1000.0;
                    tempKmMiMultiplier = 0.001;
                    calibrate = 3.6;
                } else {
                    tempKmMi = 1609.34;
                    tempKmMiMultiplier = 0.000621371;
                    calibrate = 2.23694;
                }

                ArrayList<Route> routeTemp = new ArrayList<>();

                // The cut-off is kept in the field, so a Stop in between finishes with this same
                // window.
                lastTimeCalculateValues = System.currentTimeMillis();

                //region SQL Queries
                if (Taximeter.database == null) {
                    ((Taximeter) getApplication()).dbhelper = SQLDBhelper.getInstance(getApplicationContext());
                    // Reopens the database if it was never opened in this process.
                    Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                }

                // The table name comes from the start button or checkLastRowDriving; rows are read
                // in insertion order, which the segment maths relies on.
                Cursor db = Taximeter.database.rawQuery("SELECT * FROM " + Taximeter.locationTableName +
                        " WHERE LocationDate >= " + taximeterStartDate +
                        " AND LocationDate <= " + lastTimeCalculateValues +
                        " ORDER BY Id ASC", null);

                final int rowCount = db.getCount();

                if (db.moveToFirst()) {
                    for (int row = 0; row < rowCount; row++) {
                        try {
                            //region Read database

                            int enabled = db.getInt(db.getColumnIndex("Enabled"));
                            long locationDate = db.getLong(db.getColumnIndex("LocationDate"));
                            double latitudeS = Double.parseDouble(db.getString(db.getColumnIndex("Latitude")));
                            double longitudeS = Double.parseDouble(db.getString(db.getColumnIndex("Longitude")));
                            LatLng latLng = new LatLng(latitudeS, longitudeS);
                            double speed = db.getDouble(db.getColumnIndex("Speed"));

                            // Per-point prices are stored in cents: 185 becomes 1.85.
                            BigDecimal drivingPrice = BigDecimal.valueOf(db.getLong(db.getColumnIndex("DrivingPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                            BigDecimal waitingPrice = BigDecimal.valueOf(db.getLong(db.getColumnIndex("WaitingPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);

                            //endregion

                            routeTemp.add(new Route(enabled, locationDate, latLng, speed, drivingPrice, waitingPrice));
                            // A row that fails to parse is not in routeTemp, so the segment joins
                            // its neighbours.
                            int i = routeTemp.size() - 1;

                            //region Calculations

                            if (i > 0) {

                                // Every segment adds to the total time, whether or not it is
                                // enabled.
                                Long time_diff = routeTemp.get(i).getLocationDate() - routeTemp.get(i - 1).getLocationDate();
                                timeGlobal += time_diff;

                                // Points with Enabled other than 1 add only time and no fare or
                                // distance.
                                if (routeTemp.get(i).getEnabled() == 1) {

                                    // Distance plus waiting. For example 30 s at a waiting price
                                    // of 0.50 per minute adds 0.25, and 200 m at 1.85 per km adds
                                    // 0.37.
                                    if (calculatingType.equals("distance+wait")) {
                                        Double distance = SphericalUtil.computeDistanceBetween(routeTemp.get(i - 1).getLokacija(), routeTemp.get(i).getLokacija());


                                        if (subscribed) {
                                            if (isPositive) {
                                                distance = distance + distance * absoluteCalibratePercent;
                                            } else {
                                                distance = distance - distance * absoluteCalibratePercent;
                                            }
                                        }

                                        // Stored speed is multiplied by the same factor as the
                                        // display, then compared with crossoverSpeed in the user's
                                        // units.
                                        if (Double.compare(routeTemp.get(i).getSpeed() * calibrate, crossoverSpeed) < 0) {

                                            waitingTimeGlobal += time_diff;
                                            BigDecimal price = BigDecimal.valueOf((time_diff / 1000.) / 60.);
                                            priceGlobal = priceGlobal.add(price.multiply(routeTemp.get(i).getWaitingPrice()));

                                        } else {

                                            distanceGlobal += distance;
                                            BigDecimal price = BigDecimal.valueOf(distance * tempKmMiMultiplier);

                                            // The check runs after the segment is added: at 950 m
                                            // in km mode the segment uses the first-km price, but
                                            // one that lifts the total to 1050 m is charged at the
                                            // normal price.
                                            if (subscribed && (Taximeter.FirstKmEnabled == 1) && (Double.compare(distanceGlobal, tempKmMi) < 0)) {
                                                priceGlobal = priceGlobal.add(price.multiply(Taximeter.FirstKmPrice));
                                            } else {
                                                priceGlobal = priceGlobal.add(price.multiply(routeTemp.get(i).getDrivingPrice()));
                                            }

                                        }


                                    } else {

                                        // Distance plus time charges every enabled segment for
                                        // both: 60 s at 0.30 per minute plus 500 m at 1.20 per km
                                        // adds 0.90.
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
                        // A pass that took 120 ms sleeps another 380 ms.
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
                // Shown in the user's units, for example 2340 m at 0.001 gives "2.34".
                final String distanceGlobal2dec = df.format(distanceGlobal * tempKmMiMultiplier);

                final String timeGlobalString = getTime(timeGlobal);
                final String waitingTimeGlobalString = getTime(waitingTimeGlobal);

                // Kept for later reads, with the cut-off time stored alongside.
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

                        // A redraw needs at least two points; with fewer the request is dropped.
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
            // A failed pass clears its flag and spinner too, so the next tick and a save go on.
            loadingValues = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pbRefreshValues.setVisibility(View.GONE);
                }
            });
        }

    }//end calculateValuesFromDb


    // ===== TAXIMETER LOGIC =====
    private class CalculateValuesTimer extends TimerTask {
        /**
         * Runs one refresh pass on the Timer's own thread.
         */
        @Override
        public void run() {
            calculateValuesFromDb();
        }
    }

    // Create and start timer
    private void createTimer(int delay, int intervalSeconds) {
        // A cancelled Timer cannot schedule again, so a new one is always built. The period is
        // intervalSeconds × 1000, for example 6 gives 6000 ms; the start button waits 1000 ms,
        // refreshData 0.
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
        // The query is asynchronous. Any active subscription sets subscribed; none, or an error,
        // clears it. Both paths then re-apply full screen, which depends on subscribed.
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
                changeFullScreen(fullScreen);
            }

            @Override
            public void onError(PurchasesError error) {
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
        // The refresh timer's thread would go on reading the database for this screen.
        if (timer != null) {
            timer.cancel();
        }
    }

    // Calculate fare from database
    private StatusValue calculateValuesFromDbFinish(Long date) {
        BigDecimal value = BigDecimal.ZERO;
        int sign;
        if (calibrate_percent >= 0) {
            sign = +1;
        } else {
            // Any value other than 1 means subtract, so 0 stands for a negative calibration.
            sign = 0;
        }

        Double percent_ = Math.abs((double) calibrate_percent / 100);
        Double distance = 0.0;
        Long durationStop = (long) 0;
        Long duration = (long) 0;

        double distFactor;
        double speedFactor;
        double distLimit;
        if (units.equals("km")) {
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
            for (int row = 0; row < size; row++) {
                try {
                    int en = c.getInt(c.getColumnIndex("Enabled"));
                    long d = c.getLong(c.getColumnIndex("LocationDate"));
                    String lat = c.getString(c.getColumnIndex("Latitude"));
                    String lon = c.getString(c.getColumnIndex("Longitude"));
                    LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                    double sp = c.getDouble(c.getColumnIndex("Speed"));
                    BigDecimal drivingPrice = BigDecimal.valueOf(c.getLong(c.getColumnIndex("DrivingPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                    BigDecimal waitingPrice = BigDecimal.valueOf(c.getLong(c.getColumnIndex("WaitingPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                    route.add(new Route(en, d, latLng, sp, drivingPrice, waitingPrice));
                    // A row that fails to parse is not in route, so the segment joins its neighbours.
                    int i = route.size() - 1;

                    // The first row only sets the starting point; each later row closes a segment
                    // with the row before it.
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
                                double speed = route.get(i).getSpeed() * speedFactor;
                                if (Double.compare(speed, crossoverSpeed) < 0) {
                                    durationStop = durationStop + diff;
                                    BigDecimal waiting = (BigDecimal.valueOf(diff / (double) 1000 / (double) 60).multiply(route.get(i).getWaitingPrice()));
                                    value = value.add(waiting);
                                } else {
                                    distance = distance + dist;
                                    BigDecimal driving = BigDecimal.valueOf(dist * distFactor);
                                    // As in the refresh, the limit is checked after adding the
                                    // segment to distance.
                                    if (subscribed && Taximeter.FirstKmEnabled == 1 && Double.compare(distance, distLimit) < 0) {
                                        value = value.add(driving.multiply(Taximeter.FirstKmPrice));
                                    } else {
                                        value = value.add(driving.multiply(route.get(i).getDrivingPrice()));
                                    }
                                }
                            } else {
                                // Both the elapsed time and the distance are charged
                                double tim = (diff.doubleValue() / 1000) / 60;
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
                                // The same first-distance rule as the refresh, written as nested
                                // checks.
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
            // With no rows the durations stay zero, so the fare is start price plus extras, or the
            // minimum fare.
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

        // The cut-off is carried in the StatusValue.
        return new StatusValue(tmValue, tmDistance, tmDuration, tmTimeStop, finalPrice, distance, duration, durationStop, date);
    }
    // ===== END TAXIMETER LOGIC =====


    @Override
    protected void onResume() {
        // A language change only recreates the activity; the full refresh below runs on the resume
        // after the recreate.
        super.onResume();
        if (changedLanguage) {
            Handler handler = new Handler();
            // Posted rather than called directly, so recreate runs after onResume returns.
            handler.postDelayed(new Runnable() { public void run() {changedLanguage=false; recreate();}}, 0);
        } else {
            // The widget service is told to close while this screen is visible, then the flag
            // drops to false, so an onPause without an in-app navigation first passes false.
            closeWidget=true;
            if (Taximeter.showWidget) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!Settings.canDrawOverlays(this))) {
                    ((Taximeter) getApplication()).errorWidgetToast();
                } else {
                      startService(new Intent(this, FloatingWidgetService.class)
                        .putExtra("activity_background", true)
                        .putExtra("close_widget",closeWidget));
                }
            }
            closeWidget=false;
            // Marks a database read in progress for the refresh that follows.
            readDb = true;

            if (((Taximeter) getApplication()).getFirebaseAnalytics() != null) {
                this.firebaseAnalytics = ((Taximeter) getApplication()).getFirebaseAnalytics();
            }
            // Same contrast rule as the pause button: blue next to red or orange routes, red
            // otherwise.
            if (routeLineColor == getResources().getColor(R.color.fontColorRed) || routeLineColor == getResources().getColor(R.color.fontColorOrange)) {
                pauseLineColor = getResources().getColor(R.color.fontColorBlue);
            } else {
                pauseLineColor=getResources().getColor(R.color.fontColorRed);
            }
            routeLineSizeBlack = routeLineSize + 6;
            // Fresh options objects; the route on the map is rebuilt from the database after
            // refreshData asks for a redraw.
            myPolylineOptionsInstance = new PolylineOptions();
            myPolylineOptionsInstance.color(routeLineColor);
            myPolylineOptionsInstance.width(routeLineSize);
            myPolylineOptionsInstance.jointType(JointType.ROUND);
            myPolylineOptionsInstanceBlackLine = new PolylineOptions();
            myPolylineOptionsInstanceBlackLine.color(Color.argb(255, 0, 0, 0));
            myPolylineOptionsInstanceBlackLine.width(routeLineSizeBlack);
            myPolylineOptionsInstanceBlackLine.jointType(JointType.ROUND);//NOSONAR
            myPolylineOptionsInstanceBlackLine.zIndex(myPolylineOptionsInstance.getZIndex() - 1);
            checkSubscription();

            // While a restore is pending the database is about to be replaced, so this refresh is
            // skipped.
            if (!importDB) {
                // Re-reads ride state before the buttons and timer are set from it.
                checkLastRowDriving();
                ivTaximeterStatus.setColorFilter(ContextCompat.getColor(this, R.color.taximeterStatusGrey), PorterDuff.Mode.SRC_IN);
                updateMapStyle(mapType);
                updateTitleLabels();
                RelativeLayout rlMap = findViewById(R.id.rlMap);
                ivShowToolsMenu = findViewById(R.id.ivShowToolsMenu);
                if (showMap) {
                    // Light map styles get a dark translucent circle behind the tools icon;
                    // "Dark", "Night", "Aubergine" and the hidden map get a white one.
                    if (mapType.equals("Normal") || mapType.equals("Terrain") || mapType.equals("Silver") || mapType.equals("Retro") || mapType.equals("Satellite")) {
                        Drawable mDrawable;
                        mDrawable = getResources().getDrawable(R.drawable.progress_circles);
                        mDrawable.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
                        mDrawable.setAlpha(100);
                        ivShowToolsMenu.setBackground(mDrawable);
                        ivShowToolsMenu.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
                    } else {
                        Drawable mDrawable;
                        mDrawable = getResources().getDrawable(R.drawable.progress_circles);
                        mDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
                        mDrawable.setAlpha(100);
                        ivShowToolsMenu.setBackground(mDrawable);
                        ivShowToolsMenu.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
                    }
                    rlMap.setVisibility(View.VISIBLE);// change the visibility
                } else {
                    Drawable mDrawable;
                    mDrawable = getResources().getDrawable(R.drawable.progress_circles);
                    mDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
                    mDrawable.setAlpha(100);
                    ivShowToolsMenu.setBackground(mDrawable);
                    ivShowToolsMenu.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
                    rlMap.setVisibility(View.GONE);// change the visibility
                }

                // onResume runs many times, so running animations and old listeners are removed
                // before new ones are set.
                llTools.clearAnimation();
                slide_down.cancel();
                slide_up.cancel();
                slide_down.setAnimationListener(null);
                slide_up.setAnimationListener(null);

                slide_down.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When the slide down ends the bar is gone; in manual mode the arrow turns
                        // to point up.
                        llTools.clearAnimation();
                        llTools.setVisibility(View.GONE);
                        animationFinished = true;
                        if (!autoHideBottomButtons) {
                            ivShowToolsMenu.setImageResource(R.drawable.ic_baseline_forward_24_up);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                slide_up.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        llTools.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        llTools.clearAnimation();

                        // In auto-hide mode the bar slides back down 3 seconds after it appeared.
                        if (autoHideBottomButtons) {
                            // Hide the tools again automatically
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    llTools.startAnimation(slide_down);

                                }
                            }, 3000L);   //3 seconds

                        } else {
                            ivShowToolsMenu.setImageResource(R.drawable.ic_baseline_forward_24_down);
                            animationFinished = true;
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                });

                // Auto-hide mode only slides up, and only once the previous cycle has ended.
                // Manual mode toggles, storing "slide_up_down" as true when the bar is hidden.
                ivShowToolsMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (autoHideBottomButtons) {
                            if (animationFinished) {
                                animationFinished = false;
                                llTools.startAnimation(slide_up);
                            }
                        } else {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            boolean slide_up_down_status = prefs.getBoolean("slide_up_down", false);
                            if (slide_up_down_status) {
                                llTools.startAnimation(slide_up);
                                prefsEditor.putBoolean("slide_up_down", false);
                                prefsEditor.apply();
                            } else {
                                llTools.startAnimation(slide_down);
                                prefsEditor.putBoolean("slide_up_down", true);
                                prefsEditor.apply();
                            }
                        }
                    }
                });

                // Auto-hide starts hidden; manual mode restores the last stored state.
                if (autoHideBottomButtons) {
                    llTools.setVisibility(View.GONE);
                    llTools.startAnimation(slide_down);
                    ivShowToolsMenu.setImageResource(R.drawable.ic_baseline_forward_24_up);
                    PreferenceManager.getDefaultSharedPreferences(this);
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean slide_up_down_status = prefs.getBoolean("slide_up_down", false);
                    if (slide_up_down_status) {
                        llTools.setVisibility(View.GONE);
                        ivShowToolsMenu.setImageResource(R.drawable.ic_baseline_forward_24_up);
                    } else {
                        llTools.setVisibility(View.VISIBLE);
                        ivShowToolsMenu.setImageResource(R.drawable.ic_baseline_forward_24_down);
                    }
                }

                // The debug panel needs both a subscription and the setting.
                if (subscribed && show_debug_panel) {
                    if (tvDebug.getVisibility() == View.GONE)
                        tvDebug.setVisibility(View.VISIBLE);
                } else {
                    if (tvDebug.getVisibility() == View.VISIBLE)
                        tvDebug.setVisibility(View.GONE);
                }

                // Buttons follow the ride state: orange Pause or Resume while a ride runs, green
                // Start and a plain Stop when idle.
                if (Taximeter.taximeterStarted) {
                    if (taximeterPaused) {
                        RelativeLayout rlPause = findViewById(R.id.rlPause);
                        rlPause.setVisibility(View.VISIBLE);
                        tvTaximeterStart.setBackgroundResource(R.drawable.rounded_button_orange);
                        tvTaximeterStart.setText(R.string.stringMsg152);
                        tvTaximeterStop.setBackgroundResource(R.drawable.rounded_button_red);
                    } else {
                        RelativeLayout rlPause = findViewById(R.id.rlPause);
                        rlPause.setVisibility(View.INVISIBLE);
                        tvTaximeterStart.setBackgroundResource(R.drawable.rounded_button_orange);
                        tvTaximeterStart.setText(R.string.stringMsg141);
                        tvTaximeterStop.setBackgroundResource(R.drawable.rounded_button_red);
                    }
                } else {
                    RelativeLayout rlPause = findViewById(R.id.rlPause);
                    rlPause.setVisibility(View.INVISIBLE);
                    tvTaximeterStart.setBackgroundResource(R.drawable.rounded_button_green);
                    tvTaximeterStop.setBackgroundResource(R.drawable.rounded_button);
                    tvTaximeterStart.setText(R.string.stringMsg017);
                    //When taximeter is stopped
                    if (timer != null) {
                        this.timer.cancel();
                        this.timer.purge();
                        this.timer = null;
                    }
                }
                Log.e("onResume()1", "Executed taximeterStarted = " + Taximeter.taximeterStarted.toString());
                if (MainActivity.activeTariff != null) {
                    this.tvTariffChange.setText(MainActivity.activeTariff.getName());
                    Log.e("onResume()3", "MainActivity.activeTariff=" + MainActivity.activeTariff.getName());
                } else {
                    Log.e("onResume()3", "MainActivity.activeTariff=null");
                }

                // Font and colour are re-applied because the settings screen may have changed
                // them.
                changeFont(fontType, fontColor);
                // Reloads tariffs and extras, then restarts the refresh if a ride is running.
                refreshData task = new refreshData(this);
                task.execute();
            }
        }
        // Listen for taximeter and battery broadcasts
        IntentFilter intentFilter = new IntentFilter();
        // The receiver is registered on every resume, including the recreate path, and
        // unregistered in every onPause, so the calls pair up.
        intentFilter.addAction("com.eltevex.taximeter.broadcast");
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        registerReceiver(taximeterReceiver, intentFilter);
    }


    @Override
    protected void onStart() {
        // Bound from onStart and unbound in onStop, so the service stays bound only while this
        // screen is visible.
        super.onStart();
        // Bind to the service.
        bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // unbindService throws when nothing is bound, so it is guarded by mBound.
        if (mBound) {
            // Unbind from the service.
            unbindService(mServiceConnection);//NOSONAR
            mBound = false;
        }
        super.onStop();
    }

    private void drawLine1(GoogleMap map, ArrayList<Route> routeList) {
        int i;
        if (map != null) {
            map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.start_blue)).position(routeList.get(0).getLokacija()));
            List<LatLng> list = new ArrayList<>();
            for (i = 0; i < routeList.size(); i++) {
                list.add(routeList.get(i).getLokacija());
                if (i == (routeList.size() - 1)) {
                    if (routeList.get(i).getEnabled() == 1) {
                        myPolylineOptionsInstance = new PolylineOptions();
                        myPolylineOptionsInstance.color(routeLineColor);
                        myPolylineOptionsInstance.width(routeLineSize);
                    } else {
                        myPolylineOptionsInstance = new PolylineOptions();
                        myPolylineOptionsInstance.color(pauseLineColor);
                        myPolylineOptionsInstance.width(routeLineSize);
                    }
                    myPolylineOptionsInstance.addAll(list);
                    map.addPolyline(myPolylineOptionsInstance);
                    list.clear();
                } else if (i > 0) {
                    if (routeList.get(i - 1).getEnabled() != routeList.get(i).getEnabled()) {
                        if (routeList.get(i - 1).getEnabled() == 1) {
                            myPolylineOptionsInstance = new PolylineOptions();
                            myPolylineOptionsInstance.color(routeLineColor);
                            myPolylineOptionsInstance.width(routeLineSize);
                        } else {
                            myPolylineOptionsInstance = new PolylineOptions();
                            myPolylineOptionsInstance.color(pauseLineColor);
                            myPolylineOptionsInstance.width(routeLineSize);
                        }
                        myPolylineOptionsInstance.addAll(list);
                        map.addPolyline(myPolylineOptionsInstance);
                        list.clear();
                        list.add(routeList.get(i).getLokacija());
                    }
                }
            }
        }
    }

    /**
     * Redraws the whole route after clearing the map. routeList must not be empty.
     * drawingRouteLine blocks extendRouteLine() while the options objects are being rebuilt.
     */
    private void drawLine(GoogleMap map, ArrayList<Route> routeList) {
        // For flags 1,1,0,0 at points A to D, A-B is drawn in the route colour, then B-C-D in the
        // pause colour, since a segment takes the colour of its start at a change and of the last
        // point at the end. The outline covers A to D.
        map.clear();
        drawingRouteLine=true;
        myPolylineOptionsInstanceBlackLine = new PolylineOptions();
        myPolylineOptionsInstanceBlackLine.color(Color.argb(255, 0, 0, 0));
        myPolylineOptionsInstanceBlackLine.width(routeLineSizeBlack);
        myPolylineOptionsInstanceBlackLine.startCap(new RoundCap());
        myPolylineOptionsInstanceBlackLine.endCap(new RoundCap());
        myPolylineOptionsInstanceBlackLine.jointType(JointType.ROUND);//NOSONAR
        map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.start_blue)).position(routeList.get(0).getLokacija()));
        List<LatLng> list = new ArrayList<>();
        boolean initRound = true;
        // Every point goes into the outline, while list collects the points of the current
        // same-colour stretch.
        for (int i = 0; i < routeList.size(); i++) {                                //NOSONAR
            myPolylineOptionsInstanceBlackLine.add(routeList.get(i).getLokacija());
            list.add(routeList.get(i).getLokacija());
            if (i == (routeList.size() - 1)) {
                if (routeList.get(i).getEnabled() == 1) {
                    myPolylineOptionsInstance = new PolylineOptions();
                    myPolylineOptionsInstance.color(routeLineColor);
                    myPolylineOptionsInstance.width(routeLineSize);
                } else {
                    myPolylineOptionsInstance = new PolylineOptions();
                    myPolylineOptionsInstance.color(pauseLineColor);
                    myPolylineOptionsInstance.width(routeLineSize);
                }
                myPolylineOptionsInstance.startCap(new RoundCap());
                myPolylineOptionsInstance.jointType(JointType.ROUND);//NOSONAR
                myPolylineOptionsInstance.addAll(list);
                map.addPolyline(myPolylineOptionsInstance);
                list.clear();
                // After the final segment is drawn, a new options object is started at the last
                // point with the last point's colour. extendRouteLine() extends the route from
                // there.
                if (routeList.get(i).getEnabled() == 1) {
                    myPolylineOptionsInstance = new PolylineOptions();
                    myPolylineOptionsInstance.color(routeLineColor);
                    myPolylineOptionsInstance.width(routeLineSize);
                } else {
                    myPolylineOptionsInstance = new PolylineOptions();
                    myPolylineOptionsInstance.color(pauseLineColor);
                    myPolylineOptionsInstance.width(routeLineSize);
                }
                myPolylineOptionsInstance.startCap(new RoundCap());
                myPolylineOptionsInstance.jointType(JointType.ROUND);//NOSONAR
                myPolylineOptionsInstance.add(routeList.get(i).getLokacija());
            } else if (i > 0) {
                if (routeList.get(i - 1).getEnabled() != routeList.get(i).getEnabled()) {
                    if (routeList.get(i - 1).getEnabled() == 1) {
                        myPolylineOptionsInstance = new PolylineOptions();
                        myPolylineOptionsInstance.color(routeLineColor);
                        myPolylineOptionsInstance.width(routeLineSize);
                    } else {
                        myPolylineOptionsInstance = new PolylineOptions();
                        myPolylineOptionsInstance.color(pauseLineColor);
                        myPolylineOptionsInstance.width(routeLineSize);
                    }
                    if (initRound) {
                        myPolylineOptionsInstance.startCap(new RoundCap());
                        initRound = false;
                    } else {
                        myPolylineOptionsInstance.startCap(new SquareCap());
                    }
                    myPolylineOptionsInstance.jointType(JointType.ROUND);//NOSONAR
                    // The point that begins the new stretch is removed, and the stretch restarts
                    // from the previous point, so the two stretches share one point.
                    list.remove(list.size() - 1); //remove last
                    myPolylineOptionsInstance.addAll(list);
                    map.addPolyline(myPolylineOptionsInstance);
                    list.clear();
                    list.add(routeList.get(i - 1).getLokacija());
                    list.add(routeList.get(i).getLokacija());
                }
            }
        }
        // Every option object here is left at zIndex 0, so the outline ends at -1 beneath all
        // coloured segments.
        myPolylineOptionsInstanceBlackLine.zIndex(myPolylineOptionsInstance.getZIndex() - 1);
        map.addPolyline(myPolylineOptionsInstanceBlackLine);
        // The outline is restarted at the last point so extendRouteLine() continues it from where
        // the full redraw ended.
        myPolylineOptionsInstanceBlackLine = new PolylineOptions();
        myPolylineOptionsInstanceBlackLine.color(Color.argb(255, 0, 0, 0));
        myPolylineOptionsInstanceBlackLine.width(routeLineSizeBlack);
        myPolylineOptionsInstanceBlackLine.startCap(new RoundCap());
        myPolylineOptionsInstanceBlackLine.jointType(JointType.ROUND);//NOSONAR
        myPolylineOptionsInstanceBlackLine.add(routeList.get(routeList.size()-1).getLokacija());
        drawingRouteLine=false;
    }

    /**
     * Each call adds a new polyline holding every point since the last redraw, so the map's
     * polyline count grows by two per call until the next redraw.
     */
    private void extendRouteLine(LatLng latLng) {
        if (!drawingRouteLine) {
            myPolylineOptionsInstanceBlackLine.add(latLng);
            myPolylineOptionsInstance.add(latLng);
            mMap.addPolyline(myPolylineOptionsInstance);
            myPolylineOptionsInstanceBlackLine.zIndex(myPolylineOptionsInstance.getZIndex() - 1);
            mMap.addPolyline(myPolylineOptionsInstanceBlackLine);
            noOfPolyLine++;
        }
    }

    /**
     * Applies the given map type or style to the map, if it is available.
     */
    private void updateMapStyle(String mapType) {
        // Does nothing until the map is ready; onMapReady calls it again then. Satellite and
        // Terrain set only the map type, the others set normal type with a raw style, and an
        // unknown name ends with success false and a log line.
        if (this.mMap != null) {
            try {
                boolean success=false;
                // Customise the styling of the base map using a JSON object defined
                // in a raw resource file.
                if (mapType.equals("Satellite")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    success=true;
                } else if (mapType.equals("Normal")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.standard));
                    success=true;
                } else if (mapType.equals("Terrain")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    success=true;
                } else if (mapType.equals("Silver")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    try {
                        success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.silver));

                        if (!success) {
                            Log.e("onMapReady", "Style parsing failed.");
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e("onMapReady", "Can't find style. Error: ", e);
                    }
                } else if (mapType.equals("Retro")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    try {
                        success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.retro));
                        if (!success) {
                            Log.e("onMapReady", "Style parsing failed.");
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e("onMapReady", "Can't find style. Error: ", e);
                    }
                } else if (mapType.equals("Dark")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    try {
                        success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.dark));
                        if (!success) {
                            Log.e("onMapReady", "Style parsing failed.");
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e("onMapReady", "Can't find style. Error: ", e);
                    }
                } else if (mapType.equals("Night")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    try {
                        success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.night));
                        if (!success) {
                            Log.e("onMapReady", "Style parsing failed.");
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e("onMapReady", "Can't find style. Error: ", e);
                    }
                } else if (mapType.equals("Aubergine")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    try {
                        success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.aubergine));
                        if (!success) {
                            Log.e("onMapReady", "Style parsing failed.");
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e("onMapReady", "Can't find style. Error: ", e);
                    }
                }
                if (!success) {
                    Log.e(TAG, "Style parsing failed.");
                }
            } catch(Resources.NotFoundException e){
                Log.e(TAG, "Can't find style. Error: ", e);
            }
        }
    }// end of UpdateMapsStyle


    /**
     * Method called when system has finished creating map
     *
     * @param googleMap GoogleMap: It is the google map that is ready to be used
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The style is applied here because onResume may have run before the map existed.
        mMap = googleMap;
        googleMapisReady = true;
        updateMapStyle(mapType);

        // Zoom is capped at 16, which is also the zoom of the first camera move below.
        mMap.setMaxZoomPreference(16f);

        mMap.setBuildingsEnabled(false);

        mMap.getUiSettings().setZoomControlsEnabled(false);

        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        mMap.getUiSettings().setCompassEnabled(false);

        // The blue location dot is shown only when both fine and coarse location are granted.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mMap.setMyLocationEnabled(true);
        }

        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
            }
        });

        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
            }
        });

        mMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {
            }
        });

        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
            }
        });

        try {

            // Before the first fix MyLocation is null and the camera stays where it is.
            if (MyLocation != null) {

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude()))
                        .zoom(16).tilt(mMap.getCameraPosition().tilt).bearing(mMap.getCameraPosition().bearing).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set last, so the receiver only animates the camera once setup is done.
        mapReady = true;
    }

    /**
     * Removes last line of a textView
     *
     * @param tv TextView, The Textview to remove last line (message)
     */
    public void removeLastLine(TextView tv) {
        // Cuts at the last newline: "3. a\n2. b\n1. c" becomes "3. a\n2. b". New entries are
        // prepended, so the oldest one goes.
        if (tv.getText() == null) return;
        String text = tv.getText().toString();
        int tail = text.lastIndexOf("\n");
        text = text.substring(0, tail);
        tv.setText(text);
    }

    /**
     * Writes field-value pair to shared preferences
     *
     * @param prefsEditor SharedPreferences.Editor, The shared preferences Editor to write the field-value pair to
     * @param field String, The field to be written to shared preferences
     * @param value Object, The value of the field to be written to shared preferences
     * @return SharedPreferences.Editor
     */
    SharedPreferences.Editor putObject(SharedPreferences.Editor prefsEditor, String field, Object value) {

        // Matched on the boxed type: Boolean, Float, Integer, Long and String are written, and any
        // other type, Double for example, leaves the editor unchanged.
        if (value instanceof Boolean) {
            return prefsEditor.putBoolean(field, (boolean) value);
        } else if (value instanceof Float) {
            return prefsEditor.putFloat(field, (float) value);
        } else if (value instanceof Integer) {
            return prefsEditor.putInt(field, (int) value);
        } else if (value instanceof Long) {
            return prefsEditor.putLong(field, (long) value);
        } else if (value instanceof String) {
            return prefsEditor.putString(field, (String) value);
        }
        return prefsEditor;
    }

    /**
     * Deletes a dir recursively deleting anything inside it.
     *
     * @param fileOrDirectory File, The file/dir to be deleted
     */
    void deleteRecursive(File fileOrDirectory) {
        // Depth first, so each directory is empty before it is deleted itself.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    //Call to triggerRebirth from MainActivity to restart full app
    public static void triggerRebirth(Context context) {
        // Starts the launcher activity as a fresh task, then ends the process, so every static
        // field and the database helper start over from the files on disk.
        Intent intent = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
        context.startActivity(intent);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Restores the snapshots and the database from a zip file chosen by the user.
     * AsyncTask extended - It runs in the background performing the restore operation.
     */
    private static class restoreSettingsAndDb extends AsyncTask<Boolean, Void, Boolean> {

        String msg = "";
        Uri uri;
        /**
         * dbIsOlderVersion, dbNewVer and dbOldVer are filled in doInBackground and read in
         * onPostExecute for the result dialog.
         */
        boolean dbIsOlderVersion = false;
        int dbNewVer = 0;
        int dbOldVer = 0;
        private final WeakReference<MainActivity> weakActivity;

        restoreSettingsAndDb(MainActivity activity, Uri uri) {
            weakActivity = new WeakReference<>(activity);
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            // A finished or destroyed activity leaves the overlay unset; doInBackground checks
            // again.
            MainActivity activity = weakActivity.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed() ) return;

            readDb=true;
            LinearLayout llProgressBar = activity.findViewById(R.id.llProgressBar);
            llProgressBar.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            llProgressBar.setVisibility(View.VISIBLE);
            llProgressBar.bringToFront();

            TextView tvProgressBar = activity.findViewById(R.id.tvProgressBar);
            tvProgressBar.setText(activity.getResources().getString(R.string.stringMsg035));
            tvProgressBar.setVisibility(View.VISIBLE);

            TextView tvProgress = activity.findViewById(R.id.tvProgress);
            tvProgress.setText("");
            tvProgress.setVisibility(View.GONE);

            int color = ContextCompat.getColor(activity, R.color.colorPrimary);
            activity.progressbar_main.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            DrawableCompat.setTint(activity.progressbar_main.getIndeterminateDrawable(), ContextCompat.getColor(activity, R.color.colorPrimary));
            activity.progressbar_main.setBackgroundResource(R.drawable.progress_circles_white);
            activity.progressbar_main.setVisibility(View.VISIBLE);

            // Touches stay blocked until onPostExecute clears the flag.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        protected Boolean doInBackground(Boolean... p) {

            MainActivity activity = weakActivity.get();
            boolean retVal = false;
            if (activity == null || activity.isFinishing() || activity.isDestroyed() ) {
                msg = "No Activity";
                return retVal;
            }

            try {
                // Any exception in this block reaches the outer catch, which records the message
                // and returns false.
                activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                File dbFile = activity.getDatabasePath("taximeter.db");

                // The temp folder sits in the app's data root beside files/. What an earlier
                // restore left there is removed first, so only this archive's files are read.
                File tmpDbDir = new File(activity.getFilesDir().getParentFile().getAbsolutePath() + "/toBeRestoredDir");
                // Starts from an empty temp folder, then unzips into it.
                activity.deleteRecursive(tmpDbDir);
                tmpDbDir.mkdir();
                unzip(uri,tmpDbDir,activity);
                // An archive without the database is no backup; the restore ends before the
                // snapshots or the database are replaced.
                File extractedDb = new File(tmpDbDir, "taximeter.db");
                if (!extractedDb.isFile()) {
                    throw new FileNotFoundException(extractedDb.getPath());
                }

                String filepath = null;
                // Snapshots root: the parent of the external files dir when storage is mounted and
                // the dir exists, otherwise the internal files dir; the same choice as backup, so
                // they land where they were read from.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    if (activity.getExternalFilesDir(null) != null) {
                        if (activity.getExternalFilesDir(null).getParentFile() != null) {
                            try {
                                filepath = activity.getExternalFilesDir(null).getParentFile().getAbsolutePath();
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                //getFilesDir Returns the absolute path to the directory on the filesystem where files created with openFileOutput(String, int) are stored.
                                filepath = activity.getFilesDir().getAbsolutePath();
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            // Returns the absolute path to the directory on the filesystem where files created with openFileOutput(String, int) are stored.
                            filepath = activity.getFilesDir().getAbsolutePath();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        // Returns the absolute path to the directory on the filesystem where files created with openFileOutput(String, int) are stored.
                        filepath = activity.getFilesDir().getAbsolutePath();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Old snapshots are removed before the copy; a failed copy is only logged and the
                // database restore goes on.
                if (filepath != null) {
                    File tmpSnapshotsDir = new File(filepath,"snapshots");
                    activity.deleteRecursive(tmpSnapshotsDir);
                    tmpSnapshotsDir.mkdir();
                    File snapshotsDir = new File(tmpDbDir + File.separator + "snapshots");
                    try {
                        FileUtils.copyDirectory(snapshotsDir, tmpSnapshotsDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    File tmpDbFile = new File(tmpDbDir.getAbsolutePath() + "/taximeter.db");
                    //This is going to be the new DB version after restore
                    dbNewVer = getDbVersionFromFile(tmpDbFile);

                    // The version of the current database, compared with the backup's to pick the
                    // result message.
                    dbOldVer = ((Taximeter) activity.getApplication()).dbhelper.getReadableDatabase().getVersion();

                    // Set when the backup's header version is below the current one, for example 3
                    // against 5.
                    if (dbNewVer<dbOldVer) {
                        dbIsOlderVersion = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg = e.toString();
                    return retVal;
                }

                try {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        File tmpDbFile = new File(tmpDbDir.getAbsolutePath() + "/taximeter.db");

                        //Restore database
                        int size = 0;
                        in = new FileInputStream(tmpDbFile);
                        // false truncates the live database file before the backup's bytes are
                        // copied over it in 1 KB chunks.
                        out = new FileOutputStream(dbFile, false);
                        byte[] buffer = new byte[1024];
                        while ((size = in.read(buffer)) > 0) {
                            out.write(buffer, 0, size);
                        }

                        in.close();
                        in = null;
                        out.close();
                        out = null;

                        //Delete temp restore dir
                        activity.deleteRecursive(tmpDbDir);

                        // Reached only after the copy finished and the temp folder was removed.
                        retVal = true;
                    } catch (Exception e) {
                        msg = e.toString();
                        e.printStackTrace();
                        retVal = false;
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    }
                } catch (Exception e) {
                    msg = e.toString();
                    e.printStackTrace();
                    retVal = false;
                }
            } catch (Exception e) {
                msg = e.toString();
                e.printStackTrace();
                retVal = false;
            }

            return retVal;
        }

        @Override
        protected void onProgressUpdate(Void... p) {
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // With the activity gone there is no dialog; a toast shows only if the object still
            // exists, and readDb is cleared.
            MainActivity mAct = weakActivity.get();
            if (mAct == null || mAct.isFinishing() || mAct.isDestroyed() ) {
                msg = "No Activity";
                if (mAct != null) {
                    Toast toast = Toast.makeText(mAct, mAct.getResources().getString(R.string.stringMsg075) + ": " + msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 400);
                    toast.show();
                    mAct.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
                readDb=false;
                return;
            }

            // For an older backup a new helper opens the restored file before the restart, and the
            // dialog names both versions.
            if (dbIsOlderVersion) {
                //Re-initializes db helper
                ((Taximeter) mAct.getApplication()).dbhelper = new SQLDBhelper(mAct);
                //Opens the restored DB
                Taximeter.database = ((Taximeter) mAct.getApplication()).dbhelper.getWritableDatabase();

                String messageStr;
                if (result) {
                    msg = mAct.getResources().getString(R.string.stringMsg061) + " " + dbNewVer + " " + mAct.getResources().getString(R.string.stringMsg062) + " " + dbOldVer + "!";
                    messageStr =  mAct.getResources().getString(R.string.stringMsg070) + ".\n" + msg ;
                } else {
                    messageStr =  mAct.getResources().getString(R.string.stringMsg073) + ".\n" + msg;
                }
                final Dialog alert = new Dialog(mAct);
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.setContentView(R.layout.dialog);
                alert.setCancelable(false);    /** Setting up the back button to disable the alert box */

                TextView tvDlgMsg = alert.findViewById(R.id.tvDlgMsg);
                tvDlgMsg.setText(messageStr);

                LinearLayout llTitle = alert.findViewById(R.id.llTitle);
                llTitle.setVisibility(View.GONE);

                Button btnDlgYes = alert.findViewById(R.id.btnDlgYes);
                btnDlgYes.setText(mAct.getResources().getString(R.string.stringMsg010));
                btnDlgYes.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                btnDlgYes.setBackgroundColor(Color.argb(255, 200, 200, 200));
                btnDlgYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                        mAct.closeWidget = true;
                        // The restart is the only way out of the dialog, so every restore ends
                        // with the app reloading from the restored files.
                        triggerRebirth(mAct.getApplicationContext());
                    }

                });

                Button btnDlgNo = alert.findViewById(R.id.btnDlgNo);
                btnDlgNo.setVisibility(View.GONE);

                alert.show();
                readDb = false;
            } else {
                String resultMsg;
                if (result) {
                    if (!msg.equals("")) {
                        resultMsg =  mAct.getResources().getString(R.string.stringMsg070) + ".\n" + msg;
                    } else {
                        resultMsg =  mAct.getResources().getString(R.string.stringMsg070);
                    }
                } else {
                    resultMsg =  mAct.getResources().getString(R.string.stringMsg073) + ".\n" + msg;
                }

                final Dialog alert = new Dialog(mAct);
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.setContentView(R.layout.dialog);
                alert.setCancelable(false);    /** Setting up the back button to disable the alert box */

                TextView tvDlgMsg = alert.findViewById(R.id.tvDlgMsg);
                tvDlgMsg.setText(resultMsg);

                LinearLayout llTitle = alert.findViewById(R.id.llTitle);
                llTitle.setVisibility(View.GONE);

                Button btnDlgYes = alert.findViewById(R.id.btnDlgYes);
                btnDlgYes.setText(mAct.getResources().getString(R.string.stringMsg010));
                btnDlgYes.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                btnDlgYes.setBackgroundColor(Color.argb(255, 200, 200, 200));
                btnDlgYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                        mAct.closeWidget = true;
                        triggerRebirth(mAct.getApplicationContext());
                    }
                });

                Button btnDlgNo = alert.findViewById(R.id.btnDlgNo);
                btnDlgNo.setVisibility(View.GONE);

                alert.show();
                readDb = false;
            }

            // The overlay is hidden and touches restored after the dialog is built, on both
            // branches.
            LinearLayout llProgressBar = mAct.findViewById(R.id.llProgressBar);
            llProgressBar.setVisibility(View.INVISIBLE);
            llProgressBar.bringToFront();

            TextView tvProgressBar = mAct.findViewById(R.id.tvProgressBar);
            tvProgressBar.setText(mAct.getResources().getString(R.string.stringMsg035));

            TextView tvProgress = mAct.findViewById(R.id.tvProgress);
            tvProgress.setText("");
            tvProgress.setVisibility(View.GONE);

            int color = ContextCompat.getColor(mAct, R.color.colorPrimary);
            mAct.progressbar_main.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            DrawableCompat.setTint(mAct.progressbar_main.getIndeterminateDrawable(), ContextCompat.getColor(mAct, R.color.colorPrimary));
            mAct.progressbar_main.setVisibility(View.GONE);

            mAct.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // Lets the next onResume refresh again.
            importDB = false;
        }

        private void unzip(Uri uri, File tmpDbDir, Activity activity) throws IOException {


            // Any exception ends extraction, closes the stream and reaches the caller, which ends
            // the restore before anything is replaced.
            try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(activity.getContentResolver().openInputStream(uri)))) {
                byte[] buffer = new byte[4096];
                for (ZipEntry zipEntry; (zipEntry = zipInputStream.getNextEntry()) != null; ) {
                    // An entry such as "../x" resolves outside the temp folder and is skipped; the
                    // separator added to the prefix also blocks sibling folders that share the
                    // name's start.
                    File file = new File(tmpDbDir, zipEntry.getName());
                    // Skip entries that would be written outside the target directory
                    if (!file.getCanonicalPath().startsWith(tmpDbDir.getCanonicalPath() + File.separator))
                        continue;
                    // Folder entries and the parents of file entries are created before any file
                    // is written.
                    File dir = zipEntry.isDirectory() ? file : file.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                    if (zipEntry.isDirectory())
                        continue;
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        for (int count; (count = zipInputStream.read(buffer)) != -1; )
                            fileOutputStream.write(buffer, 0, count);
                    }
                }
            }
        }


    }


    ///// An [INNER CLASS] which backups the settings and Database as a zip-file /////////
    private static class backupSettingsAndDb extends AsyncTask<Boolean, Void, Boolean> {
        // Weak references will still allow the Activity to be garbage-collected
        private final WeakReference<MainActivity> weakActivity;
        /**
         * The document the user created, opened for writing in doInBackground.
         */
        Uri uri;

        // Message Result
        String msg = "";

        backupSettingsAndDb(MainActivity activity, Uri u) {
            weakActivity = new WeakReference<>(activity);
            uri = u;
        }

        @Override
        protected void onPreExecute() {
            final MainActivity activity = weakActivity.get();

            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Marks the database as in use for the time of the backup.
            readDb = true;

            //Show the progressbar
            LinearLayout llProgressBar = activity.findViewById(R.id.llProgressBar);

            llProgressBar.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));

            llProgressBar.setVisibility(View.VISIBLE);
            llProgressBar.bringToFront();
            TextView tvProgressBar = activity.findViewById(R.id.tvProgressBar);
            tvProgressBar.setVisibility(View.VISIBLE);
            tvProgressBar.setText(activity.getResources().getString(R.string.stringMsg035));
            TextView tvProgress = activity.findViewById(R.id.tvProgress);
            tvProgress.setText("");
            tvProgress.setVisibility(View.GONE);

            int color_new = ContextCompat.getColor(activity, R.color.colorPrimary);
            activity.progressbar_main.getIndeterminateDrawable().setColorFilter(color_new, PorterDuff.Mode.SRC_IN);
            DrawableCompat.setTint(activity.progressbar_main.getIndeterminateDrawable(), ContextCompat.getColor(activity, R.color.colorPrimary));
            activity.progressbar_main.setBackgroundResource(R.drawable.progress_circles_white);
            activity.progressbar_main.setVisibility(View.VISIBLE);

            //Block touches while running
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE , WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            final MainActivity activity = weakActivity.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                msg = "No Activity";
                return false;
            }

            boolean bSuccess = false;
            // do background work here
            try {
                String extStorageDirectory;
                // Same snapshot root rule as restore, so restore finds the snapshots where backup
                // took them.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    if (activity.getExternalFilesDir(null) != null && activity.getExternalFilesDir(null).getParentFile() != null) {
                        try {
                            extStorageDirectory = activity.getExternalFilesDir(null).getParentFile().getAbsolutePath();
                        } catch (Exception e) {
                            extStorageDirectory = null;
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            extStorageDirectory = activity.getFilesDir().getAbsolutePath();
                        } catch (Exception e) {
                            extStorageDirectory = null;
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        extStorageDirectory = activity.getFilesDir().getAbsolutePath();
                    } catch (Exception e) {
                        extStorageDirectory = null;
                        e.printStackTrace();
                    }
                }
                // Opened read-write on the chosen document; the zip stream writes into its file
                // descriptor.
                ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "rw");

                File dbFullFilename = activity.getDatabasePath("taximeter.db");
                List<String> _files;
                if (extStorageDirectory != null) {
                    File snapshotPath = new File(extStorageDirectory, "snapshots");
                    // Snapshots go into the zip only when the folder exists; otherwise it holds
                    // only the database.
                    if (snapshotPath.exists()) {
                        _files = Arrays.asList(
                                dbFullFilename.getAbsolutePath(),
                                extStorageDirectory + File.separator + "snapshots"
                        );
                    } else {
                        _files = Arrays.asList(
                                dbFullFilename.getAbsolutePath()
                        );
                    }
                } else { //Only database
                    _files = Arrays.asList(
                            dbFullFilename.getAbsolutePath()
                    );
                }
                FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                ZipOutputStream zippedOutputStream = new ZipOutputStream(fos);
                for (String file : _files ) {
                    File f = new File(file);
                    if (f.isDirectory()) {
                        // Entry names are paths relative to the folder's parent, starting with the
                        // separator, for example "/snapshots/a.png", which unzip resolves under
                        // its temp folder.
                        zipSubFolder(zippedOutputStream, f, f.getParent().length());
                    } else {
                        FileInputStream fis = new FileInputStream(f);
                        // The database is stored at the root as "taximeter.db", the name restore
                        // requires.
                        zippedOutputStream.putNextEntry(new ZipEntry(f.getName()));
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = fis.read(buffer)) >= 0) {
                            zippedOutputStream.write(buffer, 0, length);
                        }
                        fis.close();
                    }
                }
                // The zip stream is closed first so its central directory is written before the
                // file descriptor closes.
                zippedOutputStream.close();
                fos.close();
                pfd.close();
                bSuccess = true; //Successfully!!
            } catch (Exception e) {
                msg = e.toString();
                e.printStackTrace();
            }
            return bSuccess;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            final MainActivity activity = weakActivity.get();

            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                msg = "No Activity";
                //Show a message
                if (activity != null) {
                    Toast mToast = Toast.makeText(activity, activity.getResources().getString(R.string.stringMsg075) + ": " + msg, Toast.LENGTH_LONG);
                    mToast.setGravity(Gravity.TOP, 0, 400);
                    mToast.show();
                }
                return;
            }

            LinearLayout llProgressBar = activity.findViewById(R.id.llProgressBar);
            llProgressBar.setVisibility(View.INVISIBLE);
            llProgressBar.bringToFront();
            TextView tvProgressBar = activity.findViewById(R.id.tvProgressBar);
            tvProgressBar.setText(activity.getResources().getString(R.string.stringMsg035));
            TextView tvProgress = activity.findViewById(R.id.tvProgress);
            tvProgress.setText("");
            tvProgress.setVisibility(View.GONE);
            int color_new = ContextCompat.getColor(activity, R.color.colorPrimary);
            activity.progressbar_main.getIndeterminateDrawable().setColorFilter(color_new, PorterDuff.Mode.SRC_IN);
            DrawableCompat.setTint(activity.progressbar_main.getIndeterminateDrawable(), ContextCompat.getColor(activity, R.color.colorPrimary));
            activity.progressbar_main.setVisibility(View.GONE);

            //Allow touches again
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // Success and failure both end with a toast at the top of the screen.
            if (result) {
                //Show a message
                Toast mToast = Toast.makeText(activity, activity.getResources().getString(R.string.stringMsg074) + " " + msg, Toast.LENGTH_LONG);
                mToast.setGravity(Gravity.TOP, 0, 400);
                mToast.show();
            } else {
                //Show a message
                Toast mToast = Toast.makeText(activity, activity.getResources().getString(R.string.stringMsg075) + ": " + msg, Toast.LENGTH_LONG);
                mToast.setGravity(Gravity.TOP, 0, 400);
                mToast.show();
            }
            readDb = false; //The end.....
        }

        /**
         * Zip sub folder.
         */
        private void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {

            // Recurses into subfolders with the same base length, so every entry keeps its path
            // relative to the original parent.
            final int BUFFER = 2048;
            File[] fileList = folder.listFiles();
            BufferedInputStream origin;
            for (File file : fileList) {
                if (file.isDirectory()) {
                    zipSubFolder(out, file, basePathLength);
                } else {
                    byte[] data = new byte[BUFFER];
                    String unmodifiedFilePath = file.getPath();
                    String relativePath = unmodifiedFilePath.substring(basePathLength);
                    FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                    origin = new BufferedInputStream(fi, BUFFER);

                    ZipEntry entry = new ZipEntry(relativePath);
                    // The file's modification time is copied into the entry.
                    entry.setTime(file.lastModified()); // to keep modification time after unzipping
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }
        }
    }

    /**********************************
     *           ADD DRIVING          *
     *********************************/

    ///// An [INNER CLASS} which write the details into the database
    private static class addDriving extends AsyncTask<String, Void, String> {
        /**
         * Extras are captured on the main thread in onPreExecute, before doInBackground resets the
         * counts, so the saved row and the receipt use the values at stop time.
         */
        String result = null;
        BigDecimal extras1_price = BigDecimal.valueOf(0);
        BigDecimal extras2_price = BigDecimal.valueOf(0);
        BigDecimal extras3_price = BigDecimal.valueOf(0);
        BigDecimal extras4_price = BigDecimal.valueOf(0);
        int extras1_no, extras2_no, extras3_no, extras4_no;
        String extras1_name, extras2_name, extras3_name, extras4_name;
        StatusValue statusValue;
        int CashOrCard;
        long endDate;
        boolean printBill;

        // Weak references will still allow the Activity to be garbage-collected
        private final WeakReference<MainActivity> weakMainActivity;

        /**
         * Copies the totals into a new StatusValue, leaving out the date; endTime is passed in on
         * its own.
         */
        addDriving(MainActivity activity, int iCashOrCard, boolean pB, long endTime, StatusValue Value) {
            weakMainActivity = new WeakReference<>(activity);

            printBill = pB;
            CashOrCard = iCashOrCard;
            endDate = endTime;

            //Copy the values
            statusValue = new StatusValue(Value.getPrice(), Value.getDistance(), Value.getTime(),
                    Value.getWaitingtime(), Value.getPriceBD(), Value.getDistanceD(), Value.getTimeL(),
                    Value.getWaitingtimeL());

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            final MainActivity activity = weakMainActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            //Get the values of the extras
            extras1_no = extras.getNoExtras1();
            extras1_name = extras.getNameExtras1();
            extras2_no = extras.getNoExtras2();
            extras2_name = extras.getNameExtras2();
            extras3_no = extras.getNoExtras3();
            extras3_name = extras.getNameExtras3();
            extras4_no = extras.getNoExtras4();
            extras4_name = extras.getNameExtras4();

            extras1_price = extras.getExtras1();
            extras2_price = extras.getExtras2();
            extras3_price = extras.getExtras3();
            extras4_price = extras.getExtras4();

            //Show the progressbar
            LinearLayout llProgressBar = activity.findViewById(R.id.llProgressBar);

            // A transparent overlay with the white-on-blue spinner, the look used while a ride is
            // saved.
            llProgressBar.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));

            llProgressBar.setVisibility(View.VISIBLE);
            llProgressBar.bringToFront();
            TextView tvProgressBar = activity.findViewById(R.id.tvProgressBar);
            tvProgressBar.setText(activity.getResources().getString(R.string.stringMsg035));
            tvProgressBar.setVisibility(View.GONE);
            TextView tvProgress = activity.findViewById(R.id.tvProgress);
            tvProgress.setText("");
            tvProgress.setVisibility(View.GONE);

            int color_new = ContextCompat.getColor(activity, R.color.white);
            activity.progressbar_main.getIndeterminateDrawable().setColorFilter(color_new, PorterDuff.Mode.SRC_IN);
            DrawableCompat.setTint(activity.progressbar_main.getIndeterminateDrawable(), ContextCompat.getColor(activity, R.color.white));
            activity.progressbar_main.setBackgroundResource(R.drawable.progress_circles_blue);
            activity.progressbar_main.setVisibility(View.VISIBLE);

            //Block touches while saving
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE , WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        protected String doInBackground(String... params) {

            //Now run it...
            if (result == null) {
                final MainActivity activity = weakMainActivity.get();
                if (activity == null || activity.isFinishing()) {
                    if (activity != null) {
                        result = activity.getResources().getString(R.string.stringMsg023);
                    }
                    return null;
                }
                // wait until loading to values finished!!
                while (activity.loadingValues) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Thread.interrupted();
                    }
                }
                //Locked loading values and settings
                activity.loadingValues = true;

                try {
                    Taximeter.database = ((Taximeter) activity.getApplication()).dbhelper.getWritableDatabase();

                    // Check that we have permission
                    int permissionState_ai = ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                    // With location permission the row also gets the last coordinates; otherwise
                    // it is saved without them.
                    boolean permission = permissionState_ai == PackageManager.PERMISSION_GRANTED;

                    if (permission) { //Get last location from gps
                        ContentValues contentValues = new ContentValues();
                        // Money is stored in cents: 12.34 becomes 1234.
                        contentValues.put("Price", statusValue.getPriceBD().multiply(new BigDecimal(100)).longValue());
                        contentValues.put("TypeOfMoney", CashOrCard);
                        contentValues.put("EndDate", endDate);
                        contentValues.put("Distance", statusValue.getDistanceD());
                        contentValues.put("WaitingTime", statusValue.getWaitingtimeL());
                        contentValues.put("TotalTime", statusValue.getTimeL());

                        contentValues.put("CalculatingType", calculatingType); //Which type of calculating
                        contentValues.put("CalibrationValue", MainActivity.calibrate_percent); //Calibrate percent

                        contentValues.put("NoExtras1", extras1_no);
                        contentValues.put("Extras1Name", extras1_name);
                        contentValues.put("Extras1Price", extras1_price.multiply(new BigDecimal(100)).longValue());
                        contentValues.put("NoExtras2", extras2_no);
                        contentValues.put("Extras2Name", extras2_name);
                        contentValues.put("Extras2Price", extras2_price.multiply(new BigDecimal(100)).longValue());
                        contentValues.put("NoExtras3", extras3_no);
                        contentValues.put("Extras3Name", extras3_name);
                        contentValues.put("Extras3Price", extras3_price.multiply(new BigDecimal(100)).longValue());
                        contentValues.put("NoExtras4", extras4_no);
                        contentValues.put("Extras4Name", extras4_name);
                        contentValues.put("Extras4Price", extras4_price.multiply(new BigDecimal(100)).longValue());

                        // Asks the service for a last fix, then polls its finish flag up to 26
                        // times at 200 ms, about 5.2 seconds.
                        activity.mService.getLastLocation();
                        // Wait up to about five seconds for the last location
                        int loop = 0;
                        while (!LocationUpdatesService.finish && loop <= 25) {
                            try {
                                Thread.sleep(200);
                                loop++;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Without a fix the coordinates are simply not written.
                        if (LocationUpdatesService.latlng != null) {
                            contentValues.put("Latitude", String.valueOf(LocationUpdatesService.latlng.latitude));
                            contentValues.put("Longitude", String.valueOf(LocationUpdatesService.latlng.longitude));
                        }

                        // Updates the newest Driving row, the one inserted when the ride started.
                        Taximeter.database.update("Driving", contentValues, "rowid=(SELECT MAX(rowid) FROM Driving)", null);

                        result = activity.getResources().getString(R.string.stringMsg024);

                    } else { //Without GPS
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("Price", statusValue.getPriceBD().multiply(new BigDecimal(100)).longValue());
                        contentValues.put("TypeOfMoney", CashOrCard);
                        contentValues.put("EndDate", endDate);
                        contentValues.put("Distance", statusValue.getDistanceD());
                        contentValues.put("WaitingTime", statusValue.getWaitingtimeL());
                        contentValues.put("TotalTime", statusValue.getTimeL());

                        contentValues.put("CalculatingType", calculatingType); //Which type of calculating
                        contentValues.put("CalibrationValue", MainActivity.calibrate_percent); //Calibrate percent

                        contentValues.put("NoExtras1", extras1_no);
                        contentValues.put("Extras1Name", extras1_name);
                        contentValues.put("Extras1Price", extras1_price.multiply(new BigDecimal(100)).longValue());
                        contentValues.put("NoExtras2", extras2_no);
                        contentValues.put("Extras2Name", extras2_name);
                        contentValues.put("Extras2Price", extras2_price.multiply(new BigDecimal(100)).longValue());
                        contentValues.put("NoExtras3", extras3_no);
                        contentValues.put("Extras3Name", extras3_name);
                        contentValues.put("Extras3Price", extras3_price.multiply(new BigDecimal(100)).longValue());
                        contentValues.put("NoExtras4", extras4_no);
                        contentValues.put("Extras4Name", extras4_name);
                        contentValues.put("Extras4Price", extras4_price.multiply(new BigDecimal(100)).longValue());

                        Taximeter.database.update("Driving", contentValues, "rowid=(SELECT MAX(rowid) FROM Driving)", null);

                        result = activity.getResources().getString(R.string.stringMsg025);
                    }
                    //Reset the extras

                    ContentValues contentValues_extras = new ContentValues();
                    // Extras counts go back to zero both in the database and in memory, so the
                    // next ride starts clean.
                    contentValues_extras.put("NoExtras1", 0);
                    contentValues_extras.put("NoExtras2", 0);
                    contentValues_extras.put("NoExtras3", 0);
                    contentValues_extras.put("NoExtras4", 0);
                    Taximeter.database.update("Extras", contentValues_extras, "Id = 1", null);

                    extras.setNoExtras1(0);
                    extras.setNoExtras2(0);
                    extras.setNoExtras3(0);
                    extras.setNoExtras4(0);

                    // Remove the locations recorded after the end of the drive
                    Taximeter.database.delete(Taximeter.locationTableName,
                            "LocationDate > " + endDate, null);
                } catch (Exception e) {
                    // On failure the toast shows stringMsg026 plus the exception message.
                    result = activity.getResources().getString(R.string.stringMsg026) + e.getMessage();
                    Log.e("Categories Section:", e.getMessage());
                }
            }
            return result;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            final MainActivity activity = weakMainActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The toast shows whichever message doInBackground produced.
            if (s != null) {
                Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
            }
            activity.mpCash_register.setVolume(activity.volCash_register, activity.volCash_register);
            activity.mpCash_register.start();

            // Print the receipt
            if (printBill) {
                try {
                    Bundle printBundle = new Bundle();
                    printBundle.putString("MainActivity", "Print");
                    activity.firebaseAnalytics.logEvent("a_Print_receipt_MainActivity", printBundle);
                    // Without a connected socket the receipt is skipped and a toast says so; the
                    // save itself stands.
                    if (mBluetoothSocket == null || !mBluetoothSocket.isConnected()) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.stringMsg032), Toast.LENGTH_SHORT).show();
                    } else {
                        OutputStream outputStream = mBluetoothSocket.getOutputStream();
                        long timeL = statusValue.getTimeL();
                        // The receipt always prints H:MM:SS: 125,000 ms becomes "0:02:05", unlike
                        // getTime's "2:05".
                        long waitingTimeL = statusValue.getWaitingtimeL().longValue();
                        String waitingTime = String.format(Locale.getDefault(), "%d:%02d:%02d",
                                waitingTimeL / 3600000L,
                                waitingTimeL % 3600000L / 60000L,
                                waitingTimeL % 3600000L % 60000L / 1000L);
                        String time = String.format(Locale.getDefault(), "%d:%02d:%02d",
                                timeL / 3600000L,
                                timeL % 3600000L / 60000L,
                                timeL % 3600000L % 60000L / 1000L);
                        String price = activity.getString(R.string.stringMsg031) + currency + " " + statusValue.getPrice() + "\n";
                        String distance;
                        if (units.equals("km")) {
                            distance = statusValue.getDistance() + " km";
                        } else {
                            distance = statusValue.getDistance() + " mi";
                        }
                        long startDate = taximeterStartDate;
                        String bill = activity.getString(R.string.stringMsg027) + sdf.format(startDate) + "\n"
                                + activity.getString(R.string.stringMsg028) + sdf.format(endDate) + "\n"
                                + activity.getString(R.string.stringMsg029) + time + "\n"
                                + activity.getString(R.string.stringMsg167) + waitingTime + "\n"
                                + activity.getString(R.string.stringMsg030) + distance + "\n";

                        // Extras, names padded to a column
                        if (extras1_no > 0) {
                            String extrasName;
                            // Names shorter than 11 characters are padded after the colon to a
                            // width of 12, so "Tip" becomes "Tip:" plus 8 spaces; longer names get
                            // only the colon.
                            if (extras1_name.length() < 11) {
                                int padding = 11 - extras1_name.length();
                                extrasName = extras1_name + ":";
                                for (int j = 0; j < padding; j++) {
                                    extrasName = extrasName + " ";
                                }
                            } else {
                                extrasName = extras1_name + ":";
                            }
                            bill = bill + extrasName + extras1_no + "*" + extras1_price.setScale(2, RoundingMode.DOWN).toString() + "\n";
                        }
                        if (extras2_no > 0) {
                            String extrasName;
                            if (extras2_name.length() < 11) {
                                int padding = 11 - extras2_name.length();
                                extrasName = extras2_name + ":";
                                for (int j = 0; j < padding; j++) {
                                    extrasName = extrasName + " ";
                                }
                            } else {
                                extrasName = extras2_name + ":";
                            }
                            bill = bill + extrasName + extras2_no + "*" + extras2_price.setScale(2, RoundingMode.DOWN).toString() + "\n";
                        }
                        if (extras3_no > 0) {
                            String extrasName;
                            if (extras3_name.length() < 11) {
                                int padding = 11 - extras3_name.length();
                                extrasName = extras3_name + ":";
                                for (int j = 0; j < padding; j++) {
                                    extrasName = extrasName + " ";
                                }
                            } else {
                                extrasName = extras3_name + ":";
                            }
                            bill = bill + extrasName + extras3_no + "*" + extras3_price.setScale(2, RoundingMode.DOWN).toString() + "\n";
                        }
                        if (extras4_no > 0) {
                            String extrasName;
                            if (extras4_name.length() < 11) {
                                int padding = 11 - extras4_name.length();
                                extrasName = extras4_name + ":";
                                for (int j = 0; j < padding; j++) {
                                    extrasName = extrasName + " ";
                                }
                            } else {
                                extrasName = extras4_name + ":";
                            }
                            bill = bill + extrasName + extras4_no + "*" + extras4_price.setScale(2, RoundingMode.DOWN).toString() + "\n";
                        }
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        // Header fields come from preferences, with placeholder defaults when
                        // unset.
                        Print print = new Print(sdf);
                        String company = preferences.getString("company", "Example Cab");
                        String web = preferences.getString("web", "http://www.cab-company.example");
                        String email = preferences.getString("email", "info@cab-company.example");
                        print.PrintBill(bill, price, company, web, email, outputStream, activity);
                    }
                } catch (Exception e) {
                    Log.e("Failed to slide layout", "Tab 5 btnSlideLayout.setOnClickListener: ", e);
                    Toast.makeText(activity, activity.getResources().getString(R.string.stringMsg032), Toast.LENGTH_SHORT).show();
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString("MainActivity", "Add price");
            activity.firebaseAnalytics.logEvent("a_Add_price", bundle);
            activity.ivTaximeterStatus.setColorFilter(ContextCompat.getColor(activity, R.color.taximeterStatusGrey), PorterDuff.Mode.SRC_IN);

            // Reset taximeter values
            taximeterArrayDistTemp.clear();
            // Zeroing taximeterStartDate marks no ride running for every later query.
            taximeterStartDate = 0L;
            priceGlobal = BigDecimal.ZERO;
            distanceGlobal = 0.0;
            waitingTimeGlobal = 0L;
            timeGlobal = 0L;
            activity.noOfPolyLine = 0;
            activity.updateDisplayText(activity.df.format(0L), activity.dfSpeedAndDistance.format(0L),
                    activity.dfSpeedAndDistance.format(0L), "0:00", "0:00");
            Taximeter.database = ((Taximeter) activity.getApplication()).dbhelper.getWritableDatabase();

            // Reset the map, keeping only the last point of the line
            if (activity.mMap != null) {
                // The map is cleared, and the new options object keeps only the last point, so the
                // next ride's line starts there.
                activity.mMap.clear();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.stringMsg088), Toast.LENGTH_SHORT).show();
            }
            LatLng lastPoint = null;
            if (!activity.myPolylineOptionsInstance.getPoints().isEmpty()) {
                lastPoint = activity.myPolylineOptionsInstance.getPoints()
                        .get(activity.myPolylineOptionsInstance.getPoints().size() - 1);
            }
            activity.myPolylineOptionsInstance = new PolylineOptions().color(routeLineColor).width(routeLineSize);
            if (lastPoint != null) {
                activity.myPolylineOptionsInstance.add(lastPoint);
            }
            activity.myPolylineOptionsInstance.jointType(JointType.ROUND);
            taximeterPaused = false;
            // The shared route list is emptied in place.
            if (route != null && !route.isEmpty()) {
                route.clear();
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            activity.findViewById(R.id.rlPause).setVisibility(View.INVISIBLE);
            editor.putBoolean("taximeter_paused", false);
            editor.apply();
            activity.tvTaximeterStart.setBackgroundResource(R.drawable.rounded_button_green);
            activity.tvTaximeterStart.setText(R.string.stringMsg017);
            activity.tvTaximeterStop.setBackgroundResource(R.drawable.rounded_button);

            // Hide progress bar
            LinearLayout llProgressBar = activity.findViewById(R.id.llProgressBar);
            llProgressBar.setVisibility(View.INVISIBLE);
            llProgressBar.bringToFront();
            ((TextView) activity.findViewById(R.id.tvProgressBar)).setText(activity.getResources().getString(R.string.stringMsg035));
            TextView tvProgress = activity.findViewById(R.id.tvProgress);
            tvProgress.setText("");
            tvProgress.setVisibility(View.GONE);
            int progressbar_color = ContextCompat.getColor(activity, R.color.colorPrimary);
            activity.progressbar_main.getIndeterminateDrawable().setColorFilter(progressbar_color, PorterDuff.Mode.SRC_IN);
            DrawableCompat.setTint(activity.progressbar_main.getIndeterminateDrawable(), ContextCompat.getColor(activity, R.color.colorPrimary));
            activity.progressbar_main.setVisibility(View.GONE);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);  // enable screen touches

            // Tariff copies reset to zero so nothing carries into the next ride.
            Taximeter.startPrice = BigDecimal.ZERO;
            Taximeter.FirstKmEnabled = 0;
            Taximeter.FirstKmPrice = BigDecimal.ZERO;
            Taximeter.MinPriceEnabled = 0;
            Taximeter.MinPrice = BigDecimal.ZERO;
            // Releases the lock taken in doInBackground, letting refresh passes run again.
            activity.loadingValues = false;
            activity.closeWidget = true;

            // Open the details of the new drive
            Intent intent = new Intent(activity.getBaseContext(), DriveDetailsActivity.class);
            // id -1 tells DriveDetailsActivity to show the ride just saved.
            intent.putExtra("id", -1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivityForResult(intent, 2);
            activity.overridePendingTransition(R.anim.enter, R.anim.exit);
        }
    }


    /**********************************
     *           REFRESH DATA         *
     *********************************/

    @SuppressLint("StaticFieldLeak")
    private static class refreshData extends AsyncTask<String, Void, String> {

        /**
         * Each pass reloads tariffs and extras, schedules automatic tariff changes, and waits
         * briefly for the map. The overlay blocks touches until onPostExecute.
         */
        private final WeakReference<MainActivity> mainActivityWeakReference;

        MarkerOptions myMarkerOptions;
        List<PolylineOptions> polylineOptionsList;

        refreshData(MainActivity context) {
            mainActivityWeakReference = new WeakReference<>(context);

            polylineOptionsList = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            final MainActivity activity = mainActivityWeakReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Marks a database read in progress until onPostExecute clears it.
            readDb = true;

            LinearLayout llProgressBar = activity.findViewById(R.id.llProgressBar);
            llProgressBar.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));  // transparent background
            llProgressBar.setVisibility(View.VISIBLE);
            llProgressBar.bringToFront();
            TextView tvProgressBar = activity.findViewById(R.id.tvProgressBar);
            tvProgressBar.setText(activity.getResources().getString(R.string.stringMsg035));
            tvProgressBar.setVisibility(View.GONE);
            TextView tvProgress = activity.findViewById(R.id.tvProgress);
            tvProgress.setText("");
            tvProgress.setVisibility(View.GONE);
            // Set progress bar loading.
            int progressbar_color = ContextCompat.getColor(activity, R.color.white);
            activity.progressbar_main.getIndeterminateDrawable().setColorFilter(progressbar_color, PorterDuff.Mode.SRC_IN);
            DrawableCompat.setTint(activity.progressbar_main.getIndeterminateDrawable(), ContextCompat.getColor(activity, R.color.white));
            activity.progressbar_main.setBackgroundResource(R.drawable.progress_circles_blue);
            activity.progressbar_main.setVisibility(View.VISIBLE);
            // Set progress bar loading.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);  // disable screen touches
        }

        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(String... strings) {
            try {
                MainActivity activity = mainActivityWeakReference.get();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return null;
                }

                try {
                    // A fresh route list for this screen.
                    route = new ArrayList<>();

                    // The shared list is cleared in place, so every holder of tariffsArray sees
                    // the reload.
                    ArrayList<Tariffs> tariffs = MainActivity.tariffsArray;
                    tariffs.clear();
                    Cursor tarifsCursor = Taximeter.database.rawQuery("SELECT * FROM Tariffs", null);
                    int rows = tarifsCursor.getCount();
                    if (tarifsCursor.moveToFirst())
                        for (int row = 0; row < rows; row++) {

                            try {
                                // Each Tariffs gets its row position and its database Id; all
                                // prices are turned from cents into two decimals.
                                tariffs.add(
                                        new Tariffs(
                                                row,
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Id")),
                                                tarifsCursor.getString(tarifsCursor.getColumnIndex("Name")),
                                                new BigDecimal(tarifsCursor.getLong(tarifsCursor.getColumnIndex("Start"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN),
                                                new BigDecimal(tarifsCursor.getLong(tarifsCursor.getColumnIndex("Driving"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN),
                                                new BigDecimal(tarifsCursor.getLong(tarifsCursor.getColumnIndex("Waiting"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Monday")),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Tuesday")),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Wednesday")),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Thursday")),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Friday")),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Saturday")),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Sunday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeMonday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeTuesday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeWednesday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeThursday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeFriday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeSaturday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeSunday")),

                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("FirstKmEnabled")),
                                                BigDecimal.valueOf(tarifsCursor.getLong(tarifsCursor.getColumnIndex("FirstKmPrice"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("MinPriceEnabled")),
                                                BigDecimal.valueOf(tarifsCursor.getLong(tarifsCursor.getColumnIndex("MinPrice"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN)
                                        )
                                );


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            tarifsCursor.moveToNext();
                        }
                    tarifsCursor.close();
                    // An out-of-range activeTariffId throws here, and the catch below only logs
                    // it.
                    activeTariff = tariffs.get(activeTariffId);

                    // The old schedule is cancelled before a new one is built, so no earlier
                    // change fires later.
                    if (timerTariffChange != null) {
                        timerTariffChange.cancel();
                        timerTariffChange.purge();
                        timerTariffChange = null;
                    }

                    // Extras live in a single row; its prices are read as ints and turned from
                    // cents to two decimals.
                    Cursor extra = Taximeter.database.rawQuery("SELECT * FROM Extras", null);
                    if (extra.moveToFirst()) {
                        try {
                            int NO1 = extra.getInt(extra.getColumnIndex("NoExtras1"));
                            String str1 = extra.getString(extra.getColumnIndex("NameExtras1"));
                            int Ext1PrStr = extra.getInt(extra.getColumnIndex("Extras1Price"));
                            BigDecimal price1 = new BigDecimal(Ext1PrStr).divide(new BigDecimal(100), 2, RoundingMode.DOWN);

                            int NO2 = extra.getInt(extra.getColumnIndex("NoExtras2"));
                            String str2 = extra.getString(extra.getColumnIndex("NameExtras2"));
                            int Ext2PrStr = extra.getInt(extra.getColumnIndex("Extras2Price"));
                            BigDecimal price2 = new BigDecimal(Ext2PrStr).divide(new BigDecimal(100), 2, RoundingMode.DOWN);

                            int NO3 = extra.getInt(extra.getColumnIndex("NoExtras3"));
                            String str3 = extra.getString(extra.getColumnIndex("NameExtras3"));
                            int Ext3PrStr = extra.getInt(extra.getColumnIndex("Extras3Price"));
                            BigDecimal price3 = new BigDecimal(Ext3PrStr).divide(new BigDecimal(100), 2, RoundingMode.DOWN);

                            int NO4 = extra.getInt(extra.getColumnIndex("NoExtras4"));
                            String str4 = extra.getString(extra.getColumnIndex("NameExtras4"));
                            int Ext4PrStr = extra.getInt(extra.getColumnIndex("Extras4Price"));
                            BigDecimal price4 = new BigDecimal(Ext4PrStr).divide(new BigDecimal(100), 2, RoundingMode.DOWN);


                            extras = new Extras(NO1, str1, price1, NO2, str2, price2, NO3, str3, price3, NO4, str4, price4);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tarifsCursor.moveToNext();

                    }
                    extra.close();
//Automatic tariff change
                    Calendar now = Calendar.getInstance();
                    // year and month are read but only day of year, hour and minute take part in
                    // the checks below.
                    int year = now.get(Calendar.YEAR);
                    int month = now.get(Calendar.MONTH);
                    int day = now.get(Calendar.DAY_OF_YEAR);
                    int hour = now.get(Calendar.HOUR_OF_DAY);
                    int minute = now.get(Calendar.MINUTE);
                    ArrayList<Calendar> daysOfWeek = new ArrayList<>();

                    // Today and the next six days, so each weekday appears exactly once.
                    for (int i = 0; i < 7; i++) {
                        Calendar weekDay = Calendar.getInstance();
                        weekDay.add(Calendar.DAY_OF_MONTH, i);
                        daysOfWeek.add(weekDay);
                    }

                    ArrayList<Tariffs> closest = new ArrayList<>();
                    timerTariffChange = new Timer();
                    for (int i = 0; i < tariffs.size(); i++) {

                        // Each weekday works the same: the stored time gives hour and minute, set
                        // on that weekday within the next seven days with seconds at 0. If that is
                        // today and already passed, the tariff becomes a candidate and the time
                        // moves a week on. Then a changeTariff with sound is scheduled when
                        // subscribed and automatic change is on.
                        if (MainActivity.tariffsArray.get(i).getMonday() == 1 && MainActivity.tariffsArray.get(i).getTimeMonday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeMonday());
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    // For example at 14:30 today, a stored 08:00 has passed and
                                    // becomes a candidate, moved to the same weekday next week; a
                                    // stored 15:00 has not and fires today at 15:00.
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    if (subscribed && auto_tariff_change) {
                                        // This resolves to refreshData's own nested changeTariff,
                                        // created with the activity.
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }
                        }
                        // Same steps for Tuesday.
                        if (MainActivity.tariffsArray.get(i).getTuesday() == 1 && MainActivity.tariffsArray.get(i).getTimeTuesday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeTuesday());
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    if (subscribed && auto_tariff_change) {
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }
                        }
                        // Same steps for Wednesday.
                        if (MainActivity.tariffsArray.get(i).getWednesday() == 1 && MainActivity.tariffsArray.get(i).getTimeWednesday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeWednesday());
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    if (subscribed && auto_tariff_change) {
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }
                        }
                        // Same steps for Thursday.
                        if (MainActivity.tariffsArray.get(i).getThursday() == 1 && MainActivity.tariffsArray.get(i).getTimeThursday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeThursday());
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    if (subscribed && auto_tariff_change) {
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }
                        }
                        // Same steps for Friday.
                        if (MainActivity.tariffsArray.get(i).getFriday() == 1 && MainActivity.tariffsArray.get(i).getTimeFriday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeFriday());
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    if (subscribed && auto_tariff_change) {
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }
                        }
                        // Same steps for Saturday.
                        if (MainActivity.tariffsArray.get(i).getSaturday() == 1 && MainActivity.tariffsArray.get(i).getTimeSaturday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeSaturday());
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    if (subscribed && auto_tariff_change) {
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }

                        }

                        // Same steps for Sunday.
                        if (MainActivity.tariffsArray.get(i).getSunday() == 1 && MainActivity.tariffsArray.get(i).getTimeSunday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeSunday());
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    if (subscribed && auto_tariff_change) {
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }
                        }
                    }
                    // Only while the tariff is under automatic control, and only when some
                    // tariff's start has already passed today.
                    if (isTariffChangeAutomatic && !closest.isEmpty()) {
                        // Sorted by start time, so the last candidate is the one that began most
                        // recently, the tariff that should be active now.
                        Collections.sort(closest, (o1, o2) -> Long.compare(o1.getDateTime(), o2.getDateTime()));
                        if (activeTariff.getId() != closest.get(closest.size() - 1).getId()) {
                            Date date = new Date();
                            date.setTime(closest.get(closest.size() - 1).getDateTime());
                            if (subscribed && auto_tariff_change) {
                                // Its time is already past, and Timer runs a task scheduled in the
                                // past at once, so the switch happens immediately, without sound.
                                timerTariffChange.schedule(new changeTariff(closest.get(closest.size() - 1).getId(), false, activity), date);
                            }
                        }
                    }


                } catch (Exception e) {
                    Log.e("Tab1", "refreshData Exception:" + e.getMessage(), e);
                } finally {
                    Log.e("Tab1", "refreshData finally");
                }

                // Wait up to about three seconds for the map to become ready
                int i = 0;

                // Polls every 100 ms and gives up after 31 tries, about 3.1 seconds.
                while (!activity.googleMapisReady) {
                    i++;
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (i >30){break;}
                }

                return "Executed";
            } catch (Throwable thrown) {
                // Anything thrown leaves unchanged, checked exceptions included.
                throw rethrow(thrown);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(String s) {

            MainActivity mainActivity = mainActivityWeakReference.get();
            if (mainActivity == null || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                // do nothing
            } else {

                // A missing or empty name shows the stringMsg026 text with ", " removed instead.
                if (activeTariff != null && activeTariff.getName() != null && !activeTariff.getName().equals("")) {
                    mainActivity.tvTariffChange.setText(activeTariff.getName());
                } else {
                    mainActivity.tvTariffChange.setText(mainActivity.getString(R.string.stringMsg026).replace(", ", ""));
                }

                LinearLayout llProgressBar = mainActivity.findViewById(R.id.llProgressBar);
                llProgressBar.setVisibility(View.INVISIBLE);
                llProgressBar.bringToFront();
                TextView tvProgressBar = mainActivity.findViewById(R.id.tvProgressBar);
                tvProgressBar.setText(mainActivity.getResources().getString(R.string.stringMsg035));
                TextView tvProgress = mainActivity.findViewById(R.id.tvProgress);
                tvProgress.setText("");
                tvProgress.setVisibility(View.GONE);
                int colorOfIcons = ContextCompat.getColor(mainActivity, R.color.white);
                mainActivity.progressbar_main.getIndeterminateDrawable().setColorFilter(colorOfIcons, PorterDuff.Mode.SRC_IN);
                DrawableCompat.setTint(mainActivity.progressbar_main.getIndeterminateDrawable(),
                        ContextCompat.getColor(mainActivity, R.color.white));
                mainActivity.progressbar_main.setBackgroundColor(R.drawable.progress_circles_blue);
                mainActivity.progressbar_main.setVisibility(View.GONE);
                mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // The read is over, so readDb drops here, on the main thread.
                readDb = false;
                // With a ride running, the next pass redraws the route and the refresh starts with
                // no delay.
                if(Taximeter.taximeterStarted) {
                    mainActivity.reDrawRouteLine = true;
                    mainActivity.createTimer(0, refreshTime);
                }
            }
        }

        /**
         * Because T is erased, the cast does nothing at runtime, so any Throwable, checked ones
         * included, is thrown without a throws clause. The RuntimeException return type lets a
         * caller write "throw rethrow(e)" so the compiler sees the branch end.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Runs on timerTariffChange's thread. Subscription and the automatic setting are checked
         * again when it fires, then the tariff is switched, persisted, and shown on the main
         * thread.
         */
        static class changeTariff extends TimerTask {

            private int tariffId;
            private boolean playAudio;
            MainActivity mainActivity;

            public changeTariff(int tariffId, boolean playAudio, MainActivity mainActivity) {
                this.tariffId = tariffId;
                this.playAudio = playAudio;
                this.mainActivity = mainActivity;
            }

            @Override
            public void run() {
                if(subscribed) {
                    if (auto_tariff_change) {

                        isTariffChangeAutomatic = true;
                        // tariffId is used as an index into tariffsArray.
                        activeTariff = tariffsArray.get(tariffId);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
                        editor.putBoolean("is_tariff_change_automatic", isTariffChangeAutomatic);
                        editor.putInt("active_tariff_id", activeTariff.getId());
                        editor.apply();
                        activeTariffId = activeTariff.getId();

                        // Sound, label and analytics touch the UI, so they run on the main thread.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (playAudio) {
                                    mainActivity.managerOfSound();
                                }
                                mainActivity.tvTariffChange.setText(activeTariff.getName());

                                Log.e("changeTariff", activeTariff.getName() + ": " + sdf.format(new Date().getTime()));

                                Bundle params = new Bundle();
                                params.putString("MainActivity", "Tariff auto changed");
                                params.putString("Active_Tariff_Id", String.valueOf(activeTariff.getId()));
                                params.putString("Active_Tariff_Name", String.valueOf(activeTariff.getName()));
                                params.putString("Active_Tariff_Start", String.valueOf(activeTariff.getStart()));
                                params.putString("Active_Tariff_Driving", String.valueOf(activeTariff.getDriving()));
                                params.putString("Active_Tariff_Waiting", String.valueOf(activeTariff.getWaiting()));
                                mainActivity.firebaseAnalytics.logEvent("a_Tariff_auto_changed", params);

                            }
                        });
                    }
                }
            }
        }


    }



    /**
     * Stored by ordinal in TypeOfMoney, so CASH is 0 and CREDITCARD is 1; reordering the constants
     * would change what saved rides mean.
     */
    public enum TypeOfMoney {CASH, CREDITCARD}

    @SuppressLint("StaticFieldLeak")
    private static class FinishDriving extends AsyncTask<String, Void, StatusValue> {
        private final WeakReference<MainActivity> mainActivityWeakReference;
        long lastTimeCalculatedValue;
        StatusValue statusValue = null;

        FinishDriving(MainActivity context, long timeCalculatedValue) {
            mainActivityWeakReference = new WeakReference<>(context);
            lastTimeCalculatedValue = timeCalculatedValue;
        }

        @Override
        protected void onPreExecute() {
            MainActivity mainActivity = mainActivityWeakReference.get();
            if (mainActivity == null || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                // do nothing
            } else {
                LinearLayout llProgressBar = mainActivity.findViewById(R.id.llProgressBar);
                llProgressBar.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.transparent));
                llProgressBar.setVisibility(View.VISIBLE);
                llProgressBar.bringToFront();
                TextView tvProgressBar = mainActivity.findViewById(R.id.tvProgressBar);
                tvProgressBar.setText(mainActivity.getResources().getString(R.string.stringMsg035));
                tvProgressBar.setVisibility(View.GONE);
                TextView tvProgress = mainActivity.findViewById(R.id.tvProgress);
                tvProgress.setText("");
                tvProgress.setVisibility(View.GONE);
                int colorOfIcons = ContextCompat.getColor(mainActivity, R.color.white);
                mainActivity.progressbar_main.getIndeterminateDrawable().setColorFilter(colorOfIcons, PorterDuff.Mode.SRC_IN);
                DrawableCompat.setTint(mainActivity.progressbar_main.getIndeterminateDrawable(),
                        ContextCompat.getColor(mainActivity, R.color.white));
                mainActivity.progressbar_main.setBackgroundResource(R.drawable.progress_circles_blue);
                mainActivity.progressbar_main.setVisibility(View.VISIBLE);
                mainActivity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }

        @Override
        protected StatusValue doInBackground(String... params) {
            MainActivity mainActivity = mainActivityWeakReference.get();
            if (mainActivity == null || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                return null;
            }
            // Computed off the main thread, since it reads every location row of the ride.
            return mainActivity.calculateValuesFromDbFinish(lastTimeCalculatedValue);
        }

        @Override
        protected void onPostExecute(StatusValue result) {

            MainActivity mainActivity = mainActivityWeakReference.get();
            if (mainActivity == null || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                // do nothing
            } else {
                LinearLayout llProgressBar = mainActivity.findViewById(R.id.llProgressBar);
                llProgressBar.setVisibility(View.INVISIBLE);
                llProgressBar.bringToFront();
                TextView tvProgressBar = mainActivity.findViewById(R.id.tvProgressBar);
                tvProgressBar.setText(mainActivity.getResources().getString(R.string.stringMsg035));
                TextView tvProgress = mainActivity.findViewById(R.id.tvProgress);
                tvProgress.setText("");
                tvProgress.setVisibility(View.GONE);
                int colorOfIcons = ContextCompat.getColor(mainActivity, R.color.colorPrimary);
                mainActivity.progressbar_main.getIndeterminateDrawable().setColorFilter(colorOfIcons, PorterDuff.Mode.SRC_IN);
                DrawableCompat.setTint(mainActivity.progressbar_main.getIndeterminateDrawable(),
                        ContextCompat.getColor(mainActivity, R.color.colorPrimary));
                mainActivity.progressbar_main.setVisibility(View.GONE);
                mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                final SharedPreferences.Editor editor = pref.edit();
                final Dialog alert = new Dialog(mainActivity);
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

                alert.setContentView(R.layout.dialog_add);
                // The dialog closes only through its buttons.
                alert.setCancelable(false);
                alert.setCanceledOnTouchOutside(false);
                final RadioButton rbCash = alert.findViewById(R.id.rbCash);
                rbCash.setChecked(true);
                final RadioButton rbCreditCard = alert.findViewById(R.id.rbCreditCard);
                ImageView ivLockPrint = (ImageView) alert.findViewById(R.id.ivLockPrint);
                final Switch swPrintBill = (Switch) alert.findViewById(R.id.swPrintBill);
                // The print switch works only for subscribers; its state is saved to "print_bill"
                // on every tap.
                if (subscribed) {
                    ivLockPrint.setVisibility(View.INVISIBLE);
                    swPrintBill.setEnabled(true);
                    swPrintBill.setChecked(pref.getBoolean("print_bill", false));
                    swPrintBill.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editor.putBoolean("print_bill", swPrintBill.isChecked());
                            editor.apply();
                        }
                    });
                } else {
                    ivLockPrint.setVisibility(View.VISIBLE);
                    swPrintBill.setEnabled(false);
                }
                // The price is the string from the final calculation, prefixed with the currency.
                String priceText = currency + " " + result.getPrice();
                ((TextView) alert.findViewById(R.id.tvPrice)).setText(priceText);

                alert.findViewById(R.id.btnDlgYes)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Marked stopped before saving, so refresh and receiver logic see
                                // the ride as over.
                                Taximeter.taximeterStarted = false;

                                // The refresh timer stops so no pass reads the ride while it is
                                // saved; addDriving still waits for a pass already running.
                                if (mainActivity.timer != null) {
                                    mainActivity.timer.cancel();
                                    mainActivity.timer.purge();
                                    mainActivity.timer = null;
                                }

                                boolean printStatus = false;
                                if (subscribed) {
                                    printStatus = swPrintBill.isChecked();
                                }

                                // Cash is checked by default, and the final else also falls back
                                // to cash.
                                if (rbCash.isChecked()) {
                                    // cash
                                    new addDriving(mainActivity, TypeOfMoney.CASH.ordinal(), printStatus, lastTimeCalculatedValue, result).execute();
                                } else if (rbCreditCard.isChecked()) {
                                    // card
                                    new addDriving(mainActivity, TypeOfMoney.CREDITCARD.ordinal(), printStatus, lastTimeCalculatedValue, result).execute();
                                } else {
                                    // cash
                                    new addDriving(mainActivity, TypeOfMoney.CASH.ordinal(), printStatus, lastTimeCalculatedValue, result).execute();
                                }

                                alert.dismiss();
                            }
                        });
                alert.findViewById(R.id.btnDlgNo)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // No only closes the dialog; the ride, timer and totals are left
                                // as they were.
                                alert.dismiss();
                            }
                        });
                alert.show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {}
    }

    public class changeTariff extends TimerTask {

        private int tariffId;
        private boolean playAudio;

        public changeTariff(int tariffId, boolean playAudio) {
            this.tariffId = tariffId;
            this.playAudio = playAudio;
        }

        @Override
        public void run() {
            // only switch tariffs automatically while the taximeter is idle
            if (!Taximeter.taximeterStarted) {

                isTariffChangeAutomatic = true;
                activeTariff = tariffsArray.get(tariffId);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                editor.putBoolean("is_tariff_change_automatic", isTariffChangeAutomatic);
                editor.putInt("active_tariff_id", activeTariff.getId());
                editor.apply();
                activeTariffId = activeTariff.getId();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playAudio) {
                            managerOfSound();
                        }
                        tvTariffChange.setText(activeTariff.getName());

                        Log.e("changeTariff", activeTariff.getName() + ": " + sdf.format(new Date().getTime()));

                        Bundle params = new Bundle();
                        params.putString("MainActivity", "Tariff auto changed");
                        params.putString("Active_Tariff_Id", String.valueOf(activeTariff.getId()));
                        params.putString("Active_Tariff_Name", String.valueOf(activeTariff.getName()));
                        params.putString("Active_Tariff_Start", String.valueOf(activeTariff.getStart()));
                        params.putString("Active_Tariff_Driving", String.valueOf(activeTariff.getDriving()));
                        params.putString("Active_Tariff_Waiting", String.valueOf(activeTariff.getWaiting()));
                        if (firebaseAnalytics != null) {
                            firebaseAnalytics.logEvent("a_Tariff_auto_changed", params);
                        }

                    }
                });
            }
        }
    }
}
