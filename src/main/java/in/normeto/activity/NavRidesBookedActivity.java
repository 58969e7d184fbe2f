/*
 * Shows the signed-in user's ride bookings in a list that switches between active bookings and all
 * bookings. onCreate binds the views, reads the user id from shared preferences and calls
 * loadBookedRides, which sends a GET request through the application's Volley queue. A successful
 * response fills the active and all-bookings arrays and points selectedRidesBookedArray at one of
 * them, with isActiveRidesView recording which. displayBookedRides then draws that selection or an
 * empty or error state. Tapping a row copies booking fields into the row's ride object and opens
 * RideDetailsActivity with it as a JSON string.
 */
package in.normeto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.normeto.R;
import in.normeto.adapter.RidesBookedRowAdapter;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.ShowHideOnScrollUtil;
import in.normeto.util.SortAndFilterUtil;
import in.normeto.util.SweetAlertDialogUtil;
import in.normeto.view.LoadingView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on NavBaseActivity for the drawer handling reached through onNavDrawerItemClicked and
 * navListOneSize, and for the onClick fallback taken by unknown view ids.
 */
public class NavRidesBookedActivity extends NavBaseActivity {

    private static String TAG = "NavRidesBookedActivity";

    /**
     * Milliseconds, since ViewPropertyAnimator.setDuration takes milliseconds; used by the fade-in
     * in onPostCreate.
     */
    private static final int MAIN_CONTENT_FADEIN_DURATION = 250;

    ListView listview, navDrawerList,navDrawerList2;
    LoadingView loadView;
    TextView errorText1, errorText2;
    String mainWebservice, rideWebservice;
    RelativeLayout activeAndAllRidesLayout;
    Intent navRidesBookedIntent;
    private String userId;
    JSONObject rideDetailsObject;
    View activeRidesHeader, allRidesHeader;
    Button activeRides, allRides, reloadRidesBooked,searchRide;
    /**
     * Only a reference to either activeRidesBookedArray or allRidesBookedArray, never a separate
     * copy; all three stay null until the first response is parsed.
     */
    JSONArray selectedRidesBookedArray = null;
    JSONArray allRidesBookedArray = null;
    JSONArray activeRidesBookedArray = null;
    /**
     * Overwritten on each row tap with that booking's from and to counts before they are copied
     * into the ride object.
     */
    int startIndex = 0, endIndex = 1;
    /**
     * Chooses which empty-list message displayBookedRides shows, and is set together with
     * selectedRidesBookedArray.
     */
    boolean isActiveRidesView = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so any view lookups that
        // NavBaseActivity.onCreate performs find this screen's views.
        setContentView(R.layout.activity_nav_rides_booked);
        super.onCreate(savedInstanceState);

