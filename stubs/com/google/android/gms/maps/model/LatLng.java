/*
 * Stand-in for Google Maps (Play services), which cannot be had here: only the members that
 * LocationsDetails calls. The map writes what it would draw as text on the fragment's view.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
