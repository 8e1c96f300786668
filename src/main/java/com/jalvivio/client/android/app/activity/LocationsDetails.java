/*
 * Shows one store's details screen: an address text with a tappable phone number, a map centred on
 * the store, and action buttons for calling, directions, check-in and opening configured web
 * pages. The store comes from the launching intent or, after the process was killed, from the
 * saved instance state, which also puts the shared API object back into AppUtil.sPxAPI. onCreate
 * builds the UI once, onResume attaches the map and turns its my-location layer on, and onPause
 * turns that layer off again. Check-in runs in CheckInProcess off the main thread, and its result
 * dialog refreshes the address text with the returned short card number.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvivio.client.android.api.CheckinReply;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Extends FragmentActivity so that getSupportFragmentManager can find the SupportMapFragment
 * declared in the location_detail layout.
 */
public class LocationsDetails extends FragmentActivity {
    
    // PRIVATE FIELDS
    
    private static final String TAG = LocationsDetails.class.getSimpleName();
    
    // Store being displayed on this screen
    private Store mStore;
    
    // Used to get directions from last known location
    private Double mDeliveredLocationLong;
    /**
     * Paired with the longitude field above: both are read from the launching intent and stay null
     * when absent, and getMapDirections uses them only when AppUtil has no last-known fix.
     */
    private Double mDeliveredLocationLat;
    /**
     * Holds the most recent check-in task so onBackPressed can cancel it; each tap of the check-in
     * button replaces it.
     */
    private AsyncTask<?, ?, ?> mTask;
    /**
     * Assigned in setupMap on every resume; onPause reads it, so a resume must come before the
     * first pause.
     */
    private GoogleMap map;
    /**
     * Text of the call_us_action resource, read in initialUISetup; it decides what the call button
     * does.
     */
    String callusaction;
    /**
     * These buttons are found by resource name in applyOrderButtons and then placed into the two
     * rows in the configured order.
     */
    Button btnCall;
    LinearLayout linear_layout_first ;
    LinearLayout linear_layout_second ;
    Button btnReservations;
    Button btnMenu;
    Button btnOrderOnline; 
    Button btnDirections;
    Button btnCheckin;
    int intCall;
    int intMenu;
    int intReservations;
    int intOrderOnline; 
    int intDirections;
    int intCheckin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Create the activity
        super.onCreate(savedInstanceState);
        
        // Get the store, It's the store the USER clicked.
        Bundle extras = getIntent().getExtras();
        
        // Extras may be null when the activity is started without any; then mStore stays null
        // unless saved state supplies it. Each key is optional, and a missing key leaves its field
        // untouched.
        if (extras != null) {
            // Check if the map intent chose to deliver info about our last known location
            if (extras.containsKey("store")) {
                this.mStore = (Store)extras.getSerializable("store");
            }
            if (extras.containsKey("last_location_long")) {
                this.mDeliveredLocationLong = (Double)extras.getSerializable("last_location_long");
            } 
            if (extras.containsKey("last_location_lat")) {
                this.mDeliveredLocationLat = (Double)extras.getSerializable("last_location_lat");
            } 
        }
        
        // If this activity is being restored AFTER the system has killed it we need to handle that
        if (savedInstanceState != null) {
            
            // This block runs after the intent extras are read, so a saved store replaces the one
            // from the intent. The API object lives in a static field, which is gone once the
            // system kills the process, so it is restored from the bundle written in
            // onSaveInstanceState.
            if (savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
                AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
            }
            if (savedInstanceState.containsKey("store")) {
                this.mStore = (Store) savedInstanceState.getSerializable("store");
            }
        
        }

