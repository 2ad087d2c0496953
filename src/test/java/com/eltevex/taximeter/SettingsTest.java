/*
 * Robolectric tests of SettingsActivity and its preference screens, each run after MainActivity is
 * started through Host. Helpers build the settings activity, find the fragment in R.id.settings,
 * open a header entry by clicking it and pick list values the way their dialogs do, with
 * Host.settle between steps so queued work runs. Some tests write preferences directly and check
 * that MainActivity's static fields, views or locale follow; others drive the crossover-speed and
 * calibration dialogs and the paid lock on calibration.
 */
package com.eltevex.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.maps.GoogleMap;
import com.revenuecat.purchases.PaidPurchases;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static ActivityController<SettingsActivity> settings() {
        // setup takes the activity through create, start and resume; settling afterwards runs
        // queued work such as fragment transactions before a test reads the screen.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Host.settle();
        return controller;
    }

    private static PreferenceFragmentCompat shown(SettingsActivity activity) {
        // Whatever fragment the container holds now: the header list at first, a child screen
        // after open.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        return (PreferenceFragmentCompat) fragment;
    }

    /** Opens a header entry the way a tap does, and returns the screen it shows. */
    private static PreferenceFragmentCompat open(SettingsActivity activity, String key) {
        // Clicking a header swaps the fragment in the container, so the screen is looked up again
        // after settling instead of reusing the old reference.
        shown(activity).findPreference(key).performClick();
        Host.settle();
        return shown(activity);
    }

    /** Picks a value in a list the way its dialog does: the change listener first, then the value. */
    private static void pick(PreferenceFragmentCompat screen, String key, String value) {
        ListPreference list = screen.findPreference(key);
        // A listener that rejects the value leaves the list unchanged, as the real dialog would;
        // an accepted value is then set, which writes the preference.
        if (list.callChangeListener(value)) {
            list.setValue(value);
        }
    }

    @Test
    public void theHeaderOpensEachScreenAndBackReturns() {
        Host.startMain();
        SettingsActivity activity = settings().get();
        PreferenceFragmentCompat header = shown(activity);
        // Each row holds the header key, the title shown on the entry and in the action bar once
        // opened, and a key found on that screen.
        String[][] screens = {{"general_header", "General", "currency"}, {"appearance_header", "Appearance", "theme"},
                {"map_header", "Map", "map_visible"}, {"company_header", "Company", "company"},
                {"permissions_header", "Permissions", activity.getString(R.string.pref_permission_btn)}};
        for (String[] screen : screens) {
            assertEquals(screen[1], header.findPreference(screen[0]).getTitle().toString());
            PreferenceFragmentCompat opened = open(activity, screen[0]);
            assertEquals(screen[1], activity.getTitle().toString());
            assertTrue(opened.findPreference(screen[2]) != null);
            // Back from a child screen returns to the header list, whose title is
            // title_activity_settings.
            activity.onBackPressed();
            Host.settle();
            assertEquals(activity.getString(R.string.title_activity_settings), activity.getTitle().toString());
        }
        // These three headers start another activity instead of opening a screen in place.
        Class<?>[] targets = {TariffsActivity.class, ExtrasActivity.class, PurchaseActivity.class};
        String[] keys = {"tariffs_header", "extras_header", "purchase_header"};
        for (int i = 0; i < keys.length; i++) {
            shown(activity).findPreference(keys[i]).performClick();
            assertEquals(targets[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        activity.onBackPressed();
        // Back on the header list starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachChangedPreferenceReachesTheApp() {
        Host.startMain();
        settings();
        // All values are written straight to the preferences while the settings screen is alive;
        // after settling each one shows in MainActivity's static fields.
        Host.prefs().edit().putString("currency", "€").putString("length_format", "Metric").putString("date_format", "dd.MM.yyyy HH:mm")
                .putString("map_type", "Night").putBoolean("map_draw_route_line", false).putBoolean("map_visible", false)
                .putString("route_line_color", "Blue").putString("route_line_size", "14").putString("font_color", "Yellow")
                .putString("font_type", "Digital").putString("refresh_time", "10").putString("calculating_type", "distance+time")
                .putString("audio_tariff_change", "ding").putBoolean("auto_tariff_change", true).putBoolean("full_screen", false)
                .putBoolean("show_debug_panel", true).putBoolean("send_data_to_taximanager", true)
                .putBoolean("autohide_bottom_buttons", true).putFloat("crossover_speed", 12.5f).putInt("calibrate_percent", 7).commit();
        Host.settle();

        assertEquals("€", MainActivity.currency);
        // Metric length becomes the unit "km"; colour names turn into the values of their
        // fontColor resources, and route_line_size's text "14" into the int 14.
        assertEquals("km", MainActivity.units);
        assertEquals("dd.MM.yyyy HH:mm", MainActivity.dateFormat);
        assertEquals("Night", MainActivity.mapType);
        assertFalse(MainActivity.drawRouteLine);
        // Switching the route line off also raises drawRouteLineChangedValue.
        assertTrue(MainActivity.drawRouteLineChangedValue);
        assertFalse(MainActivity.showMap);
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.fontColorBlue), MainActivity.routeLineColor);
        assertEquals(14, MainActivity.routeLineSize);
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.fontColorYellow), MainActivity.fontColor);
        assertEquals("Digital", MainActivity.fontType);
        assertEquals(10, MainActivity.refreshTime);
        assertEquals("distance+time", MainActivity.calculatingType);
        assertEquals("ding", MainActivity.audio_tariff_change);
        assertTrue(MainActivity.auto_tariff_change);
        assertFalse(MainActivity.fullScreen);
        assertTrue(MainActivity.show_debug_panel);
        assertTrue(MainActivity.sendDataToTaximanager);
        assertTrue(MainActivity.autoHideBottomButtons);
        assertEquals(12.5, MainActivity.crossoverSpeed, 0);
        assertEquals(Integer.valueOf(7), MainActivity.calibrate_percent);
    }

    @Test
    public void backOnTheMainScreenTheChangesShow() throws Exception {
        ActivityController<MainActivity> main = Host.startMain();
        ActivityController<SettingsActivity> settings = settings();
        Host.prefs().edit().putString("currency", "€").putString("length_format", "Metric").putString("map_type", "Night")
                .putString("font_type", "Digital").putString("font_color", "Orange").commit();
        // The main screen is paused, the settings screen destroyed and the main screen resumed, as
        // when the user comes back; the new values then show on its views and map.
        main.pause();
        settings.pause().stop().destroy();
        main.resume();
        Host.settle();

        MainActivity activity = main.get();
        assertEquals("€", Ride.text(activity.findViewById(R.id.tvCurrency)));
        assertEquals("Distance (km)", Ride.text(activity.findViewById(R.id.tvDistanceMeterTitle)));
        // The Digital font is the dseg7classic_bold resource, and the price meter uses it with the
        // Orange colour.
        Typeface digital = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.dseg7classic_bold);
        TextView price = activity.findViewById(R.id.tvPriceMeter);
        assertEquals(digital, price.getTypeface());
        assertEquals(activity.getColor(R.color.fontColorOrange), price.getCurrentTextColor());
        GoogleMap map = activity.mMap;
        // Night keeps the normal map type and applies the JSON style from the raw night resource.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        try (InputStream night = activity.getResources().openRawResource(R.raw.night)) {
            assertEquals(new String(night.readAllBytes(), StandardCharsets.UTF_8), map.getMapStyle().getJson());
        }
    }

    @Test
    public void aThemeWritesItsFiveValuesAndAHandChangeMakesItCustom() {
        Host.startMain();
        SettingsActivity activity = settings().get();
        PreferenceFragmentCompat appearance = open(activity, "appearance_header");

        // The Red theme writes font colour, font type, map type, route colour and route size, and
        // records itself in theme.
        pick(appearance, "theme", "Red");
        assertEquals("Red", Host.prefs().getString("font_color", null));
        assertEquals("Digital", Host.prefs().getString("font_type", null));
        assertEquals("Retro", Host.prefs().getString("map_type", null));
        assertEquals("Red", Host.prefs().getString("route_line_color", null));
        assertEquals("14", Host.prefs().getString("route_line_size", null));
        assertEquals("Red", Host.prefs().getString("theme", null));

        // Changing one of those values by hand, here the route size, turns theme to Custom.
        pick(appearance, "route_line_size", "22");
        assertEquals("Custom", Host.prefs().getString("theme", null));
    }

    @Test
    public void theCrossoverSpeedDialogSavesAFloat() {
        Host.startMain();
        SettingsActivity activity = settings().get();
        PreferenceFragmentCompat general = open(activity, "general_header");
        Preference crossover = general.findPreference("crossover_speed");
        // With nothing stored, the summary reads 10.0.
        assertEquals("10.0", crossover.getSummary().toString());

        crossover.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etCrossoverSpeed)).setText("15.5");
        dialog.findViewById(R.id.btnDlgYes).performClick();
        Host.settle();
        assertEquals(15.5f, Host.prefs().getFloat("crossover_speed", 0), 0);
        assertEquals("15.5", crossover.getSummary().toString());
    }

    @Test
    public void unpaidTheCalibrationIsLocked() {
        Host.startMain();
        SettingsActivity activity = settings().get();
        Preference calibration = open(activity, "general_header").findPreference("calibrate_percent");
        // Without a purchase the entry is disabled and shows the lock icon, and a click opens no
        // dialog: the latest dialog stays the same object.
        assertFalse(calibration.isEnabled());
        assertEquals(R.drawable.ic_baseline_lock_24, shadowOf(calibration.getIcon()).getCreatedFromResId());
        Dialog before = ShadowDialog.getLatestDialog();
        calibration.performClick();
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void paidTheCalibrationLabelFollowsTheBarAndYesSavesThePercent() {
        Host.prefs().edit().putString("length_format", "Metric").commit();
        Host.prepare();
        // Paid before the main screen starts; the metric length format gives the label its metres
        // per km.
        PaidPurchases.pay();
        Host.startMain();
        SettingsActivity activity = settings().get();
        Preference calibration = open(activity, "general_header").findPreference("calibrate_percent");
        assertTrue(calibration.isEnabled());

        calibration.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBarNegativeValues bar = dialog.findViewById(R.id.sbCalibration);
        // Raw 38 is reported as -12, matching the min of -50 used in SeekBarNegativeValuesTest;
        // -12 % of 1000 m is -120 m per km.
        bar.setProgress(38);
        assertEquals("-12 % (-120 m per km)", Ride.text(dialog.findViewById(R.id.tvCrossoverSpeedStatus)));
        ((Button) dialog.findViewById(R.id.btnDlgYes)).performClick();
        Host.settle();
        // Yes stores the logical value, not the raw progress.
        assertEquals(-12, Host.prefs().getInt("calibrate_percent", 0));
        assertEquals("-12 % (-120 m per km)", calibration.getSummary().toString());
    }

    @Test
    public void anotherLanguageRecreatesTheScreensInItsLocale() {
        ActivityController<MainActivity> main = Host.startMain();
        ActivityController<SettingsActivity> settings = settings();
        // Writing a language raises changedLanguage and recreates the open settings screen in the
        // German locale; the main screen takes it on its next resume and clears the flag.
        Host.prefs().edit().putString("language", "de_DE").commit();
        Host.settle();
        assertTrue(MainActivity.changedLanguage);
        assertEquals(Locale.GERMANY, settings.get().getResources().getConfiguration().getLocales().get(0));

        main.pause().resume();
        Host.settle();
        assertFalse(MainActivity.changedLanguage);
        assertEquals(Locale.GERMANY, main.get().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void theWidgetAsksForTheOverlayPermissionAndPermissionsOpensTheAppDetails() {
        Host.startMain();
        SettingsActivity activity = settings().get();
        // With the overlay permission refused, switching the widget on starts the system
        // overlay-permission screen for this package, waiting for a result.
        ShadowSettings.setCanDrawOverlays(false);
        Host.prefs().edit().putBoolean("show_widget", true).commit();
        Host.settle();
        assertTrue(Taximeter.showWidget);
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.eltevex.taximeter", overlay.getDataString());

        // The permissions button opens this app's details page in the system settings.
        open(activity, "permissions_header").findPreference(activity.getString(R.string.pref_permission_btn)).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.eltevex.taximeter", details.getDataString());
    }

    @Test
    public void theCompanyScreenStoresWhatTheReceiptsPrint() {
        Host.startMain();
        SettingsActivity activity = settings().get();
        PreferenceFragmentCompat company = open(activity, "company_header");
        // Each company field is changed as its dialog would change it, and both its summary and
        // the stored value show the new text.
        for (String[] entry : new String[][]{{"company", "Cab Co"}, {"web", "cab.example"}, {"email", "desk@cab.example"}}) {
            androidx.preference.EditTextPreference field = company.findPreference(entry[0]);
            if (field.callChangeListener(entry[1])) {
                field.setText(entry[1]);
            }
            assertEquals(entry[1], field.getSummary().toString());
            assertEquals(entry[1], Host.prefs().getString(entry[0], null));
        }
    }
}
