package com.eltevex.taximeter;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, Runnable {

    public static Tariffs activeTariff;
    public static ArrayList<Tariffs> tariffsArray;
    public static ArrayList<Route> route;
    public static Extras extras;
    public static int activeTariffId = 0;
    public static boolean subscribed = false;
    public static boolean isTariffChangeAutomatic;
    public static boolean auto_tariff_change = false;
    boolean googleMapisReady = false;

    private Timer timer;
    /**
     * This is static so it outlives a single activity instance. A refresh started from a new
     * instance still cancels the tasks scheduled by an earlier one.
     */
    private static Timer timerTariffChange;

    /**
     * This is a static nested class with only a weak reference, so a pending task does not keep a
     * finished activity alive. It reloads tariffs and extras from the database, rebuilds the
     * automatic tariff timer, then waits for the map.
     */
    private static class refreshData extends AsyncTask<String, Void, String> {

        private final WeakReference<MainActivity> mainActivityWeakReference;

        refreshData(MainActivity activity) {
            mainActivityWeakReference = new WeakReference<MainActivity>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(String... strings) {
            try {
                // This local strong reference keeps the activity alive until the method returns,
                // including during the map wait.
                MainActivity activity = mainActivityWeakReference.get();
                // Returning null skips all loading, and the static fields keep their previous
                // contents.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return null;
                }

                try {
                    // route is replaced by a new empty list rather than cleared, so anyone holding
                    // the old list keeps its points.
                    route = new ArrayList<>();

                    ArrayList<Tariffs> tariffs = MainActivity.tariffsArray;
                    // The shared list is cleared and refilled in place, so every holder of
                    // tariffsArray sees the new rows. tariffsArray must be non-null before this
                    // task runs.
                    tariffs.clear();
                    Cursor tarifsCursor = Taximeter.database.rawQuery("SELECT * FROM Tariffs", null);
                    int rows = tarifsCursor.getCount();
                    if (tarifsCursor.moveToFirst())
                        for (int row = 0; row < rows; row++) {

                            try {
                                // The first argument is the cursor row number. A row whose
                                // constructor throws is logged and skipped, so after a skip, later
                                // tariffs keep their row number while sitting one position earlier
                                // in the list. Money columns hold whole cents and are divided by
                                // 100 at scale 2. That division is exact, so RoundingMode.DOWN
                                // never drops anything: 1250 becomes 12.50 and 5 becomes 0.05.
                                tariffs.add(
                                        new Tariffs(
                                                row,
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Id")),
                                                tarifsCursor.getString(tarifsCursor.getColumnIndex("Name")),
                                                new BigDecimal(tarifsCursor.getLong(tarifsCursor.getColumnIndex("Start"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN),
                                                new BigDecimal(tarifsCursor.getLong(tarifsCursor.getColumnIndex("Driving"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN),
                                                new BigDecimal(tarifsCursor.getLong(tarifsCursor.getColumnIndex("Waiting"))).divide(new BigDecimal(100), 2, RoundingMode.DOWN),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Monday")),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Tuesday")),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Wednesday")),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Thursday")),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Friday")),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Saturday")),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("Sunday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeMonday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeTuesday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeWednesday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeThursday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeFriday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeSaturday")),
                                                tarifsCursor.getLong(tarifsCursor.getColumnIndex("TimeSunday")),

                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("FirstKmEnabled")),
                                                BigDecimal.valueOf(tarifsCursor.getLong(tarifsCursor.getColumnIndex("FirstKmPrice"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN),
                                                tarifsCursor.getInt(tarifsCursor.getColumnIndex("MinPriceEnabled")),
                                                BigDecimal.valueOf(tarifsCursor.getLong(tarifsCursor.getColumnIndex("MinPrice"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN)
                                        )
                                );


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Advancing sits outside the try, so a failed row does not stall the
                            // loop on the same row.
                            tarifsCursor.moveToNext();
                        }
                    tarifsCursor.close();
                    // activeTariffId is a position in tariffs, not a database Id, and 0 picks the
                    // first loaded row. An index past the end throws, and the outer catch logs it.
                    // In that case extras and the tariff schedule are not rebuilt in this run.
                    activeTariff = tariffs.get(activeTariffId);

                    // The previous timer is cancelled first so switches scheduled by an earlier
                    // refresh do not fire alongside the new ones. A cancelled Timer cannot take
                    // new tasks, so a fresh one is created below.
                    if (timerTariffChange != null) {
                        timerTariffChange.cancel();
                        timerTariffChange.purge();
                        timerTariffChange = null;
                    }

                    Cursor extra = Taximeter.database.rawQuery("SELECT * FROM Extras", null);
                    // Only the first Extras row is read. If reading it throws, extras keeps its
                    // previous value.
                    if (extra.moveToFirst()) {
                        try {
                            int NO1 = extra.getInt(extra.getColumnIndex("NoExtras1"));
                            String str1 = extra.getString(extra.getColumnIndex("NameExtras1"));
                            int Ext1PrStr = extra.getInt(extra.getColumnIndex("Extras1Price"));
                            // Extras prices are whole cents too and convert the same way as tariff
                            // prices.
                            BigDecimal price1 = new BigDecimal(Ext1PrStr).divide(new BigDecimal(100), 2, RoundingMode.DOWN);

                            int NO2 = extra.getInt(extra.getColumnIndex("NoExtras2"));
                            String str2 = extra.getString(extra.getColumnIndex("NameExtras2"));
                            int Ext2PrStr = extra.getInt(extra.getColumnIndex("Extras2Price"));
                            BigDecimal price2 = new BigDecimal(Ext2PrStr).divide(new BigDecimal(100), 2, RoundingMode.DOWN);

                            int NO3 = extra.getInt(extra.getColumnIndex("NoExtras3"));
                            String str3 = extra.getString(extra.getColumnIndex("NameExtras3"));
                            int Ext3PrStr = extra.getInt(extra.getColumnIndex("Extras3Price"));
                            BigDecimal price3 = new BigDecimal(Ext3PrStr).divide(new BigDecimal(100), 2, RoundingMode.DOWN);

                            int NO4 = extra.getInt(extra.getColumnIndex("NoExtras4"));
                            String str4 = extra.getString(extra.getColumnIndex("NameExtras4"));
                            int Ext4PrStr = extra.getInt(extra.getColumnIndex("Extras4Price"));
                            BigDecimal price4 = new BigDecimal(Ext4PrStr).divide(new BigDecimal(100), 2, RoundingMode.DOWN);


                            extras = new Extras(NO1, str1, price1, NO2, str2, price2, NO3, str3, price3, NO4, str4, price4);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tarifsCursor.moveToNext();

                    }
                    extra.close();
//Automatic tariff change
                    Calendar now = Calendar.getInstance();
                    int year = now.get(Calendar.YEAR);
                    int month = now.get(Calendar.MONTH);
                    int day = now.get(Calendar.DAY_OF_YEAR);
                    int hour = now.get(Calendar.HOUR_OF_DAY);
                    int minute = now.get(Calendar.MINUTE);
                    ArrayList<Calendar> daysOfWeek = new ArrayList<>();

                    // This builds today plus the next six days, each keeping the current time of
                    // day. Together they cover every weekday exactly once, and index 0 is today.
                    for (int i = 0; i < 7; i++) {
                        Calendar weekDay = Calendar.getInstance();
                        weekDay.add(Calendar.DAY_OF_MONTH, i);
                        daysOfWeek.add(weekDay);
                    }

                    ArrayList<Tariffs> closest = new ArrayList<>();
                    // The new timer is only created when the loading steps above succeed.
                    timerTariffChange = new Timer();
                    for (int i = 0; i < tariffs.size(); i++) {

                        if (MainActivity.tariffsArray.get(i).getMonday() == 1 && MainActivity.tariffsArray.get(i).getTimeMonday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            // Only the hour and minute of the stored millis are used, read in the
                            // device's default time zone. Its date is ignored.
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeMonday());
                            // daysOfWeek holds each weekday exactly once, so this matches a single
                            // date within the next seven days.
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    // Only a slot dated today that starts at or before the current
                                    // hour and minute counts as already begun. Example: at 14:30,
                                    // a 14:30 slot counts and a 14:31 slot does not. Later slots
                                    // today and slots on the other six days are in the future and
                                    // are only scheduled.
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                // dateTime keeps today's already-passed start for
                                                // the sort below, while the task uses the same time
                                                // a week later. Timer.schedule runs a task at once
                                                // when its Date is in the past, so without this
                                                // shift the switch would fire immediately. Example:
                                                // a Monday 08:00 slot seen on Monday at 09:15 is
                                                // scheduled for next Monday at 08:00.
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    // One task is scheduled per enabled weekday of each tariff,
                                    // each within the next seven days. All of them go on the one
                                    // timerTariffChange, so cancelling it drops them all.
                                    if (subscribed && auto_tariff_change) {
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }
                        }
                        // Tuesday through Sunday repeat the Monday steps, each with its own day
                        // flag, stored time and Calendar weekday constant.
                        if (MainActivity.tariffsArray.get(i).getTuesday() == 1 && MainActivity.tariffsArray.get(i).getTimeTuesday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeTuesday());
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    if (subscribed && auto_tariff_change) {
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }
                        }
                        if (MainActivity.tariffsArray.get(i).getWednesday() == 1 && MainActivity.tariffsArray.get(i).getTimeWednesday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeWednesday());
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    if (subscribed && auto_tariff_change) {
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }
                        }
                        if (MainActivity.tariffsArray.get(i).getThursday() == 1 && MainActivity.tariffsArray.get(i).getTimeThursday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeThursday());
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    if (subscribed && auto_tariff_change) {
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }
                        }
                        if (MainActivity.tariffsArray.get(i).getFriday() == 1 && MainActivity.tariffsArray.get(i).getTimeFriday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeFriday());
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    if (subscribed && auto_tariff_change) {
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }
                        }
                        if (MainActivity.tariffsArray.get(i).getSaturday() == 1 && MainActivity.tariffsArray.get(i).getTimeSaturday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeSaturday());
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    if (subscribed && auto_tariff_change) {
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }

                        }

                        if (MainActivity.tariffsArray.get(i).getSunday() == 1 && MainActivity.tariffsArray.get(i).getTimeSunday() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(MainActivity.tariffsArray.get(i).getTimeSunday());
                            for (int j = 0; j < daysOfWeek.size(); j++) {
                                if (daysOfWeek.get(j).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(daysOfWeek.get(j).getTime());
                                    calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                    calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                    calendar1.set(Calendar.SECOND, 0);
                                    if (calendar1.get(Calendar.DAY_OF_YEAR) == day && calendar1.get(Calendar.HOUR_OF_DAY) <= hour) {
                                        if (calendar1.get(Calendar.HOUR_OF_DAY) == hour) {
                                            if (calendar1.get(Calendar.MINUTE) <= minute) {
                                                MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                                closest.add(tariffs.get(i));
                                            }
                                        } else {
                                            MainActivity.tariffsArray.get(i).setDateTime(calendar1.getTimeInMillis());
                                            calendar1.add(Calendar.DAY_OF_MONTH, 7);
                                            closest.add(tariffs.get(i));
                                        }
                                    }
                                    if (subscribed && auto_tariff_change) {
                                        timerTariffChange.schedule(new changeTariff(tariffs.get(i).getId(), true, activity), calendar1.getTime());
                                    }
                                }
                            }
                        }
                    }
                    // closest only holds tariffs whose slot began earlier today. When none has, no
                    // switch is made now, even if a tariff started on an earlier day.
                    if (isTariffChangeAutomatic && !closest.isEmpty()) {
                        // Sorted by today's start time, ascending, the last entry is the tariff
                        // that began most recently, so it is the one due now.
                        Collections.sort(closest, (o1, o2) -> Long.compare(o1.getDateTime(), o2.getDateTime()));
                        // This compares database Ids, not list positions.
                        if (activeTariff.getId() != closest.get(closest.size() - 1).getId()) {
                            Date date = new Date();
                            date.setTime(closest.get(closest.size() - 1).getDateTime());
                            if (subscribed && auto_tariff_change) {
                                // The date is at or before now, so Timer runs this task at once.
                                // It is skipped when that tariff is already active.
                                timerTariffChange.schedule(new changeTariff(closest.get(closest.size() - 1).getId(), false, activity), date);
                            }
                        }
                    }


                } catch (Exception e) {
                    // Errors from loading or scheduling are only logged. The method still waits
                    // for the map and returns "Executed".
                    Log.e("Tab1", "refreshData Exception:" + e.getMessage(), e);
                } finally {
                    Log.e("Tab1", "refreshData finally");
                }

                // Wait up to about three seconds for the map to become ready
                int i = 0;

                // This polls every 100 ms and stops once i reaches 31, so the wait is at most
                // about 3.1 s. The result is the same whether or not the map became ready. An
                // interrupt is only printed and the wait goes on.
                while (!activity.googleMapisReady) {
                    i++;
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (i >30){break;}
                }

                return "Executed";
            } catch (Throwable thrown) {
                throw rethrow$(thrown);
            }
        }

    }

}
