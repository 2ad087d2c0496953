package com.eltevex.taximeter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, Runnable {

    public GoogleMap mMap;
    public static long taximeterStartDate;

    private LocationUpdatesService mService = null;

    private final ServiceConnection mServiceConnection;

    /**
     * Restores the meter state from the newest Driving row, so a ride that was open when the app
     * last stopped carries on. A ride counts as open only when StartDate is set (> 0) and EndDate
     * is still 0. Every other outcome leaves the meter stopped, with zero prices and no location
     * table: no rows, a closed ride, or any exception such as a missing column.
     */
    private void checkLastRowDriving() {
        Taximeter.database = ((Taximeter) this.getApplication()).dbhelper.getWritableDatabase();
        // Newest first with LIMIT 1, so the cursor holds at most one row and moveToLast just
        // reports whether that row exists.
        Cursor cursor = Taximeter.database.rawQuery("SELECT * FROM Driving ORDER BY [Id] DESC LIMIT 1", null);
        // True only when a row came back; false on an empty table.
        boolean isTabellaVuota = cursor.moveToLast();
        try {
            if (isTabellaVuota)
            {
                long _startDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
                long _endDate = cursor.getLong(cursor.getColumnIndex("EndDate"));
                if(_startDate > 0 && _endDate == 0)
                {
                    Taximeter.taximeterStarted = true;
                    // Only set when an open ride is found. The reset branches below leave the
                    // previous value in place, so read it only while Taximeter.taximeterStarted is
                    // true.
                    taximeterStartDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
                    // Locations are kept in one table per month of the ride's start, named
                    // "Locations_" plus two-digit month, "_" and four-digit year. The month comes
                    // from the device's default time zone, so the name must be built the same way
                    // wherever rows are written.
                    Taximeter.locationTableName = "Locations" + new SimpleDateFormat("_MM_yyyy", Locale.US).format(taximeterStartDate);
                    // Prices are stored as whole cents. Dividing by 100 at scale 2 is always
                    // exact, so RoundingMode.DOWN never drops a digit: 350 becomes 3.50 and 5
                    // becomes 0.05.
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
        // Reached on success and on any caught exception, so the cursor is always closed.
        cursor.close();
    }

    /**
     * Returns true only if storage access is already granted. On false, the request has been
     * started and its outcome arrives later in onRequestPermissionsResult under the same
     * requestCode, so the caller must not go on with the storage work itself.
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
     * Reads the 4 bytes at offset 60 of an SQLite database file as a big-endian int. That is where
     * the SQLite header stores user_version, the value SQLiteOpenHelper uses as the database
     * version. ByteBuffer defaults to big-endian, which matches the header.
     */
    private static int getDbVersionFromFile(File file) throws Exception {
        RandomAccessFile reader = new RandomAccessFile(file, "r");
        reader.seek(60);
        byte[] bytesRead = new byte[4];
        reader.read(bytesRead, 0, 4);
        ByteBuffer wrapped = ByteBuffer.wrap(bytesRead);
        return wrapped.getInt();
    }

    /**
     * Request codes: 99 is location; 95, 96, 97 and 98 are external storage. 95 leads to a backup
     * import, 96 to an export, 97 to a choice of import or export, and 98 needs no follow-up. Each
     * case has three branches. When granted, it carries on with the action. When denied and
     * Android still allows asking, it shows an explanation with a single button. When denied and
     * Android won't ask again, it offers the app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean show_permission_dialog;
        final Dialog alert;
        switch (requestCode) {
            case 99:
                // Read after the user has answered. Here false together with a denial means the
                // system dialog won't appear again, so only the settings page can grant the
                // permission.
                show_permission_dialog = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                // grantResults is empty when the request was interrupted, which is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // If the service is already bound, restart updates now that permission exists;
                    // otherwise bind it, creating it if needed.
                    if (mService != null)
                        mService.requestLocationUpdates();
                    else
                        bindService(new Intent(MainActivity.this, LocationUpdatesService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
                    if (mMap != null) {
                        // setMyLocationEnabled throws SecurityException without a location
                        // permission, so it is checked again right before the call. The return is
                        // safe because nothing follows in this case.
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            return;
                        mMap.setMyLocationEnabled(true);
                    }
                }
                else if (show_permission_dialog)
                {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Back and outside taps can't dismiss it; the user has to press a visible
                    // button.
                    alert.setCancelable(false);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = (Button) alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = (Button) alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = (TextView) alert.findViewById(R.id.tvDlgMsg);
                    btnYes.setText(getResources().getString(R.string.stringMsg010));
                    tvMsg.setText(getResources().getString(R.string.stringMsg067));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    // Only the acknowledge button is shown, so dismissing is the only way out of
                    // this dialog.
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
                    final Button btnNo = (Button) alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = (Button) alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = (TextView) alert.findViewById(R.id.tvDlgMsg);
                    tvMsg.setText(getResources().getString(R.string.stringMsg066));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent it = new Intent();
                            it.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            it.addCategory(Intent.CATEGORY_DEFAULT);
                            it.setData(Uri.parse("package:" + getPackageName()));
                            // Opens the settings page in its own task. NO_HISTORY and
                            // EXCLUDE_FROM_RECENTS keep it from staying in the back stack or in
                            // recents once the user leaves it.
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
                            // Declining to open settings after a permanent location denial closes
                            // the activity.
                            MainActivity.this.finish();
                            alert.dismiss();
                        }
                    });
                    alert.show();
                }
                break;
            case 95:
                show_permission_dialog = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Unlike the denial dialogs, this one stays cancelable; dismissing it picks no
                    // file.
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = (Button) alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = (Button) alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = (TextView) alert.findViewById(R.id.tvDlgMsg);
                    tvMsg.setText(getResources().getString(R.string.stringMsg179));
                    btnYes.setText(getResources().getString(R.string.stringMsg005));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // setType and EXTRA_MIME_TYPES both limit the picker to zip files.
                            String[] mimeTypes = {"application/zip"};
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/zip");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                            // The persistable flag, together with read access, lets the returned
                            // URI be kept across restarts via takePersistableUriPermission.
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The picked archive comes back with request code 104; an export
                            // target comes back with 103.
                            startActivityForResult(intent, 104);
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
                    final Button btnNo = (Button) alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = (Button) alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = (TextView) alert.findViewById(R.id.tvDlgMsg);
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
                    final Button btnNo = (Button) alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = (Button) alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = (TextView) alert.findViewById(R.id.tvDlgMsg);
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
            case 96:
                show_permission_dialog = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Locale.US keeps the digits ASCII in the suggested file name, which follows
                    // the pattern backup_taximeter_dd-MM-yyyy_HH-mm-ss.zip. The user can still
                    // rename it in the picker.
                    String timestamp = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(Calendar.getInstance().getTime());
                    String[] mimeTypes = {"application/zip"};
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/zip");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    intent.putExtra(Intent.EXTRA_TITLE, "backup_taximeter_" + timestamp + ".zip");
                    // Export starts at once on grant, with no confirmation dialog, unlike import
                    // under code 95.
                    startActivityForResult(intent, 103);
                }
                else if (show_permission_dialog)
                {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setCancelable(false);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = (Button) alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = (Button) alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = (TextView) alert.findViewById(R.id.tvDlgMsg);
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
                    final Button btnNo = (Button) alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = (Button) alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = (TextView) alert.findViewById(R.id.tvDlgMsg);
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
            case 97:
                show_permission_dialog = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplication(), getResources().getString(R.string.stringMsg059), Toast.LENGTH_LONG).show();
                    final Dialog alert1 = new Dialog(MainActivity.this);
                    // The window background is made transparent so only the dialog_imp_exp
                    // layout's own shape shows. This call, and requestWindowFeature, must come
                    // before setContentView.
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
                            // Same picker as the import under code 95, and it returns under the
                            // same code 104.
                            startActivityForResult(intent, 104);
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
                            // Same export request as code 96, and it returns under the same code
                            // 103.
                            startActivityForResult(intent, 103);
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
                    final Button btnNo = (Button) alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = (Button) alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = (TextView) alert.findViewById(R.id.tvDlgMsg);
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
                    final Button btnNo = (Button) alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = (Button) alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = (TextView) alert.findViewById(R.id.tvDlgMsg);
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
            case 98:
                show_permission_dialog = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Only the permission itself was needed here, so a grant leads to no further
                // action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted: nothing more to do here
                } else if (show_permission_dialog) {
                    alert = new Dialog(MainActivity.this);
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setCancelable(false);
                    alert.setContentView(R.layout.dialog);
                    final Button btnNo = (Button) alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = (Button) alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = (TextView) alert.findViewById(R.id.tvDlgMsg);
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
                    final Button btnNo = (Button) alert.findViewById(R.id.btnDlgNo);
                    final Button btnYes = (Button) alert.findViewById(R.id.btnDlgYes);
                    final TextView tvMsg = (TextView) alert.findViewById(R.id.tvDlgMsg);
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
}
