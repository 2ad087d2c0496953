/*
 * Lets the user edit saved taxi tariffs. A spinner picks one tariff from
 * MainActivity.tariffsArray, and that tariff's prices, name, weekday schedule and extra-charge
 * switches fill the form. The getTariffs task rebuilds tariffsArray from the Tariffs table, then
 * rebuilds the spinner adapter over the shared name list and wires the form. onResume starts it
 * for the first tariff, and the Save action starts it again for the tariff just saved. Weekday
 * switches, weekday times and the first-distance and minimum-price switches are written the moment
 * they change, while prices and name are written only on Save. Spinner positions double as indexes
 * into tariffsArray, so both must come from the same load in the same order.
 */
package com.eltevex.taximeter;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Relies on state held outside this class: MainActivity.tariffsArray and MainActivity.units,
 * Taximeter.database, Taximeter.taximeterStarted and the application's dbhelper. Each database
 * write asks dbhelper for a writable database and stores it in Taximeter.database before using it.
 */
public class TariffsActivity extends AppCompatActivity {

    /**
     * Read once from preferences in onCreate and compared with spinner positions to paint one
     * entry red. A change made on another screen therefore shows here only after this activity is
     * created again.
     */
    Integer activeTariff;
    /**
     * Static, so it is shared across instances of this screen. Each load replaces it with a new
     * adapter over list, and the time-picker handlers only notify it after refilling list in
     * place.
     */
    static ArrayAdapter<String> dataAdapter;
    /**
     * Tariff names in tariffsArray order, backing the spinner adapter. Entry i here is tariff i in
     * MainActivity.tariffsArray, which is what lets every handler index tariffsArray by the
     * spinner's selected position.
     */
    static List<String> list = new ArrayList<>();
    Spinner spinnerTariffEdit;
    /**
     * Price fields hold amounts with up to two decimals, which Save turns into whole hundredths
     * before storing them.
     */
    EditText etTariffStart, etTariffWaiting, etTariffName, etTariffDriving, etFirstKm, etMinimumPrice;
    TextView tvTimeMonday, tvTimeTuesday, tvTimeWednesday, tvTimeThursday, tvTimeFriday, tvTimeSaturday, tvTimeSunday, tvFirstKm;
    /**
     * 24-hour pattern used both for stored tariff times and for newly picked ones; 7:05 pm shows
     * as 19:05. It formats in the device time zone, the same zone the Calendar instances below
     * use, so the shown hour is the hour that was picked.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
    Switch swMonday, swTuesday, swWednesday, swThursday, swFriday, swSaturday, swSunday, swFirstKm, swMinimumPrice;
    /**
     * Lock icons over the premium controls. The subscription check in onResume hides them or shows
     * them.
     */
    ImageView ivFirstKmLock, ivMinimumPriceLock, ivAutomaticTariffChangeLock;
    /**
     * Placeholder instances that onCreate releases and replaces with players built from raw
     * resources; onDestroy releases the replacements.
     */
    MediaPlayer mpClick = new MediaPlayer();
    float volClick = (float) (1 - (Math.log(0) / Math.log(100)));
    MediaPlayer mpCash_register = new MediaPlayer();
    /**
     * Volume on a logarithmic scale of 100: log(50)/log(100) is about 0.85, so the gain works out
     * to about 0.15.
     */
    float volCash_register = (float) (1 - (Math.log(50) / Math.log(100)));

