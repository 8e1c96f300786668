package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;

/**
 * The map of one store, given by its code in the "storeCode" extra. It shows that code.
 */
public class LocationsMap extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen);
        ((TextView) findViewById(R.id.screen_text)).setText(getIntent().getStringExtra("storeCode"));
    }
}
