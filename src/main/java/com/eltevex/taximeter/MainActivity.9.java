package com.eltevex.taximeter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Main screen of the app, hosting the map.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, Runnable {


    /**
     * Is set to true when user imports database from file.
     */
    public static boolean readDb = false;

    /**
     * Indicates a pending database import from file; cleared when the restore finishes.
     */
    public static boolean importDB = false;

    /**
     * Link to the map view
     */
    public GoogleMap mMap;

    /**
     * Is set to true when google map is ready
     */
    public static boolean mapReady = false;

    /**
     * Style of the Google map
     */
    public static String mapType;

    boolean googleMapisReady = false;

    /**
     * Set when the widget is to be closed
     */
    boolean closeWidget = false;

    /**
     * Holds current location's coordinates
     */
    public static Location MyLocation;

    /**
     * Progress bar shown on screen while the app reads or writes the database.
     */
   private ProgressBar progressbar_main;

    /**
     * Method called when system has finished creating map
     *
     * @param googleMap GoogleMap: It is the google map that is ready to be used
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        googleMapisReady = true;
        // updateMapStyle runs after mMap is assigned.
        updateMapStyle(mapType);

        // The cap of 16 matches the zoom used for the first camera move below.
        mMap.setMaxZoomPreference(16f);

        mMap.setBuildingsEnabled(false);

        mMap.getUiSettings().setZoomControlsEnabled(false);

        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        mMap.getUiSettings().setCompassEnabled(false);

        // The location layer is turned on only when both location permissions are granted; without
        // them setMyLocationEnabled throws a SecurityException.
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

        // A failure in the camera move is logged, and mapReady is still set.
        try {

            if (MyLocation != null) {

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude()))
                        .zoom(16).tilt(mMap.getCameraPosition().tilt).bearing(mMap.getCameraPosition().bearing).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // mapReady becomes true only after all of the map setup above.
        mapReady = true;
    }

    /**
     * Removes last line of a textView
     *
     * @param tv TextView, The Textview to remove last line (message)
     */
    public void removeLastLine(TextView tv) {
        if (tv.getText() == null) return;
        String text = tv.getText().toString();
        // This keeps the text up to the last newline, so "a\nb\nc" becomes "a\nb".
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

        // Types other than these five, such as Double or a Set, leave the editor unchanged. The
        // editor is returned for chaining, and the caller must still apply or commit it.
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
        // Children go first because File.delete fails on a non-empty directory. The result of
        // delete is not checked.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    //Call to triggerRebirth from MainActivity to restart full app
    public static void triggerRebirth(Context context) {
        // makeRestartActivityTask clears the task, and exit(0) then kills the process. The
        // relaunched app therefore starts with fresh static state, including readDb and
        // Taximeter.database, and opens the restored file anew.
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
        boolean dbIsOlderVersion = false;
        int dbNewVer = 0;
        int dbOldVer = 0;
        private final WeakReference<MainActivity> weakActivity;

        restoreSettingsAndDb(MainActivity activity, Uri uri) {
            // Only a weak reference is held, so a running restore does not keep a closed activity
            // alive. Each callback checks it before use.
            weakActivity = new WeakReference<>(activity);
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            MainActivity activity = weakActivity.get();
            // If the activity is already gone, nothing is set up, and readDb stays false.
            if (activity == null || activity.isFinishing() || activity.isDestroyed() ) return;

            // readDb stays true from here until onPostExecute, which clears it on every path.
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

            // This blocks all touches on the activity window until onPostExecute clears the flag.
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
                // This throws when the uri was not granted with a persistable write flag. The
                // outer catch then ends the restore with that exception as the message.
                activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                File dbFile = activity.getDatabasePath("taximeter.db");

                // The temp folder sits in the app's data root beside files/. mkdir does nothing
                // when it already exists, and extraction then overwrites files with the same
                // names.
                File tmpDbDir = new File(activity.getFilesDir().getParentFile().getAbsolutePath() + "/toBeRestoredDir");
                tmpDbDir.mkdir();
                unzip(uri,tmpDbDir,activity);

                String filepath = null;
                // Snapshots go to the parent of the external app folder when storage is mounted
                // and that folder exists; otherwise they go to the internal files directory.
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

                if (filepath != null) {
                    File tmpSnapshotsDir = new File(filepath,"snapshots");
                    // Old snapshots are deleted before the copy, so the restore replaces the
                    // folder rather than merging into it. On a missing folder, isDirectory is
                    // false and delete just returns false.
                    activity.deleteRecursive(tmpSnapshotsDir);
                    tmpSnapshotsDir.mkdir();
                    File snapshotsDir = new File(tmpDbDir + File.separator + "snapshots");
                    try {
                        // A failed snapshot copy is only logged; the database restore still goes
                        // ahead.
                        FileUtils.copyDirectory(snapshotsDir, tmpSnapshotsDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The current version must be read before dbFile is overwritten, since afterwards
                // only the restored version would be left. A failure here returns before the live
                // database is touched.
                try {
                    File tmpDbFile = new File(tmpDbDir.getAbsolutePath() + "/taximeter.db");
                    //This is going to be the new DB version after restore
                    dbNewVer = getDbVersionFromFile(tmpDbFile);

                    // getVersion reports SQLite's user_version of the database the app has open
                    // now.
                    dbOldVer = ((Taximeter) activity.getApplication()).dbhelper.getReadableDatabase().getVersion();

                    // Only a strictly lower version counts. For example, a backup at version 3
                    // over a current version 5 sets the flag, while 5 over 5 or 6 over 5 does not.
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
                        // Passing false truncates the live database file, so the restored copy
                        // replaces it byte for byte.
                        out = new FileOutputStream(dbFile, false);
                        byte[] buffer = new byte[1024];
                        while ((size = in.read(buffer)) > 0) {
                            out.write(buffer, 0, size);
                        }

                        // The temp folder is removed only on this success path; after a failure it
                        // stays on disk.
                        in.close();
                        in = null;
                        out.close();
                        out = null;

                        //Delete temp restore dir
                        activity.deleteRecursive(tmpDbDir);

                        retVal = true;
                    } catch (Exception e) {
                        msg = e.toString();
                        e.printStackTrace();
                        retVal = false;
                    } finally {
                        // These close streams that an exception left open mid-copy. An IOException
                        // from close reaches the catch below.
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

            MainActivity mAct = weakActivity.get();
            // With the activity gone, only a toast is shown. When the window still exists, its
            // touch block is lifted.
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

            // For an older backup, a new helper and a writable handle are opened on the restored
            // file before the restart dialog appears.
            if (dbIsOlderVersion) {
                //Re-initializes db helper
                ((Taximeter) mAct.getApplication()).dbhelper = new SQLDBhelper(mAct);
                //Opens the restored DB
                Taximeter.database = ((Taximeter) mAct.getApplication()).dbhelper.getWritableDatabase();

                String messageStr;
                if (result) {
                    // Example: restoring version 3 over version 5 puts both numbers, 3 then 5,
                    // into the message.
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
                        // closeWidget is set before triggerRebirth, which ends the process.
                        mAct.closeWidget = true;
                        triggerRebirth(mAct.getApplicationContext());
                    }

                });

                Button btnDlgNo = alert.findViewById(R.id.btnDlgNo);
                btnDlgNo.setVisibility(View.GONE);

                alert.show();
                // readDb is cleared as soon as the dialog shows, not when the user presses the
                // button.
                readDb = false;
            } else {
                String resultMsg;
                if (result) {
                    // msg is set only on error paths, so a normal success usually shows just the
                    // success string.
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

            // The progress overlay is hidden after the dialog is shown. The dialog is its own
            // window, so it stays on top.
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

            // This lifts the input block set in onPreExecute.
            mAct.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            importDB = false;
        }

        private void unzip(Uri uri, File tmpDbDir, Activity activity) {


            // Any exception ends extraction silently and closes the stream, so the later steps run
            // on whatever had been extracted before it.
            try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(activity.getContentResolver().openInputStream(uri)))) {
                byte[] buffer = new byte[4096];
                for (ZipEntry zipEntry; (zipEntry = zipInputStream.getNextEntry()) != null; ) {
                    // Resolving each entry against tmpDbDir and then comparing canonical paths
                    // rejects names containing "..". The trailing separator also rejects a sibling
                    // such as toBeRestoredDirX, which a bare prefix test would accept.
                    File file = new File(tmpDbDir, zipEntry.getName());
                    // Skip entries that would be written outside the target directory
                    if (!file.getCanonicalPath().startsWith(tmpDbDir.getCanonicalPath() + File.separator))
                        continue;
                    // A directory entry creates itself, and a file entry creates its parent,
                    // because a file can arrive without a separate entry for its folder.
                    File dir = zipEntry.isDirectory() ? file : file.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                    if (zipEntry.isDirectory())
                        continue;
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        // ZipInputStream.read returns -1 at the end of the current entry, not the
                        // whole archive, so each file receives only its own bytes.
                        for (int count; (count = zipInputStream.read(buffer)) != -1; )
                            fileOutputStream.write(buffer, 0, count);
                    }
                }
            }catch (Exception e) {
                // Extraction errors are ignored here
            }
        }


    }
}
