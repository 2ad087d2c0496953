// Stand-in for the Google Maps SDK's JointType (no Google Play services here).
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int ROUND = 2;

    private JointType() {}
}
