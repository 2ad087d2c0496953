/*
 * Robolectric tests of how tariffs are chosen, edited and scheduled, how the extras screen loads
 * and saves, and which controls are locked when unpaid or during a ride. Prices are kept in
 * hundredths in the Tariffs and Extras tables and shown with two decimals, so a stored 300 reads
 * "3.00". Table row Id n is "Tariff n" and spinner position n - 1, which is also the value kept
 * under "active_tariff_id": row Id 3 gives position and preference 2. Schedule tests write
 * straight into the table through scheduleToday and install a paid store when they need one. Then
 * scheduled() resumes the main screen and settles.
 */
package com.eltevex.taximeter;

import static com.eltevex.taximeter.Ride.LAT;
import static com.eltevex.taximeter.Ride.LNG;
import static com.eltevex.taximeter.Ride.fix;
import static com.eltevex.taximeter.Ride.tap;
import static com.eltevex.taximeter.Ride.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.revenuecat.purchases.PaidPurchases;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TariffsTest {

    /** Enables a tariff on today's weekday at the given time of day, with the automatic change on. */
    private static void scheduleToday(int tariffId, Calendar at) {
        Host.prepare();
        Host.prefs().edit().putBoolean("auto_tariff_change", true).commit();
        // The US long weekday name, e.g. "Monday", names the day's switch column and, with "Time"
        // before it, its start column TimeMonday, so one statement turns the tariff on for today's
        // weekday and stores its start.
        String day = at.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
        // The start is stored as the full epoch milliseconds of at, date included, not only the
        // time of day.
        Taximeter.database.execSQL("UPDATE Tariffs SET " + day + " = 1, Time" + day + " = ? WHERE Id = ?",
                new Object[]{at.getTimeInMillis(), tariffId});
    }

    /** The main screen after the resume on which the schedule is made, once the subscription is known. */
    private static MainActivity scheduled() {
        ActivityController<MainActivity> controller = Host.startMain();
        controller.pause().resume();
        // PaidPurchases delivers the purchaser info through post, so settling after the resume
        // lets that answer arrive before the caller reads the active tariff.
        Host.settle();
        return controller.get();
    }

    @Test
    public void theTariffDialogMakesAnotherTariffActiveForTheNextRide() {
        Ride.metric();
        Host.prepare();
        // Row Id 2 becomes Tariff 2 with prices in hundredths: start 3.00, driving 2.00, waiting
        // 1.00, and a first km of 4.00 that is switched on.
        Taximeter.database.execSQL("UPDATE Tariffs SET Start = 300, Driving = 200, Waiting = 100, FirstKmEnabled = 1, FirstKmPrice = 400 WHERE Id = 2");
        MainActivity activity = Host.startMain().get();

        tap(activity, R.id.tvTariff);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.spinnerTariffChoose);
        // There is one entry per tariff row, six in all, and the dialog opens on the active Tariff
        // 1, whose first-km icon is tinted grey.
        assertEquals(6, spinner.getCount());
        assertEquals("1.56", text(dialog.findViewById(R.id.tvTariffDriving)));
        ImageView firstKm = dialog.findViewById(R.id.ivFirstKmEnabled);
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.grey), PorterDuff.Mode.SRC_IN), firstKm.getColorFilter());

        // Position 1 is row Id 2, so its hundredths show as 2.00, 1.00, 3.00 and 4.00, and its
        // first-km icon becomes the check drawable.
        spinner.setSelection(1);
        Host.settle();
        assertEquals("2.00", text(dialog.findViewById(R.id.tvTariffDriving)));
        assertEquals("1.00", text(dialog.findViewById(R.id.tvTariffWaiting)));
        assertEquals("3.00", text(dialog.findViewById(R.id.tvTariffStart)));
        assertEquals("4.00", text(dialog.findViewById(R.id.tvFirstKmValue)));
        assertEquals(R.drawable.ic_baseline_check_circle_24, shadowOf(firstKm.getDrawable()).getCreatedFromResId());
        Ride.confirm();

        assertEquals("Tariff 2", MainActivity.activeTariff.getName());
        assertEquals("Tariff 2", text(activity.findViewById(R.id.tvTariff)));
        // The preference keeps the zero-based position, 1 for Tariff 2, and a tariff picked by
        // hand turns the automatic change off.
        assertEquals(1, Host.prefs().getInt("active_tariff_id", -1));
        assertFalse(Host.prefs().getBoolean("is_tariff_change_automatic", true));

        // The ride started after the choice copies Tariff 2's prices, still in hundredths, into
        // the Driving table and the location table.
        long t0 = Ride.start(activity);
        fix(LAT, LNG, 0, t0);
        assertEquals(300, Ride.number("SELECT StartPrice FROM Driving"));
        assertEquals(200, Ride.number("SELECT DrivingPrice FROM " + Taximeter.locationTableName));
        assertEquals(100, Ride.number("SELECT WaitingPrice FROM " + Taximeter.locationTableName));
    }

    @Test
    public void theScheduleSwitchesTheTariffAtItsTimeAndPlaysTheVoice() throws Exception {
        Calendar next = Calendar.getInstance();
        // This aims at the start of the next minute, or the one after when 55 seconds or more have
        // gone, so at least 5 seconds lie between setup and switch. At 10:00:30 it aims at
        // 10:01:00; at 10:00:57 it aims at 10:02:00.
        next.add(Calendar.MINUTE, next.get(Calendar.SECOND) < 55 ? 1 : 2);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        scheduleToday(3, next);
        Host.prefs().edit().putString("audio_tariff_change", "ding+voice").commit();
        PaidPurchases.pay();
        MainActivity activity = scheduled();
        // Before that minute the default Tariff 1 is still active, so the later change comes from
        // the schedule.
        assertEquals("Tariff 1", MainActivity.activeTariff.getName());

        // The test waits in real time, up to about 66 seconds. Math.max keeps the sleep from going
        // negative if the minute has already passed, and the extra 1.5 seconds lets the switch run
        // before settling.
        Thread.sleep(Math.max(0, next.getTimeInMillis() - System.currentTimeMillis()) + 1500);
        Host.settle();

        assertEquals("Tariff 3", MainActivity.activeTariff.getName());
        assertEquals("Tariff 3", text(activity.findViewById(R.id.tvTariff)));
        assertEquals(2, Host.prefs().getInt("active_tariff_id", -1));
        ShadowMediaPlayer sound = shadowOf(activity.mpDingDong);
        // With "ding+voice" set, the player is loaded with the spoken English notice and started,
        // not just the ding.
        assertEquals(R.raw.tariff_changed_english, sound.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
    }

    @Test
    public void theScheduleMakesTheTariffThatBeganLatestTodayActive() {
        Calendar now = Calendar.getInstance();
        Calendar midnight = (Calendar) now.clone();
        // Only hours and minutes are cleared, so Tariff 2 begins in the first minute of today and
        // Tariff 3 at the current time. Both have begun by the check, and the one that began later
        // wins.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        scheduleToday(2, midnight);
        scheduleToday(3, now);
        PaidPurchases.pay();
        MainActivity activity = scheduled();

        assertEquals("Tariff 3", MainActivity.activeTariff.getName());
        assertEquals("Tariff 3", text(activity.findViewById(R.id.tvTariff)));
    }

    @Test
    public void unpaidNothingIsScheduled() {
        // There is no pay call here, so the tariff scheduled for now is not applied and Tariff 1
        // stays.
        scheduleToday(3, Calendar.getInstance());
        MainActivity activity = scheduled();

        assertEquals("Tariff 1", MainActivity.activeTariff.getName());
        assertEquals("Tariff 1", text(activity.findViewById(R.id.tvTariff)));
    }

    private static TariffsActivity tariffsScreen() {
        Host.prepare();
        // setup() takes the screen through create, start and resume, and settling then runs what
        // those steps posted.
        TariffsActivity activity = Robolectric.buildActivity(TariffsActivity.class).setup().get();
        Host.settle();
        return activity;
    }

    @Test
    public void theTariffsScreenFillsTheSelectedTariffAndSavesItInHundredths() {
        Host.prepare();
        Taximeter.database.execSQL("UPDATE Tariffs SET Start = 300, Driving = 200, Waiting = 100 WHERE Id = 2");
        TariffsActivity activity = tariffsScreen();
        Spinner spinner = activity.findViewById(R.id.spinnerTariffEdit);
        assertEquals(6, spinner.getCount());
        spinner.setSelection(1);
        Host.settle();
        assertEquals("Tariff 2", text(activity.findViewById(R.id.etTariffName)));
        assertEquals("3.00", text(activity.findViewById(R.id.etTariffStart)));
        assertEquals("2.00", text(activity.findViewById(R.id.etTariffDriving)));

        ((EditText) activity.findViewById(R.id.etTariffName)).setText("");
        ((EditText) activity.findViewById(R.id.etTariffStart)).setText("3.5");
        // The keyboards of the comma locales give a decimal comma.
        ((EditText) activity.findViewById(R.id.etTariffDriving)).setText("2,25");
        ((EditText) activity.findViewById(R.id.etTariffWaiting)).setText("0.75");
        ((EditText) activity.findViewById(R.id.etFirstKm)).setText("4");
        ((EditText) activity.findViewById(R.id.etMinimumPrice)).setText("10");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        Host.settle();

        assertEquals(activity.getString(R.string.stringMsg037), ShadowToast.getTextOfLatestToast());
        // Each typed value is stored times 100: "3.5" as 350, "2,25" as 225, "0.75" as 75, "4" as
        // 400 and "10" as 1000. The cleared name comes back as "Tariff 2".
        try (Cursor c = Taximeter.database.rawQuery("SELECT Name, Start, Driving, Waiting, FirstKmPrice, MinPrice FROM Tariffs WHERE Id = 2", null)) {
            c.moveToFirst();
            assertEquals("Tariff 2", c.getString(0));
            assertEquals(350, c.getLong(1));
            assertEquals(225, c.getLong(2));
            assertEquals(75, c.getLong(3));
            assertEquals(400, c.getLong(4));
            assertEquals(1000, c.getLong(5));
        }
        // Saving leaves the spinner on the tariff that was edited.
        assertEquals(1, spinner.getSelectedItemPosition());
    }

    @Test
    public void paidTheDaySwitchesAndTimesAreWrittenAtOnce() {
        Host.prepare();
        PaidPurchases.pay();
        TariffsActivity activity = tariffsScreen();
        View monday = activity.findViewById(R.id.swMonday);
        assertTrue(monday.isEnabled());
        // When paid, the day switches are enabled and the first-km lock icon is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.ivFirstKmLock).getVisibility());

        // The switch writes Monday = 1 to row Id 1 at once, with no tap on save.
        monday.performClick();
        assertEquals(1, Ride.number("SELECT Monday FROM Tariffs WHERE Id = 1"));
        activity.findViewById(R.id.tvTimeMonday).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        long stored = Ride.number("SELECT TimeMonday FROM Tariffs WHERE Id = 1");
        // The stored value is epoch milliseconds, so it is formatted in the default zone to read
        // 07:45 back, and the in-memory tariff at position 0 holds the same value.
        assertEquals("07:45", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(stored));
        assertEquals(stored, MainActivity.tariffsArray.get(0).getTimeMonday());
    }

    @Test
    public void unpaidOrDuringARideThePartsBehindThemAreLocked() {
        // Nothing is paid here, so the lock shows and the first-km and day switches are disabled,
        // while prices stay editable.
        TariffsActivity activity = tariffsScreen();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivFirstKmLock).getVisibility());
        assertFalse(activity.findViewById(R.id.swFirstKm).isEnabled());
        assertFalse(activity.findViewById(R.id.swMonday).isEnabled());
        assertTrue(activity.findViewById(R.id.etTariffStart).isEnabled());

        // The flag is static and read when the screen is built, so a fresh activity is needed to
        // see the start price locked during a running ride.
        Taximeter.taximeterStarted = true;
        activity = Robolectric.buildActivity(TariffsActivity.class).setup().get();
        Host.settle();
        assertFalse(activity.findViewById(R.id.etTariffStart).isEnabled());
    }

    @Test
    public void theExtrasScreenLoadsAndSavesTheExtrasThatARideOffers() {
        Host.prepare();
        Taximeter.database.execSQL("UPDATE Extras SET NameExtras1 = 'Luggage', Extras1Price = 150");
        ExtrasActivity extrasScreen = Robolectric.buildActivity(ExtrasActivity.class).setup().get();
        Host.settle();
        assertEquals("Luggage", text(extrasScreen.findViewById(R.id.etNameExtras1)));
        // The stored 150 shows as "1.50".
        assertEquals("1.50", text(extrasScreen.findViewById(R.id.etPriceExtras1)));

        ((EditText) extrasScreen.findViewById(R.id.etNameExtras1)).setText("Airport");
        ((EditText) extrasScreen.findViewById(R.id.etPriceExtras1)).setText("5");
        ((EditText) extrasScreen.findViewById(R.id.etNameExtras2)).setText("");
        ((EditText) extrasScreen.findViewById(R.id.etPriceExtras2)).setText("0.5");
        ((EditText) extrasScreen.findViewById(R.id.etPriceExtras3)).setText("1,5");
        // These are saved together: "5" as 500, "0.5" as 50, "1,5" as 150, and the blank second
        // name as the numbered "Extras 2".
        shadowOf(extrasScreen).clickMenuItem(R.id.menu_save);
        Host.settle();
        try (Cursor c = Taximeter.database.rawQuery("SELECT NameExtras1, Extras1Price, NameExtras2, Extras2Price, Extras3Price FROM Extras", null)) {
            c.moveToFirst();
            assertEquals("Airport", c.getString(0));
            assertEquals(500, c.getLong(1));
            assertEquals("Extras 2", c.getString(2));
            assertEquals(50, c.getLong(3));
            assertEquals(150, c.getLong(4));
        }

        MainActivity activity = Host.startMain().get();
        Ride.start(activity);
        tap(activity, R.id.ivExtras);
        Dialog extras = ShadowDialog.getLatestDialog();
        // During the ride, one tap on the first plus adds one Airport extra at the saved 5.00.
        extras.findViewById(R.id.llExtras1Plus).performClick();
        assertEquals("Airport: 1 x 5.00 = 5.00", text(extras.findViewById(R.id.tvExtras1)));
    }

    @Test
    public void anExtrasTableWithoutItsRowOpensWithTheNumberedLabelsAndLeavingReleasesTheSounds() {
        Host.prepare();
        Taximeter.database.execSQL("DELETE FROM Extras");
        ActivityController<ExtrasActivity> controller = Robolectric.buildActivity(ExtrasActivity.class).setup();
        Host.settle();
        ExtrasActivity extrasScreen = controller.get();
        // With the Extras row gone, the screen falls back to a numbered label and an empty name
        // field.
        assertEquals(extrasScreen.getString(R.string.stringMsg153) + " 1", text(extrasScreen.findViewById(R.id.tvExtras1)));
        assertEquals("", text(extrasScreen.findViewById(R.id.etNameExtras1)));

        // Taking the screen down to destroy releases both of its players, which the shadows report
        // as END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(extrasScreen.mpClick).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(extrasScreen.mpCash_register).getState());
    }
}
