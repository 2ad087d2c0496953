// Stand-in for the Google Maps SDK's Polyline (no Google Play services here): a line added to the
// map stand-in, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() { return new ArrayList<>(options.getPoints()); }
    public int getColor() { return options.getColor(); }
}
