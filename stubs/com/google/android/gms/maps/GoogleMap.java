// Stand-in for the Google Maps SDK's GoogleMap and its renderer (no Google Play services here).
// It keeps what the app sets (map type, style, camera, markers, polylines, listeners)
// and draws nothing: the map view of SupportMapFragment is a plain area.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraMoveStartedListener { void onCameraMoveStarted(int reason); }
    public interface OnCameraMoveCanceledListener { void onCameraMoveCanceled(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }
    public interface CancelableCallback {}

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private float maxZoom = 21;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnCameraMoveListener moveListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }

    /** Returns false, as the real map does, when the style is not valid style JSON. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        mapStyle = style;
        return true;
    }

    public MapStyleOptions getMapStyle() { return mapStyle; }
    public UiSettings getUiSettings() { return uiSettings; }
    /**
     * Both calls are ignored here; on the real map they turn on the my-location layer and 3D
     * buildings.
     */
    public void setMyLocationEnabled(boolean enabled) {}
    public void setBuildingsEnabled(boolean enabled) {}
    public void setMaxZoomPreference(float zoom) { maxZoom = zoom; }

    public CameraPosition getCameraPosition() { return cameraPosition; }

    public void moveCamera(CameraUpdate update) {
        if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(3);
        if (update.position != null) {
            CameraPosition p = update.position;
            cameraPosition = new CameraPosition(p.target, Math.min(p.zoom, maxZoom), p.tilt, p.bearing);
        } else {
            cameraPosition = fit(update.bounds);
        }
        if (moveListener != null) moveListener.onCameraMove();
        if (idleListener != null) idleListener.onCameraIdle();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The real map animates over the duration and then calls the callback; here the camera moves
     * at once, the duration is ignored and the callback is never called.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
    }

    /** The centre of the bounds, at the largest zoom (256-pixel tiles) that shows them in the view. */
    private CameraPosition fit(LatLngBounds bounds) {
        // The padding given to newLatLngBounds is dropped by the factory, so this fit uses none,
        // unlike the real map.
        double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
        double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9);
        int width = Math.max(view.getWidth(), 256), height = Math.max(view.getHeight(), 256);
        double zoom = Math.min(Math.log(width * 360 / (256 * lngSpan)), Math.log(height * 180 / (256 * latSpan))) / Math.log(2);
        return new CameraPosition(bounds.getCenter(), (float) Math.min(Math.max(zoom, 0), maxZoom), cameraPosition.tilt, cameraPosition.bearing);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * The public GoogleMap has no such getters; these exist only in this stub.
     */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void setOnCameraMoveListener(OnCameraMoveListener l) { moveListener = l; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { moveStartedListener = l; }
    /**
     * The listener is not kept here, so a cancelled move is never reported.
     */
    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener l) {}
    public void setOnCameraIdleListener(OnCameraIdleListener l) { idleListener = l; }

    /** Calls back once the map view has been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback == null) return;
        if (view.isLaidOut()) {
            view.post(callback::onMapLoaded);
        } else {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    v.removeOnLayoutChangeListener(this);
                    v.post(callback::onMapLoaded);
                }
            });
        }
    }

    /** Answers with a bitmap of the map view's size, drawn from that view. */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        view.post(() -> callback.onSnapshotReady(bitmap));
    }
}
