package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.jalvivio.client.android.app.R;

/**
 * Checks the embedded browser's URL setting before the browser opens it.
 */
public class URLValidation {

    private Context mContext;

    public URLValidation(Context context) {
        this.mContext = context;
    }

    /**
     * @return true when the embedded_browser_url setting is a valid web URL; else tells the user
     *         with a toast and returns false
     */
    public boolean validateUrl() {
        String url = mContext.getString(R.string.embedded_browser_url);
        if (URLUtil.isNetworkUrl(url) && !TextUtils.isEmpty(Uri.parse(url).getHost())) {
            return true;
        }
        Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
        return false;
    }
}