    FirebaseAnalytics firebaseAnalytics;
    /**
     * Set only by the subscription callback in onResume and read by onItemSelected to decide
     * whether the weekday, first-distance and minimum-price switches may be used. It starts false,
     * so those stay locked until an answer reports an active subscription.
     */
    private boolean subscribed = false;

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the stored language is read from the base context's preferences
        // file by name.
        SharedPreferences prefs = base.getSharedPreferences("com.eltevex.taximeter_preferences", Context.MODE_PRIVATE);
        String locale = prefs.getString("language", "en_US");
        // A value such as "de_DE" splits into language "de" and country "DE". Anything that does
        // not split into exactly two parts, such as "de" alone, falls back to the device locale,
        // and an unset preference gives "en_US".
        String[] str = locale.split("_");
        Locale loc;
        if (str.length == 2) {
            loc = new Locale(str[0], str[1]);
        } else {
            loc = Locale.getDefault();
        }
        // The context that ContextWrapper.wrap returns for the chosen locale becomes this
        // activity's base, so every later resource lookup in onCreate goes through it.
        super.attachBaseContext(ContextWrapper.wrap(base, loc));
    }

    @Override
    public void onBackPressed() {
        // Back does not simply return to the previous screen. SettingsActivity is started with
        // NEW_TASK and CLEAR_TASK, which drop every activity in the task and leave the settings
        // screen as its only entry, and super then finishes this one.
        Intent preventBackIntent = new Intent(TariffsActivity.this, SettingsActivity.class);
        preventBackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(preventBackIntent);
        // Uses the right-hand animation pair, distinct from the enter and exit pair that onCreate
        // applies when this screen opens.
        overridePendingTransition(R.anim.exit_right, R.anim.enter_right);
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // A fragment on the back stack is popped first, and nothing else happens. Only with an
        // empty stack does the toolbar's up arrow act like Back and restart the settings screen as
        // the only task entry.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        } else {
            Intent preventBackIntent = new Intent(TariffsActivity.this, SettingsActivity.class);
            preventBackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(preventBackIntent);
            overridePendingTransition(R.anim.exit_right, R.anim.enter_right);
            return super.onSupportNavigateUp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placed right after super, so the opening transition replaces the default one for this
        // activity.
        overridePendingTransition(R.anim.enter, R.anim.exit);
        setContentView(R.layout.activity_tariffs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Keeps the keyboard closed when the screen opens, even though the form starts with text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        etTariffStart = findViewById(R.id.etTariffStart);
        etTariffWaiting = findViewById(R.id.etTariffWaiting);
        etTariffName = findViewById(R.id.etTariffName);
        etTariffDriving = findViewById(R.id.etTariffDriving);
        etFirstKm = findViewById(R.id.etFirstKm);
        etMinimumPrice = findViewById(R.id.etMinimumPrice);
        tvFirstKm = findViewById(R.id.tvFirstKm);
        // Reads MainActivity.units, which must already be set when this screen opens; any value
        // other than "km" gets the miles label.
        if (MainActivity.units.equals("km")) {
            tvFirstKm.setText(getText(R.string.switch_first_km));
        } else {
            tvFirstKm.setText(getText(R.string.switch_first_mi));
        }
        swFirstKm = findViewById(R.id.swFirstKm);
        swMinimumPrice = findViewById(R.id.swMinimumPrice);
        ivFirstKmLock = findViewById(R.id.ivFirstKmLock);
        ivMinimumPriceLock = findViewById(R.id.ivMinimumPriceLock);
        ivAutomaticTariffChangeLock = findViewById(R.id.ivAutomaticTariffChangeLock);
        swMonday = findViewById(R.id.swMonday);
        tvTimeMonday = findViewById(R.id.tvTimeMonday);
        // The time pickers find the selected tariff through spinnerTariffEdit, which is assigned
        // further down. That is enough because the listener only runs on a click after onCreate
        // has returned.
        tvTimeMonday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens at the tariff's stored hour and minute, taken from its epoch
                // millis in the device time zone. Only those two fields are used; the stored date
                // is ignored.
                Calendar mcurrentTime = Calendar.getInstance();
                mcurrentTime.setTimeInMillis(MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getTimeMonday());
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(TariffsActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // The tariff's database Id, which is distinct from its list position,
                        // selects the row to update.
                        int tariffId = MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                        // Starts from the current moment and replaces only hour and minute, so the
                        // stored millis carry today's date and the current seconds. Picking 22:30
                        // at a moment with 17 seconds stores today at 22:30:17, and only 22:30 is
                        // ever read back.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        // Database, label and in-memory tariff are all updated here. The change is
                        // kept without pressing Save, and the next getTariffs load reads the same
                        // value back.
                        Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("TimeMonday", calendar.getTimeInMillis());
                        Taximeter.database.update("Tariffs", values, "Id = " + tariffId, null);
                        tvTimeMonday.setText(sdf.format(calendar.getTime()));
                        MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).setTimeMonday(calendar.getTimeInMillis());
                        // Refills the shared name list in place and notifies dataAdapter, which is
                        // built over that list, so the spinner redraws without a new adapter.
                        if (list != null) {
                            list.clear();
                        }
                        List<String> dbList = list;
                        for (int i = 0; i < MainActivity.tariffsArray.size(); i++) {
                            dbList.add(MainActivity.tariffsArray.get(i).getName());
                            Log.e("TrfArr", MainActivity.tariffsArray.get(i).getName());
                        }
                        dataAdapter.notifyDataSetChanged();
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.show();
            }
        });
        swTuesday = findViewById(R.id.swTuesday);
        tvTimeTuesday = findViewById(R.id.tvTimeTuesday);
        // Same read, pick and write as the Monday label, using the TimeTuesday column and the
        // Tuesday getter and setter.
        tvTimeTuesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar mcurrentTime = Calendar.getInstance();
                mcurrentTime.setTimeInMillis(MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getTimeTuesday());
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(TariffsActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        int tariffId = MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("TimeTuesday", calendar.getTimeInMillis());
                        Taximeter.database.update("Tariffs", values, "Id = " + tariffId, null);
                        tvTimeTuesday.setText(sdf.format(calendar.getTime()));
                        MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).setTimeTuesday(calendar.getTimeInMillis());
                        if (list != null) {
                            list.clear();
                        }
                        List<String> dbList = list;
                        for (int i = 0; i < MainActivity.tariffsArray.size(); i++) {
                            dbList.add(MainActivity.tariffsArray.get(i).getName());
                            Log.e("TrfArr", MainActivity.tariffsArray.get(i).getName());
                        }
                        dataAdapter.notifyDataSetChanged();
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.show();
            }
        });
        swWednesday = findViewById(R.id.swWednesday);
        tvTimeWednesday = findViewById(R.id.tvTimeWednesday);
        // Same read, pick and write as the Monday label, using the TimeWednesday column and the
        // Wednesday getter and setter.
        tvTimeWednesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar mcurrentTime = Calendar.getInstance();
                mcurrentTime.setTimeInMillis(MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getTimeWednesday());
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(TariffsActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        int tariffId = MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("TimeWednesday", calendar.getTimeInMillis());
                        Taximeter.database.update("Tariffs", values, "Id = " + tariffId, null);
                        tvTimeWednesday.setText(sdf.format(calendar.getTime()));
                        MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).setTimeWednesday(calendar.getTimeInMillis());
                        if (list != null) {
                            list.clear();
                        }
                        List<String> dbList = list;
                        for (int i = 0; i < MainActivity.tariffsArray.size(); i++) {
                            dbList.add(MainActivity.tariffsArray.get(i).getName());
                            Log.e("TrfArr", MainActivity.tariffsArray.get(i).getName());
                        }
                        dataAdapter.notifyDataSetChanged();
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.show();
            }
        });
        swThursday = findViewById(R.id.swThursday);
        tvTimeThursday = findViewById(R.id.tvTimeThursday);
        // Same read, pick and write as the Monday label, using the TimeThursday column and the
        // Thursday getter and setter.
        tvTimeThursday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar mcurrentTime = Calendar.getInstance();
                mcurrentTime.setTimeInMillis(MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getTimeThursday());
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(TariffsActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        int tariffId = MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("TimeThursday", calendar.getTimeInMillis());
                        Taximeter.database.update("Tariffs", values, "Id = " + tariffId, null);
                        tvTimeThursday.setText(sdf.format(calendar.getTime()));
                        MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).setTimeThursday(calendar.getTimeInMillis());
                        if (list != null) {
                            list.clear();
                        }
                        List<String> dbList = list;
                        for (int i = 0; i < MainActivity.tariffsArray.size(); i++) {
                            dbList.add(MainActivity.tariffsArray.get(i).getName());
                            Log.e("TrfArr", MainActivity.tariffsArray.get(i).getName());
                        }
                        dataAdapter.notifyDataSetChanged();
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.show();
            }
        });
        swFriday = findViewById(R.id.swFriday);
        tvTimeFriday = findViewById(R.id.tvTimeFriday);
        // Same read, pick and write as the Monday label, using the TimeFriday column and the
        // Friday getter and setter.
        tvTimeFriday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar mcurrentTime = Calendar.getInstance();
                mcurrentTime.setTimeInMillis(MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getTimeFriday());
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(TariffsActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        int tariffId = MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("TimeFriday", calendar.getTimeInMillis());
                        Taximeter.database.update("Tariffs", values, "Id = " + tariffId, null);
                        tvTimeFriday.setText(sdf.format(calendar.getTime()));
                        MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).setTimeFriday(calendar.getTimeInMillis());
                        if (list != null) {
                            list.clear();
                        }
                        List<String> dbList = list;
                        for (int i = 0; i < MainActivity.tariffsArray.size(); i++) {
                            dbList.add(MainActivity.tariffsArray.get(i).getName());
                            Log.e("TrfArr", MainActivity.tariffsArray.get(i).getName());
                        }
                        dataAdapter.notifyDataSetChanged();
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.show();
            }
        });
        swSaturday = findViewById(R.id.swSaturday);
        tvTimeSaturday = findViewById(R.id.tvTimeSaturday);
        // Same read, pick and write as the Monday label, using the TimeSaturday column and the
        // Saturday getter and setter.
        tvTimeSaturday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar mcurrentTime = Calendar.getInstance();
                mcurrentTime.setTimeInMillis(MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getTimeSaturday());
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(TariffsActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        int tariffId = MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("TimeSaturday", calendar.getTimeInMillis());
                        Taximeter.database.update("Tariffs", values, "Id = " + tariffId, null);
                        tvTimeSaturday.setText(sdf.format(calendar.getTime()));
                        MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).setTimeSaturday(calendar.getTimeInMillis());
                        if (list != null) {
                            list.clear();
                        }
                        List<String> dbList = list;
                        for (int i = 0; i < MainActivity.tariffsArray.size(); i++) {
                            dbList.add(MainActivity.tariffsArray.get(i).getName());
                            Log.e("TrfArr", MainActivity.tariffsArray.get(i).getName());
                        }
                        dataAdapter.notifyDataSetChanged();
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.show();
            }
        });
        swSunday = findViewById(R.id.swSunday);
        tvTimeSunday = findViewById(R.id.tvTimeSunday);
        // Same read, pick and write as the Monday label, using the TimeSunday column and the
        // Sunday getter and setter.
        tvTimeSunday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar mcurrentTime = Calendar.getInstance();
                mcurrentTime.setTimeInMillis(MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getTimeSunday());
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(TariffsActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        int tariffId = MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("TimeSunday", calendar.getTimeInMillis());
                        Taximeter.database.update("Tariffs", values, "Id = " + tariffId, null);
                        tvTimeSunday.setText(sdf.format(calendar.getTime()));
                        MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).setTimeSunday(calendar.getTimeInMillis());
                        if (list != null) {
                            list.clear();
                        }
                        List<String> dbList = list;
                        for (int i = 0; i < MainActivity.tariffsArray.size(); i++) {
                            dbList.add(MainActivity.tariffsArray.get(i).getName());
                            Log.e("TrfArr", MainActivity.tariffsArray.get(i).getName());
                        }
                        dataAdapter.notifyDataSetChanged();
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.show();
            }
        });
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(TariffsActivity.this);
        // The adapter's colour check treats this stored id as a spinner position; a stored 2
        // paints the third name red. It defaults to 0, the first entry.
        activeTariff = settings.getInt("active_tariff_id", 0);
        // Receives its adapter and item listener only when getTariffs finishes, not here.
        spinnerTariffEdit = findViewById(R.id.spinnerTariffEdit);
        // Frees the players made by the field initialisers before replacing them, so those
        // instances are not left unreleased.
        mpClick.release();
        mpCash_register.release();
        // The click player is started when Save is tapped.
        mpClick = MediaPlayer.create(TariffsActivity.this, R.raw.click1);
        mpCash_register = MediaPlayer.create(TariffsActivity.this, R.raw.cash_register_04_320);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
        if (((Taximeter) getApplication()).getFirebaseAnalytics() != null) {
            // firebaseAnalytics stays null when the application provides none.
            firebaseAnalytics = ((Taximeter) getApplication()).getFirebaseAnalytics();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Adds the Save action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        int id = item.getItemId();
        if (id == R.id.menu_save) {
            // The item stays disabled until getTariffs has reloaded the list and re-enabled it in
            // onPostExecute, so a second tap cannot start an overlapping save and reload.
            item.setEnabled(false);
            mpClick.setVolume(volClick, volClick);
            mpClick.start();
            // getId is the tariff's position in tariffsArray, as assigned by getTariffs. It builds
            // the default name and reselects the same spinner entry after the reload, while
            // getDbId is the table Id used in the update.
            int tariffId1 = MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getId();
            int tariffId2 = MainActivity.tariffsArray.get(spinnerTariffEdit.getSelectedItemPosition()).getDbId();
            BigDecimal driving;
            // Prices are stored as whole hundredths, so "12.34" × 100 becomes 1234. A decimal
            // comma, as the keyboards of the comma locales give, reads as the point. Empty or
            // unparsable text stores 0 rather than keeping the old value.
            if ((etTariffDriving.getText() != null) && (!etTariffDriving.getText().toString().equals(""))) {
                try {
                    driving = new BigDecimal(etTariffDriving.getText().toString().replace(',', '.')).multiply(new BigDecimal(100));
                } catch (Exception e) {
                    driving = new BigDecimal(BigInteger.ZERO);
                }
            } else {
                driving = new BigDecimal(BigInteger.ZERO);
            }
            BigDecimal waiting;
            // Waiting, start, first-distance and minimum prices all follow the same parse as the
            // driving price.
            if ((etTariffWaiting.getText() != null) && (!etTariffWaiting.getText().toString().equals(""))) {
                try {
                    waiting = new BigDecimal(etTariffWaiting.getText().toString().replace(',', '.')).multiply(new BigDecimal(100));
                } catch (Exception e) {
                    waiting = new BigDecimal(BigInteger.ZERO);
                }
            } else {
                waiting = new BigDecimal(BigInteger.ZERO);
            }
            BigDecimal start;
            if ((etTariffStart.getText() != null) && (!etTariffStart.getText().toString().equals(""))) {
                try {
                    start = new BigDecimal(etTariffStart.getText().toString().replace(',', '.')).multiply(new BigDecimal(100));
                } catch (Exception e) {
                    start = new BigDecimal(BigInteger.ZERO);
                }
            } else {
                start = new BigDecimal(BigInteger.ZERO);
            }
            String name;
            // A blank name is replaced by "Tariff " plus the one-based position, so the tariff at
            // position 0 is saved as "Tariff 1".
            if ((etTariffName.getText() != null) && (!etTariffName.getText().toString().equals(""))) {
                try {
                    name = etTariffName.getText().toString();
                } catch (Exception e) {
                    name = "Tariff " + String.valueOf(tariffId1 + 1);
                }
            } else {
                name = "Tariff " + String.valueOf(tariffId1 + 1);
            }
            BigDecimal firstKmPrice;
            if ((etFirstKm.getText() != null) && (!etFirstKm.getText().toString().equals(""))) {
                try {
                    firstKmPrice = new BigDecimal(etFirstKm.getText().toString().replace(',', '.')).multiply(new BigDecimal(100));
                } catch (Exception e) {
                    firstKmPrice = new BigDecimal(BigInteger.ZERO);
                }
            } else {
                firstKmPrice = new BigDecimal(BigInteger.ZERO);
            }
            BigDecimal minimumPrice;
            if ((etMinimumPrice.getText() != null) && (!etMinimumPrice.getText().toString().equals(""))) {
                try {
                    minimumPrice = new BigDecimal(etMinimumPrice.getText().toString().replace(',', '.')).multiply(new BigDecimal(100));
                } catch (Exception e) {
                    minimumPrice = new BigDecimal(BigInteger.ZERO);
                }
            } else {
                minimumPrice = new BigDecimal(BigInteger.ZERO);
            }
            // Saving tariff to database.
            Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
            // Only prices and name are written here. The weekday flags, weekday times and the two
            // enable switches were already stored when they changed.
            ContentValues values = new ContentValues();
            // longValue drops anything beyond hundredths, so an entry of 12.345 becomes 1234.5 and
            // is stored as 1234.
            values.put("Driving", driving.longValue());
            values.put("Waiting", waiting.longValue());
            values.put("Start", start.longValue());
            values.put("FirstKmPrice", firstKmPrice.longValue());
            values.put("MinPrice", minimumPrice.longValue());
            values.put("Name", name);
            // Updates only the row whose Id equals the selected tariff's database id; no row is
            // inserted when none matches.
            Taximeter.database.update("Tariffs", values, "Id = " + tariffId2, null);
            Toast.makeText(TariffsActivity.this, TariffsActivity.this.getResources().getString(R.string.stringMsg037), Toast.LENGTH_LONG).show();
            // Reloads tariffsArray from the table so the in-memory tariff matches what was saved.
            // It reselects the position in tariffId1 and hands over the menu item to be
            // re-enabled.
            new getTariffs(TariffsActivity.this, tariffId1, item).execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks whether the last driving row is still incomplete.
     */
    private boolean checkLastRowDriving() {
        Taximeter.database = ((Taximeter) getApplication()).dbhelper.getWritableDatabase();
        Cursor c = Taximeter.database.rawQuery("SELECT * FROM Driving ORDER BY Id DESC LIMIT 1", null);
        if (c.moveToFirst()) {
            try {
                long dateStart = c.getLong(c.getColumnIndex("StartDate"));
                long dateEnd = c.getLong(c.getColumnIndex("EndDate"));
                if (dateStart > 0 && dateEnd == 0) {
                    c.close();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the two players created in onCreate once the activity is destroyed.
        mpClick.release();
        mpCash_register.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //check if subscription is active
        Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(PurchaserInfo purchaserInfo) {
                // Any active subscription unlocks the premium controls. An empty set, like an
                // error, keeps the locks visible and subscribed false.
                if (!purchaserInfo.getActiveSubscriptions().isEmpty()) {
                    subscribed = true;
                    ivFirstKmLock.setVisibility(View.GONE);
                    ivMinimumPriceLock.setVisibility(View.GONE);
                    ivAutomaticTariffChangeLock.setVisibility(View.GONE);
                } else {
                    subscribed = false;
                    ivFirstKmLock.setVisibility(View.VISIBLE);
                    ivMinimumPriceLock.setVisibility(View.VISIBLE);
                    ivAutomaticTariffChangeLock.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(PurchasesError error) {
                subscribed = false;
                ivFirstKmLock.setVisibility(View.VISIBLE);
                ivMinimumPriceLock.setVisibility(View.VISIBLE);
                ivAutomaticTariffChangeLock.setVisibility(View.VISIBLE);
            }
        });
        // Each resume reloads from the database and selects position 0, so returning to this
        // screen shows the first tariff. No menu item is passed, since nothing was disabled.
        new getTariffs(TariffsActivity.this, 0, null).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Loads every tariff row on a background thread, then on the main thread rebuilds the spinner
     * and binds all form listeners. tariffId is the spinner position to select once loaded, and
     * menuItem, when not null, is the Save item to re-enable at the end. The activity is held
     * through a weak reference, so a pending task does not keep a closed screen alive.
     */
    private static class getTariffs extends AsyncTask<String, Void, String> {
        private final WeakReference<TariffsActivity> weakTariffsActivity;
        int tariffId;
        MenuItem menuItem;
        getTariffs(TariffsActivity activity, int tariffId, MenuItem menuItem) {
            this.weakTariffsActivity = new WeakReference<>(activity);
            this.tariffId = tariffId;
            this.menuItem = menuItem;
        }
        @Override
        protected void onPreExecute() {
        }
        /**
         * Getting tariffs from db.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                // A finishing or collected activity ends the load before tariffsArray is touched,
                // leaving it as it was.
                final TariffsActivity activity = weakTariffsActivity.get();
                if (activity == null || activity.isFinishing()) {
                    return null;
                }
                // Empties the shared list on this background thread. Until the loop below
                // completes, readers of MainActivity.tariffsArray see a partial list.
                MainActivity.tariffsArray.clear();
                Taximeter.database = ((Taximeter) activity.getApplication()).dbhelper.getWritableDatabase();
                Cursor c1 = Taximeter.database.rawQuery("SELECT * FROM Tariffs", null);
                int numberOfRows1 = c1.getCount();
                // moveToFirst is false on an empty table, which leaves tariffsArray empty.
                if (c1.moveToFirst()) {
                    for (int i = 0; i < numberOfRows1; i++) {
                        try {
                            // The loop counter becomes the tariff's position, later returned by
                            // getId. A row whose columns fail to read is logged and skipped while
                            // the counter still advances. Stored hundredths come back as amounts
                            // with two decimals, rounded down: 1234 reads as 12.34 and 0 as 0.00.
                            MainActivity.tariffsArray.add(new Tariffs(i,
                                    c1.getInt(c1.getColumnIndex("Id")),//int id
                                    c1.getString(c1.getColumnIndex("Name")),//String name
                                    BigDecimal.valueOf(c1.getLong(c1.getColumnIndex("Start"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN),//BigDecimal start
                                    BigDecimal.valueOf(c1.getLong(c1.getColumnIndex("Driving"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN),//BigDecimal driving
                                    BigDecimal.valueOf(c1.getLong(c1.getColumnIndex("Waiting"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN),//BigDecimal waiting
                                    c1.getInt(c1.getColumnIndex("Monday")),//int monday
                                    c1.getInt(c1.getColumnIndex("Tuesday")),//int tuesday
                                    c1.getInt(c1.getColumnIndex("Wednesday")),//int wednesday
                                    c1.getInt(c1.getColumnIndex("Thursday")),//int thursday
                                    c1.getInt(c1.getColumnIndex("Friday")),//int friday
                                    c1.getInt(c1.getColumnIndex("Saturday")),//int saturday
                                    c1.getInt(c1.getColumnIndex("Sunday")),//int sunday
                                    c1.getLong(c1.getColumnIndex("TimeMonday")),//long timeMonday
                                    c1.getLong(c1.getColumnIndex("TimeTuesday")),//long timeTuesday
                                    c1.getLong(c1.getColumnIndex("TimeWednesday")),//long timeWednesday
                                    c1.getLong(c1.getColumnIndex("TimeThursday")),//long timeThursday
                                    c1.getLong(c1.getColumnIndex("TimeFriday")),//long timeFriday
                                    c1.getLong(c1.getColumnIndex("TimeSaturday")),//long timeSaturday
                                    c1.getLong(c1.getColumnIndex("TimeSunday")),//long timeSunday
                                    c1.getInt(c1.getColumnIndex("FirstKmEnabled")),//int firstKmEnabled
                                    BigDecimal.valueOf(c1.getLong(c1.getColumnIndex("FirstKmPrice"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN),//BigDecimal firstKmPrice
                                    c1.getInt(c1.getColumnIndex("MinPriceEnabled")),//int minPriceEnabled
                                    BigDecimal.valueOf(c1.getLong(c1.getColumnIndex("MinPrice"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN)//BigDecimal minPrice
                            ));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs after a failed row as well, so one unreadable row does not stall
                        // the loop.
                        c1.moveToNext();
                    }
                }
                c1.close();
                // The result string is the same on success and on failure, and onPostExecute does
                // not read it.
                return "Executed";
            } catch (Exception e) {
                // A failure outside a single row, such as opening the database, is logged here.
                // onPostExecute still runs with whatever tariffsArray holds at that point.
                Log.e("TariffActivity", "getTariffs()", e);
                return "Executed";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // The activity may have closed while the query ran. In that case nothing is rebuilt
            // and the Save item stays disabled.
            final TariffsActivity activity = weakTariffsActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The old adapter was built over this same static list, so clearing it also empties
            // list. list is also cleared directly, which covers the first load, when dataAdapter
            // is still null.
            if (dataAdapter != null) {
                dataAdapter.clear();
            }
            if (list != null) {
                list.clear();
            }
            for (int i = 0; i < MainActivity.tariffsArray.size(); i++) {
                list.add(MainActivity.tariffsArray.get(i).getName());
                Log.e("TrfArr", MainActivity.tariffsArray.get(i).getName());
            }
            // Wraps the refilled list and paints the entry whose position equals activeTariff red
            // and all others black, both in the closed spinner and in the dropdown. With
            // activeTariff 1, the second name is red.
            dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    if (position == activity.activeTariff) {
                        tv.setTextColor(Color.RED);
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                    return view;
                }
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    if (position == activity.activeTariff) {
                        tv.setTextColor(Color.RED);
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                    return view;
                }
            };
            // Dropdown rows use the platform dropdown layout, while the closed spinner uses the
            // simple item layout given to the constructor.
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            activity.spinnerTariffEdit.setAdapter(dataAdapter);
            dataAdapter.notifyDataSetChanged();
            // Runs for every selection, including the one set just below, and fills every form
            // field from the tariff at the selected position.
            activity.spinnerTariffEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    // Amounts show as the BigDecimal text with two decimals, such as 12.30.
                    // Taximeter.taximeterStarted is read at selection time, and the start price
                    // stays editable only while the meter is not running.
                    activity.etTariffStart.setText(String.valueOf(MainActivity.tariffsArray.get(position).getStart()));
                    if (Taximeter.taximeterStarted) {
                        activity.etTariffStart.setEnabled(false);
                        activity.etTariffStart.setTextColor(activity.getResources().getColor(R.color.text_grey));
                    } else {
                        activity.etTariffStart.setEnabled(true);
                        activity.etTariffStart.setTextColor(activity.getResources().getColor(R.color.black));
                    }
                    activity.etTariffDriving.setText(String.valueOf(MainActivity.tariffsArray.get(position).getDriving()));
                    activity.etTariffWaiting.setText(String.valueOf(MainActivity.tariffsArray.get(position).getWaiting()));
                    activity.etTariffName.setText(MainActivity.tariffsArray.get(position).getName());
                    activity.etFirstKm.setText(String.valueOf(MainActivity.tariffsArray.get(position).getFirstKmPrice()));
                    activity.etMinimumPrice.setText(String.valueOf(MainActivity.tariffsArray.get(position).getMinPrice()));
                    // Each weekday time is formatted from its stored millis as HH:mm in the device
                    // time zone.
                    activity.tvTimeMonday.setText(activity.sdf.format(new Date(MainActivity.tariffsArray.get(position).getTimeMonday()).getTime()));
                    activity.tvTimeTuesday.setText(activity.sdf.format(new Date(MainActivity.tariffsArray.get(position).getTimeTuesday()).getTime()));
                    activity.tvTimeWednesday.setText(activity.sdf.format(new Date(MainActivity.tariffsArray.get(position).getTimeWednesday()).getTime()));
                    activity.tvTimeThursday.setText(activity.sdf.format(new Date(MainActivity.tariffsArray.get(position).getTimeThursday()).getTime()));
                    activity.tvTimeFriday.setText(activity.sdf.format(new Date(MainActivity.tariffsArray.get(position).getTimeFriday()).getTime()));
                    activity.tvTimeSaturday.setText(activity.sdf.format(new Date(MainActivity.tariffsArray.get(position).getTimeSaturday()).getTime()));
                    activity.tvTimeSunday.setText(activity.sdf.format(new Date(MainActivity.tariffsArray.get(position).getTimeSunday()).getTime()));
                    // A stored 0 means off and any other number means on. setChecked writes
                    // nothing back, because the saving handlers below are click listeners rather
                    // than checked-change listeners.
                    boolean monday = MainActivity.tariffsArray.get(position).getMonday() != 0;
                    activity.swMonday.setChecked(monday);
                    // A day switch is usable only while the meter is stopped and a subscription
                    // was found. Its time label is then usable only when that day is switched on;
                    // otherwise both stay disabled.
                    if (!Taximeter.taximeterStarted && activity.subscribed) {
                        activity.swMonday.setEnabled(true);
                        activity.tvTimeMonday.setEnabled(activity.swMonday.isChecked());
                    } else {
                        activity.swMonday.setEnabled(false);
                        activity.tvTimeMonday.setEnabled(false);
                    }
                    // The same enable rule as Monday applies to Tuesday, and so on through Sunday.
                    boolean tuesday = MainActivity.tariffsArray.get(position).getTuesday() != 0;
                    activity.swTuesday.setChecked(tuesday);
                    if (!Taximeter.taximeterStarted && activity.subscribed) {
                        activity.swTuesday.setEnabled(true);
                        activity.tvTimeTuesday.setEnabled(activity.swTuesday.isChecked());
                    } else {
                        activity.swTuesday.setEnabled(false);
                        activity.tvTimeTuesday.setEnabled(false);
                    }
                    boolean wednesday = MainActivity.tariffsArray.get(position).getWednesday() != 0;
                    activity.swWednesday.setChecked(wednesday);
                    if (!Taximeter.taximeterStarted && activity.subscribed) {
                        activity.swWednesday.setEnabled(true);
                        activity.tvTimeWednesday.setEnabled(activity.swWednesday.isChecked());
                    } else {
                        activity.swWednesday.setEnabled(false);
                        activity.tvTimeWednesday.setEnabled(false);
                    }
                    boolean thursday = MainActivity.tariffsArray.get(position).getThursday() != 0;
                    activity.swThursday.setChecked(thursday);
                    if (!Taximeter.taximeterStarted && activity.subscribed) {
                        activity.swThursday.setEnabled(true);
                        activity.tvTimeThursday.setEnabled(activity.swThursday.isChecked());
                    } else {
                        activity.swThursday.setEnabled(false);
                        activity.tvTimeThursday.setEnabled(false);
                    }
                    boolean friday = MainActivity.tariffsArray.get(position).getFriday() != 0;
                    activity.swFriday.setChecked(friday);
                    if (!Taximeter.taximeterStarted && activity.subscribed) {
                        activity.swFriday.setEnabled(true);
                        activity.tvTimeFriday.setEnabled(activity.swFriday.isChecked());
                    } else {
                        activity.swFriday.setEnabled(false);
                        activity.tvTimeFriday.setEnabled(false);
                    }
                    boolean saturday = MainActivity.tariffsArray.get(position).getSaturday() != 0;
                    activity.swSaturday.setChecked(saturday);
                    if (!Taximeter.taximeterStarted && activity.subscribed) {
                        activity.swSaturday.setEnabled(true);
                        activity.tvTimeSaturday.setEnabled(activity.swSaturday.isChecked());
                    } else {
                        activity.swSaturday.setEnabled(false);
                        activity.tvTimeSaturday.setEnabled(false);
                    }
                    boolean sunday = MainActivity.tariffsArray.get(position).getSunday() != 0;
                    activity.swSunday.setChecked(sunday);
                    if (!Taximeter.taximeterStarted && activity.subscribed) {
                        activity.swSunday.setEnabled(true);
                        activity.tvTimeSunday.setEnabled(activity.swSunday.isChecked());
                    } else {
                        activity.swSunday.setEnabled(false);
                        activity.tvTimeSunday.setEnabled(false);
                    }
                    // The first-distance price field follows its switch under the same meter and
                    // subscription rule. Its text colour then follows its enabled state: black
                    // when editable, grey otherwise.
                    boolean firstKm = MainActivity.tariffsArray.get(position).getFirstKmEnabled() != 0;
                    activity.swFirstKm.setChecked(firstKm);
                    if (!Taximeter.taximeterStarted && activity.subscribed) {
                        activity.swFirstKm.setEnabled(true);
                        activity.etFirstKm.setEnabled(activity.swFirstKm.isChecked());
                    } else {
                        activity.swFirstKm.setEnabled(false);
                        activity.etFirstKm.setEnabled(false);
                    }
                    if (activity.etFirstKm.isEnabled()) {
                        activity.etFirstKm.setTextColor(activity.getResources().getColor(R.color.black));
                    } else {
                        activity.etFirstKm.setTextColor(activity.getResources().getColor(R.color.text_grey));
                    }
                    // Minimum price uses the same enable and colour rule as the first-distance
                    // price.
                    boolean minPrice = MainActivity.tariffsArray.get(position).getMinPriceEnabled() != 0;
                    activity.swMinimumPrice.setChecked(minPrice);
                    if (!Taximeter.taximeterStarted && activity.subscribed) {
                        activity.swMinimumPrice.setEnabled(true);
                        activity.etMinimumPrice.setEnabled(activity.swMinimumPrice.isChecked());
                    } else {
                        activity.swMinimumPrice.setEnabled(false);
                        activity.etMinimumPrice.setEnabled(false);
                    }
                    if (activity.etMinimumPrice.isEnabled()) {
                        activity.etMinimumPrice.setTextColor(activity.getResources().getColor(R.color.black));
                    } else {
                        activity.etMinimumPrice.setTextColor(activity.getResources().getColor(R.color.text_grey));
                    }
                }
                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            });
            // Selecting the passed position leads the spinner to call onItemSelected, which fills
            // the form. getSelectedItemPosition reports that position straight away, so the lines
            // below read the same tariff.
            activity.spinnerTariffEdit.setSelection(tariffId);
            // Switch states are set here directly, before any click listener is attached, so no
            // database write results from them.
            boolean monday = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getMonday() != 0;
            activity.swMonday.setChecked(monday);
            // A tap stores the new Monday flag at once as 1 or 0, both in the database row and in
            // the in-memory tariff, without waiting for Save. It also enables the Monday time
            // label only when the flag is on.
            activity.swMonday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Position and database Id are read at tap time, so the write goes to
                    // whichever tariff is selected then, not the one selected when the listener
                    // was attached.
                    int tariffId2 = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                    activity.tvTimeMonday.setEnabled(activity.swMonday.isChecked());
                    int active = activity.swMonday.isChecked() ? 1 : 0;
                    Taximeter.database = ((Taximeter) activity.getApplication()).dbhelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("Monday", active);
                    Taximeter.database.update("Tariffs", values, "Id = " + tariffId2, null);
                    MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).setMonday(active);
                }
            });
            boolean tuesday = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getTuesday() != 0;
            activity.swTuesday.setChecked(tuesday);
            // Same immediate save as Monday, using the Tuesday column and the Tuesday time label.
            activity.swTuesday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tariffId2 = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                    activity.tvTimeTuesday.setEnabled(activity.swTuesday.isChecked());
                    int active = activity.swTuesday.isChecked() ? 1 : 0;
                    Taximeter.database = ((Taximeter) activity.getApplication()).dbhelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("Tuesday", active);
                    Taximeter.database.update("Tariffs", values, "Id = " + tariffId2, null);
                    MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).setTuesday(active);
                }
            });
            boolean wednesday = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getWednesday() != 0;
            activity.swWednesday.setChecked(wednesday);
            // Same immediate save as Monday, using the Wednesday column and the Wednesday time
            // label.
            activity.swWednesday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tariffId2 = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                    activity.tvTimeWednesday.setEnabled(activity.swWednesday.isChecked());
                    int active = activity.swWednesday.isChecked() ? 1 : 0;
                    Taximeter.database = ((Taximeter) activity.getApplication()).dbhelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("Wednesday", active);
                    Taximeter.database.update("Tariffs", values, "Id = " + tariffId2, null);
                    MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).setWednesday(active);
                }
            });
            boolean thursday = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getThursday() != 0;
            activity.swThursday.setChecked(thursday);
            // Same immediate save as Monday, using the Thursday column and the Thursday time
            // label.
            activity.swThursday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tariffId2 = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                    activity.tvTimeThursday.setEnabled(activity.swThursday.isChecked());
                    int active = activity.swThursday.isChecked() ? 1 : 0;
                    Taximeter.database = ((Taximeter) activity.getApplication()).dbhelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("Thursday", active);
                    Taximeter.database.update("Tariffs", values, "Id = " + tariffId2, null);
                    MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).setThursday(active);
                }
            });
            boolean friday = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getFriday() != 0;
            activity.swFriday.setChecked(friday);
            // Same immediate save as Monday, using the Friday column and the Friday time label.
            activity.swFriday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tariffId2 = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                    activity.tvTimeFriday.setEnabled(activity.swFriday.isChecked());
                    int active = activity.swFriday.isChecked() ? 1 : 0;
                    Taximeter.database = ((Taximeter) activity.getApplication()).dbhelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("Friday", active);
                    Taximeter.database.update("Tariffs", values, "Id = " + tariffId2, null);
                    MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).setFriday(active);
                }
            });
            boolean saturday = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getSaturday() != 0;
            activity.swSaturday.setChecked(saturday);
            // Same immediate save as Monday, using the Saturday column and the Saturday time
            // label.
            activity.swSaturday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tariffId2 = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                    activity.tvTimeSaturday.setEnabled(activity.swSaturday.isChecked());
                    int active = activity.swSaturday.isChecked() ? 1 : 0;
                    Taximeter.database = ((Taximeter) activity.getApplication()).dbhelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("Saturday", active);
                    Taximeter.database.update("Tariffs", values, "Id = " + tariffId2, null);
                    MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).setSaturday(active);
                }
            });
            boolean sunday = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getSunday() != 0;
            activity.swSunday.setChecked(sunday);
            // Same immediate save as Monday, using the Sunday column and the Sunday time label.
            activity.swSunday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tariffId2 = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                    activity.tvTimeSunday.setEnabled(activity.swSunday.isChecked());
                    int active = activity.swSunday.isChecked() ? 1 : 0;
                    Taximeter.database = ((Taximeter) activity.getApplication()).dbhelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("Sunday", active);
                    Taximeter.database.update("Tariffs", values, "Id = " + tariffId2, null);
                    MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).setSunday(active);
                }
            });
            boolean firstKm = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getFirstKmEnabled() != 0;
            activity.swFirstKm.setChecked(firstKm);
            // Besides saving the flag at once, a tap makes the price field's enabled state and
            // text colour follow the switch, matching what onItemSelected sets.
            activity.swFirstKm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tariffId2 = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                    activity.etFirstKm.setEnabled(activity.swFirstKm.isChecked());
                    int active = activity.swFirstKm.isChecked()?1:0;
                    Taximeter.database = ((Taximeter) activity.getApplication()).dbhelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("FirstKmEnabled", active);
                    Taximeter.database.update("Tariffs", values, "Id = " + tariffId2, null);
                    MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).setFirstKmEnabled(active);
                    if (activity.etFirstKm.isEnabled()) {
                        activity.etFirstKm.setTextColor(activity.getResources().getColor(R.color.black));
                    } else {
                        activity.etFirstKm.setTextColor(activity.getResources().getColor(R.color.text_grey));
                    }
                }
            });
            boolean minPrice = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getMinPriceEnabled() != 0;
            activity.swMinimumPrice.setChecked(minPrice);
            // Same immediate save and field colouring as the first-distance switch, using the
            // MinPriceEnabled column and the minimum-price field.
            activity.swMinimumPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tariffId2 = MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).getDbId();
                    activity.etMinimumPrice.setEnabled(activity.swMinimumPrice.isChecked());
                    int active = activity.swMinimumPrice.isChecked()?1:0;
                    Taximeter.database = ((Taximeter) activity.getApplication()).dbhelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("MinPriceEnabled", active);
                    Taximeter.database.update("Tariffs", values, "Id = " + tariffId2, null);
                    MainActivity.tariffsArray.get(activity.spinnerTariffEdit.getSelectedItemPosition()).setMinPriceEnabled(active);
                    if (activity.etMinimumPrice.isEnabled()) {
                        activity.etMinimumPrice.setTextColor(activity.getResources().getColor(R.color.black));
                    } else {
                        activity.etMinimumPrice.setTextColor(activity.getResources().getColor(R.color.text_grey));
                    }
                }
            });
            // Set only when the load came from Save, whose item was disabled there; the load from
            // onResume passes null.
            if (menuItem != null) {
                menuItem.setEnabled(true);
            }
        }
        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
