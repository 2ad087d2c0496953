/*
 * Shows one finished taxi drive: its meters, its route on a map, and buttons that share a PDF
 * report, print a bill over Bluetooth, show a QR code or an on-screen receipt, and delete the
 * drive. onCreate wires views, preferences and click handlers, and registers the activity for the
 * map callback; onMapReady styles the map and starts GetDriving, which loads the drive row and its
 * location points from SQLite and then moves the camera, draws the route and fills the meters.
 * When the map finishes loading, its snapshot is kept in mapBMP, and SaveImageThumbnail writes a
 * quarter-size JPEG whose path is stored in the drive's Note column. Only after that task
 * completes are the five action buttons enabled, so their handlers run with drivingItems and
 * mapBMP already set. Print, QR code and receipt also need the subscribed flag, which onResume
 * refreshes from the purchases service each time the screen comes back.
 */
package com.eltevex.taximeter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.SquareCap;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;
import com.eltevex.taximeter.printer.Print;
import com.eltevex.taximeter.printer.QRCodeEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.math3.util.Precision;

/**
 * onMapReady overrides the callback of the implemented interface, and onCreate registers this
 * activity with OnMapAndViewReadyListener; all loading of the drive starts from that callback
 * rather than from onCreate.
 */
public class DriveDetailsActivity extends AppCompatActivity
        implements OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener {
    /**
     * Set only in onMapReady; GetDriving checks it for null before moving the camera, drawing the
     * route or registering the map-loaded callback.
     */
    GoogleMap mMap;
    /**
     * Request code for the share chooser; onActivityResult matches it and then deletes the folder
     * of the PDF that was offered for sharing.
     */
    public static final int SHARE_REQUEST_CODE = 105;
    /**
     * Location points of the drive in Id order. GetDriving replaces the list on a background
     * thread, and drawLine reads it on the UI thread after that task has finished.
     */
    ArrayList<Route> route = new ArrayList<>();
    /**
     * Full-size map snapshot taken once the map has loaded. It is the source for the thumbnail and
     * for the PDF report; while it is null the menu action refuses to make a thumbnail and the
     * report task builds no PDF.
     */
    Bitmap mapBMP;
    /**
     * Built in onCreate from the date_format preference; GetDriving formats the drive start date
     * with it and the printed bill formats the start and end times with it.
     */
    SimpleDateFormat sdf;
    TextView tvDriveId, tvHideMap, tvCalculationType, tvReceipt, tvQRcode;
    /**
     * These eight meter views are added to textViewListMain in onCreate, so they all end up at one
     * shared text size.
     */
    AutoSizeGroupTextView tvPriceMeter, tvDistanceMeter, tvTimeMeter, tvWaiting, tvExtras1Meter, tvExtras2Meter, tvExtras3Meter, tvExtras4Meter;
    TextView tvExtras1Title, tvExtras2Title, tvExtras3Title, tvExtras4Title;
    /**
     * Lock icons over the premium buttons, shown while not subscribed; updateMapStyle tints them
     * white or black so they stand out on the chosen map style.
     */
    ImageView ivLockPrint, ivLockQRcode, ivLockReceipt;
    String dateFormat;
    String mapType;
    int routeLineColor;
    String currency;
    String units;
    ImageButton ibDelete;
    ImageButton ibShare;
    ImageButton ibPrint;
    int routeLineSize;
    MediaPlayer mpClick = new MediaPlayer();
    float volClick = (float) (1 - (Math.log(100 - 100) / Math.log(100)));
    /**
     * id comes from the launching intent; -1 means no id was passed, so the newest drive is loaded
     * and back or up navigation returns to MainActivity instead of the list. recicleViewPosition
     * is only the number shown as the drive's label when an id was given.
     */
    int id, recicleViewPosition;
    /**
     * Two-decimal pattern for prices and distances; onCreate swaps in the default locale's
     * symbols, so the decimal separator follows the device. DecimalFormat rounds half-even by
     * default, so 3.106855 formats as 3.11.
     */
    DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Cleared in onResume and set at the end of onMapReady.
     */
    boolean mapReady;
    /**
     * Camera update framing every parsed route point, built in GetDriving; null when the drive has
     * no location rows, in which case the camera is not moved and no route is drawn.
     */
    CameraUpdate cu;
    /**
     * The loaded drive; stays null until GetDriving finds a matching row.
     */
    DrivingItems drivingItems;
    /**
     * Width of the black outline polyline: six pixels wider than the route line, so three pixels
     * show on each side. With the default route size of 18 the outline is 24.
     */
    int routeLineSizeBlack;
    /**
     * Current lock icon tint, replaced by updateMapStyle to match the map style.
     */
    int lockTintColor, pauseLineColor;
    FirebaseAnalytics firebaseAnalytics;

    // Shared Preferences
    private boolean sendDataToTaximanager;
    private SupportMapFragment mapFragment;

    /**
     * Premium flag, refreshed in onResume from the purchases service and read at click time by the
     * QR, receipt and print handlers. Until the first answer arrives it keeps its earlier value,
     * which is false on a fresh start.
     */
    private boolean subscribed = false;
    /**
     * Set by the thumbnail menu action so SaveImageThumbnail rewrites the JPEG even when the file
     * named in Note still exists.
     */
    private boolean forceMakeSnapshot;
    /**
     * Busy indicator, visible from onCreate until GetDriving has filled the screen, and shown
     * again while a report or thumbnail is being made.
     */
    private ProgressBar pbMakeScreenshot;
    private Typeface displayFont;
    /**
     * Folder of the last shared PDF, set by makeReport and deleted recursively when the share
     * chooser returns.
     */
    File dirToDelete;
    /**
     * Static, so the last PDF handed to the share chooser stays reachable from other classes
     * without an instance of this activity.
     */
    public static File reportFile;

    /**
     * Override the attachBaseContext to make the localized context
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Code to change language in the app if set.
        SharedPreferences pref = base.getSharedPreferences("com.eltevex.taximeter_preferences", Context.MODE_PRIVATE);
        // The language preference is split as language_country, so en_US gives language en and
        // country US. A value without exactly one underscore, such as en, falls back to the device
        // locale. attachBaseContext runs before onCreate, so every resource lookup in this
        // activity uses the chosen locale.
        String[] lang_country = pref.getString("language", "en_US").split("_");
        Locale locale;
        if (lang_country.length == 2) {
            locale = new Locale(lang_country[0], lang_country[1]);
        } else {
            locale = Locale.getDefault();
        }
        // Attach the localized context
        super.attachBaseContext(ContextWrapper.wrap(base, locale));
    }

    private final ArrayList<AutoSizeGroupTextView> textViewListMain = new ArrayList<>();
    /**
     * Keeps all meters at one text size. When any auto-sized view changes size, each other view
     * whose size differs is pinned to the new size, so a long price shrinks the distance and time
     * meters with it. Views already at that size are skipped, so they are not reset again.
     */
    private final AutoSizeGroupTextView.OnTextSizeChangedListener onTextSizeChangedListenerMain = new AutoSizeGroupTextView.OnTextSizeChangedListener() {
        @Override
        public void onTextSizeChanged(AutoSizeGroupTextView autoSizeGroupTextView, float newSize) {
            for (AutoSizeGroupTextView ts : textViewListMain) {
                if (!ts.equals(autoSizeGroupTextView)) {
                    if (ts.getTextSize() != autoSizeGroupTextView.getTextSize()) {
                        // A one-element preset array fixes the view at exactly that pixel size,
                        // for example 64 px, instead of letting it choose its own size from a
                        // range.
                        ts.setAutoSizeTextTypeUniformWithPresetSizes(new int[]{(int) newSize}, TypedValue.COMPLEX_UNIT_PX);
                    }
                }
            }
        }
    };

    /**
     * Sets up views, preferences and click handlers and registers for the map callback; the drive
     * itself is not read here, so handlers must not run before the buttons are enabled later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_details);

        // Replaces the formatter's symbols after construction, so 12.5 shows with the device's
        // decimal separator, for example 12,50 where a comma is used.
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.getDefault()));

        // Show the Up button in the action bar.
        setupActionBar();
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // The listener calls back into onMapReady, and only that call starts GetDriving, so
        // nothing that needs the drive data may run before it.
        new OnMapAndViewReadyListener(mapFragment, this);

        // Analytics may be unavailable; every logEvent call below checks firebaseAnalytics for
        // null first.
        if (((Taximeter) getApplication()).getFirebaseAnalytics() != null) {
            firebaseAnalytics = ((Taximeter) getApplication()).getFirebaseAnalytics();
        }

        // Replaces the empty player from the field initializer with one holding the click sound
        // that every button plays.
        mpClick = MediaPlayer.create(this, R.raw.click1);

        lockTintColor = ContextCompat.getColor(this, R.color.white);

        ivLockPrint = findViewById(R.id.ivLockPrint);
        ivLockPrint.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
        ivLockQRcode = findViewById(R.id.ivLockQRcode);
        ivLockQRcode.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
        ivLockReceipt = findViewById(R.id.ivLockReceipt);
        ivLockReceipt.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);

        // Get shared preferences for this application
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        dateFormat = SP.getString("date_format", "MM/dd/yyyy h:mm a");
        mapType = SP.getString("map_type", "Satellite");
        currency = SP.getString("currency", "$");
        sendDataToTaximanager = SP.getBoolean("send_data_to_taximanager", false);
        // Only two unit codes exist afterwards: Metric gives km, while Imperial and any
        // unrecognised value give mi. Later code compares against these two codes.
        String unit = SP.getString("length_format", "Imperial");
        if (unit.equals("Imperial")) units = "mi";
        else if (unit.equals("Metric")) units = "km";
        else
            units = "mi";

        // Stored as a string preference, so a value that is not a whole number makes parseInt
        // throw here and onCreate stops.
        routeLineSize = Integer.parseInt(SP.getString("route_line_size", "18"));
        routeLineSizeBlack = routeLineSize + 6;

        // The color name goes through getFontColorInt, where a name outside its list gives red.
        String routeColor = SP.getString("route_line_color", "Green");
        if (routeColor != null) {
            routeLineColor = getFontColorInt(routeColor);
        } else {
            routeLineColor = getResources().getColor(R.color.fontColorOrange);
        }

        tvCalculationType = findViewById(R.id.tvCalculationType);
        // Placeholder until GetDriving reads the calculation type and shows D+W or D+T.
        tvCalculationType.setText("D+?");

        ibShare = findViewById(R.id.ibShare);
        // Each action button starts disabled with a grey background. SaveImageThumbnail's
        // onPostExecute enables all five and gives them their colors, and that task only runs
        // after the drive is loaded and a map snapshot exists, so these handlers use drivingItems
        // without null checks.
        ibShare.setEnabled(false);
        ibShare.setBackgroundResource(R.drawable.progress_circles_grey);
        ibShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                String path = null;
                // Report location: the parent of the app's external files directory when storage
                // is mounted, otherwise the internal files directory. The PDF is built under a
                // files subfolder there, and the PDF's own folder is deleted later in
                // onActivityResult.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    try {
                        File sdCard = getExternalFilesDir(null).getParentFile();
                        if (sdCard != null) {
                            path = sdCard.getAbsolutePath();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        path = getFilesDir().getAbsolutePath();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (path != null) {
                    // Waiting time in milliseconds becomes h:mm:ss. For 3725000 ms: 3725000 /
                    // 3600000 gives 1 hour, the 125000 ms left give 2 minutes, and the 5000 ms
                    // left give 5 seconds, so it shows 1:02:05. Hours are not capped at 24.
                    String waitingTime = String.format(Locale.getDefault(), "%d:%02d:%02d", drivingItems.getWaitingTime() / 3600000, (drivingItems.getWaitingTime() % 3600000) / 60000, ((drivingItems.getWaitingTime() % 3600000) % 60000) / 1000);
                    final File dir = new File(path, "files");

                    // makeReport builds the PDF off the UI thread from these preformatted strings
                    // and, for the share type, opens the share chooser. With mapBMP null it builds
                    // nothing and shows the failure toast instead.
                    new makeReport(DriveDetailsActivity.this,
                            new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date(drivingItems.getStartDate())),
                            new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date(drivingItems.getEndDate())),
                            drivingItems.getDistanceString(),
                            currency + " " + df.format(drivingItems.getPriceBD()),
                            drivingItems.getTotalTimeString(),
                            "share",
                            mapBMP,
                            dir,
                            waitingTime,
                            drivingItems.getNoExtras1().toString(),
                            drivingItems.getNoExtras2().toString(),
                            drivingItems.getNoExtras3().toString(),
                            drivingItems.getNoExtras4().toString(),
                            drivingItems.getExtras1Name(),
                            drivingItems.getExtras2Name(),
                            drivingItems.getExtras3Name(),
                            drivingItems.getExtras4Name()).execute();
                }
            }
        });

        ibDelete = findViewById(R.id.ibDelete);
        ibDelete.setEnabled(false);
        ibDelete.setBackgroundResource(R.drawable.progress_circles_grey);
        ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                // Confirmation dialog; the drive is deleted only from the yes button.
                final Dialog alert = new Dialog(DriveDetailsActivity.this);
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
                alert.setContentView(R.layout.dialog);
                TextView tvMessage = alert.findViewById(R.id.tvDlgMsg);
                tvMessage.setText(getString(R.string.stringMsg050));
                Button btnYes, btnNo;
                btnYes = alert.findViewById(R.id.btnDlgYes);
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The boolean result only chooses between the success and failure toasts;
                        // the navigation below happens either way.
                        if (DetailsActivity.deleteDrivingRow(drivingItems.getId(), drivingItems.getStartDate(),
                                drivingItems.getEndDate(), getApplication(), drivingItems.getNote())) {
                            Toast.makeText(com.eltevex.taximeter.DriveDetailsActivity.this, getString(R.string.stringMsg051), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(com.eltevex.taximeter.DriveDetailsActivity.this, getString(R.string.stringMsg052), Toast.LENGTH_LONG).show();
                        }

                        final Intent intent;
                        // A drive opened without an id goes back to MainActivity, one opened from
                        // the list goes back to DetailsActivity. CLEAR_TOP removes the screens
                        // above the target from the task, and the intent carries refresh set to
                        // true.
                        if (id == -1) {
                            intent = new Intent(DriveDetailsActivity.this, MainActivity.class);
                        } else {
                            intent = new Intent(DriveDetailsActivity.this, DetailsActivity.class);
                        }
                        intent.putExtra("refresh", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        com.eltevex.taximeter.DriveDetailsActivity.this.overridePendingTransition(R.anim.exit_right, R.anim.enter_right);
                        alert.dismiss();
                    }
                });
                btnNo = alert.findViewById(R.id.btnDlgNo);
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                alert.show();
            }
        });

        tvQRcode = findViewById(R.id.tvQRcode);
        tvQRcode.setEnabled(false);
        tvQRcode.setBackgroundResource(R.drawable.progress_circles_grey);
        tvQRcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                String qrText = "";

                // Premium check at click time; without a subscription only a centred toast appears
                // and no QR code is made.
                if (subscribed) {
                    SharedPreferences SP = androidx.preference.PreferenceManager.getDefaultSharedPreferences(DriveDetailsActivity.this);

                    // The QR side is three quarters of the shorter screen side. On a 1080 by 2340
                    // screen, 1080 * 3 / 4 gives 810 pixels; multiplying before the integer
                    // division keeps the result exact.
                    WindowManager manager = (WindowManager) DriveDetailsActivity.this.getSystemService(Activity.WINDOW_SERVICE);
                    Display display = manager.getDefaultDisplay();
                    Point point = new Point();
                    display.getSize(point);
                    int width = point.x;
                    int height = point.y;
                    int smallerDimension = width < height ? width : height;
                    smallerDimension = smallerDimension * 3 / 4;

                    // QR text, one item per line: company, email and web from preferences, a blank
                    // line, the first-unit and minimum price when enabled for this drive, the
                    // start price, the three meters as displayed, each extra with a nonzero count,
                    // a blank line and the total.
                    String companyInfo = SP.getString("company", "Sample Company") + "\n";
                    companyInfo = companyInfo + SP.getString("email", "info@company.example") + "\n";
                    qrText = companyInfo + SP.getString("web", "http://www.company.example") + "\n";
                    qrText += "\n";

                    // The enabled flags are stored as ints where 1 means on; the first-unit label
                    // follows the distance unit of the meters.
                    if (drivingItems.getFirstKmEnabled() == 1) {
                        if (units.equals("mi")) {
                            qrText += getString(R.string.switch_first_mi) + ": " + currency + " " + drivingItems.getFirstKmPrice().toString() + "\n";
                        } else {
                            qrText += getString(R.string.switch_first_km) + ": " + currency + " " + drivingItems.getFirstKmPrice().toString() + "\n";
                        }
                    }
                    if (drivingItems.getMinPriceEnabled() == 1) {
                        qrText += getString(R.string.switch_min_price) + ": " + currency + " " + drivingItems.getMinPrice().toString() + "\n";
                    }
                    qrText += getString(R.string.stringMsg017) + ": " + currency + " " + drivingItems.getStartPrice().toString() + "\n";

                    // Distance, waiting and total time are copied from the meter views, so the QR
                    // text shows what the screen shows, including the unit suffix.
                    qrText += getString(R.string.printer_msg16) + ": " + tvDistanceMeter.getText().toString() + "\n";
                    // Capitalises only the first character of the resource string, so a string
                    // reading abc becomes Abc.
                    qrText += getString(R.string.stringMsg121).substring(0, 1).toUpperCase() + getString(R.string.stringMsg121).substring(1) + ": " + tvWaiting.getText().toString() + "\n";
                    qrText += getString(R.string.printer_msg15) + ": " + tvTimeMeter.getText().toString() + "\n";

                    // Each extra shows unit price times count, truncated to two decimals: 2.50
                    // with a count of 3 gives 7.50.
                    if (drivingItems.getNoExtras1() > 0) {
                        qrText += drivingItems.getExtras1Name() + ": " + currency + " " + drivingItems.getExtras1Price().multiply(BigDecimal.valueOf(drivingItems.getNoExtras1())).setScale(2, RoundingMode.DOWN).toString() + "\n";
                    }
                    if (drivingItems.getNoExtras2() > 0) {
                        qrText += drivingItems.getExtras2Name() + ": " + currency + " " + drivingItems.getExtras2Price().multiply(BigDecimal.valueOf(drivingItems.getNoExtras2())).setScale(2, RoundingMode.DOWN).toString() + "\n";
                    }
                    if (drivingItems.getNoExtras3() > 0) {
                        qrText += drivingItems.getExtras3Name() + ": " + currency + " " + drivingItems.getExtras3Price().multiply(BigDecimal.valueOf(drivingItems.getNoExtras3())).setScale(2, RoundingMode.DOWN).toString() + "\n";
                    }
                    if (drivingItems.getNoExtras4() > 0) {
                        qrText += drivingItems.getExtras4Name() + ": " + currency + " " + drivingItems.getExtras4Price().multiply(BigDecimal.valueOf(drivingItems.getNoExtras4())).setScale(2, RoundingMode.DOWN).toString() + "\n";
                    }
                    qrText += "\n";
                    qrText += getString(R.string.stringMsg047) + ": " + MainActivity.currency + " " + df.format(drivingItems.getPriceBD());

                    // QRCodeEncoder turns the text into a square bitmap of the computed side; a
                    // WriterException is only printed and no dialog appears.
                    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                            qrText,
                            null,
                            "TEXT_TYPE",
                            BarcodeFormat.QR_CODE.toString(), smallerDimension);
                    Bitmap bitmap = null;
                    try {
                        bitmap = qrCodeEncoder.encodeAsBitmap();
                        final Dialog alert = new Dialog(DriveDetailsActivity.this);
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
                        alert.setCancelable(true);
                        // The e-receipt dialog layout is reused with its yes button hidden, so the
                        // dialog closes by cancelling, for example with the back key.
                        alert.setContentView(R.layout.dialog_ereceipt);
                        ImageView imageView = alert.findViewById(R.id.ivQRcode);
                        imageView.setImageBitmap(bitmap);
                        Button button = alert.findViewById(R.id.btnDlgYes);
                        button.setVisibility(View.GONE);
                        alert.show();
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast toast = Toast.makeText(com.eltevex.taximeter.DriveDetailsActivity.this, getResources().getString(R.string.need_premium_access), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        tvReceipt = findViewById(R.id.tvReceipt);
        tvReceipt.setEnabled(false);
        tvReceipt.setBackgroundResource(R.drawable.progress_circles_grey);
        tvReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                if (subscribed) {
                    // Full-screen light dialog that lays out the same content as the QR code as
                    // labelled rows; optional rows are shown or hidden by the enabled flags and by
                    // the extra counts.
                    final Dialog alert = new Dialog(com.eltevex.taximeter.DriveDetailsActivity.this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setContentView(R.layout.receipt_layout);
                    alert.setCancelable(true);

                    TextView tvValue, tvTitle;

                    SharedPreferences SP = androidx.preference.PreferenceManager.getDefaultSharedPreferences(com.eltevex.taximeter.DriveDetailsActivity.this);
                    // Company details come from preferences with the same defaults as the QR code
                    // and the printed bill.
                    String companyInfo = SP.getString("company", "Sample Company") + "\n" + SP.getString("web", "www.company.example");
                    companyInfo = companyInfo + "\n" + SP.getString("email", "info@company.example");
                    tvTitle = alert.findViewById(R.id.tvCompanyInfo);
                    tvTitle.setText(companyInfo);

                    // First kilometer
                    if (drivingItems.getFirstKmEnabled() == 1) {
                        // Rows that are hidden in the layout by default are made visible
                        // explicitly, so showing and hiding both depend only on the drive's flag.
                        alert.findViewById(R.id.llFirstKm).setVisibility(View.VISIBLE);

                        tvTitle = alert.findViewById(R.id.tvFirstKmTitle);
                        if (units.equals("mi")) {
                            tvTitle.setText(getString(R.string.switch_first_mi) + ":");
                        } else {
                            tvTitle.setText(getString(R.string.switch_first_km) + ":");
                        }
                        tvValue = alert.findViewById(R.id.tvFirstKmValue);
                        tvValue.setText(currency + " " + drivingItems.getFirstKmPrice().toString());
                    } else {
                        alert.findViewById(R.id.llFirstKm).setVisibility(View.GONE);
                    }
                    // Min price
                    if (drivingItems.getMinPriceEnabled() == 1) {
                        alert.findViewById(R.id.llMinPrice).setVisibility(View.VISIBLE);

                        tvTitle = alert.findViewById(R.id.tvMinPriceTitle);
                        tvTitle.setText(getString(R.string.switch_min_price) + ":");
                        tvValue = alert.findViewById(R.id.tvMinPriceValue);
                        tvValue.setText(currency + " " + drivingItems.getMinPrice().toString());
                    } else {
                        alert.findViewById(R.id.llMinPrice).setVisibility(View.GONE);
                    }
                    // Start price
                    tvTitle = alert.findViewById(R.id.tvStartTitle);
                    tvTitle.setText(getString(R.string.stringMsg017) + ": ");
                    tvValue = alert.findViewById(R.id.tvStartValue);
                    tvValue.setText(currency + " " + drivingItems.getStartPrice().toString());

                    tvTitle = alert.findViewById(R.id.tvDistanceTitle);
                    tvTitle.setText(getString(R.string.printer_msg16) + ": ");
                    tvValue = alert.findViewById(R.id.tvDistanceValue);
                    tvValue.setText(tvDistanceMeter.getText().toString());

                    tvTitle = alert.findViewById(R.id.tvTotalTimeTitle);
                    tvTitle.setText(getString(R.string.printer_msg15) + ": ");
                    tvValue = alert.findViewById(R.id.tvTotalTimeValue);
                    tvValue.setText(tvTimeMeter.getText());
                    tvTitle = alert.findViewById(R.id.tvWaitingTitle);
                    tvTitle.setText(getString(R.string.stringMsg121).substring(0, 1).toUpperCase() + getString(R.string.stringMsg121).substring(1) + ":");
                    tvValue = alert.findViewById(R.id.tvWaitingValue);
                    tvValue.setText(tvWaiting.getText());

                    tvTitle = alert.findViewById(R.id.tvExtras1Title);
                    tvTitle.setText(drivingItems.getExtras1Name());
                    tvValue = alert.findViewById(R.id.tvExtras1Value);
                    // Extras with a zero count hide their whole row; the title is still set but
                    // stays out of view.
                    if (drivingItems.getNoExtras1() > 0) {
                        tvValue.setText(MainActivity.currency + " " + drivingItems.getExtras1Price().multiply(BigDecimal.valueOf(drivingItems.getNoExtras1())).setScale(2, RoundingMode.DOWN).toString());
                    } else {
                        alert.findViewById(R.id.llExtras1).setVisibility(View.GONE);
                    }

                    tvTitle = alert.findViewById(R.id.tvExtras2Title);
                    tvTitle.setText(drivingItems.getExtras2Name() + ": ");
                    tvValue = alert.findViewById(R.id.tvExtras2Value);
                    if (drivingItems.getNoExtras2() > 0) {
                        tvValue.setText(MainActivity.currency + " " + drivingItems.getExtras2Price().multiply(BigDecimal.valueOf(drivingItems.getNoExtras2())).setScale(2, RoundingMode.DOWN).toString());
                    } else {
                        alert.findViewById(R.id.llExtras2).setVisibility(View.GONE);
                    }

                    tvTitle = alert.findViewById(R.id.tvExtras3Title);
                    tvTitle.setText(drivingItems.getExtras3Name() + ": ");
                    tvValue = alert.findViewById(R.id.tvExtras3Value);
                    if (drivingItems.getNoExtras3() > 0) {
                        tvValue.setText(MainActivity.currency + " " + drivingItems.getExtras3Price().multiply(BigDecimal.valueOf(drivingItems.getNoExtras3())).setScale(2, RoundingMode.DOWN).toString());
                    } else {
                        alert.findViewById(R.id.llExtras3).setVisibility(View.GONE);
                    }

                    tvTitle = alert.findViewById(R.id.tvExtras4Title);
                    tvTitle.setText(drivingItems.getExtras4Name() + ": ");
                    tvValue = alert.findViewById(R.id.tvExtras4Value);
                    if (drivingItems.getNoExtras4() > 0) {
                        tvValue.setText(MainActivity.currency + " " + drivingItems.getExtras4Price().multiply(BigDecimal.valueOf(drivingItems.getNoExtras4())).setScale(2, RoundingMode.DOWN).toString());
                    } else {
                        alert.findViewById(R.id.llExtras4).setVisibility(View.GONE);
                    }

                    tvTitle = alert.findViewById(R.id.tvPriceTitle);
                    tvTitle.setText(getString(R.string.stringMsg047) + ":");
                    tvValue = alert.findViewById(R.id.tvPriceValue);
                    tvValue.setText(MainActivity.currency + " " + df.format(drivingItems.getPriceBD()));

                    tvValue = alert.findViewById(R.id.tvDate);
                    // Shows the start date as formatted by GetDriving with the date_format
                    // preference.
                    tvValue.setText(drivingItems.getDateString());

                    alert.show();
                } else {
                    Toast toast = Toast.makeText(com.eltevex.taximeter.DriveDetailsActivity.this, getResources().getString(R.string.need_premium_access), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        ibPrint = findViewById(R.id.ibPrint);
        ibPrint.setEnabled(false);
        ibPrint.setBackgroundResource(R.drawable.progress_circles_grey);
        ibPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();

                // Printing first asks for confirmation and then needs the connected Bluetooth
                // socket held in MainActivity. Without a connection, and on any exception while
                // printing, the same not-connected toast appears.
                if (subscribed) {
                    final Dialog alert = new Dialog(com.eltevex.taximeter.DriveDetailsActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setContentView(R.layout.dialog);
                    TextView tvMessage = alert.findViewById(R.id.tvDlgMsg);
                    tvMessage.setText(getString(R.string.stringMsg053));
                    Button btnYes, btnNo;
                    btnYes = alert.findViewById(R.id.btnDlgYes);
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A drive with a real start time gets the full itemised bill; a null
                            // or zero start time gets a short bill with only the date and the
                            // total.
                            if (drivingItems.getStartDate() != null && drivingItems.getStartDate() != 0) {
                                try {
                                    Bundle params = new Bundle();
                                    params.putString("DetailsActivity", "Print");
                                    if (firebaseAnalytics != null) {
                                        firebaseAnalytics.logEvent("a_Print_receipt_DetailsActivity", params);
                                    }

                                    if (MainActivity.mBluetoothSocket != null
                                            && MainActivity.mBluetoothSocket.isConnected()) {

                                        // The price is truncated, not rounded, so a value of
                                        // 12.349 would print as 12.34.
                                        BigDecimal priceC = drivingItems.getPriceBD().setScale(2, RoundingMode.DOWN);
                                        OutputStream os = MainActivity.mBluetoothSocket
                                                .getOutputStream();

                                        // Total and waiting times in h:mm:ss, as on screen; 45000
                                        // ms gives 0:00:45.
                                        String ts = String.format(Locale.getDefault(), "%d:%02d:%02d", drivingItems.getTotalTime() / 3600000, (drivingItems.getTotalTime() % 3600000) / 60000, ((drivingItems.getTotalTime() % 3600000) % 60000) / 1000);
                                        String wt = String.format(Locale.getDefault(), "%d:%02d:%02d", drivingItems.getWaitingTime() / 3600000, (drivingItems.getWaitingTime() % 3600000) / 60000, ((drivingItems.getWaitingTime() % 3600000) % 60000) / 1000);
                                        String du = "";
                                        String di = "";
                                        String pr = "";
                                        // The stored distance is multiplied by 0.001 for km or by
                                        // 0.000621371 for miles and truncated to two decimals:
                                        // 5000 gives 5.00 km, or 3.106855 truncated to 3.10 mi.
                                        // Any unit code other than km prints miles.
                                        if (units.equals("km")) {
                                            du = "km";
                                            di = BigDecimal.valueOf(drivingItems.getDistance() * 0.001D).setScale(2, RoundingMode.DOWN).toString() + " " + du;
                                            pr = currency + " " + priceC.toString();
                                        } else if (units.equals("mi")) {
                                            du = "mi";
                                            di = BigDecimal.valueOf(drivingItems.getDistance() * 0.000621371D).setScale(2, RoundingMode.DOWN).toString() + " " + du;
                                            pr = currency + " " + priceC.toString();
                                        } else {
                                            du = "mi";
                                            di = BigDecimal.valueOf(drivingItems.getDistance() * 0.000621371D).setScale(2, RoundingMode.DOWN).toString() + " " + du;
                                            pr = currency + " " + priceC.toString();
                                        }
                                        // ls holds the price line and ms the body; PrintBill
                                        // receives both together with the company details and the
                                        // socket's output stream.
                                        String ls = getResources().getString(R.string.stringMsg031)
                                                + pr + "\n";
                                        // Body lines in order: start time, end time, total time,
                                        // waiting time, distance, then one line per extra that was
                                        // used.
                                        String ms = getString(R.string.stringMsg027)
                                                + sdf.format(drivingItems.getStartDate())
                                                + "\n" +
                                                getString(R.string.stringMsg028)
                                                + sdf.format(drivingItems.getEndDate())
                                                + "\n" + getString(R.string.stringMsg029) + ts
                                                + "\n" +
                                                getString(R.string.stringMsg167) + wt + "\n"
                                                + getString(R.string.stringMsg030) + di + "\n";

                                        // Extras are padded to a column: a name shorter than 11
                                        // characters gets a colon and 11 minus its length spaces,
                                        // so Bag becomes Bag: followed by 8 spaces, 12 characters
                                        // before count*unit price such as 2*1.50. Longer names are
                                        // not padded.
                                        if (drivingItems.getNoExtras1() > 0) {
                                            String spacing = "";
                                            if (drivingItems.getExtras1Name().length() < 11) {
                                                int count = 11 - drivingItems.getExtras1Name().length();
                                                spacing = drivingItems.getExtras1Name() + ":";
                                                for (int i = 0; i < count; i++) {
                                                    spacing += " ";
                                                }
                                            } else {
                                                spacing = drivingItems.getExtras1Name() + ":";
                                            }
                                            ms += spacing + drivingItems.getNoExtras1() + "*" + drivingItems.getExtras1Price().setScale(2, RoundingMode.DOWN).toString() + "\n";
                                        }
                                        // The same padding rule as the first extra, applied to the
                                        // second, third and fourth extras below.
                                        if (drivingItems.getNoExtras2() > 0) {
                                            String spacing = "";
                                            if (drivingItems.getExtras2Name().length() < 11) {
                                                int count = 11 - drivingItems.getExtras2Name().length();
                                                spacing = drivingItems.getExtras2Name() + ":";
                                                for (int i = 0; i < count; i++) {
                                                    spacing += " ";
                                                }
                                            } else {
                                                spacing = drivingItems.getExtras2Name() + ": ";
                                            }
                                            ms += spacing + drivingItems.getNoExtras2() + "*" + drivingItems.getExtras2Price().setScale(2, RoundingMode.DOWN).toString() + "\n";
                                        }
                                        if (drivingItems.getNoExtras3() > 0) {
                                            String spacing = "";
                                            if (drivingItems.getExtras3Name().length() < 11) {
                                                int count = 11 - drivingItems.getExtras3Name().length();
                                                spacing = drivingItems.getExtras3Name() + ":";
                                                for (int i = 0; i < count; i++) {
                                                    spacing += " ";
                                                }
                                            } else {
                                                spacing = drivingItems.getExtras3Name() + ": ";
                                            }
                                            ms += spacing + drivingItems.getNoExtras3() + "*" + drivingItems.getExtras3Price().setScale(2, RoundingMode.DOWN).toString() + "\n";
                                        }
                                        if (drivingItems.getNoExtras4() > 0) {
                                            String spacing = "";
                                            if (drivingItems.getExtras4Name().length() < 11) {
                                                int count = 11 - drivingItems.getExtras4Name().length();
                                                spacing = drivingItems.getExtras4Name() + ":";
                                                for (int i = 0; i < count; i++) {
                                                    spacing += " ";
                                                }
                                            } else {
                                                spacing = drivingItems.getExtras4Name() + ": ";
                                            }
                                            ms += spacing + drivingItems.getNoExtras4() + "*" + drivingItems.getExtras4Price().setScale(2, RoundingMode.DOWN).toString() + "\n";
                                        }

                                        // Print is built with the shared date format; company, web
                                        // and email use the same defaults as the QR code and
                                        // receipt.
                                        SharedPreferences SP = androidx.preference.PreferenceManager.getDefaultSharedPreferences(com.eltevex.taximeter.DriveDetailsActivity.this);
                                        Print print = new Print(sdf);
                                        String companyName = SP.getString("company", "Sample Company");
                                        String web = SP.getString("web", "http://www.company.example");
                                        String email = SP.getString("email", "info@company.example");
                                        print.PrintBill(ms, ls, companyName, web, email, os, com.eltevex.taximeter.DriveDetailsActivity.this);
                                    } else {
                                        Toast.makeText(com.eltevex.taximeter.DriveDetailsActivity.this, getResources().getString(R.string.stringMsg032), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    Log.e("DetailsActivity", "You need to connect the printer!", e);
                                    Toast.makeText(com.eltevex.taximeter.DriveDetailsActivity.this, getResources().getString(R.string.stringMsg032), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                try {
                                    Bundle params = new Bundle();
                                    params.putString("DetailsActivity", "Print");
                                    if (firebaseAnalytics != null) {
                                        firebaseAnalytics.logEvent("a_Print_receipt_DetailsActivity", params);
                                    }
                                    if (MainActivity.mBluetoothSocket != null
                                            && MainActivity.mBluetoothSocket.isConnected()) {

                                        BigDecimal priceC = drivingItems.getPriceBD().setScale(2, RoundingMode.DOWN);
                                        OutputStream os = MainActivity.mBluetoothSocket
                                                .getOutputStream();

                                        // Short bill: a date header followed by a dashed rule, and
                                        // the truncated total in the price line.
                                        String ls = getString(R.string.stringMsg080) + ": " + currency + " "
                                                + priceC.toString() + "\n\n";
                                        String ms = getString(R.string.stringMsg079) + ": " + drivingItems.getDateString() + "\n--------------------------------\n\n";

                                        SharedPreferences SP = androidx.preference.PreferenceManager.getDefaultSharedPreferences(com.eltevex.taximeter.DriveDetailsActivity.this);
                                        Print print = new Print(sdf);
                                        String companyName = SP.getString("company", "Sample Company");
                                        String web = SP.getString("web", "http://www.company.example");
                                        String email = SP.getString("email", "info@company.example");
                                        print.PrintBill(ms, ls, companyName, web, email, os, com.eltevex.taximeter.DriveDetailsActivity.this);
                                    } else {
                                        Toast.makeText(com.eltevex.taximeter.DriveDetailsActivity.this, getResources().getString(R.string.stringMsg032), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    Log.e("DetailsActivity", "Printing bill: ", e);
                                    Toast.makeText(com.eltevex.taximeter.DriveDetailsActivity.this, getResources().getString(R.string.stringMsg032), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // Dismissed whichever branch ran, including after a failed print.
                            alert.dismiss();
                        }
                    });
                    btnNo = alert.findViewById(R.id.btnDlgNo);
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                } else {
                    Toast toast = Toast.makeText(com.eltevex.taximeter.DriveDetailsActivity.this, getResources().getString(R.string.need_premium_access), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // Typeface for the unit and currency suffixes that GetDriving adds to the meters.
        displayFont = ResourcesCompat.getFont(this, R.font.proximanova_regular);

        // -1 marks a launch without a drive id. The label then shows ? until GetDriving replaces
        // it with the number of rows in Driving.
        id = getIntent().getIntExtra("id", -1);
        recicleViewPosition = getIntent().getIntExtra("recicle_view_position", -1);
        tvDriveId = findViewById(R.id.tvDriveId);
        if ((id) >= 0) tvDriveId.setText(String.valueOf(recicleViewPosition));
        else tvDriveId.setText("?");
        sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        tvHideMap = findViewById(R.id.tvHideMap);
        tvPriceMeter = findViewById(R.id.tvPriceMeter);
        tvDistanceMeter = findViewById(R.id.tvDistanceMeter);
        tvTimeMeter = findViewById(R.id.tvTimeMeter);
        tvWaiting = findViewById(R.id.tvWaiting);
        tvExtras1Meter = findViewById(R.id.tvExtras1Meter);
        tvExtras2Meter = findViewById(R.id.tvExtras2Meter);
        tvExtras3Meter = findViewById(R.id.tvExtras3Meter);
        tvExtras4Meter = findViewById(R.id.tvExtras4Meter);
        tvExtras4Meter = findViewById(R.id.tvExtras4Meter);
        tvExtras1Title = findViewById(R.id.tvExtras1Title);
        tvExtras2Title = findViewById(R.id.tvExtras2Title);
        tvExtras3Title = findViewById(R.id.tvExtras3Title);
        tvExtras4Title = findViewById(R.id.tvExtras4Title);

        // Every meter gets the same listener, so whichever view changes size first sets the shared
        // size for the rest.
        textViewListMain.add(tvPriceMeter);
        textViewListMain.add(tvDistanceMeter);
        textViewListMain.add(tvTimeMeter);
        textViewListMain.add(tvWaiting);
        textViewListMain.add(tvExtras1Meter);
        textViewListMain.add(tvExtras2Meter);
        textViewListMain.add(tvExtras3Meter);
        textViewListMain.add(tvExtras4Meter);
        for (AutoSizeGroupTextView ts : textViewListMain) {
            ts.setOnTextSizeChangedListener(onTextSizeChangedListenerMain);
        }
        // The busy indicator starts visible and tinted white; GetDriving's onPostExecute hides it
        // once the drive is on screen.
        pbMakeScreenshot = findViewById(R.id.pbMakeScreenshot);
        final int fontColorWhite = ContextCompat.getColor(this, R.color.fontColorWhite);
        pbMakeScreenshot.getIndeterminateDrawable().setColorFilter(fontColorWhite, PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTint(pbMakeScreenshot.getIndeterminateDrawable(), ContextCompat.getColor(this, R.color.fontColorWhite));
        pbMakeScreenshot.setVisibility(View.VISIBLE);
    }

    private Bitmap createBitmapFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.drive_details_thumbnail, menu);
        return true;
    }

    // Make new thumbnail from the map picture
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu action that redoes the thumbnail. It sets forceMakeSnapshot so an existing file is
        // overwritten, and it needs a map snapshot; without one the flag and the indicator are
        // reset and a toast explains.
        if (item.getItemId() == R.id.action_make_new_thumbnail) {
            final int fontColorWhite = ContextCompat.getColor(this, R.color.fontColorWhite);
            pbMakeScreenshot.getIndeterminateDrawable().setColorFilter(fontColorWhite, PorterDuff.Mode.SRC_IN);
            DrawableCompat.setTint(pbMakeScreenshot.getIndeterminateDrawable(), ContextCompat.getColor(this, R.color.fontColorWhite));
            try {
                pbMakeScreenshot.setVisibility(View.VISIBLE);
                // Touch blocking is cleared here; SaveImageThumbnail sets FLAG_NOT_TOUCHABLE again
                // in onPreExecute and clears it when it finishes.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                forceMakeSnapshot = true;
                if (mapBMP != null) {
                    new SaveImageThumbnail(this).execute();
                } else {
                    pbMakeScreenshot.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    forceMakeSnapshot = false;
                    Toast.makeText(DriveDetailsActivity.this, "There is no map picture to save.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                pbMakeScreenshot.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                forceMakeSnapshot = false;
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the share chooser's result is handled; resultCode is not checked, so the report
        // folder is deleted whether or not something was shared.
        switch (requestCode) {
            case SHARE_REQUEST_CODE:
                if (dirToDelete != null)
                    deleteRecursive(dirToDelete);
                break;
        }
    }

    /**
     * Deletes the contents of the dir recursively
     */
    void deleteRecursive(File dir) {
        // Children are deleted first because File.delete removes only empty directories; a plain
        // file is deleted directly.
        if (dir.isDirectory())
            for (File child : dir.listFiles())
                deleteRecursive(child);

        dir.delete();
    }

    /**
     * Maps a color preference name to a color resource. The six listed names have their own
     * colors; any other name gives red, the starting value.
     */
    private int getFontColorInt(String colorString) {
        int color = getResources().getColor(R.color.fontColorRed);
        switch (colorString) {
            case "Orange":
                color = getResources().getColor(R.color.fontColorOrange);
                break;
            case "Yellow":
                color = getResources().getColor(R.color.fontColorYellow);
                break;
            case "Red":
                color = getResources().getColor(R.color.fontColorRed);
                break;
            case "Blue":
                color = getResources().getColor(R.color.fontColorBlue);
                break;
            case "Green":
                color = getResources().getColor(R.color.fontColorGreen);
                break;
            case "White":
                color = getResources().getColor(R.color.fontColorWhite);
        }
        return color;
    }

    /**
     * Set up the {@link androidx.appcompat.app.ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Force Start any installed activity
     *
     * @param packageName The package name of the target application
     */
    public void startNewActivity(String packageName, BigDecimal price, int cash_or_card) {

        try {
            // When the package is not installed, a store VIEW intent for that package takes the
            // place of the launch intent, and the same extras are attached: the open_from marker,
            // the price as a BigDecimal extra and the payment type.
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                // Bring user to the market
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + packageName));
            }
            intent.putExtra("open_from", "com.eltevex.taximeter");
            intent.putExtra("com.eltevex.taximeter.price", price);
            intent.putExtra("cash_or_card", cash_or_card);

            // Create a new unique action id for action "VIEW"
            intent.setAction(Long.toString(System.currentTimeMillis()));
            // Clear the target task
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Add the FLAG_ACTIVITY_NEW_TASK flag to force a new task launching
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Any failure to start the intent, such as no app handling it, is printed and
            // otherwise ignored.
            startActivity(intent);
            overridePendingTransition(R.anim.enter, R.anim.exit);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {

        // For the just-finished drive, the truncated price (12.349 becomes 12.34) goes to the
        // other app when the preference is on and the drive has loaded; otherwise the app returns
        // to MainActivity. A drive opened from the list returns to the list. CLEAR_TOP with
        // SINGLE_TOP reuses the existing instance.
        if (id == -1) {
            if (sendDataToTaximanager && drivingItems != null) {
                // Send data to another app
                startNewActivity("com.eltevex.taximanager", drivingItems.getPriceBD().setScale(2, RoundingMode.DOWN), drivingItems.getTypeOfMoney());
            } else {
                Intent i = new Intent(getBaseContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }

        } else {
            Intent i = new Intent(getBaseContext(), DetailsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
        overridePendingTransition(R.anim.exit_right, R.anim.enter_right);
        // super.onBackPressed finishes this activity after the chosen screen has been started.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume; onMapReady sets it again.
        mapReady = false;
        // The subscription state is checked on every resume. Any active subscription unlocks
        // print, QR code and receipt and hides the lock icons; no subscription or an error keeps
        // them locked.
        Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
                if (!purchaserInfo.getActiveSubscriptions().isEmpty()) {
                    subscribed = true;
                    ivLockPrint.setVisibility(View.INVISIBLE);
                    ivLockQRcode.setVisibility(View.INVISIBLE);
                    ivLockReceipt.setVisibility(View.INVISIBLE);
                } else {
                    subscribed = false;
                    ivLockPrint.setVisibility(View.VISIBLE);
                    ivLockQRcode.setVisibility(View.VISIBLE);
                    ivLockReceipt.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
                subscribed = false;
                ivLockPrint.setVisibility(View.VISIBLE);
                ivLockQRcode.setVisibility(View.VISIBLE);
                ivLockReceipt.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // A fragment back-stack entry is popped first and consumes the up press; only when there
        // is none does up navigate the same way back does.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }

        // Same routing as onBackPressed: a drive opened without an id hands the price to the other
        // app or returns to MainActivity, and a drive opened from the list returns to
        // DetailsActivity.
        if (id == -1) {
            if (sendDataToTaximanager) {
                // Send data to another app
                startNewActivity("com.eltevex.taximanager", drivingItems.getPriceBD().setScale(2, RoundingMode.DOWN), drivingItems.getTypeOfMoney());
            } else {
                Intent i = new Intent(getBaseContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }

        } else {
            Intent i = new Intent(getBaseContext(), DetailsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
        overridePendingTransition(R.anim.exit_right, R.anim.enter_right);
        return super.onSupportNavigateUp();
    }

    /**
     * Draws the route as consecutive polylines colored by each point's Enabled flag on top of one
     * wider black outline. r must hold at least one point, since the start and end markers read
     * its first and last entries.
     */
    private void drawLine(ArrayList<Route> r) {
        int enabledColor = routeLineColor;
        int disabledColor;
        // Disabled sections are red, or blue when the route color is red itself, so enabled and
        // disabled sections differ.
        if (enabledColor == getResources().getColor(R.color.fontColorRed)) {
            disabledColor = getResources().getColor(R.color.fontColorBlue);
        } else {
            disabledColor = getResources().getColor(R.color.fontColorRed);
        }
        // The outline collects every point in a single polyline; it is added last but with a lower
        // z-index, so it lies under the colored sections.
        PolylineOptions blackPolyLineOptions = new PolylineOptions()
                .color(Color.argb(255, 0, 0, 0))
                .width(routeLineSizeBlack);
        blackPolyLineOptions.startCap(new RoundCap());
        blackPolyLineOptions.endCap(new RoundCap());
        blackPolyLineOptions.jointType(JointType.ROUND);

        PolylineOptions rectOptions = new PolylineOptions()
                .color(enabledColor)
                .width(routeLineSize);
        rectOptions.endCap(new RoundCap());
        rectOptions.startCap(new RoundCap());
        rectOptions.jointType(JointType.ROUND);

        // Start marker on the first point and end marker on the last; a one-point route puts both
        // on the same spot.
        mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.start_blue)).position(r.get(0).getLokacija()));
        mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.end_green)).position(r.get(r.size() - 1).getLokacija()));

        List<LatLng> pointList = new ArrayList<>();
        boolean first = true;

        // Each point goes into the outline and into pointList. When Enabled changes between i-1
        // and i, the points up to i-1 are drawn in the color of i-1 and pointList restarts with
        // i-1 and i, so the next section joins without a gap. The last point closes the final
        // section in its own color. With flags 1,1,0,0: points 0 and 1 are drawn enabled, then 1,
        // 2 and 3 disabled.
        for (int i = 0; i < r.size(); i++) {
            blackPolyLineOptions.add(r.get(i).getLokacija());
            pointList.add(r.get(i).getLokacija());
            if (i == r.size() - 1) {
                if (r.get(i).getEnabled() == 1) {
                    rectOptions = new PolylineOptions().color(enabledColor).width(routeLineSize);
                } else {
                    rectOptions = new PolylineOptions().color(disabledColor).width(routeLineSize);
                }
                // Only the first section gets a round start cap; later sections start square where
                // they meet the section before.
                if (first) {
                    rectOptions.startCap(new RoundCap());
                    first = false;
                } else {
                    rectOptions.startCap(new SquareCap());
                }
                // Only the final section gets a round end cap; the sections drawn at state changes
                // keep the default end cap.
                rectOptions.endCap(new RoundCap());
                rectOptions.jointType(JointType.ROUND);

                rectOptions.addAll(pointList);
                mMap.addPolyline(rectOptions);
                pointList.clear();
            } else if (i > 0) {
                if (r.get(i - 1).getEnabled() != r.get(i).getEnabled()) {
                    if (r.get(i - 1).getEnabled() == 1) {
                        rectOptions = new PolylineOptions().color(enabledColor).width(routeLineSize);
                    } else {
                        rectOptions = new PolylineOptions().color(disabledColor).width(routeLineSize);
                    }
                    if (first) {
                        rectOptions.startCap(new RoundCap());
                        first = false;
                    } else {
                        rectOptions.startCap(new SquareCap());
                    }
                    rectOptions.jointType(JointType.ROUND);

                    // Drops point i, added just above, so this section ends at i-1 and point i
                    // opens the next one.
                    pointList.remove(pointList.size() - 1);
                    rectOptions.addAll(pointList);
                    mMap.addPolyline(rectOptions);

                    pointList.clear();
                    pointList.add(r.get(i - 1).getLokacija());
                    pointList.add(r.get(i).getLokacija());
                }

            }
        }

        // Draw the black outline below the route segments
        blackPolyLineOptions.zIndex(rectOptions.getZIndex() - 1);
        // rectOptions is the last section built, whose z-index was never set and so is 0, which
        // puts the outline at -1.
        mMap.addPolyline(blackPolyLineOptions);
    }

    /**
     * Applies the map type preference and a lock icon tint that contrasts with it: white on
     * Satellite, shown as hybrid imagery, and on Dark, Night and Aubergine; black on Normal,
     * Terrain, Silver and Retro. Styled types load a JSON style from raw resources; setMapStyle
     * returns false when the style cannot be parsed, which is logged. An unknown name changes
     * nothing except logging the failure message.
     */
    private void updateMapStyle(String mapType) {
        try {
            if (mMap != null) {
                boolean success = false;
                if (mapType.equals("Satellite")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    lockTintColor = ContextCompat.getColor(this, R.color.white);
                    ivLockPrint.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                    ivLockQRcode.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                    ivLockReceipt.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                    success = true;
                } else if (mapType.equals("Normal")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    // Normal sets the standard style explicitly, replacing any style that was
                    // applied before.
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.standard));
                    lockTintColor = ContextCompat.getColor(this, R.color.black);
                    ivLockPrint.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                    ivLockQRcode.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                    ivLockReceipt.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                    success = true;
                } else if (mapType.equals("Terrain")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    lockTintColor = ContextCompat.getColor(this, R.color.black);
                    ivLockPrint.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                    ivLockQRcode.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                    ivLockReceipt.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                    success = true;
                } else if (mapType.equals("Silver")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    try {
                        // success comes from setMapStyle, so a style that does not parse is logged
                        // both here and by the final check.
                        success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.silver));
                        lockTintColor = ContextCompat.getColor(this, R.color.black);
                        ivLockPrint.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                        ivLockQRcode.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                        ivLockReceipt.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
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
                        lockTintColor = ContextCompat.getColor(this, R.color.black);
                        ivLockPrint.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                        ivLockQRcode.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                        ivLockReceipt.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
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
                        lockTintColor = ContextCompat.getColor(this, R.color.white);
                        ivLockPrint.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                        ivLockQRcode.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                        ivLockReceipt.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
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
                        lockTintColor = ContextCompat.getColor(this, R.color.white);
                        ivLockPrint.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                        ivLockQRcode.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                        ivLockReceipt.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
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
                        lockTintColor = ContextCompat.getColor(this, R.color.white);
                        ivLockPrint.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                        ivLockQRcode.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                        ivLockReceipt.setColorFilter(lockTintColor, PorterDuff.Mode.SRC_IN);
                        if (!success) {
                            Log.e("onMapReady", "Style parsing failed.");
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e("onMapReady", "Can't find style. Error: ", e);
                    }
                }

                if (!success) {
                    Log.e("DriveDetailsActivity", "Map Style parsing failed.");
                }
            }
        } catch (Resources.NotFoundException e) {
            Log.e("DriveDetailsActivity", "Can't find Map style. Error: ", e);
        }
    }

    /**
     * Builds the PDF report from values captured on the UI thread, so doInBackground reads no
     * views. The activity is held weakly, and each phase does nothing once it is gone or
     * finishing.
     */
    private static class makeReport extends AsyncTask<String, Void, String> {
        String startShowDetails;
        String endShowDetails;
        String distanceShowDetails;
        String priceShowDetails;
        String timeShowDetails;
        /**
         * Set in doInBackground from createPdfForDriving; stays null when no map image was given.
         */
        String path;
        Bitmap mapImage = null;
        private final WeakReference<com.eltevex.taximeter.DriveDetailsActivity> driveDetailsActivityWeakReference;
        String type;
        File dir;
        String waitingTime;
        String extras1, extras2, extras3, extras4;
        String extras1Name, extras2Name, extras3Name, extras4Name;

        /**
         * All drive values arrive as preformatted strings; type selects what happens with the
         * finished file, and only share is handled.
         */
        makeReport(final com.eltevex.taximeter.DriveDetailsActivity context, String startShowDetails, String endShowDetails, String distanceShowDetails, String priceShowDetails,
                   String timeShowDetails, String type, Bitmap mapImage, File dir, String waitingTime, String extras1, String extras2, String extras3,
                   String extras4, String extras1Name, String extras2Name, String extras3Name, String extras4Name) {
            this.startShowDetails = startShowDetails;
            this.endShowDetails = endShowDetails;
            this.distanceShowDetails = distanceShowDetails;
            this.priceShowDetails = priceShowDetails;
            this.timeShowDetails = timeShowDetails;
            this.driveDetailsActivityWeakReference = new WeakReference<>(context);
            this.type = type;
            this.mapImage = mapImage;
            this.dir = dir;
            this.waitingTime = waitingTime;
            this.extras1 = extras1;
            this.extras2 = extras2;
            this.extras3 = extras3;
            this.extras4 = extras4;
            this.extras1Name = extras1Name;
            this.extras2Name = extras2Name;
            this.extras3Name = extras3Name;
            this.extras4Name = extras4Name;
        }

        @Override
        protected void onPreExecute() {
            com.eltevex.taximeter.DriveDetailsActivity driveDetailsActivity = driveDetailsActivityWeakReference.get();
            if (driveDetailsActivity != null && !driveDetailsActivity.isFinishing()) {
                // Looks the indicator up again and shows it while the PDF is being made.
                driveDetailsActivity.pbMakeScreenshot = driveDetailsActivity.findViewById(R.id.pbMakeScreenshot);
                final int fontColorWhite = ContextCompat.getColor(driveDetailsActivity, R.color.fontColorWhite);
                driveDetailsActivity.pbMakeScreenshot.getIndeterminateDrawable().setColorFilter(fontColorWhite, PorterDuff.Mode.SRC_IN);
                DrawableCompat.setTint(driveDetailsActivity.pbMakeScreenshot.getIndeterminateDrawable(), ContextCompat.getColor(driveDetailsActivity, R.color.fontColorWhite));
                driveDetailsActivity.pbMakeScreenshot.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... sUrl) {
            com.eltevex.taximeter.DriveDetailsActivity driveDetailsActivity = driveDetailsActivityWeakReference.get();
            if (driveDetailsActivity != null && !driveDetailsActivity.isFinishing()) {
                // Without a map image no PDF is made, path stays null, and onPostExecute shows the
                // failure toast.
                if (mapImage != null) {
                    path = CreateReport.createPdfForDriving(driveDetailsActivity, startShowDetails, endShowDetails, distanceShowDetails, priceShowDetails, mapImage, dir, timeShowDetails, waitingTime, extras1, extras2, extras3, extras4, extras1Name, extras2Name, extras3Name, extras4Name);
                }
                // The result is null only when the activity is gone; onPostExecute checks the
                // activity itself rather than the result.
                return "Executed";
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            com.eltevex.taximeter.DriveDetailsActivity driveDetailsActivity = driveDetailsActivityWeakReference.get();
            if (driveDetailsActivity != null && !driveDetailsActivity.isFinishing()) {
                Bundle params = new Bundle();
                params.putString("DriveDetailsActivity", "Create pdf");
                if (driveDetailsActivity.firebaseAnalytics != null) {
                    driveDetailsActivity.firebaseAnalytics.logEvent("a_Share_create_pdf", params);
                }
                // A null path or the string Error counts as failure and gives the failure toast.
                if (path != null && !path.equals("Error")) {
                    if (type.equals("share")) {
                        File file = new File(path);
                        // Keeps the PDF's folder for deletion in onActivityResult and exposes the
                        // file through the static reportFile.
                        driveDetailsActivity.dirToDelete = file.getParentFile();
                        reportFile = file;
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/pdf");
                        // The receiving app gets a content URI from FileProvider under the
                        // com.eltevex.taximeter.provider authority, which has to match the
                        // provider declared for the app, or getUriForFile throws.
                        Uri uri = FileProvider.getUriForFile(
                                driveDetailsActivity,
                                "com.eltevex.taximeter.provider",
                                file);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, driveDetailsActivity.getString(R.string.stringMsg101));
                        // Started for a result so that returning from the chooser triggers the
                        // folder deletion.
                        driveDetailsActivity.startActivityForResult(Intent.createChooser(shareIntent, driveDetailsActivity.getString(R.string.stringMsg046)), SHARE_REQUEST_CODE);
                    }
                } else {
                    Toast.makeText(driveDetailsActivity, driveDetailsActivity.getString(R.string.stringMsg104), Toast.LENGTH_LONG).show();
                }
                final int fontColorWhite = ContextCompat.getColor(driveDetailsActivity, R.color.fontColorWhite);
                driveDetailsActivity.pbMakeScreenshot.getIndeterminateDrawable().setColorFilter(fontColorWhite, PorterDuff.Mode.SRC_IN);
                DrawableCompat.setTint(driveDetailsActivity.pbMakeScreenshot.getIndeterminateDrawable(), ContextCompat.getColor(driveDetailsActivity, R.color.fontColorWhite));
                // Hides the indicator and restores touch whether or not a PDF was made.
                driveDetailsActivity.pbMakeScreenshot.setVisibility(View.GONE);
                driveDetailsActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }
    }

    // Save map picture
    private static class SaveImageThumbnail extends AsyncTask<String, Void, String> {
        /**
         * Weak reference so a closed activity is not kept alive by the task; every phase checks
         * isFinishing and isDestroyed before touching it.
         */
        private final WeakReference<com.eltevex.taximeter.DriveDetailsActivity> weakDriveDetailsActivity;
        private Bitmap bmpTemp;

        SaveImageThumbnail(com.eltevex.taximeter.DriveDetailsActivity context) {
            this.weakDriveDetailsActivity = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            com.eltevex.taximeter.DriveDetailsActivity driveDetailsActivity = weakDriveDetailsActivity.get();
            if (driveDetailsActivity != null && !driveDetailsActivity.isFinishing() && !driveDetailsActivity.isDestroyed()) {
                // Blocks touches on the whole window while the thumbnail is written; onPostExecute
                // clears the flag.
                driveDetailsActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }

        @Override
        protected String doInBackground(String... sUrl) {
            com.eltevex.taximeter.DriveDetailsActivity driveDetailsActivity = weakDriveDetailsActivity.get();
            if (driveDetailsActivity != null && !driveDetailsActivity.isFinishing() && !driveDetailsActivity.isDestroyed()) {
                // The Note column holds the stored thumbnail path; an empty note means no
                // thumbnail has been saved yet.
                File noteFile = null;
                if (driveDetailsActivity.drivingItems != null) {
                    if (!driveDetailsActivity.drivingItems.getNote().equals("")) {
                        noteFile = new File(driveDetailsActivity.drivingItems.getNote());
                    }
                }

                // Taken together, the two checks below write a thumbnail unless the note names an
                // existing file and no refresh was forced. No note, or a missing file, always
                // writes; an existing file is rewritten only after the menu action.
                boolean swFile = false;
                if (noteFile != null) {
                    if (noteFile.exists()) {
                        swFile = false;
                    } else {
                        swFile = true;
                    }
                } else {
                    swFile = true;
                }
                if (noteFile != null) {
                    if (noteFile.exists() && driveDetailsActivity.forceMakeSnapshot) {
                        swFile = true;
                    } else if (noteFile.exists() && !driveDetailsActivity.forceMakeSnapshot) {
                        swFile = false;
                    } else {
                        swFile = true;
                    }
                }
                if (swFile) {
                    String path = null;
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        try {
                            File sdCard = driveDetailsActivity.getExternalFilesDir(null).getParentFile();
                            if (sdCard != null) {
                                path = sdCard.getAbsolutePath();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            path = driveDetailsActivity.getFilesDir().getAbsolutePath();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (path != null) {
                        // The thumbnail is a quarter of the snapshot each way: a 1080 by 1600
                        // snapshot becomes 270 by 400, with integer division dropping any
                        // remainder.
                        int width = driveDetailsActivity.mapBMP.getWidth() / 4;
                        int height = driveDetailsActivity.mapBMP.getHeight() / 4;
                        String fileName = "";
                        // The file name comes from the drive id, thmb-id42.jpg for id 42; a
                        // negative id uses the last id from the database helper instead.
                        if (driveDetailsActivity.drivingItems.getId() >= 0) {
                            fileName = "thmb-id" + driveDetailsActivity.drivingItems.getId() + ".jpg";
                        }else{
                            fileName = "thmb-id" + Taximeter.getLastId(((Taximeter) driveDetailsActivity.getApplication()).dbhelper) + ".jpg";
                        }
                        File dir = new File(path, "snapshots");
                        // The mkdir result is ignored; if the folder cannot be made, opening the
                        // stream fails and the catch below skips the database update.
                        dir.mkdir();
                        File file = new File(dir.getAbsolutePath() + File.separator + fileName);
                        try {
                            FileOutputStream resultStream = new FileOutputStream(file);
                            // Scaled without filtering and saved as JPEG at quality 100.
                            bmpTemp = Bitmap.createScaledBitmap(driveDetailsActivity.mapBMP, width, height, false);
                            bmpTemp.compress(Bitmap.CompressFormat.JPEG, 100, resultStream);
                            resultStream.close();

                            // The thumbnail path goes into Note, which later runs check. A drive
                            // with id -1 updates the row with the highest rowid; any other id
                            // updates the row with that Id.
                            Taximeter.database = ((Taximeter) driveDetailsActivity.getApplication()).dbhelper.getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put("Note", file.getAbsolutePath());
                            if (driveDetailsActivity.drivingItems.getId()==-1) Taximeter.database.update("Driving", cv, "rowid=(SELECT MAX(rowid) FROM Driving)", null);
                            else Taximeter.database.update("Driving", cv, "Id=" + driveDetailsActivity.drivingItems.getId(), null);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Returns Executed even when nothing was written, so onPostExecute unlocks the
                // buttons whenever the activity is still alive.
                return "Executed";
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            com.eltevex.taximeter.DriveDetailsActivity driveDetailsActivity = weakDriveDetailsActivity.get();
            if (driveDetailsActivity != null && !driveDetailsActivity.isFinishing() && !driveDetailsActivity.isDestroyed()) {
                // Enables the five action buttons and gives each its color; no other code in this
                // activity makes them usable.
                driveDetailsActivity.ibPrint.setEnabled(true);
                driveDetailsActivity.ibDelete.setEnabled(true);
                driveDetailsActivity.ibShare.setEnabled(true);
                driveDetailsActivity.tvQRcode.setEnabled(true);
                driveDetailsActivity.tvReceipt.setEnabled((true));
                driveDetailsActivity.ibPrint.setBackgroundResource(R.drawable.progress_circles_green);
                driveDetailsActivity.ibDelete.setBackgroundResource(R.drawable.progress_circles_red);
                driveDetailsActivity.ibShare.setBackgroundResource(R.drawable.progress_circles_blue1);
                driveDetailsActivity.tvQRcode.setBackgroundResource(R.drawable.progress_circles_pink);
                driveDetailsActivity.tvReceipt.setBackgroundResource(R.drawable.progress_circles_orange);
                final int fontColorWhite = ContextCompat.getColor(driveDetailsActivity, R.color.fontColorWhite);
                driveDetailsActivity.pbMakeScreenshot.getIndeterminateDrawable().setColorFilter(fontColorWhite, PorterDuff.Mode.SRC_IN);
                DrawableCompat.setTint(driveDetailsActivity.pbMakeScreenshot.getIndeterminateDrawable(), ContextCompat.getColor(driveDetailsActivity, R.color.fontColorWhite));
                driveDetailsActivity.pbMakeScreenshot.setVisibility(View.GONE);
                driveDetailsActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        public File getPublicAlbumStorageDir(String albumName) throws IOException {
            // Get the directory for the user's public pictures directory.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    albumName);
            Log.i("File", file.getAbsolutePath());
            if (!file.exists()) {

                Log.e("Error", file.getAbsolutePath());
                file.mkdirs();
                if (!file.exists()) {

                    Log.e("Error22", file.getAbsolutePath());
                    return null;
                }
                Log.i("In", "you are in");
            }
            return file;
        }

        /**
         * Returns the file path stored in the data column for the given uri.
         */
        private String getRealPathFromURI(Uri uri, Activity activity) {

            String result = null;
            try {
                // Get uri column
                String[] proj = {MediaStore.Images.Media.DATA};

                // Get the cursor
                Cursor cursor = activity.getContentResolver().query(uri, proj, null, null,
                        null);
                // Move to first row
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column_index > -1)
                        result = cursor.getString(column_index);
                }
                cursor.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    // Get information about driving from database
    private static class GetDriving extends AsyncTask<String, Void, String> {
        /**
         * Loads the drive row and its location points on a background thread into the activity's
         * drivingItems, route and cu fields; onPostExecute then fills the map and meters. The
         * activity is held weakly.
         */
        private final WeakReference<com.eltevex.taximeter.DriveDetailsActivity> driveDetailsActivityWeakReference;
        String waitingTimeString;
        /**
         * Number of rows in Driving, shown as the drive number when no id was given; the location
         * loop below uses its own local count.
         */
        long count;

        GetDriving(final com.eltevex.taximeter.DriveDetailsActivity context) {
            driveDetailsActivityWeakReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            com.eltevex.taximeter.DriveDetailsActivity driveDetailsActivity = driveDetailsActivityWeakReference.get();
            if (driveDetailsActivity != null && !driveDetailsActivity.isFinishing() && driveDetailsActivity.isDestroyed()) {
            }
        }

        @Override
        protected String doInBackground(String... sUrl) {
            com.eltevex.taximeter.DriveDetailsActivity driveDetailsActivity = driveDetailsActivityWeakReference.get();
            if (driveDetailsActivity != null && !driveDetailsActivity.isFinishing() && !driveDetailsActivity.isDestroyed()) {
                // The route list is replaced, not cleared, on each run.
                driveDetailsActivity.route = new ArrayList<Route>();
                SQLiteDatabase db;
                // The application's database is reopened when its helper is set. Otherwise a
                // singleton helper supplies the database, which the location table check below
                // then reads through the application's field too.
                if (Taximeter.database != null && ((Taximeter) driveDetailsActivity.getApplication()).dbhelper != null) {
                    Taximeter.database = ((Taximeter) driveDetailsActivity.getApplication()).dbhelper.getWritableDatabase();
                    db = Taximeter.database;
                } else {
                    SQLDBhelper dbhelper = SQLDBhelper.getInstance(driveDetailsActivity.getApplicationContext());
                    db = dbhelper.getWritableDatabase();
                    Taximeter.database = db;
                }

                // Total row count, later shown as the label of the newest drive: with 17 drives
                // the label reads 17.
                count = DatabaseUtils.queryNumEntries(db, "Driving");
                Cursor c = null;
                // A given id selects that row; otherwise the row with the highest Id is taken as
                // the newest drive.
                if ((driveDetailsActivity.id) >= 0) {
                    c = db.rawQuery("SELECT * FROM " + "Driving" + " WHERE " + "Id" + " = " + driveDetailsActivity.id, null);
                } else {
                    c = db.rawQuery("SELECT * FROM " + "Driving" + " ORDER BY Id DESC LIMIT 1", null);
                }
                // drivingItems is assigned only when the query returns a row. Without one there is
                // no ride to show, and the loader stops below.
                if (c.moveToFirst()) {
                    long lStart = c.getLong(c.getColumnIndex("StartDate"));
                    Date date = new Date(lStart);
                    String dateString = driveDetailsActivity.sdf.format(date);
                    int id = c.getInt(c.getColumnIndex("Id"));
                    int typeOfMoney = c.getInt(c.getColumnIndex("TypeOfMoney"));
                    String note = c.getString(c.getColumnIndex("Note"));
                    if (note == null) note = "";
                    // Money columns store whole cents: 1234 becomes 12.34, and the division
                    // truncates to two decimals.
                    BigDecimal price = BigDecimal.valueOf(c.getLong(c.getColumnIndex("Price"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                    long startDate = c.getLong(c.getColumnIndex("StartDate"));
                    long endDate = c.getLong(c.getColumnIndex("EndDate"));
                    // The distance string for the report is made here: km with factor 0.001 or
                    // miles with 0.000621371, formatted by df, which rounds half-even, so 5000
                    // gives 3.11 mi.
                    double distance = c.getDouble(c.getColumnIndex("Distance"));
                    String distanceString = "";
                    if (driveDetailsActivity.units.equals("km")) {
                        distanceString = driveDetailsActivity.df.format(c.getDouble(c.getColumnIndex("Distance")) * 0.001D) + " " + "km";
                    } else {
                        distanceString = driveDetailsActivity.df.format(c.getDouble(c.getColumnIndex("Distance")) * 0.000621371D) + " " + "mi";
                    }
                    long wTime = c.getLong(c.getColumnIndex("WaitingTime"));
                    // Waiting time as h:mm:ss, kept in a field because onPostExecute shows it on
                    // the waiting meter.
                    waitingTimeString = String.format(Locale.getDefault(), "%d:%02d:%02d", wTime / 3600000, (wTime % 3600000) / 60000, ((wTime % 3600000) % 60000) / 1000);

                    long tTime = c.getLong(c.getColumnIndex("TotalTime"));
                    String totalTimeString = String.format(Locale.getDefault(), "%d:%02d:%02d", tTime / 3600000, (tTime % 3600000) / 60000, ((tTime % 3600000) % 60000) / 1000);
                    String calculatingType = c.getString(c.getColumnIndex("CalculatingType"));
                    int noExtras1 = c.getInt(c.getColumnIndex("NoExtras1"));
                    String extras1Name = c.getString(c.getColumnIndex("Extras1Name"));

                    BigDecimal extras1PriceBD = BigDecimal.valueOf(c.getLong(c.getColumnIndex("Extras1Price"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                    int noExtras2 = c.getInt(c.getColumnIndex("NoExtras2"));
                    String extras2Name = c.getString(c.getColumnIndex("Extras2Name"));
                    BigDecimal extras2PriceBD = BigDecimal.valueOf(c.getLong(c.getColumnIndex("Extras2Price"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                    int noExtras3 = c.getInt(c.getColumnIndex("NoExtras3"));
                    String extras3Name = c.getString(c.getColumnIndex("Extras3Name"));
                    BigDecimal extras3PriceBD = BigDecimal.valueOf(c.getLong(c.getColumnIndex("Extras3Price"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                    int noExtras4 = c.getInt(c.getColumnIndex("NoExtras4"));
                    String extras4Name = c.getString(c.getColumnIndex("Extras4Name"));
                    BigDecimal extras4PriceBD = BigDecimal.valueOf(c.getLong(c.getColumnIndex("Extras4Price"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);

                    int firstKmEnabled = c.getInt(c.getColumnIndex("FirstKmEnabled"));
                    BigDecimal firstKmPriceBD = BigDecimal.valueOf(c.getLong(c.getColumnIndex("FirstKmPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                    int minPriceEnabled = c.getInt(c.getColumnIndex("MinPriceEnabled"));
                    BigDecimal minPriceBD = BigDecimal.valueOf(c.getLong(c.getColumnIndex("MinPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                    BigDecimal startPrice = BigDecimal.ZERO;
                    // getColumnIndex returns -1 for a missing column, so rows of a table without
                    // StartPrice keep a start price of zero.
                    if (c.getColumnIndex("StartPrice") == -1) ;
                    else
                        startPrice = BigDecimal.valueOf(c.getLong(c.getColumnIndex("StartPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN);


                    // The constructor takes both the raw values and the preformatted date, time
                    // and distance strings.
                    driveDetailsActivity.drivingItems = new DrivingItems(dateString, id, date, typeOfMoney, note, price, startDate, endDate, distance, wTime, tTime, calculatingType, noExtras1, extras1Name, extras1PriceBD,
                            noExtras2, extras2Name, extras2PriceBD, noExtras3, extras3Name, extras3PriceBD, noExtras4, extras4Name, extras4PriceBD, totalTimeString, distanceString, firstKmEnabled, firstKmPriceBD
                            , minPriceEnabled, minPriceBD, startPrice);
                }
                c.close();
                if (driveDetailsActivity.drivingItems == null) {
                    return null;
                }

                // Locations are read from a per-month table named Locations followed by _MM_yyyy
                // of the drive date when Taximeter reports that table exists, otherwise from the
                // single Locations table. Locale.US keeps the table name's digits in ASCII
                // whatever the device language.
                SimpleDateFormat monthYearFormat = new SimpleDateFormat("_MM_yyyy", Locale.US);
                String tableName = Taximeter.checkIfExistLocationTable(driveDetailsActivity.drivingItems.getDate())
                        ? "Locations" + monthYearFormat.format(driveDetailsActivity.drivingItems.getDate()) : "Locations";
                // Points are those logged between the drive's start and end times inclusive, in
                // insertion order by Id.
                Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE " +
                        "LocationDate >= " + driveDetailsActivity.drivingItems.getStartDate() + " AND " +
                        "LocationDate <= " + driveDetailsActivity.drivingItems.getEndDate() + " ORDER BY " +
                        "Id ASC", null);
                if (cursor != null) {
                    // Local count of location rows, separate from the field count of drives.
                    int count = cursor.getCount();
                    List<LatLng> listLatLng = new ArrayList<>();

                    if (cursor.moveToFirst()) {
                        for (int i = 0; i < count; i++) {

                            // A row whose coordinates fail to parse is skipped by the catch, and
                            // the loop still moves on to the next row.
                            try {
                                LatLng latLng = new LatLng(
                                        Double.parseDouble(cursor.getString(cursor.getColumnIndex("Latitude"))),
                                        Double.parseDouble(cursor.getString(cursor.getColumnIndex("Longitude"))));
                                listLatLng.add(latLng);

                                driveDetailsActivity.route.add(new Route(
                                        cursor.getInt(cursor.getColumnIndex("Enabled")),
                                        cursor.getLong(cursor.getColumnIndex("LocationDate")),
                                        new LatLng(
                                                Double.parseDouble(cursor.getString(cursor.getColumnIndex("Latitude"))),
                                                Double.parseDouble(cursor.getString(cursor.getColumnIndex("Longitude")))),
                                        cursor.getDouble(cursor.getColumnIndex("Speed")),
                                        new BigDecimal(cursor.getLong(cursor.getColumnIndex("DrivingPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN),
                                        new BigDecimal(cursor.getLong(cursor.getColumnIndex("WaitingPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN))
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cursor.moveToNext();
                        }
                    }
                    if (cursor != null) cursor.close();
                    // Bounds around all parsed points, with padding of 15% of the shorter screen
                    // side: 1080 px gives 162 px. With no location rows cu is null, and
                    // onPostExecute neither moves the camera nor draws.
                    if (count > 0) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (LatLng latLng1 : listLatLng) {
                            builder.include(latLng1);
                        }
                        int padding = (int) (Math.min(driveDetailsActivity.getResources().getDisplayMetrics().widthPixels, driveDetailsActivity.getResources().getDisplayMetrics().heightPixels) * 0.15); // offset from edges of the map in pixels
                        driveDetailsActivity.cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                    } else {
                        driveDetailsActivity.cu = null;
                    }
                }
                return "Executed";
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            final com.eltevex.taximeter.DriveDetailsActivity driveDetailsActivity = driveDetailsActivityWeakReference.get();
            // A null result means that no ride was loaded, so there is nothing to show.
            if (result != null && driveDetailsActivity != null && !driveDetailsActivity.isFinishing() && !driveDetailsActivity.isDestroyed()) {
                // Only a drive opened without an id has its label replaced by the row count.
                if ((driveDetailsActivity.id) < 0) {
                    driveDetailsActivity.tvDriveId.setText(String.valueOf(count));
                }

                // Camera move and route drawing happen only when both the map and the bounds
                // exist.
                if (driveDetailsActivity.mMap != null) {
                    if (driveDetailsActivity.cu != null) {
                        driveDetailsActivity.mMap.moveCamera(driveDetailsActivity.cu);
                        driveDetailsActivity.drawLine(driveDetailsActivity.route);
                    }
                }
                // The snapshot is taken only after the map has finished loading, so the thumbnail
                // shows the drawn route; tvHideMap is removed at the same moment.
                if (driveDetailsActivity.mMap != null)
                    driveDetailsActivity.mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            driveDetailsActivity.tvHideMap.setVisibility(View.GONE);
                            driveDetailsActivity.mMap.snapshot(driveDetailsActivity.callback);
                        }
                    });
                // Any calculation type other than distance+wait shows D+T.
                if (driveDetailsActivity.drivingItems.getCalculatingType().equals("distance+wait"))
                    driveDetailsActivity.tvCalculationType.setText("D+W");
                else driveDetailsActivity.tvCalculationType.setText("D+T");
                double distanceTemp;
                String units;
                if (driveDetailsActivity.units.equals("km")) {
                    distanceTemp = driveDetailsActivity.drivingItems.getDistance() * 0.001D;
                    units = "km";
                } else {
                    distanceTemp = driveDetailsActivity.drivingItems.getDistance() * 0.000621371D;
                    units = "mi";
                }
                // The meter rounds half-up to two decimals with Precision.round before formatting,
                // so 3.106855 mi shows as 3.11.
                double distance = Precision.round(distanceTemp, 2);

                SpannableStringBuilder unitsBuilder = new SpannableStringBuilder(units);
                // The unit suffix gets an absolute size of 50 px and the display font, so it keeps
                // that size while the number auto-sizes.
                unitsBuilder.setSpan(new AbsoluteSizeSpan(50), 0, units.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                CustomTypefaceSpan customTypeFaceSpan = new CustomTypefaceSpan(driveDetailsActivity.displayFont);
                unitsBuilder.setSpan(customTypeFaceSpan, 0, units.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                driveDetailsActivity.tvDistanceMeter.setText(TextUtils.concat(driveDetailsActivity.df.format(distance), " ", unitsBuilder));

                SpannableStringBuilder currencyBuilder = new SpannableStringBuilder(driveDetailsActivity.currency);
                currencyBuilder.setSpan(new AbsoluteSizeSpan(50), 0, driveDetailsActivity.currency.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                customTypeFaceSpan = new CustomTypefaceSpan(driveDetailsActivity.displayFont);
                currencyBuilder.setSpan(customTypeFaceSpan, 0, driveDetailsActivity.currency.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                driveDetailsActivity.tvPriceMeter.setText(TextUtils.concat(driveDetailsActivity.df.format(driveDetailsActivity.drivingItems.getPriceBD()), " ", currencyBuilder));

                driveDetailsActivity.tvTimeMeter.setText(driveDetailsActivity.drivingItems.getTotalTimeString());
                driveDetailsActivity.tvWaiting.setText(waitingTimeString);
                // Extras
                String text;
                // Each extras meter shows count*unit price, such as 2*1.50, for all four extras,
                // including those with a zero count.
                text = driveDetailsActivity.drivingItems.getNoExtras1() + "*" + driveDetailsActivity.df.format(driveDetailsActivity.drivingItems.getExtras1Price().setScale(2, RoundingMode.DOWN));
                driveDetailsActivity.tvExtras1Meter.setText(text);
                text = driveDetailsActivity.drivingItems.getNoExtras2() + "*" + driveDetailsActivity.df.format(driveDetailsActivity.drivingItems.getExtras2Price().setScale(2, RoundingMode.DOWN));
                driveDetailsActivity.tvExtras2Meter.setText(text);
                text = driveDetailsActivity.drivingItems.getNoExtras3() + "*" + driveDetailsActivity.df.format(driveDetailsActivity.drivingItems.getExtras3Price().setScale(2, RoundingMode.DOWN));
                driveDetailsActivity.tvExtras3Meter.setText(text);
                text = driveDetailsActivity.drivingItems.getNoExtras4() + "*" + driveDetailsActivity.df.format(driveDetailsActivity.drivingItems.getExtras4Price().setScale(2, RoundingMode.DOWN));
                driveDetailsActivity.tvExtras4Meter.setText(text);
                driveDetailsActivity.tvExtras1Title.setText(driveDetailsActivity.drivingItems.getExtras1Name());
                driveDetailsActivity.tvExtras2Title.setText(driveDetailsActivity.drivingItems.getExtras2Name());
                driveDetailsActivity.tvExtras3Title.setText(driveDetailsActivity.drivingItems.getExtras3Name());
                driveDetailsActivity.tvExtras4Title.setText(driveDetailsActivity.drivingItems.getExtras4Name());

                final int fontColorWhite = ContextCompat.getColor(driveDetailsActivity, R.color.fontColorWhite);
                driveDetailsActivity.pbMakeScreenshot.getIndeterminateDrawable().setColorFilter(fontColorWhite, PorterDuff.Mode.SRC_IN);
                DrawableCompat.setTint(driveDetailsActivity.pbMakeScreenshot.getIndeterminateDrawable(), ContextCompat.getColor(driveDetailsActivity, R.color.fontColorWhite));
                // Hides the busy indicator that has been shown since onCreate and restores touch.
                driveDetailsActivity.pbMakeScreenshot.setVisibility(View.GONE);
                driveDetailsActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        updateMapStyle(mapType);
        mMap.setBuildingsEnabled(false);

        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        // Move the map control next to the location button to the top left corner
        try {
            // Finds the container of the map controls through the view tagged
            // GoogleMapMyLocationButton and moves its fifth child. Any failure, such as the tag
            // not being found, is printed and the default placement stays.
            final ViewGroup parent = (ViewGroup) mapFragment.getView().findViewWithTag("GoogleMapMyLocationButton").getParent();
            // Posted so the child already has a measured height when it is resized.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 20 dp in pixels; at density 3 that is 60 px, giving margins of 15 left,
                        // 150 top, 60 right and 60 bottom.
                        int dp = 20;   // margin in dips
                        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp,
                                getResources().getDisplayMetrics());


                        View zoomIn = parent.getChildAt(4);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
                                (zoomIn.getHeight(), zoomIn.getHeight());
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        // Removes the right and bottom alignment rules so that only the left and
                        // top rules remain.
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                        lp.setMargins(px / 4, (int) (px * 2.5), px, px);
                        zoomIn.setLayoutParams(lp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        mapReady = true;

        // Starts loading the drive now that mMap is set, so GetDriving can draw on it.
        new GetDriving(DriveDetailsActivity.this).execute();
    }

    /**
     * Receives the map snapshot, keeps it in mapBMP for the thumbnail and the PDF report, and
     * starts SaveImageThumbnail, whose completion enables the action buttons.
     */
    private final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
        @Override
        public void onSnapshotReady(Bitmap snapshot) {
            mapBMP = snapshot;
            new SaveImageThumbnail(DriveDetailsActivity.this).execute();
        }
    };
}
