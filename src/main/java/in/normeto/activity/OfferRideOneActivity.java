/*
 * Runs the first step of offering a ride: it gathers the route's stops, the journey date and time,
 * an optional return date and time, flexibility and detour, and passes them as one JSON string to
 * OfferRideTwoActivity. The start and end stops come from the launching intent's extras and the
 * "locations" shared preferences; stopovers from EnterLocationActivity are inserted between them.
 * Each change to the stop list redraws the list and calls initializeMap, which places markers,
 * computes camera bounds and requests a directions route through the app's Volley queue.
 * ParserTask parses the reply off the UI thread, stores routeData and draws the polyline. The Next
 * button moves on only once routeData is non-empty; otherwise ParserTask continues to step two
 * after parsing ends.
 */
package in.normeto.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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

import in.normeto.R;
import in.normeto.adapter.StopoverRowAdapter;
import in.normeto.fragment.DatePickerFragment;
import in.normeto.fragment.TimePickerFragment;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.DirectionsJSONParserUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.SweetAlertDialogUtil;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferRideOneActivity extends ActionBarActivity implements DatePickerFragment.DatePickerTaskDone, TimePickerFragment.TimePickerTaskDone {

    /**
     * Counts stopovers added between start and destination. The addStopover click opens a new one
     * only while this is below 5, onActivityResult increments it and removeStopover decrements it.
     */
    int stopoverCount = 0;
    GoogleMap map;
    /**
     * Stop coordinates in list order, rebuilt by initializeMap. The first is the route origin, the
     * last the destination, and any in between become waypoints in getDirectionsUrl.
     */
    ArrayList<LatLng> markerPoints;
    TextView flexibility, detour;
    TextView tvFromLocation, tvToLocation, journeyDate, returnJourneyDate;
    LinearLayout returnDateAndTimeLayout;
    String fromLocation, fromCity, fromAddress;
    String toLocation, toCity, toAddress;
    String stopoverLocation, stopoverCity, stopoverAddress;
    /**
     * datePicked and returnDatePicked hold "M/d/yyyy" text from updateDate until updateTime
     * rewrites them as weekday, month name, day and year. timePicked and returnTimePicked hold
     * 24-hour "H:mm" text.
     */
    String datePicked, timePicked, returnDatePicked, returnTimePicked;
    String todayString;
    /**
     * Route summary from DirectionsJSONParserUtil.getRouteData. An empty value means no route has
     * parsed yet, which makes validate hold back step two.
     */
    String routeData = "";
    boolean isReturnJourney = false;
    /**
     * Set by onClick before a date picker opens, so updateDate and updateTime know whether to fill
     * the outbound or the return fields.
     */
    boolean isReturnDateCase = false;
    Switch returnSwitch;
    /**
     * Created anew on every onClick and used by goToStepTwoOfOfferRide, including when ParserTask
     * calls that later; it gets the intent made by the latest click.
     */
    Intent toAddRideActivityTwo;
    /**
     * Camera update that fits all stop markers with 60 pixels of padding. It is stored here and
     * applied only by ParserTask once a route has parsed.
     */
    CameraUpdate cu;
    ListView stopoverListView;

    /**
     * Recreated by initializeMap, so the bounds hold only the current stops.
     */
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    Bundle fromMainActivityBundle;
    /**
     * True when Next was pressed while routeData was still empty; ParserTask then opens step two
     * by itself. initializeMap and goToStepTwoOfOfferRide clear it.
     */
    boolean isNextButtonClicked = false;
    /**
     * Stops as JSON objects with address, city and location keys. Index 0 is the start and the
     * last index is the destination; new stopovers go just before the last entry.
     */
    ArrayList<JSONObject> stopoverObjectList;
    /**
     * Outbound date at midnight, parsed from "MM/dd/yyyy" text. It stays null until a date is
     * picked, which is what the return date click checks.
     */
    Date journeyDateObj = null;
    Date returnJourneyDateObj = null;

    JSONObject stopoverContent;
    JSONObject rideDetails;

    /**
     * Set when the route request fails, returns a blank reply or fails to parse; validate then
     * restarts initializeMap on the next Next press.
     */
    boolean isGetRouteError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_ride_one);
        setTheme(R.style.StyleTheme);
        initToolbar();
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_BLUE_THEME);

        flexibility = (TextView) findViewById(R.id.flexibility);
        detour = (TextView) findViewById(R.id.detour);

        tvFromLocation = (TextView) findViewById(R.id.fromLocation);
        tvToLocation = (TextView) findViewById(R.id.toLocation);

        journeyDate = (TextView) findViewById(R.id.journeyDate);
        returnJourneyDate = (TextView) findViewById(R.id.returnJourneyDate);

        returnDateAndTimeLayout = (LinearLayout) findViewById(R.id.returnDateAndTimeLayout);

        // The switch shows or hides the return date row, and isReturnJourney follows it; validate
        // checks return dates and goToStepTwoOfOfferRide sends them only while it is true.
        returnSwitch = (Switch) findViewById(R.id.isReturnJourney);
        returnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    returnDateAndTimeLayout.setVisibility(View.VISIBLE);
                    isReturnJourney = true;
                } else {
                    returnDateAndTimeLayout.setVisibility(View.GONE);
                    isReturnJourney = false;
                }
            }
        });

        Intent fromMainActivityBundleIntent = getIntent();
        // The launching intent must carry extras with FROM_LOC_STRING and TO_LOC_STRING; they
        // become the displayed place names here and are passed back by onBackPressed.
        fromMainActivityBundle = fromMainActivityBundleIntent.getExtras();
        tvFromLocation.setText(fromMainActivityBundle.getString(ConstantsUtil.FROM_LOC_STRING));
        tvToLocation.setText(fromMainActivityBundle.getString(ConstantsUtil.TO_LOC_STRING));

        // Location values are read from shared preferences as "lat|lng" text, the form
        // initializeMap splits on "|".
        SharedPreferences preferences = getSharedPreferences(ConstantsUtil.LOCATIONS_STRING, MODE_PRIVATE);
        fromLocation = preferences.getString(ConstantsUtil.FROM_LOCATION_STRING, null);
        fromCity = preferences.getString(ConstantsUtil.FROM_CITY_STRING, null);
        fromAddress = preferences.getString(ConstantsUtil.FROM_ADDRESS_STRING, null);
        // The address read from preferences is replaced by the intent's text, so the start stop's
        // address matches what the screen shows; the same happens for the destination below.
        fromAddress = fromMainActivityBundle.getString(ConstantsUtil.FROM_LOC_STRING);

        toLocation = preferences.getString(ConstantsUtil.TO_LOCATION_STRING, null);
        toCity = preferences.getString(ConstantsUtil.TO_CITY_STRING, null);
        toAddress = preferences.getString(ConstantsUtil.TO_ADDRESS_STRING, null);
        toAddress = fromMainActivityBundle.getString(ConstantsUtil.TO_LOC_STRING);

        stopoverListView = (ListView) findViewById(R.id.stopoverList);
        // The list starts with exactly the start and destination, in that order; initializeMap
        // colours by this order and onActivityResult inserts before the last entry.
        stopoverObjectList = new ArrayList<JSONObject>();
        try {
            stopoverContent = new JSONObject();
            stopoverContent.put(ConstantsUtil.ADDRESS_STRING, fromAddress);
            stopoverContent.put(ConstantsUtil.CITY_STRING, fromCity);
            stopoverContent.put(ConstantsUtil.LOCATION_STRING, fromLocation);
            stopoverObjectList.add(stopoverContent);
            stopoverContent = new JSONObject();
            stopoverContent.put(ConstantsUtil.ADDRESS_STRING, toAddress);
            stopoverContent.put(ConstantsUtil.CITY_STRING, toCity);
            stopoverContent.put(ConstantsUtil.LOCATION_STRING, toLocation);
            stopoverObjectList.add(stopoverContent);
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
        }

        // The list is rebuilt before the map, and initializeMap also starts the first route
        // request.
        displayStopovers();

        initializeMap();

    }

    @Override
    protected void onResume() {
        // Hands this activity to NetworkAvailableUtil each time it returns to the foreground,
        // before the framework's onResume runs.
        NetworkAvailableUtil.setDialogActivity(this);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back does not just close this screen: it starts NavMainActivity with the original place
        // names and IS_SEARCH_RIDE_STRING false, skips the transition animation, and finishes this
        // activity.
        Intent intent = new Intent(OfferRideOneActivity.this, NavMainActivity.class);
        intent.putExtra(ConstantsUtil.FROM_LOC_STRING, fromMainActivityBundle.getString(ConstantsUtil.FROM_LOC_STRING));
        intent.putExtra(ConstantsUtil.TO_LOC_STRING, fromMainActivityBundle.getString(ConstantsUtil.TO_LOC_STRING));
        intent.putExtra(ConstantsUtil.IS_SEARCH_RIDE_STRING, false);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Rebuilds the adapter from scratch with each stop's JSON text, so it must be called after
     * every change to stopoverObjectList. Height is recalculated for each new adapter, and row
     * clicks do nothing; removal is handled by onClick's removeStopover case.
     */
    public void displayStopovers() {

        String[] values = new String[stopoverObjectList.size()];
        for (int i = 0; i < stopoverObjectList.size(); i++) {
            values[i] = stopoverObjectList.get(i).toString();
        }
        boolean isIntraCity = true;
        StopoverRowAdapter adapter = new StopoverRowAdapter(getBaseContext(), values, isIntraCity);
        stopoverListView.setAdapter(adapter);

        CommonFunctionsUtil.setListViewHeightBasedOnItems(stopoverListView);

        stopoverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Create your ride");
    }

    /**
     * Resets route state, redraws one marker per stop, computes the camera bounds, then requests a
     * fresh route. Every change to the stop list and every retry after a route error comes through
     * here.
     */
    private void initializeMap() {

        // Clearing routeData makes validate wait for the new route, and clearing
        // isNextButtonClicked stops a pending Next press from advancing on an older route.
        routeData = "";
        isNextButtonClicked = false;

        markerPoints = new ArrayList<LatLng>();
        builder = new LatLngBounds.Builder();

        SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.routeMap);
        map = fm.getMap();
        // Clearing the map removes the previous markers and the previous route polyline before
        // they are redrawn.
        map.clear();

        // One MarkerOptions is reused; its position and icon are overwritten on each pass before
        // addMarker copies it onto the map.
        MarkerOptions options = new MarkerOptions();
        // Setting the position of the marker
        for (int i = 0; i < stopoverObjectList.size(); i++) {
            try {
                JSONObject stopoverObject = stopoverObjectList.get(i);
                String locationString = stopoverObject.getString(ConstantsUtil.LOCATION_STRING);
                // A location such as "10.5|20.25" splits into latitude 10.5 and longitude 20.25.
                String[] location = locationString.split("\\|");

                double latitude = Double.parseDouble(location[0]);
                double longitude = Double.parseDouble(location[1]);
                LatLng locationLatLng = new LatLng(latitude, longitude);
                markerPoints.add(locationLatLng);
                options.position(locationLatLng);

                // The first stop is green, the last red, and any stopover azure; with only two
                // stops, index 1 is the last and is red.
                if (i == 0)
                    options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                else if (i == (stopoverObjectList.size() - 1))
                    options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                else
                    options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                map.addMarker(options);

                builder.include(locationLatLng);

            } catch (JSONException e) {
                if (MyApplicationUtil.isDebugMode())
                    e.printStackTrace();
            }
        }

        // Building the bounds requires that at least one stop was included in the loop above.
        LatLngBounds bounds = builder.build();
        cu = CameraUpdateFactory.newLatLngBounds(bounds, 60);

        CameraUpdateFactory.zoomTo(8f);

        // Until ParserTask applies cu, the camera animates to this fixed point at zoom level 1, a
        // view of nearly the whole globe.
        LatLng coordinate = new LatLng(28.635308, 77.224960);
        CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(coordinate, 1);

        map.animateCamera(yourLocation);

        getDirectionsUrl();

        // getRouteData builds its own URL from markerPoints and sends the request.
        getRouteData();

    }

    /**
     * Builds the directions request from markerPoints: the first point is the origin, the last the
     * destination, and middle points are waypoints with optimize:true. Each waypoint "|lat,lng" is
     * URL-encoded, so a stop at 10.5,20.25 adds "%7C10.5%2C20.25". With only two stops no
     * waypoints are added and the parameter string ends in "&". markerPoints must not be empty.
     */
    private String getDirectionsUrl() {
        // Origin of route
        String str_origin = "origin=" + markerPoints.get(0).latitude + "," + markerPoints.get(0).longitude;

        // Destination of route
        String str_dest = "destination=" + markerPoints.get(markerPoints.size() - 1).latitude + "," + markerPoints.get(markerPoints.size() - 1).longitude;

        // Sensor disabled
        String sensor = "sensor=false";
        String waypoints = "";

        for (int i = 1; i < markerPoints.size() - 1; i++) {
            LatLng point = markerPoints.get(i);
            builder.include(point);
            if (i == 1)
                waypoints = "waypoints=optimize:true";
            waypoints += URLEncoder.encode("|" + point.latitude + "," + point.longitude);
        }


        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor + "&" + waypoints;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = getString(R.string.maps_webservice) + "directions/" + output + "?" + parameters;

        return url;
    }

    /**
     * Sends the directions request as a Volley GET. A non-blank reply is handed to a new
     * ParserTask; a blank one only sets isGetRouteError, without a toast or dismissing a
     * processing dialog.
     */
    private void getRouteData() {
        String url = getDirectionsUrl();
        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!response.trim().isEmpty()) {
                    ParserTask parserTask = new ParserTask();
                    // Invokes the thread for parsing the JSON data
                    parserTask.execute(response);
                } else {
                    isGetRouteError = true;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (MyApplicationUtil.isDebugMode())
                    error.printStackTrace();

                // The flag makes the next Next press call initializeMap again; the dialog is
                // dismissed because Next may have shown it while waiting for this route.
                isGetRouteError = true;
                SweetAlertDialogUtil.dismissProcessingDialog();
                Toast.makeText(getBaseContext(), "Error contacting our servers. Please check internet connection.", Toast.LENGTH_LONG).show();
            }
        });

        // Adding request to request queue
        MyApplicationUtil.getInstance().addToRequestQueue(req, true);
    }

    /**
     * Handles clicks for the screen's views by id. Every call creates a new step-two intent and an
     * argument bundle with "pastDates" set to false, which both date pickers receive.
     */
    public void onClick(View v) {
        toAddRideActivityTwo = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("pastDates", false);

        switch (v.getId()) {

            case R.id.dateAndTimeLayout:
                isReturnDateCase = false;
                // The static dateShown flag is reset before each date picker is shown, and the
                // picker reports back through this activity's updateDate.
                DatePickerFragment.dateShown = false;
                DialogFragment dateDialogFragment = new DatePickerFragment();
                dateDialogFragment.setArguments(bundle);
                ((DatePickerFragment) dateDialogFragment).listener = this;
                dateDialogFragment.show(getSupportFragmentManager(), "datePicker");
                break;

            case R.id.returnDateAndTimeLayout:
                // A return date can be picked only after the outbound date, since updateDate
                // compares against journeyDateObj.
                if (journeyDateObj != null) {
                    isReturnDateCase = true;
                    DatePickerFragment.dateShown = false;
                    DialogFragment returnDateDialogFragment = new DatePickerFragment();
                    returnDateDialogFragment.setArguments(bundle);
                    ((DatePickerFragment) returnDateDialogFragment).listener = this;
                    returnDateDialogFragment.show(getSupportFragmentManager(), "datePicker");
                } else {
                    Toast.makeText(this, "Please select journey date first.", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.addStopover:
                // Opens EnterLocationActivity in stopover mode with request code 0; its result
                // arrives in onActivityResult, which adds the stop and updates stopoverCount.
                if (stopoverCount < 5) {
                    Intent enterLocationActivityIntent = new Intent();
                    enterLocationActivityIntent.putExtra(ConstantsUtil.IS_STOPOVER_STRING, true);
                    enterLocationActivityIntent.putExtra(ConstantsUtil.IS_FROM_LOCATION_STRING, false);
                    enterLocationActivityIntent.putExtra(ConstantsUtil.CURRENT_LOCATION_STRING, ConstantsUtil.STOPOVER_STRING);

                    enterLocationActivityIntent.setClass(OfferRideOneActivity.this, EnterLocationActivity.class);
                    startActivityForResult(enterLocationActivityIntent, 0);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    Toast.makeText(getBaseContext(), "Oops! only 5 stopovers are allowed.", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.flexibilityLayout:
                // The chosen flexibility is kept only as the view's display text, and
                // goToStepTwoOfOfferRide sends that text as it is.
                new BottomSheet.Builder(this).sheet(R.menu.flexibility_menu).listener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.mins0:
                                flexibility.setText("I need to leave on time");
                                break;
                            case R.id.mins15:
                                flexibility.setText("+/- 15 mins");
                                break;
                            case R.id.mins30:
                                flexibility.setText("+/- 30 mins");
                                break;
                            case R.id.mins60:
                                flexibility.setText("+/- one hour");
                                break;
                        }
                    }
                }).show();
                break;

            case R.id.detourLayout:
                // As with flexibility, the detour choice is stored only as the displayed text sent
                // to step two.
                new BottomSheet.Builder(this).sheet(R.menu.detour_menu).listener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.mins0:
                                detour.setText("I can not take any detour");
                                break;
                            case R.id.mins15:
                                detour.setText("15 mins");
                                break;
                            case R.id.mins30:
                                detour.setText("30 mins");
                                break;
                            case R.id.mins60:
                                detour.setText("45 mins");
                                break;
                        }
                    }
                }).show();
                break;

            case R.id.fab_activity_action_button:
                // When validate fails only because the route is missing, it sets
                // isNextButtonClicked, and a processing dialog shows; ParserTask dismisses it and
                // opens step two, or a route error dismisses it.
                if (!validate()) {
                    if (isNextButtonClicked) {
                        String titleText = "Checking journey details...";
                        SweetAlertDialogUtil.createProcessingDialog(this, titleText);
                    }
                } else {
                    goToStepTwoOfOfferRide();
                }
                break;

            case R.id.removeStopover:
                // The remove button's parent is the row and the row's parent is the ListView, so
                // getPositionForView gives the row index, which matches stopoverObjectList because
                // displayStopovers builds rows in list order.
                View parentRow = (View) v.getParent();
                ListView listView = (ListView) parentRow.getParent();
                final int position = listView.getPositionForView(parentRow);
                stopoverObjectList.remove(position);
                // After removal the list and map are rebuilt and the route is fetched again
                // without the removed stop.
                stopoverCount--;
                displayStopovers();
                initializeMap();
                break;
        }
    }

    /**
     * Packs the step-one choices into rideDetails and starts OfferRideTwoActivity with it as a
     * JSON string. City fields take the displayed place names and location fields the "lat|lng"
     * preference text; by now datePicked holds the long date form written by updateTime.
     * IS_RETURN_STRING is "1" or "0", and return date and time are added only for round trips.
     */
    private void goToStepTwoOfOfferRide() {
        rideDetails = new JSONObject();
        try {
            rideDetails.put(ConstantsUtil.SOURCE_CITY_STRING, tvFromLocation.getText().toString());
            rideDetails.put(ConstantsUtil.SOURCE_LOCATION_STRING, fromLocation);
            rideDetails.put(ConstantsUtil.DESTINATION_CITY_STRING, tvToLocation.getText().toString());
            rideDetails.put(ConstantsUtil.DESTINATION_LOCATION_STRING, toLocation);
            rideDetails.put(ConstantsUtil.ROUTE_DATA_STRING, routeData);
            rideDetails.put(ConstantsUtil.JOURNEY_TIME_STRING, timePicked);
            rideDetails.put(ConstantsUtil.JOURNEY_DATE_STRING, datePicked);
            rideDetails.put(ConstantsUtil.IS_RETURN_STRING, (isReturnJourney ? "1" : "0"));
            if (isReturnJourney) {
                rideDetails.put(ConstantsUtil.RETURN_JOURNEY_DATE_STRING, returnDatePicked);
                rideDetails.put(ConstantsUtil.RETURN_JOURNEY_TIME_STRING, returnTimePicked);
            }
            rideDetails.put(ConstantsUtil.FLEXIBILITY_STRING, flexibility.getText().toString());
            rideDetails.put(ConstantsUtil.DETOUR_STRING, detour.getText().toString());
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode())
                Log.e("yo", "Cannot process JSON results", e);
        }

        // Clearing the flag keeps a later ParserTask result from opening step two a second time.
        isNextButtonClicked = false;
        toAddRideActivityTwo.setClass(OfferRideOneActivity.this, OfferRideTwoActivity.class);
        toAddRideActivityTwo.putExtra(ConstantsUtil.RIDE_JSON_STRING, rideDetails.toString());
        startActivity(toAddRideActivityTwo);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    /**
     * Checks in order and stops at the first failure, showing a toast and returning false. The
     * date views keep "(click to pick)" until updateTime writes into them.
     */
    private boolean validate() {
        boolean result = false;
        if (journeyDate.getText().toString().trim().equals("(click to pick)")) {
            Toast.makeText(getBaseContext(), "Error: Please enter journey date and time.", Toast.LENGTH_SHORT).show();
        } else if (isReturnJourney && returnJourneyDate.getText().toString().trim().equals("(click to pick)")) {
            Toast.makeText(getBaseContext(), "Error: Return journey date and time is required for round trip.", Toast.LENGTH_SHORT).show();
        } else if (isReturnJourney && (journeyDateObj.compareTo(returnJourneyDateObj) > 0)) {
            Toast.makeText(getBaseContext(), "Error: Return journey date and time should be later than journey date.", Toast.LENGTH_SHORT).show();
        } else if (isReturnJourney && (journeyDate.getText().toString().equalsIgnoreCase(returnJourneyDate.getText().toString()))) {
            Toast.makeText(getBaseContext(), "Error: Return journey date and time should be later than journey date.", Toast.LENGTH_SHORT).show();
        } else if (routeData.isEmpty()) {
            if (isGetRouteError) {
                isGetRouteError = false;
                initializeMap();
            }
            isNextButtonClicked = true;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Any result with non-null data counts as a new stopover, whatever the request or result code.
     * The stop's values are read from the "locations" preferences and inserted at size minus one,
     * so [start, destination] becomes [start, stopover, destination].
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            SharedPreferences preferences = getSharedPreferences(ConstantsUtil.LOCATIONS_STRING, MODE_PRIVATE);
            stopoverLocation = preferences.getString(ConstantsUtil.STOPOVER_LOCATION_STRING, null);
            stopoverCity = preferences.getString(ConstantsUtil.STOPOVER_CITY_STRING, null);
            stopoverAddress = preferences.getString(ConstantsUtil.STOPOVER_ADDRESS_STRING, null);
            try {
                stopoverContent = new JSONObject();
                stopoverContent.put(ConstantsUtil.ADDRESS_STRING, stopoverAddress);
                stopoverContent.put(ConstantsUtil.CITY_STRING, stopoverCity);
                stopoverContent.put(ConstantsUtil.LOCATION_STRING, stopoverLocation);
                stopoverObjectList.add((stopoverObjectList.size() - 1), stopoverContent);
            } catch (JSONException e) {
                if (MyApplicationUtil.isDebugMode())
                    e.printStackTrace();
            }
            stopoverCount++;
            displayStopovers();
            initializeMap();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_offer_ride_one, menu);
        return true;
    }

    /**
     * The home arrow acts like back through onBackPressed, callUs is handed to
     * CommonFunctionsUtil, settings is consumed without action, and other items go to the
     * framework.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                break;

            case R.id.callUs:
                CommonFunctionsUtil.callUs(this);
                break;

            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Called by DatePickerFragment with a zero-based month, hence the +1 below: month 0 and day 5
     * give "1/5/" plus the year. For the outbound journey, today and the picked day are parsed
     * with the same pattern, so both are midnight and compare by day; an accepted day opens the
     * time picker, and updateTime finishes the pick.
     */
    @Override
    public void updateDate(int year, int month, int day) {
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        Date todayObj = null;
        if (!isReturnDateCase) {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            int todayYear = calendar.get(Calendar.YEAR);
            int todayMonth = calendar.get(Calendar.MONTH);
            int todayDate = calendar.get(Calendar.DAY_OF_MONTH);
            todayString = (todayMonth + 1) + "/" + todayDate + "/" + todayYear;
            String picked = (month + 1) + "/" + day + "/" + year;
            Date pickedObj = null;
            try {
                todayObj = df.parse(todayString);
                pickedObj = df.parse(picked);
            } catch (ParseException e) {
                if (MyApplicationUtil.isDebugMode())
                    e.printStackTrace();
            }
            // Today itself is accepted, because equal dates compare as 0. A refused day leaves the
            // earlier pick as it was.
            if (todayObj.compareTo(pickedObj) <= 0) {
                datePicked = picked;
                journeyDateObj = pickedObj;
                DialogFragment timeDialogFragment = new TimePickerFragment();
                ((TimePickerFragment) timeDialogFragment).listener = this;
                timeDialogFragment.show(getSupportFragmentManager(), "timepicker");
            } else {
                Toast.makeText(getBaseContext(), "Please enter valid journey date", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A return date is not compared with today, only with the outbound date, and only
            // while isReturnJourney is true; an earlier date shows a toast and no time picker
            // opens.
            returnDatePicked = (month + 1) + "/" + day + "/" + year;
            try {
                returnJourneyDateObj = df.parse(returnDatePicked);
            } catch (ParseException e) {
                if (MyApplicationUtil.isDebugMode())
                    e.printStackTrace();
            }

            if (isReturnJourney && (journeyDateObj.compareTo(returnJourneyDateObj) > 0)) {
                Toast.makeText(getBaseContext(), "Error: Return journey date and time should be later than journey date.", Toast.LENGTH_SHORT).show();
            } else {
                DialogFragment returnTimeDialogFragment = new TimePickerFragment();
                ((TimePickerFragment) returnTimeDialogFragment).listener = this;
                returnTimeDialogFragment.show(getSupportFragmentManager(), "timepicker");
            }
        }
    }

    /**
     * Called by TimePickerFragment after updateDate opened it, so datePicked or returnDatePicked
     * is still in "M/d/yyyy" form when it is parsed here. Hour 21 and minute 5 parse from "21:5",
     * are stored as "21:05" and shown as "9:05 PM" after the long date.
     */
    @Override
    public void updateTime(int hourOfDay, int minute) {
        try {
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
            Date timeObj = sdf.parse(hourOfDay + ":" + minute);
            if (!isReturnDateCase) {
                SimpleDateFormat stf = new SimpleDateFormat("H:mm");
                timePicked = stf.format(timeObj);
                // The date text is reparsed and rewritten as weekday, short month name, day and
                // year in English, the form step two receives.
                Date dateObj = df.parse(datePicked);
                journeyDateObj = df.parse(datePicked);
                df = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.ENGLISH);
                datePicked = df.format(dateObj);
                stf = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
                journeyDate.setText(datePicked + " - " + stf.format(timeObj));
            } else {
                SimpleDateFormat stf = new SimpleDateFormat("H:mm");
                returnTimePicked = stf.format(timeObj);
                Date dateObj = df.parse(returnDatePicked);
                returnJourneyDateObj = df.parse(returnDatePicked);
                df = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.ENGLISH);
                returnDatePicked = df.format(dateObj);
                stf = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
                // The return view shows the same date and 12-hour time form as the outbound view.
                returnJourneyDate.setText(returnDatePicked + " - " + stf.format(timeObj));
            }
        } catch (ParseException e) {
            if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
        }
    }

    /**
     * Parses a directions reply off the UI thread and draws the route on it. doInBackground
     * returns null on any exception, which onPostExecute treats as a failed route.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        // Parsing the data in non-ui thread; failures are reported in onPostExecute
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParserUtil parser = new DirectionsJSONParserUtil();
                // routeData is set before parse runs. If parse then throws, onPostExecute clears
                // it again.
                routeData = parser.getRouteData(jObject, stopoverObjectList);

                // parse returns one list per route, each holding points as maps with LAT_STRING
                // and LNG_STRING text values.
                routes = parser.parse(jObject);
            } catch (Exception e) {
                if (MyApplicationUtil.isDebugMode())
                    e.printStackTrace();
            }
            return routes;
        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // Each pass replaces lineOptions, so after the loop it holds only the last route's
            // points.
            PolylineOptions lineOptions = null;

            // Traversing through all the routes
            if (result != null) {
                for (int i = 0; i < result.size(); i++) {
                    ArrayList<LatLng> points = new ArrayList<LatLng>();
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
                    lineOptions.width(6);
                    lineOptions.color(Color.BLUE);
                }

                // The camera now fits all stop markers, replacing the zoom-1 view set in
                // initializeMap.
                map.moveCamera(cu);

                // Drawing the last route's polyline in the Google Map, when there is one
                if (lineOptions != null) {
                    map.addPolyline(lineOptions);
                }
            } else {
                // A route that did not parse is fetched again on the next Next press, and step
                // two waits for it.
                routeData = "";
                isGetRouteError = true;
                isNextButtonClicked = false;
                SweetAlertDialogUtil.dismissProcessingDialog();
                Toast.makeText(getBaseContext(), "Unable to contact servers. Please check your internet connection.", Toast.LENGTH_LONG).show();
            }
            // Runs only once parsing succeeded, since a failure clears the flag above.
            if (isNextButtonClicked) {
                // Dismisses the processing dialog shown by the Next press before moving on.
                SweetAlertDialogUtil.dismissProcessingDialog();
                goToStepTwoOfOfferRide();
            }

        }
    }

    // Fetches data from url passed
    private class DownloadTask extends AsyncTask<String, Void, String> {

        // Downloading data in non-ui thread
        @Override
        protected String doInBackground(String... url) {

            // For storing data from web service
            String data = "";

            // AsyncTaskUtil.GET fetches the text off the UI thread; any exception is logged and
            // leaves the result empty.
            try {
                // Fetching the data from web service
                data = AsyncTaskUtil.GET(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d("check", "check" + result);

            // A non-blank result is parsed by a new ParserTask, as in getRouteData; a blank one
            // does nothing and sets no error flag.
            if (!result.trim().isEmpty()) {
                ParserTask parserTask = new ParserTask();
                // Invokes the thread for parsing the JSON data
                parserTask.execute(result);
            }

        }
    }
}
