package com.eltevex.taximeter;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Holds the static values that the background tasks write into each drive. Both tasks below share
 * progressbar_main and the touch-blocking window flag.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, Runnable {
    // The extras
    public static Extras extras;

    // A reference to the service used to get location updates.
    private LocationUpdatesService mService = null;

    // Set while values are being loaded or saved
    boolean loadingValues;
    /**
     * Shown and recoloured by both tasks: primary-coloured on white circles for the backup, white
     * on blue circles while saving a drive.
     */
    private ProgressBar progressbar_main;

    //Percent of calibration value
    public static Integer calibrate_percent;

    //Which type of calculating is currently active
    public static String calculatingType;

    //Reading Database??
    public static boolean readDb;

    ///// An [INNER CLASS] which backups the settings and Database as a zip-file /////////
    private static class backupSettingsAndDb extends AsyncTask<Boolean, Void, Boolean> {
        // Weak references will still allow the Activity to be garbage-collected
        private final WeakReference<MainActivity> weakActivity;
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

            // The task can outlive the activity. Without a live one nothing is shown and readDb is
            // left as it was.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Stays true until onPostExecute runs with a live activity.
            readDb = true;

            //Show the progressbar
            LinearLayout llProgressBar = activity.findViewById(R.id.llProgressBar);

            // The backup covers the screen with a primary-coloured panel and a text line, unlike
            // the transparent panel used while saving a drive.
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
                // Picks the folder that may hold "snapshots": the parent of the app's external
                // files folder when storage is mounted and that folder exists, otherwise the
                // internal files folder. On any error it stays null and only the database is
                // zipped.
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
                // The zip is written through a read-write descriptor the content resolver opens
                // for uri.
                ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "rw");

                File dbFullFilename = activity.getDatabasePath("taximeter.db");
                List<String> _files;
                if (extStorageDirectory != null) {
                    File snapshotPath = new File(extStorageDirectory, "snapshots");
                    // The snapshots folder is added only when it exists.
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
                        // The parent path length is the cut point for every entry name inside this
                        // folder; see zipSubFolder.
                        zipSubFolder(zippedOutputStream, f, f.getParent().length());
                    } else {
                        FileInputStream fis = new FileInputStream(f);
                        // Plain files go in under their bare name, so the database sits at the zip
                        // root as "taximeter.db".
                        zippedOutputStream.putNextEntry(new ZipEntry(f.getName()));
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = fis.read(buffer)) >= 0) {
                            zippedOutputStream.write(buffer, 0, length);
                        }
                        fis.close();
                    }
                }
                // Closing the zip stream writes the central directory; before that the archive
                // cannot be read.
                zippedOutputStream.close();
                fos.close();
                // Reached only when every file was copied. Any exception leaves bSuccess false and
                // puts its text in msg.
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

            // With the activity gone, the progress views and the touch flag are left as they were
            // and readDb is not reset. A finishing activity still gets the failure toast.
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

            // On success msg is normally empty, so the toast shows the success text and a trailing
            // space.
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
            // Cleared only here, after the views are hidden and touches are allowed again.
            readDb = false; //The end.....
        }

        /**
         * Zip sub folder.
         */
        private void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {

            // BUFFER sizes both the read array and the BufferedInputStream.
            final int BUFFER = 2048;
            File[] fileList = folder.listFiles();
            BufferedInputStream origin;
            for (File file : fileList) {
                if (file.isDirectory()) {
                    // The same basePathLength is passed down, so nested files keep their whole
                    // path below the top folder's parent, such as "/snapshots/x/b.png".
                    zipSubFolder(out, file, basePathLength);
                } else {
                    byte[] data = new byte[BUFFER];
                    String unmodifiedFilePath = file.getPath();
                    // basePathLength is the length of the top folder's parent path, so entry names
                    // keep the folder name. With a parent "/sd/app" (7 chars),
                    // "/sd/app/snapshots/a.png" becomes "/snapshots/a.png", starting at the
                    // separator.
                    String relativePath = unmodifiedFilePath.substring(basePathLength);
                    FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                    origin = new BufferedInputStream(fi, BUFFER);

                    ZipEntry entry = new ZipEntry(relativePath);
                    entry.setTime(file.lastModified()); // to keep modification time after unzipping
                    out.putNextEntry(entry);
                    int count;

                    // read returns -1 at end of file, and each write copies only the bytes just
                    // read.
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }
        }
    }

    ///// An [INNER CLASS} which write the details into the database
    private static class addDriving extends AsyncTask<String, Void, String> {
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
         * A new StatusValue is built from the caller's values, so later changes to the caller's
         * object are not written to the row.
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
            // Extras are read here on the UI thread before the background work starts. If the
            // activity is already gone this is skipped, and the row gets counts of 0, prices of 0
            // and null names.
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

            // A transparent panel shows only the spinner while saving, unlike the primary-coloured
            // panel of the backup.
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
                        // With the activity finishing, the message is kept in result but null is
                        // returned.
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
                    // Only the fine location permission decides whether a position is looked up.
                    // Both branches write the same fare and extras columns.
                    boolean permission = permissionState_ai == PackageManager.PERMISSION_GRANTED;

                    if (permission) { //Get last location from gps
                        ContentValues contentValues = new ContentValues();
                        // Money is stored as a whole number of hundredths. longValue drops any
                        // further digits, so 12.345 becomes 1234 and 12.50 becomes 1250.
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
                        // Each extra price gets the same hundredths conversion; prices still at
                        // their initial 0 store 0.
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

                        // Asks the service for a position; the answer is read back through
                        // LocationUpdatesService.finish and latlng below.
                        activity.mService.getLastLocation();
                        // Wait up to about five seconds for the last location
                        int loop = 0;
                        // At most 26 rounds of 200 ms, about 5.2 seconds, and it stops as soon as
                        // LocationUpdatesService.finish is set. An interrupted sleep does not
                        // advance the counter.
                        while (!LocationUpdatesService.finish && loop <= 25) {
                            try {
                                Thread.sleep(200);
                                loop++;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // If no position arrived in time, Latitude and Longitude are not put, and
                        // the row keeps whatever it already held there.
                        if (LocationUpdatesService.latlng != null) {
                            contentValues.put("Latitude", String.valueOf(LocationUpdatesService.latlng.latitude));
                            contentValues.put("Longitude", String.valueOf(LocationUpdatesService.latlng.longitude));
                        }

                        // Only the newest Driving row, the one with the highest rowid, is filled
                        // in. On an empty table the subquery gives NULL, the condition matches
                        // nothing and no row changes.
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
                    contentValues_extras.put("NoExtras1", 0);
                    contentValues_extras.put("NoExtras2", 0);
                    contentValues_extras.put("NoExtras3", 0);
                    contentValues_extras.put("NoExtras4", 0);
                    // Counters are cleared both in the Extras row with Id 1 and in the shared
                    // extras object, so the next drive starts with no extras. Names and prices are
                    // kept.
                    Taximeter.database.update("Extras", contentValues_extras, "Id = 1", null);

                    extras.setNoExtras1(0);
                    extras.setNoExtras2(0);
                    extras.setNoExtras3(0);
                    extras.setNoExtras4(0);

                    // Remove the locations recorded after the end of the drive
                    Taximeter.database.delete(Taximeter.locationTableName,
                            "LocationDate > " + endDate, null);
                } catch (Exception e) {
                    result = activity.getResources().getString(R.string.stringMsg026) + e.getMessage();
                    Log.e("Categories Section:", e.getMessage());
                }
            }
            return result;

        }
    }

}
