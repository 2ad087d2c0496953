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

/**
 * Most state is static, so it is shared by all instances and outlives a recreated activity for as
 * long as the process runs.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback,Runnable {

    private static Timer timerTariffChange;
    private static final String TAG = "MainActivity";
    /**
     * Request code that will be used to verify IF the user enabled manually the permission that ables the app to draw over other apps.
     */
    public static final int DRAW_OVER_OTHER_APP_PERMISSION = 123;

    public static Location MyLocation;

    private LocationUpdatesService mService = null;
    private boolean mBound = false;
    /**
     * Final as well, so it too has to be set in each constructor.
     */
    private final ServiceConnection mServiceConnection;
    public GoogleMap mMap;
    public static String language;
    public static boolean changedLanguage = false;
    public static String mapType;
    public static String calculatingType;
    public static int routeLineColor;
    public static int routeLineSize = 18;
    public static boolean showMap;
    public static boolean autoHideBottomButtons= false;
    public static double crossoverSpeed;
    public static boolean drawRouteLine=false;
    public static boolean drawRouteLineChangedValue=false;
    public static boolean animationFinished=true;

    public static int pauseLineColor;
    public static boolean readDb= true;

    Long lastTimeCalculateValues;


    int routeLineSizeBlack = 24;
    public static ArrayList<Route> route;
    /**
     * This is the standard Bluetooth Serial Port Profile UUID, so a device is reached only if it
     * offers that serial service.
     */
    public UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static BluetoothDevice mBluetoothDevice= null;
    public static BluetoothAdapter mBluetoothAdapter = null;
    public static BluetoothSocket mBluetoothSocket = null;
    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Request codes must stay distinct from each other and from 123 and the codes below, so
     * results can be told apart.
     */
    public static final int REQUEST_ENABLE_BT = 2;

    public static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 97;
    public static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_PDF = 98;
    public static final int PERMISSION_REQUEST_LOCATION = 99;
    public static final int BACKUP_REQUEST_CODE = 103;
    public static final int RESTORE_REQUEST_CODE = 104;
    int noOfPolyLine= 0;
    public static long taximeterStartDate=0;

    public static String units = "mi";
    public static String currency;
    public static String dateFormat;
    /**
     * SimpleDateFormat is not thread-safe; this shared instance should be used from one thread at
     * a time.
     */
    public static SimpleDateFormat sdf;

    public static int refreshTime;
    /**
     * Uses the default locale's separator and HALF_EVEN rounding, so 3.456 shows as "3.46", or
     * "3,46" in some locales.
     */
    DecimalFormat df= new DecimalFormat("0.00");
    /**
     * One decimal place, so 12.34 shows as "12.3".
     */
    DecimalFormat dfSpeedAndDistance= new DecimalFormat("0.0");

    StatusValue statusValueGlobal;

    /**
     * BigDecimal keeps the fare free of binary floating-point rounding.
     */
    public static BigDecimal priceGlobal;
    public static Long timeGlobal;
    public static Long waitingTimeGlobal;
    public static Double distanceGlobal;

    Animation slide_down;
    Animation slide_up;

    MediaPlayer mpClick= new MediaPlayer();
    MediaPlayer mpDingDong= new MediaPlayer();
    float volClick = (float) (1 - (Math.log(100 - 100) / Math.log(100)));

    MediaPlayer mpCash_register = new MediaPlayer();
    /**
     * Logarithmic volume curve: a level of 50 out of 100 gives 1 - ln(50)/ln(100) = 1 - 0.8495,
     * about 0.15.
     */
    float volCash_register = (float) (1 - (Math.log(100 - 50) / Math.log(100)));

    private int globalTimerRepeatPeriod;
    private Timer timer;

    //define widgets
    LinearLayout llTools;
    ImageView ivShowToolsMenu;
    ImageView ivOpenMenu;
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

    TextView tvDebug;
    TextView tvTaximeterStart;
    TextView tvTaximeterStop;

    TextView tvPause;
    TextView tvTariffChange;

    SupportMapFragment mapFragment;

    int noLinesDebugText= 0;

    public static boolean show_debug_panel=false;
    public static boolean isTariffChangeAutomatic=false;
    public static String audio_tariff_change;

    /**
     * Plain ArrayList with no synchronization, so it should be touched from one thread only.
     */
    public static ArrayList<LatLng> taximeterArrayDistTemp= new ArrayList<>();


    private Handler mHandler;
    private ProgressBar progressbar_main;

    public static boolean importDB= false;

    // whether the taximeter is paused
    public static boolean taximeterPaused= false;

    public static boolean fullScreen= false;

    private ProgressBar pbRefreshValues;

    public PolylineOptions myPolylineOptionsInstance;
    public PolylineOptions myPolylineOptionsInstanceBlackLine;

    public static boolean auto_tariff_change=false;
    boolean bannerIsLoaded;

    boolean closeWidget;

    public static Integer calibrate_percent = 0;

    private FirebaseAnalytics firebaseAnalytics;

    public static ArrayList<Tariffs> tariffsArray= new ArrayList<>();

    public static int activeTariffId;


    public static boolean startedDeviceListActivity= false;

    boolean drawingRouteLine= false;
    boolean reDrawRouteLine;

    SimpleDateFormat sdf1;
    public DecimalFormat df1;
    boolean loadingValues= false;
    public static Tariffs activeTariff= null;


    public static Extras extras;

    public static boolean mapReady = false;


    /**
     * These final fields get no value here, so every constructor must assign each of them exactly
     * once or the class will not compile.
     */
    public final int PERMISSION_REQUEST_EXTERNAL_STORAGE_IMPORT;
    public final int PERMISSION_REQUEST_EXTERNAL_STORAGE_EXPORT;

    public static boolean sendDataToTaximanager = false;


    public static boolean subscribed =false;
    boolean googleMapisReady;

    private BroadcastReceiver taximeterReceiver;

    public static String fontType;
    public static int fontColor=0;
}
