// Stand-in for the Google Maps SDK's PolylineOptions (no Google Play services here): it keeps
// the points and the z-index that the app reads back; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float zIndex;

    public PolylineOptions color(int color) { return this; }
    public PolylineOptions width(float width) { return this; }
    public PolylineOptions add(LatLng point) { points.add(point); return this; }
    public PolylineOptions addAll(Iterable<LatLng> more) { for (LatLng p : more) points.add(p); return this; }
    public PolylineOptions startCap(Cap cap) { return this; }
    public PolylineOptions endCap(Cap cap) { return this; }
    public PolylineOptions jointType(int type) { return this; }
    public PolylineOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }

    public List<LatLng> getPoints() { return points; }
    public float getZIndex() { return zIndex; }
}
