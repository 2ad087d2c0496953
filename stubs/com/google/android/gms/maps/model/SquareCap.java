// Stand-in for the Google Maps SDK's SquareCap (no Google Play services here).
package com.google.android.gms.maps.model;

public final class SquareCap extends Cap {
}
