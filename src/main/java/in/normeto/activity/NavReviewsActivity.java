/*
 * Shows the signed-in user's received reviews and, on request, the co-travellers they still have
 * to review. Both lists are fetched as JSON arrays by Volley GET requests keyed by the user id
 * stored in shared preferences. onCreate wires up the drawer and toolbar, then calls
 * loadUserReviews. Once that request answers, the toolbar exposes a give-review toggle, and
 * onClick switches the one ListView between the cached received reviews and a freshly fetched
 * pending list. Tapping a pending row runs rateUser, which works out the reviewee and route labels
 * and opens the review form; the shared list and empty-state layout have their visibility set
 * explicitly on every path.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.normeto.R;
import in.normeto.adapter.PendingReviewsRowAdapter;
import in.normeto.adapter.ReviewRowAdapter;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.SweetAlertDialogUtil;
import in.normeto.view.LoadingView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavReviewsActivity extends NavBaseActivity {

    private static String TAG = "NavReviewsActivity";
    /**
     * Drawer lists: taps on the second list are offset by the first list's size, so the base class
     * sees one continuous position range.
     */
    private ListView navDrawerList;
    private ListView navDrawerList2;
    String mainWebservice, userWebservice;
    LoadingView loadView;
    TextView tvReviewBenefits, tvNoReview, toolbarGiveReview, toolbarMyReviews, toolbarTitle;
    ListView userReviewList;
    /**
     * userReviewArray stays null until a received-reviews response parses, and onClick relies on
     * that null check; pendingReviewsArray is replaced on each pending fetch and indexed by list
     * position in rateUser.
     */
    JSONArray pendingReviewsArray, userReviewArray = null;
    String myReviewString = "The Tripmate community is an ever-growing group of people like you. " +
            "Receive and give reviews to make it stronger.";
    String addReviewString = "Click user to review";
    /**
     * Empty-state texts placed in tvNoReview for the give and received modes respectively.
     */
    String noGiveReviewString = "You don't have any co-traveller to review yet.";
    String noReceivedReviewString = "You haven't received any reviews yet.";
    RelativeLayout noReviewLayout;
    /**
     * Read once in onCreate; used in both request URLs and compared with the ride offerer's id in
     * rateUser.
     */
    String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_nav_reviews);
        super.onCreate(savedInstanceState);
        // Zero animation ids suppress the window transition when arriving from the drawer.
        overridePendingTransition(0, 0);
        navDrawerList = (ListView) findViewById(R.id.navList);
        addDrawerItems();
        initToolbar();
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);

        // Both mode toggles start hidden; the received-reviews success callback reveals the
        // give-review toggle.
        toolbarGiveReview.setVisibility(View.GONE);
        toolbarMyReviews.setVisibility(View.GONE);
        mainWebservice = getResources().getString(R.string.main_webservice);
        userWebservice = getResources().getString(R.string.user_webservice);

        loadView = (LoadingView) findViewById(R.id.loadView);
        tvReviewBenefits = (TextView) findViewById(R.id.tvReviewBenefits);
        tvNoReview = (TextView) findViewById(R.id.tvNoReview);
        userReviewList = (ListView) findViewById(R.id.userReviewList);
        noReviewLayout = (RelativeLayout) findViewById(R.id.noReviewLayout);

        SharedPreferences preferences = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING,
                MODE_PRIVATE);
        // Falls back to null when no id has been stored under this key.
        userId = preferences.getString(ConstantsUtil.USER_ID_STRING, null);
        // Runs last because it needs the webservice strings, the views and userId assigned above.
        loadUserReviews();
    }

    /**
     * Also assigns the toolbar text views that onCreate hides straight after this call, so it must
     * run before them.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarMyReviews = (TextView) toolbar.findViewById(R.id.toolbarMyReviews);
        toolbarGiveReview = (TextView) toolbar.findViewById(R.id.toolbarGiveReview);
        toolbarTitle.setText("Reviews");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Swaps the up arrow for a menu icon, so the home button appears as a drawer opener.
        Drawable homeMenu = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
        getSupportActionBar().setHomeAsUpIndicator(homeMenu);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Identifier of this screen in the navigation drawer, passed along with every drawer tap.
     */
    protected int getSelfNavDrawerItem() {
        return 5;
    }

    private void addDrawerItems() {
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
                // Example: with four items in the first list, a tap on position 1 here is reported
                // as position 5.
                onNavDrawerItemClicked(navListOneSize() + position, getSelfNavDrawerItem());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still allows an options menu to be shown, with no
        // items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings id is consumed without any action; every other id is left to the
        // superclass.
        return (id == R.id.action_settings || super.onOptionsItemSelected(item));
    }

    private void loadUserReviews() {
        // The path is the two configured webservice strings plus "get-reviews/" and the
        // URL-encoded user id, so a space in the id is sent as "+".
        String url = mainWebservice + userWebservice + "get-reviews/" + URLEncoder.encode(userId);

        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The toolbar switches to My Reviews mode on any successful response,
                        // before parsing, so the give-review toggle appears even if the body then
                        // fails to parse.
                        toolbarGiveReview.setVisibility(View.VISIBLE);
                        toolbarMyReviews.setVisibility(View.GONE);
                        toolbarTitle.setText("My Reviews");

                        try {
                            // Cached so that returning to My Reviews via onClick redraws without a
                            // new request.
                            userReviewArray = new JSONArray(response);
                            displayUserReviews();
                        } catch (JSONException e) {
                            if (MyApplicationUtil.isDebugMode()) {
                                e.printStackTrace();
                            }
                            loadReviewErrorHandler();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (MyApplicationUtil.isDebugMode()) {
                    error.printStackTrace();
                }

                // A network failure blanks the whole content area and leaves userReviewArray null;
                // only the toast explains it.
                loadView.setVisibility(View.GONE);
                userReviewList.setVisibility(View.GONE);
                noReviewLayout.setVisibility(View.GONE);

                Toast.makeText(getBaseContext(), "Error contacting our servers." +
                        " Please check internet connection.", Toast.LENGTH_LONG).show();
            }
        }
        );
        MyApplicationUtil.getInstance().addToRequestQueue(req);
    }

    /**
     * Converts each element of the cached array back to a JSON string for the adapter, e.g. three
     * review objects give a three-element values array. An empty array shows the received-reviews
     * empty text instead.
     */
    private void displayUserReviews() {
        try {
            if (userReviewArray.length() == 0) {
                loadView.setVisibility(View.GONE);
                userReviewList.setVisibility(View.GONE);
                noReviewLayout.setVisibility(View.VISIBLE);
                tvNoReview.setText(noReceivedReviewString);
            } else {
                loadView.setVisibility(View.GONE);
                noReviewLayout.setVisibility(View.GONE);
                userReviewList.setVisibility(View.VISIBLE);

                // Pending mode draws the selector on top, so this resets it after the user toggles
                // back.
                userReviewList.setDrawSelectorOnTop(false);

                String[] values = new String[userReviewArray.length()];
                for (int i = 0; i < userReviewArray.length(); i++) {
                    values[i] = userReviewArray.getJSONObject(i).toString();
                }

                // The anonymous subclass handles the adapter's viewProfile callback by opening the
                // public profile of the given user id.
                ReviewRowAdapter adapter = new ReviewRowAdapter(getBaseContext(), values) {
                    @Override
                    public void viewProfile(int position, String userId) {
                        Intent userProfileActivityIntent = new Intent();
                        userProfileActivityIntent.setClass(NavReviewsActivity.this,
                                UserPublicProfileActivity.class);
                        userProfileActivityIntent.putExtra(ConstantsUtil.USER_ID_STRING, userId);
                        startActivity(userProfileActivityIntent);
                    }
                };

                userReviewList.setAdapter(adapter);
                // Replaces the pending-mode listener with a no-op, so taps on received reviews no
                // longer call rateUser against pendingReviewsArray.
                userReviewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    }
                });
            }
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
            loadReviewErrorHandler();
        }
    }

    /**
     * Common parse-failure path: clears list, loader and empty state, then shows an info dialog.
     */
    private void loadReviewErrorHandler() {
        loadView.setVisibility(View.GONE);
        userReviewList.setVisibility(View.GONE);
        noReviewLayout.setVisibility(View.GONE);
        String contentText = "Error in loading your reviews. Please contact customer care.";
        SweetAlertDialogUtil.createInfoDialog(NavReviewsActivity.this, "Uh Oh!", contentText);
    }

    /**
     * Toolbar mode switch: My Reviews reuses the cached array, while Give Review always issues a
     * fresh pending-reviews request.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbarMyReviews:
                toolbarGiveReview.setVisibility(View.VISIBLE);
                toolbarMyReviews.setVisibility(View.GONE);
                toolbarTitle.setText("My Reviews");
                // A null array means the initial load never parsed, so the error dialog is shown
                // rather than retrying the request.
                if (userReviewArray != null) {
                    displayUserReviews();
                } else {
                    loadReviewErrorHandler();
                }
                break;
            case R.id.toolbarGiveReview:
                toolbarTitle.setText("Give Review");
                toolbarGiveReview.setVisibility(View.GONE);
                toolbarMyReviews.setVisibility(View.VISIBLE);
                getPendingReviews();
                break;
            default:
                // Ids not handled here, such as drawer or toolbar items, go to the base activity.
                super.onClick(v);
        }
    }

    /**
     * A processing dialog is shown before the request and dismissed in both the success and error
     * callbacks.
     */
    private void getPendingReviews() {
        String contentTitle = "Loading reviews to give...";
        SweetAlertDialogUtil.createProcessingDialog(this, contentTitle);

        // Same base URL as the received reviews, with the "pending-reviews/" path and the
        // URL-encoded user id.
        String url = mainWebservice + userWebservice + "pending-reviews/"
                + URLEncoder.encode(userId);

        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        SweetAlertDialogUtil.dismissProcessingDialog();
                        processPendingReviews(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (MyApplicationUtil.isDebugMode()) {
                    error.printStackTrace();
                }
                SweetAlertDialogUtil.dismissProcessingDialog();

                loadView.setVisibility(View.GONE);
                userReviewList.setVisibility(View.GONE);
                // Pending mode keeps the selector on top even when the list is hidden.
                userReviewList.setDrawSelectorOnTop(true);
                noReviewLayout.setVisibility(View.VISIBLE);
                tvNoReview.setText("Error contacting our servers."
                        + " Please check the internet connection.");

                Toast.makeText(getBaseContext(), "Error contacting our servers."
                        + " Please check the internet connection.", Toast.LENGTH_LONG).show();
            }
        }
        );
        MyApplicationUtil.getInstance().addToRequestQueue(req);
    }

    /**
     * Treats a trimmed body equal to the empty sentinel (case-insensitive) or the error sentinel
     * (exact) as nothing to review; any other body is handed on as a JSON array.
     */
    private void processPendingReviews(String response) {

        // no reviews available to give, or the server reported an error
        if (response.trim().equalsIgnoreCase(ConstantsUtil.RESPONSE_EMPTY) ||
                response.trim().equals(ConstantsUtil.RESPONSE_ERROR)) {
            loadView.setVisibility(View.GONE);
            userReviewList.setVisibility(View.GONE);
            userReviewList.setDrawSelectorOnTop(true);
            noReviewLayout.setVisibility(View.VISIBLE);
            tvNoReview.setText(noGiveReviewString);

            Toast.makeText(getBaseContext(), "You don't have any reviews to give yet.",
                    Toast.LENGTH_LONG).show();
        } else {
            loadView.setVisibility(View.GONE);
            userReviewList.setVisibility(View.VISIBLE);
            noReviewLayout.setVisibility(View.GONE);
            tvNoReview.setText(noGiveReviewString);
            // Repeats the toolbar state set in onClick so the visible mode matches the list that
            // is about to be filled.
            toolbarGiveReview.setVisibility(View.GONE);
            toolbarMyReviews.setVisibility(View.VISIBLE);
            toolbarTitle.setText("Give Review");
            displayPendingReviews(response);
        }
    }

    /**
     * Rebuilds the list from the response, storing the parsed array so row positions can be mapped
     * back to bookings in rateUser.
     */
    private void displayPendingReviews(String response) {
        userReviewList.setDrawSelectorOnTop(true);

        try {
            pendingReviewsArray = new JSONArray(response);

            String[] values = new String[pendingReviewsArray.length()];
            for (int i = 0; i < pendingReviewsArray.length(); i++) {
                values[i] = pendingReviewsArray.getJSONObject(i).toString();
            }

            PendingReviewsRowAdapter adapter = new PendingReviewsRowAdapter(getBaseContext(), values) {
                @Override
                public void viewProfile(int position, String userId) {
                    Intent userProfileActivityIntent = new Intent();
                    userProfileActivityIntent.setClass(NavReviewsActivity.this,
                            UserPublicProfileActivity.class);
                    userProfileActivityIntent.putExtra(ConstantsUtil.USER_ID_STRING, userId);
                    startActivity(userProfileActivityIntent);
                }
            };

            userReviewList.setAdapter(adapter);
            // Values are filled in array order, so a list position is also the index into
            // pendingReviewsArray.
            userReviewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    rateUser(position);
                }
            });
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }

            String contentText = "Error in processing request. Please contact the customer care";
            // A parse failure shows this dialog.
            SweetAlertDialogUtil.createInfoDialog(NavReviewsActivity.this, "Oops...", contentText);
        }
    }

    /**
     * Reads the booking at the tapped position, its ride, the booker and the ride's offerer,
     * collects the ids and journey date, and starts AddReviewActivity with everything the form
     * needs.
     */
    public void rateUser(final int position) {
        try {
            JSONObject reviewObject = pendingReviewsArray.getJSONObject(position);
            JSONObject rideObject = reviewObject.getJSONObject(ConstantsUtil.RIDE_STRING);
            JSONObject bookerObject = reviewObject.getJSONObject(ConstantsUtil.BOOKER_STRING);
            JSONObject offererObject = rideObject.getJSONObject(ConstantsUtil.OFFERER_STRING);
            String offererUserId = offererObject.getString(ConstantsUtil.ID_STRING);
            // The value is discarded; the call only makes a booking without a booker id throw
            // before any intent is built.
            bookerObject.getString(ConstantsUtil.ID_STRING);
            String rideId = rideObject.getString(ConstantsUtil.ID_STRING);
            String bookingId = reviewObject.getString(ConstantsUtil.ID_STRING);
            String journeyDate = rideObject.getString(ConstantsUtil.JOURNEY_DATE_STRING);
            // Stopovers arrive as a string inside the ride object and are parsed again; the
            // booking's from and to counts index into this array.
            JSONArray stopovers = new JSONArray(rideObject.getString(ConstantsUtil.STOPOVERS_STRING));
            JSONObject fromObject = stopovers.getJSONObject(reviewObject.getInt(ConstantsUtil.FROM_COUNT_STRING));
            JSONObject toObject = stopovers.getJSONObject(reviewObject.getInt(ConstantsUtil.TO_COUNT_STRING));

            String fromLocation, toLocation, revieweeName, reviewer, forUserId;

            // When both stopovers share a city, the city cannot tell them apart, so each label is
            // cut from its own address.
            if (fromObject.getString(ConstantsUtil.CITY_STRING).equalsIgnoreCase(toObject.getString(ConstantsUtil.CITY_STRING))) {
                String fromAddress = fromObject.getString(ConstantsUtil.ADDRESS_STRING);
                String toAddress = toObject.getString(ConstantsUtil.ADDRESS_STRING);
                int fromAddressIndex;
                // Only a comma after the first character cuts the address: "12 Park St, Area"
                // gives "12 Park St", while no comma or a leading comma keeps the whole address.
                if (fromAddress.indexOf(",") > 0) {
                    fromAddressIndex = fromAddress.indexOf(",");
                } else {
                    fromAddressIndex = fromAddress.length();
                }

                int toAddressIndex;
                if (toAddress.indexOf(",") > 0) {
                    toAddressIndex = toAddress.indexOf(",");
                } else {
                    toAddressIndex = toAddress.length();
                }
                fromLocation = fromAddress.substring(0, fromAddressIndex);
                toLocation = toAddress.substring(0, toAddressIndex);
            } else {
                // Different cities: the city names themselves are used as labels.
                fromLocation = fromObject.getString(ConstantsUtil.CITY_STRING);
                toLocation = toObject.getString(ConstantsUtil.CITY_STRING);
            }

            // If the signed-in user offered the ride they review the booker, acting as offerer;
            // otherwise they review the offerer, acting as booker.
            if (offererUserId.equals(userId)) {
                revieweeName = bookerObject.getString(ConstantsUtil.FIRST_NAME_STRING);
                reviewer = ConstantsUtil.OFFERER_STRING;
                forUserId = bookerObject.getString(ConstantsUtil.ID_STRING);
            } else {
                revieweeName = offererObject.getString(ConstantsUtil.FIRST_NAME_STRING);
                reviewer = ConstantsUtil.BOOKER_STRING;
                forUserId = offererObject.getString(ConstantsUtil.ID_STRING);
            }

            Intent addReviewIntent = new Intent();
            addReviewIntent.setClass(this, AddReviewActivity.class);
            addReviewIntent.putExtra(ConstantsUtil.FIRST_NAME_STRING, revieweeName);
            addReviewIntent.putExtra(ConstantsUtil.BY_USER_ID_STRING, userId);
            addReviewIntent.putExtra(ConstantsUtil.FOR_USER_ID_STRING, forUserId);
            addReviewIntent.putExtra(ConstantsUtil.RIDE_ID_STRING, rideId);
            addReviewIntent.putExtra(ConstantsUtil.FROM_LOCATION_STRING, fromLocation);
            addReviewIntent.putExtra(ConstantsUtil.TO_LOCATION_STRING, toLocation);
            addReviewIntent.putExtra(ConstantsUtil.JOURNEY_DATE_STRING, journeyDate);
            addReviewIntent.putExtra(ConstantsUtil.BOOKING_ID_STRING, bookingId);
            addReviewIntent.putExtra(ConstantsUtil.REVIEWER_STRING, reviewer);
            // Tags the intent with this screen's name as its source.
            addReviewIntent.putExtra(ConstantsUtil.SOURCE_ACTIVITY_STRING, "NavReviewsActivity");
            startActivity(addReviewIntent);
            // Slide-in from the right for the review form.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } catch (JSONException e) {
            // A booking missing any required field is skipped silently: no navigation and no
            // message outside debug mode.
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

}
