// Stands in for Play services maps' com.google.android.gms.maps.model.LatLng (a latitude/longitude pair).
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
