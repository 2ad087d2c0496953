// Stand-in for the Google Maps SDK's UiSettings (no Google Play services here): nothing is drawn,
// so the flags have no effect.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {}
    public void setMyLocationButtonEnabled(boolean enabled) {}
    public void setCompassEnabled(boolean enabled) {}
}
