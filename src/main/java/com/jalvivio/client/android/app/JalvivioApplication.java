package com.jalvivio.client.android.app;

import android.app.Application;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.util.AppUtil;

/**
 * Makes the one JalvivioAPI of the app before any screen starts.
 */
public class JalvivioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtil.sPxAPI = new JalvivioAPI(getString(R.string.server_url));
    }
}
