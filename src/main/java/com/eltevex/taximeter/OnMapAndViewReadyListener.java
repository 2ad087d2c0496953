/*
 * Waits for two separate events, the GoogleMap arriving through getMapAsync and the map fragment's
 * view having a non-zero size, and calls the supplied callback when both have happened. The
 * constructor registers for both at once, each event sets its own flag, and whichever event comes
 * second finds both flags set and fires the callback.
 */
package com.eltevex.taximeter;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Calls back once, when both the map is ready and the map fragment's view has been laid out, so
 * that the camera can be fitted to the view's size.
 */
public class OnMapAndViewReadyListener implements ViewTreeObserver.OnGlobalLayoutListener, OnMapReadyCallback {

    public interface OnGlobalLayoutAndMapReadyListener {
        void onMapReady(GoogleMap googleMap);
    }

    private final SupportMapFragment mapFragment;
    private final View mapView;
    private final OnGlobalLayoutAndMapReadyListener devCallback;

    private boolean isViewReady;
    private boolean isMapReady;
    private GoogleMap googleMap;

    public OnMapAndViewReadyListener(SupportMapFragment mapFragment, OnGlobalLayoutAndMapReadyListener devCallback) {
        this.mapFragment = mapFragment;
        // The fragment must already have created its view when this listener is built, since
        // registerListeners reads the view's size straight away.
        this.mapView = mapFragment.getView();
        this.devCallback = devCallback;
        registerListeners();
    }

    private void registerListeners() {
        // A view that already has a width and height has been laid out, so no layout pass is
        // awaited; a zero in either dimension means it has not, and the listener waits for the
        // next global layout.
        if (mapView.getWidth() != 0 && mapView.getHeight() != 0) {
            isViewReady = true;
        } else {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        isMapReady = true;
        fireCallbackIfReady();
    }

    @Override
    public void onGlobalLayout() {
        // Removed on the first layout so that later layout passes, which happen often, do not fire
        // the callback again once the map is ready.
        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        isViewReady = true;
        fireCallbackIfReady();
    }

    private void fireCallbackIfReady() {
        // Only the later of the two events sees both flags true, so the callback runs after the
        // map and the view are both usable.
        if (isViewReady && isMapReady) {
            devCallback.onMapReady(googleMap);
        }
    }
}
