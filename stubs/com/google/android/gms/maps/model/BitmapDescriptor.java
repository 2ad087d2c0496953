// Stand-in for the Google Maps SDK's BitmapDescriptor (no Google Play services here): a marker icon;
// nothing is drawn, so the resource is not kept.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor(int resourceId) {
    }
}
