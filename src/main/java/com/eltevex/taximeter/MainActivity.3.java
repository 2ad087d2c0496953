package com.eltevex.taximeter;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * The static settings fields are read by static helpers such as getSpeed, so they must be assigned
 * before those helpers run.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback,
        Runnable {

    //var
    public static String units, language, calculatingType, currency, audio_tariff_change;
    public static boolean subscribed;

    //views
    TextView tvCurrency, tvPause, tvSpeedMeter, tvDistanceMeter, tvTimeMeter, tvWaitingTimeMeter;
    TextView tvSpeedMeterTitle, tvDistanceMeterTitle, tvTimeMeterTitle, tvWaitingTimeMeterTitle, tvPriceMeter;
    ImageView ivTaximeterPauseSignal;

    //MediaPlayer
    MediaPlayer mpDingDong = new MediaPlayer();

    //float
    float volClick = (float) (1 - (Math.log(100 - 100) / Math.log(100)));

    //****************************************************************************************************************

    //SHOW DATA INTO TEXTVIEWS METHOD
    private void updateDisplayText(String strPrice, String strDistance, String strSpeed, String strTimeMeter, String strWaitingTimeMeter) {
        tvPriceMeter.setText(strPrice);
        tvDistanceMeter.setText(strDistance);
        tvSpeedMeter.setText(strSpeed);
        tvTimeMeter.setText(strTimeMeter);
        tvWaitingTimeMeter.setText(strWaitingTimeMeter);
    }

    /**
     * This leaves the speed field showing its last value.
     */
    private void updateDisplayTextWithoutSpeed(String strPrice, String strDistance, String strTimeMeter, String strWaitingTimeMeter) {
        tvPriceMeter.setText(strPrice);
        tvDistanceMeter.setText(strDistance);
        tvTimeMeter.setText(strTimeMeter);
        tvWaitingTimeMeter.setText(strWaitingTimeMeter);
    }

    //****************************************************************************************************************

    //UPDATE TITLES OF TEXTVIEWS
    @SuppressLint("SetTextI18n")
    private void updateTitleLabels() {

        tvCurrency.setText(currency);

        String strUnitsCustom;

        // The speed title shows km/h only for "km" and mph for every other unit. The distance
        // title shows the raw units value.
        if (units.equals("km")) strUnitsCustom = getString(R.string.stringMsg127) + " (km/h)";
        else strUnitsCustom = getString(R.string.stringMsg127) + " (mph)";
        tvSpeedMeterTitle.setText(strUnitsCustom);

        strUnitsCustom = getString(R.string.stringMsg128) + " (" + units + ")";
        tvDistanceMeterTitle.setText(strUnitsCustom);

        strUnitsCustom = getString(R.string.stringMsg129);
        tvTimeMeterTitle.setText(strUnitsCustom);

        strUnitsCustom = getString(R.string.stringMsg147);
        tvWaitingTimeMeterTitle.setText(strUnitsCustom);

        TextView tvCalculateType = findViewById(R.id.tvCalculateType);
        // Any calculatingType other than "distance+wait" is labelled D+T.
        if (calculatingType.equals("distance+wait"))
            tvCalculateType.setText("D+W");
        else
            tvCalculateType.setText("D+T");
    }

    //****************************************************************************************************************

    //CHANGE FULL SCREEN MODE
    private void changeFullScreen(boolean ifFull) {
        // Full screen is allowed only for subscribers. For everyone else the flag is always
        // cleared, whatever ifFull says.
        if(subscribed) {
            if (ifFull) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    //****************************************************************************************************************

    //CHANGE FONT OF TEXTVIEWS
    private void changeFont(String strFont, int strFontColor) {

        final Typeface typeFace;

        // Only "Digital" selects the seven-segment font. Any other value uses the bold font at
        // larger sizes, 64/42 instead of 56/34, given in sp by setTextSize.
        if (strFont.equals("Digital")) {
            typeFace = ResourcesCompat.getFont(this, R.font.dseg7classic_bold);

            tvPriceMeter.setTypeface(typeFace, Typeface.NORMAL);
            tvPriceMeter.setTextSize(56);
            tvPriceMeter.setTextColor(strFontColor);

            tvSpeedMeter.setTypeface(typeFace, Typeface.NORMAL);
            tvSpeedMeter.setTextSize(34);
            tvSpeedMeter.setTextColor(strFontColor);

            tvDistanceMeter.setTypeface(typeFace, Typeface.NORMAL);
            tvDistanceMeter.setTextSize(34);
            tvDistanceMeter.setTextColor(strFontColor);

            tvTimeMeter.setTypeface(typeFace, Typeface.NORMAL);
            tvTimeMeter.setTextSize(34);
            tvTimeMeter.setTextColor(strFontColor);

            tvWaitingTimeMeter.setTypeface(typeFace, Typeface.NORMAL);
            tvWaitingTimeMeter.setTextSize(34);
            tvWaitingTimeMeter.setTextColor(strFontColor);

        } else {
            typeFace = ResourcesCompat.getFont(this, R.font.fakt_black);

            tvPriceMeter.setTypeface(typeFace, Typeface.BOLD);
            tvPriceMeter.setTextSize(64);
            tvPriceMeter.setTextColor(strFontColor);

            tvSpeedMeter.setTypeface(typeFace, Typeface.BOLD);
            tvSpeedMeter.setTextSize(42);
            tvSpeedMeter.setTextColor(strFontColor);

            tvDistanceMeter.setTypeface(typeFace, Typeface.BOLD);
            tvDistanceMeter.setTextSize(42);
            tvDistanceMeter.setTextColor(strFontColor);

            tvTimeMeter.setTypeface(typeFace, Typeface.BOLD);
            tvTimeMeter.setTextSize(42);
            tvTimeMeter.setTextColor(strFontColor);

            tvWaitingTimeMeter.setTypeface(typeFace, Typeface.BOLD);
            tvWaitingTimeMeter.setTextSize(42);
            tvWaitingTimeMeter.setTextColor(strFontColor);
        }

        tvPause.setTextColor(strFontColor);

        // SRC_IN keeps the icon's shape and replaces its color, so the pause icon matches the text
        // color.
        ivTaximeterPauseSignal.setColorFilter(strFontColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    //****************************************************************************************************************

    //CHANGING THE COLOR OF THE TEXT IN TEXTVIEWS
    private int getFontColorInt(String strColor) {
        // Red is the default, so a color name that is not listed below falls back to red.
        int strFontColorRe = getResources().getColor(R.color.fontColorRed);
        switch (strColor) {
            case "Red":
                strFontColorRe = getResources().getColor(R.color.fontColorRed);
                break;
            case "Yellow":
                strFontColorRe = getResources().getColor(R.color.fontColorYellow);
                break;
            case "Green":
                strFontColorRe = getResources().getColor(R.color.fontColorGreen);
                break;
            case "Blue":
                strFontColorRe = getResources().getColor(R.color.fontColorBlue);
                break;
            case "Orange":
                strFontColorRe = getResources().getColor(R.color.fontColorOrange);
                break;
            case "White":
                strFontColorRe = getResources().getColor(R.color.fontColorWhite);
                break;
        }
        return strFontColorRe;
    }

    //****************************************************************************************************************

    //PLAY TARIFF CHANGE SOUND
    protected void managerOfSound() {
        if (audio_tariff_change.equals("ding")) {
            if (mpDingDong != null) {
                // The previous player is reset and released before a new one is created, so only
                // one MediaPlayer is held at a time.
                mpDingDong.reset();
                mpDingDong.release();
            }
            mpDingDong = MediaPlayer.create(this, R.raw.ding_sound_effect_2_1);
            mpDingDong.setVolume(volClick, volClick);
            mpDingDong.start();
        }
        else if(audio_tariff_change.equals("ding+voice")) {
            if (mpDingDong != null) {
                mpDingDong.reset();
                mpDingDong.release();
            }
            // The voice clip is picked by the exact locale string, and only these five are
            // matched.
            if(language.equals("en_US"))
                mpDingDong = MediaPlayer.create(this, R.raw.tariff_changed_english);
            else if(language.equals("fi_FI"))
                mpDingDong = MediaPlayer.create(this, R.raw.tariff_changed_finnish);
            else if(language.equals("de_DE"))
                mpDingDong = MediaPlayer.create(this, R.raw.tariff_changed_german);
            else if(language.equals("pt_BR"))
                mpDingDong = MediaPlayer.create(this, R.raw.tariff_changed_portuguese);
            else if(language.equals("ru_RU"))
                mpDingDong = MediaPlayer.create(this, R.raw.tariff_changed_russian);

            mpDingDong.setVolume(volClick, volClick);
            mpDingDong.start();
        }
    }

    //****************************************************************************************************************


    //COUNT DISTANCE
    public static float distance(float lat_a, float lng_a, float lat_b, float lng_b) {
        // Haversine great-circle distance. The radius is in miles, so c times the radius gives
        // miles, and the result is then turned into meters. For example, 1 degree of latitude at
        // the same longitude gives c = 0.017453, about 69.09 miles, which is about 111,170 m.
        double earthRadius = 3958.75;
        double latDiff = Math.toRadians(lat_b - lat_a);
        double lngDiff = Math.toRadians(lng_b - lng_a);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                Math.cos(Math.toRadians(lat_a)) * Math.cos(Math.toRadians(lat_b)) *
                Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = earthRadius * c;

        // Meters per mile, held as an int, so the result is in meters whatever the display units
        // are.
        int meterConversion = 1609;

        return (float) (distance * meterConversion);
    }

    //****************************************************************************************************************

    //FORMAT TIME
    public static String getTime(long time) {
        String formattedTime;

        // The time is in milliseconds. At one hour or more it shows h:mm:ss, so 3,725,000 ms gives
        // "1:02:05". Below one hour it shows m:ss, so 125,000 ms gives "2:05".
        if (time >= 60 * 60 * 1000) {
            formattedTime = String.format(Locale.getDefault(),
                    "%d:%02d:%02d",
                    time / (60 * 60 * 1000),
                    (time % (60 * 60 * 1000)) / (60 * 1000),
                    (time % (60 * 1000)) / 1000);
        } else {
            formattedTime = String.format(Locale.getDefault(),
                    "%01d:%02d",
                    (time % (60 * 60 * 1000)) / (60 * 1000),
                    (time % (60 * 1000)) / 1000);
        }
        return formattedTime;
    }

    //****************************************************************************************************************

    // SPEED FROM GPS LOCATION
    public static String getSpeed(Location location) {
        String user_speed;

        // Location.getSpeed is in m/s. Times 3.6 gives km/h, and times 2.23694 gives mph, so 10
        // m/s shows "36" or "22.4". The "0.#" pattern drops a trailing ".0". Every unit other than
        // "km" shows mph, and units must not be null.
        if (units.equals("km")) {
            DecimalFormat user_speed_decimal = new DecimalFormat("0.#");
            user_speed = user_speed_decimal.format(location.getSpeed() * 3.6);
        } else if(units.equals("mpgus") || units.equals("mpguk") || units.equals("mi")){
            DecimalFormat user_speed_decimal = new DecimalFormat("0.#");
            user_speed = user_speed_decimal.format(location.getSpeed() * 2.23694);
        } else {
            DecimalFormat user_speed_decimal = new DecimalFormat("0.#");
            user_speed = user_speed_decimal.format(location.getSpeed() * 2.23694);
        }
        return user_speed;
    }

    //****************************************************************************************************************

    // Deletes the cached map zoom tables file once, remembered in preferences
    private void fixGoogleMapBug() {
        SharedPreferences googleBug = getSharedPreferences("google_bug", Context.MODE_PRIVATE);
        // This runs only once per install. The flag is written whatever delete returns, and a
        // missing file is not an error.
        if (!googleBug.contains("fixed")) {
            File corruptedZoomTables = new File(getFilesDir(), "ZoomTables.data");
            corruptedZoomTables.delete();
            googleBug.edit().putBoolean("fixed", true).apply();
        }
    }

    //****************************************************************************************************************

    //RATE US
    public void rateMe(View view) {
        try {
            // The market scheme opens the store app. When no activity handles it,
            // ActivityNotFoundException is thrown and the web page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    //****************************************************************************************************************

    // REQUEST OVERLAY PERMISSION
    private void askForSystemOverlayPermission() {
        // Settings.canDrawOverlays exists only from API 23, so older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                // The request code 123 identifies this request when its result comes back.
                startActivityForResult(intent, 123);
            }
        }
    }
}
