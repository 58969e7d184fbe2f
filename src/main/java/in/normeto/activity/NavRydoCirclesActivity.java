/*
 * Shows the signed-in user's circles in a list on a navigation-drawer screen. On creation it reads
 * the user id from shared preferences and posts a get-circles request. The reply fills
 * myCirclesList, saves the approved circles to preferences and builds the adapter through
 * displayMyCircles. Removing a circle posts a second request and, on success, drops that row from
 * the same list and rebuilds the adapter. Tapping a row opens CircleDetailsActivity, the add
 * button opens AddCircleActivity, and the back key behaves differently when the screen was
 * launched from a notification.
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
import android.widget.TextView;
import android.widget.Toast;

import in.normeto.R;
import in.normeto.adapter.MyCirclesRowAdapter;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.SweetAlertDialogUtil;
import in.normeto.view.LoadingView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavRydoCirclesActivity extends NavBaseActivity {

    MyCirclesRowAdapter circlesListAdapter = null;
    SharedPreferences userDetails;
    /**
     * sourceActivity starts as "DEFAULT" so that onBackPressed can compare it without a null check
     * when the intent carries no source extra.
     */
    String mainWebservice, userWebservice, userId, selectedCircleName, sourceActivity = "DEFAULT";
    /**
     * Filled only in the loadUserCircles callback. displayMyCircles, the removal callback and the
     * row click handler all index into it by list position, so it must stay in the same order as
     * the adapter rows.
     */
    ArrayList<JSONObject> myCirclesList;
    /**
     * Set with selectedCircleName by removeFromCircle and read later in the network callback, so
     * both hold whatever the most recent removal request stored.
     */
    int removedCircleIndex;
    /**
     * Kept from onCreate so that onBackPressed can read the IS_APP_OPEN extra from the launching
     * intent.
     */
    Intent circleIntent;
    JSONObject userObject;
    JSONArray userCirclesArray;

    LoadingView loadView;
    Button addCirclesButton;
    ListView myCirclesListView;
    TextView tvNoCircles;
    private ListView navDrawerList;
    private ListView navDrawerList2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_nav_rydo_circles);
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);

        navDrawerList = (ListView) findViewById(R.id.navList);

        initToolbar();
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);

        addDrawerItems();

        circleIntent = getIntent();

        if (circleIntent.hasExtra(ConstantsUtil.SOURCE_STRING)) {
            sourceActivity = circleIntent.getStringExtra(ConstantsUtil.SOURCE_STRING);
        }

        myCirclesListView = (ListView) findViewById(R.id.myCirclesListView);
        tvNoCircles = (TextView) findViewById(R.id.tvNoCircles);
        loadView = (LoadingView) findViewById(R.id.loadView);

        addCirclesButton = (Button) findViewById(R.id.addCirclesButton);

        userDetails = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
        mainWebservice = getResources().getString(R.string.main_webservice);
        userWebservice = getResources().getString(R.string.user_webservice);

        // Get the UserId from the Shared Preferences
        SharedPreferences userDetails = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
        userId = userDetails.getString(ConstantsUtil.USER_ID_STRING, null);

        // Runs last because the request body needs userId and the URL parts, and its callback
        // touches the views found above.
        loadUserCircles();

    }

    /**
     * Passed by both drawer listeners to onNavDrawerItemClicked as this screen's own drawer entry.
     */
    protected int getSelfNavDrawerItem() {
        return 4;
    }

    /*
        * Called in onCreate, sets the click listeners of both
        * navigation drawer lists.
        * */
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
                // Positions in the second drawer list are shifted by the size of the first, so the
                // handler sees one combined index. With five entries in the first list, the top
                // row of the second list arrives as 5.
                onNavDrawerItemClicked(navListOneSize() + position, getSelfNavDrawerItem());
            }
        });
    }

    /**
     * Builds a new adapter from myCirclesList each time it is called: once after loading, and
     * again after every successful removal, which is how a removed row disappears.
     */
    private void displayMyCircles() {

        circlesListAdapter = new MyCirclesRowAdapter(this, myCirclesList) {
            @Override
            public void removeFromCircle(String id, String circleId, String circleName, int groupPosition) {

                selectedCircleName = circleName;
                // Stored in fields because the request below completes later, and its callback
                // needs the name for the toast and the index for the removal.
                removedCircleIndex = groupPosition;

                JSONObject removeFromCircleObject = new JSONObject();
                try {
                    removeFromCircleObject.put(ConstantsUtil.OPERATION_NAME_STRING, ConstantsUtil.REMOVE_FROM_CIRCLE_STRING);
                    removeFromCircleObject.put(ConstantsUtil.ID_STRING, id);
                    // If userId is null, Android's org.json put removes the key, so the request
                    // goes out without a user id.
                    removeFromCircleObject.put(ConstantsUtil.USER_ID_STRING, userId);
                    removeFromCircleObject.put(ConstantsUtil.CIRCLE_ID_STRING, circleId);
                } catch (JSONException e) {
                    if (MyApplicationUtil.isDebugMode()) {
                        e.printStackTrace();
                    }
                }
                String url = mainWebservice + userWebservice + "manage-circles";

                String[] urls = {AsyncTaskUtil.POST_REQUEST, url, removeFromCircleObject.toString()};
                new AsyncTaskUtil() {
                    @Override
                    protected void onPostExecute(String response) {
                        // Any response other than the error marker counts as success. The
                        // processing dialog is dismissed on both branches, and only success
                        // changes the list.
                        if (!response.equals(ConstantsUtil.RESPONSE_ERROR)) {
                            Toast.makeText(getBaseContext(), "Removed " + selectedCircleName + " from your circles successfully", Toast.LENGTH_LONG).show();
                            SweetAlertDialogUtil.dismissProcessingDialog();
                            myCirclesList.remove(removedCircleIndex);
                            displayMyCircles();
                        } else {
                            Toast.makeText(getBaseContext(), "Error processing request, please try later.", Toast.LENGTH_LONG).show();
                            SweetAlertDialogUtil.dismissProcessingDialog();
                        }

                    }
                }.execute(urls);
            }
        };
        myCirclesListView.setAdapter(circlesListAdapter);
        CommonFunctionsUtil.setListViewHeightBasedOnItems(myCirclesListView);

        myCirclesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent circleDetailsIntent = new Intent(getBaseContext(), CircleDetailsActivity.class);
                try {
                    // Example: an alt name of "  " trims to empty, so the plain circle name is
                    // used; an alt name of "Office" replaces it.
                    String circleAltName = myCirclesList.get(position).getString(ConstantsUtil.CIRCLE_ALT_NAME_STRING);
                    String circleName = myCirclesList.get(position).getString(ConstantsUtil.CIRCLE_NAME_STRING);
                    if (!circleAltName.trim().isEmpty()) {
                        circleName = circleAltName;
                    }
                    String circleId = myCirclesList.get(position).getString(ConstantsUtil.CIRCLE_ID_STRING);
                    circleDetailsIntent.putExtra("circleName", circleName);
                    circleDetailsIntent.putExtra("circleId", circleId);
                    startActivity(circleDetailsIntent);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        });

    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("My Circles");

        // enabling action bar app icon and behaving it as toggle button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The menu icon replaces the up arrow so the home button looks like a drawer toggle.
        Drawable homeMenu = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
        getSupportActionBar().setHomeAsUpIndicator(homeMenu);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.addCirclesButton:
                Intent addCircleActivityIntent = new Intent();
                addCircleActivityIntent.setClass(this, AddCircleActivity.class);
                startActivity(addCircleActivityIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            // Every other view id is left to NavBaseActivity's onClick.
            default:
                super.onClick(view);
        }


    }

    @Override
    public void onBackPressed() {

        if (sourceActivity.equals(ConstantsUtil.NOTIFICATION_STRING)) {
            // The extra defaults to true, so an absent flag or a true flag just closes the screen.
            // Only an explicit false, meaning the app was not open, starts NavMainActivity first
            // so that back does not leave the user with no screen behind.
            if (circleIntent.hasExtra(ConstantsUtil.IS_APP_OPEN_STRING) && !circleIntent.getBooleanExtra(ConstantsUtil.IS_APP_OPEN_STRING, true)) {
                Intent navMainActivityIntent = new Intent();
                navMainActivityIntent.setClass(this, NavMainActivity.class);
                startActivity(navMainActivityIntent);
                finish();
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this screen adds no items to the toolbar
        // menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // action_settings is consumed with no action. Every other item, including home, is handled
        // by the base class.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadUserCircles() {

        String url = mainWebservice + userWebservice + "manage-circles/";

        JSONObject getCirclesObject = new JSONObject();
        // Hidden while the request is in flight and shown again as soon as any response arrives,
        // even one that then fails to parse.
        addCirclesButton.setVisibility(View.INVISIBLE);
        try {
            getCirclesObject.put(ConstantsUtil.OPERATION_NAME_STRING, ConstantsUtil.GET_USER_CIRCLES_STRING);
            getCirclesObject.put(ConstantsUtil.USER_ID_STRING, userId);
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
        String[] urls = {AsyncTaskUtil.POST_REQUEST, url, getCirclesObject.toString()};
        new AsyncTaskUtil() {
            @Override
            protected void onPostExecute(String response) {

                try {
                    loadView.setVisibility(View.GONE);
                    addCirclesButton.setVisibility(View.VISIBLE);
                    // This is an exact text check. Exactly "[]" takes the else branch, which also
                    // relabels the button. An empty array written another way, such as "[ ]",
                    // parses to an empty list below and shows the no-circles text but keeps the
                    // original button label.
                    if (!response.equals("[]")) {
                        tvNoCircles.setVisibility(View.GONE);
                        myCirclesListView.setVisibility(View.VISIBLE);
                        // A response that is not JSON array text throws here and ends in the catch
                        // toast, with no adapter built.
                        userCirclesArray = new JSONArray(response);
                        myCirclesList = new ArrayList<JSONObject>();
                        for (int i = 0; i < userCirclesArray.length(); i++) {
                            myCirclesList.add(userCirclesArray.getJSONObject(i));
                        }
                        if (myCirclesList.isEmpty()) {
                            tvNoCircles.setVisibility(View.VISIBLE);
                            myCirclesListView.setVisibility(View.GONE);
                        } else {
                            // save approved circles to shared preferences
                            JSONArray approvedCircles = new JSONArray();
                            for (int i = 0; i < myCirclesList.size(); i++) {
                                // Only entries whose approved value is exactly 1 are saved. An
                                // entry with no approved key throws, which skips both the save and
                                // displayMyCircles.
                                if (myCirclesList.get(i).getInt(ConstantsUtil.APPROVED_STRING) == 1) {
                                    approvedCircles.put(myCirclesList.get(i));
                                }
                            }
                            SharedPreferences userDetails = getSharedPreferences("userDetails", MODE_PRIVATE);
                            SharedPreferences.Editor editor = userDetails.edit();
                            editor.putString(ConstantsUtil.USER_CIRCLES_STRING, approvedCircles.toString());
                            // commit writes synchronously on the calling thread, which here is the
                            // UI thread inside onPostExecute.
                            editor.commit();
                            displayMyCircles();
                        }
                    } else {
                        tvNoCircles.setVisibility(View.VISIBLE);
                        myCirclesListView.setVisibility(View.GONE);
                        addCirclesButton.setText("View All Circles");

                    }
                } catch (JSONException e) {
                    if (MyApplicationUtil.isDebugMode()) {
                        e.printStackTrace();
                    }
                    Toast.makeText(getBaseContext(), "Error contacting our servers. Please check the internet connection", Toast.LENGTH_LONG).show();

                }
            }
        }.execute(urls);
    }

}
