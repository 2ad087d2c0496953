// Stand-in for the Google Maps SDK's RoundCap (no Google Play services here).
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
