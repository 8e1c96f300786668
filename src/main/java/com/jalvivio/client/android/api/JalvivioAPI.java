package com.jalvivio.client.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

/**
 * Talks to the check-in server, and remembers on the device the short card number of each
 * store's check-in until it expires.
 *
 * The server takes a form POST with "store" and "customer", and answers "key=value" lines:
 * "number" and "expiration" with HTTP 200 for a new check-in and 409 when already checked in,
 * and "message" with either of those or with an error.
 */
public class JalvivioAPI implements Serializable {

    private static final long serialVersionUID = 1L;

    // PRIVATE FIELDS

    private static final String PREFS_NAME = "jalvivio_api";
    private static final String CUSTOMER_ID_KEY = "customer_id";
    private static final String EXPIRATION_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    // Check-in server address
    private String mServerUrl;

    /**
     * @param serverUrl address of the check-in server
     */
    public JalvivioAPI(String serverUrl) {
        this.mServerUrl = serverUrl;
    }

    /**
     * Checks the customer in to the store.
     * @param context used to keep the customer id and the short card numbers
     * @param store   the store to check in to
     * @return the new check-in
     * @throws PxAlreadyCheckedInException when the customer is already checked in at the store
     * @throws IOException with the server's message when the server refuses or cannot be reached
     * @throws ParseException when the server's expiration is not in the expected form
     */
    public CheckinReply checkIn(Context context, Store store)
            throws IOException, ParseException, PxAlreadyCheckedInException {
        String form = "store=" + URLEncoder.encode(store.getCode(), "UTF-8")
                + "&customer=" + URLEncoder.encode(getCustomerId(context), "UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(this.mServerUrl).openConnection();
        Properties reply = new Properties();
        int status;
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();

            status = connection.getResponseCode();
            InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                reply.load(new InputStreamReader(in, "UTF-8"));
                in.close();
            }
        } finally {
            connection.disconnect();
        }

        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CONFLICT) {
            throw new IOException(reply.getProperty("message", "Check-in failed: HTTP " + status));
        }
        String number = reply.getProperty("number");
        String expiration = reply.getProperty("expiration");
        Date expirationDate = new SimpleDateFormat(EXPIRATION_FORMAT).parse(expiration);

        // Either way the customer holds this number at this store until it expires.
        getPrefs(context).edit()
                .putString("number." + store.getCode(), number)
                .putLong("expires." + store.getCode(), expirationDate.getTime())
                .commit();

        if (status == HttpURLConnection.HTTP_CONFLICT) {
            throw new PxAlreadyCheckedInException(reply.getProperty("message"), number, expirationDate);
        }
        return new CheckinReply(number, expiration);
    }

    /**
     * Answers from the device, without the network.
     * @param context   used to read the remembered check-ins
     * @param storeCode the store's code
     * @return the short card number of the store's check-in while it is unexpired, else null
     */
    public String getShortCardNumberForLocation(Context context, String storeCode) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs.getLong("expires." + storeCode, 0) > System.currentTimeMillis()) {
            return prefs.getString("number." + storeCode, null);
        }
        return null;
    }

    /**
     * The id this device's customer is known by, made on first use and kept.
     */
    private String getCustomerId(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String id = prefs.getString(CUSTOMER_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(CUSTOMER_ID_KEY, id).commit();
        }
        return id;
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