        navRidesBookedIntent = getIntent();
        // Turns off the window transition, leaving the content fade in onPostCreate as the only
        // entry animation.
        overridePendingTransition(0, 0);
        navDrawerList = (ListView) findViewById(R.id.navList);
        loadView = (LoadingView) findViewById(R.id.loadView);
        errorText1 = (TextView) findViewById(R.id.error_text1);
        errorText2 = (TextView) findViewById(R.id.error_text2);
        searchRide = (Button) findViewById(R.id.search_ride);
        activeRidesHeader = findViewById(R.id.activeRidesHeader);
        allRidesHeader = findViewById(R.id.allRidesHeader);
        reloadRidesBooked = (Button) findViewById(R.id.reload_rides);
        activeRides = (Button) findViewById(R.id.activeRides);
        allRides = (Button) findViewById(R.id.allRides);
        activeAndAllRidesLayout = (RelativeLayout) findViewById(R.id.activeAndAllRidesLayout);
        listview = (ListView) findViewById(R.id.ridesBookedList);
        // Touches on the list go to ShowHideOnScrollUtil along with the active/all toggle bar,
        // which it is given to control.
        listview.setOnTouchListener(new ShowHideOnScrollUtil(activeAndAllRidesLayout));
        // The two base strings are concatenated in loadBookedRides to build the request URL.
        mainWebservice = getResources().getString(R.string.main_webservice);
        rideWebservice = getResources().getString(R.string.ride_webservice);
        initToolbar();
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);
        addDrawerItems();

        SharedPreferences settings = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
        // loadBookedRides needs this to be non-null, because it is URL-encoded into the request
        // path.
        userId = settings.getString(ConstantsUtil.USER_ID_STRING, null);

        // Only starts the request; the list is filled later, when Volley calls onResponse.
        loadBookedRides();

    }


    @Override
    public void onBackPressed() {

        // When the screen was opened from a notification, back finishes it if IS_APP_OPEN_STRING
        // is present and true, and otherwise goes back as usual.
        if (navRidesBookedIntent.hasExtra(ConstantsUtil.SOURCE_STRING) && navRidesBookedIntent.getStringExtra(ConstantsUtil.SOURCE_STRING).equalsIgnoreCase(ConstantsUtil.NOTIFICATION_STRING)) {

            // The default of true is never used here, because hasExtra has already confirmed that
            // the extra exists.
            if (navRidesBookedIntent.hasExtra(ConstantsUtil.IS_APP_OPEN_STRING) && navRidesBookedIntent.getBooleanExtra(ConstantsUtil.IS_APP_OPEN_STRING, true)) {
                finish();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        final View contentView = findViewById(R.id.content_frame);

        // The content is set fully transparent and then animated to opaque over
        // MAIN_CONTENT_FADEIN_DURATION; the null check skips the fade when the layout has no
        // content_frame.
        if (contentView != null) {
            contentView.setAlpha(0);
            contentView.animate().alpha(1).setDuration(MAIN_CONTENT_FADEIN_DURATION);
        }
    }

    private void initToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        // This must run before the getSupportActionBar calls below, which would otherwise have no
        // action bar to configure.
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Booked Rides");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable homeMenu = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
        // The up indicator is replaced with the menu icon, so the home button looks like a drawer
        // toggle instead of a back arrow.
        getSupportActionBar().setHomeAsUpIndicator(homeMenu);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Tells the drawer-click handler which item is this screen.
     */
    protected int getSelfNavDrawerItem() {
        return 2;
    }

    private void addDrawerItems() {
        // navList was already looked up in onCreate; the lookup here gives the same view.
        navDrawerList = (ListView) findViewById(R.id.navList);

        navDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onNavDrawerItemClicked(position, getSelfNavDrawerItem());
            }
        });

        navDrawerList2 = (ListView) findViewById(R.id.navList2);

        navDrawerList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions in the second list are offset by the size of the first, so both lists
				// share one index range; with five items in the first list, position 1 here
				// becomes 6.
				onNavDrawerItemClicked(navListOneSize() + position, getSelfNavDrawerItem());
			}
        });
    }

    /**
     * Picks one of three states from the current selection: empty and all-bookings, empty and
     * active, or a filled list. Any JSONException while building the rows falls through to the
     * reload-only state.
     */
    private void displayBookedRides() {

        try {
            // In the empty all-bookings case the toggle bar's visibility is left as it is.
            // errorText1 keeps whatever text it already has, since only errorText2 is set.
            if (selectedRidesBookedArray.length() == 0 && !isActiveRidesView) {
                loadView.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                errorText1.setVisibility(View.VISIBLE);
                errorText2.setVisibility(View.VISIBLE);
                errorText2.setText("You haven't booked any rides yet.");
                searchRide.setVisibility(View.VISIBLE);
                reloadRidesBooked.setVisibility(View.GONE);

            } else if (selectedRidesBookedArray.length() == 0 && isActiveRidesView) {
                loadView.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                // The toggle bar stays visible when there are no active bookings, so the user can
                // still switch to all bookings.
                activeAndAllRidesLayout.setVisibility(View.VISIBLE);
                errorText1.setVisibility(View.VISIBLE);
                errorText1.setText("Uh,ho!");
                errorText2.setVisibility(View.VISIBLE);
                errorText2.setText("You don't have any active bookings...");
                searchRide.setVisibility(View.VISIBLE);

            } else {

                loadView.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
                activeAndAllRidesLayout.setVisibility(View.VISIBLE);
                errorText1.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                searchRide.setVisibility(View.GONE);
                reloadRidesBooked.setVisibility(View.GONE);

                // Each booking is passed to the adapter as its JSON string, one row per element
                // and in array order, so a row's position is also its index in
                // selectedRidesBookedArray.
                String[] values = new String[selectedRidesBookedArray.length()];
                for (int i = 0; i < selectedRidesBookedArray.length(); i++) {
                    values[i] = selectedRidesBookedArray.getJSONObject(i).toString();
                }

                RidesBookedRowAdapter adapter = new RidesBookedRowAdapter(getBaseContext(), values);

                listview.setAdapter(adapter);

                // The listener reads selectedRidesBookedArray when the row is tapped. Because the
                // adapter is rebuilt from that same array whenever the selection changes, the
                // position still lines up.
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        try {
                            // getJSONObject returns the stored nested object, so the put calls
                            // below change the ride inside the booking array itself. Tapping the
                            // same row again only rewrites the same keys.
                            rideDetailsObject = selectedRidesBookedArray.getJSONObject(position).getJSONObject(ConstantsUtil.RIDE_STRING);
                            startIndex = selectedRidesBookedArray.getJSONObject(position).getInt(ConstantsUtil.FROM_COUNT_STRING);
                            endIndex = selectedRidesBookedArray.getJSONObject(position).getInt(ConstantsUtil.TO_COUNT_STRING);
                            // Every key read here is required; if any one is missing, getInt or
                            // getLong throws, and the catch below shows a dialog without starting
                            // the activity.
                            int cancelled = selectedRidesBookedArray.getJSONObject(position).getInt(ConstantsUtil.CANCELLED_STRING);
                            int approved = selectedRidesBookedArray.getJSONObject(position).getInt(ConstantsUtil.APPROVED_STRING);
                            long bookingId = selectedRidesBookedArray.getJSONObject(position).getLong(ConstantsUtil.ID_STRING);
                            rideDetailsObject.put(ConstantsUtil.FROM_COUNT_STRING, startIndex);
                            rideDetailsObject.put(ConstantsUtil.TO_COUNT_STRING, endIndex);
                            rideDetailsObject.put(ConstantsUtil.CANCELLED_STRING, cancelled);
                            rideDetailsObject.put(ConstantsUtil.APPROVED_STRING, approved);
                            // The booking's own ID_STRING value is stored under BOOKING_ID_STRING,
                            // so any ID_STRING entry the ride object already has is not
                            // overwritten.
                            rideDetailsObject.put(ConstantsUtil.BOOKING_ID_STRING, bookingId);
                            Intent rideDetailsActivityIntent = new Intent();
                            rideDetailsActivityIntent.setClass(NavRidesBookedActivity.this, RideDetailsActivity.class);
                            rideDetailsActivityIntent.putExtra(ConstantsUtil.RIDE_DETAILS_STRING, rideDetailsObject.toString());
                            // RideDetailsActivity receives this literal as the source tag, so code
                            // there that checks the source must use exactly this string.
                            rideDetailsActivityIntent.putExtra(ConstantsUtil.SOURCE_ACTIVITY_STRING, "RidesBookedActivity");
                            startActivity(rideDetailsActivityIntent);
                        } catch (JSONException jex) {

                            if(MyApplicationUtil.isDebugMode()) {
                                jex.printStackTrace();
                            }

                            String contentText = "Error in fetching details. Please contact the customer care.";
                            SweetAlertDialogUtil.createInfoDialog(NavRidesBookedActivity.this,"Uh Oh!", contentText);
                        }
                    }
                });
            }

        } catch (JSONException jex) {
            if(MyApplicationUtil.isDebugMode()) {
                jex.printStackTrace();
            }
            // A row that fails to parse leaves only the reload button visible. This matches the
            // failure state of loadBookedRides, so reloading is the way back.
            loadView.setVisibility(View.GONE);
            listview.setVisibility(View.GONE);
            activeAndAllRidesLayout.setVisibility(View.GONE);
            errorText1.setVisibility(View.GONE);
            errorText2.setVisibility(View.GONE);
            searchRide.setVisibility(View.GONE);
            reloadRidesBooked.setVisibility(View.VISIBLE);

            String contentText = "Error in loading your booked rides. Please contact the customer care.";
            SweetAlertDialogUtil.createInfoDialog(this,"Uh Oh!", contentText);
        }
    }

    @Override
    public void onClick(View v) {
        // Cases are matched on view id; any unhandled id is passed to NavBaseActivity.onClick.
        switch (v.getId()) {

            case R.id.activeRides:
                selectedRidesBookedArray = new JSONArray();
                // The active view reuses the array parsed on the last load, so switching views
                // never sends a new request.
                selectedRidesBookedArray = activeRidesBookedArray;
                isActiveRidesView = true;
                getSupportActionBar().setTitle("Active Booked Rides");
                activeRidesHeader.setVisibility(View.VISIBLE);
                allRidesHeader.setVisibility(View.GONE);
                displayBookedRides();
                break;
            case R.id.allRides:
                selectedRidesBookedArray = new JSONArray();
                selectedRidesBookedArray = allRidesBookedArray;
                isActiveRidesView = false;
                getSupportActionBar().setTitle("All Booked Rides");
                activeRidesHeader.setVisibility(View.GONE);
                allRidesHeader.setVisibility(View.VISIBLE);
                displayBookedRides();
                break;
            case R.id.reload_rides:
                // The request is queued before the UI is reset. Volley delivers its callbacks on
                // the main thread after this handler returns, so the loading state below is shown
                // before the response replaces it.
                loadBookedRides();
                loadView.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                activeAndAllRidesLayout.setVisibility(View.GONE);
                errorText1.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                searchRide.setVisibility(View.GONE);
                reloadRidesBooked.setVisibility(View.GONE);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Opens the main screen in search mode and finishes this one, so pressing back there does not
     * come back to this list. Clicks from other view ids are ignored.
     */
    public void onSearchClick(View v) {

        switch (v.getId()) {

            case R.id.search_ride:
                Intent searchRideIntent = new Intent(this, NavMainActivity.class);
                searchRideIntent.putExtra(ConstantsUtil.IS_SEARCH_RIDE_STRING,true);
                startActivity(searchRideIntent);
                finish();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so no menu resource is added to the toolbar from
        // here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // action_settings is consumed here; every other item, including the home button, goes to
        // the base class.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadBookedRides() {

        // The URL is mainWebservice + rideWebservice + "bookings/ui/" + the encoded user id; for
        // example, an id of "a b" is sent as "a+b".
        String url = mainWebservice + rideWebservice + "bookings/ui/" + URLEncoder.encode(userId);

        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // The response is parsed twice: once to be filtered by
                            // SortAndFilterUtil into the active list, and once more below to keep
                            // the full list in server order.
                            activeRidesBookedArray = SortAndFilterUtil.getActiveBookedRides(new JSONArray(response));
                            // Reverse the order of the active bookings
                            JSONArray tempActiveRidesBookedArray = new JSONArray();
                            // The loop walks backward, so a filtered list [b1, b2, b3] becomes
                            // [b3, b2, b1]; only the active list is reversed.
                            for (int i = activeRidesBookedArray.length() - 1; i >= 0; i--) {
                                tempActiveRidesBookedArray.put(activeRidesBookedArray.getJSONObject(i));
                            }
                            activeRidesBookedArray = tempActiveRidesBookedArray;
                            allRidesBookedArray = new JSONArray(response);
                            selectedRidesBookedArray = new JSONArray();
                            // Every successful load, including one started by the reload button,
                            // opens on the active view, whatever view was showing before.
                            getSupportActionBar().setTitle("Active Booked Rides");
                            activeRidesHeader.setVisibility(View.VISIBLE);
                            allRidesHeader.setVisibility(View.GONE);
                            selectedRidesBookedArray = activeRidesBookedArray;
                            isActiveRidesView = true;
                            displayBookedRides();
                        } catch (JSONException jex) {
                            if(MyApplicationUtil.isDebugMode()) {
                                jex.printStackTrace();
                            }
                            // Unparseable response bodies get the same reload-only layout as
                            // network errors, but show the customer-care error instead of the
                            // connection toast.
                            loadView.setVisibility(View.GONE);
                            listview.setVisibility(View.GONE);
                            activeAndAllRidesLayout.setVisibility(View.GONE);
                            errorText1.setVisibility(View.GONE);
                            errorText2.setVisibility(View.GONE);
                            searchRide.setVisibility(View.GONE);
                            reloadRidesBooked.setVisibility(View.VISIBLE);

                            CommonFunctionsUtil.displayContactCustomerCareError(NavRidesBookedActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Called for network failures and error responses. The toast uses the base context
                // so it can still be shown if this activity is closing.
                if(MyApplicationUtil.isDebugMode()) {
                    error.printStackTrace();
                }

                // Hides both the list and the toggle bar, because the arrays may still be null or
                // left from a previous load; the reload button is the only control shown.
                loadView.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                activeAndAllRidesLayout.setVisibility(View.GONE);
                errorText1.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                searchRide.setVisibility(View.GONE);
                reloadRidesBooked.setVisibility(View.VISIBLE);

                Toast.makeText(getBaseContext(), "Error contacting our servers. Please check internet connection.", Toast.LENGTH_LONG).show();
            }
        });

        // Adding request to request queue
        MyApplicationUtil.getInstance().addToRequestQueue(req);
    }

}
