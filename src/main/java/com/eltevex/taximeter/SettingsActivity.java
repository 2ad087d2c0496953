/*
 * Hosts the taximeter's settings screens and copies changes of the preference keys it knows into
 * static fields of MainActivity and Taximeter, so the running meter picks them up. The activity
 * starts with a header list and swaps in each sub-screen fragment on request, keeping the title in
 * step with the back stack. Back or up pops one screen, and from the header list it opens
 * MainActivity. While the activity is started it listens to the default shared preferences, and
 * onResume asks the purchases client whether a subscription is active, storing the answer in a
 * static flag. The appearance and general fragments read that flag to enable or lock paid options,
 * and the general fragment adds custom dialogs for the crossover speed and a calibration
 * percentage.
 */
package com.eltevex.taximeter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Settings activity that loads the correct preference menu.
 */
public class SettingsActivity extends AppCompatActivity implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Bundle key under which onSaveInstanceState stores the current title and onCreate reads it
     * back after recreation, so a sub-screen's title survives a configuration change.
     */
    private static final String TITLE_TAG = "settingsActivityTitle";

    Preference dialogPreferenceCrossoverSpeed;

    FirebaseAnalytics firebaseAnalytics;
    /**
     * Static, so the nested static fragments can read it without a reference to the activity. It
     * starts false and is written only by the purchase-info callback started in onResume. Because
     * that callback is asynchronous, a fragment whose onCreatePreferences runs before the answer
     * arrives sees the previous value. The lock state it sets is not refreshed when the flag
     * changes later.
     */
    private static boolean subscribed;

    // Activity attached.
    // Set the app language.
    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is read from the preferences file by name before super.attachBaseContext.
        // The locale has to be in the base context before any resource of this activity is loaded.
        SharedPreferences sharedPreferences = newBase.getSharedPreferences(
                "com.eltevex.taximeter_preferences", Context.MODE_PRIVATE);
        String language = sharedPreferences.getString("language","en_US");
        Locale locale;

        String[] strings = language.split("_");

        // Only a two-part code builds a locale: "en_US" gives language "en" and country "US". A
        // code with no underscore, such as "en", or with more than two parts falls back to the
        // device default.
        if(strings.length == 2) {
            locale = new Locale(strings[0], strings[1]);
        } else {
            locale = Locale.getDefault();
        }

        // The context returned by ContextWrapper.wrap, given the base context and the chosen
        // locale, becomes this activity's base context.
        super.attachBaseContext(ContextWrapper.wrap(newBase, locale));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // A null bundle means a fresh start, so the header list is installed. After recreation the
        // fragment manager restores the shown fragment and its back stack by itself, so only the
        // title saved under TITLE_TAG has to be put back.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new HeaderFragment())
                    .commit();
        } else {
            setTitle(savedInstanceState.getCharSequence(TITLE_TAG));
        }

        // onPreferenceStartFragment sets the title when a sub-screen opens, but popping does not
        // reset it. This listener restores the default settings title once the back stack is
        // empty, which is when the header list is showing again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setTitle(R.string.title_activity_settings);
                }
            }
        });

        // Add action bar with up button.
        ActionBar ab = getSupportActionBar();

        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // only enabled when one exists.
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save current activity title so we can set it again after a configuration change
        savedInstanceState.putCharSequence(TITLE_TAG, getTitle());
    }


    @Override
    public void onBackPressed() {
        // Back and the up arrow share one path. Both close a sub-screen first and, from the header
        // list, open MainActivity.
        onSupportNavigateUp();
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Pops one sub-screen synchronously. True means a screen was closed and the previous one
        // is showing again, so nothing else is done.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }

        // No fragment left on the back stack: return to the main screen
        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);

        // Reached only with an empty back stack. MainActivity is started explicitly, and the
        // exit_right/enter_right pair replaces the default transition for this switch.
        startActivity(intent);
        overridePendingTransition(R.anim.exit_right, R.anim.enter_right);

        // The superclass's own up handling runs after MainActivity has been started, and its
        // result is what this method returns.
        return super.onSupportNavigateUp();
    }


    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Called by the preference library when a preference that names a fragment class is tapped
        // in any of these screens. That class is built through the fragment factory, and the
        // preference's extras become its arguments.
        Bundle args = pref.getExtras();
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), pref.getFragment());

        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);

        // replace the existing Fragment with new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();

        // The tapped preference's title becomes the activity title. onSaveInstanceState keeps it
        // across recreation, and the back stack listener resets it when the stack empties.
        setTitle(pref.getTitle());

        // Returning true tells the library the switch is handled, so it does not perform its own.
        return true;
    }


    @Override
    protected void onStart() {
        // Registration happens in onStart and is undone in onStop, so the copying in
        // onSharedPreferenceChanged happens only while this activity is started. Edits saved while
        // it is stopped are not copied into MainActivity by this class.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        super.onStart();
    }


    @Override
    protected void onStop() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The analytics instance is taken only when the application object already holds one;
        // otherwise the field keeps whatever it had.
        if(((Taximeter) getApplication()).getFirebaseAnalytics() != null) {
            firebaseAnalytics = ((Taximeter) getApplication()).getFirebaseAnalytics();
        }

        // Check the subscription state with RevenueCat
        Purchases purchases = Purchases.getSharedInstance();
        // Asks the shared purchases client for the user's status each time the activity resumes.
        // The answer arrives later on a callback. Any active subscription sets the static flag,
        // while an empty set of subscriptions clears it.
        purchases.getPurchaserInfo(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(PurchaserInfo info) {
                if(!info.getActiveSubscriptions().isEmpty()) {
                    subscribed = true;
                } else {
                    subscribed = false;
                }
            }
            @Override
            public void onError(PurchasesError error) {
                // An error counts as not subscribed, so paid options are locked in any screen
                // built afterwards. The error is only logged, with no retry.
                subscribed = false;
                Log.e("Purchases Sample", error.getMessage());
            }
        });
    }


    /**
     * Maps a color name stored by the list preferences to a color int from the app resources. Red
     * is preloaded as the fallback, so any name not covered by the switch, for example "Purple",
     * yields red. The explicit "Red" case gives the same result.
     */
    private int getFontColorInt(String color) {
        int myColor = getResources().getColor(R.color.fontColorRed);  // default color

        switch (color) {
            case "Green":
                myColor = getResources().getColor(R.color.fontColorGreen);
                break;

            case "Blue":
                myColor = getResources().getColor(R.color.fontColorBlue);
                break;

            case "White":
                myColor = getResources().getColor(R.color.fontColorWhite);
                break;

            case "Red":
                myColor = getResources().getColor(R.color.fontColorRed);
                break;

            case "Orange":
                myColor = getResources().getColor(R.color.fontColorOrange);
                break;

            case "Yellow":
                myColor = getResources().getColor(R.color.fontColorYellow);
                break;
        }

        return myColor;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs on every write to the default preferences while the activity is started, including
        // writes made by the fragments below and by ListPreference.setValue in the theme presets.
        // Each known key is copied into a static field of MainActivity or Taximeter, and keys with
        // no branch, such as theme or slide_up_down, are ignored. The default passed to each
        // getter only applies when the key is absent.
        if (key.equals("map_draw_route_line")) {
            // Unlike the other keys, this one also raises a changed flag on MainActivity alongside
            // the new value.
            MainActivity.drawRouteLineChangedValue = true;
            MainActivity.drawRouteLine = sharedPreferences.getBoolean("map_draw_route_line", false);
        } else if (key.equals("map_visible")) {
            MainActivity.showMap = sharedPreferences.getBoolean("map_visible", true);
        } else if (key.equals("length_format")) {
            String lengthFormat = sharedPreferences.getString("length_format", "Imperial");

            // Only "Metric" selects "km". Both "Imperial" and any unexpected value give "mi".
            if (lengthFormat.equals("Imperial")) {
                MainActivity.units = "mi";
            } else if (lengthFormat.equals("Metric")) {
                MainActivity.units = "km";
            } else {
                MainActivity.units = "mi";
            }
        } else if (key.equals("map_type")) {
            MainActivity.mapType = sharedPreferences.getString("map_type", "Normal");
        } else if (key.equals("date_format")) {
            MainActivity.dateFormat = sharedPreferences.getString("date_format", "MM/dd/yyyy h:mm a");
            // The formatter is rebuilt from the new pattern, so MainActivity's shared
            // SimpleDateFormat follows dateFormat. A pattern with an unknown letter makes the
            // SimpleDateFormat constructor throw IllegalArgumentException.
            MainActivity.sdf = new SimpleDateFormat(MainActivity.dateFormat, Locale.getDefault());
        } else if (key.equals("currency")) {
            MainActivity.currency = sharedPreferences.getString("currency", "$");
        } else if (key.equals("show_debug_panel")) {
            MainActivity.show_debug_panel = sharedPreferences.getBoolean("show_debug_panel", false);
        } else if (key.equals("font_color")) {
            // The color name is turned into a color int here, so MainActivity receives a ready
            // color. See getFontColorInt for the fallback.
            MainActivity.fontColor = getFontColorInt(sharedPreferences.getString("font_color", "Orange"));
        } else if (key.equals("font_type")) {
            MainActivity.fontType = sharedPreferences.getString("font_type", "Digital");
        } else if (key.equals("route_line_color")) {
            MainActivity.routeLineColor = getFontColorInt(sharedPreferences.getString("route_line_color", "Orange"));
        } else if (key.equals("route_line_size")) {
            // List preferences keep their values as strings, so the size is parsed, and "18"
            // becomes 18. A value that is not a number makes Integer.parseInt throw
            // NumberFormatException out of this listener.
            MainActivity.routeLineSize = Integer.parseInt(sharedPreferences.getString("route_line_size", "18"));
        } else if (key.equals("language")) {
            // The language only counts as changed when it differs from what MainActivity already
            // holds, so picking the same language again recreates nothing.
            if(!MainActivity.language.equals(sharedPreferences.getString("language", "en_US"))) {
                MainActivity.changedLanguage = true;
                MainActivity.language  = sharedPreferences.getString("language", "en_US");

                // Put the re-creation of the activity on the end of the queue.
                new Handler().post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // recreate is posted to the main looper rather than called here, so the
                        // current listener dispatch and preference write finish before the
                        // activity is torn down. The new instance passes through attachBaseContext
                        // and reads the new language there.
                        recreate();
                    }
                });
            }
        } else if (key.equals("audio_tariff_change")) {
            MainActivity.audio_tariff_change = sharedPreferences.getString("audio_tariff_change", "ding+voice");
        } else if (key.equals("auto_tariff_change")) {
            MainActivity.auto_tariff_change = sharedPreferences.getBoolean("auto_tariff_change", false);
        } else if (key.equals("full_screen")) {
            MainActivity.fullScreen = sharedPreferences.getBoolean("full_screen", false);
        } else if (key.equals("calculating_type")) {
            MainActivity.calculatingType = sharedPreferences.getString("calculating_type", "distance+wait");
        } else if (key.equals("crossover_speed")) {
            // This key is written as a float by the crossover dialog in GeneralPreferenceFragment,
            // not by a list, so it is read with getFloat.
            MainActivity.crossoverSpeed = sharedPreferences.getFloat("crossover_speed", 10);
        } else if (key.equals("send_data_to_taximanager")) {
            MainActivity.sendDataToTaximanager = sharedPreferences.getBoolean("send_data_to_taximanager", false);
        } else if (key.equals("autohide_bottom_buttons")) {
            MainActivity.autoHideBottomButtons =  sharedPreferences.getBoolean("autohide_bottom_buttons", false);

            // Turning auto-hide off also forces slide_up_down to false. commit writes
            // synchronously and fires this listener again with key slide_up_down, which has no
            // branch and so changes nothing.
            if (MainActivity.autoHideBottomButtons == false) {
                // Sliding the buttons is turned off together with auto-hiding
                PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("slide_up_down", false);
                editor.commit();
            }
        } else if (key.equals("refresh_time")) {
            // Parsed from its string form like route_line_size; the default "6" gives 6.
            MainActivity.refreshTime = Integer.parseInt(sharedPreferences.getString("refresh_time", "6"));
        } else if (key.equals("calibrate_percent")) {
            // Written as an int by the calibration dialog. 0 is the neutral value that the dialog
            // stores when no subscription is active.
            MainActivity.calibrate_percent = sharedPreferences.getInt("calibrate_percent", 0);
        } else if (key.equals("show_widget")) {
            Taximeter.showWidget = sharedPreferences.getBoolean("show_widget", false);

            // Only switching the widget on asks for the overlay permission; switching it off just
            // clears the flag.
            if (Taximeter.showWidget) {
                askForSystemOverlayPermission();
            }
        }
    }

    private void askForSystemOverlayPermission() {
        // On Android 6.0 and newer, drawing over other apps needs a runtime grant. When that grant
        // is missing, the system overlay settings page for this package opens, and its result
        // returns under MainActivity.DRAW_OVER_OTHER_APP_PERMISSION. On older versions nothing is
        // done. Nothing here waits for the answer, so Taximeter.showWidget is already true whether
        // or not the user grants the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));

                startActivityForResult(intent, MainActivity.DRAW_OVER_OTHER_APP_PERMISSION);
            }
        }
    }

    // Fragment containing the list of available settings.
    public static class HeaderFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Entries on this screen that name a fragment class are opened by the activity's
            // onPreferenceStartFragment.
            setPreferencesFromResource(R.xml.header_preferences, rootKey);
        }
    }

    // Fragment containing the "permissions requested" button preference.
    public static class PermissionsPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.permissions_preferences, rootKey);

            // The button is found by a key held in a string resource. It must be present in
            // permissions_preferences, or the setOnPreferenceClickListener call below fails.
            Preference permisionsButton = findPreference(getString(R.string.pref_permission_btn));

            permisionsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the system app details page for this package, where the user can
                    // change its permissions. NEW_TASK starts the page in its own task, and
                    // NO_HISTORY with EXCLUDE_FROM_RECENTS keep it out of the history stack and
                    // the recents list once the user leaves it.
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    getActivity().startActivity(intent);

                    return true;
                }
            });
        }
    }

    // Fragment containing the company info.
    public static class CompanyPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.company_preferences, rootKey);
        }
    }


    // Fragment containing the appearance settings.
    public static class AppearancePreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.appearance_preferences, rootKey);

            // Full screen
            Preference fullscreenPreference = getPreferenceScreen().findPreference("full_screen");

            // Full screen is a paid option. With an active subscription it is enabled with a
            // chevron icon; otherwise it is disabled with a lock icon. The flag is read once, when
            // this screen is built.
            if(subscribed) {
                if (fullscreenPreference != null) {
                    fullscreenPreference.setEnabled(true);

                    fullscreenPreference.setIcon(R.drawable.ic_chevron_right_black_24dp);
                }
            } else {
                if (fullscreenPreference != null) {
                    fullscreenPreference.setEnabled(false);
                    fullscreenPreference.setIcon(R.drawable.ic_baseline_lock_24);
                }
            }


            // Theme
            Preference themePreference = getPreferenceScreen().findPreference("theme");

            // Picking a theme fills in five related list values. ListPreference.setValue saves
            // each value and so reaches the activity's shared-preference listener, which updates
            // MainActivity. It does not call the OnPreferenceChangeListeners set below, so these
            // presets do not flip the theme back to Custom.
            if(themePreference != null) {
                themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Presets are given as font color, font type, map type, route line color
                        // and route line size. Red gives Red, Digital, Retro, Red, 14; White gives
                        // White, Digital, Silver, Orange, 14; Blue gives Blue, Normal, Normal,
                        // Blue, 14. Any value outside the six handled names, such as Custom,
                        // leaves the other settings as they are.
                        if(newValue.equals("Red")) {
                            // Set font color
                            Preference fontcolorPreference = getPreferenceScreen().findPreference("font_color");
                            // Each target is set only when it exists on this screen as a
                            // ListPreference; otherwise that one value is skipped and the rest
                            // still apply.
                            if (fontcolorPreference != null && fontcolorPreference instanceof ListPreference) {
                                ((ListPreference) fontcolorPreference).setValue("Red");
                            }

                            // Set font type
                            Preference fonttypePreference = getPreferenceScreen().findPreference("font_type");
                            if (fonttypePreference != null && fonttypePreference instanceof ListPreference) {
                                ((ListPreference) fonttypePreference).setValue("Digital");
                            }

                            // Set map type
                            Preference maptypePreference = getPreferenceScreen().findPreference("map_type");
                            if (maptypePreference != null && maptypePreference instanceof ListPreference) {
                                ((ListPreference) maptypePreference).setValue("Retro");
                            }

                            // Set route line color
                            Preference routelinecolorPreference = getPreferenceScreen().findPreference("route_line_color");
                            if (routelinecolorPreference != null && routelinecolorPreference instanceof ListPreference) {
                                ((ListPreference) routelinecolorPreference).setValue("Red");
                            }

                            // Set route line size
                            Preference routelinesizePreference = getPreferenceScreen().findPreference("route_line_size");
                            if (routelinesizePreference != null && routelinesizePreference instanceof ListPreference) {
                                ((ListPreference) routelinesizePreference).setValue("14");
                            }

                        } else if(newValue.equals("White")) {
                            // Set font color
                            Preference fontcolorPreference = getPreferenceScreen().findPreference("font_color");
                            if (fontcolorPreference != null && fontcolorPreference instanceof ListPreference) {
                                ((ListPreference) fontcolorPreference).setValue("White");
                            }

                            // Set font type
                            Preference fonttypePreference = getPreferenceScreen().findPreference("font_type");
                            if (fonttypePreference != null && fonttypePreference instanceof ListPreference) {
                                ((ListPreference) fonttypePreference).setValue("Digital");
                            }

                            // Set map type
                            Preference maptypePreference = getPreferenceScreen().findPreference("map_type");
                            if (maptypePreference != null && maptypePreference instanceof ListPreference) {
                                ((ListPreference) maptypePreference).setValue("Silver");
                            }

                            // Set route line color
                            Preference routelinecolorPreference = getPreferenceScreen().findPreference("route_line_color");
                            if (routelinecolorPreference != null && routelinecolorPreference instanceof ListPreference) {
                                ((ListPreference) routelinecolorPreference).setValue("Orange");
                            }

                            // Set route line size
                            Preference routelinesizePreference = getPreferenceScreen().findPreference("route_line_size");
                            if (routelinesizePreference != null && routelinesizePreference instanceof ListPreference) {
                                ((ListPreference) routelinesizePreference).setValue("14");
                            }


                        } else if(newValue.equals("Blue")) {
                            // Set font color
                            Preference fontcolorPreference = getPreferenceScreen().findPreference("font_color");
                            if (fontcolorPreference != null && fontcolorPreference instanceof ListPreference) {
                                ((ListPreference) fontcolorPreference).setValue("Blue");
                            }

                            // Set font type
                            Preference fonttypePreference = getPreferenceScreen().findPreference("font_type");
                            if (fonttypePreference != null && fonttypePreference instanceof ListPreference) {
                                ((ListPreference) fonttypePreference).setValue("Normal");
                            }

                            // Set map type
                            Preference maptypePreference = getPreferenceScreen().findPreference("map_type");
                            if (maptypePreference != null && maptypePreference instanceof ListPreference) {
                                ((ListPreference) maptypePreference).setValue("Normal");
                            }

                            // Set route line color
                            Preference routelinecolorPreference = getPreferenceScreen().findPreference("route_line_color");
                            if (routelinecolorPreference != null && routelinecolorPreference instanceof ListPreference) {
                                ((ListPreference) routelinecolorPreference).setValue("Blue");
                            }

                            // Set route line size
                            Preference routelinesizePreference = getPreferenceScreen().findPreference("route_line_size");
                            if (routelinesizePreference != null && routelinesizePreference instanceof ListPreference) {
                                ((ListPreference) routelinesizePreference).setValue("14");
                            }

                        } else if (newValue.equals("Orange")) {
                            // Set font color
                            Preference fontcolorPreference = getPreferenceScreen().findPreference("font_color");
                            if (fontcolorPreference != null && fontcolorPreference instanceof ListPreference) {
                                ((ListPreference) fontcolorPreference).setValue("Orange");
                            }

                            // Set font type
                            Preference fonttypePreference = getPreferenceScreen().findPreference("font_type");
                            if (fonttypePreference != null && fonttypePreference instanceof ListPreference) {
                                ((ListPreference) fonttypePreference).setValue("Normal");
                            }

                            // Set map type
                            Preference maptypePreference = getPreferenceScreen().findPreference("map_type");
                            if (maptypePreference != null && maptypePreference instanceof ListPreference) {
                                ((ListPreference) maptypePreference).setValue("Night");
                            }

                            // Set route line color
                            Preference routelinecolorPreference = getPreferenceScreen().findPreference("route_line_color");
                            if (routelinecolorPreference != null && routelinecolorPreference instanceof ListPreference) {
                                ((ListPreference) routelinecolorPreference).setValue("Orange");
                            }

                            // Set route line size
                            Preference routelinesizePreference = getPreferenceScreen().findPreference("route_line_size");
                            if (routelinesizePreference != null && routelinesizePreference instanceof ListPreference) {
                                ((ListPreference) routelinesizePreference).setValue("14");
                            }

                        } else if (newValue.equals("Green")) {
                            // Set font color
                            Preference fontcolorPreference = getPreferenceScreen().findPreference("font_color");
                            if (fontcolorPreference != null && fontcolorPreference instanceof ListPreference) {
                                ((ListPreference) fontcolorPreference).setValue("Green");
                            }

                            // Set font type
                            Preference fonttypePreference = getPreferenceScreen().findPreference("font_type");
                            if (fonttypePreference != null && fonttypePreference instanceof ListPreference) {
                                ((ListPreference) fonttypePreference).setValue("Normal");
                            }

                            // Set map type
                            Preference maptypePreference = getPreferenceScreen().findPreference("map_type");
                            if (maptypePreference != null && maptypePreference instanceof ListPreference) {
                                ((ListPreference) maptypePreference).setValue("Night");
                            }

                            // Set route line color
                            Preference routelinecolorPreference = getPreferenceScreen().findPreference("route_line_color");
                            if (routelinecolorPreference != null && routelinecolorPreference instanceof ListPreference) {
                                ((ListPreference) routelinecolorPreference).setValue("Green");
                            }

                            // Set route line size
                            Preference routelinesizePreference = getPreferenceScreen().findPreference("route_line_size");
                            if (routelinesizePreference != null && routelinesizePreference instanceof ListPreference) {
                                ((ListPreference) routelinesizePreference).setValue("14");
                            }

                        } else if (newValue.equals("Yellow")) {
                            // Set font color
                            Preference fontcolorPreference = getPreferenceScreen().findPreference("font_color");
                            if (fontcolorPreference != null && fontcolorPreference instanceof ListPreference) {
                                ((ListPreference) fontcolorPreference).setValue("Yellow");
                            }

                            // Set font type
                            Preference fonttypePreference = getPreferenceScreen().findPreference("font_type");
                            if (fonttypePreference != null && fonttypePreference instanceof ListPreference) {
                                ((ListPreference) fonttypePreference).setValue("Digital");
                            }

                            // Set map type
                            Preference maptypePreference = getPreferenceScreen().findPreference("map_type");
                            if (maptypePreference != null && maptypePreference instanceof ListPreference) {
                                ((ListPreference) maptypePreference).setValue("Night");
                            }

                            // Set route line color
                            Preference routelinecolorPreference = getPreferenceScreen().findPreference("route_line_color");
                            if (routelinecolorPreference != null && routelinecolorPreference instanceof ListPreference) {
                                ((ListPreference) routelinecolorPreference).setValue("Yellow");
                            }

                            // Set route line size
                            Preference routelinesizePreference = getPreferenceScreen().findPreference("route_line_size");
                            if (routelinesizePreference != null && routelinesizePreference instanceof ListPreference) {
                                ((ListPreference) routelinesizePreference).setValue("14");
                            }
                        }

                        // The chosen theme is saved after this returns true. The preset values
                        // have therefore reached the activity listener before the theme key does.
                        return true;
                    }
                });
            }

            // Font color
            Preference fontcolorPreference = getPreferenceScreen().findPreference("font_color");

            // Changing any of the five themed settings by hand marks the theme Custom. That
            // setValue does not run the theme listener above, so no preset is applied in response.
            if(fontcolorPreference != null) {
                fontcolorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Set theme to custom
                        Preference themePreference = getPreferenceScreen().findPreference("theme");
                        if (themePreference != null && themePreference instanceof ListPreference) {
                            ((ListPreference) themePreference).setValue("Custom");
                        }

                        // Returning true lets the hand-picked color be saved as chosen.
                        return true;
                    }
                });
            }

            // Font type
            Preference fonttypePreference = getPreferenceScreen().findPreference("font_type");

            // Same rule for the font type: a manual change switches the theme to Custom.
            if(fonttypePreference != null) {
                fonttypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Set theme to custom
                        Preference themePreference = getPreferenceScreen().findPreference("theme");
                        if (themePreference != null && themePreference instanceof ListPreference) {
                            ((ListPreference) themePreference).setValue("Custom");
                        }

                        return true;
                    }
                });
            }

            // Map type
            Preference maptypePreference = getPreferenceScreen().findPreference("map_type");

            // Same rule for the map type.
            if(maptypePreference != null) {
                maptypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Set theme to custom
                        Preference themePreference = getPreferenceScreen().findPreference("theme");
                        if (themePreference != null && themePreference instanceof ListPreference) {
                            ((ListPreference) themePreference).setValue("Custom");
                        }

                        return true;
                    }
                });
            }

            // Route line color
            Preference routeColorPreference = getPreferenceScreen().findPreference("route_line_color");

            // Same rule for the route line color.
            if(routeColorPreference != null) {
                routeColorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Set theme to custom
                        Preference themePreference = getPreferenceScreen().findPreference("theme");
                        if (themePreference != null && themePreference instanceof ListPreference) {
                            ((ListPreference) themePreference).setValue("Custom");
                        }

                        return true;
                    }
                });
            }

            // Route line size
            Preference routeLinePreference = getPreferenceScreen().findPreference("route_line_size");

            // Same rule for the route line size. It is the last of the five settings that the
            // theme presets also write.
            if(routeLinePreference != null) {
                routeLinePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Set theme to custom
                        Preference themePreference = getPreferenceScreen().findPreference("theme");
                        if (themePreference != null && themePreference instanceof ListPreference) {
                            ((ListPreference) themePreference).setValue("Custom");
                        }

                        return true;
                    }
                });
            }
        }
    }


    // Fragment containing the general settings.
    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.general_preferences, rootKey);

            // Allow only a maximum of 3 characters for currency symbol
            EditTextPreference editTextPrefcurrency = (EditTextPreference)getPreferenceManager().findPreference("currency");

            // Applied each time the edit dialog binds its field. Plain-text input, the select-all
            // (so typing replaces the old symbol) and the length cap are therefore set on every
            // opening, not once.
            editTextPrefcurrency.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.selectAll();
                    final int maxLength = 3;
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                }
            });

            // Four paid options are looked up by key: audio_tariff_change as a list,
            // auto_tariff_change as a switch, plus calibrate_percent and show_debug_panel. The
            // casts require those keys to have those preference types in general_preferences.
            ListPreference darkmodePreferenceList = (ListPreference)getPreferenceScreen().findPreference("audio_tariff_change");
            SwitchPreference darkmodePreferenceSwitch = (SwitchPreference)getPreferenceScreen().findPreference("auto_tariff_change");
            Preference calibratePreference = getPreferenceScreen().findPreference("calibrate_percent");
            Preference debugPreference = getPreferenceScreen().findPreference("show_debug_panel");

            // Same lock rule as full screen, decided once when this screen is built. A disabled
            // calibration entry cannot be clicked. The dialog's own subscription check further
            // down therefore only differs when the flag changed between building the screen and
            // the click.
            if(subscribed) {
                if (darkmodePreferenceList != null) {
                    darkmodePreferenceList.setIcon(R.drawable.ic_chevron_right_black_24dp);
                    darkmodePreferenceList.setEnabled(true);
                }

                if (darkmodePreferenceSwitch != null) {
                    darkmodePreferenceSwitch.setIcon(R.drawable.ic_chevron_right_black_24dp);
                    darkmodePreferenceSwitch.setEnabled(true);
                }

                if (calibratePreference != null) {
                    calibratePreference.setEnabled(true);
                    calibratePreference.setIcon(R.drawable.ic_chevron_right_black_24dp);
                }

                if (debugPreference != null) {
                    debugPreference.setEnabled(true);
                    debugPreference.setIcon(R.drawable.ic_chevron_right_black_24dp);
                }
            } else {
                if (darkmodePreferenceList != null) {
                    darkmodePreferenceList.setEnabled(false);
                    darkmodePreferenceList.setIcon(R.drawable.ic_baseline_lock_24);
                }

                if (darkmodePreferenceSwitch != null) {
                    darkmodePreferenceSwitch.setEnabled(false);
                    darkmodePreferenceSwitch.setIcon(R.drawable.ic_baseline_lock_24);
                }

                if (calibratePreference != null) {
                    calibratePreference.setEnabled(false);
                    calibratePreference.setIcon(R.drawable.ic_baseline_lock_24);
                }

                if (debugPreference != null) {
                    debugPreference.setEnabled(false);
                    debugPreference.setIcon(R.drawable.ic_baseline_lock_24);
                }
            }

            /////
            // Crossover Speed Preference
            /////
            Preference dialogPreferenceCrossoverSpeed = getPreferenceScreen().findPreference("crossover_speed");
            // The summary shows the stored float through String.valueOf, so the default 10 appears
            // as "10.0".
            dialogPreferenceCrossoverSpeed.setSummary(String.valueOf(dialogPreferenceCrossoverSpeed.getSharedPreferences().getFloat("crossover_speed", 10)));

            // Clicking opens a custom dialog that edits the float directly. The preference itself
            // never stores anything; only the dialog's confirm button writes the value.
            dialogPreferenceCrossoverSpeed.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // custom dialog
                    final Dialog alert = new Dialog(getContext());
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setContentView(R.layout.dialog_set_crossover_speed);

                    // The current value is read from the default preferences each time the dialog
                    // opens, so the dialog shows what was last saved, not the summary text.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

                    final EditText etCrossoverSpeed = alert.findViewById(R.id.etCrossoverSpeed);
                    etCrossoverSpeed.setText(String.valueOf(pref.getFloat("crossover_speed", 10)));
                    // Because the text is selected on focus and selected right away as well, the
                    // first keystroke replaces the old value.
                    etCrossoverSpeed.setSelectAllOnFocus(true);
                    etCrossoverSpeed.selectAll();

                    Button btnDlgYes = alert.findViewById(R.id.btnDlgYes);
                    btnDlgYes.setText(getString(R.string.stringMsg012));

                    btnDlgYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                SharedPreferences.Editor editor = pref.edit();
                                // A decimal comma reads as the point. Input that does not parse as
                                // a float is caught, nothing is stored, and the dialog still
                                // closes. A parsed value goes through apply, so the activity
                                // listener updates MainActivity.crossoverSpeed.
                                editor.putFloat("crossover_speed", Float.parseFloat(etCrossoverSpeed.getText().toString().replace(',', '.')));
                                editor.apply();
                                // The summary gets the text as typed, so "12,5" is stored as 12.5
                                // but shown as "12,5". When parsing fails this line is skipped and
                                // the old summary stays.
                                dialogPreferenceCrossoverSpeed.setSummary(etCrossoverSpeed.getText().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Hide the keyboard
                            InputMethodManager imm = (InputMethodManager)alert.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden with the field's window token before dismiss,
                            // while that window still exists.
                            imm.hideSoftInputFromWindow(etCrossoverSpeed.getWindowToken(), 0);

                            alert.dismiss();
                        }
                    });

                    // Cancel saves nothing and leaves the summary unchanged; it only hides the
                    // keyboard and closes.
                    Button btnDlgNo = alert.findViewById(R.id.btnDlgNo);
                    btnDlgNo.setText(getString(R.string.stringMsg011));

                    btnDlgNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hide the keyboard
                            InputMethodManager imm = (InputMethodManager)alert.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(etCrossoverSpeed.getWindowToken(), 0);

                            alert.dismiss();
                        }
                    });

                    // Set focus to the edit text
                    etCrossoverSpeed.requestFocus();

                    // Position the widget
                    Window window = alert.getWindow();
                    WindowManager.LayoutParams wlp = window.getAttributes();

                    // The dialog is centered and stretched to full width with its height fitting
                    // its content. show comes after this layout so the dialog opens at that size.
                    wlp.gravity = Gravity.CENTER;
                    window.setAttributes(wlp);

                    alert.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    alert.show();

                    // Show the keyboard
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            // Runs 200 ms after show, once the dialog window is up and the field
                            // has focus; a soft input request for a view whose window is not shown
                            // yet can be ignored. getActivity is read when this runs, so the
                            // fragment must still be attached then.
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(etCrossoverSpeed, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 200);

                    return true;
                }
            });
            /////
            // End Crossover Speed Preference
            /////

            /////
            // Calibrate Preference
            /////
            DecimalFormat df = new DecimalFormat("0.0");
            // The stored percent is 0 until the calibration dialog first saves one.
            int calibrate_percent = calibratePreference.getSharedPreferences().getInt("calibrate_percent", 0);

            // The summary's arguments depend on the unit that the activity listener set. With "km"
            // they are the percent and the percent × 10; otherwise they are the percent and the
            // percent × 17.6, formatted to one decimal. For a stored 5 that gives 5 and 50, or 5
            // and "88.0".
            if (MainActivity.units.equals("km")) {
                calibratePreference.setSummary(getContext().getString(R.string.pref_percent_metric, calibrate_percent, calibrate_percent * 10));
            } else {
                calibratePreference.setSummary(getContext().getString(R.string.pref_percent_imperial, calibrate_percent, df.format(calibrate_percent * 17.6)));
            }

            calibratePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // custom dialog
                    final Dialog alert = new Dialog(getContext());
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setContentView(R.layout.dialog_set_calibration_percent);
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Read again on every opening, since a save from an earlier dialog may have
                    // changed the value after this screen was built.
                    int calibrate_percent = pref.getInt("calibrate_percent", 0);

                    final TextView tvCrossoverSpeedStatus = alert.findViewById(R.id.tvCrossoverSpeedStatus);

                    if (MainActivity.units.equals("km")) {
                        tvCrossoverSpeedStatus.setText(getContext().getString(R.string.pref_percent_metric, calibrate_percent, calibrate_percent * 10));
                    } else {
                        tvCrossoverSpeedStatus.setText(getContext().getString(R.string.pref_percent_imperial, calibrate_percent, df.format(calibrate_percent * 17.6)));
                    }

                    final SeekBarNegativeValues sbCalibration = alert.findViewById(R.id.sbCalibration);
                    sbCalibration.setMin(-50);
                    sbCalibration.setMax(50);
                    // The value is kept with an offset of 50. A stored v is set as progress v + 50
                    // and saved back as progress − 50, so an untouched bar keeps v. For example,
                    // −20 goes in as 30 and comes back as −20.
                    sbCalibration.setProgress(pref.getInt("calibrate_percent", 0) + 50);

                    // Refreshes the summary from the value just read, so it catches up with any
                    // save made since this screen was built.
                    if (MainActivity.units.equals("km")) {
                        calibratePreference.setSummary(getContext().getString(R.string.pref_percent_metric, calibrate_percent, calibrate_percent * 10));
                    } else {
                        calibratePreference.setSummary(getContext().getString(R.string.pref_percent_imperial, calibrate_percent, df.format(calibrate_percent * 17.6)));
                    }

                    // The subscription flag is checked again at click time. With it set, dragging
                    // updates the status text live, and nothing is saved until the confirm button
                    // is pressed.
                    if(subscribed) {
                        sbCalibration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                try {
                                    if (MainActivity.units.equals("km")) {
                                        tvCrossoverSpeedStatus.setText(getContext().getString(R.string.pref_percent_metric, progress, progress * 10));
                                    } else {
                                        tvCrossoverSpeedStatus.setText(getContext().getString(R.string.pref_percent_imperial, progress, df.format(progress * 17.6)));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Without a subscription the bar is put at 50, the status text and summary
                        // show zero, and 0 is saved at once. No change listener is attached, so
                        // dragging does not update the text.
                        sbCalibration.setProgress(50);

                        if (MainActivity.units.equals("km")) {
                            tvCrossoverSpeedStatus.setText(getContext().getString(R.string.pref_percent_metric, 0, 0));
                        } else {
                            tvCrossoverSpeedStatus.setText(getContext().getString(R.string.pref_percent_imperial, 0, df.format(0.0)));
                        }

                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("calibrate_percent", 0);
                        editor.apply();

                        if (MainActivity.units.equals("km")) {
                            calibratePreference.setSummary(getContext().getString(R.string.pref_percent_metric, 0, 0));
                        } else {
                            calibratePreference.setSummary(getContext().getString(R.string.pref_percent_imperial, 0, df.format(0.0)));
                        }
                    }

                    Button btnDlgYes = alert.findViewById(R.id.btnDlgYes);
                    btnDlgYes.setText(getString(R.string.stringMsg012));

                    btnDlgYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                SharedPreferences.Editor editor = pref.edit();
                                // Saves progress − 50. apply updates the in-memory value at once
                                // and writes to disk later, and the activity listener then copies
                                // the value into MainActivity.calibrate_percent. Progress 60 saves
                                // 10, shown as 10 and 100 with "km" or 10 and "176.0" otherwise.
                                editor.putInt("calibrate_percent", sbCalibration.getProgress() - 50);
                                editor.apply();

                                if (MainActivity.units.equals("km")) {
                                    calibratePreference.setSummary(getContext().getString(R.string.pref_percent_metric, (sbCalibration.getProgress() - 50), (sbCalibration.getProgress() - 50) * 10));
                                } else {
                                    calibratePreference.setSummary(getContext().getString(R.string.pref_percent_imperial, (sbCalibration.getProgress() - 50), df.format((sbCalibration.getProgress() - 50) * 17.6)));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The dialog closes even when saving throws; in that case only the
                            // stack trace is printed.
                            alert.dismiss();
                        }
                    });

                    Button btnDlgNo = alert.findViewById(R.id.btnDlgNo);
                    btnDlgNo.setText(getString(R.string.stringMsg011));

                    // Cancel closes without saving, and the bar position is discarded.
                    btnDlgNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });

                    // Position the widget
                    Window window = alert.getWindow();
                    WindowManager.LayoutParams wlp = window.getAttributes();

                    // Same centered, full-width layout as the crossover dialog, but without the
                    // keyboard steps because this dialog has no text field.
                    wlp.gravity = Gravity.CENTER;
                    window.setAttributes(wlp);

                    alert.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    alert.show();

                    return true;
                }
            });
            /////
            // End Calibrate Preference
            /////
        }
    }


    // Fragment containing the map settings.
    public static class MapPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.map_preferences, rootKey);
        }
    }
}
