/*
 * Searches for rides between two stored locations, shows the results in a list, and lets the user
 * sort, filter, swap the ends, change either location, switch to active rides or ask to be
 * notified of a matching ride. Search and active-ride responses go to processResponse, which keeps
 * the whole array in originalRideList, derives circle names with getRidesCircles and renders
 * through displaySearchResult. Filter choices are kept as checked list positions; getFilteredRides
 * rebuilds filteredRideList from originalRideList, and displaySortedRides sorts that array before
 * showing it. Coordinates come from the locations preferences as "lat|lng" text, while place names
 * arrive in the intent extras and go back to NavMainActivity on exit. The date and time pickers
 * call back into updateDate and updateTime, and isNotifyMe tells updateDate whether the alert
 * dialog's date label must change too.
 */
package in.normeto.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.normeto.R;
import in.normeto.adapter.SearchRideRowAdapter;
import in.normeto.fragment.DatePickerFragment;
import in.normeto.fragment.TimePickerFragment;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.ShowHideOnScrollUtil;
import in.normeto.util.SortAndFilterUtil;
import in.normeto.util.SweetAlertDialogUtil;
import in.normeto.view.LoadingView;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the date and time picker callback interfaces so pickDate and pickTime can register
 * this activity as the listener. All screen state lives in the fields below, which click handlers,
 * network callbacks and filter code read and write in turn.
 */
public class SearchRideActivity extends ActionBarActivity implements DatePickerFragment.DatePickerTaskDone, TimePickerFragment.TimePickerTaskDone {

