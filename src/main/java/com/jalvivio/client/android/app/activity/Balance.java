/*
 * Shows the balance label on the shared one-text screen layout, the same pattern Home and
 * LocationsList use.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;

/**
 * The customer's balance screen. It shows its name.
 */
public class Balance extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because before it findViewById finds no screen_text view.
        setContentView(R.layout.screen);
        ((TextView) findViewById(R.id.screen_text)).setText(R.string.balance);
    }
}
