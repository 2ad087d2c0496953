// Stand-in for the Google Maps SDK's Cap (no Google Play services here).
package com.google.android.gms.maps.model;

public class Cap {
}
