/*
 * Tests the store details screen under Robolectric against a local check-in server that each test
 * starts on a free port, with the app's API repointed at that server. Each test launches the
 * screen from an intent carrying a Store. It taps views through click, which clicks, runs the
 * paused background executor, idles the main looper and returns the next started intent. The tests
 * cover the description text and its phone link, the map text, the button rows, bottom-bar
 * navigation, directions, check-in success, repeat, failure and offline paths, cancelling by back
 * press, the link buttons, and restoring from saved state.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvivio.client.android.api.Address;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.server.CheckinServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The store screen's jobs, with the real application, resources and JalvivioAPI talking to the
 * check-in server replacement on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsDetailsTest {

    private HttpServer mServer;
    /**
     * JUnit makes a new test instance for each test, so queued work never carries from one test to
     * the next.
     */
    private PausedExecutorService mBackground = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        // The application made the app's API from its server_url setting; the tests point it at
        // their own server.
        assertNotNull(AppUtil.sPxAPI);
        // Port 0 asks for any free port, and the port actually bound is read back from the
        // server's address to build the API URL.
        mServer = CheckinServer.start(0);
        AppUtil.sPxAPI = new JalvivioAPI("http://localhost:" + mServer.getAddress().getPort() + "/checkin");
        // AsyncTask work now waits in mBackground until click, or a test itself, calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, and clearing sPxAPI keeps a URL whose server is gone from
        // outliving the test.
        mServer.stop(0);
        AppUtil.sPxAPI = null;
    }

    private static Store store(String code, String phone) {
        // The coordinates 39.8,-89.6 reappear in the expected map text and in every directions
        // daddr.
        return new Store(code, "Harbor Deli", new Address("12 Main St", "Springfield", phone), 39.8, -89.6);
    }

    private static Intent intent(Store store) {
        return new Intent(RuntimeEnvironment.getApplication(), LocationsDetails.class).putExtra("store", store);
    }

    private static LocationsDetails launch(Intent intent) {
        return Robolectric.buildActivity(LocationsDetails.class, intent).setup().get();
    }

    private static String description(LocationsDetails activity) {
        return ((TextView) activity.findViewById(R.id.location_description_textview)).getText().toString();
    }

    private static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.result_title)).getText() + " | "
                + ((TextView) dialog.findViewById(R.id.result_detail)).getText();
    }

    /** Clicks the view, lets the background work finish and returns what it started, or null. */
    private Intent click(LocationsDetails activity, int id) {
        activity.findViewById(id).performClick();
        // Background first, then the looper: the task's result is posted to the main thread, so
        // idling before runAll would miss it.
        mBackground.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void descriptionLinksThePhoneToTheDialer() {
        LocationsDetails activity = launch(intent(store("S1", "2175551234")));
        // The lines are name, street, city and phone, as formatLocationInformation with the phone
        // included builds them. The ten digits 2175551234 split 3-3-4 into (217) 555-1234.
        assertEquals("Harbor Deli\n12 Main St\nSpringfield\n(217) 555-1234", description(activity));

        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.location_description_textview)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("(217) 555-1234", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // The link covers the formatted text, but the dial intent carries the raw digits as a tel:
        // URI.
        links[0].onClick(null);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2175551234", dial.getDataString());

        // The call button dials the same number, and neither dials on a device without a phone.
        assertEquals("tel:2175551234", click(activity, R.id.location_details_call_btn).getDataString());
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE makes the device look phone-less, after which the call button must start
        // nothing.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(click(activity, R.id.location_details_call_btn));
    }

    @Test
    public void storeWithoutPhoneHasNoLinkAndCallsNothing() {
        LocationsDetails activity = launch(intent(store("S1", null)));
        assertEquals("Harbor Deli\n12 Main St\nSpringfield", description(activity));
        CharSequence text = ((TextView) activity.findViewById(R.id.location_description_textview)).getText();
        // This passes whether the text is plain or Spanned, as long as it has no clickable span.
        assertFalse(text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class).length > 0);
        assertNull(click(activity, R.id.location_details_call_btn));
    }

    @Test
    public void mapShowsTheStoreAndMyLocationOnlyWhileResumed() {
        ActivityController<LocationsDetails> controller =
                Robolectric.buildActivity(LocationsDetails.class, intent(store("S1", null))).setup();
        // The map is read as the text of the map container's first child, with one line per
        // setting.
        TextView map = (TextView) ((ViewGroup) controller.get().findViewById(R.id.map)).getChildAt(0);
        assertEquals("camera 39.8,-89.6 zoom 14.0\nmap type 1\nmy location on\nmarker Harbor Deli at 39.8,-89.6",
                map.getText().toString());
        controller.pause();
        // Pausing must switch my location off; the other lines are not checked after the pause.
        assertTrue(map.getText().toString().contains("my location off"));
    }

    @Test
    public void buttonRowsFollowOrderButtons() {
        LocationsDetails activity = launch(intent(store("S1", null)));
        int[][] rows = {
                { R.id.location_details_call_btn, R.id.location_details_directions_btn, R.id.location_details_checkin_btn },
                { R.id.location_details_reservation_btn, R.id.location_details_menu_btn, R.id.location_details_order_online_btn } };
        int[] layouts = { R.id.layout_first, R.id.layout_second };
        for (int r = 0; r < layouts.length; r++) {
            LinearLayout row = (LinearLayout) activity.findViewById(layouts[r]);
            // The child count is checked first, so a missing or extra button fails before the
            // id-order loop runs.
            assertEquals(rows[r].length, row.getChildCount());
            for (int i = 0; i < rows[r].length; i++) {
                assertEquals(rows[r][i], row.getChildAt(i).getId());
            }
        }
    }

    @Test
    public void bottomBarOpensTheOtherScreensAndBackFinishes() {
        LocationsDetails activity = launch(intent(store("S1", null)));
        int[] buttons = { R.id.accountbtn, R.id.locationbtn, R.id.homebtn, R.id.embeddedbrowserbtn };
        // buttons and screens are parallel arrays: the button at index i must open the screen at
        // index i.
        Class<?>[] screens = { Balance.class, LocationsList.class, Home.class, EmbeddedBrowser.class };
        assertEquals(View.VISIBLE, activity.findViewById(R.id.embeddedbrowserbtn).getVisibility());
        for (int i = 0; i < buttons.length; i++) {
            Intent started = click(activity, buttons[i]);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the screen forward
            // instead of stacking a new one.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        }

        EmbeddedBrowser browser = Robolectric.buildActivity(EmbeddedBrowser.class).setup().get();
        // setContentView put the WebView under android.R.id.content, so it is that container's
        // first child.
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(browser.getString(R.string.embedded_browser_url), shadowOf(webView).getLastLoadedUrl());

        click(activity, R.id.location_detail_back_btn);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void directionsStartFromTheNewestKnownLocationThenTheDeliveredOne() {
        LocationsDetails nowhere = launch(intent(store("S1", null)));
        // With no location extras and no provider location, directions start nothing and only show
        // the no_location toast.
        assertNull(click(nowhere, R.id.location_details_directions_btn));
        assertEquals(nowhere.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());

        Intent intent = intent(store("S1", null)).putExtra("last_location_lat", Double.valueOf(40.0))
                .putExtra("last_location_long", Double.valueOf(-88.0));
        LocationsDetails activity = launch(intent);
        // The delivered extras 40.0,-88.0 become saddr, and the store's 39.8,-89.6 becomes daddr.
        assertEquals("http://maps.google.com/maps?saddr=40.0,-88.0&daddr=39.8,-89.6",
                click(activity, R.id.location_details_directions_btn).getDataString());

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location old = new Location(LocationManager.NETWORK_PROVIDER);
        old.setLatitude(1);
        old.setLongitude(2);
        old.setTime(1000);
        Location newest = new Location(LocationManager.GPS_PROVIDER);
        newest.setLatitude(41.5);
        newest.setLongitude(-87.5);
        newest.setTime(2000);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, old);
        // Times 1000 and 2000 make the GPS fix the newer one, so 41.5,-87.5 is chosen over 1,2 and
        // over the delivered extras.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, newest);
        Intent directions = click(activity, R.id.location_details_directions_btn);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("http://maps.google.com/maps?saddr=41.5,-87.5&daddr=39.8,-89.6", directions.getDataString());
    }

    @Test
    public void checkInShowsTheNumberThenAlreadyCheckedInWithTheSameNumber() {
        LocationsDetails activity = launch(intent(store("S1", null)));
        click(activity, R.id.location_details_checkin_btn);
        String success = dialogText(ShadowDialog.getLatestDialog());
        assertTrue(success, success.matches("Checked in \\| Your number: 101, expires in\u00A0(29|30) minutes"));
        assertTrue(description(activity).endsWith("\nYour number: 101"));

        // The device remembers the number for the next screen, and the server the check-in.
        LocationsDetails again = launch(intent(store("S1", null)));
        assertTrue(description(again).endsWith("\nYour number: 101"));
        // The same device sends the same stored customer id, so the server sees a repeat check-in
        // for S1.
        click(again, R.id.location_details_checkin_btn);
        String already = dialogText(ShadowDialog.getLatestDialog());
        assertTrue(already, already.matches("Already checked in \\| Your number: 101, expires in\u00A0(29|30) minutes"));
    }

    @Test
    public void checkInFailuresShowTheMessage() {
        // The server refuses a store without a code, with its message.
        LocationsDetails activity = launch(intent(store("", null)));
        // The empty code is still sent; checkIn throws an IOException carrying the server's
        // message, which becomes the dialog detail.
        click(activity, R.id.location_details_checkin_btn);
        assertEquals("Check-in failed | A check-in needs a store code and a customer.",
                dialogText(ShadowDialog.getLatestDialog()));

        mServer.stop(0);
        // With the server stopped the connection fails, so only a non-empty detail is required.
        click(activity, R.id.location_details_checkin_btn);
        String error = dialogText(ShadowDialog.getLatestDialog());
        assertTrue(error, error.startsWith("Check-in failed | ") && error.length() > "Check-in failed | ".length());
    }

    @Test
    public void checkInOfflineToastsAndShowsNoDialog() {
        LocationsDetails activity = launch(intent(store("S1", null)));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes AppUtil.isConnected false, so the check-in stops at the
        // not_connected toast before any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(activity, R.id.location_details_checkin_btn);
        assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void backPressCancelsTheRunningCheckIn() {
        LocationsDetails activity = launch(intent(store("S1", null)));
        activity.findViewById(R.id.location_details_checkin_btn).performClick();
        // Back is pressed while the task is queued but not yet run; running it afterwards must
        // show no dialog.
        activity.onBackPressed();
        mBackground.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(activity.isFinishing());
        // Null means no unexpired number was stored on the device for S1.
        assertNull(AppUtil.sPxAPI.getShortCardNumberForLocation(activity, "S1"));
    }

    @Test
    public void linkButtonsOpenTheirUrlsInTheBrowser() {
        LocationsDetails activity = launch(intent(store("S1", null)));
        int[] buttons = { R.id.location_details_reservation_btn, R.id.location_details_menu_btn,
                R.id.location_details_order_online_btn };
        // urls parallels buttons by index.
        int[] urls = { R.string.reservation_url, R.string.menu_url, R.string.orderonline_url };
        for (int i = 0; i < buttons.length; i++) {
            Intent browser = click(activity, buttons[i]);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // CATEGORY_BROWSABLE marks the view intent for a browser.
            assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(activity.getString(urls[i]), browser.getDataString());
        }
    }

    @Test
    public void savedStateRestoresTheStoreAndTheApiAndRotationStaysPortrait() {
        ActivityController<LocationsDetails> controller =
                Robolectric.buildActivity(LocationsDetails.class, intent(store("S1", null))).setup();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // sPxAPI is cleared after saving, so the restored screen can only get an API back from its
        // saved state.
        AppUtil.sPxAPI = null;

        Store other = new Store("S2", "Other Shop", new Address("1 Elm St", null, null), 1, 2);
        // The intent carries a different store, so a Harbor Deli description shows the saved store
        // wins over the intent's.
        LocationsDetails restored = Robolectric.buildActivity(LocationsDetails.class, intent(other)).setup(saved).get();
        assertTrue(description(restored).startsWith("Harbor Deli\n"));
        assertNotNull(AppUtil.sPxAPI);

        // A configuration change must leave the requested orientation at portrait.
        restored.onConfigurationChanged(new Configuration());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, restored.getRequestedOrientation());
    }
}
