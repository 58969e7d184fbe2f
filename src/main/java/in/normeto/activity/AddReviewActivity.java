/*
 * Collects a star rating, a recommend flag and free-text comments about one user, then posts them
 * to the add-review endpoint along with the ride, booking and journey details received as intent
 * extras. Widget listeners keep ratingValue and recommendValue as strings in step with the screen,
 * and the submit button runs validate and then submitRating. The reply shows a success or error
 * toast. After that, the source activity extra decides whether to open the main screen, finish, or
 * stay.
 */
package in.normeto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import in.normeto.R;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.SweetAlertDialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AddReviewActivity extends ActionBarActivity {
    String bookingId;
    String byUserId;
    String forUserId;
    String fromLocation;
    String journeyDate;
    String mainWebservice;
    RatingBar ratingBar;
    /**
     * Rounded rating as a string; only the rating bar listener sets it, so it holds whatever the
     * last change left.
     */
    String ratingValue;
    CheckBox recommendCheckBox;
    /**
     * Either "0" or "1"; it starts at "0" in onCreate and then follows the checkbox.
     */
    String recommendValue;
    Intent reviewBundleIntent;
    EditText reviewComments;
    Bundle reviewDetailsBundle;
    String revieweeName;
    String reviewer;
    String rideId;
    Button submitReview;
    String toLocation;
    String userWebservice;
    /**
     * Empty unless the intent has SOURCE_ACTIVITY_STRING; processSubmitRatingResponse picks where
     * to go next from it.
     */
    String sourceActivity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_review);
        // initToolbar must run before any getSupportActionBar call, because that call returns the
        // toolbar it installs; the title it sets is replaced further down.
        initToolbar();
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);
        this.reviewBundleIntent = getIntent();
        this.recommendValue = "0";
        // Every review field comes from the extras bundle as a string and is sent back unchanged
        // in submitRating.
        this.reviewDetailsBundle = this.reviewBundleIntent.getExtras();
        this.revieweeName = this.reviewDetailsBundle.getString(ConstantsUtil.FIRST_NAME_STRING);
        this.byUserId = this.reviewDetailsBundle.getString(ConstantsUtil.BY_USER_ID_STRING);
        this.forUserId = this.reviewDetailsBundle.getString(ConstantsUtil.FOR_USER_ID_STRING);
        this.rideId = this.reviewDetailsBundle.getString(ConstantsUtil.RIDE_ID_STRING);
        this.bookingId = this.reviewDetailsBundle.getString(ConstantsUtil.BOOKING_ID_STRING);
        this.fromLocation = this.reviewDetailsBundle.getString(ConstantsUtil.FROM_LOCATION_STRING);
        this.toLocation = this.reviewDetailsBundle.getString(ConstantsUtil.TO_LOCATION_STRING);
        this.journeyDate = this.reviewDetailsBundle.getString(ConstantsUtil.JOURNEY_DATE_STRING);
        this.reviewer = this.reviewDetailsBundle.getString(ConstantsUtil.REVIEWER_STRING);
        if (this.reviewBundleIntent.hasExtra(ConstantsUtil.SOURCE_ACTIVITY_STRING)) {
            // Presence is checked on the intent, but the value is read from the bundle taken from
            // that same intent.
            this.sourceActivity = this.reviewDetailsBundle.getString(ConstantsUtil.SOURCE_ACTIVITY_STRING);
        }
        this.ratingBar = (RatingBar) findViewById(R.id.userRatingStar);
        this.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Math.round gives the nearest whole star, with halves rounding up: 3.5 becomes
                // "4" and 2.4 becomes "2".
                AddReviewActivity.this.ratingValue = String.valueOf(Math.round(rating));
            }
        });
        this.recommendCheckBox = (CheckBox) findViewById(R.id.recommendCheckBox);
        this.recommendCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AddReviewActivity.this.recommendValue = "1";
                } else {
                    AddReviewActivity.this.recommendValue = "0";
                }
            }
        });
        // A missing or empty name uses generic title and checkbox text.
        if (this.revieweeName != null && !this.revieweeName.isEmpty()) {
            getSupportActionBar().setTitle("Review " + this.revieweeName);
            this.recommendCheckBox.setText("I recommend " + this.revieweeName + " to fellow co-travellers");
        } else {
            getSupportActionBar().setTitle("Review User");
            this.recommendCheckBox.setText("I recommend this user to fellow co-travellers");
        }
        this.reviewComments = (EditText) findViewById(R.id.comments);
        this.submitReview = (Button) findViewById(R.id.submitReview);
        // Read after the views are bound; submitRating joins these two with the add-review path.
        this.mainWebservice = getResources().getString(R.string.main_webservice);
        this.userWebservice = getResources().getString(R.string.user_webservice);
    }

    private void initToolbar() {
        Toolbar actionToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(actionToolbar);
        getSupportActionBar().setTitle("Add Review");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onResume() {
        // Handed over on every resume, before super, so NetworkAvailableUtil has the activity that
        // is now in front.
        NetworkAvailableUtil.setDialogActivity(this);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up arrow reuses onBackPressed, which here is plain Back.
                onBackPressed();
                return true;
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submitReview:
                // The request is built in submitRating and only runs when validate returns true.
                boolean checkValidation = validate();
                if (checkValidation) {
                    submitRating();
                }
                break;
            default:
                break;
        }
    }

    private void submitRating() {
        // Eleven fields go into one JSON object; the rating and recommend values are strings such
        // as "4" and "1", not numbers.
        JSONObject reviewObject = new JSONObject();
        try {
            reviewObject.put(ConstantsUtil.BY_USER_ID_STRING, this.byUserId);
            reviewObject.put(ConstantsUtil.FOR_USER_ID_STRING, this.forUserId);
            reviewObject.put(ConstantsUtil.RATING_STRING, this.ratingValue);
            reviewObject.put(ConstantsUtil.COMMENTS_STRING, this.reviewComments.getText().toString());
            reviewObject.put(ConstantsUtil.RECOMMEND_STRING, this.recommendValue);
            reviewObject.put(ConstantsUtil.RIDE_ID_STRING, this.rideId);
            reviewObject.put(ConstantsUtil.BOOKING_ID_STRING, this.bookingId);
            reviewObject.put(ConstantsUtil.FROM_LOCATION_STRING, this.fromLocation);
            reviewObject.put(ConstantsUtil.TO_LOCATION_STRING, this.toLocation);
            reviewObject.put(ConstantsUtil.JOURNEY_DATE_STRING, this.journeyDate);
            reviewObject.put(ConstantsUtil.REVIEWER_STRING, this.reviewer);
            String url = this.mainWebservice + this.userWebservice + "add-review";
            // The dialog is created only after every put has succeeded, so a JSONException leaves
            // no dialog open; otherwise processSubmitRatingResponse dismisses it.
            SweetAlertDialogUtil.createProcessingDialog(this, "Processing your Request...");
            new AsyncTaskUtil() {
                @Override
                protected void onPostExecute(String result) {
                    AddReviewActivity.this.processSubmitRatingResponse(result);
                }
            }.execute(AsyncTaskUtil.POST_REQUEST, url, reviewObject.toString());
        } catch (JSONException err) {
            // A JSON error sends nothing and shows nothing to the user.
            if (MyApplicationUtil.isDebugMode()) {
                err.printStackTrace();
            }
        }
    }

    private void processSubmitRatingResponse(String result) {
        // Dismissed first, so the toast and any navigation happen with the dialog gone.
        SweetAlertDialogUtil.dismissProcessingDialog();
        // Only a case-insensitive RESPONSE_SUCCESS counts as success; every other reply shows the
        // error toast.
        if (result.equalsIgnoreCase(ConstantsUtil.RESPONSE_SUCCESS)) {
            Toast.makeText(getBaseContext(), "Review submitted successfully", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getBaseContext(), "Error occurred submitting the review, please try again !", Toast.LENGTH_SHORT).show();
        }
        // Navigation depends only on the source, not on success. From the reviews list, open
        // NavMainActivity. From a notification when the app was not open, do the same. From any
        // other non-notification source, just finish. From a notification with the app open, or
        // without the IS_APP_OPEN extra, stay on this screen.
        if (this.sourceActivity.equals("NavReviewsActivity")) {
            Intent navMainActivityIntent = new Intent();
            navMainActivityIntent.setClass(this, NavMainActivity.class);
            startActivity(navMainActivityIntent);
            finish();
        } else if (this.sourceActivity.equals(ConstantsUtil.NOTIFICATION_STRING) && this.reviewBundleIntent.hasExtra(ConstantsUtil.IS_APP_OPEN_STRING) && !this.reviewBundleIntent.getBooleanExtra(ConstantsUtil.IS_APP_OPEN_STRING, true)) {
            Intent navMainActivityIntent = new Intent();
            navMainActivityIntent.setClass(this, NavMainActivity.class);
            startActivity(navMainActivityIntent);
            finish();
        } else if (!this.sourceActivity.equals(ConstantsUtil.NOTIFICATION_STRING)) {
            finish();
        }
    }

    private boolean validate() {
        return true;
    }
}
