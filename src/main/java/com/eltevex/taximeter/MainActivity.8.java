package com.eltevex.taximeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.SquareCap;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Main screen of the taximeter: it draws the recorded route on the map, shows the start/stop/pause
 * state and the sliding tools bar, and listens for taximeter and battery broadcasts.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, Runnable {
    static public boolean subscribed, readDb, taximeterPaused, show_debug_panel, animationFinished, autoHideBottomButtons, showMap, importDB, changedLanguage;
    static public int routeLineColor, routeLineSize, pauseLineColor, fontColor;
    public static Tariffs activeTariff;
    static public String fontType, mapType;
    boolean drawingRouteLine;
    int routeLineSizeBlack=24;
    private final static String TAG;
    int noOfPolyLine = 0;
    private Timer timer;
    public PolylineOptions myPolylineOptionsInstance, myPolylineOptionsInstanceBlackLine;
    Animation slide_up, slide_down;
    private FirebaseAnalytics firebaseAnalytics;
    LinearLayout llTools;
    public GoogleMap mMap;
    ImageView ivShowToolsMenu;
    ImageView ivTaximeterStatus;
    TextView tvDebug;
    TextView tvTariffChange;
    TextView tvTaximeterStart;
    TextView tvTaximeterStop;

    @Override
    protected void onResume() {
        super.onResume();
        if (changedLanguage) {
            Handler handler = new Handler();
            // Posted rather than called directly, so recreate() runs only after onResume() has
            // returned. The flag is cleared first so the recreated activity's onResume() takes the
            // normal branch and does not recreate again.
            handler.postDelayed(new Runnable() { public void run() {changedLanguage=false; recreate();}}, 0);
        } else {
            // The extra is read when putExtra() is called, so the service receives
            // close_widget=true even though the flag is reset right after.
            closeWidget=true;
            if (Taximeter.showWidget) {
                // Overlay permission is only checked at runtime from API 23; on older versions the
                // widget service is started without this check.
                if ((Build.VERSION.SDK_INT >= 23) && (!Settings.canDrawOverlays(this))) {
                    ((Taximeter) getApplication()).errorWidgetToast();
                } else {
                      startService(new Intent(this, FloatingWidgetService.class)
                        .putExtra("activity_background", true)
                        .putExtra("close_widget",closeWidget));
                }
            }
            closeWidget=false;
            readDb = true;

            if (((Taximeter) getApplication()).getFirebaseAnalytics() != null) {
                this.firebaseAnalytics = ((Taximeter) getApplication()).getFirebaseAnalytics();
            }
            // The pause colour is chosen to contrast with the route colour: blue when the route is
            // red or orange, red otherwise.
            if (routeLineColor == getResources().getColor(R.color.fontColorRed) || routeLineColor == getResources().getColor(R.color.fontColorOrange)) {
                pauseLineColor = getResources().getColor(R.color.fontColorBlue);
            } else {
                pauseLineColor=getResources().getColor(R.color.fontColorRed);
            }
            // The black outline is 6 px wider than the route line, so 3 px shows on each side. For
            // example, a route size of 10 gives an outline of 16.
            routeLineSizeBlack = routeLineSize + 6;
            myPolylineOptionsInstance = new PolylineOptions();
            myPolylineOptionsInstance.color(routeLineColor);
            myPolylineOptionsInstance.width(routeLineSize);
            myPolylineOptionsInstance.jointType(JointType.ROUND);
            myPolylineOptionsInstanceBlackLine = new PolylineOptions();
            myPolylineOptionsInstanceBlackLine.color(Color.argb(255, 0, 0, 0));
            myPolylineOptionsInstanceBlackLine.width(routeLineSizeBlack);
            myPolylineOptionsInstanceBlackLine.jointType(JointType.ROUND);//NOSONAR
            // PolylineOptions starts at z-index 0, so the outline gets -1 and is drawn beneath the
            // coloured line.
            myPolylineOptionsInstanceBlackLine.zIndex(myPolylineOptionsInstance.getZIndex() - 1);
            checkSubscription();

            // While a database import is in progress, the map, labels and tools bar are not
            // refreshed.
            if (!importDB) {
                checkLastRowDriving();
                ivTaximeterStatus.setColorFilter(ContextCompat.getColor(this, R.color.taximeterStatusGrey), PorterDuff.Mode.SRC_IN);
                updateMapStyle(mapType);
                updateTitleLabels();
                RelativeLayout rlMap = findViewById(R.id.rlMap);
                ivShowToolsMenu = findViewById(R.id.ivShowToolsMenu);
                if (showMap) {
                    // These styles have light backgrounds, so the menu button gets a dark
                    // translucent circle. Dark styles and the hidden-map case use a white one. An
                    // alpha of 100 out of 255 is about 39% opacity.
                    if (mapType.equals("Normal") || mapType.equals("Terrain") || mapType.equals("Silver") || mapType.equals("Retro") || mapType.equals("Satellite")) {
                        Drawable mDrawable;
                        mDrawable = getResources().getDrawable(R.drawable.progress_circles);
                        mDrawable.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
                        mDrawable.setAlpha(100);
                        ivShowToolsMenu.setBackground(mDrawable);
                        ivShowToolsMenu.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
                    } else {
                        Drawable mDrawable;
                        mDrawable = getResources().getDrawable(R.drawable.progress_circles);
                        mDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
                        mDrawable.setAlpha(100);
                        ivShowToolsMenu.setBackground(mDrawable);
                        ivShowToolsMenu.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
                    }
                    rlMap.setVisibility(View.VISIBLE);// change the visibility
                } else {
                    Drawable mDrawable;
                    mDrawable = getResources().getDrawable(R.drawable.progress_circles);
                    mDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
                    mDrawable.setAlpha(100);
                    ivShowToolsMenu.setBackground(mDrawable);
                    ivShowToolsMenu.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
                    rlMap.setVisibility(View.GONE);// change the visibility
                }

                // onResume() can run many times, so any running slide is stopped and the old
                // listeners are dropped before new ones are attached. This stops listeners from
                // stacking up.
                llTools.clearAnimation();
                slide_down.cancel();
                slide_up.cancel();
                slide_down.setAnimationListener(null);
                slide_up.setAnimationListener(null);

                slide_down.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        llTools.clearAnimation();
                        llTools.setVisibility(View.GONE);
                        // Only the end of a slide-down reopens the button in auto-hide mode. The
                        // whole show-and-hide cycle must finish before another tap is accepted.
                        animationFinished = true;
                        if (!autoHideBottomButtons) {
                            ivShowToolsMenu.setImageResource(R.drawable.ic_baseline_forward_24_up);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                slide_up.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        llTools.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        llTools.clearAnimation();

                        // In auto-hide mode animationFinished stays false while the bar is shown.
                        // Taps during the 3 s visible period are ignored until the slide-down
                        // ends.
                        if (autoHideBottomButtons) {
                            // Hide the tools again automatically
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    llTools.startAnimation(slide_down);

                                }
                            }, 3000L);   //3 seconds

                        } else {
                            ivShowToolsMenu.setImageResource(R.drawable.ic_baseline_forward_24_down);
                            animationFinished = true;
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                });

                ivShowToolsMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Auto-hide mode only opens the bar, and only when no cycle is running.
                        // Otherwise the tap toggles the bar, and the state is kept in the
                        // "slide_up_down" preference.
                        if (autoHideBottomButtons) {
                            if (animationFinished) {
                                animationFinished = false;
                                llTools.startAnimation(slide_up);
                            }
                        } else {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            boolean slide_up_down_status = prefs.getBoolean("slide_up_down", false);
                            // A stored true means the bar is currently hidden. A missing
                            // preference defaults to false, which means shown.
                            if (slide_up_down_status) {
                                llTools.startAnimation(slide_up);
                                prefsEditor.putBoolean("slide_up_down", false);
                                prefsEditor.apply();
                            } else {
                                llTools.startAnimation(slide_down);
                                prefsEditor.putBoolean("slide_up_down", true);
                                prefsEditor.apply();
                            }
                        }
                    }
                });

                // In auto-hide mode the bar always starts hidden, whatever the stored preference
                // says.
                if (autoHideBottomButtons) {
                    llTools.setVisibility(View.GONE);
                    llTools.startAnimation(slide_down);
                    ivShowToolsMenu.setImageResource(R.drawable.ic_baseline_forward_24_up);
                    PreferenceManager.getDefaultSharedPreferences(this);
                } else {
                    // Restores the last manual show/hide state, so the bar keeps its position
                    // across resumes.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean slide_up_down_status = prefs.getBoolean("slide_up_down", false);
                    if (slide_up_down_status) {
                        llTools.setVisibility(View.GONE);
                        ivShowToolsMenu.setImageResource(R.drawable.ic_baseline_forward_24_up);
                    } else {
                        llTools.setVisibility(View.VISIBLE);
                        ivShowToolsMenu.setImageResource(R.drawable.ic_baseline_forward_24_down);
                    }
                }

                // The debug panel is shown only when both subscribed and show_debug_panel are set.
                // The visibility checks avoid needless setVisibility calls.
                if (subscribed && show_debug_panel) {
                    if (tvDebug.getVisibility() == View.GONE)
                        tvDebug.setVisibility(View.VISIBLE);
                } else {
                    if (tvDebug.getVisibility() == View.VISIBLE)
                        tvDebug.setVisibility(View.GONE);
                }

                // The buttons reflect three states: running, paused (the pause overlay is visible)
                // and stopped (green start button).
                if (Taximeter.taximeterStarted) {
                    if (taximeterPaused) {
                        RelativeLayout rlPause = findViewById(R.id.rlPause);
                        rlPause.setVisibility(View.VISIBLE);
                        tvTaximeterStart.setBackgroundResource(R.drawable.rounded_button_orange);
                        tvTaximeterStart.setText(R.string.stringMsg152);
                        tvTaximeterStop.setBackgroundResource(R.drawable.rounded_button_red);
                    } else {
                        RelativeLayout rlPause = findViewById(R.id.rlPause);
                        rlPause.setVisibility(View.INVISIBLE);
                        tvTaximeterStart.setBackgroundResource(R.drawable.rounded_button_orange);
                        tvTaximeterStart.setText(R.string.stringMsg141);
                        tvTaximeterStop.setBackgroundResource(R.drawable.rounded_button_red);
                    }
                } else {
                    RelativeLayout rlPause = findViewById(R.id.rlPause);
                    rlPause.setVisibility(View.INVISIBLE);
                    tvTaximeterStart.setBackgroundResource(R.drawable.rounded_button_green);
                    tvTaximeterStop.setBackgroundResource(R.drawable.rounded_button);
                    tvTaximeterStart.setText(R.string.stringMsg017);
                    //When taximeter is stopped
                    if (timer != null) {
                        this.timer.cancel();
                        this.timer.purge();
                        this.timer = null;
                    }
                }
                Log.e("onResume()1", "Executed taximeterStarted = " + Taximeter.taximeterStarted.toString());
                if (MainActivity.activeTariff != null) {
                    this.tvTariffChange.setText(MainActivity.activeTariff.getName());
                    Log.e("onResume()3", "MainActivity.activeTariff=" + MainActivity.activeTariff.getName());
                } else {
                    Log.e("onResume()3", "MainActivity.activeTariff=null");
                }

                changeFont(fontType, fontColor);
                // Data is reloaded on every resume, after the fonts and labels have been set.
                refreshData task = new refreshData(this);
                task.execute();
            }
        }
        // Listen for taximeter and battery broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.eltevex.taximeter.broadcast");
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        registerReceiver(taximeterReceiver, intentFilter);
    }

    // Whether this activity is currently bound to the service
    private boolean mBound = false;


    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the service.
        bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // unbindService() is only called while mBound is true, so a connection that was never
        // established is not unbound.
        if (mBound) {
            // Unbind from the service.
            unbindService(mServiceConnection);//NOSONAR
            mBound = false;
        }
        super.onStop();
    }

    // Monitors the state of the connection to the service.
    private final ServiceConnection mServiceConnection;

    boolean closeWidget;

    private BroadcastReceiver taximeterReceiver;

    /**
     * Draws the route as separate polylines wherever the enabled flag changes. Each run of points
     * takes the route colour when enabled is 1 and the pause colour otherwise. routeList must not
     * be empty, because get(0) places the start marker.
     */
    private void drawLine1(GoogleMap map, ArrayList<Route> routeList) {
        int i;
        if (map != null) {
            map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.start_blue)).position(routeList.get(0).getLokacija()));
            List<LatLng> list = new ArrayList<>();
            for (i = 0; i < routeList.size(); i++) {
                list.add(routeList.get(i).getLokacija());
                // The last point closes the final segment. Its colour comes from the last point's
                // enabled value.
                if (i == (routeList.size() - 1)) {
                    if (routeList.get(i).getEnabled() == 1) {
                        myPolylineOptionsInstance = new PolylineOptions();
                        myPolylineOptionsInstance.color(routeLineColor);
                        myPolylineOptionsInstance.width(routeLineSize);
                    } else {
                        myPolylineOptionsInstance = new PolylineOptions();
                        myPolylineOptionsInstance.color(pauseLineColor);
                        myPolylineOptionsInstance.width(routeLineSize);
                    }
                    myPolylineOptionsInstance.addAll(list);
                    map.addPolyline(myPolylineOptionsInstance);
                    list.clear();
                } else if (i > 0) {
                    // On a change, point i is already in the list, so the finished segment ends at
                    // i. Point i is then re-added to start the next one, so the segments join
                    // without a gap.
                    if (routeList.get(i - 1).getEnabled() != routeList.get(i).getEnabled()) {
                        if (routeList.get(i - 1).getEnabled() == 1) {
                            myPolylineOptionsInstance = new PolylineOptions();
                            myPolylineOptionsInstance.color(routeLineColor);
                            myPolylineOptionsInstance.width(routeLineSize);
                        } else {
                            myPolylineOptionsInstance = new PolylineOptions();
                            myPolylineOptionsInstance.color(pauseLineColor);
                            myPolylineOptionsInstance.width(routeLineSize);
                        }
                        myPolylineOptionsInstance.addAll(list);
                        map.addPolyline(myPolylineOptionsInstance);
                        list.clear();
                        list.add(routeList.get(i).getLokacija());
                    }
                }
            }
        }
    }

    /**
     * Redraws the whole route after clearing the map. routeList must not be empty.
     * drawingRouteLine blocks drawLine2() while the options objects are being rebuilt.
     */
    private void drawLine(GoogleMap map, ArrayList<Route> routeList) {
        map.clear();
        drawingRouteLine=true;
        myPolylineOptionsInstanceBlackLine = new PolylineOptions();
        myPolylineOptionsInstanceBlackLine.color(Color.argb(255, 0, 0, 0));
        myPolylineOptionsInstanceBlackLine.width(routeLineSizeBlack);
        myPolylineOptionsInstanceBlackLine.startCap(new RoundCap());
        myPolylineOptionsInstanceBlackLine.endCap(new RoundCap());
        myPolylineOptionsInstanceBlackLine.jointType(JointType.ROUND);//NOSONAR
        map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.start_blue)).position(routeList.get(0).getLokacija()));
        List<LatLng> list = new ArrayList<>();
        boolean initRound = true;
        for (int i = 0; i < routeList.size(); i++) {                                //NOSONAR
            // The black outline collects every point as a single polyline, whatever the enabled
            // state, and is drawn under all the coloured segments.
            myPolylineOptionsInstanceBlackLine.add(routeList.get(i).getLokacija());
            list.add(routeList.get(i).getLokacija());
            if (i == (routeList.size() - 1)) {
                if (routeList.get(i).getEnabled() == 1) {
                    myPolylineOptionsInstance = new PolylineOptions();
                    myPolylineOptionsInstance.color(routeLineColor);
                    myPolylineOptionsInstance.width(routeLineSize);
                } else {
                    myPolylineOptionsInstance = new PolylineOptions();
                    myPolylineOptionsInstance.color(pauseLineColor);
                    myPolylineOptionsInstance.width(routeLineSize);
                }
                myPolylineOptionsInstance.startCap(new RoundCap());
                myPolylineOptionsInstance.jointType(JointType.ROUND);//NOSONAR
                myPolylineOptionsInstance.addAll(list);
                map.addPolyline(myPolylineOptionsInstance);
                list.clear();
                // After the final segment is drawn, a new options object is started at the last
                // point with the last point's colour. drawLine2() extends the route from there.
                if (routeList.get(i).getEnabled() == 1) {
                    myPolylineOptionsInstance = new PolylineOptions();
                    myPolylineOptionsInstance.color(routeLineColor);
                    myPolylineOptionsInstance.width(routeLineSize);
                } else {
                    myPolylineOptionsInstance = new PolylineOptions();
                    myPolylineOptionsInstance.color(pauseLineColor);
                    myPolylineOptionsInstance.width(routeLineSize);
                }
                myPolylineOptionsInstance.startCap(new RoundCap());
                myPolylineOptionsInstance.jointType(JointType.ROUND);//NOSONAR
                myPolylineOptionsInstance.add(routeList.get(i).getLokacija());
            } else if (i > 0) {
                if (routeList.get(i - 1).getEnabled() != routeList.get(i).getEnabled()) {
                    if (routeList.get(i - 1).getEnabled() == 1) {
                        myPolylineOptionsInstance = new PolylineOptions();
                        myPolylineOptionsInstance.color(routeLineColor);
                        myPolylineOptionsInstance.width(routeLineSize);
                    } else {
                        myPolylineOptionsInstance = new PolylineOptions();
                        myPolylineOptionsInstance.color(pauseLineColor);
                        myPolylineOptionsInstance.width(routeLineSize);
                    }
                    // Only the first segment gets a round start cap. Later segments start square
                    // so the joins between colours do not bulge.
                    if (initRound) {
                        myPolylineOptionsInstance.startCap(new RoundCap());
                        initRound = false;
                    } else {
                        myPolylineOptionsInstance.startCap(new SquareCap());
                    }
                    myPolylineOptionsInstance.jointType(JointType.ROUND);//NOSONAR
                    // Drops point i, so the finished segment ends at i-1. The next segment starts
                    // with i-1 and i, so the step where the state changed takes the new colour.
                    // For example, flags 1,1,0 give a route-coloured 0→1 and a pause-coloured 1→2.
                    list.remove(list.size() - 1); //remove last
                    myPolylineOptionsInstance.addAll(list);
                    map.addPolyline(myPolylineOptionsInstance);
                    list.clear();
                    list.add(routeList.get(i - 1).getLokacija());
                    list.add(routeList.get(i).getLokacija());
                }
            }
        }
        // Uses the z-index of the last coloured options object so the outline stays one level
        // below the route line.
        myPolylineOptionsInstanceBlackLine.zIndex(myPolylineOptionsInstance.getZIndex() - 1);
        map.addPolyline(myPolylineOptionsInstanceBlackLine);
        // The outline is restarted at the last point so drawLine2() continues it from where the
        // full redraw ended.
        myPolylineOptionsInstanceBlackLine = new PolylineOptions();
        myPolylineOptionsInstanceBlackLine.color(Color.argb(255, 0, 0, 0));
        myPolylineOptionsInstanceBlackLine.width(routeLineSizeBlack);
        myPolylineOptionsInstanceBlackLine.startCap(new RoundCap());
        myPolylineOptionsInstanceBlackLine.jointType(JointType.ROUND);//NOSONAR
        myPolylineOptionsInstanceBlackLine.add(routeList.get(routeList.size()-1).getLokacija());
        drawingRouteLine=false;
    }

    /**
     * Appends a live point. Each call adds new polylines holding the whole in-progress segment and
     * outline, and noOfPolyLine counts those calls. Points that arrive while drawLine() is running
     * are skipped.
     */
    private void drawLine2(LatLng latLng) {
        if (!drawingRouteLine) {
            myPolylineOptionsInstanceBlackLine.add(latLng);
            myPolylineOptionsInstance.add(latLng);
            mMap.addPolyline(myPolylineOptionsInstance);
            myPolylineOptionsInstanceBlackLine.zIndex(myPolylineOptionsInstance.getZIndex() - 1);
            mMap.addPolyline(myPolylineOptionsInstanceBlackLine);
            noOfPolyLine++;
        }
    }

    /**
     * Applies the given map type or style to the map, if it is available.
     */
    private void updateMapStyle(String mapType) {
        // Does nothing until the map is ready. Unknown type names leave success false and are only
        // logged.
        if (this.mMap != null) {
            try {
                boolean success=false;
                // Customise the styling of the base map using a JSON object defined
                // in a raw resource file.
                if (mapType.equals("Satellite")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    success=true;
                } else if (mapType.equals("Normal")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    // The standard style replaces any custom style that is still applied from an
                    // earlier Silver, Retro, Dark, Night or Aubergine choice.
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.standard));
                    success=true;
                } else if (mapType.equals("Terrain")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    success=true;
                } else if (mapType.equals("Silver")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    try {
                        // setMapStyle returns false when the style cannot be parsed. A missing raw
                        // resource throws instead and is caught below.
                        success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.silver));

                        if (!success) {
                            Log.e("onMapReady", "Style parsing failed.");
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e("onMapReady", "Can't find style. Error: ", e);
                    }
                } else if (mapType.equals("Retro")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    try {
                        success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.retro));
                        if (!success) {
                            Log.e("onMapReady", "Style parsing failed.");
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e("onMapReady", "Can't find style. Error: ", e);
                    }
                } else if (mapType.equals("Dark")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    try {
                        success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.dark));
                        if (!success) {
                            Log.e("onMapReady", "Style parsing failed.");
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e("onMapReady", "Can't find style. Error: ", e);
                    }
                } else if (mapType.equals("Night")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    try {
                        success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.night));
                        if (!success) {
                            Log.e("onMapReady", "Style parsing failed.");
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e("onMapReady", "Can't find style. Error: ", e);
                    }
                } else if (mapType.equals("Aubergine")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    try {
                        success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.aubergine));
                        if (!success) {
                            Log.e("onMapReady", "Style parsing failed.");
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e("onMapReady", "Can't find style. Error: ", e);
                    }
                }
                if (!success) {
                    Log.e(TAG, "Style parsing failed.");
                }
            } catch(Resources.NotFoundException e){
                Log.e(TAG, "Can't find style. Error: ", e);
            }
        }
    }// end of UpdateMapsStyle
}
