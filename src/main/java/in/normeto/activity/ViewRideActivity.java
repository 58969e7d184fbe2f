/*
 * Shows one ride, read from a JSON string in the launching intent, and lets the user cancel it.
 * onCreate binds the views and calls assignValuesFromJson, which fills the leg list, date, seats,
 * price and text fields and then calls initializeMap. initializeMap places the markers, builds the
 * camera bounds into cu and starts a DownloadTask for directions. The DownloadTask hands the
 * downloaded text to a ParserTask, which draws the route and finally moves the camera. Cancelling
 * posts the ride id and user id through AsyncTaskUtil and, on success, opens
 * NavRidesOfferedActivity and closes this screen.
 */
package in.normeto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.software.shell.fab.ActionButton;

import in.normeto.R;
import in.normeto.adapter.ViewRideRowAdapter;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.DirectionsJSONParserUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.SweetAlertDialogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are shared between steps that run at different times: rideObject is filled in
 * assignValuesFromJson and read later by cancelRide, while map and cu are set in initializeMap and
 * used later in ParserTask.onPostExecute.
 */
@SuppressWarnings("ALL")
public class ViewRideActivity extends ActionBarActivity {

    Bundle rideDetailsBundle;
    /**
     * Raw JSON text of the ride taken from the intent extras; it is parsed into rideObject.
     */
    String rideDetails;
    /**
     * Ordered ride points: index 0 is where the ride starts and the last index is where it ends,
     * and consecutive pairs form the legs shown in routeList.
     */
    JSONArray stopovers;
    /**
     * These are indices into stopovers for the pickup and drop points. The offerer views the whole
     * ride, so endIndex is set to the last stopover's index once the stopovers are read.
     */
    int startIndex = 0;
    int endIndex = 1;
    /**
     * Offset and detour texts that begin with this prefix are shown as they are; any other text is
     * lowercased and placed into a fixed sentence.
     */
    static final String STARTING_TEXT = "I";
    //google maps variable
    GoogleMap map;
    /**
     * Stays null until initializeMap builds the bounds; ParserTask applies it only after the
     * directions have been downloaded and parsed.
     */
    CameraUpdate cu = null;

    /**
     * The first two entries are always the source and the destination. Any entry from index 2
     * onward is an extra pickup or drop point, and getDirectionsUrl sends those as waypoints.
     */
    ArrayList<LatLng> markerPoints;

    ListView routeList;

    TextView toolbarTitle, toolbarCancelRide;

    TextView seatsAvailable;
    TextView ridesOffered;
    TextView mainRouteCities;
    TextView mainRoutePrice;
    TextView ridersComment;
    TextView luggage;
    TextView flexibility;
    TextView detour;
    TextView journeyDate;
    TextView journeyTime;
    TextView journeyDateTime;

    /**
     * Base address of the app's server; cancelRide joins it with rideWebservice and "cancel-ride"
     * to form the request url.
     */
    String mainWebservice;

    String rideId;
    String userId;
    String rideWebservice, seats, url;

    /**
     * Parsed form of rideDetails; cancelRide reads the ride id from it rather than from the rideId
     * field.
     */
    JSONObject rideObject;
    double ridePriceValue = 0;
    int seatsAvailableValue;
    private BottomSheet sheet;

    private ActionButton actionButton;

