/*
 * Stand-in for Google Maps (Play services), which cannot be had here: only the members that
 * LocationsDetails calls. The map writes what it would draw as text on the fragment's view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private TextView mView;
    private CameraPosition mCamera;
    private int mMapType;
    private boolean mMyLocationEnabled;
    private StringBuilder mMarkers = new StringBuilder();

    GoogleMap(TextView view) {
        mView = view;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        draw();
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.mPosition;
        draw();
    }

    /** The stand-in has no animation: the camera is at the end position at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMapType(int type) {
        mMapType = type;
        draw();
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.append("\nmarker ").append(options.getTitle()).append(" at ").append(options.getPosition());
        draw();
    }

    private void draw() {
        mView.setText("camera " + (mCamera == null ? "unset" : mCamera.target + " zoom " + mCamera.zoom)
                + "\nmap type " + mMapType + "\nmy location " + (mMyLocationEnabled ? "on" : "off") + mMarkers);
    }
}