    /**
     * Sent in both the search and the alert payloads under the bulk key; keeps this placeholder
     * text when the common preferences hold no stored key.
     */
    String bulkGCMKey = "GCM Key not available";
    /**
     * Sent only in the search payload; keeps this placeholder text when no device id is stored.
     */
    String myAndroidDeviceId = "Unable to get the device Id";
    ListView listview;
    /**
     * Order matters: displaySortedRides and onCreateDialogSortChoice treat an index into this
     * array as the sort type, 0 to 3.
     */
    private String[] sortSelectionArray = {"Price - low to high", "Price - high to low", "Date Ascending", "Date Descending"};
    /**
     * Index of the last sort applied; it starts at price low to high and is reused whenever
     * filters are applied or the filter panel is closed.
     */
    int selectedSortType = 0;
    TextView toolbarTitle, toolbarClearFilter, toolbarApplyFilter;
    /**
     * fromLocation and toLocation hold coordinate text from preferences, split on "|" into
     * latitude and longitude; fromLocationString and toLocationString are the place names shown in
     * the labels; jDate is the journey date from the intent.
     */
    String mainWebservice, rideWebservice, fromLocation, toLocation, jDate, fromLocationString, toLocationString, url, selectedDateString;
    /**
     * Built by getRidesCircles with "My Circles" at position 0 and one name per distinct circle
     * after it, so position n maps to originalCircleList index n-1.
     */
    String[] circleSelectionStringsArray;
    /**
     * Label for the fourth date option; it stays "Any Date" until a date is picked, and
     * getFilteredRides treats that exact text as meaning no custom date.
     */
    String selectedDateStringValue = "Any Date";
    /**
     * A position doubles as the minimum seat count passed to the seat filter, so position 3 (">=
     * Three Seats") passes 3.
     */
    String[] seatSelectionStringsArray = {"All Rides", ">= One Seat", ">= Two Seats", ">= Three Seats", ">= Four Seats"};
    /**
     * As with seats, the position is passed as the minimum rating, so position 0 passes 0 and
     * position 4 passes 4.
     */
    String[] ratingSelectionStringsArray = {"All Rides", ">= One", ">= Two", ">= Three", ">= Four"};
    /**
     * Entry 3 is copied from selectedDateStringValue here and is overwritten with that value each
     * time the date list is shown, so it reads either "Any Date" or a picked date in "MMM d, yyyy"
     * form.
     */
    String[] dateSelectionStringsArray = {"All Rides", "Today", "Tomorrow", selectedDateStringValue};
    /**
     * Checked positions of each filter list. Date, seat and rating start as [0], the "All Rides"
     * entry, and only their first entry is read; circles start empty, which means no circle
     * filter.
     */
    List<Integer> dateSelections, seatSelections, ratingSelections, circleSelections;
    RelativeLayout datePickerLayout, seatPickerLayout, ratingPickerLayout, circlePickerLayout, sortAndFilterLayout;
    TextView selectionName;
    ListView filterListView;
    LinearLayout filterLayout;
    TextView tvFromLocation, tvToLocation, errorText1, errorText2;
    Button offerRide, requestRide, reloadSearchResults, callUs, activeRides;
    String userId = "", userEmailId = "";
    LoadingView loadView;
    SharedPreferences userDetails, preferences;
    ArrayList<String> recentSearchesList = null;
    RelativeLayout sortRideLayout;
    /**
     * Static, so shared by every instance of this class; true while the filter panel is open and
     * set back to false at the end of every displaySearchResult call.
     */
    static boolean isFilterView;
    /**
     * Active filter tab: 0 date, 1 seats, 2 rating, 3 circles. The filter list's click handler
     * uses it to decide which selection list to replace, and the tab highlight follows it.
     */
    static int filterSelectionType;
    /**
     * originalRideList holds the last server response unchanged; filteredRideList starts as the
     * same array and is replaced by getFilteredRides, then read by displaySortedRides.
     */
    JSONArray originalRideList, filteredRideList;
    List<Long> filteredCirclesList;
    /**
     * True while active rides are shown instead of search results; it drives the toolbar title and
     * whether the active rides button is offered again on an empty list.
     */
    boolean isActiveRides = false;
    /**
     * Distinct circle JSON strings gathered from the riders in the last response; static, so
     * shared across instances.
     */
    static List<String> originalCircleList;
    /**
     * userObject is the stored user JSON used for the email; currentLocation is the first recent
     * search entry, sent unchanged in the search payload.
     */
    JSONObject userObject, currentLocation;
    Bundle fromMainActivityBundle;
    TextView notifyDate;
    TextView notifyTime;
    /**
     * Set true when the alert dialog's date row opens the picker and false when the date filter
     * does, so updateDate knows whether notifyDate must change.
     */
    boolean isNotifyMe = false;
    /**
     * Time sent with a ride alert; it keeps this value unless a time is picked, after which
     * updateTime stores it in "H:mm" form.
     */
    String notifyTimePicked = "00:00:00";
    /**
     * Journey date label from the intent; it is only handed back to NavMainActivity when leaving.
     */
    String displayDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_ride);
        // initToolbar looks up the toolbar by id, so the layout must be set before it runs.
        initToolbar();
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);
        // Every endpoint in this class is built as mainWebservice + rideWebservice + a path
        // segment.
        mainWebservice = SearchRideActivity.this.getResources().getString(R.string.main_webservice);
        rideWebservice = SearchRideActivity.this.getResources().getString(R.string.ride_webservice);
        errorText1 = (TextView) findViewById(R.id.error_text1);
        errorText2 = (TextView) findViewById(R.id.error_text2);
        offerRide = (Button) findViewById(R.id.offer_ride);
        activeRides = (Button) findViewById(R.id.active_rides);
        requestRide = (Button) findViewById(R.id.request_ride);
        tvFromLocation = (TextView) findViewById(R.id.fromLocation);
        tvToLocation = (TextView) findViewById(R.id.toLocation);
        reloadSearchResults = (Button) findViewById(R.id.reload_rides);
        callUs = (Button) findViewById(R.id.callUs);
        tvFromLocation.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/open-sans/OpenSans-Regular.ttf"));
        tvToLocation.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/open-sans/OpenSans-Regular.ttf"));

        listview = (ListView) findViewById(R.id.placesView);
        sortAndFilterLayout = (RelativeLayout) findViewById(R.id.sortAndFilterLayout);
        // ShowHideOnScrollUtil receives the result list's touch events and is given the sort and
        // filter bar to act on.
        listview.setOnTouchListener(new ShowHideOnScrollUtil(sortAndFilterLayout));
        loadView = (LoadingView) findViewById(R.id.loadView);
        // The loading view stays up until displaySearchResult or an error handler replaces it with
        // results or messages.
        loadView.setVisibility(View.VISIBLE);
        sortRideLayout = (RelativeLayout) findViewById(R.id.sortRideLayout);

        // isFilterView and filterSelectionType are static and may still hold values from an
        // earlier instance, so both are reset here.
        isFilterView = false;
        datePickerLayout = (RelativeLayout) findViewById(R.id.datePickerLayout);
        seatPickerLayout = (RelativeLayout) findViewById(R.id.seatPickerLayout);
        ratingPickerLayout = (RelativeLayout) findViewById(R.id.ratingPickerLayout);
        circlePickerLayout = (RelativeLayout) findViewById(R.id.circlePickerLayout);
        selectionName = (TextView) findViewById(R.id.selectionName);
        // Date, seat and rating selections start at position 0 ("All Rides"); circles start empty,
        // so no circle filter applies until something is checked.
        dateSelections = new ArrayList<Integer>();
        dateSelections.add(0);
        seatSelections = new ArrayList<Integer>();
        seatSelections.add(0);
        ratingSelections = new ArrayList<Integer>();
        ratingSelections.add(0);
        circleSelections = new ArrayList<Integer>();
        filterSelectionType = 0;
        filterListView = (ListView) findViewById(R.id.filterListview);
        filterLayout = (LinearLayout) findViewById(R.id.filterLayout);

        userDetails = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, Context.MODE_PRIVATE);
        // userId stays empty when no user is stored, and that empty value is still sent in the
        // payloads and the search address.
        if (userDetails.contains(ConstantsUtil.USER_ID_STRING)) {
            userId = userDetails.getString(ConstantsUtil.USER_ID_STRING, "");
        }

        // With a user id present, the stored user object text is parsed for the email; a JSON
        // error leaves the email empty. The user object text is expected to be stored alongside
        // the id.
        if (userDetails.contains(ConstantsUtil.USER_ID_STRING)) {
            try {
                userObject = new JSONObject(userDetails.getString(ConstantsUtil.USER_BO_STRING, null));
                if (userObject.has(ConstantsUtil.EMAIL_STRING)) {
                    userEmailId = userObject.getString(ConstantsUtil.EMAIL_STRING);
                }
            } catch (JSONException e) {
                userEmailId = "";
            }
        }

        // Only the first recent search is used, parsed as JSON and sent as the current location;
        // the list needs at least one entry, because get(0) on an empty list throws outside the
        // JSONException catch.
        recentSearchesList = CommonFunctionsUtil.loadRecentSearches();
        try {
            currentLocation = new JSONObject(recentSearchesList.get(0));
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }

        SharedPreferences commonPreferences = getSharedPreferences(ConstantsUtil.COMMON_PREFERENCES_STRING, Context.MODE_PRIVATE);

        // Both values keep their placeholder text when their keys are absent from the common
        // preferences.
        if (commonPreferences.contains(ConstantsUtil.BULK_GCM_KEY_STRING)) {
            bulkGCMKey = commonPreferences.getString(ConstantsUtil.BULK_GCM_KEY_STRING, "GCM Key not available");
        }
        if (commonPreferences.contains(ConstantsUtil.ANDROID_DEVICE_ID_STRING)) {
            myAndroidDeviceId = commonPreferences.getString(ConstantsUtil.ANDROID_DEVICE_ID_STRING, "Unable to get the device Id");
        }

        Intent fromMainActivityBundleIntent = getIntent();
        // Extras must be present; the from and to names are read without defaults, while the
        // journey and display dates fall back to empty text.
        fromMainActivityBundle = fromMainActivityBundleIntent.getExtras();
        fromLocationString = fromMainActivityBundle.getString(ConstantsUtil.FROM_LOC_STRING);
        tvFromLocation.setText(fromLocationString);
        toLocationString = fromMainActivityBundle.getString(ConstantsUtil.TO_LOC_STRING);
        jDate = fromMainActivityBundle.getString(ConstantsUtil.JOURNEY_DATE_STRING, "");
        displayDate = fromMainActivityBundle.getString(ConstantsUtil.DISPLAY_DATE_STRING, "");
        tvToLocation.setText(toLocationString);

        // Coordinates come from the locations preferences, not from the intent; both must already
        // be stored as "lat|lng" text, since prepareSearchRidePayload splits them.
        preferences = getSharedPreferences(ConstantsUtil.LOCATIONS_STRING, MODE_PRIVATE);
        fromLocation = preferences.getString(ConstantsUtil.FROM_LOCATION_STRING, null);
        toLocation = preferences.getString(ConstantsUtil.TO_LOCATION_STRING, null);
        url = constructURL(fromLocation, toLocation, jDate);
        // The url field is built for the route, while requestRidesFromServer posts the JSON
        // payload to the search-ride path.
        requestRidesFromServer();
    }

    /**
     * Builds the POST body for a ride search from the place names, coordinates, journey date, user
     * id, current location, device id and push key.
     */
    private String prepareSearchRidePayload() {
        JSONObject searchObject = new JSONObject();
        try {
            searchObject.put(ConstantsUtil.FROM_LOCATION_STRING, fromLocationString);
            searchObject.put(ConstantsUtil.TO_LOCATION_STRING, toLocationString);
            // split takes a regular expression, so "|" is escaped; "12.97|77.59" gives latitude
            // "12.97" at index 0 and longitude "77.59" at index 1. A null value or one without "|"
            // throws at the split or the index, outside the JSONException catch.
            String[] fromLocationArray = fromLocation.split("\\|");
            searchObject.put(ConstantsUtil.FROM_LAT_STRING, fromLocationArray[0]);
            searchObject.put(ConstantsUtil.FROM_LNG_STRING, fromLocationArray[1]);
            String[] toLocationArray = toLocation.split("\\|");
            searchObject.put(ConstantsUtil.TO_LAT_STRING, toLocationArray[0]);
            searchObject.put(ConstantsUtil.TO_LNG_STRING, toLocationArray[1]);
            searchObject.put(ConstantsUtil.JOURNEY_DATE_STRING, jDate);
            searchObject.put(ConstantsUtil.USER_ID_STRING, userId);
            searchObject.put(ConstantsUtil.CURRENT_LOCATION_STRING, currentLocation);
            searchObject.put(ConstantsUtil.ANDROID_DEVICE_ID_STRING, myAndroidDeviceId);
            searchObject.put(ConstantsUtil.BULK_GCM_KEY_STRING, bulkGCMKey);
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
        // After a JSONException the object is still returned with whatever keys were put before
        // the failure.
        return searchObject.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hands the now-visible activity to NetworkAvailableUtil on every resume, the first one
        // included.
        NetworkAvailableUtil.setDialogActivity(this);
    }

    /**
     * Installs the toolbar as the action bar and keeps its title, clear and apply views. The back
     * button goes through onBackPressed, so it closes the filter panel when that is open instead
     * of leaving.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarClearFilter = (TextView) toolbar.findViewById(R.id.toolbarClearFilter);
        toolbarApplyFilter = (TextView) toolbar.findViewById(R.id.toolbarApplyFilter);
        final ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchRideActivity.this.onBackPressed();
            }
        });
        toolbarTitle.setText("Available Rides");
    }

    /**
     * Each end is sent as coordinates plus name joined with "|" and URL-encoded; fromLocation
     * "12.9|77.6" with name "Park Street" gives fl=12.9%7C77.6%7CPark+Street. jDate and userId are
     * encoded the same way.
     */
    String constructURL(String fromLocation, String toLocation, String jDate) {
        String url = mainWebservice + rideWebservice + "search?fl=" + URLEncoder.encode(fromLocation + "|" + fromLocationString) + "&tl=" + URLEncoder.encode(toLocation + "|" + toLocationString) + "&jd=" + URLEncoder.encode(jDate) + "&ui=" + URLEncoder.encode(userId);
        return url;
    }

    /**
     * Handles the offer, active rides and request buttons that displaySearchResult shows when a
     * search returns nothing.
     */
    public void onErrorClick(View v) {
        switch (v.getId()) {
            case R.id.offer_ride:
                // Opens the offer flow with the current place names and finishes this screen, so
                // it is removed from the back stack.
                Intent intent = new Intent(this, OfferRideOneActivity.class);
                intent.putExtra(ConstantsUtil.FROM_LOC_STRING, fromLocationString);
                intent.putExtra(ConstantsUtil.TO_LOC_STRING, toLocationString);
                startActivity(intent);
                finish();
                break;
            case R.id.active_rides:
                // Active mode is set before the request so displaySearchResult titles the list
                // "Active Rides" and keeps the active rides button hidden if this list is empty
                // too.
                isActiveRides = true;
                loadView.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                sortAndFilterLayout.setVisibility(View.GONE);
                errorText1.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                offerRide.setVisibility(View.GONE);
                activeRides.setVisibility(View.GONE);
                requestRide.setVisibility(View.GONE);
                url = mainWebservice + rideWebservice + "active-rides";
                // The route labels are cleared while active rides are shown; the coordinate fields
                // keep their values.
                tvFromLocation.setText("");
                tvToLocation.setText("");
                requestActiveRidesFromServer(url);
                break;
            case R.id.request_ride:
                // Compares the displayed names, trimmed and ignoring case, rather than the
                // coordinate text that validate compares.
                if (tvToLocation.getText().toString().trim().equalsIgnoreCase(tvFromLocation.getText().toString().trim())) {
                    Toast.makeText(getBaseContext(), "Ride can't be requested for same source and destination location", Toast.LENGTH_SHORT).show();
                } else {
                    showInputDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the ride alert dialog. The positive button's listener is replaced after show(),
     * because getButton returns null before the dialog is shown and a builder listener would close
     * the dialog on any tap; with this one it stays open until validateNotifyAlert passes.
     */
    protected void showInputDialog() {

        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_create_alert, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialogBuilder.setView(promptView);
        final EditText notifyEmail = (EditText) promptView.findViewById(R.id.notifyEmail);
        notifyDate = (TextView) promptView.findViewById(R.id.notifyDate);
        // notifyTime is looked up as an EditText and kept in a TextView field; the notifyTime case
        // in onClick opens the time picker for it, and updateTime writes its text.
        notifyTime = (EditText) promptView.findViewById(R.id.notifyTime);
        //set initial date as chooses in search fragmenst.
        notifyDate.setText(jDate);
        //setup a dialog window
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("Request Ride", new DialogInterface.OnClickListener() {
                    // Left empty; the handler that does the work is attached to the button after
                    // show().
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog and sends nothing.
                        dialog.cancel();
                    }
                });

        // create an alert dialog
        final AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text read from this field is checked as a mobile number by
                // validateNotifyAlert and then sent under the email key by
                // prepareCreateAlertPayload.
                String notifyEmailString = notifyEmail.getText().toString();
                String notifyDateString = notifyDate.getText().toString();
                if (validateNotifyAlert(notifyEmailString, notifyDateString)) {
                    String createAlertPayload = prepareCreateAlertPayload(notifyEmailString, notifyDateString, notifyTimePicked);
                    // The dialog closes only after validation; the processing dialog then covers
                    // the request until submitCreateAlertRequest's callback dismisses it.
                    alert.dismiss();
                    SweetAlertDialogUtil.createProcessingDialog(SearchRideActivity.this, "Processing your Request...");
                    submitCreateAlertRequest(createAlertPayload);
                }
            }
        });

    }

    /**
     * Builds the alert body like prepareSearchRidePayload but with the dialog's date, the picked
     * time and the contact value, and without the device id or current location; the same
     * "lat|lng" rule applies to both coordinate fields.
     */
    private String prepareCreateAlertPayload(String email, String journeyDate, String journeyTime) {
        JSONObject searchObject = new JSONObject();
        try {
            searchObject.put(ConstantsUtil.FROM_LOCATION_STRING, fromLocationString);
            searchObject.put(ConstantsUtil.TO_LOCATION_STRING, toLocationString);
            String[] fromLocationArray = fromLocation.split("\\|");
            searchObject.put(ConstantsUtil.FROM_LAT_STRING, fromLocationArray[0]);
            searchObject.put(ConstantsUtil.FROM_LNG_STRING, fromLocationArray[1]);
            String[] toLocationArray = toLocation.split("\\|");
            searchObject.put(ConstantsUtil.TO_LAT_STRING, toLocationArray[0]);
            searchObject.put(ConstantsUtil.TO_LNG_STRING, toLocationArray[1]);
            searchObject.put(ConstantsUtil.JOURNEY_DATE_STRING, journeyDate);
            searchObject.put(ConstantsUtil.JOURNEY_TIME_STRING, journeyTime);
            searchObject.put(ConstantsUtil.USER_ID_STRING, userId);
            searchObject.put(ConstantsUtil.EMAIL_STRING, email);
            searchObject.put(ConstantsUtil.BULK_GCM_KEY_STRING, bulkGCMKey);
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
        return searchObject.toString();
    }

    boolean isMobileNumberValid(String mobileNumber) {
        // True only for ten characters after trimming that start with 9, 8 or 7: "9876543210"
        // passes, "6876543210" and "987654321" fail. The second clause repeats the length test, so
        // it reduces to the leading-digit check. The start is tested on the untrimmed text, so
        // callers pass it trimmed, as validateNotifyAlert does.
        return (mobileNumber.trim().length() == 10) && !(mobileNumber.trim().length() == 10 && (!mobileNumber.startsWith("9") && !(mobileNumber.startsWith("8")) && !(mobileNumber.startsWith("7"))));

    }

    /**
     * Checks in order and toasts only the first failure: empty number, bad number, then empty
     * date; returns true only when all three pass.
     */
    boolean validateNotifyAlert(String mobileNumber, String date) {
        boolean valid = false;
        if (mobileNumber.trim().isEmpty()) {
            Toast.makeText(getBaseContext(), "Mobile number is required.", Toast.LENGTH_SHORT).show();
        } else if (!isMobileNumberValid(mobileNumber.trim())) {
            Toast.makeText(getBaseContext(), "Please enter a valid mobile number.", Toast.LENGTH_SHORT).show();
        } else if (date.trim().isEmpty()) {
            Toast.makeText(getBaseContext(), "Date field can't be empty.", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Click handler for the route bar, the toolbar filter actions, the sort and filter controls
     * and the alert dialog's date and time rows.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.callUs:
                CommonFunctionsUtil.callUs(this);
                break;
            case R.id.fromLayout:
                Intent locationIntent = new Intent();
                // EnterLocationActivity is started with request code 0 and a flag saying which end
                // is edited; onActivityResult reads the same flag back from the result extras to
                // decide which label to update.
                locationIntent.putExtra(ConstantsUtil.IS_FROM_LOCATION_STRING, true);
                locationIntent.putExtra(ConstantsUtil.CURRENT_LOCATION_STRING, tvFromLocation.getText().toString());
                locationIntent.setClass(SearchRideActivity.this, EnterLocationActivity.class);
                startActivityForResult(locationIntent, 0);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.toLayout:
                locationIntent = new Intent();
                locationIntent.putExtra(ConstantsUtil.IS_FROM_LOCATION_STRING, false);
                locationIntent.putExtra(ConstantsUtil.CURRENT_LOCATION_STRING, tvToLocation.getText().toString());
                locationIntent.setClass(SearchRideActivity.this, EnterLocationActivity.class);
                startActivityForResult(locationIntent, 0);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.swapLocationIcon:
                // swapLocations swaps the six stored preference values; the fields and labels are
                // swapped below, and the search is then re-run for the reversed route.
                swapLocations();
                toolbarTitle.setText("Available Rides");
                loadView.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                sortAndFilterLayout.setVisibility(View.GONE);
                errorText1.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                offerRide.setVisibility(View.GONE);
                activeRides.setVisibility(View.GONE);
                requestRide.setVisibility(View.GONE);
                // Names and coordinates are both exchanged, so from "A" to "B" becomes from "B" to
                // "A" in the labels, the address and the payload alike.
                String tempLocationString = fromLocationString;
                fromLocationString = toLocationString;
                toLocationString = tempLocationString;
                tvFromLocation.setText(fromLocationString);
                tvToLocation.setText(toLocationString);
                String tempLocation = fromLocation;
                fromLocation = toLocation;
                toLocation = tempLocation;
                url = constructURL(fromLocation, toLocation, jDate);
                requestRidesFromServer();
                break;
            case R.id.timeLayout:
            // Both the time row and the time field open the time picker; updateTime fills the
            // field.
            case R.id.notifyTime:
                pickTime();
                break;
            case R.id.dateLayout:
                // Set before picking so updateDate also writes the alert dialog's date label.
                isNotifyMe = true;
                pickDate();
                break;
            case R.id.reload_rides:
                // The request is asynchronous and its result arrives later on the main thread, so
                // the views hidden below are already hidden by the time processResponse shows the
                // outcome.
                requestRidesFromServer();
                listview.setVisibility(View.GONE);
                sortAndFilterLayout.setVisibility(View.GONE);
                loadView.setVisibility(View.VISIBLE);
                errorText1.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                offerRide.setVisibility(View.GONE);
                activeRides.setVisibility(View.GONE);
                requestRide.setVisibility(View.GONE);
                reloadSearchResults.setVisibility(View.GONE);
                callUs.setVisibility(View.GONE);
                break;
            case R.id.toolbarApplyFilter:
                filterLayout.setVisibility(View.GONE);
                loadView.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
                sortAndFilterLayout.setVisibility(View.VISIBLE);
                // filteredRideList is rebuilt from originalRideList by getFilteredRides, then
                // sorted and shown with the last sort type.
                filteredRideList = new JSONArray();
                getFilteredRides();
                displaySortedRides(selectedSortType);
                break;
            case R.id.toolbarClearFilter:
                Toast.makeText(getBaseContext(), "All Filters cleared", Toast.LENGTH_LONG).show();
                // Every selection returns to its start value: position 0 for date, seats and
                // rating, and none for circles.
                dateSelections = new ArrayList<Integer>();
                dateSelections.add(0);
                seatSelections = new ArrayList<Integer>();
                seatSelections.add(0);
                ratingSelections = new ArrayList<Integer>();
                ratingSelections.add(0);
                circleSelections = new ArrayList<Integer>();
                selectedDateStringValue = "Any Date";
                // Leaves the circles tab highlighted and shown with nothing checked. The rides are
                // refiltered here, but the list only shows the result after Apply or Back.
                filterSelectionType = 3;
                setFilterSelectionBackgroundColor();
                dateSelectionStringsArray[3] = selectedDateStringValue;
                initializeFilterListview(circleSelectionStringsArray, circleSelections);
                filteredRideList = new JSONArray();
                getFilteredRides();
                break;
            case R.id.sortRideLayout:
                // Picking an option in this dialog re-sorts filteredRideList immediately.
                Dialog dialog = onCreateDialogSortChoice();
                dialog.show();
                break;
            case R.id.filterRideLayout:
                // Opens the filter panel on the date tab with the saved date choices checked; the
                // toolbar's apply and clear actions stay visible until displaySearchResult hides
                // them.
                isFilterView = true;
                filterLayout.setVisibility(View.VISIBLE);
                loadView.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                errorText1.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                offerRide.setVisibility(View.GONE);
                requestRide.setVisibility(View.GONE);
                activeRides.setVisibility(View.GONE);
                toolbarTitle.setText("Filter By");
                toolbarApplyFilter.setVisibility(View.VISIBLE);
                toolbarClearFilter.setVisibility(View.VISIBLE);
                selectionName.setText("Filter By Date");
                filterSelectionType = 0;
                setFilterSelectionBackgroundColor();
                dateSelectionStringsArray[3] = selectedDateStringValue;
                initializeFilterListview(dateSelectionStringsArray, dateSelections);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result carrying a data intent is handled; the flag in its extras decides which
        // label receives the new name.
        if (data != null) {
            Bundle mainBundle = data.getExtras();
            if (mainBundle.getBoolean(ConstantsUtil.IS_FROM_LOCATION_STRING)) {
                fromLocationString = mainBundle.getString(ConstantsUtil.CURRENT_LOCATION_STRING);
                tvFromLocation.setText(fromLocationString);
            } else {
                toLocationString = mainBundle.getString(ConstantsUtil.CURRENT_LOCATION_STRING);
                tvToLocation.setText(toLocationString);
            }
            // Both coordinate values are re-read from preferences, so the stored values, not the
            // result extras, drive the new search.
            fromLocation = preferences.getString(ConstantsUtil.FROM_LOCATION_STRING, null);
            toLocation = preferences.getString(ConstantsUtil.TO_LOCATION_STRING, null);
            // Equal coordinates show a toast and leave the current results on screen; otherwise
            // the screen resets to loading and the search is re-run.
            if (validate()) {
                toolbarTitle.setText("Available Rides");
                loadView.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                sortAndFilterLayout.setVisibility(View.GONE);
                errorText1.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                offerRide.setVisibility(View.GONE);
                requestRide.setVisibility(View.GONE);
                activeRides.setVisibility(View.GONE);
                url = constructURL(fromLocation, toLocation, jDate);
                requestRidesFromServer();
            }
        }
    }

    /**
     * Exchanges the stored from and to values for location, city and address; commit writes
     * synchronously, so the preferences are already swapped when onClick continues with its own
     * field swap.
     */
    private void swapLocations() {
        SharedPreferences preferences = getSharedPreferences(ConstantsUtil.LOCATIONS_STRING, MODE_PRIVATE);
        String tempFromLocation = preferences.getString(ConstantsUtil.FROM_LOCATION_STRING, null);
        String tempFromCity = preferences.getString(ConstantsUtil.FROM_CITY_STRING, null);
        String tempFromAddress = preferences.getString(ConstantsUtil.FROM_ADDRESS_STRING, null);
        String tempToLocation = preferences.getString(ConstantsUtil.TO_LOCATION_STRING, null);
        String tempToCity = preferences.getString(ConstantsUtil.TO_CITY_STRING, null);
        String tempToAddress = preferences.getString(ConstantsUtil.TO_ADDRESS_STRING, null);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(ConstantsUtil.FROM_LOCATION_STRING, tempToLocation);
        editor.putString(ConstantsUtil.FROM_CITY_STRING, tempToCity);
        editor.putString(ConstantsUtil.FROM_ADDRESS_STRING, tempToAddress);
        editor.putString(ConstantsUtil.TO_LOCATION_STRING, tempFromLocation);
        editor.putString(ConstantsUtil.TO_CITY_STRING, tempFromCity);
        editor.putString(ConstantsUtil.TO_ADDRESS_STRING, tempFromAddress);
        editor.commit();

        String fromLocationString = tvFromLocation.getText().toString();
        String toLocationString = tvToLocation.getText().toString();
        tvFromLocation.setText(toLocationString);
        tvFromLocation.setText(fromLocationString);
    }

    /**
     * True when the two coordinate strings differ; fromLocation must be loaded first, since equals
     * is called on it.
     */
    private boolean validate() {
        boolean valid = false;
        if (fromLocation.equals(toLocation)) {
            Toast.makeText(getBaseContext(), "Source and Destination can not be same", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * In the filter panel, Back closes it and shows filteredRideList with the last sort, without
     * applying choices made since the last Apply or Clear. Otherwise it returns to NavMainActivity
     * with the route names and dates, without a transition animation, and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        if (isFilterView) {
            filterLayout.setVisibility(View.GONE);
            loadView.setVisibility(View.GONE);
            listview.setVisibility(View.VISIBLE);
            sortAndFilterLayout.setVisibility(View.VISIBLE);
            displaySortedRides(selectedSortType);
        } else {
            Intent intent = new Intent(this, NavMainActivity.class);
            intent.putExtra(ConstantsUtil.FROM_LOC_STRING, fromLocationString);
            intent.putExtra(ConstantsUtil.TO_LOC_STRING, toLocationString);
            intent.putExtra(ConstantsUtil.JOURNEY_DATE_STRING, jDate);
            intent.putExtra(ConstantsUtil.DISPLAY_DATE_STRING, displayDate);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    public void updateDate(int year, int month, int day) {
        // month is zero-based, hence the +1: month 2, day 7 gives "3/7/<year>" for parsing and,
        // when isNotifyMe is set, "7/3/<year>" for the dialog label.
        selectedDateString = month + 1 + "/" + day + "/" + year;
        if (isNotifyMe) {
            notifyDate.setText(day + "/" + (month + 1) + "/" + year);
        }
        // The month name from "MMM" is English, like the labels built in getFilteredRides.
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        try {
            // The parsed date is formatted as "Mar 7, <year>", stored as both the filter value and
            // the custom label, and the date filter list is rebuilt even when the picker came from
            // the alert dialog.
            Date dateObj = dateFormat.parse(selectedDateString);
            DateFormat dateFormat1 = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
            selectedDateString = dateFormat1.format(dateObj);
            selectedDateStringValue = selectedDateString;
            dateSelectionStringsArray[3] = selectedDateStringValue;
            initializeFilterListview(dateSelectionStringsArray, dateSelections);
        } catch (ParseException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateTime(int hourOfDay, int minute) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
            Date timeObj = sdf.parse(hourOfDay + ":" + minute);
            notifyTimePicked = sdf.format(timeObj);
            String timePicked = new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(timeObj);
            notifyTime.setText(timePicked);
        } catch (ParseException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to
     * 1. MAke a POST request to search rides
     * 2. Receieve the list of rides
     * 3. Populate this list
     * 4. Handle errors
     */
    private void requestRidesFromServer() {

        // Active mode is cleared first so the list is titled as available rides.
        isActiveRides = false;
        String url = mainWebservice + rideWebservice + "search-ride";
        // AsyncTaskUtil takes the method, address and body in that order; onPostExecute hands the
        // raw text to processResponse, which treats anything that is not a JSON array as an error.
        String[] urls = {AsyncTaskUtil.POST_REQUEST, url, prepareSearchRidePayload()};
        new AsyncTaskUtil() {
            @Override
            protected void onPostExecute(String result) {
                processResponse(result);
            }
        }.execute(urls);
    }

    /**
     * Method to
     * 1. Make GET requests for the active rides
     * 2. Receieve the list of rides
     * 3. Populate this list
     * 4. Handle errors
     */
    private void requestActiveRidesFromServer(String url) {
        // Only this Volley error listener switches the screen to the reload view with a connection
        // toast; its success response goes to processResponse.
        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        processResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (MyApplicationUtil.isDebugMode()) {
                    error.printStackTrace();
                }
                searchErrorResponseHandler();
                Toast.makeText(getBaseContext(), "Error contacting our servers. Please check internet connection.", Toast.LENGTH_LONG).show();
            }
        });

        // Adding request to request queue
        MyApplicationUtil.getInstance().addToRequestQueue(req);
        // The GET form takes only the method and the address; this result is also passed to
        // processResponse.
        String[] urls = new String[]{AsyncTaskUtil.GET_REQUEST, url};
        new AsyncTaskUtil() {
            @Override
            protected void onPostExecute(String result) {
                processResponse(result);
            }
        }.execute(urls);
    }

    /**
     * Method to
     * 1. MAke a POST request to create an Alert
     * 2. Receieve the response
     * 3. Process the response and alert the user accordingly
     * 4. Handle errors
     *
     * @param payload
     */
    private void submitCreateAlertRequest(String payload) {
        // Posts the alert payload to notify-me; the processing dialog the caller opened is
        // dismissed before the result is examined.
        String url = mainWebservice + rideWebservice + "notify-me";
        String[] urls = {AsyncTaskUtil.POST_REQUEST, url, payload};
        new AsyncTaskUtil() {
            @Override
            protected void onPostExecute(String result) {
                SweetAlertDialogUtil.dismissProcessingDialog();
                processCreateAlertResponse(result);
            }
        }.execute(urls);
    }

    /**
     * Method to process the response from the server for the create alert request and alerting the user accordingly
     *
     * @param result
     */
    private void processCreateAlertResponse(String result) {
        try {
            // Expects a JSON object with a boolean under the error key: false shows the success
            // dialog, true shows a short toast. Unparseable text or a missing key lands in the
            // catch, which shows the connection toast.
            JSONObject response = new JSONObject(result);
            boolean error = response.getBoolean(ConstantsUtil.ERROR_STRING);
            if (!error) {
                new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Ride request submitted!")
                        .setContentText("We will notify you once there is a matching ride for you.")
                        .showCancelButton(false)
                        .show();
            } else {
                //replace with SweetDialog
                Toast.makeText(getBaseContext(), "Error processing request, please try again in some time.", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
            //Replace this with SweetDialog
            Toast.makeText(getBaseContext(), "Unable to reach our servers. Please check the internet connection.", Toast.LENGTH_SHORT).show();
            SweetAlertDialogUtil.dismissProcessingDialog();
        }
    }

    /**
     * Method to process the result from the search requests
     *
     * @param result
     */
    private void processResponse(String result) {
        try {
            // Order matters: getRidesCircles reads originalRideList, so that field is set first.
            // filteredRideList then points to the same array, and earlier filter and sort choices
            // are not reapplied to the new results.
            originalRideList = new JSONArray(result);
            getRidesCircles();
            filteredRideList = originalRideList;
            displaySearchResult(filteredRideList);
        } catch (JSONException e) {
            // Text that is not a JSON array switches to the reload and call views and shows an
            // info dialog.
            searchErrorResponseHandler();
            String contentText = "Error while submitting request. Please try again in sometime.";
            SweetAlertDialogUtil.createInfoDialog(SearchRideActivity.this, "Oops...", contentText);
        }
    }

    /**
     * Method to handle error with respect to search ride
     */
    private void searchErrorResponseHandler() {
        // Leaves only the reload and call buttons visible and closes any open processing dialog.
        listview.setVisibility(View.GONE);
        sortAndFilterLayout.setVisibility(View.GONE);
        loadView.setVisibility(View.GONE);
        errorText1.setVisibility(View.GONE);
        errorText2.setVisibility(View.GONE);
        offerRide.setVisibility(View.GONE);
        activeRides.setVisibility(View.GONE);
        requestRide.setVisibility(View.GONE);
        reloadSearchResults.setVisibility(View.VISIBLE);
        callUs.setVisibility(View.VISIBLE);
        SweetAlertDialogUtil.dismissProcessingDialog();
    }

    /**
     * Renders one array in one of three ways: an empty result outside the filter panel shows the
     * empty-search text with the request button and, outside active mode, the active rides button;
     * an empty result inside the panel shows a filter message; anything else fills the list.
     */
    private void displaySearchResult(JSONArray rideList) {
        try {
            if (!isActiveRides) {
                toolbarTitle.setText("Available Rides (" + rideList.length() + ")");
            } else {
                toolbarTitle.setText("Active Rides (" + rideList.length() + ")");
            }
            toolbarClearFilter.setVisibility(View.GONE);
            toolbarApplyFilter.setVisibility(View.GONE);
            // One JSON string per ride goes to SearchRideRowAdapter; an entry that is not an
            // object throws here and takes the catch path.
            String[] values = new String[rideList.length()];
            for (int i = 0; i < rideList.length(); i++) {
                values[i] = rideList.getJSONObject(i).toString();
            }
            if (rideList.length() == 0 && !isFilterView) {
                listview.setVisibility(View.GONE);
                loadView.setVisibility(View.GONE);
                errorText1.setVisibility(View.VISIBLE);
                errorText2.setVisibility(View.VISIBLE);
                offerRide.setVisibility(View.GONE);
                if (isActiveRides) {
                    activeRides.setVisibility(View.GONE);
                } else {
                    activeRides.setVisibility(View.VISIBLE);
                }
                requestRide.setVisibility(View.VISIBLE);
                reloadSearchResults.setVisibility(View.GONE);
                callUs.setVisibility(View.GONE);
                // Sorting is disabled while the list is empty and enabled again when rides are
                // shown.
                sortRideLayout.setClickable(false);
            } else if (rideList.length() == 0 && isFilterView) {
                listview.setVisibility(View.GONE);
                loadView.setVisibility(View.GONE);
                errorText1.setVisibility(View.VISIBLE);
                errorText2.setVisibility(View.VISIBLE);
                reloadSearchResults.setVisibility(View.GONE);
                callUs.setVisibility(View.GONE);
                sortRideLayout.setClickable(false);
                // This replaces errorText2's earlier text, and the new text stays for later empty
                // searches too.
                errorText2.setText("There are no rides matching your filter, please reset your filter.");
            } else {
                listview.setVisibility(View.VISIBLE);
                sortAndFilterLayout.setVisibility(View.VISIBLE);
                loadView.setVisibility(View.GONE);
                errorText1.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                offerRide.setVisibility(View.GONE);
                activeRides.setVisibility(View.GONE);
                requestRide.setVisibility(View.GONE);
                reloadSearchResults.setVisibility(View.GONE);
                callUs.setVisibility(View.GONE);
                sortRideLayout.setClickable(true);
                SearchRideRowAdapter adapter = new SearchRideRowAdapter(getBaseContext(), values);
                listview.setAdapter(adapter);

                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // The click reads the ride from the same array that built the adapter, so
                        // the position matches the row; the ride travels as JSON text together
                        // with this screen's name.
                        Intent rideDetailsActivityIntent = new Intent();
                        rideDetailsActivityIntent.setClass(SearchRideActivity.this, RideDetailsActivity.class);
                        //Pass clicked ride item to RideDetails Activity
                        try {
                            rideDetailsActivityIntent.putExtra(ConstantsUtil.RIDE_DETAILS_STRING, rideList.getJSONObject(position).toString());
                        } catch (JSONException e) {
                            if (MyApplicationUtil.isDebugMode()) {
                                e.printStackTrace();
                            }
                        }
                        rideDetailsActivityIntent.putExtra(ConstantsUtil.SOURCE_ACTIVITY_STRING, "SearchRideActivity");
                        startActivity(rideDetailsActivityIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });
            }
        } catch (JSONException e) {
            listview.setVisibility(View.GONE);
            sortAndFilterLayout.setVisibility(View.GONE);
            loadView.setVisibility(View.GONE);
            errorText1.setVisibility(View.GONE);
            errorText2.setVisibility(View.GONE);
            offerRide.setVisibility(View.GONE);
            activeRides.setVisibility(View.GONE);
            requestRide.setVisibility(View.GONE);
            reloadSearchResults.setVisibility(View.VISIBLE);
            callUs.setVisibility(View.VISIBLE);
            SweetAlertDialogUtil.dismissProcessingDialog();
            String contentText = "Error while submitting request. Please try again in sometime.";
            SweetAlertDialogUtil.createInfoDialog(SearchRideActivity.this, "Oops...", contentText);
        }
        // Runs on every path, so any render leaves the filter panel flag off.
        isFilterView = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed like the toolbar button; the settings item is consumed
        // with no action, and anything else goes to the superclass.
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * The single-choice list preselects selectedSortType; a tap sorts at once and closes the
     * dialog, while Cancel only closes it.
     */
    public Dialog onCreateDialogSortChoice() {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("SORT BY");
        builder.setSingleChoiceItems(sortSelectionArray, selectedSortType, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                displaySortedRides(which);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }

    /**
     * which follows sortSelectionArray: 0 price ascending, 1 price descending, 2 date ascending, 3
     * date descending. Other values show nothing new but are still stored, and a JSON error leaves
     * selectedSortType unchanged.
     */
    private void displaySortedRides(int which) {
        try {
            if (which == 0) {
                displaySearchResult(SortAndFilterUtil.getSortedRides(filteredRideList, SortAndFilterUtil.PRICE_ASC));
            } else if (which == 1) {
                displaySearchResult(SortAndFilterUtil.getSortedRides(filteredRideList, SortAndFilterUtil.PRICE_DESC));
            } else if (which == 2) {
                displaySearchResult(SortAndFilterUtil.getSortedRides(filteredRideList, SortAndFilterUtil.DATE_ASC));
            } else if (which == 3) {
                displaySearchResult(SortAndFilterUtil.getSortedRides(filteredRideList, SortAndFilterUtil.DATE_DESC));
            }
            selectedSortType = which;
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts from originalRideList on every call, so repeated applies never stack: seats first,
     * then date, rating and circles. Positions are passed as minimums directly, so seat position 2
     * (">= Two Seats") passes 2.
     */
    private void getFilteredRides() {
        try {
            filteredRideList = SortAndFilterUtil.getFilteredRidesByMinimumSeats(originalRideList, seatSelections.get(0));
            // Today and Tomorrow format the day as "MMM d, yyyy" in English, the same form
            // updateDate produces, and set the custom label back to "Any Date".
            if (dateSelections.get(0) == 1) {
                DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
                selectedDateString = dateFormat.format(new Date());
                filteredRideList = SortAndFilterUtil.getFilteredRidesByJourneyDate(filteredRideList, selectedDateString);
                selectedDateStringValue = "Any Date";
            }
            if (dateSelections.get(0) == 2) {
                DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                Date tomorrow = calendar.getTime();
                selectedDateString = dateFormat.format(tomorrow);
                filteredRideList = SortAndFilterUtil.getFilteredRidesByJourneyDate(filteredRideList, selectedDateString);
                selectedDateStringValue = "Any Date";
            }
            // The custom date applies only once one was picked; if the picker closed without a
            // choice the label is still "Any Date", and no date filter runs.
            if (dateSelections.get(0) == 3 && !selectedDateStringValue.equals("Any Date")) {
                filteredRideList = SortAndFilterUtil.getFilteredRidesByJourneyDate(filteredRideList, selectedDateString);
            }
            filteredRideList = SortAndFilterUtil.getFilteredRidesByMinimumRating(filteredRideList, ratingSelections.get(0));
            // An empty circle selection means no circle filter; prepareCircleFilters turns the
            // positions into circle ids.
            if (!circleSelections.isEmpty()) {
                filteredRideList = SortAndFilterUtil.getFilteredRidesByCircles(filteredRideList, prepareCircleFilters());
            }
        } catch (JSONException e) {
            // A JSON error leaves filteredRideList at the last stage that finished.
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the filter tab: rebuilds the list for that tab with its saved checks, sets the
     * heading and records the tab in filterSelectionType for the click handler and the highlight.
     */
    public void onFilterClick(View v) {
        switch (v.getId()) {
            case R.id.datePickerLayout:
                // Option 3 is refreshed with the current custom date label before the list is
                // built.
                dateSelectionStringsArray[3] = selectedDateStringValue;
                initializeFilterListview(dateSelectionStringsArray, dateSelections);
                selectionName.setText("Filter By Date");
                filterSelectionType = 0;
                setFilterSelectionBackgroundColor();
                break;
            case R.id.seatPickerLayout:
                initializeFilterListview(seatSelectionStringsArray, seatSelections);
                selectionName.setText("Filter By Seat");
                filterSelectionType = 1;
                setFilterSelectionBackgroundColor();
                break;
            case R.id.ratingPickerLayout:
                initializeFilterListview(ratingSelectionStringsArray, ratingSelections);
                selectionName.setText("Filter By Rating");
                filterSelectionType = 2;
                setFilterSelectionBackgroundColor();
                break;
            case R.id.circlePickerLayout:
                initializeFilterListview(circleSelectionStringsArray, circleSelections);
                selectionName.setText("Filter By Circles");
                filterSelectionType = 3;
                setFilterSelectionBackgroundColor();
                break;

            default:
                break;
        }


    }

    /**
     * Builds the filter list in single-choice mode, or multiple-choice when given the circle
     * array. Arrays compare by reference here, so only circleSelectionStringsArray itself switches
     * mode. Saved positions are checked again after the adapter is set.
     */
    private void initializeFilterListview(String[] selectionArray, List<Integer> selectedValues) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, selectionArray);
        filterListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (selectionArray.equals(circleSelectionStringsArray)) {
            filterListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, selectionArray);
        }
        filterListView.setAdapter(adapter);
        for (int checkedPosition : selectedValues) {
            filterListView.setItemChecked(checkedPosition, true);
        }
        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Each click re-reads every checked position for the active tab and replaces that
                // tab's list; the new ArrayList created first is immediately replaced by the
                // result.
                if (filterSelectionType == 0) {
                    dateSelections = new ArrayList<Integer>();
                    dateSelections = getAbsListViewCheckedItemPositions(filterListView);
                    // Choosing the custom date opens the picker with isNotifyMe false; any other
                    // choice resets the custom label to "Any Date".
                    if (dateSelections.get(0) == 3) {
                        isNotifyMe = false;
                        pickDate();
                    } else {
                        selectedDateStringValue = "Any Date";
                    }
                }
                if (filterSelectionType == 1) {
                    seatSelections = new ArrayList<Integer>();
                    seatSelections = getAbsListViewCheckedItemPositions(filterListView);
                }
                if (filterSelectionType == 2) {
                    ratingSelections = new ArrayList<Integer>();
                    ratingSelections = getAbsListViewCheckedItemPositions(filterListView);
                }
                if (filterSelectionType == 3) {
                    circleSelections = new ArrayList<Integer>();
                    circleSelections = getAbsListViewCheckedItemPositions(filterListView);
                    // "My Circles" needs a logged-in Facebook user, otherwise send the user to log in
                    if (circleSelections.contains(0) && !(userDetails.contains(ConstantsUtil.FB_ID_STRING) && userDetails.contains(ConstantsUtil.USER_ID_STRING))) {
                        filterListView.setItemChecked(0, false);
                        // indexOf returns an int, so remove(int) drops the entry at that index
                        // rather than searching for the value 0.
                        circleSelections.remove(circleSelections.indexOf(0));
                        Intent intent = new Intent(SearchRideActivity.this, FBActivity.class);
                        intent.putExtra(ConstantsUtil.HAS_NAVBAR_STRING, false);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Passes "pastDates" as false, resets the static DatePickerFragment.dateShown flag and
     * registers this activity as the listener, so the chosen date comes back through updateDate.
     */
    private void pickDate() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("pastDates", false);
        DatePickerFragment.dateShown = false;
        DialogFragment dateDialogFragment = new DatePickerFragment();
        DatePickerFragment datePickerFragment = (DatePickerFragment) dateDialogFragment;
        datePickerFragment.setArguments(bundle);
        datePickerFragment.listener = this;
        dateDialogFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Registers this activity as the listener, so the chosen time comes back through updateTime.
     */
    private void pickTime() {
        DialogFragment timeDialogFragment = new TimePickerFragment();
        TimePickerFragment timePickerFragment = (TimePickerFragment) timeDialogFragment;
        timePickerFragment.listener = this;
        timeDialogFragment.show(getSupportFragmentManager(), "timepicker");
    }

    /**
     * SparseBooleanArray keeps unchecked positions as false entries, so only true ones are
     * collected. Keys come out in ascending order, and a single-choice list yields at most one
     * position, which callers read with get(0).
     */
    public List<Integer> getAbsListViewCheckedItemPositions(AbsListView absListView) {
        SparseBooleanArray checked = absListView.getCheckedItemPositions();
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0, checkedSize = checked.size(); i < checkedSize; i++) {
            if (checked.valueAt(i)) {
                positions.add(checked.keyAt(i));
            }
        }

        return positions;
    }

    /**
     * Turns circle positions into ids. Position 0 ("My Circles") adds every id in the user's
     * stored circles, or shows a toast and adds nothing when none are stored; a position n above 0
     * reads the id from originalCircleList entry n-1, so position 2 uses entry 1. The same id can
     * appear twice when a user circle is also picked by name.
     */
    private List<Long> prepareCircleFilters() {
        List<Long> selectedCircles = new ArrayList<Long>();
        for (int i = 0; i < circleSelections.size(); i++) {
            try {
                if (circleSelections.get(i) == 0) {
                    try {
                        if (userDetails.contains(ConstantsUtil.USER_CIRCLES_STRING)) {
                            String userCirclesString = userDetails.getString(ConstantsUtil.USER_CIRCLES_STRING, "[]");
                            JSONArray userCirclesArray = new JSONArray(userCirclesString);
                            for (int k = 0; k < userCirclesArray.length(); k++) {
                                selectedCircles.add(userCirclesArray.getJSONObject(k).getLong(ConstantsUtil.CIRCLE_ID_STRING));
                            }
                        } else {
                            Toast.makeText(getBaseContext(), "You haven't added yourself to any circles, Visit circles tab to manage your circles.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        if (MyApplicationUtil.isDebugMode()) {
                            e.printStackTrace();
                        }
                    }
                }
                if (circleSelections.get(i) > 0) {
                    selectedCircles.add(new JSONObject(originalCircleList.get(circleSelections.get(i) - 1)).getLong(ConstantsUtil.ID_STRING));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return selectedCircles;
    }

    /**
     * Resets all four tabs to the grey background, then turns the one matching filterSelectionType
     * white; any other value leaves all four grey.
     */
    private void setFilterSelectionBackgroundColor() {
        datePickerLayout.setBackgroundColor(Color.parseColor("#ecf0f1"));
        seatPickerLayout.setBackgroundColor(Color.parseColor("#ecf0f1"));
        ratingPickerLayout.setBackgroundColor(Color.parseColor("#ecf0f1"));
        circlePickerLayout.setBackgroundColor(Color.parseColor("#ecf0f1"));
        if (filterSelectionType == 0) {
            datePickerLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        if (filterSelectionType == 1) {
            seatPickerLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        if (filterSelectionType == 2) {
            ratingPickerLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        if (filterSelectionType == 3) {
            circlePickerLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * Runs on every response to rebuild originalCircleList and the circle filter labels. Because
     * circleSelections holds positions into this list, those positions match the same circles only
     * until the next rebuild. A JSON error stops the work; if it comes before
     * circleSelectionStringsArray is rebuilt, that array keeps its previous contents.
     */
    private void getRidesCircles() {
        originalCircleList = new ArrayList<String>();
        try {
            for (int i = 0; i < originalRideList.length(); i++) {
                JSONObject rideObject = originalRideList.getJSONObject(i);
                JSONObject userObject = rideObject.getJSONObject(ConstantsUtil.USER_STRING);
                // Riders without a circles key add nothing; the circles value is read as text and
                // parsed again as an array.
                if (userObject.has(ConstantsUtil.USER_CIRCLES_STRING)) {
                    JSONArray userCirclesArray = new JSONArray(userObject.getString(ConstantsUtil.USER_CIRCLES_STRING));
                    for (int k = 0; k < userCirclesArray.length(); k++) {
                        originalCircleList.add(userCirclesArray.getJSONObject(k).getString(ConstantsUtil.CIRCLE_STRING));
                    }
                }
            }
            // The HashSet keeps one copy of each identical JSON string, and its iteration order
            // decides the positions of the circles in the filter list.
            List<String> dup = new ArrayList<String>(new HashSet(originalCircleList));
            originalCircleList = new ArrayList<String>();
            originalCircleList = dup;
            // The array has one slot per distinct circle plus the reserved "My Circles" slot at
            // position 0.
            circleSelectionStringsArray = new String[originalCircleList.size() + 1];
            circleSelectionStringsArray[0] = "My Circles";
            for (int i = 0; i < originalCircleList.size(); i++) {
                // Each label is the circle entry's alternate name; an entry without that key
                // throws and leaves the later slots null.
                circleSelectionStringsArray[i + 1] = new JSONObject(originalCircleList.get(i)).getString(ConstantsUtil.ALTERNATE_NAME_STRING);
            }
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }
}