    /**
     * The order matters: initToolbar has to bind toolbarCancelRide before assignValuesFromJson,
     * which may hide it, and every view must be found before that call fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_ride);
        // Passing 0 for both animations opens this screen without a transition.
        overridePendingTransition(0, 0);
        initToolbar();
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_BLUE_THEME);

        Intent rideDetailsBundleIntent = getIntent();
        rideDetailsBundle = rideDetailsBundleIntent.getExtras();
        rideDetails = rideDetailsBundle.getString(ConstantsUtil.RIDE_DETAILS_STRING);
        SharedPreferences preferences = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
        // When no user id is stored this is null, and JSONObject.put with a null value drops the
        // key, so the cancel request would then be sent without it.
        userId = preferences.getString(ConstantsUtil.USER_ID_STRING, null);

        seatsAvailable = (TextView) findViewById(R.id.seatsAvailable);
        ridersComment = (TextView) findViewById(R.id.ridersComment);
        luggage = (TextView) findViewById(R.id.luggage);
        flexibility = (TextView) findViewById(R.id.flexibility);
        detour = (TextView) findViewById(R.id.detour);
        mainRouteCities = (TextView) findViewById(R.id.mainRouteCities);
        mainRoutePrice = (TextView) findViewById(R.id.mainRoutePrice);
        journeyDateTime = (TextView) findViewById(R.id.journeyDateTime);

        routeList = (ListView) findViewById(R.id.routeList);
        mainWebservice = getResources().getString(R.string.main_webservice);
        rideWebservice = getResources().getString(R.string.ride_webservice);

        // This call comes last because it fills the views bound above and starts the map and
        // directions work.
        assignValuesFromJson();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // It runs on every resume, not only in onCreate, so NetworkAvailableUtil is given this
        // activity again each time it returns to the foreground.
        NetworkAvailableUtil.setDialogActivity(this);
    }

    private void initToolbar(){
        final Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarCancelRide = (TextView) toolbar.findViewById(R.id.toolbarCancelRide);
        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Goes through onBackPressed so the back arrow behaves like the system back key.
                ViewRideActivity.this.onBackPressed();
            }
        });
        toolbarTitle.setText("Ride Details");
    }

    /**
     * It is public and takes a View so it can be bound as a click handler. Only the toolbar cancel
     * text leads to cancelRide; any other id does nothing.
     */
    public void onCancelRideClick(View v) {
        switch (v.getId()) {
            case R.id.toolbarCancelRide:
                cancelRide();
                break;
        }
    }