        // Set up the UI
        initialUISetup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after onCreate has inflated the layout holding the map fragment,
        // and switches the my-location layer back on to match onPause.
        setupMap();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns the my-location layer off while the screen is hidden, so the layer is active only
        // between onResume and onPause.
        if (map.isMyLocationEnabled()) {
            map.setMyLocationEnabled(false);
        }
    }
    /**
     * Rearranges the action buttons into two rows following the order_buttons string array:
     * entries at indexes 0 to 2 go into layout_first and entries 3 to 5 into layout_second,
     * entries past index 5 are ignored, and unknown names add nothing. For example {call, menu,
     * checkin, directions, reservations, orderonline} gives call, menu, checkin on top and
     * directions, reservations, orderonline below. A button not named in the array ends up in
     * neither row.
     */
    private void applyOrderButtons(){
        Resources res = getResources();
        
        String[] order_buttons = res.getStringArray(R.array.order_buttons);
        
        try{
       // The second row is looked up by name, so when the layout has no such id getIdentifier
       // returns 0, nothing below runs and the inflated layout stays as it is.
       int second_layer = res.getIdentifier("layout_second", "id", getPackageName());
            
        if(second_layer>0){
           linear_layout_first = (LinearLayout) findViewById(R.id.layout_first);
           linear_layout_second = (LinearLayout) findViewById(second_layer);
           //instantiate buttons as per the order set in strings.xml/order_buttons
           int intCall = res.getIdentifier("location_details_call_btn", "id", getPackageName());
           // Each button id is also looked up by name; when an id does not exist, the matching
           // field keeps whatever value it had.
           if (intCall > 0){
               btnCall = (Button) findViewById(intCall);
           }
           
           int intReservations = res.getIdentifier("location_details_reservation_btn", "id", getPackageName());
           if (intReservations > 0){
               btnReservations = (Button) findViewById(intReservations);
           }
           
           int intMenu = res.getIdentifier("location_details_menu_btn", "id", getPackageName());
           if (intMenu > 0){
               btnMenu = (Button) findViewById(intMenu);
           }
           
           int intOrderOnline = res.getIdentifier("location_details_order_online_btn", "id", getPackageName());
           if (intOrderOnline > 0){
               btnOrderOnline = (Button) findViewById(intOrderOnline);
           }
           
           int intDirections = res.getIdentifier("location_details_directions_btn", "id", getPackageName());
           if (intDirections > 0){
               btnDirections = (Button) findViewById(intDirections);
           }
           
           int intCheckin = res.getIdentifier("location_details_checkin_btn", "id", getPackageName());
           if (intCheckin > 0){
               btnCheckin = (Button) findViewById(intCheckin);
           }
        
           
           // Both rows are emptied first so every button is detached from its inflated parent,
           // because addView rejects a view that still has a parent.
           linear_layout_first.removeAllViews();
           linear_layout_second.removeAllViews();
           // All six cases share the same name-to-button mapping and differ only in which row
           // receives the button.
           for(int i=0;i<order_buttons.length;i++){
               switch(i){
               case 0:{
                   if (order_buttons[i].equals("call")){
                       linear_layout_first.addView(btnCall);
                   }else if (order_buttons[i].equals("directions")){
                       linear_layout_first.addView(btnDirections);
                   }else if (order_buttons[i].equals("checkin")){
                       linear_layout_first.addView(btnCheckin);
                   }
                   else if (order_buttons[i].equals("reservations")){
                       linear_layout_first.addView(btnReservations);
                   }
                   else if (order_buttons[i].equals("menu")){
                       linear_layout_first.addView(btnMenu);
                   }
                   else if (order_buttons[i].equals("orderonline")){
                       linear_layout_first.addView(btnOrderOnline);
                   }
                   break;}
               case 1:{
                   if (order_buttons[i].equals("call")){
                       linear_layout_first.addView(btnCall);
                   }else if (order_buttons[i].equals("directions")){
                       linear_layout_first.addView(btnDirections);
                   }else if (order_buttons[i].equals("checkin")){
                       linear_layout_first.addView(btnCheckin);
                   }
                   else if (order_buttons[i].equals("reservations")){
                       linear_layout_first.addView(btnReservations);
                   }
                   else if (order_buttons[i].equals("menu")){
                       linear_layout_first.addView(btnMenu);
                   }
                   else if (order_buttons[i].equals("orderonline")){
                       linear_layout_first.addView(btnOrderOnline);
                   }
                   break;}
               case 2:{
                   if (order_buttons[i].equals("call")){
                       linear_layout_first.addView(btnCall);
                   }else if (order_buttons[i].equals("directions")){
                       linear_layout_first.addView(btnDirections);
                   }else if (order_buttons[i].equals("checkin")){
                       linear_layout_first.addView(btnCheckin);
                   }
                   else if (order_buttons[i].equals("reservations")){
                       linear_layout_first.addView(btnReservations);
                   }
                   else if (order_buttons[i].equals("menu")){
                       linear_layout_first.addView(btnMenu);
                   }
                   else if (order_buttons[i].equals("orderonline")){
                       linear_layout_first.addView(btnOrderOnline);
                   }
                   break;}
               case 3:{
                   if (order_buttons[i].equals("call")){
                       linear_layout_second.addView(btnCall);
                   }else if (order_buttons[i].equals("directions")){
                       linear_layout_second.addView(btnDirections);
                   }else if (order_buttons[i].equals("checkin")){
                       linear_layout_second.addView(btnCheckin);
                   }
                   else if (order_buttons[i].equals("reservations")){
                       linear_layout_second.addView(btnReservations);
                   }
                   else if (order_buttons[i].equals("menu")){
                       linear_layout_second.addView(btnMenu);
                   }
                   else if (order_buttons[i].equals("orderonline")){
                       linear_layout_second.addView(btnOrderOnline);
                   }
                   
                   break;}
               case 4:{
                  
                   if (order_buttons[i].equals("call")){
                       linear_layout_second.addView(btnCall);
                   }else if (order_buttons[i].equals("directions")){
                       linear_layout_second.addView(btnDirections);
                   }else if (order_buttons[i].equals("checkin")){
                       linear_layout_second.addView(btnCheckin);
                   }
                   else if (order_buttons[i].equals("reservations")){
                       linear_layout_second.addView(btnReservations);
                   }
                   else if (order_buttons[i].equals("menu")){
                       linear_layout_second.addView(btnMenu);
                   }
                   else if (order_buttons[i].equals("orderonline")){
                       linear_layout_second.addView(btnOrderOnline);
                   }
                   break;}
               case 5:{
                 
                   if (order_buttons[i].equals("call")){
                       linear_layout_second.addView(btnCall);
                   }else if (order_buttons[i].equals("directions")){
                       linear_layout_second.addView(btnDirections);
                   }else if (order_buttons[i].equals("checkin")){
                       linear_layout_second.addView(btnCheckin);
                   }
                   else if (order_buttons[i].equals("reservations")){
                       linear_layout_second.addView(btnReservations);
                   }
                   else if (order_buttons[i].equals("menu")){
                       linear_layout_second.addView(btnMenu);
                   }
                   else if (order_buttons[i].equals("orderonline")){
                       linear_layout_second.addView(btnOrderOnline);
                   }
                   break;}
               }
           }
           
            
      }
        }catch(Exception e){
            // Any failure while reordering, such as a lookup returning a view of another type, is
            // logged with the OrderButtons suffix and leaves the rows as far as they were built.
            Log.e(TAG + ".OrderButtons", e.getMessage(), e);
        }
    }
    /**
     * Set up the UI for the screen.
     * Also test whether or not the Embedded browser button should be visible.
     */
    public void initialUISetup() {
        
        // Inflate the contents into the activity window/frame
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title feature is requested before setContentView because Android rejects window
        // feature requests once content is set, so calling this method a second time would throw.
        setContentView(R.layout.location_detail);
        
        // Needs AppUtil.sPxAPI and mStore to be set; the short card number stored for this store's
        // code is shown in the address text.
        String shortCardNumber = AppUtil.sPxAPI.getShortCardNumberForLocation(this, this.mStore.getCode());
        
        TextView tv = (TextView) findViewById(R.id.location_description_textview);
        
        this.setLocationDescription(tv, shortCardNumber);
        
        // Populates the store information. For now assuming that there always is a valid Store object.
        this.setLocationDescription(tv, shortCardNumber);
        
        
        // Read once here; the call button upper-cases it before comparing, so RESERVATION in any
        // letter case matches.
        callusaction = getString(R.string.call_us_action);
        
        // Runs after setContentView because it moves views of the inflated layout; the listeners
        // set below attach to the same Button objects, so they survive the move.
        applyOrderButtons();
        
        // Set back button listener
        Button btn = (Button) findViewById(R.id.location_detail_back_btn);
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationsDetails.this.finish();
            }

        });
        
        // Set account button listener
        Button accountButton = (Button) findViewById(R.id.accountbtn);
        accountButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one; the location and home buttons below use the same
                // flag.
                startActivity(new Intent(LocationsDetails.this, Balance.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });
        
        // Set location button listener
        Button locationButton = (Button) findViewById(R.id.locationbtn);
        locationButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LocationsDetails.this, LocationsList.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });
        
        // Set home button listener
        Button homeButton = (Button) findViewById(R.id.homebtn);
        homeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LocationsDetails.this, Home.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
           
        });
        // EBrowser Enabled 
        // Change embedded_browser_enabled to true to enable Embedded Browser
        // If false, the button will be not be visible
        final Button btn1 = (Button) findViewById(R.id.embeddedbrowserbtn);
        // The boolean resource is read as text and passed to the Boolean constructor, which yields
        // true only for the text true in any letter case; otherwise the button keeps the
        // visibility the layout gives it and gets no listener.
        String isBrowser = getString(R.bool.embedded_browser_enabled);
        Boolean isBrowserEnabled = new Boolean(isBrowser);
        if(isBrowserEnabled){
            btn1.setVisibility(View.VISIBLE);
       
        btn1.setOnClickListener( new View.OnClickListener(){
                 @Override
                 public void onClick(View v) {
                     // Validates the URL 
                     URLValidation urlValidator = new URLValidation(LocationsDetails.this);
                     // The embedded browser opens only when URLValidation accepts; otherwise the
                     // tap does nothing here.
                     if (urlValidator.validateUrl()){
                  // Launches the Browser  
                      
                     startActivity(new Intent(LocationsDetails.this, EmbeddedBrowser.class)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    }
                 }
            });         
        }
        // Set directions button listener
        Button directionsButton = (Button) findViewById(R.id.location_details_directions_btn);
        directionsButton.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                LocationsDetails.this.getMapDirections();
            }
            
        });

        
        
        // Set the checkin button listener
        Button checkinButton = (Button) findViewById(R.id.location_details_checkin_btn);
        checkinButton.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Each tap starts a new CheckInProcess and only the latest is kept in mTask, which
                // is the one onBackPressed cancels.
                mTask = new CheckInProcess().execute();
            }
            
        });
        
        // Set the call now button listener
        Button callButton = (Button) findViewById(R.id.location_details_call_btn);
        callButton.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                // Three outcomes: an action of RESERVATION opens the call-us URL; otherwise the
                // boudin flag either opens LocationsMap with the store code as the storeCode
                // extra, or dials the store phone when it is not null.
                if (callusaction.toUpperCase().equals("RESERVATION")){
                	callus(v);
                }
                else {

                	boolean usemap = getResources().getBoolean(R.bool.boudin);
                	if (usemap){
		                Intent i = new Intent( LocationsDetails.this, LocationsMap.class);
		                // Substitutes the text null in the log when the store has no code.
		                Log.e("in store code", LocationsDetails.this.mStore.getCode()==null?"null":LocationsDetails.this.mStore.getCode());
		                i.putExtra("storeCode",LocationsDetails.this.mStore.getCode());
		                startActivity(i);
                	}else{
		                String phoneNumber = LocationsDetails.this.mStore.getAddress().getPhone();
		                if (phoneNumber != null) {
		                    LocationsDetails.this.makeCall(LocationsDetails.this.mStore.getAddress().getPhone());
		                }
                	}
                }
                
            }
            
        });
        
    }
    
    
    // METHODS

    /**
     * Sets the formatted location information into the upper textView on the screen. 
     */
    private void setLocationDescription(TextView locationDescriptionview, String shortCardNumber){
        
        // Builds the address text through AppUtil with the given short card number; when the store
        // has a phone, the formatted number is searched for in that text so only those characters
        // become the link.
        String addressString = AppUtil.formatLocationInformation(this, this.mStore, shortCardNumber, true);
        
        String phone = this.mStore.getAddress().getPhone();
        // A null or empty phone shows the text plainly, with no link and no movement method.
        if (phone == null || phone.equals("")
            ) {

        	locationDescriptionview.setText(addressString);
        	
        } else {

        String phoneFormat = AppUtil.formatPhone(this.mStore.getAddress().getPhone());
        
        // Only when the formatted number appears verbatim in the address text is the text set and
        // linked in this branch.
        if (addressString.contains(phoneFormat)) {
            
            // Make phone a phoneNumber link.
            int phoneLength = phoneFormat.length();
            int phoneStartingIndex = addressString.indexOf(phoneFormat);
            // Worked example: a formatted number of 14 characters found at index 30 gives a span
            // from 30 to 44, the end being exclusive.
            int phoneEndingIndex = phoneStartingIndex + phoneLength;
            
            // LinkMovementMethod routes taps on the text to its ClickableSpans; without it the
            // span would not react.
            locationDescriptionview.setMovementMethod(LinkMovementMethod.getInstance());
            // BufferType.SPANNABLE makes getText return a Spannable, which the cast on the next
            // line depends on.
            locationDescriptionview.setText(addressString, TextView.BufferType.SPANNABLE);
            Spannable mySpannable = (Spannable)locationDescriptionview.getText();
            ClickableSpan myClickableSpan = new ClickableSpan() {

               // Tapping the link dials the raw stored phone through makeCall, not the formatted
               // text shown.
               @Override
               public void onClick(View widget) {
                   // get the phone number to call
                  LocationsDetails.this.makeCall(LocationsDetails.this.mStore.getAddress().getPhone());
             
               }
               
            };
            
            // EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at either edge.
            mySpannable.setSpan(myClickableSpan, phoneStartingIndex, phoneEndingIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        }
        
        return;
        
    }
    
    /**
     * Fetches the map from the fragment in the layout, enables the my-location layer that onPause
     * switches off, then centres the camera on the store.
     */
    private void setupMap(){
        this.map = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();

        this.map.setMyLocationEnabled(true);

        changeLocation();
       

    }

    private void changeLocation() {
        

        // Without a store nothing is drawn and the map keeps its default camera.
        if (this.mStore != null) {
            LatLng storePosition = new LatLng(this.mStore.getLatitude(),  
            this.mStore.getLongitude());
            // The camera first jumps straight to zoom 15 on the store, then animates out to zoom
            // 14 on the same point.
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(storePosition, 15f));
            CameraPosition campos = new CameraPosition.Builder()
                    .target(new LatLng(this.mStore.getLatitude(),
                            this.mStore.getLongitude())).zoom(14).build();
            this.map.animateCamera(CameraUpdateFactory.newCameraPosition(campos));
            this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // A marker titled with the store name is placed at the store's coordinates.
            this.map.addMarker(new MarkerOptions().position(new LatLng(
                    this.mStore.getLatitude(), this.mStore.getLongitude())).title(
                    this.mStore.getName()));
        }

    }
    
    /**
     * Save the current state in the saved instance parcel.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The API object and the store are saved under the same keys onCreate reads back, before
        // the superclass saves the view state.
        outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
        outState.putSerializable("store", this.mStore);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Callsus button on the Location Details Screen.
     * @param v
     */
    public void callus(View v){
        // Launch the browser with the call us url.
      
   	 final String url= getString(R.string.call_us_url);
     

 	 // Opens the call_us_url resource in an outside browser; this method and the reservation,
 	 // order-online and menu methods take a View so they fit a layout onClick handler.
 	 openExternalBrowser(url);

    }
    
    /**
     * Reservation button on the Location Details Screen.
     * @param v
     */
    public void reservation(View v){
   	 final String url= getString(R.string.reservation_url);
   	 openExternalBrowser(url);
    }
    
    /**
     * Orderonline button on the Location Details Screen.
     * @param v
     */
    public void orderOnline(View v){
        // Launch the external browser with the order online url.
    	final String url= getString(R.string.orderonline_url);
      	 openExternalBrowser(url);
    }
    /**
     * Open an external Browser from this activity
     * @param url	Url to be opened
     */
    private void openExternalBrowser(String url){
	      // ACTION_VIEW with CATEGORY_BROWSABLE matches activities that may be opened from a
	      // browser link; the URL from resources is parsed as is.
	      Intent intent = new Intent();
	      intent.setAction(Intent.ACTION_VIEW); 
	      intent.addCategory(Intent.CATEGORY_BROWSABLE); 
	        
	      intent.setData(Uri.parse(url));
	        
	      startActivity(intent);
    	
    }
    /**
     * Menu button on the Location Details Screen.
     * @param v
     */
    public void menu(View v){
         
       	 final String url= getString(R.string.menu_url);
       	 openExternalBrowser(url);
    }
    
    /**
     * Open up GoogleMaps with directions from your currently known location to the
     * mStore
     */
    public void getMapDirections () {

        // Get my location (if we know it)
        
        Location myLocation = AppUtil.getMyLastLocation(this);
        
        StringBuilder builder = new StringBuilder();
        
        Double lat;
        Double lng;
        
        // A last-known fix from AppUtil takes precedence; the coordinates delivered with the
        // launching intent are the fallback.
        if (myLocation != null) {
            lat = myLocation.getLatitude();
            lng = myLocation.getLongitude();
        } else {
            lat = this.mDeliveredLocationLat;
            lng = this.mDeliveredLocationLong;
        }
        
        // Check for location data
        if (lat != null && lng != null) {

            // Both coordinates must be non-null, otherwise the no_location toast is shown. Worked
            // example: a start of 40.5, -73.9 and a store at 40.7, -74.0 give the query
            // saddr=40.5,-73.9&daddr=40.7,-74.0, with each Double appended in Java's default
            // decimal form.
            builder.append("http://maps.google.com/maps?");
            builder.append("saddr=");
            builder.append(lat);
            builder.append(",");
            builder.append(lng);
            builder.append("&");
            builder.append("daddr=");
            builder.append(this.mStore.getLatitude());
            builder.append(",");
            builder.append(this.mStore.getLongitude());
        
            // A generic VIEW intent lets whichever installed app handles the maps URL show the
            // route.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString()));
        
            startActivity(intent);
            
        } else {
            Toast.makeText(this, getText(R.string.no_location), Toast.LENGTH_LONG).show();
        }
        
    }

    /**
     * Opens the dialer with the given number, if the device has a phone.
     * @param phoneNumber
     */
    private void makeCall(String phoneNumber) {
        
        // Devices without telephony return early and silently, so no dialer is launched and no
        // message is shown.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ( tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
            return;
        }
        
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed.
        String uri = "tel:" + phoneNumber;
        Intent i = new Intent();
        i.setAction(Intent.ACTION_DIAL);
        i.setData(Uri.parse(uri));
        startActivity(i); 
    }
    
    /**
     * Force LOCKED to PORT
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Each configuration change delivered here requests portrait again, so a rotation does not
        // leave the screen in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    /**
     * Cancels all running async tasks
     */
    @Override
    public void onBackPressed() {
        // Cancel any running tasks
        if (this.mTask != null) { this.mTask.cancel(true); }
        // cancel(true) may interrupt the background thread, and a cancelled AsyncTask does not
        // call onPostExecute, so no result dialog appears.
        super.onBackPressed();
    }


    // PRIVATE CLASSES
    
    /**
     * Handles the Async call to Jalvivio Server to check in to a store.
     */
    private class CheckInProcess extends AsyncTask<Void, Void, Object> {
        
        /**
         * The dialog and its widgets are created in onPostExecute and kept as fields so the
         * dismiss listener can reach d.
         */
        Dialog d = null;
        Button dismissButton = null;
        TextView dialogTextView = null;
        TextView dialogTitle = null;
        
        /**
         * Not connected test. 
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling on the UI thread before the background work starts means onPostExecute is
            // skipped, so an offline tap shows only the toast.
            if (!AppUtil.isConnected(LocationsDetails.this)){
                AppUtil.notConnectedToast(LocationsDetails.this);
                this.cancel(true);
            }
        }

        @Override
        protected Object doInBackground(Void... thing) {
            
            // The result is either the CheckinReply or the caught exception object, which
            // onPostExecute tells apart by type.
            Object o = null;
            try {
                o = AppUtil.sPxAPI.checkIn(LocationsDetails.this, LocationsDetails.this.mStore);
            } catch (PxAlreadyCheckedInException e) {
                // Already being checked in is an expected answer, so it is logged at debug level
                // while other failures are logged as errors; both are returned as the result.
                o = e;
                Log.d("LocationDetails", e.getMessage(), e);
            } catch (Exception e){
                Log.e("LocationDetails", e.getMessage(), e);
                o = e;
            }

            return o;
        }
        
        @Override
        protected void onPostExecute(Object result) {
            
            super.onPostExecute(result);

            // The short card number goes into the dialog title unless shortcode_in_header is 0,
            // and into the body otherwise, so it appears once either way.
            Boolean shortCodeInHeader = !(getString(R.string.shortcode_in_header).equalsIgnoreCase("0"));

            String resultContent = null;

            // A fresh dialog is built for each result, again removing the title before setting the
            // content view.
            d = new Dialog(LocationsDetails.this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.result_dialog);
            d.setCancelable(true);
            
            dialogTitle = (TextView) d.findViewById(R.id.result_title);
            dialogTextView = (TextView) d.findViewById(R.id.result_detail);
            dialogTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            dismissButton = (Button) d.findViewById(R.id.dismiss_button);
            dismissButton.setText(getString(R.string.dismiss_button));
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    d.dismiss();
                }
            });
                
            if (result != null && result instanceof CheckinReply){
                CheckinReply reply = (CheckinReply)result;
                dialogTitle.setText(getString(R.string.success_dialog_title) + ((shortCodeInHeader)? reply.getShortCardNumber() : ""));
        		dismissButton.setText(getString(R.string.ok_button));
        		
            	// Calculate checkin expiration time
            	String expiration = " ";
            	// Remaining minutes are computed only when both a short card number and an
            	// expiration text are present; otherwise the minutes text stays a single space.
            	if (reply.getShortCardNumber()!= null &&  reply.getShortCardNumber().length() > 0
            			&& reply.getExpirationTime() != null && !reply.getExpirationTime().equals("")) {
            		try {
	            		// The pattern expects the date, the 24-hour time and then a numeric zone
	            		// offset such as -0500; a text that does not parse is logged and leaves
	            		// the single space.
	            		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	            		Date date = format.parse(reply.getExpirationTime());
	            		long interval = date.getTime() - new Date().getTime();
	            		// Milliseconds are turned into whole minutes with truncation: an expiry
	            		// 150,000 ms ahead gives 2, and an expiry already passed gives zero or a
	            		// negative count.
	            		expiration = (interval / 1000 / 60) + "";	            		
            		} catch (Exception ex) {
            			Log.e("LocationsDetails.beginCheckIn", "Unable to get checkin duration: " + ex.getMessage());
            		}
            	}
            	
                // The body is the short-card label, the number when it is not in the title, the
                // trimmed expiry prefix, the minutes and the expiry suffix.
                resultContent = getString(R.string.checkin_short_card_num_text) + ((shortCodeInHeader)? "" : reply.getShortCardNumber())
                + getString(R.string.checkin_expires_prefix).trim() + expiration
                + getString(R.string.checkin_expires_suffix);
            
                // refresh the location details
                if (reply != null && reply.getShortCardNumber() != null) {
                    
                    // The address text is rebuilt with the returned short card number so the
                    // screen reflects the check-in.
                    TextView tv = (TextView) findViewById(R.id.location_description_textview);
                    LocationsDetails.this.setLocationDescription(tv, reply.getShortCardNumber());
                }
            
            } else if ( result != null && result instanceof PxAlreadyCheckedInException ) {
                
                
                PxAlreadyCheckedInException pxAlreadyCheckedInExceptionObject = (PxAlreadyCheckedInException)result;
                
                dialogTitle.setText(getString(R.string.already_checked_in_title) + ((shortCodeInHeader)? pxAlreadyCheckedInExceptionObject.getShortCardNumber() : ""));
                dismissButton.setText(getString(R.string.dismiss_button));
                
                // Without a short card number no body text is built, so the dialog shows only its
                // title.
                if (pxAlreadyCheckedInExceptionObject.getShortCardNumber() != null && pxAlreadyCheckedInExceptionObject.getShortCardNumber().length() > 0) {
                    String expiration = String.valueOf(pxAlreadyCheckedInExceptionObject.getExpiration());
                    
                    Log.v("LocationsDetails.beginCheckin()", "e.getExpiration: " + expiration);
                    // The remaining minutes replace the string form of the expiration when it is a
                    // Date; otherwise that string form is shown as it is.
                    if (pxAlreadyCheckedInExceptionObject.getExpiration() != null 
                            && pxAlreadyCheckedInExceptionObject.getExpiration() instanceof Date) {
                        long interval = pxAlreadyCheckedInExceptionObject.getExpiration().getTime() - new Date().getTime();
                        expiration = (interval / 1000 / 60) + "";
                    }
                    
                    resultContent = getString(R.string.checkin_short_card_num_text)
                    + ((shortCodeInHeader)? "" : pxAlreadyCheckedInExceptionObject.getShortCardNumber())
                    + getString(R.string.checkin_expires_prefix).trim() + expiration
                    + getString(R.string.checkin_expires_suffix);
                } 
            
            } else if (result != null && result instanceof Exception) {
                
                // Any other exception shows its message as the body under the error title.
                Exception e = (Exception)result;
                
                dialogTitle.setText(getString(R.string.error_dialog_title));
                resultContent = e.getMessage();
                dismissButton.setText(getString(R.string.dismiss_button));
            }
            
            // When no branch matched, resultContent is still null and the body text stays empty.
            dialogTextView.setText(resultContent);
            d.show();
    }

    }
 
}
