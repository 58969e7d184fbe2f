/*
 * Shows every circle returned by the server and lets the user filter them, open one circle's
 * details, or ask to join one. onCreate reads the user id and the ids of circles already joined
 * from shared preferences, then posts a GET_ALL_CIRCLES_STRING operation to the manage-circles
 * endpoint. The reply fills allCirclesList, and displayCircles binds that list to an
 * AddCircleRowAdapter subclass. The static filteredList is read by both the empty-state check and
 * the item-click handler. A join request goes to the same endpoint and sets isRefreshMyCircles,
 * which changes where Back leads.
 */
package in.normeto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import in.normeto.R;
import in.normeto.adapter.AddCircleRowAdapter;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.SweetAlertDialogUtil;
import in.normeto.view.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCircleActivity extends ActionBarActivity {
    /**
     * Static so the adapter subclass and the item-click handler read the same list; displayCircles
     * first points it at allCirclesList, and the click handler indexes it by row position, so it
     * must hold the rows currently shown.
     */
    public static List<JSONObject> filteredList;
    RelativeLayout addCircleLayout;
    List<JSONObject> allCirclesList;
    ListView allCirclesListView;
    Button callUs;
    Intent circleIntent;
    TextView errorText1;
    TextView errorText2;
    LoadingView loadView;
    String mainWebservice;
    /**
     * Ids of circles the user already belongs to, read from shared preferences in onCreate; it
     * stays empty when no circles are stored, and isDuplicateAdditionToCircle checks against it.
     */
    List<Long> myCircles;
    JSONArray myCirclesArray;
    String selectedCircleName;
    String url;
    SharedPreferences userDetails;
    String userId;
    JSONObject userObject;
    String userWebservice;
    /**
     * Built only when the circles reply arrives, so the filter watcher and the adapter callbacks
     * exist only from then on.
     */
    AddCircleRowAdapter circlesListAdapter = null;
    /**
     * Set after any reply to a join request, success or error, so that Back opens the circles
     * screen rather than the previous one.
     */
    boolean isRefreshMyCircles = false;
    /**
     * Stays DEFAULT unless the launching intent carries SOURCE_STRING; onBackPressed compares it
     * to NOTIFICATION_STRING.
     */
    String sourceActivity = "DEFAULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_circle);
        this.circleIntent = getIntent();
        if (this.circleIntent.hasExtra(ConstantsUtil.SOURCE_STRING)) {
            this.sourceActivity = this.circleIntent.getStringExtra(ConstantsUtil.SOURCE_STRING);
        }
        this.mainWebservice = getResources().getString(R.string.main_webservice);
        this.userWebservice = getResources().getString(R.string.user_webservice);
        initToolbar();
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);
        this.addCircleLayout = (RelativeLayout) findViewById(R.id.addCircleLayout);
        this.loadView = (LoadingView) findViewById(R.id.loadView);
        this.errorText1 = (TextView) findViewById(R.id.errorText1);
        this.errorText2 = (TextView) findViewById(R.id.errorText2);
        this.callUs = (Button) findViewById(R.id.callUs);
        this.userDetails = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
        try {
            this.userObject = new JSONObject(this.userDetails.getString(ConstantsUtil.USER_BO_STRING, null));
            // Each stored array element carries a numeric CIRCLE_ID_STRING value, so two stored
            // circles with ids 4 and 9 give myCircles [4, 9]; if the key is absent the list stays
            // empty.
            this.myCircles = new ArrayList<>();
            if (this.userDetails.contains(ConstantsUtil.USER_CIRCLES_STRING)) {
                this.myCirclesArray = new JSONArray(this.userDetails.getString(ConstantsUtil.USER_CIRCLES_STRING, "[]"));
                for (int i = 0; i < this.myCirclesArray.length(); i++) {
                    this.myCircles.add(this.myCirclesArray.getJSONObject(i).getLong(ConstantsUtil.CIRCLE_ID_STRING));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The list request carries only the operation name, with no user id.
        JSONObject getCirclesObject = new JSONObject();
        try {
            getCirclesObject.put(ConstantsUtil.OPERATION_NAME_STRING, ConstantsUtil.GET_ALL_CIRCLES_STRING);
        } catch (JSONException err) {
            if (MyApplicationUtil.isDebugMode()) {
                err.printStackTrace();
            }
        }
        SharedPreferences pref = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
        this.userId = pref.getString(ConstantsUtil.USER_ID_STRING, null);
        // The list request and later join requests both post to this one manage-circles URL and
        // are told apart by OPERATION_NAME_STRING.
        this.url = this.mainWebservice + this.userWebservice + "manage-circles";
        new AsyncTaskUtil() {
            @Override
            protected void onPostExecute(String result) {
                // The loader hides whatever the reply.
                AddCircleActivity.this.loadView.setVisibility(View.GONE);
                try {
                    // If the reply is not a JSON array, allCirclesList keeps its previous value
                    // (null on the first load), the toast shows, and displayCircles still runs
                    // with that list.
                    JSONArray circlesArray = new JSONArray(result);
                    AddCircleActivity.this.allCirclesList = new ArrayList<>();
                    for (int i = 0; i < circlesArray.length(); i++) {
                        AddCircleActivity.this.allCirclesList.add(circlesArray.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    if (MyApplicationUtil.isDebugMode()) {
                        e.printStackTrace();
                    }
                    Toast.makeText(AddCircleActivity.this.getBaseContext(), "Error contacting our servers. Please check the internet connection", Toast.LENGTH_LONG).show();
                }
                // Shown whether or not parsing succeeded.
                AddCircleActivity.this.addCircleLayout.setVisibility(View.VISIBLE);
                AddCircleActivity.this.displayCircles();
            }
        }.execute(AsyncTaskUtil.POST_REQUEST, this.url, getCirclesObject.toString());
    }

    @Override
    protected void onResume() {
        // Run on every resume, before super, so NetworkAvailableUtil is given the activity that is
        // now in front.
        NetworkAvailableUtil.setDialogActivity(this);
        super.onResume();
    }

    private void initToolbar() {
        Toolbar actionToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(actionToolbar);
        // The title can only be set after setSupportActionBar, because getSupportActionBar returns
        // the action bar that call installed.
        getSupportActionBar().setTitle("All Circles");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Three exits: from a notification, finish, first starting NavMainActivity when the intent
        // says the app was not open; after a join request, open NavRydoCirclesActivity; otherwise
        // plain Back.
        if (this.sourceActivity.equals(ConstantsUtil.NOTIFICATION_STRING)) {
            // The extra must be present and false; the default of true is never used because
            // hasExtra is checked first, so only an explicit false opens the main screen.
            if (this.circleIntent.hasExtra(ConstantsUtil.IS_APP_OPEN_STRING) && !this.circleIntent.getBooleanExtra(ConstantsUtil.IS_APP_OPEN_STRING, true)) {
                Intent navMainActivityIntent = new Intent();
                navMainActivityIntent.setClass(this, NavMainActivity.class);
                startActivity(navMainActivityIntent);
                finish();
                return;
            }
            finish();
        } else if (this.isRefreshMyCircles) {
            // Opens the circles screen anew and finishes this one instead of returning to whatever
            // launched it.
            Intent myCirclesIntent = new Intent(this, NavRydoCirclesActivity.class);
            startActivity(myCirclesIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void displayCircles() {
        this.allCirclesListView = (ListView) findViewById(R.id.allCirclesListView);
        // The static list starts as the full list; after a failed load it is null too, which
        // displayAddCircleRequest treats as empty.
        filteredList = this.allCirclesList;
        this.circlesListAdapter = new AddCircleRowAdapter(this, this.allCirclesList) {
            @Override
            public void displayAddCircleRequest() {
                // Null or empty list: show the error texts and call button; otherwise hide them.
                if (AddCircleActivity.filteredList == null || AddCircleActivity.filteredList.size() == 0) {
                    AddCircleActivity.this.errorText1.setVisibility(View.VISIBLE);
                    AddCircleActivity.this.errorText2.setVisibility(View.VISIBLE);
                    AddCircleActivity.this.callUs.setVisibility(View.VISIBLE);
                    return;
                }
                AddCircleActivity.this.errorText1.setVisibility(View.GONE);
                AddCircleActivity.this.errorText2.setVisibility(View.GONE);
                AddCircleActivity.this.callUs.setVisibility(View.GONE);
            }

            @Override
            public void addToCircle(String circleId, String circleName) {
                // Kept in a field so that the duplicate-member toast can name the circle.
                AddCircleActivity.this.selectedCircleName = circleName;
                JSONObject addToCircleObject = new JSONObject();
                try {
                    // Checks only against myCircles as read in onCreate; a request sent during
                    // this visit does not add to it, so repeating it reaches the server, whose
                    // reply then decides.
                    if (AddCircleActivity.this.isDuplicateAdditionToCircle(circleId)) {
                        // Dismissed here as well as in the reply handler, because a duplicate ends
                        // the flow without sending a request.
                        SweetAlertDialogUtil.dismissProcessingDialog();
                        Toast.makeText(AddCircleActivity.this.getBaseContext(), "You are already a member of " + AddCircleActivity.this.selectedCircleName + ", Please try some other circle.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    addToCircleObject.put(ConstantsUtil.OPERATION_NAME_STRING, ConstantsUtil.ADD_TO_CIRCLE_STRING);
                    addToCircleObject.put(ConstantsUtil.USER_ID_STRING, AddCircleActivity.this.userId);
                    addToCircleObject.put(ConstantsUtil.CIRCLE_ID_STRING, circleId);
                    new AsyncTaskUtil() {
                        @Override
                        protected void onPostExecute(String result) {
                            // Any reply other than exactly RESPONSE_ERROR counts as a submitted
                            // request; RESPONSE_ERROR is read as a request already pending.
                            if (!result.equals(ConstantsUtil.RESPONSE_ERROR)) {
                                SweetAlertDialog circleMsgDialog = new SweetAlertDialog(AddCircleActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                circleMsgDialog.setTitleText("Request Submitted!");
                                circleMsgDialog.setContentText("Please send a copy of a valid document relating you to this Circle to <contact@company.example> for approval.");
                                circleMsgDialog.showCancelButton(false);
                                circleMsgDialog.show();
                            } else {
                                Toast.makeText(AddCircleActivity.this.getBaseContext(), "It seems you have already sent a request for adding yourself to this circle.", Toast.LENGTH_LONG).show();
                            }
                            // The processing dialog is dismissed and the refresh flag set whatever
                            // the reply was.
                            SweetAlertDialogUtil.dismissProcessingDialog();
                            AddCircleActivity.this.isRefreshMyCircles = true;
                        }
                    }.execute(AsyncTaskUtil.POST_REQUEST, AddCircleActivity.this.url, addToCircleObject.toString());
                } catch (JSONException err) {
                    if (MyApplicationUtil.isDebugMode()) {
                        err.printStackTrace();
                    }
                    Toast.makeText(AddCircleActivity.this.getBaseContext(), "Error contacting our servers. Please check the internet connection", Toast.LENGTH_LONG).show();
                }
            }
        };
        this.allCirclesListView.setAdapter(this.circlesListAdapter);
        this.allCirclesListView.setTextFilterEnabled(true);
        EditText circleFilter = (EditText) findViewById(R.id.etCircleFilter);
        circleFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke passes the whole current text, not just the change, to the
                // adapter's filter; clearing the box passes an empty string.
                AddCircleActivity.this.circlesListAdapter.getFilter().filter(s.toString());
            }
        });
        this.allCirclesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent circleDetailsIntent = new Intent(AddCircleActivity.this.getBaseContext(), CircleDetailsActivity.class);
                try {
                    JSONObject circleObject = AddCircleActivity.filteredList.get(position);
                    // A missing alternate name, name or id key throws JSONException, which is
                    // caught below, so no details screen opens.
                    String alternateCircleName = circleObject.getString(ConstantsUtil.ALTERNATE_NAME_STRING);
                    String circleName = circleObject.getString(ConstantsUtil.NAME_STRING);
                    // A blank alternate name, such as three spaces, keeps the plain name; any
                    // other alternate name replaces it in the extras.
                    if (!alternateCircleName.trim().isEmpty()) {
                        circleName = alternateCircleName;
                    }
                    String circleId = circleObject.getString(ConstantsUtil.ID_STRING);
                    // CircleDetailsActivity receives the name and id as string extras under these
                    // literal keys.
                    circleDetailsIntent.putExtra("circleName", circleName);
                    circleDetailsIntent.putExtra("circleId", circleId);
                    AddCircleActivity.this.startActivity(circleDetailsIntent);
                } catch (JSONException err) {
                    if (MyApplicationUtil.isDebugMode()) {
                        err.printStackTrace();
                    }
                }
            }
        });
    }

    // True when the user already belongs to the circle with the given id
    private boolean isDuplicateAdditionToCircle(String circleId) {
        // circleId must parse as a long: "12" matches a stored 12L, because the boxed Long
        // compares by value.
        return this.myCircles.contains(Long.parseLong(circleId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void onClick(View v) {
        // Only the callUs button acts; any other view id is ignored.
        switch (v.getId()) {
            case R.id.callUs:
                CommonFunctionsUtil.callUs(this);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow goes through onBackPressed, so it follows the same three
            // exits.
            case android.R.id.home:
                onBackPressed();
                return true;
            // Consumed without any action.
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
