/*
 * Shows the locations list label on the shared one-text screen layout; no stores are listed here.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;

/**
 * The list of stores. It shows its name.
 */
public class LocationsList extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the lookup below, which finds screen_text only in this layout.
        setContentView(R.layout.screen);
        ((TextView) findViewById(R.id.screen_text)).setText(R.string.locations_list);
    }
}
