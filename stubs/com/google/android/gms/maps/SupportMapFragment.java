/*
 * Stand-in for Google Maps (Play services), which cannot be had here: only the members that
 * LocationsDetails calls. The map writes what it would draw as text on the fragment's view.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        mMap = new GoogleMap(view);
        return view;
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
