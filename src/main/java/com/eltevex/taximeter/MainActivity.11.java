package com.eltevex.taximeter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltevex.taximeter.printer.Print;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

/**
 * Runnable is implemented alongside the map callback. Taximeter state is kept in static fields
 * shared with the async tasks.
 */
public class MainActivity extends AppCompatActivity
        implements OnMapReadyCallback, Runnable {

    // UI Elements
    @SuppressLint("StaticFieldLeak")
    ImageView ivTaximeterStatus;
    @SuppressLint("StaticFieldLeak")
    TextView tvTaximeterStart;
    @SuppressLint("StaticFieldLeak")
    TextView tvTaximeterStop;
    /**
     * Static, so the printer connection is shared across activity instances and used by
     * addDriving.
     */
    public static BluetoothSocket mBluetoothSocket;  // used for printing
    public GoogleMap mMap;
    public PolylineOptions myPolylineOptionsInstance;
    private ProgressBar progressbar_main;

    // Store map lines
    static public ArrayList<Route> route;
    int noOfPolyLine = 0;
    public static ArrayList<LatLng> taximeterArrayDistTemp;  // used to store taximeter points in main activity
    /**
     * Plays when a drive is added, at about 0.15 volume (1 − log 50 / log 100 ≈ 1 − 0.85).
     */
    MediaPlayer mpCash_register = new MediaPlayer();
    // The log of 50 is the reference volume.
    float volCash_register = (float) (1 - (Math.log(50) / Math.log(100)));  // cash register volume
    //  Taximeter Values
    public static boolean taximeterPaused;
    public static BigDecimal priceGlobal;
    public static Double distanceGlobal;
    public static Long timeGlobal;
    public static Long waitingTimeGlobal;
    public static long taximeterStartDate;
    public static boolean readDb = false;
    public static int routeLineSize;
    public static int routeLineColor;
    private FirebaseAnalytics firebaseAnalytics;
    public static String currency;
    public static String units;
    public static SimpleDateFormat sdf;

    // OTHER
    DecimalFormat df = new DecimalFormat("0.00");
    DecimalFormat dfSpeedAndDistance = new DecimalFormat("0.0");

    boolean closeWidget;

    boolean loadingValues;

    /**********************************
     *           ADD DRIVING          *
     *********************************/

    private static class addDriving extends AsyncTask<String, Void, String> {

        /**
         * A weak reference keeps the pending task from holding a finished activity in memory.
         */
        private final WeakReference<MainActivity> weakMainActivity;

        String extras1_name;
        int extras1_no;
        String extras2_name;
        int extras2_no;
        String extras3_name;
        int extras3_no;
        String extras4_name;
        int extras4_no;
        /**
         * Prices default to zero, but names default to null. A name is only read when its count is
         * above 0.
         */
        BigDecimal extras1_price = BigDecimal.ZERO;
        BigDecimal extras2_price = BigDecimal.ZERO;
        BigDecimal extras3_price = BigDecimal.ZERO;
        BigDecimal extras4_price = BigDecimal.ZERO;
        boolean printBill;
        /**
         * Epoch milliseconds, formatted with the shared sdf just like the start date.
         */
        long endDate;
        /**
         * Read only when printing. It supplies the time, waiting time, price and distance for the
         * receipt.
         */
        StatusValue statusValue;

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // If the activity is gone or finishing, nothing runs. That includes the reset of the
            // static taximeter values, which then keep the finished drive's numbers.
            final MainActivity activity = weakMainActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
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
                    // With no socket, or one that is not connected, only a message is shown. The
                    // drive is still reset and the details screen still opens.
                    if (mBluetoothSocket == null || !mBluetoothSocket.isConnected()) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.stringMsg032), Toast.LENGTH_SHORT).show();
                    } else {
                        OutputStream outputStream = mBluetoothSocket.getOutputStream();
                        long timeL = statusValue.getTimeL();
                        long waitingTimeL = statusValue.getWaitingtimeL().longValue();
                        // Converts milliseconds to h:mm:ss. Hours are not padded or capped, so
                        // 3,725,000 ms prints as 1:02:05 and 90,000,000 ms as 25:00:00.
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
                        // Any units value other than "km" prints miles. A null value throws, and
                        // the catch below handles it.
                        if (units.equals("km")) {
                            distance = statusValue.getDistance() + " km";
                        } else {
                            distance = statusValue.getDistance() + " mi";
                        }
                        // The start date is read here because the reset further down sets
                        // taximeterStartDate to 0. Printing must stay ahead of that reset.
                        long startDate = taximeterStartDate;
                        String bill = activity.getString(R.string.stringMsg027) + sdf.format(startDate) + "\n"
                                + activity.getString(R.string.stringMsg028) + sdf.format(endDate) + "\n"
                                + activity.getString(R.string.stringMsg029) + time + "\n"
                                + activity.getString(R.string.stringMsg167) + waitingTime + "\n"
                                + activity.getString(R.string.stringMsg030) + distance + "\n";

                        // Extras, names padded to a column
                        if (extras1_no > 0) {
                            String extrasName;
                            // Pads each extra's name so that name, colon and spaces take 12
                            // characters, which lines the quantities up in a column. For example,
                            // "Luggage" (7 characters) becomes "Luggage:" plus 4 spaces. Names of
                            // 11 or more characters get only the colon, so their rows fall out of
                            // the column.
                            if (extras1_name.length() < 11) {
                                int padding = 11 - extras1_name.length();
                                extrasName = extras1_name + ":";
                                for (int j = 0; j < padding; j++) {
                                    extrasName = extrasName + " ";
                                }
                            } else {
                                extrasName = extras1_name + ":";
                            }
                            // The price is cut to two decimals, not rounded, so 2.499 prints as
                            // 2.49. The row reads quantity "*" price.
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
            // Clears the shared static state for the next drive. Other code reads these values, so
            // they are set to zero rather than null.
            taximeterStartDate = 0L;
            priceGlobal = BigDecimal.ZERO;
            distanceGlobal = 0.0;
            waitingTimeGlobal = 0L;
            timeGlobal = 0L;
            activity.noOfPolyLine = 0;
            // Resets the display to "0.00" for the price, "0.0" for speed and distance, and "0:00"
            // for both times.
            activity.updateDisplayText(activity.df.format(0L), activity.dfSpeedAndDistance.format(0L),
                    activity.dfSpeedAndDistance.format(0L), "0:00", "0:00");
            // Takes a new writable handle from the application's helper and stores it in the
            // static Taximeter.database.
            Taximeter.database = ((Taximeter) activity.getApplication()).dbhelper.getWritableDatabase();

            // Reset the map, keeping only the last point of the line
            if (activity.mMap != null) {
                // A null map only shows a message. The polyline and route are still reset below.
                activity.mMap.clear();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.stringMsg088), Toast.LENGTH_SHORT).show();
            }
            // The last point is read before the polyline is replaced, so the next drive's line
            // starts where this one ended. If the line has no points, the new polyline starts
            // empty.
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
            // Resets the in-memory flag; the stored copy is updated below.
            taximeterPaused = false;
            if (route != null && !route.isEmpty()) {
                route.clear();
            }

            // Persists the unpaused state so the stored flag matches taximeterPaused.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            ((RelativeLayout) activity.findViewById(R.id.rlPause)).setVisibility(View.INVISIBLE);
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
            // Re-enables touches that refreshData.onPreExecute disabled with FLAG_NOT_TOUCHABLE.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);  // enable screen touches

            // Clears the tariff values loaded for the finished drive, so the next drive starts
            // without them.
            Taximeter.startPrice = BigDecimal.ZERO;
            Taximeter.FirstKmEnabled = 0;
            Taximeter.FirstKmPrice = BigDecimal.ZERO;
            Taximeter.MinPriceEnabled = 0;
            Taximeter.MinPrice = BigDecimal.ZERO;
            activity.loadingValues = false;
            activity.closeWidget = true;

            // Open the details of the new drive
            Intent intent = new Intent(activity.getBaseContext(), DriveDetailsActivity.class);
            // An id of -1 is passed to the details screen. The result comes back with request code
            // 2.
            intent.putExtra("id", -1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivityForResult(intent, 2);
            activity.overridePendingTransition(R.anim.enter, R.anim.exit);
        }
    }

    /**
     * Runs on the Timer's thread, not the UI thread, so calculateValuesFromDb runs off the main
     * thread.
     */
    private class CalculateValuesTimer extends TimerTask {
        @Override
        public void run() {
            calculateValuesFromDb();
        }
    }

    /**********************************
     *           REFRESH DATA         *
     *********************************/

    private static class refreshData extends AsyncTask<String, Void, String> {

        private final WeakReference<MainActivity> mainActivityWeakReference;

        MarkerOptions myMarkerOptions;
        List<PolylineOptions> polylineOptionsList;

        /**
         * Holds only a weak reference, so a destroyed activity can be collected while the task is
         * pending.
         */
        refreshData(MainActivity context) {
            mainActivityWeakReference = new WeakReference<>(context);

            polylineOptionsList = new ArrayList<>();
        }

        /**
         * Shows a transparent full-screen progress overlay and blocks touches while data loads. If
         * the activity is already gone, readDb stays unchanged and nothing is shown.
         */
        @Override
        protected void onPreExecute() {
            final MainActivity activity = mainActivityWeakReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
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
            // Touches stay disabled until addDriving.onPostExecute clears the flag.
            activity.progressbar_main.setVisibility(View.VISIBLE);
            // Set progress bar loading.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);  // disable screen touches
        }


    }
}
