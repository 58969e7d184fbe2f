/*
 * Shows the rides the signed-in user has offered, fetched with a Volley GET when the screen is
 * created and again on each reload. Each response is split into an active subset, filtered by
 * SortAndFilterUtil, and a full list in reversed order. Two toggle buttons pick which array is
 * shown. selectedRidesOfferedArray and isActiveRidesView are shared state read by
 * processOfferRideResults and the row handlers, so they are set together before each re-render.
 * Tapping a row or one of its action areas passes that ride's JSON string to ManageRideActivity or
 * RepeatOfferedRideActivity, and load failures leave only a reload button that repeats the
 * request.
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
import in.normeto.adapter.RidesOfferedRowAdapter;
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

public class NavRidesOfferedActivity extends NavBaseActivity {

	private static String TAG = "NavRidesBookedActivity";

	private ListView navDrawerList;
    private ListView navDrawerList2;

    /**
     * Length in milliseconds of the fade-in that onPostCreate applies to the content frame.
     */
    private static final int MAIN_CONTENT_FADEIN_DURATION = 250;

    /**
     * Read from shared preferences in onCreate and used as the last path segment of the
     * offered-rides URL.
     */
    private String userId;
    private String userBO;

    LoadingView loadView;
    TextView errorText1;
    TextView errorText2;
    RelativeLayout activeAndAllRidesLayout;

    Button offerRide;
    Button reloadRidesOffered;
    Button activeRides;
    Button allRides;

    View activeRidesHeader;
    View allRidesHeader;

    ListView listview;
	
	/**
	 * Null until the first successful response, then points at either the active or the full array
	 * rather than holding a copy. Row positions index into it, so it must always match the array
	 * last given to the list adapter.
	 */
	JSONArray selectedRidesOfferedArray = null;
    /**
     * Holds the server's rides in reverse of the order they arrived in.
     */
    JSONArray allRidesOfferedArray = null;
    JSONArray activeRidesOfferedArray = null;
	
    String mainWebservice;
    String rideWebservice;
    
    /**
     * Decides which empty-state message processOfferRideResults shows, and whether the active/all
     * toggle bar stays visible in that case.
     */
    boolean isActiveRidesView = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_nav_rides_offered);
        super.onCreate(savedInstanceState);

        // Turns off the default window animation; the alpha fade in onPostCreate stands in for it.
        overridePendingTransition(0, 0);
		
		navDrawerList = (ListView) findViewById(R.id.navList);

        loadView = (LoadingView) findViewById(R.id.loadView);
        errorText1 = (TextView) findViewById(R.id.error_text1);
        errorText2 = (TextView) findViewById(R.id.error_text2);
        offerRide = (Button) findViewById(R.id.offer_ride);
        reloadRidesOffered = (Button) findViewById(R.id.reload_rides);
        activeRides = (Button) findViewById(R.id.activeRides);
        allRides =  (Button) findViewById(R.id.allRides);
        activeAndAllRidesLayout = (RelativeLayout) findViewById(R.id.activeAndAllRidesLayout);
        activeRidesHeader = findViewById(R.id.activeRidesHeader);
        allRidesHeader = findViewById(R.id.allRidesHeader);
        listview = (ListView) findViewById(R.id.ridesOfferedList);

        listview.setOnTouchListener(new ShowHideOnScrollUtil(activeAndAllRidesLayout));

        initToolbar ();
        addDrawerItems();
        
        CommonFunctionsUtil.setStatusBarColor (this,
				ConstantsUtil.STATUS_BAR_COLOR_BLUE_THEME);
        
        SharedPreferences mainPrefs = getSharedPreferences(
				ConstantsUtil.USER_DETAILS_STRING, 0); // 0 - for private mode
        
        userId = mainPrefs.getString(ConstantsUtil.USER_ID_STRING, null);
        userBO = mainPrefs.getString(ConstantsUtil.USER_BO_STRING, null);
        
        // Both base strings must be loaded before loadOfferedRides runs at the end of onCreate,
        // because it concatenates them into the request URL.
        mainWebservice = this.getResources().getString(R.string.main_webservice);
		rideWebservice = this.getResources().getString(R.string.ride_webservice);
		
		// load rides offered by the user
		loadOfferedRides ();
		
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // The fade is skipped when the layout has no content_frame. Otherwise the frame starts
        // fully transparent and animates to opaque.
        final View mainContent = findViewById(R.id.content_frame);
        if (mainContent != null)
        {

            mainContent.setAlpha(0);
            mainContent.animate().alpha(1.0f).setDuration(MAIN_CONTENT_FADEIN_DURATION);
        }
    }

    private void initToolbar ()
    {

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Offered Rides");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The up affordance is drawn with a menu icon instead of the usual back arrow, so the home
        // button reads as a drawer toggle.
        final Drawable homeMenu = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
        getSupportActionBar().setHomeAsUpIndicator(homeMenu);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Fixed drawer index for this screen, passed to onNavDrawerItemClicked with every tapped
     * position.
     */
    protected int getSelfNavDrawerItem() {

        return 3;
    }

	private void addDrawerItems() {

        navDrawerList = (ListView) findViewById(R.id.navList);

		navDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				onNavDrawerItemClicked(position, getSelfNavDrawerItem());
			}
		});

        navDrawerList2 = (ListView) findViewById(R.id.navList2);

        navDrawerList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The second drawer list is numbered after the first so both share one index
                // space; if the first list holds 5 items, item 0 here is reported as position 5.
                onNavDrawerItemClicked(navListOneSize() + position, getSelfNavDrawerItem());
            }
        });
	}
	
	/**
	 * Renders selectedRidesOfferedArray in one of three states. Empty while showing all rides
	 * gives the "not offered yet" message with the offer button. Empty while showing active rides
	 * gives a different message and keeps the toggle bar visible, so the user can switch to all
	 * rides. Otherwise the list is shown. A JSONException while reading rows hides everything
	 * except the reload button.
	 */
	private void processOfferRideResults() {

		try {

			if (selectedRidesOfferedArray.length() == 0 && !isActiveRidesView) {

                loadView.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                errorText1.setVisibility(View.VISIBLE);
                errorText2.setVisibility(View.VISIBLE);
                errorText2.setText("You haven't offered any rides yet.");
                offerRide.setVisibility(View.VISIBLE);
                reloadRidesOffered.setVisibility(View.GONE);
			}
            else if (selectedRidesOfferedArray.length() == 0 && isActiveRidesView) {

                loadView.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                activeAndAllRidesLayout.setVisibility(View.VISIBLE);
                errorText1.setVisibility(View.VISIBLE);
                errorText1.setText("Uh,ho!");
                errorText2.setVisibility(View.VISIBLE);
                errorText2.setText("You don't have any active offers...");
                offerRide.setVisibility(View.VISIBLE);
            }
            else {

                loadView.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
                activeAndAllRidesLayout.setVisibility(View.VISIBLE);
                errorText1.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                offerRide.setVisibility(View.GONE);
                reloadRidesOffered.setVisibility(View.GONE);

                // Each ride is passed to the adapter as its JSON string, and index i in values
                // matches index i in the array, which the row click handler below relies on.
                String[] values = new String[selectedRidesOfferedArray
                        .length()];

                for (int i = 0; i < selectedRidesOfferedArray.length(); i++) {
                    values[i] = selectedRidesOfferedArray.getJSONObject(i)
                            .toString();
                }

                RidesOfferedRowAdapter adapter = new RidesOfferedRowAdapter(getBaseContext(), values);

                listview.setAdapter(adapter);

                // The listener reads selectedRidesOfferedArray when the click happens, not when it
                // is attached. This stays correct because every toggle sets a new adapter built
                // from the same array.
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        String rideDetails = null;

                        try {
                            rideDetails = selectedRidesOfferedArray.getJSONObject(position)
                                    .toString();
                        } catch (JSONException e) {

                            if (MyApplicationUtil.isDebugMode()) {

                                e.printStackTrace();
                            }

                            CommonFunctionsUtil.displayContactCustomerCareError(NavRidesOfferedActivity.this);
                        }

                        Intent manageRideActivityIntent = new Intent();
                        manageRideActivityIntent.setClass(NavRidesOfferedActivity.this, ManageRideActivity.class);
                        manageRideActivityIntent.putExtra(ConstantsUtil.RIDE_DETAILS_STRING, rideDetails);
                        startActivity(manageRideActivityIntent);
                    }

                });
            }
		} catch (JSONException e) {
			
			if (MyApplicationUtil.isDebugMode()) {
				
				e.printStackTrace();
			}
			
			loadView.setVisibility(View.GONE);
            listview.setVisibility(View.GONE);
            activeAndAllRidesLayout.setVisibility(View.GONE);
			errorText1.setVisibility(View.GONE);
            errorText2.setVisibility(View.GONE);
			offerRide.setVisibility(View.GONE);
            reloadRidesOffered.setVisibility(View.VISIBLE);

			CommonFunctionsUtil.displayContactCustomerCareError(this);
		}
	}

    /**
     * Finds which row an action view belongs to by climbing three parents to the row view. The row
     * view's parent must be the ListView, and getPositionForView turns that row into the index
     * used on selectedRidesOfferedArray. Changing how deeply the action views are nested in the
     * row layout breaks both the climb and the ListView cast.
     */
    public void onActionClick(View v) {

        View vwParentRow = (View) v.getParent().getParent().getParent();

        ListView listView = (ListView) vwParentRow.getParent();

        final int position = listView.getPositionForView(vwParentRow);

        // Views with other ids do nothing here.
        switch(v.getId()) {

            case R.id.repeatRideLayout:

                String rideDetails = null;

                try {

                    // On success the ride is sent as a JSON string under RIDE_DETAILS_STRING. On
                    // failure no activity starts and only the customer-care error is shown.
                    rideDetails = selectedRidesOfferedArray.getJSONObject(position).toString();
                    Intent intent = new Intent (this, RepeatOfferedRideActivity.class);
                    intent.putExtra(ConstantsUtil.RIDE_DETAILS_STRING, rideDetails);

                    startActivity(intent);

                } catch (JSONException e) {

                    if (MyApplicationUtil.isDebugMode()) {

                        e.printStackTrace();
                    }

                    CommonFunctionsUtil.displayContactCustomerCareError(this);
                }

                break;

            case R.id.manageRideLayout:

                try {

                    rideDetails = selectedRidesOfferedArray.getJSONObject(position).toString();

                    Intent manageRideActivityIntent = new Intent();
                    manageRideActivityIntent.setClass(this, ManageRideActivity.class);
                    manageRideActivityIntent.putExtra(ConstantsUtil.RIDE_DETAILS_STRING, rideDetails);
                    startActivity(manageRideActivityIntent);

                } catch (JSONException e) {

                    if (MyApplicationUtil.isDebugMode()) {

                        e.printStackTrace();
                    }

                    CommonFunctionsUtil.displayContactCustomerCareError(this);
                }

                break;
        }
    }

    /**
     * Handles the two toggle buttons and the reload button; any other id is passed to the base
     * class.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.activeRides:

                selectedRidesOfferedArray = new JSONArray();
                // Switching views only repoints the shared array. The flag, title and header
                // change with it, and processOfferRideResults then rebuilds the list from the
                // already fetched data without a network call.
                selectedRidesOfferedArray = activeRidesOfferedArray;
                isActiveRidesView = true;
                getSupportActionBar().setTitle("Active Offered Rides");
                activeRidesHeader.setVisibility(View.VISIBLE);
                allRidesHeader.setVisibility(View.GONE);
                processOfferRideResults();

                break;

            case R.id.allRides:

                selectedRidesOfferedArray = new JSONArray();
                selectedRidesOfferedArray = allRidesOfferedArray;
                isActiveRidesView = false;
                getSupportActionBar().setTitle("All Offered Rides");
                activeRidesHeader.setVisibility(View.GONE);
                allRidesHeader.setVisibility(View.VISIBLE);
                processOfferRideResults();

                break;

            case R.id.reload_rides:

                // The request is asynchronous, so the loading state set below stays on screen
                // until the success or error callback replaces it.
                loadOfferedRides();

                loadView.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                activeAndAllRidesLayout.setVisibility(View.GONE);
                errorText1.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                offerRide.setVisibility(View.GONE);
                reloadRidesOffered.setVisibility(View.GONE);

                break;

            default:

                super.onClick(v);

        }
    }

    /**
     * Opens the main screen with IS_SEARCH_RIDE_STRING set to false, then finishes this activity
     * so it is removed from the back stack.
     */
    public void onOfferClick (View v) {

        switch (v.getId()) {

            case R.id.offer_ride:

                Intent intent = new Intent(this,
                        NavMainActivity.class);

                intent.putExtra(ConstantsUtil.IS_SEARCH_RIDE_STRING, false);

                startActivity(intent);
                finish();

                break;
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the toolbar gets no menu items from here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action. Every other item, including home, goes to
		// the base class.
		if (id == R.id.action_settings) {

			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fetches the rides offered by the user; the response is a json array.
	 * */
	
	private void loadOfferedRides () {

        // Built by plain concatenation, so the two webservice strings must carry their own
        // separators; for example "A/" and "B/" give "A/B/offered-rides/" followed by the
        // URL-encoded user id.
        String url = mainWebservice + rideWebservice + "offered-rides" + "/" + URLEncoder.encode(userId);

        StringRequest req = new StringRequest(Request.Method.GET, url,

                new Response.Listener<String>() {

                    // Volley delivers this callback on the main thread, which is why the views are
                    // updated directly.
                    @Override
                    public void onResponse(String response) {

                        try {

                            // The response text is parsed into separate JSONArray instances for
                            // the filter and for the full list.
                            activeRidesOfferedArray = SortAndFilterUtil.getActiveOfferedRides(new JSONArray(response));
                            allRidesOfferedArray = new JSONArray (response);
                            JSONArray tempAllRidesOfferedArray = new JSONArray();

                            // Walks the parsed array from last to first to build a reversed copy;
                            // for example [r1, r2, r3] becomes [r3, r2, r1].
                            for (int i = allRidesOfferedArray.length() - 1; i >= 0; i--) {

                                tempAllRidesOfferedArray.put(allRidesOfferedArray.getJSONObject(i));
                            }

                            allRidesOfferedArray = tempAllRidesOfferedArray;

                            // Every load, including a reload, ends on the active-rides view
                            // whatever view was selected before.
                            selectedRidesOfferedArray = new JSONArray ();
                            getSupportActionBar().setTitle("Active Offered Rides");
                            selectedRidesOfferedArray = activeRidesOfferedArray;
                            activeRidesHeader.setVisibility(View.VISIBLE);
                            allRidesHeader.setVisibility(View.GONE);
                            isActiveRidesView = true;
                            processOfferRideResults ();

                        } catch (final JSONException e) {

                            // A response that isn't a valid JSON array gets the same reload-only
                            // layout as a network error, but with a dialog instead of a toast.
                            loadView.setVisibility(View.GONE);
                            listview.setVisibility(View.GONE);
                            activeAndAllRidesLayout.setVisibility(View.GONE);
                            errorText1.setVisibility(View.GONE);
                            errorText2.setVisibility(View.GONE);
                            offerRide.setVisibility(View.GONE);
                            reloadRidesOffered.setVisibility(View.VISIBLE);

                            String contentText = "Error in loading your offered rides. Please contact the customer care.";

                            SweetAlertDialogUtil.createInfoDialog(
                                    NavRidesOfferedActivity.this, "Uh Oh!",
                                    contentText);
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Network and HTTP failures print a stack trace only in debug mode, then show the
                // reload-only layout.
                if (MyApplicationUtil.isDebugMode()) {

                    error.printStackTrace();
                }

                loadView.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                activeAndAllRidesLayout.setVisibility(View.GONE);
                errorText1.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                offerRide.setVisibility(View.GONE);
                reloadRidesOffered.setVisibility(View.VISIBLE);

                Toast.makeText(
                        getBaseContext(),
                        "Error contacting our servers. Please check internet connection.",
                        Toast.LENGTH_LONG).show();
            }

        });

        // Nothing is fetched until the application-wide request queue sends the request. One of
        // the two listeners above then sets the final screen state.
        MyApplicationUtil.getInstance().addToRequestQueue(req);
	}
}
