package com.eltevex.taximeter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity holding the taximeter screen. The static fields below are shared with the nested task
 * classes, which read them directly rather than through an instance, and with timer threads.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback,Runnable {

    public static ArrayList<Tariffs> tariffsArray;
    public static Tariffs activeTariff;
    TextView tvTariffChange;
    private FirebaseAnalytics firebaseAnalytics;

    public static boolean subscribed = false, auto_tariff_change;
    public static int activeTariffId, refreshTime;
    public static boolean isTariffChangeAutomatic;
    public static boolean readDb;

    public static String currency;
    public static SimpleDateFormat sdf;

    private Timer timer;

    private ProgressBar progressbar_main;

    public enum TypeOfMoney {CASH, CREDITCARD}

    boolean reDrawRouteLine;

    @SuppressLint("StaticFieldLeak")
    private static class refreshData extends AsyncTask<String, Void, String> {
        private final WeakReference<MainActivity> mainActivityWeakReference;

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(String s) {

            MainActivity mainActivity = mainActivityWeakReference.get();
            if (mainActivity == null || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                // do nothing
            } else {

                if (activeTariff != null && activeTariff.getName() != null && !activeTariff.getName().equals("")) {
                    mainActivity.tvTariffChange.setText(activeTariff.getName());
                } else {
                    // With no named active tariff, the fallback string resource is shown with
                    // every ", " removed.
                    mainActivity.tvTariffChange.setText(mainActivity.getString(R.string.stringMsg026).replace(", ", ""));
                }

                LinearLayout llProgressBar = (LinearLayout) mainActivity.findViewById(R.id.llProgressBar);
                llProgressBar.setVisibility(View.INVISIBLE);
                llProgressBar.bringToFront();
                TextView tvProgressBar = (TextView) mainActivity.findViewById(R.id.tvProgressBar);
                tvProgressBar.setText(mainActivity.getResources().getString(R.string.stringMsg035));
                TextView tvProgress = (TextView) mainActivity.findViewById(R.id.tvProgress);
                tvProgress.setText("");
                tvProgress.setVisibility(View.GONE);
                int colorOfIcons = ContextCompat.getColor(mainActivity, R.color.white);
                mainActivity.progressbar_main.getIndeterminateDrawable().setColorFilter(colorOfIcons, PorterDuff.Mode.SRC_IN);
                DrawableCompat.setTint(mainActivity.progressbar_main.getIndeterminateDrawable(),
                        ContextCompat.getColor(mainActivity, R.color.white));
                mainActivity.progressbar_main.setBackgroundColor(R.drawable.progress_circles_blue);
                mainActivity.progressbar_main.setVisibility(View.GONE);
                // Gives touch input back to the window; FinishDriving.onPreExecute blocks it with
                // FLAG_NOT_TOUCHABLE while its overlay is up.
                mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                readDb = false;
                // The refresh timer is only restarted while a ride is running. reDrawRouteLine is
                // set first so the next tick redraws the route.
                if(Taximeter.taximeterStarted) {
                    mainActivity.reDrawRouteLine = true;
                    mainActivity.createTimer(0, refreshTime);
                }
            }
        }

        public refreshData(MainActivity context) {
            mainActivityWeakReference = new WeakReference<>(context);
        }

        /**
         * Because T is erased, the cast does nothing at runtime, so any Throwable, checked ones
         * included, is thrown without a throws clause. The RuntimeException return type lets a
         * caller write "throw rethrow$(e)" so the compiler sees the branch end.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Timer task that switches the active tariff, but only when both subscribed and
         * auto_tariff_change are true. run() executes on the Timer thread, so all view work is
         * posted with runOnUiThread.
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
                        // tariffId is a position in tariffsArray, not a tariff id; the stored and
                        // exposed id comes from getId(). An index outside the list throws on the
                        // Timer thread, and an uncaught exception there ends that Timer.
                        activeTariff = tariffsArray.get(tariffId);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
                        editor.putBoolean("is_tariff_change_automatic", isTariffChangeAutomatic);
                        editor.putInt("active_tariff_id", activeTariff.getId());
                        // apply() writes the preferences asynchronously. The in-memory statics are
                        // already updated, so readers in this process see the new tariff at once.
                        editor.apply();
                        activeTariffId = activeTariff.getId();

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

    @SuppressLint("StaticFieldLeak")
    private static class FinishDriving extends AsyncTask<String, Void, StatusValue> {
        private final WeakReference<MainActivity> mainActivityWeakReference;
        /**
         * The same cut-off time goes to both the final calculation and addDriving, so the saved
         * ride matches the calculated price.
         */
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
                LinearLayout llProgressBar = (LinearLayout) mainActivity.findViewById(R.id.llProgressBar);
                llProgressBar.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.transparent));
                llProgressBar.setVisibility(View.VISIBLE);
                llProgressBar.bringToFront();
                TextView tvProgressBar = (TextView) mainActivity.findViewById(R.id.tvProgressBar);
                tvProgressBar.setText(mainActivity.getResources().getString(R.string.stringMsg035));
                tvProgressBar.setVisibility(View.GONE);
                TextView tvProgress = (TextView) mainActivity.findViewById(R.id.tvProgress);
                tvProgress.setText("");
                tvProgress.setVisibility(View.GONE);
                int colorOfIcons = ContextCompat.getColor(mainActivity, R.color.white);
                mainActivity.progressbar_main.getIndeterminateDrawable().setColorFilter(colorOfIcons, PorterDuff.Mode.SRC_IN);
                DrawableCompat.setTint(mainActivity.progressbar_main.getIndeterminateDrawable(),
                        ContextCompat.getColor(mainActivity, R.color.white));
                mainActivity.progressbar_main.setBackgroundResource(R.drawable.progress_circles_blue);
                mainActivity.progressbar_main.setVisibility(View.VISIBLE);
                // Blocks all touches until onPostExecute clears the flag, so the ride cannot be
                // changed while it is being finished.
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
            return mainActivity.calculateValuesFromDbFinish(lastTimeCalculatedValue);
        }

        @Override
        protected void onPostExecute(StatusValue result) {

            MainActivity mainActivity = mainActivityWeakReference.get();
            if (mainActivity == null || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                // do nothing
            } else {
                LinearLayout llProgressBar = (LinearLayout) mainActivity.findViewById(R.id.llProgressBar);
                llProgressBar.setVisibility(View.INVISIBLE);
                llProgressBar.bringToFront();
                TextView tvProgressBar = (TextView) mainActivity.findViewById(R.id.tvProgressBar);
                tvProgressBar.setText(mainActivity.getResources().getString(R.string.stringMsg035));
                TextView tvProgress = (TextView) mainActivity.findViewById(R.id.tvProgress);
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
                // The dialog cannot be dismissed by back or an outside tap; it closes only through
                // the Yes or No button.
                alert.setCancelable(false);
                alert.setCanceledOnTouchOutside(false);
                final RadioButton rbCash = (RadioButton) alert.findViewById(R.id.rbCash);
                rbCash.setChecked(true);
                final RadioButton rbCreditCard = (RadioButton) alert.findViewById(R.id.rbCreditCard);
                ImageView ivLockPrint = (ImageView) alert.findViewById(R.id.ivLockPrint);
                final Switch swPrintBill = (Switch) alert.findViewById(R.id.swPrintBill);
                // Printing is offered only to subscribers. For others the switch is disabled and
                // the lock icon is shown.
                if (subscribed) {
                    ivLockPrint.setVisibility(View.INVISIBLE);
                    swPrintBill.setEnabled(true);
                    // Starts from the last saved choice, with false if none was saved.
                    swPrintBill.setChecked(pref.getBoolean("print_bill", false));
                    swPrintBill.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each toggle is saved immediately, so the choice is remembered even
                            // if the ride is not confirmed.
                            editor.putBoolean("print_bill", swPrintBill.isChecked());
                            editor.apply();
                        }
                    });
                } else {
                    ivLockPrint.setVisibility(View.VISIBLE);
                    swPrintBill.setEnabled(false);
                }
                // For example, currency "EUR" and a price of 12.5 display as "EUR 12.5".
                String priceText = currency + " " + result.getPrice();
                ((TextView) alert.findViewById(R.id.tvPrice)).setText(priceText);

                ((Button) alert.findViewById(R.id.btnDlgYes))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The ride is marked stopped before the timer is cancelled, so any
                                // task still reading the flag treats the taximeter as idle.
                                // cancel() stops further runs, and purge() drops the cancelled
                                // tasks from the queue.
                                Taximeter.taximeterStarted = false;

                                if (mainActivity.timer != null) {
                                    mainActivity.timer.cancel();
                                    mainActivity.timer.purge();
                                    mainActivity.timer = null;
                                }

                                // A switch left on from an earlier subscription is ignored unless
                                // subscribed is true now.
                                boolean printStatus = false;
                                if (subscribed) {
                                    printStatus = swPrintBill.isChecked();
                                }

                                // The payment type is passed as its enum ordinal, CASH 0 and
                                // CREDITCARD 1. Reordering TypeOfMoney changes the stored values.
                                // If neither button is checked, the ride is saved as cash.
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
                ((Button) alert.findViewById(R.id.btnDlgNo))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancelling leaves taximeterStarted and the timer as they were,
                                // so the ride keeps running.
                                alert.dismiss();
                            }
                        });
                alert.show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {}
    }

    /**
     * Timer task that changes the tariff automatically. Unlike the nested static variant, it does
     * not check subscribed or auto_tariff_change; it depends only on the taximeter being idle. The
     * index rule for tariffId is the same as above.
     */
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
                        // firebaseAnalytics may not be set yet when the timer fires, so the event
                        // is skipped rather than dereferencing null.
                        if (firebaseAnalytics != null) {
                            firebaseAnalytics.logEvent("a_Tariff_auto_changed", params);
                        }

                    }
                });
            }
        }
    }
}
