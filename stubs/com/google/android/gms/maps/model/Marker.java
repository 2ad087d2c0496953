// Stand-in for the Google Maps SDK's Marker (no Google Play services here): a marker added to the
// map stand-in, nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    public Marker(MarkerOptions options) {
    }
}
