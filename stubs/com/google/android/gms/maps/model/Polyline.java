// Stand-in for the Google Maps SDK's Polyline (no Google Play services here): a line added to the
// map stand-in, nothing is drawn.
package com.google.android.gms.maps.model;

public final class Polyline {
    public Polyline(PolylineOptions options) {
    }
}