    /**
     * Nothing is sent until the user confirms the warning dialog. The request itself runs inside
     * the confirm listener.
     */
    private void cancelRide(){
        String contentText = "Do you really want to cancel this ride?";
        SweetAlertDialogUtil.createActionDialog(this, SweetAlertDialog.WARNING_TYPE,
                "Are you sure?", contentText, "Yes, cancel it")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // The confirm dialog is closed before the processing dialog opens, so only
                        // one dialog is on screen at a time.
                        SweetAlertDialogUtil.dismissActionDialog();
                        SweetAlertDialogUtil.createProcessingDialog(ViewRideActivity.this, "Processing your Request...");

                        JSONObject cancelRideObject = new JSONObject();

                        url = mainWebservice + rideWebservice + "cancel-ride";
                        try {

                            // getString throws JSONException if the ride has no id; the catch
                            // below then closes the processing dialog and shows an error instead
                            // of sending anything.
                            cancelRideObject.put(ConstantsUtil.RIDE_ID_STRING, rideObject.getString(ConstantsUtil.ID_STRING));
                            cancelRideObject.put(ConstantsUtil.USER_ID_STRING, userId);

                            // AsyncTaskUtil receives its inputs as an array: the request method,
                            // the url and the JSON body, in that order.
                            String[] urls = {AsyncTaskUtil.POST_REQUEST, url, cancelRideObject.toString()};
                            new AsyncTaskUtil() {
                                @Override
                                protected void onPostExecute(String result) {
                                    // The processing dialog is closed before the response is
                                    // checked, so it goes away whether the cancel succeeded or
                                    // failed.
                                    SweetAlertDialogUtil.dismissProcessingDialog();
                                    processCancelRideResponse(result);
                                }
                            }.execute(urls);
                        } catch (JSONException e) {
                            SweetAlertDialogUtil.dismissProcessingDialog();
                            String contentText = "Error while submitting request. Please try again in sometime.";
                            SweetAlertDialogUtil.createInfoDialog(ViewRideActivity.this, "Oops...", contentText);
                        }
                    }
                }).show();
    }

    private void processCancelRideResponse(String result) {
        // Success requires the whole response text to equal RESPONSE_SUCCESS; any other text,
        // including an empty one, shows the error toast and keeps this screen open.
        if (result.equals(ConstantsUtil.RESPONSE_SUCCESS)) {
            Toast.makeText(getBaseContext(), "Ride cancelled successfully", Toast.LENGTH_LONG).show();
            Intent navRidesOfferedActivity = new Intent();
            navRidesOfferedActivity.setClass(this, NavRidesOfferedActivity.class);
            startActivity(navRidesOfferedActivity);
            // finish removes this screen from the back stack, so going back from the rides list
            // does not return to the cancelled ride.
            finish();
        } else {
            Toast.makeText(getBaseContext(), "Error while submitting request. Please try again in sometime.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Everything runs inside one outer try. The first failure, such as a missing key, an
     * unparsable date or non-numeric seats, stops filling at that point, and the map is then never
     * set up.
     */
    private void assignValuesFromJson() {
        JSONObject fromObject, toObject;
        try {
            rideObject = new JSONObject(rideDetails);

            int rideStatusValue = rideObject.getInt(ConstantsUtil.STATUS_STRING);
            // The cancel action is hidden only when the status equals STATUS_NOT_OK; any other
            // status keeps it visible.
            if(rideStatusValue == ConstantsUtil.STATUS_NOT_OK){
                toolbarCancelRide.setVisibility(View.GONE);
            }

            // The stopovers are stored as a JSON string inside the ride, so they are parsed a
            // second time here.
            stopovers = new JSONArray(rideObject.getString(ConstantsUtil.STOPOVERS_STRING));
            endIndex = stopovers.length() - 1;

            String[] values = null;
            try {
                // Each leg joins two consecutive stopovers. For example, stopovers A, B and C give
                // the two legs A to B and B to C, and a single stopover gives an empty list.
                values = new String[stopovers.length() - 1];

                for (int i = 0; i < stopovers.length() - 1; i++) {
                    // Rebuilding each stopover from its text gives the leg object its own copies
                    // instead of sharing the objects in stopovers.
                    fromObject = new JSONObject(stopovers.getJSONObject(i).toString());
                    toObject = new JSONObject(stopovers.getJSONObject(i + 1).toString());

                    JSONObject routeObject = new JSONObject();
                    routeObject.put(ConstantsUtil.FROM_OBJECT_STRING, fromObject);
                    routeObject.put(ConstantsUtil.TO_OBJECT_STRING, toObject);

                    values[i] = routeObject.toString();
                }
            } catch (JSONException e) {
                // On a JSON error the legs built so far stay in values, the rest remain null, and
                // the adapter is still set below.
                if (MyApplicationUtil.isDebugMode()) {
                    e.printStackTrace();
                }
            }

            ViewRideRowAdapter adapter = new ViewRideRowAdapter(
                    getBaseContext(), //this context
                    values
            ); //the array used to retrieve the data
            routeList.setAdapter(adapter); //the adapter with the data is set to ListView
            // Fixes the list height to the total of its rows, so every leg is laid out at full
            // height.
            setListViewHeightBasedOnItems(routeList);
            routeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                }
            });

            //time like 18:30
            SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
            // journeyTime is read as 24-hour time and shown as 12-hour time. For example, "18:30"
            // with journeyDate "Jan 1, 2015" shows "Thu, Jan 1-6:30 PM". The MMM patterns use
            // English for both parsing and display.
            Date timeObj = sdf.parse(rideObject.getString("journeyTime"));

            //setting date to mainboard
            DateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
            Date date = df.parse(rideObject.getString("journeyDate"));

            journeyDateTime.setText(new SimpleDateFormat("EEE, MMM d", Locale.ENGLISH).format(date) + "-" +
                    new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(timeObj));

            seats = rideObject.getString(ConstantsUtil.SEATS_AVAILABLE_STRING);
            // Parsed here so that non-numeric seat text throws and ends the method through the
            // outer catch.
            seatsAvailableValue = Integer.parseInt(seats);
            TextView seatsText = (TextView) findViewById(R.id.tvSeatsAvailable);

            // The text is compared after trimming. "0" hides the label and shows "RIDE FULL", "1"
            // gets the singular label, and any other count gets the plural.
            if (seats.trim().equals("0")) {
                seatsText.setVisibility(View.GONE);
                seats = "RIDE FULL";
            } else {
                if (seats.trim().equals("1"))
                    seatsText.setText(" seat left");
                else
                    seatsText.setText(" seats left");
            }
            String fromAddress = stopovers.getJSONObject(0).getString(ConstantsUtil.ADDRESS_STRING);
            String toAddress = stopovers.getJSONObject(stopovers.length() - 1).getString(ConstantsUtil.ADDRESS_STRING);

            int fromAddressIndex, toAddressIndex;
            // The city is the text before the first comma. If there is no comma, or the comma is
            // the first character, the whole address is used. For example, "Pune, Maharashtra"
            // becomes "Pune", so the header reads "Pune >> " followed by the destination city.
            if (fromAddress.indexOf(",") > 0)
                fromAddressIndex = fromAddress.indexOf(",");
            else
                fromAddressIndex = fromAddress.length();

            if (toAddress.indexOf(",") > 0)
                toAddressIndex = toAddress.indexOf(",");
            else
                toAddressIndex = toAddress.length();

            mainRouteCities.setText(fromAddress.substring(0, fromAddressIndex) + " >> " + toAddress.substring(0, toAddressIndex));
            // The price is rounded to a whole number before display, so 149.5 shows as 150 and
            // 149.4 as 149; the unrounded value is kept in ridePriceValue.
            mainRoutePrice.setText(Html.fromHtml("&#8377;").toString() + " " + Integer.toString((int) Math.round(rideObject.getDouble(ConstantsUtil.SEAT_PRICE_STRING))));
            seatsAvailable.setText(seats);
            ridePriceValue = rideObject.getDouble(ConstantsUtil.SEAT_PRICE_STRING);

            String comments = rideObject.getString(ConstantsUtil.DESCRIPTION_STRING);
            // A blank or whitespace-only comment is replaced with a fallback message; any other
            // comment is shown wrapped in double quotes.
            if (comments.trim().isEmpty())
                comments = "Uh oh, you have not provided any comments for this journey";
            else
                comments = "\"" + comments + "\"";
            ridersComment.setText(comments);

            luggage.setText("\u2022 I have room for " + rideObject.getString(ConstantsUtil.LUGGAGE_SIZE_STRING).toLowerCase());

            String flexibilityString = rideObject.getString(ConstantsUtil.OFFSET_STRING);
            if (flexibilityString.startsWith(STARTING_TEXT))
                flexibility.setText("\u2022 " + flexibilityString);
            else
                flexibility.setText("\u2022 I can adjust by " + flexibilityString.toLowerCase());

            String detourString = rideObject.getString(ConstantsUtil.DETOUR_STRING);
            if (detourString.startsWith(STARTING_TEXT))
                detour.setText("\u2022 " + detourString);
            else
                detour.setText("\u2022 I can take a detour of " + detourString.toLowerCase());

            // This is reached only when every field above was read without an exception.
            initializeMap();
        } catch (Exception e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false and leaves the list unchanged when it has no adapter. Otherwise the height is
     * set to the sum of the row heights plus one divider between each pair of rows. For example,
     * three 60 px rows with a 2 px divider give 180 + 4 = 184.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {
        boolean response = false;
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Passing null makes the adapter create a new row view for measuring instead of
                // reusing one.
                View item = listAdapter.getView(itemPos, null, listView);
                // A MeasureSpec of 0 is UNSPECIFIED, so each row reports its natural size with no
                // limit from the parent.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            // Asks for a new layout pass so that the new height takes effect.
            listView.requestLayout();

            response = true;
        }
        return response;
    }

    private void initializeMap() {
        SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.routeMap);
        map = fm.getMap();
        MarkerOptions options = new MarkerOptions();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        double fromLat = 0, fromLng = 0, toLat = 0, toLng, stopoverLat, stopoverLng;
        LatLng source = null;
        LatLng destination = null;
        LatLng stopoverPoint = null;
        LatLng stopoverPoint1 = null;

        try {
            // The marker endpoints come from the ride-level from and to coordinates, not from the
            // stopover entries.
            fromLat = rideObject.getDouble(ConstantsUtil.FROM_LAT_STRING);
            fromLng = rideObject.getDouble(ConstantsUtil.FROM_LNG_STRING);
            toLat = rideObject.getDouble(ConstantsUtil.TO_LAT_STRING);
            toLng = rideObject.getDouble(ConstantsUtil.TO_LNG_STRING);

            source = new LatLng(fromLat, fromLng);
            destination = new LatLng(toLat, toLng);
            builder.include(source);
            builder.include(destination);
            // Initializing
            markerPoints = new ArrayList<LatLng>();
            // Adding new item to the ArrayList
            markerPoints.add(source);

            // Adding new item to the ArrayList
            markerPoints.add(destination);

            // The four branches depend on whether the pickup is the ride start and whether the
            // drop is the ride end. Pickup is green, drop is red, and ride endpoints that are not
            // the pickup or drop are azure. With startIndex at 0 and endIndex set to the last
            // stopover in assignValuesFromJson, only this first branch runs, so no waypoints are
            // added.
            if (startIndex == 0 && endIndex == stopovers.length() - 1) {
                // if both pickup and drop point coincide with source - destination points
                options.position(source);
                // The same MarkerOptions object is reused for every marker, so both the position
                // and the icon are set again before each addMarker call.
                options.icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_GREEN));
                // Add new marker to the Google Map Android API V2
                map.addMarker(options);

                options.position(destination);
                options.icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_RED));

                map.addMarker(options);
            }

            if (startIndex != 0 && endIndex == stopovers.length() - 1) {
                // endindex coincides with destination
                // one choice - ride shared with person in middle till final destination
                stopoverLat = stopovers.getJSONObject(startIndex).getDouble(ConstantsUtil.LATITUDE_STRING);
                stopoverLng = stopovers.getJSONObject(startIndex).getDouble(ConstantsUtil.LONGITUDE_STRING);

                stopoverPoint = new LatLng(stopoverLat, stopoverLng);
                markerPoints.add(stopoverPoint);
                builder.include(stopoverPoint);

                options.position(stopoverPoint);
                options.icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_GREEN));
                map.addMarker(options);

                options.position(source);
                options.icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_AZURE));
                map.addMarker(options);

                options.position(destination);
                options.icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_RED));

                map.addMarker(options);
            }

            if (startIndex == 0 && endIndex != stopovers.length() - 1) {
                // startindex coincides with start and endIndex not equal to destination
                // one choice - ride dropped till middle and drop location at endIndex only

                stopoverLat = stopovers.getJSONObject(endIndex).getDouble(ConstantsUtil.LATITUDE_STRING);
                stopoverLng = stopovers.getJSONObject(endIndex).getDouble(ConstantsUtil.LONGITUDE_STRING);

                stopoverPoint = new LatLng(stopoverLat, stopoverLng);
                markerPoints.add(stopoverPoint);
                builder.include(stopoverPoint);

                options.position(source);
                options.icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_GREEN));
                map.addMarker(options);

                options.position(stopoverPoint);
                options.icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_RED));

                map.addMarker(options);
                options.position(destination);
                options.icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_AZURE));

                map.addMarker(options);
            }

            if (startIndex != 0 && endIndex != stopovers.length() - 1) {
                // startindex and endIndex not equal to src and dest

                stopoverLat = stopovers.getJSONObject(startIndex).getDouble(ConstantsUtil.LATITUDE_STRING);
                stopoverLng = stopovers.getJSONObject(startIndex).getDouble(ConstantsUtil.LONGITUDE_STRING);

                stopoverPoint = new LatLng(stopoverLat, stopoverLng);
                markerPoints.add(stopoverPoint);
                builder.include(stopoverPoint);

                options.position(stopoverPoint);
                options.icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_GREEN));
                map.addMarker(options);

                stopoverLat = stopovers.getJSONObject(endIndex).getDouble(ConstantsUtil.LATITUDE_STRING);
                stopoverLng = stopovers.getJSONObject(endIndex).getDouble(ConstantsUtil.LONGITUDE_STRING);

                stopoverPoint1 = new LatLng(stopoverLat, stopoverLng);
                markerPoints.add(stopoverPoint1);
                builder.include(stopoverPoint1);

                options.position(stopoverPoint1);
                options.icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_RED));
                map.addMarker(options);

                options.position(source);
                options.icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_AZURE));
                map.addMarker(options);

                options.position(destination);
                options.icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_AZURE));
                map.addMarker(options);
            }

            // build needs at least one point; the source and destination are always included
            // before this line.
            LatLngBounds bounds = builder.build();
            int padding = 50; // offset from edges of the map in pixels
            cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
        // Getting URL to the Google Directions API
        String url = getDirectionsUrl(source, destination);

        DownloadTask downloadTask = new DownloadTask();

        // Start downloading json data from Google Directions API
        downloadTask.execute(url);
    }

    /**
     * Example: origin 18.5,73.8 and destination 19.0,72.8 with no extra points give
     * "directions/json?origin=18.5,73.8&destination=19.0,72.8&sensor=false&", which ends with a
     * trailing "&". One extra point adds "waypoints=optimize:true|18.6,73.7|", and optimize:true
     * lets the directions service reorder the waypoints.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest) {
        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        // Sensor parameter
        String sensor = "sensor=false";
        // The waypoints text stays empty unless markerPoints holds more than two entries.
        String waypoints = "";
        for (int i = 2; i < markerPoints.size(); i++) {
            LatLng point = markerPoints.get(i);
            if (i == 2)
                waypoints = "waypoints=optimize:true|";
            waypoints += point.latitude + "," + point.longitude + "|";
        }
        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor + "&" + waypoints;

        String output = "json";
        // Building the url to the web service
        String url = getString(R.string.maps_webservice) + "directions/" + output
                + "?" + parameters;

        // The path is appended directly to the maps_webservice string, so that string has to
        // supply the separator before "directions/".
        return url;

    }

    /**
     * A method to download json data from url
     */
    private String downloadUrl(String strUrl) throws IOException {
        // data is set only after the read loop finishes, so it stays empty unless the whole body
        // was read.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    iStream));
            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                // Lines are joined without their line breaks, which does not change how the JSON
                // is parsed.
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            // on failure the data read so far is returned
        } finally {
            if (iStream != null) {
                // Closing the stream can throw IOException; that exception is not caught here and
                // is passed on to the caller.
                iStream.close();
            }
            urlConnection.disconnect();
        }
        return data;

    }

    public void onClick(View v) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The settings item is consumed without doing anything, and the home item acts like the
        // back key.
        switch (id) {
            case R.id.action_settings:
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item); }
    }

    // Fetches data from url passed
    private class DownloadTask extends AsyncTask<String, Void, String> {

        // Downloading data in non-ui thread
        @Override
        protected String doInBackground(String... url) {

            // For storing data from web service
            String data = "";

            // Any failure leaves data as the empty string, and that empty string is still passed
            // on to the parser.
            try {
                // Fetching the data from web service
                data = downloadUrl(url[0]);
            } catch (Exception e) {
            }
            return data;
        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // onPostExecute runs on the UI thread, so the parse is started from there as a second
            // background task after the download has finished.
            ParserTask parserTask = new ParserTask();

            // Invokes the thread for parsing the JSON data
            parserTask.execute(result);
        }
    }

    /**
     * A class to parse the Google Directions response in JSON format
     */
    private class ParserTask extends
            AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(
                String... jsonData) {

            JSONObject jObject;
            // Remains null if the text is not valid JSON, including the empty text from a failed
            // download, so the drawing step receives no routes.
            List<List<HashMap<String, String>>> routes = null;

            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParserUtil parser = new DirectionsJSONParserUtil();

                // Starts parsing data
                routes = parser.parse(jObject);
            } catch (Exception e) {
                if (MyApplicationUtil.isDebugMode()) {
                    e.printStackTrace();
                }
            }
            return routes;
        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            ArrayList<LatLng> points = null;
            PolylineOptions lineOptions = null;

            // Traversing through all the routes; a failed download or parse gives none
            for (int i = 0; result != null && i < result.size(); i++) {
                points = new ArrayList<LatLng>();
                lineOptions = new PolylineOptions();

                // Fetching i-th route
                List<HashMap<String, String>> path = result.get(i);

                // Fetching all the points in i-th route
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);

                    double lat = Double.parseDouble(point.get(ConstantsUtil.LAT_STRING));
                    double lng = Double.parseDouble(point.get(ConstantsUtil.LNG_STRING));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points);
                // The line is drawn 6 px wide in blue.
                lineOptions.width(6);
                lineOptions.color(Color.BLUE);
            }

            // Drawing polyline in the Google Map for the last route, when there is one
            if (lineOptions != null) {
                map.addPolyline(lineOptions);
            }
            // The camera moves whether or not a route was drawn, so the markers are still framed
            // by the bounds built in initializeMap.
            map.moveCamera(cu);
        }
    }

}
