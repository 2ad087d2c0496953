package com.eltevex.taximeter;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.SquareCap;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltevex.taximeter.printer.DeviceListActivity;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * This is the main meter screen. The ride totals, the active tariff and the settings are kept in
 * static fields, so other classes read them from here.
 */
public class MainActivity extends AppCompatActivity
        implements OnMapReadyCallback, Runnable {

    /**
     * This is the tariff used for new rides and shown on the tariff button. It is replaced when
     * the user picks another one.
     */
    public static Tariffs activeTariff;
    public static int activeTariffId;
    public static ArrayList<Tariffs> tariffsArray;
    public static Extras extras;
    public static String units;
    public static String currency;
    public static double crossoverSpeed;
    public static boolean isTariffChangeAutomatic;
    public static boolean drawRouteLine;
    public static String dateFormat;
    public static SimpleDateFormat sdf;
    public static String mapType;
    public static boolean show_debug_panel;
    public static String audio_tariff_change;
    public static boolean auto_tariff_change;
    public static int refreshTime;
    public static Integer calibrate_percent;
    public static boolean showMap;
    /**
     * This mirrors the "taximeter_paused" preference. It is kept in sync on every pause and
     * resume.
     */
    public static boolean taximeterPaused;
    public static String language;
    public static boolean subscribed;
    /**
     * The start time of the current ride in epoch milliseconds. It is written to the Driving row
     * and used to name the location table.
     */
    public static long taximeterStartDate;
    /**
     * This is cleared when a new ride starts. It is a static list, so it must already exist before
     * the first start.
     */
    public static ArrayList<LatLng> taximeterArrayDistTemp;
    public static BluetoothAdapter mBluetoothAdapter;
    public static BluetoothDevice mBluetoothDevice;
    public static BluetoothSocket mBluetoothSocket;

    boolean closeWidget;
    public PolylineOptions myPolylineOptionsInstance;
    public PolylineOptions myPolylineOptionsInstanceBlackLine;
    /**
     * The width of the coloured route line. The black outline is always 6 wider.
     */
    public static int routeLineSize;
    int routeLineSizeBlack = 24;
    public static int routeLineColor;
    public static int fontColor;
    public static String fontType;
    public static boolean fullScreen;
    public static boolean sendDataToTaximanager;
    public static boolean autoHideBottomButtons;
    public static String calculatingType;
    /**
     * This is reset to 0 when a new ride starts.
     */
    int noOfPolyLine = 0;

    Long lastTimeCalculateValues;

    private Timer timer;

    Animation slide_down;
    Animation slide_up;

    private ProgressBar progressbar_main;
    TextView tvBattery;
    ImageView ivBattery;
    TextView tvDebug;
    TextView tvCurrency;
    TextView tvSpeedMeterTitle;
    TextView tvDistanceMeterTitle;
    TextView tvTimeMeterTitle;
    TextView tvWaitingTimeMeterTitle;
    TextView tvPriceTitle;
    TextView tvPriceMeter;
    TextView tvSpeedMeter;
    TextView tvDistanceMeter;
    TextView tvTimeMeter;
    TextView tvWaitingTimeMeter;
    ImageView ivTaximeterStatus;
    ImageView ivTaximeterPauseSignal;
    TextView tvPause;
    LinearLayout llTools;
    TextView tvTariffChange;
    ImageView ivOpenMenu;
    ImageView ivExtras;
    TextView tvTaximeterStart;
    TextView tvTaximeterStop;

    SupportMapFragment mapFragment;

    /**
     * Prices are always shown with two decimals, e.g. 7 shows as "7.00".
     */
    DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Speed and distance are shown with one decimal, e.g. 12.34 shows as "12.3".
     */
    DecimalFormat dfSpeedAndDistance = new DecimalFormat("0.0");

    private ProgressBar pbRefreshValues;
    private FirebaseAnalytics firebaseAnalytics;

    MediaPlayer mpClick = new MediaPlayer();
    float volClick = (float) (1.0 - Math.log(0.0) / Math.log(100.0));
    MediaPlayer mpCash_register = new MediaPlayer();


    /**
     * This is the fare. Extras change it by exact amounts and then truncate it to two decimals.
     */
    public static BigDecimal priceGlobal;

    /**
     * This is zeroed in onCreate and whenever a new ride starts.
     */
    public static Long timeGlobal;

    /**
     * This is zeroed together with the other totals.
     */
    public static Long waitingTimeGlobal;

    /**
     * This is zeroed in onCreate and on every new ride.
     */
    public static Double distanceGlobal;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply a fix if needed before loading the layout.
        fixGoogleMapBug();

        timer = new Timer();

        // The decimal separator follows the device locale, so 3.5 shows as "3,50" where a comma is
        // the separator. priceGlobal.toString() always uses a dot.
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.getDefault()));
        dfSpeedAndDistance.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.getDefault()));
        setTheme(R.style.AppThemeNoActionBar);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().hide();

        // Every onCreate zeroes the running totals before any view shows them.
        priceGlobal = BigDecimal.ZERO;
        distanceGlobal = 0.0;
        timeGlobal = 0L;
        waitingTimeGlobal = 0L;

        // Keeps the screen on for as long as this window is shown, so the meter stays visible
        // during a ride.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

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

        String length_format = sharedPref.getString("length_format", "Imperial");
        // Any stored value other than "Metric", including one that is not recognised, falls back
        // to miles.
        if (length_format.equals("Imperial")) {
            units = "mi";
        } else if (length_format.equals("Metric")) {
            units = "km";
        } else {
            units = "mi";
        }

        crossoverSpeed = sharedPref.getFloat("crossover_speed", 10.0f);
        isTariffChangeAutomatic = sharedPref.getBoolean("is_tariff_change_automatic", true);

        currency = sharedPref.getString("currency", "$");

        drawRouteLine = sharedPref.getBoolean("map_draw_route_line", true);

        dateFormat = sharedPref.getString("date_format", "MM/dd/yyyy h:mm a");
        // Built once from the preference, so a changed date_format only applies the next time
        // onCreate runs.
        sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());

        mapType = sharedPref.getString("map_type", "Satellite");

        show_debug_panel = sharedPref.getBoolean("show_debug_panel", false);

        audio_tariff_change = sharedPref.getString("audio_tariff_change", "ding+voice");

        auto_tariff_change = sharedPref.getBoolean("auto_tariff_change", false);

        fullScreen = sharedPref.getBoolean("full_screen", true);

        sendDataToTaximanager = sharedPref.getBoolean("send_data_to_taximanager", false);

        calculatingType = sharedPref.getString("calculating_type", "distance+wait");

        // route_line_size and refresh_time are stored as strings and parsed here. A non-numeric
        // stored value throws NumberFormatException inside onCreate.
        routeLineSize = Integer.parseInt(sharedPref.getString("route_line_size", "18"));

        autoHideBottomButtons = sharedPref.getBoolean("autohide_bottom_buttons", false);

        refreshTime = Integer.parseInt(sharedPref.getString("refresh_time", "6"));

        calibrate_percent = sharedPref.getInt("calibrate_percent", 0);

        Taximeter.showWidget = sharedPref.getBoolean("show_widget", false);

        // The outline is always 6 wider than the route line, so the black line stays visible
        // behind it at any chosen size. This replaces the field initializer of 24, which matches
        // the default size of 18 plus 6.
        routeLineSizeBlack = routeLineSize + 6;

        String font_color = sharedPref.getString("font_color", "White");
        // The orange fallback applies only when a null is stored. A missing key already yields
        // "White" from the default.
        if (font_color != null) {
            fontColor = getFontColorInt(font_color);
        } else {
            fontColor = getResources().getColor(R.color.fontColorOrange);
        }

        fontType = sharedPref.getString("font_type", "Normal");

        String route_line_color = sharedPref.getString("route_line_color", "Green");
        // The same fallback rule as the font colour. A missing key yields "Green".
        if (route_line_color != null) {
            routeLineColor = getFontColorInt(route_line_color);
        } else {
            routeLineColor = getResources().getColor(R.color.fontColorOrange);
        }


        activeTariffId = sharedPref.getInt("active_tariff_id", 0);


        llTools = findViewById(R.id.llTools);

        showMap = sharedPref.getBoolean("map_visible", true);
        // Restores the paused state written by the start/pause button, so a pause survives a
        // restart of the activity.
        taximeterPaused = sharedPref.getBoolean("taximeter_paused", false);


        language = sharedPref.getString("language", "en_US");

        // Load the animations.
        slide_down = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(this, R.anim.slide_up);


        tvPriceMeter = findViewById(R.id.tvPriceMeter);
        tvPriceTitle = findViewById(R.id.tvPriceTitle);
        tvPriceTitle.setText(getResources().getString(R.string.stringMsg047).toLowerCase());

        // Apply spacing between the letters for the price meter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setLetterSpacing exists from API 21 on. Older versions use a horizontal text scale
            // with the same dimension value instead.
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
        ivOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                // Check if the user is subscribed.
                checkSubscription();

                //Inflate the dialog_menu.xml.
                final Dialog alert = new Dialog(MainActivity.this);
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                alert.setContentView(R.layout.dialog_menu);


                LinearLayout llHistory = alert.findViewById(R.id.llHistory);
                llHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();
                        // This is set before every switch to another screen from this menu.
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

                        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                        // Devices without Bluetooth only get a toast. No device selection is
                        // started.
                        if (mBluetoothAdapter == null) {
                            Toast.makeText(MainActivity.this, getString(R.string.stringMsg032), Toast.LENGTH_SHORT).show();
                        } else {
                            if (!mBluetoothAdapter.isEnabled()) {
                                //Prompt user to turn on Bluetooth.
                                closeWidget = true;
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                MainActivity.this.overridePendingTransition(0, 0);
                                enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // Request code 2 identifies the result of the Bluetooth-enable
                                // prompt.
                                startActivityForResult(enableBtIntent, 2);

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
                                                try {
                                                    OutputStream os = mBluetoothSocket.getOutputStream();
                                                    PrintConnected(os);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                // The socket is closed and the device cleared after
                                                // every print. The next print therefore goes through
                                                // the device list again. The closing still happens
                                                // if writing the output stream failed.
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
                                        ListPairedDevices();
                                        Intent connectIntent = new Intent(MainActivity.this, DeviceListActivity.class);
                                        MainActivity.this.overridePendingTransition(0, 0);
                                        connectIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        // Request code 1 identifies the result of the device
                                        // chooser. The paired devices are listed just before it is
                                        // launched.
                                        startActivityForResult(connectIntent, 1);
                                    }

                                } else {
                                    closeWidget = true;
                                    ListPairedDevices();
                                    Intent connectIntent = new Intent(MainActivity.this, DeviceListActivity.class);
                                    MainActivity.this.overridePendingTransition(0, 0);
                                    connectIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivityForResult(connectIntent, 1);
                                }
                            }
                        }
                        // The menu closes whichever Bluetooth branch was taken.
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
                                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // Request code 104 identifies the import result. Only zip
                                        // documents can be picked, and persistable read permission
                                        // is requested for the chosen file.
                                        startActivityForResult(intent, 104);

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
                                // Locale.US keeps the backup file name in ASCII digits and a fixed
                                // pattern, e.g. backup_taximeter_dd-MM-yyyy_HH-mm-ss.zip,
                                // regardless of the device locale.
                                String currentDate = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(currentTime);

                                String[] mimeTypes = new String[]{"application/zip"};

                                //Create file with "Create Document" from picker..
                                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("application/zip");
                                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                                intent.putExtra(Intent.EXTRA_TITLE, "backup_taximeter_" + currentDate + ".zip");
                                // Request code 103 identifies the export result. The user picks
                                // where the zip is created, and the title is only the suggested
                                // name.
                                startActivityForResult(intent, 103);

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

                        // Any failure while sharing is ignored, so the menu still closes.
                        try {
                            Bundle params = new Bundle();
                            params.putString("MainActivity", "Share Taximeter");
                            // Analytics events are only logged when an instance exists. Without
                            // one, the share still runs.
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
                            // The database version is read inside the same try. If the package
                            // lookup fails, the dialog shows "?" for the version and 0 for the
                            // database.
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
                        privacyPolicy.setSpan(new UnderlineSpan(), 0, privacyPolicy.length(), 0);
                        tvPrivacyPolicy.setText(privacyPolicy);
                        tvPrivacyPolicy.setTextColor(Color.BLUE);
                        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertAbout.dismiss();

                                Intent privacyPolicy = new Intent(MainActivity.this, PrivacyPolicy.class);
                                privacyPolicy.putExtra("started_from", "MainActivity");
                                // CLEAR_TOP brings back an existing Privacy Policy screen instead
                                // of stacking a new one. The "started_from" extra tells that
                                // screen where it was opened from.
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

                        Intent purchaseActivity = new Intent(MainActivity.this, PurchaseActivity.class);
                        // The same flags and extra as the privacy policy launch.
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
                                startService(startServiceIntent);

                                //Close BT socket
                                try {
                                    // A failure while closing the socket is only logged, so
                                    // exiting always proceeds to finish().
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
        ivExtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                // Extras can only be edited during a ride. When no ride is running, the icon only
                // plays the click. This code also expects extras to be loaded already.
                if (Taximeter.taximeterStarted) {
                    final Dialog dialog = new Dialog(MainActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setContentView(R.layout.dialog_extras2);

                    // Extras1
                    final TextView tvExtras1 = dialog.findViewById(R.id.tvExtras1);
                    // Shows name, count, unit price and total, e.g. "Airport: 2 x 5.00 = 10.00".
                    // The total is recomputed from the count, not read from the price meter.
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

                            int no = extras.getNoExtras1();
                            // The count of each extra is capped at 10. Further taps do nothing and
                            // add nothing to the price.
                            if (no < 10) {
                                extras.setNoExtras1(++no);

                                try {
                                    Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                                    ContentValues cv = new ContentValues();
                                    cv.put("NoExtras1", no);
                                    // All extras counts live in the single Extras row with Id = 1.
                                    // If the database write fails, the in-memory count and the
                                    // price are still changed.
                                    Taximeter.database.update("Extras", cv, "Id = 1", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String temp = extras.getNameExtras1() +
                                        ": " + extras.getNoExtras1() +
                                        " x " + extras.getExtras1() +
                                        " = " + (extras.getExtras1()).multiply(new BigDecimal(extras.getNoExtras1()));
                                tvExtras1.setText(temp);

                                priceGlobal = priceGlobal.add(extras.getExtras1());
                                // Each extra is added before truncating to two decimals.
                                // RoundingMode.DOWN drops digits instead of rounding, so 12.349
                                // becomes 12.34.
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
                            // The count never goes below 0, so the price is only reduced for units
                            // that were actually added.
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
                                // The same two-decimal truncation as when adding. Adding and then
                                // removing one unit of a two-decimal extra returns the price to
                                // its earlier value.
                                priceGlobal = priceGlobal.setScale(2, RoundingMode.DOWN);
                                tvPriceMeter.setText(priceGlobal.toString());
                            }
                        }
                    });


                    // Extras2
                    final TextView tvExtras2 = dialog.findViewById(R.id.tvExtras2);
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
        tvTaximeterStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                checkLastRowDriving();

                // The button has three roles. With no ride it asks to start one. During a paused
                // ride it resumes. During a running ride it pauses.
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
                            // The same null guard as for sharing. Starting a ride does not depend
                            // on analytics.
                            if (firebaseAnalytics != null) {
                                firebaseAnalytics.logEvent("a_Start_driving", params);
                            }

                            tvTaximeterStart.setBackgroundResource(R.drawable.rounded_button_orange);
                            tvTaximeterStart.setText(R.string.stringMsg141);
                            // The stop button turns red once a ride exists, and the status icon is
                            // reset to grey.
                            tvTaximeterStop.setBackgroundResource(R.drawable.rounded_button_red);
                            ivTaximeterStatus.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.taximeterStatusGrey),
                                    PorterDuff.Mode.SRC_IN);

                            // Reset the values for a new driving.
                            priceGlobal = BigDecimal.ZERO;
                            // All totals and the recorded points are cleared before the new
                            // Driving row is written, so nothing from the previous ride carries
                            // over.
                            distanceGlobal = 0.0;
                            waitingTimeGlobal = 0L;
                            timeGlobal = 0L;
                            taximeterArrayDistTemp.clear();
                            noOfPolyLine = 0;

                            Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();

                            // The start-related tariff values are copied when the ride starts.
                            // Later tariff changes do not alter them for this ride.
                            Taximeter.startPrice = activeTariff.getStart();
                            Taximeter.FirstKmEnabled = activeTariff.getFirstKmEnabled();
                            Taximeter.FirstKmPrice = activeTariff.getFirstKmPrice();
                            Taximeter.MinPriceEnabled = activeTariff.getMinPriceEnabled();
                            Taximeter.MinPrice = activeTariff.getMinPrice();
                            // The start time is stored in epoch milliseconds. The same value names
                            // the location table below.
                            taximeterStartDate = (new Date()).getTime();

                            ContentValues cv = new ContentValues();
                            cv.put("StartDate", taximeterStartDate);
                            // Money is stored as whole cents in a long. A start price of 3.50 is
                            // stored as 350. longValue() drops any fraction beyond cents, so 3.505
                            // is also stored as 350.
                            cv.put("StartPrice", Taximeter.startPrice.multiply(new BigDecimal(100)).longValue());
                            cv.put("CrossoverSpeed", crossoverSpeed);
                            cv.put("FirstKmEnabled", activeTariff.getFirstKmEnabled());
                            // The first-km price and the minimum price use the same cents encoding
                            // as StartPrice. Whatever reads the Driving row must divide by 100.
                            cv.put("FirstKmPrice", activeTariff.getFirstKmPrice().multiply(new BigDecimal(100)).longValue());
                            cv.put("MinPriceEnabled", activeTariff.getMinPriceEnabled());
                            cv.put("MinPrice", activeTariff.getMinPrice().multiply(new BigDecimal(100)).longValue());
                            Taximeter.database.insert("Driving", null, cv);

                            //reset the myPolylineOptionsInstance
                            myPolylineOptionsInstance = new PolylineOptions()
                                    .color(routeLineColor)
                                    .width(routeLineSize);
                            // A new ride uses round caps. The segments built on pause and resume
                            // use square caps.
                            myPolylineOptionsInstance.endCap(new RoundCap());
                            myPolylineOptionsInstance.startCap(new RoundCap());
                            myPolylineOptionsInstance.jointType(JointType.ROUND);

                            myPolylineOptionsInstanceBlackLine = new PolylineOptions()
                                    .color(Color.argb(255, 0, 0, 0))
                                    .width(routeLineSizeBlack);
                            myPolylineOptionsInstanceBlackLine.startCap(new RoundCap());
                            myPolylineOptionsInstanceBlackLine.endCap(new RoundCap());
                            myPolylineOptionsInstanceBlackLine.jointType(JointType.ROUND);
                            // Drawn one z-level below the coloured line and wider, so the black
                            // line shows as an outline on both sides. With the default size of 18,
                            // the black line is 24 wide, leaving 3 px visible on each side.
                            myPolylineOptionsInstanceBlackLine.zIndex(myPolylineOptionsInstance.getZIndex() - 1);


                            updateDisplayTextWithoutSpeed(
                                    df.format(0),
                                    dfSpeedAndDistance.format(0),
                                    "0:00",
                                    "0:00");

                            // A new ride always begins unpaused, even if the previous one ended
                            // while paused.
                            taximeterPaused = false;
                            RelativeLayout rlPause = findViewById(R.id.rlPause);
                            rlPause.setVisibility(View.INVISIBLE);


                            //Check if the location table for the current month and year exists.
                            if (!Taximeter.checkIfExistLocationTable(new Date(taximeterStartDate))) {
                                //Create the Location table.
                                Taximeter.createLocationTable(new Date(taximeterStartDate));
                            } else {
                                // Location tables are split by month and year, e.g. month 03 gives
                                // "Locations_03_YYYY". Locale.US keeps the digits ASCII, so the
                                // table name matches the one that was created, whatever the device
                                // language.
                                String dateTemp = new SimpleDateFormat("_MM_yyyy", Locale.US).
                                        format(taximeterStartDate);
                                Taximeter.locationTableName = "Locations" + dateTemp;
                            }

                            // Set only after the Driving row is inserted and the location table is
                            // chosen. Anything that checks taximeterStarted therefore sees a fully
                            // prepared ride.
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

                    myPolylineOptionsInstance.startCap(new SquareCap());
                    myPolylineOptionsInstance.endCap(new SquareCap());
                    myPolylineOptionsInstance.jointType(JointType.ROUND);

                    RelativeLayout rlPause = findViewById(R.id.rlPause);
                    rlPause.setVisibility(View.INVISIBLE);

                    tvTaximeterStart.setBackgroundResource(R.drawable.rounded_button_orange);
                    tvTaximeterStart.setText(R.string.stringMsg141);
                    tvTaximeterStop.setBackgroundResource(R.drawable.rounded_button_red);

                    // The resumed state is persisted so onCreate does not restore a stale pause.
                    editor.putBoolean("taximeter_paused", false);
                    editor.apply(); // Commit the edits!

                } else {

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                            MainActivity.this).edit();

                    taximeterPaused = true;

                    int newColor;
                    // The paused segment is red, unless the route line is already red or orange;
                    // then it is blue. Either way it stands out from the normal route colour.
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
                    // While paused, the start button shows the resume label.
                    tvTaximeterStart.setText(R.string.stringMsg152);
                    tvTaximeterStop.setBackgroundResource(R.drawable.rounded_button_red);

                    // The paused state is persisted and read back in onCreate.
                    editor.putBoolean("taximeter_paused", true);
                    editor.apply(); // Commit the edits!
                }
            }
        });

        tvTaximeterStop = findViewById(R.id.tvTaximeterStop);
        tvTaximeterStop.setText(R.string.stringMsg130);
        tvTaximeterStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                // Finishing is only possible during a ride. Otherwise a toast is shown.
                if (Taximeter.taximeterStarted) {
                    // Passes lastTimeCalculateValues, which is a Long field and may still be null
                    // here.
                    FinishDriving finishDriving = new FinishDriving(MainActivity.this, lastTimeCalculateValues);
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
                // A value of 1 means enabled. Any other value shows the cancel icon.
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
                // Names are added in the same order as tariffsArray, so a spinner position indexes
                // both lists.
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
                // Selects by position using the tariff id, so each tariff's id is expected to
                // equal its index in tariffsArray. Setting the selection also fires
                // onItemSelected, which fills the value fields for that tariff.
                spinnerTariffChoose.setSelection(activeTariff.getId());

                // "Yes" button.
                Button btnYes = alert.findViewById(R.id.btnDlgYes);
                btnYes.setText(getResources().getString(R.string.stringMsg010));
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mpClick.setVolume(volClick, volClick);
                        mpClick.start();

                        // The spinner position maps straight to tariffsArray because of the order
                        // kept above.
                        Tariffs selectedTariff = tariffsArray.get(spinnerTariffChoose.getSelectedItemPosition());
                        // Nothing changes if the selected tariff is already active, and the
                        // automatic-change flag keeps its value.
                        if (activeTariff.getId() != selectedTariff.getId()) {
                            // Save the active tariff to the preferences.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

                            // After manual tariff change, is_tariff_change_automatic is set to false.
                            isTariffChangeAutomatic = false;
                            editor.putBoolean("is_tariff_change_automatic", isTariffChangeAutomatic);

                            activeTariff = selectedTariff;
                            // Stored by id so onCreate can restore it through activeTariffId after
                            // a restart.
                            editor.putInt("active_tariff_id", activeTariff.getId());
                            editor.apply(); // Commit the edits!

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

        progressbar_main = findViewById(R.id.progressbar_main);
        pbRefreshValues = findViewById(R.id.pbRefreshValues);

        // Progress border.
        LinearLayout llProgressBar = findViewById(R.id.llProgressBar);
        llProgressBar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // The progress panel is hidden until work needs it. bringToFront keeps it above the map
        // once it is shown.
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
        // Both spinners start hidden. Only the tint is set up here.
        progressbar_main.setVisibility(View.GONE);

        pbRefreshValues.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTint(pbRefreshValues.getIndeterminateDrawable(),
                ContextCompat.getColor(this, R.color.white));
        pbRefreshValues.setVisibility(View.GONE);


        // Let the window receive touch events.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);


        // Shows zeros until a ride produces values.
        updateDisplayText(
                df.format(0),
                dfSpeedAndDistance.format(0),
                dfSpeedAndDistance.format(0),
                "0:00",
                "0:00");


        // The overlay permission is requested only when the widget is enabled in settings.
        if (Taximeter.showWidget) {
            askForSystemOverlayPermission();
        }
    }

}
