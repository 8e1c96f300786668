/*
 * Stand-in for Google Maps (Play services), which cannot be had here: only the members that
 * LocationsDetails calls. The map writes what it would draw as text on the fragment's view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }
}
