package com.jalvivio.client.android.app.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.jalvivio.client.android.api.Address;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;

/**
 * Helpers the screens share.
 */
public class AppUtil {

    // The one API object of the app, made by JalvivioApplication
    public static JalvivioAPI sPxAPI;

    /**
     * Text describing a store: name, address lines, the formatted phone when asked for and
     * present, and the short card number when there is one. One item a line.
     */
    public static String formatLocationInformation(Context context, Store store, String shortCardNumber,
            boolean includePhone) {
        Address address = store.getAddress();
        StringBuilder builder = new StringBuilder(store.getName());
        appendLine(builder, address.getStreet());
        appendLine(builder, address.getCity());
        if (includePhone && address.getPhone() != null) {
            appendLine(builder, formatPhone(address.getPhone()));
        }
        if (shortCardNumber != null) {
            appendLine(builder, context.getString(R.string.checkin_short_card_num_text) + shortCardNumber);
        }
        return builder.toString();
    }

    private static void appendLine(StringBuilder builder, String line) {
        if (line != null && line.length() > 0) {
            builder.append('\n').append(line);
        }
    }

    /**
     * Formats a phone number of 10 digits as (555) 123-4567 and of 7 digits as 123-4567. Any
     * other number is returned as given.
     */
    public static String formatPhone(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() == 10) {
            return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
        }
        if (digits.length() == 7) {
            return digits.substring(0, 3) + "-" + digits.substring(3);
        }
        return phone;
    }

    /**
     * The newest last known location of the device's location providers, or null.
     */
    public static Location getMyLastLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Whether the device has a connected network.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Tells the user that there is no network.
     */
    public static void notConnectedToast(Context context) {
        Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();
    }
}
