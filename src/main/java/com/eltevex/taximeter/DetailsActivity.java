/*
 * Shows a monthly report of finished drivings: the month is an offset from the current one, its
 * Driving rows become list items, and their totals and averages fill a header. onCreate reads
 * preferences and wires the arrows, which shift datePeriod and start GetDriving. GetDriving resets
 * totals on the UI thread, queries and sums in the background into driveItemsTemp and activity
 * fields, then calls setTitle and copies rows into the static drivingItems list the adapter shows.
 * CalculatingDistance measures distance from stored location points when no length text exists.
 * The static deleteDrivingRow removes a driving with its location rows and cached file.
 */
package com.eltevex.taximeter;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.SphericalUtil;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DetailsActivity extends AppCompatActivity {

    /**
     * Request code for the share screen; when a result arrives with it, onActivityResult deletes
     * whatever folder dirToDelete points at.
     */
    public static final int SHARE_REQUEST_CODE = 105;
    private static final String TAG = "DetailsActivity";
    /**
     * Request code that onRequestPermissionsResult matches; callers of
     * checkAndRequestPermissionWriteExternalStoragePdf must pass this value for the denial dialogs
     * to appear.
     */
    public final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 97;
    /**
     * Formats each driving's start time for the list; onCreate builds it from the date_format
     * preference.
     */
    SimpleDateFormat sdf;
    ImageView ivBack;
    ImageView ivForward;
    String dateFormat;
    /**
     * Currency symbol from preferences, default $, put in front of every amount shown.
     */
    String currency = "";
    /**
     * Distance unit label; onCreate sets it to either km or mi, and all distance code branches on
     * these two exact strings.
     */
    String units ="";
    ProgressBar progressbar;
    /**
     * Status text checked in GetDriving.onPostExecute: a value starting with Error or Couldn't is
     * shown as a toast instead of refreshing the report. GetDriving.onPreExecute empties it.
     */
    String msg = "";
    TextView tvSum;
    TextView tvAveragePerDriving;
    TextView tvAveragePerKm;
    TextView tvAveragePerHour;
    TextView tvLength;
    TextView tvNoDriving;
    TextView tvWorkingTime;
    TextView tvTitleDetails;
    /**
     * Formats the month used as the header title, for example a March start date prints as Mar
     * 2024 in an English locale.
     */
    DateFormat dfMonth = new SimpleDateFormat("MMM yyyy");
    /**
     * Report values for the selected month; GetDriving resets them in onPreExecute, computes them
     * in doInBackground and reads them in onPostExecute, so they are only consistent after a load
     * finishes.
     */
    String workingtime;
    BigDecimal avgPerDriving;
    BigDecimal avgPerHour;
    BigDecimal summ;
    String Length;
    /**
     * Printed as the second line of the length text built by CalculatingDistance, next to the
     * measured GPS distance.
     */
    int manLength;
    int nodrv;
    FirebaseAnalytics firebaseAnalytics;
    /**
     * Replaced in onCreate by a player loaded with the click sound, and released in onDestroy.
     */
    MediaPlayer mpClick = new MediaPlayer();
    float volClick = (float) (1 - (Math.log(0) / Math.log(100)));
    /**
     * Backing list of the RecyclerView adapter. Being static it outlives an activity instance,
     * which is why onCreate clears it; its contents are replaced only on the UI thread in
     * GetDriving.onPostExecute.
     */
    public static ArrayList<DrivingItems> drivingItems = new ArrayList<DrivingItems>();
    /**
     * Staging list filled on the background thread, so the adapter's list is not modified while
     * the view may be reading it.
     */
    ArrayList<DrivingItems> driveItemsTemp = new ArrayList<DrivingItems>();
    final HashMap<Integer, String> numMap = new HashMap<Integer, String>();
    /**
     * Two-decimal formatter used for money and distance; onCreate applies the default locale's
     * symbols, so 7.5 prints as 7.50 or 7,50.
     */
    DecimalFormat df = new DecimalFormat("0.00");
    RecyclerView rvDrivingItems;
    DetailsActivityRecyclerViewAdapter detailsActivityRecyclerViewAdapter;
    /**
     * Sum of the Distance column for the month, treated as metres: times 0.001 gives km and times
     * 0.000621371 gives miles. CalculatingDistance overwrites it with the length of the location
     * track.
     */
    double dis = 0;
    /**
     * Bounds of the selected month, set by GetDriving and reused by CalculatingDistance for its
     * location query and by the header title.
     */
    Date startDate;
    Date endDate;
    /**
     * Folder to remove once sharing returns; onCreate resets it to null so a new activity instance
     * starts with nothing to delete.
     */
    File dirToDelete;
    SupportMapFragment mapFragment;
    /**
     * Month offset from the current month: 0 is this month, -1 the previous one; the arrow buttons
     * change it by one and GetDriving turns it into a date range.
     */
    int datePeriod = 0;
    /**
     * Set asynchronously by the purchaser-info callback in onResume; it stays false until that
     * callback reports an active subscription.
     */
    public boolean subscribed = false;

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Requests a garbage collection, then releases the click player so its native resources are
     * freed.
     */
    @Override
    protected void onDestroy() {
        Runtime.getRuntime().gc();
        super.onDestroy();
        mpClick.release();
    }

    /**
     * Opens MainActivity with a right-slide transition before the default back handling finishes
     * this screen.
     */
    @Override
    public void onBackPressed() {
        Intent startActivity = new Intent(this, MainActivity.class);
        startActivity(startActivity);
        overridePendingTransition(R.anim.exit_right, R.anim.enter_right);
        super.onBackPressed();
    }

    /**
     * Up navigation first pops the fragment back stack; only when nothing was popped does it
     * return to MainActivity with the same transition as back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.popBackStackImmediate()) {
            return true;
        }

        Intent startActivity = new Intent(this, MainActivity.class);
        startActivity(startActivity);
        overridePendingTransition(R.anim.exit_right, R.anim.enter_right);
        return super.onSupportNavigateUp();
    }

    /**
     * Applies the language chosen in preferences before any resources load, reading the
     * preferences file from baseContext because the activity's own context isn't attached yet. A
     * value such as de_DE splits into language de and country DE; anything that doesn't split into
     * exactly two parts, like de, falls back to the device locale.
     */
    @Override
    protected void attachBaseContext(Context baseContext) {
        SharedPreferences prefs = baseContext.getSharedPreferences(
                "com.eltevex.taximeter_preferences", Context.MODE_PRIVATE);
        String[] langCountry = prefs.getString("language", "en_US").split("_");
        Locale locale;
        if(langCountry.length == 2) {
            locale = new Locale(langCountry[0], langCountry[1]);
        } else {
            locale = Locale.getDefault();
        }

        // ContextWrapper.wrap receives the base context and the chosen locale; its result becomes
        // the activity's base context.
        super.attachBaseContext(ContextWrapper.wrap(baseContext, locale));
    }

    /**
     * Deletes one driving: its cached file, the location rows recorded between start and end
     * inclusive, and its Driving row. Returns whether a Driving row was removed, or null when id
     * is null, in which case nothing is touched.
     */
    public static Boolean deleteDrivingRow(Integer id, Long start, Long end, Application InContext, String filenameInCache){

        try {
            if (id != null) {
                //get file for specific driving
                try {
                    // Any failure while deleting the cached file is printed and ignored, so the
                    // database rows below are still removed.
                    File dirToDelete = new File(filenameInCache);
                    if (dirToDelete.exists()) {
                        dirToDelete.delete();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        Boolean result = null;
        if(id != null){
            // Stores the writable connection in the shared static field that GetDriving and
            // CalculatingDistance also query through.
            Taximeter.database = ((Taximeter) InContext).dbhelper.getWritableDatabase();
            try {
                // Month-specific location tables carry a _MM_yyyy suffix taken from start, for
                // example Locations_03_2024; when the check returns false the base Locations table
                // is used.
                SimpleDateFormat mYear = new SimpleDateFormat("_MM_yyyy", Locale.US);
                String tableName = "Locations";
                if(Taximeter.checkIfExistLocationTable(new Date(start))) {
                    tableName = tableName + mYear.format(new Date(start));
                }

                // Location rows are removed by timestamp window; a failure here is printed and
                // does not stop the Driving row deletion below.
                result = (Taximeter.database.delete(tableName, "LocationDate >= " + start + " AND LocationDate <= " + end, null)>0);
                Boolean.toString(result);
            }catch (Exception e) {
                e.printStackTrace();
            }

            // A positive id deletes that row; zero or a negative id deletes the row with the
            // highest rowid, the most recently inserted driving. The result is true when at least
            // one row went away.
            if(id > 0) {
                result = !(Taximeter.database.delete("Driving", "Id=" + id, null)<=0);
            } else {
                result = !(Taximeter.database.delete("Driving", "rowid=(SELECT MAX(rowid) FROM Driving)", null) <= 0);
            }
        }
        return result;
    }

    /**
     * Returns true when write access is already granted; otherwise starts the system request with
     * storageCode and returns false, and the answer arrives later in onRequestPermissionsResult,
     * so the caller should not write on false.
     */
    public boolean checkAndRequestPermissionWriteExternalStoragePdf(int storageCode) {
        // Check versions and request permissions
        boolean flag = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            flag = false;
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageCode);
        }
        return flag;
    }

    // When user decide to permit or not
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_EXTERNAL_STORAGE:
                // Queried after the denial: false here means the system will no longer show the
                // request, so the user can only grant access from app settings.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // An empty result array means the request was cancelled and is handled like a
                // denial; a grant falls through with no dialog.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (!showRationale) {
                        // user denied flagging NEVER ASK AGAIN
                        // you can either enable some fall back,
                        // disable features of your app
                        // or open another dialog explaining
                        // again the permission and directing to
                        // the app setting
                        final Dialog alert = new Dialog(this);
                        // Non-cancelable dialog on the shared dialog layout; Yes opens this app's
                        // settings page and No just closes it.
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alert.setCancelable(false);
                        alert.setContentView(R.layout.dialog);
                        TextView tvDlgMsg = alert.findViewById(R.id.tvDlgMsg);
                        tvDlgMsg.setText(getResources().getString(R.string.stringMsg068));
                        Button btnDlgYes = alert.findViewById(R.id.btnDlgYes);
                        btnDlgYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the app details screen for this package; NO_HISTORY and
                                // EXCLUDE_FROM_RECENTS keep that settings screen out of the back
                                // stack and the recents list.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                                alert.dismiss();
                            }
                        });
                        Button btnDlgNo = alert.findViewById(R.id.btnDlgNo);
                        btnDlgNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });
                        alert.show();
                    } else {
                        // message and dismiss dlg
                        final Dialog alert = new Dialog(this);
                        // Information-only variant: the Yes button is relabelled and the No button
                        // hidden, leaving a single way to close it.
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alert.setCancelable(false);
                        alert.setContentView(R.layout.dialog);
                        TextView tvDlgMsg = alert.findViewById(R.id.tvDlgMsg);
                        tvDlgMsg.setText(getResources().getString(R.string.stringMsg069));
                        Button btnDlgYes = alert.findViewById(R.id.btnDlgYes);
                        btnDlgYes.setText(getResources().getString(R.string.stringMsg010));
                        btnDlgYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });
                        Button btnDlgNo = alert.findViewById(R.id.btnDlgNo);
                        btnDlgNo.setVisibility(android.view.View.GONE);
                        alert.show();
                        // user denied flagging
                    }
                }
                break;
        }
    }

    /**
     * Deletes depth first, children before their folder, because File.delete does not remove a
     * folder that still has contents.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with the share code counts as finished, so the temporary folder is removed
        // whether or not the user completed the share.
        if(requestCode == SHARE_REQUEST_CODE) {
            File ff = dirToDelete;
            if (ff != null) {
                deleteRecursive(ff);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);
        // Uses locale-specific separators so amounts follow the device format, for example a comma
        // decimal separator in German.
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.getDefault()));

        dirToDelete = null;

        // Read from preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Pattern for list timestamps; the default gives month/day/year with a 12-hour time and
        // AM/PM marker.
        dateFormat = sharedPref.getString("date_format", "MM/dd/yyyy h:mm a");
        currency = sharedPref.getString("currency", "$");
        String distance_unit = sharedPref.getString("length_format", "Imperial");
        // An unknown unit preference falls back to miles, so units is always km or mi afterwards.
        if(distance_unit.equals("Imperial")){
            units = "mi";
        } else if(distance_unit.equals("Metric")){
            units = "km";
        } else {
            units = "mi";
        }
        sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        // Keeps the screen on while this report is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();
                // Each arrow press plays the click, shifts the month by one and starts a new load
                // for the new month.
                DetailsActivity.this.datePeriod--;
                new GetDriving(DetailsActivity.this).execute();
            }
        });

        ivForward = findViewById(R.id.ivForward);
        ivForward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mpClick.setVolume(volClick, volClick);
                mpClick.start();
                DetailsActivity.this.datePeriod++;
                new GetDriving(DetailsActivity.this).execute();
            }
        });

        setupActionBar();

        rvDrivingItems = findViewById(R.id.rvDrivingItems);
        rvDrivingItems.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is given the static drivingItems list, so the later clear and addAll calls
        // on that list are what it displays after notifyDataSetChanged.
        detailsActivityRecyclerViewAdapter = new DetailsActivityRecyclerViewAdapter(drivingItems, this);
        rvDrivingItems.setAdapter(detailsActivityRecyclerViewAdapter);

        // Empties rows left in the static list by an earlier instance so the screen starts blank
        // until GetDriving finishes.
        drivingItems.clear();
        detailsActivityRecyclerViewAdapter.notifyDataSetChanged();

        //Initialize sounds
        mpClick.release();
        // The player created with the field is released and replaced by one loaded with the click
        // sound.
        mpClick = MediaPlayer.create(this, R.raw.click1);

        //Initialize title
        setTitle(df.format(0), df.format(0), df.format(0), "0", "0h 0m", "", "GPS 0 "+units);

        //Initialize progress bar
        progressbar = findViewById(R.id.progressbar);
        // Tints the spinner white and hides it; GetDriving shows it during each load.
        int color = Color.rgb(255, 255, 255);
        progressbar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressbar.setVisibility(View.GONE);

        //Extract driving details from db
        new GetDriving(DetailsActivity.this).execute();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Analytics is taken from the application only when it exists; otherwise the field keeps
        // its previous value.
        if(((Taximeter)getApplication()).getFirebaseAnalytics() !=null) {
            this.firebaseAnalytics = ((Taximeter)getApplication()).getFirebaseAnalytics();
        }

        // Refreshes subscription status on every resume; any active subscription sets subscribed,
        // and an error is treated as not subscribed.
        Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
                // check whether the user has an active subscription
                if(!purchaserInfo.getActiveSubscriptions().isEmpty()){
                    subscribed=true;
                }else{
                    subscribed=false;
                }
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                subscribed=false;
            }
        });
    }

    /**
     * Set up the {@link androidx.appcompat.app.ActionBar}.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Loads one month of drivings and its totals. The activity is held weakly so a running task
     * doesn't keep a closed screen in memory, and every phase rechecks it and stops when it is
     * gone or finishing.
     */
    public static class GetDriving extends AsyncTask<String, Void, String> {

        private final WeakReference<DetailsActivity> weakDetailsActivity;
        /**
         * Average price per km or mile as display text, built in doInBackground and shown in
         * onPostExecute.
         */
        String perLenght;
        Double lenght = null;

        GetDriving(DetailsActivity detailsActivity) {
            weakDetailsActivity = new WeakReference<>(detailsActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DetailsActivity detailsActivity = weakDetailsActivity.get();
            if (detailsActivity == null || detailsActivity.isFinishing()) {
                return;
            }
            // Resets the totals before the query so values from the previously shown month never
            // carry into this one.
            detailsActivity.progressbar.setVisibility(View.VISIBLE);
            detailsActivity.msg = "";
            detailsActivity.avgPerDriving = BigDecimal.ZERO;
            detailsActivity.avgPerHour = BigDecimal.ZERO;
            detailsActivity.nodrv = 0;
            detailsActivity.summ = BigDecimal.ZERO;
            detailsActivity.Length = "";
            detailsActivity.dis = 0;
        }

        @Override
        protected String doInBackground(String... param) {
            // Rechecked here because the activity may have closed between scheduling and running.
            DetailsActivity detailsActivity = weakDetailsActivity.get();
            if (detailsActivity == null || detailsActivity.isFinishing()) {
                return null;
            }

            //instantiate the database
            Taximeter.database = ((Taximeter) detailsActivity.getApplication()).dbhelper.getWritableDatabase(); // get connection for the database

            // Cleared here on the background thread; the visible list is only touched later in
            // onPostExecute.
            detailsActivity.driveItemsTemp.clear();

            Date Date;
            Date StartDate;
            BigDecimal Price;
            int counter = 0;

            //set period of driving selections start time and end time
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            // Moves the month by datePeriod; Calendar's lenient mode rolls over years, so January
            // with -1 becomes December of the previous year. Day, hour, minute and second are then
            // set to the start of that month.
            startCal.set(Calendar.MONTH, startCal.get(Calendar.MONTH) + detailsActivity.datePeriod);
            startCal.set(Calendar.DAY_OF_MONTH, 1);
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            // Driving.Date is compared as text in yyyy-MM-dd HH:mm:ss form, which sorts the same
            // way as time; Locale.US keeps the digits ASCII.
            String sqlStartString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(startCal.getTime());
            endCal.setTimeInMillis(startCal.getTimeInMillis());
            // The end is the last second of the same month; getActualMaximum gives 28, 29, 30 or
            // 31, for example 29 for February of a leap year.
            endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum((Calendar.DAY_OF_MONTH)));
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);
            String sqlEndString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(endCal.getTime());

            detailsActivity.startDate = startCal.getTime();
            detailsActivity.endDate = endCal.getTime();
            // Only finished drivings, those with EndDate set, inside the month are loaded, highest
            // Id first.
            String query = "SELECT * FROM Driving WHERE [Date] >= '" + sqlStartString + "' AND [Date] <= '" + sqlEndString + "' AND [EndDate] IS NOT NULL ORDER BY Id DESC";
            Cursor cursor = Taximeter.database.rawQuery(query, null);
            int num = cursor.getCount();

            long TotalTimeAll = 0;

            if(cursor.moveToFirst()) {
                // Walks exactly getCount rows starting from the first one.
                while (counter<num) {

                    // The list date and start time come from the StartDate epoch-millisecond
                    // column, not from the Date text used by the query.
                    StartDate = new Date(cursor.getLong(cursor.getColumnIndex("StartDate")));
                    Date = StartDate;
                    // Converts cents to currency units: 1234 becomes 12.34. The column is read as
                    // a whole number, so division by 100 at scale 2 is exact; any failure shows
                    // the driving's price as 0.
                    try {
                        // stored in cents
                        Price = new BigDecimal(cursor.getLong(cursor.getColumnIndex("Price")))
                                .divide(new BigDecimal(100), 2, RoundingMode.DOWN);
                    } catch (NumberFormatException e) {
                        Price = BigDecimal.ZERO;
                        Log.e("NumberFormat Exception:", e.getMessage());
                        e.printStackTrace();
                    } catch (Exception e){
                        Price = BigDecimal.ZERO;
                        Log.e("Exception:", e.getMessage());
                        e.printStackTrace();
                    }

                    // get prices
                    BigDecimal DecimalPrice = Price.setScale(2, RoundingMode.DOWN);

                    // Accumulates raw distance for the month total, and TotalTime milliseconds for
                    // the working time.
                    detailsActivity.dis = detailsActivity.dis + cursor.getDouble(cursor.getColumnIndex("Distance"));
                    TotalTimeAll = TotalTimeAll + cursor.getLong(cursor.getColumnIndex("TotalTime"));
                    // Per-driving duration as h:mm:ss: 3725000 ms is 3725 s, giving 1:02:05.
                    String timeElapsed = String.format(Locale.getDefault(), "%d:%02d:%02d",
                            (cursor.getLong(cursor.getColumnIndex("TotalTime")) / 1000) / 3600,
                            ((cursor.getLong(cursor.getColumnIndex("TotalTime")) / 1000) % 3600) / 60,
                            ((cursor.getLong(cursor.getColumnIndex("TotalTime")) / 1000) % 3600) % 60);
                    String calculatedDis = "";
                    // Per-driving distance in the chosen unit: 12340 m gives 12.34 km or 7.67 mi.
                    if (detailsActivity.units.equals("km")) {
                        calculatedDis = (((detailsActivity.df.format(cursor.getDouble(cursor.getColumnIndex("Distance")) * 0.001) + " km")));
                    } else {
                        calculatedDis = (((detailsActivity.df.format(cursor.getDouble(cursor.getColumnIndex("Distance")) * 0.000621371) + " mi")));
                    }
                    // The extra, first-km, minimum and start prices are stored in cents and
                    // converted the same way as Price.
                    detailsActivity.driveItemsTemp.add(new DrivingItems(detailsActivity.sdf.format(Date), cursor.getInt(cursor.getColumnIndex("Id")), Date, cursor.getInt(cursor.getColumnIndex("TypeOfMoney")), cursor.getString(cursor.getColumnIndex("Note")), DecimalPrice,
                            cursor.getLong(cursor.getColumnIndex("StartDate")), cursor.getLong(cursor.getColumnIndex("EndDate")), cursor.getDouble(cursor.getColumnIndex("Distance")), cursor.getLong(cursor.getColumnIndex("WaitingTime")), cursor.getLong(cursor.getColumnIndex("TotalTime")), cursor.getString(cursor.getColumnIndex("CalculatingType")), cursor.getInt(cursor.getColumnIndex("NoExtras1")), cursor.getString(cursor.getColumnIndex("Extras1Name")),
                            new BigDecimal(cursor.getLong(cursor.getColumnIndex("Extras1Price"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN), cursor.getInt(cursor.getColumnIndex("NoExtras2")), cursor.getString(cursor.getColumnIndex("Extras2Name")),
                            new BigDecimal(cursor.getLong(cursor.getColumnIndex("Extras2Price"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN), cursor.getInt(cursor.getColumnIndex("NoExtras3")), cursor.getString(cursor.getColumnIndex("Extras3Name")),
                            new BigDecimal(cursor.getLong(cursor.getColumnIndex("Extras3Price"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN), cursor.getInt(cursor.getColumnIndex("NoExtras4")), cursor.getString(cursor.getColumnIndex("Extras4Name")),
                            new BigDecimal(cursor.getLong(cursor.getColumnIndex("Extras4Price"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN), timeElapsed, calculatedDis,
                            cursor.getInt(cursor.getColumnIndex("FirstKmEnabled")),
                            new BigDecimal(cursor.getLong(cursor.getColumnIndex("FirstKmPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN),
                            cursor.getInt(cursor.getColumnIndex("MinPriceEnabled")),
                            new BigDecimal(cursor.getLong(cursor.getColumnIndex("MinPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN),
                            new BigDecimal(cursor.getLong(cursor.getColumnIndex("StartPrice"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN)
                    ));
                    // The month total adds the already truncated two-decimal price, so it matches
                    // the sum of the listed prices.
                    detailsActivity.summ = detailsActivity.summ.add(DecimalPrice);

                    counter++;
                    cursor.moveToNext();
                }
            }

            // Working time as hours and minutes: 5400000 ms gives 01h 30m; hours aren't capped at
            // 24.
            detailsActivity.workingtime = String.format(Locale.getDefault(), "%02dh %02dm", TotalTimeAll / 1000 / 3600, (TotalTimeAll / 1000 / 60) % 60);

            // Header distance text; onPostExecute checks this string for emptiness to decide
            // whether CalculatingDistance runs.
            if (detailsActivity.units.equals("km")) {
                detailsActivity.Length = "GPS " + detailsActivity.df.format(detailsActivity.dis * 0.001) + " km";
            } else if (detailsActivity.units.equals("mi")) {
                detailsActivity.Length = "GPS " + detailsActivity.df.format(detailsActivity.dis * 0.000621371) + " mi";
            }

            //Set average per driving
            if (num != 0) {
                // Average per driving, truncated: 100.00 over 3 drivings is 33.33.
                detailsActivity.avgPerDriving = (detailsActivity.summ).divide(new BigDecimal(num), 2, RoundingMode.DOWN);
                // Hours worked as a decimal: 5400000 ms is 1.5 h, so 90.00 earned gives 60.00 per
                // hour. At exactly 1 hour or less the hourly average is shown as 0.
                BigDecimal tempDecimal = BigDecimal.valueOf(TotalTimeAll / 60000d / 60);
                if (tempDecimal.compareTo(new BigDecimal(1)) > 0) {
                    detailsActivity.avgPerHour = (detailsActivity.summ).divide(tempDecimal, 2, RoundingMode.DOWN);
                } else {
                    detailsActivity.avgPerHour = BigDecimal.ZERO;
                }
            } else {
                detailsActivity.avgPerDriving = BigDecimal.ZERO;
                detailsActivity.avgPerHour = BigDecimal.ZERO;
            }
            if (detailsActivity.units.equals("km")) {
                // Price per distance needs both a positive distance and a positive total, avoiding
                // a division by zero: 90.00 over 12340 m is 90 / 12.34 = 7.29 per km.
                if((detailsActivity.dis > 0) && (detailsActivity.summ.compareTo(BigDecimal.ZERO)>0) ) {
                    perLenght = detailsActivity.currency + " " + (detailsActivity.df.format(detailsActivity.summ.doubleValue() / (detailsActivity.dis * 0.001)));
                } else {
                    perLenght = detailsActivity.currency + " 0.00";
                }
            } else if (detailsActivity.units.equals("mi")) {
                if ((detailsActivity.dis > 0) && (detailsActivity.summ.compareTo(BigDecimal.ZERO)> 0)) {
                    perLenght = detailsActivity.currency + " " + (detailsActivity.df.format(detailsActivity.summ.doubleValue() / (detailsActivity.dis * 0.000621371)));
                } else {
                    perLenght = detailsActivity.currency + " 0.00";
                }
            }
            // rounding scale
            detailsActivity.avgPerDriving = detailsActivity.avgPerDriving.setScale(2, RoundingMode.DOWN);
            // Forces scale 2 so every value prints with two decimals, for example a zero total
            // becomes 0.00.
            detailsActivity.avgPerHour = detailsActivity.avgPerHour.setScale(2, RoundingMode.DOWN);
            detailsActivity.summ = detailsActivity.summ.setScale(2, RoundingMode.DOWN);

            //Set number of drivings
            detailsActivity.nodrv = num;
            // Closes the cursor; the returned string is unused because all results pass through
            // activity fields.
            cursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            DetailsActivity detailsActivity = weakDetailsActivity.get();
            if (detailsActivity == null || detailsActivity.isFinishing()) {
                return;
            }
            // A status message starting with Error or Couldn't is shown as a toast and the header
            // and list keep their previous content.
            if (detailsActivity.msg.startsWith("Error") || detailsActivity.msg.startsWith("Couldn't")) {
                Toast.makeText(detailsActivity, detailsActivity.msg, Toast.LENGTH_LONG).show();
                detailsActivity.msg = "";
            } else {
                // The header title is the month from startDate, for example Mar 2024.
                detailsActivity.setTitle(detailsActivity.df.format(detailsActivity.summ), detailsActivity.df.format(detailsActivity.avgPerDriving),
                        detailsActivity.df.format(detailsActivity.avgPerHour), String.valueOf(detailsActivity.nodrv),
                        detailsActivity.workingtime, detailsActivity.dfMonth.format(detailsActivity.startDate.getTime()), detailsActivity.Length);
                // Swaps the rows on the UI thread and notifies the adapter in one step.
                DetailsActivity.drivingItems.clear();
                DetailsActivity.drivingItems.addAll(detailsActivity.driveItemsTemp);
                detailsActivity.detailsActivityRecyclerViewAdapter.notifyDataSetChanged();
            }
            detailsActivity.progressbar.setVisibility(View.GONE);
            // An empty Length means no distance text was built, so the spinner by the length is
            // shown and CalculatingDistance measures it from location points.
            if(detailsActivity.Length.equals("")) {
                ProgressBar pbLenght = detailsActivity.findViewById(R.id.pbLenght);
                pbLenght.setVisibility(View.VISIBLE);
                new CalculatingDistance(detailsActivity).execute();
            } else {
                // Otherwise the per-unit average replaces the 0.00 placeholder that setTitle
                // wrote: a grey label followed by the bold white value.
                detailsActivity.tvAveragePerKm = detailsActivity.findViewById(R.id.tvAveragePerKm);
                Spannable wordtoSpan = new SpannableString(detailsActivity.getResources().getString(R.string.stringMsg043) + " " + detailsActivity.units + ": ");
                wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#eeeeee")), 0, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                detailsActivity.tvAveragePerKm.setText(wordtoSpan);
                Spannable wordtoSpan1 = new SpannableString(perLenght);
                wordtoSpan1.setSpan(new StyleSpan(Typeface.BOLD), 0, wordtoSpan1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan1.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, wordtoSpan1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                detailsActivity.tvAveragePerKm.append(wordtoSpan1);
            }
        }
    }
    /**
     * Measures the month's distance from its stored GPS points and shows both that measurement and
     * manLength. It relies on startDate, endDate, summ and the shared database connection left by
     * GetDriving.
     */
    private static class CalculatingDistance extends AsyncTask<String, Void, String> {

        String msg = "";
        String Length;
        String perLenght;
        private final WeakReference<DetailsActivity> weakDetailsActivity;

        CalculatingDistance(DetailsActivity detailsActivity) {
            weakDetailsActivity = new WeakReference<>(detailsActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DetailsActivity detailsActivity = weakDetailsActivity.get();
            if (detailsActivity == null || detailsActivity.isFinishing()) {
                return;
            }
            // Clears only this task's own message, not the activity's msg.
            msg = "";
        }

        @Override
        protected String doInBackground(String... param) {
            DetailsActivity detailsActivity = weakDetailsActivity.get();
            if (detailsActivity == null || detailsActivity.isFinishing()) {
                return null;
            }

            // get the length of the driving from the stored locations

            SimpleDateFormat mYear = new SimpleDateFormat("_MM_yyyy", Locale.US);
            // Picks the month table the same way as deleteDrivingRow, based on startDate.
            String tableName = "Locations";
            if(Taximeter.checkIfExistLocationTable(detailsActivity.startDate)) {
                tableName = tableName + mYear.format(detailsActivity.startDate);
            }

            // LocationDate holds epoch milliseconds, so the month bounds are compared as getTime
            // values.
            String query = "SELECT * FROM " + tableName + " WHERE LocationDate >= " + detailsActivity.startDate.getTime() + " AND LocationDate <= " + detailsActivity.endDate.getTime() + " ORDER BY Id DESC";
            Cursor cursor = Taximeter.database.rawQuery(query, null);
            int num = cursor.getCount();

            // make a list of LatLng points for SphericalUtil
            List<LatLng> list = new ArrayList<>();
            int counter = 0;
            if(cursor.moveToFirst()) {
                while (counter<num) {
                    // A point whose latitude or longitude text doesn't parse as a number is
                    // skipped; the others are still measured.
                    try {
                        list.add(new LatLng(
                                Double.parseDouble(cursor.getString(cursor.getColumnIndex("Latitude"))),
                                Double.parseDouble(cursor.getString(cursor.getColumnIndex("Longitude")))));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    counter++;
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // computeLength sums the great-circle distances in metres between consecutive points,
            // in list order, which here is highest Id first. An empty or single-point list gives
            // 0, and the per-unit price then shows 0.00.
            detailsActivity.dis = SphericalUtil.computeLength(list);
            if (detailsActivity.units.equals("km")) {
                if ( (detailsActivity.dis > 0) && (detailsActivity.summ.compareTo(BigDecimal.ZERO) > 0)) {
                    perLenght = detailsActivity.currency + " " + (detailsActivity.df.format(detailsActivity.summ.doubleValue() / (detailsActivity.dis * 0.001)));
                } else {
                    perLenght = detailsActivity.currency + " 0.00";
                }
                // Two-line text: the measured GPS distance, then manLength with the same unit
                // label.
                Length = detailsActivity.getString(R.string.stringMsg054) + ": " + detailsActivity.df.format(detailsActivity.dis * 0.001) + " km\n" + detailsActivity.getString(R.string.stringMsg055) + ": " + detailsActivity.manLength + " km";
            } else if (detailsActivity.units.equals("mi")) {
                if ((detailsActivity.dis > 0) &&  ( detailsActivity.summ.compareTo(BigDecimal.ZERO) > 0)) {
                    perLenght = detailsActivity.currency + " " + (detailsActivity.df.format(detailsActivity.summ.doubleValue() / (detailsActivity.dis * 0.000621371)));
                } else {
                    perLenght = detailsActivity.currency + " 0.00";
                }
                Length = detailsActivity.getString(R.string.stringMsg054) + ": " + detailsActivity.df.format(detailsActivity.dis * 0.000621371) + " mi\n" + detailsActivity.getString(R.string.stringMsg055) + ": " + detailsActivity.manLength + " mi";
            }
            list.clear();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            DetailsActivity detailsActivity = weakDetailsActivity.get();
            if (detailsActivity == null || detailsActivity.isFinishing()) {
                return;
            }
            // Hides the length spinner and writes the bold white length text and per-unit price
            // over what setTitle and GetDriving left.
            ProgressBar pbLenght = detailsActivity.findViewById(R.id.pbLenght);
            pbLenght.setVisibility(View.GONE);
            detailsActivity.tvLength = detailsActivity.findViewById(R.id.tvLength);
            Spannable wordtoSpan = new SpannableString(Length);
            wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            detailsActivity.tvLength.setText(TextUtils.concat(wordtoSpan));
            detailsActivity.tvAveragePerKm = detailsActivity.findViewById(R.id.tvAveragePerKm);
            Spannable wordtoSpan3 = new SpannableString(detailsActivity.getResources().getString(R.string.stringMsg043) + " " + detailsActivity.units + ": ");
            wordtoSpan3.setSpan(new ForegroundColorSpan(Color.parseColor("#cccccc")), 0, wordtoSpan3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Spannable wordtoSpan4 = new SpannableString(perLenght);
            wordtoSpan4.setSpan(new StyleSpan(Typeface.BOLD), 0, wordtoSpan4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan4.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, wordtoSpan4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            detailsActivity.tvAveragePerKm.setText(TextUtils.concat(wordtoSpan3 + " ", wordtoSpan4));
        }
    }

    /**
     * Returns the text lower-cased with every span copied to the same start and end offsets, which
     * line up only when the case change keeps the text length. Every copied span gets flags 0.
     */
    private Spanned csToLowerCase(Spanned CS)
    {
        Object spans[] = CS.getSpans(0, CS.length(), Object.class);
        SpannableString lowerCase = new SpannableString(CS.toString().toLowerCase());
        for (Object span : spans) {
            lowerCase.setSpan(span, CS.getSpanStart(span), CS.getSpanEnd(span), 0);
        }
        return lowerCase;
    }
    /**
     * Upper-case counterpart with the same offset rule; a character whose upper case is longer,
     * such as German sharp s becoming SS, shifts the text past the copied offsets.
     */
    private Spanned csToUpperCase(Spanned CS)
    {
        Object spans[] = CS.getSpans(0, CS.length(), Object.class);
        SpannableString upperCase = new SpannableString(CS.toString().toUpperCase());
        for (Object span : spans) {
            upperCase.setSpan(span, CS.getSpanStart(span), CS.getSpanEnd(span), 0);
        }
        return upperCase;
    }

    /**
     * Rebuilds every header line, each with a light grey label and a bold white value. An empty
     * title shows the default heading plus two spaces, a null length leaves the length line
     * untouched, and the per-unit average is reset to currency 0.00 until a load or distance task
     * fills it. It does not change the activity's window title.
     */
    private void setTitle(String sum, String avgPerDriving, String avgPerHour, String noDriving, String workingTime, String title, String length) {
        Spannable wordtoSpan7 = new SpannableString("(" + length + ")");
        Spannable wordtoSpan6 = new SpannableString(getString(R.string.stringMsg146)+"  ");
        if (!(title.isEmpty())) {
            wordtoSpan6 = new SpannableString(title);
        }
        // report values
        tvTitleDetails = findViewById(R.id.tvTitleDetails);
        wordtoSpan7.setSpan(new StyleSpan(Typeface.BOLD), 0, wordtoSpan7.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan7.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, wordtoSpan7.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan6.setSpan(new StyleSpan(Typeface.BOLD), 0, wordtoSpan6.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan6.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, wordtoSpan6.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTitleDetails.setText(TextUtils.concat(wordtoSpan6, "  "));
        if (length != null) {
            tvLength = findViewById(R.id.tvLength);
            Spannable wordtoSpan8 = new SpannableString(length);
            wordtoSpan8.setSpan(new StyleSpan(Typeface.BOLD), 0, wordtoSpan8.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan8.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, wordtoSpan8.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvLength.setText(wordtoSpan8);
        }
        tvSum = findViewById(R.id.tvSum);
        // Sum row: label, then currency and amount, for example $ 90.00.
        Spannable wordtoSpanSum = new SpannableString(getString(R.string.drivingSummary)+" ");
        wordtoSpanSum.setSpan(new ForegroundColorSpan(Color.parseColor("#eeeeee")), 0, wordtoSpanSum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSum.setText(wordtoSpanSum);
        Spannable wordtoSpan9 = new SpannableString(currency + " " + sum);
        wordtoSpan9.setSpan(new StyleSpan(Typeface.BOLD), 0, wordtoSpan9.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan9.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, wordtoSpan9.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSum.append(wordtoSpan9);

        // Average-per-driving row, formatted the same way as the sum.
        tvAveragePerDriving = findViewById(R.id.tvAveragePerDriving);
        Spannable wordtoSpan10 = new SpannableString(getString(R.string.drivingAveragePerDriving)+" ");
        wordtoSpan10.setSpan(new ForegroundColorSpan(Color.parseColor("#eeeeee")), 0, wordtoSpan10.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAveragePerDriving.setText(wordtoSpan10);
        Spannable wordtoSpan11 = new SpannableString(currency + " " + avgPerDriving);
        wordtoSpan11.setSpan(new StyleSpan(Typeface.BOLD), 0, wordtoSpan11.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan11.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, wordtoSpan11.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAveragePerDriving.append(wordtoSpan11);

        tvAveragePerHour = findViewById(R.id.tvAveragePerHour);
        Spannable wordtoSpan12 = new SpannableString(getString(R.string.drivingAveragePerHour)+" ");
        wordtoSpan12.setSpan(new ForegroundColorSpan(Color.parseColor("#eeeeee")), 0, wordtoSpan12.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAveragePerHour.setText(wordtoSpan12);
        Spannable wordtoSpan13 = new SpannableString(currency + " " + avgPerHour);
        wordtoSpan13.setSpan(new StyleSpan(Typeface.BOLD), 0, wordtoSpan13.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan13.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, wordtoSpan13.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAveragePerHour.append(wordtoSpan13);

        tvAveragePerKm = findViewById(R.id.tvAveragePerKm);
        Spannable wordtoSpan14 = new SpannableString(getResources().getString(R.string.stringMsg043) + " " + units + ": ");
        wordtoSpan14.setSpan(new ForegroundColorSpan(Color.parseColor("#eeeeee")), 0, wordtoSpan14.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAveragePerKm.setText(wordtoSpan14);
        Spannable wordtoSpan15 = new SpannableString(currency + " 0.00");
        wordtoSpan15.setSpan(new StyleSpan(Typeface.BOLD), 0, wordtoSpan15.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan15.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, wordtoSpan15.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAveragePerKm.append(wordtoSpan15);

        // Count of drivings in the month, printed without currency.
        tvNoDriving = findViewById(R.id.tvNoDriving);
        Spannable wordtoSpan16 = new SpannableString(getString(R.string.drivingDriving)+" ");
        wordtoSpan16.setSpan(new ForegroundColorSpan(Color.parseColor("#eeeeee")), 0, wordtoSpan16.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvNoDriving.setText(wordtoSpan16);
        Spannable wordtoSpan17 = new SpannableString(noDriving);
        wordtoSpan17.setSpan(new StyleSpan(Typeface.BOLD), 0, wordtoSpan17.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan17.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, wordtoSpan17.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvNoDriving.append(wordtoSpan17);

        // Working time text as produced by GetDriving, for example 01h 30m.
        tvWorkingTime = findViewById(R.id.tvWorkingTime);
        Spannable wordtoSpan18 = new SpannableString(getString(R.string.drivingWorkingTime)+" ");
        wordtoSpan18.setSpan(new ForegroundColorSpan(Color.parseColor("#eeeeee")), 0, wordtoSpan18.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvWorkingTime.setText(wordtoSpan18);
        Spannable wordtoSpan19 = new SpannableString(workingTime);
        wordtoSpan19.setSpan(new StyleSpan(Typeface.BOLD), 0, wordtoSpan19.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan19.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, wordtoSpan19.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvWorkingTime.append(wordtoSpan19);

    }
}
