// Stand-in for the Google Maps SDK's BitmapDescriptor (no Google Play services here): the drawable
// resource of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
