/*
 * Shows another user's public profile and that user's reviews. The profile JSON either arrives in
 * the launching intent or is fetched from the server by user id. In both cases fillProfile copies
 * fields from userObject into the views, and loadUserReviews then fetches the review list for the
 * userId that fillProfile read. The user id, first name and profile JSON are kept in fields that
 * the later network callbacks read. Tapping a circle chip opens the circle's details, and tapping
 * a reviewer opens a new instance of this same screen for that reviewer's id.
 */
package in.normeto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.plumillonforge.android.chipview.Chip;
import com.plumillonforge.android.chipview.ChipView;
import com.plumillonforge.android.chipview.OnChipClickListener;

import in.normeto.R;
import in.normeto.adapter.ReviewRowAdapter;
import in.normeto.util.CircleTag;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.SweetAlertDialogUtil;
import in.normeto.util.UserImageStorageUtil;
import in.normeto.view.GIFView;
import in.normeto.view.LoadingView;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnChipClickListener so that taps on the circle chips built in fillProfile arrive at
 * onChipClick.
 */
public class UserPublicProfileActivity extends ActionBarActivity implements OnChipClickListener {
    Bundle fromRideDetailsActivityBundle;
    String userId;
    TextView userFbFriends;
    String userFbIdValue;
    TextView userCircles;
    TextView circlesHeader;
    TextView reviewsHeader;
    ImageView fbImage;
    String userWebservice;
    String mainWebservice;
    String userFirstName;
    TextView userBiodata;
    TextView userGender;
    TextView userAge;
    TextView userRidesOffered;
    TextView userLastSeen;
    RatingBar userRating;
    TextView tvUserRating;
    ImageView userImage;
    SharedPreferences userDetails;
    RelativeLayout identityProofLayout;
    RelativeLayout drivingLicenceLayout;
    ListView userReviewList;
    ImageView musicPreference;
    ImageView smokingPreference;
    ImageView chatPreference;
    ImageView petsPreference;
    ImageView foodPreference;
    TextView musicPreferenceText;
    TextView smokingPreferenceText;
    TextView chatPreferenceText;
    TextView petsPreferenceText;
    TextView foodPreferenceText;
    ScrollView scrollView;
    RelativeLayout userGroupLayout;
    LoadingView loadView;
    ImageView ratingImage;
    /**
     * Holds the parsed review list. It stays null until the reviews response parses as a JSON
     * array, and displayUserReviews is only called after that.
     */
    JSONArray userReviewArray = null;
    TextView tvNoReview, tvPreferences;
    GIFView loadingGif = null;
    JSONArray userCirclesArray;
    TextView seperator1, seperator2;
    ImageView userMobileVerificationStatus, userEmailVerificationStatus;
    /**
     * The profile both load paths fill, read by fillProfile and setPreferences. It stays null when
     * the JSON passed in the intent fails to parse.
     */
    JSONObject userObject;
    String userDetailsString;
    /**
     * Chips for the user's circles, rebuilt from userObject on each fillProfile call and handed to
     * mTextChipDefault.
     */
    private List<Chip> mTagList1;
    private ChipView mTextChipDefault;
    
    private static String TAG = "UserPublicProfileActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_public_profile);
        // Must come after setContentView because it looks up the toolbar in this layout. The
        // "Profile" title it sets is replaced by fillProfile once a first name is known.
        initToolbar();
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);
        
        loadView = (LoadingView) findViewById(R.id.loadView);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        userGroupLayout= (RelativeLayout)findViewById(R.id.userGroupLayout);
        Intent fromRideDetailsActivityBundleIntent = getIntent();

        // The two strings are concatenated with an endpoint name and an id to form every request
        // URL in this class.
        mainWebservice = getResources().getString(R.string.main_webservice);
        userWebservice = getResources().getString(R.string.user_webservice);

        userImage = (ImageView) findViewById(R.id.userImage);
        userAge = (TextView) findViewById(R.id.userAge);
        userFbFriends = (TextView) findViewById(R.id.userFbFriends);
        userLastSeen = (TextView) findViewById(R.id.userLastSeen);
        userRidesOffered = (TextView) findViewById(R.id.userRidesOffered);
        ratingImage = (ImageView) findViewById(R.id.ratingImage);
        tvUserRating = (TextView) findViewById(R.id.userRating);
        userBiodata = (TextView) findViewById(R.id.userBiodata);
        seperator1 = (TextView) findViewById(R.id.separator1);
        seperator2 = (TextView) findViewById(R.id.separator2);
        userMobileVerificationStatus = (ImageView) findViewById(R.id.userMobileVerificationStatus);
        userEmailVerificationStatus = (ImageView) findViewById(R.id.userEmailVerificationStatus);

        fbImage = (ImageView) findViewById(R.id.fbImage);
        userCircles = (TextView) findViewById(R.id.userCircles);
        circlesHeader = (TextView) findViewById(R.id.circlesHeader);
        reviewsHeader = (TextView) findViewById(R.id.reviewsHeader);
        tvNoReview = (TextView) findViewById(R.id.tvNoReview);
        tvPreferences = (TextView) findViewById(R.id.tvPreferences);

        drivingLicenceLayout = (RelativeLayout) findViewById(R.id.drivingLicenseLayout);
        identityProofLayout = (RelativeLayout) findViewById(R.id.govtIdLayout);

        loadingGif = (GIFView) findViewById(R.id.loadingGif);
        // The animation stays on screen until displayUserReviews hides it after the reviews
        // arrive.
        loadingGif.loadGIFResource(this, R.drawable.reviews_loading);

        userReviewList = (ListView) findViewById(R.id.userReviewList);

        chatPreference = (ImageView) findViewById(R.id.chatPreference);
        chatPreferenceText = (TextView) findViewById(R.id.chatPreferenceText);

        musicPreference = (ImageView) findViewById(R.id.musicPreference);
        musicPreferenceText = (TextView) findViewById(R.id.musicPreferenceText);

        smokingPreference = (ImageView) findViewById(R.id.smokingPreference);
        smokingPreferenceText = (TextView) findViewById(R.id.smokingPreferenceText);

        petsPreference = (ImageView) findViewById(R.id.petsPreference);
        petsPreferenceText = (TextView) findViewById(R.id.petsPreferenceText);

        foodPreference = (ImageView) findViewById(R.id.foodPreference);
        foodPreferenceText = (TextView) findViewById(R.id.foodPreferenceText);

        fromRideDetailsActivityBundle = fromRideDetailsActivityBundleIntent.getExtras();

        if(fromRideDetailsActivityBundleIntent.hasExtra(ConstantsUtil.USER_DETAILS_STRING)){
            //json has been passed
            userDetailsString = fromRideDetailsActivityBundle.getString(ConstantsUtil.USER_DETAILS_STRING);

            // No network fetch is needed for the profile here, so the content is shown at once
            // instead of the loading view.
            loadView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            try {
                userObject = new JSONObject(userDetailsString);
            } catch (JSONException e) {
                // On a parse failure userObject stays null, the error is shown, and the already
                // visible scroll view keeps only its layout defaults.
                if (MyApplicationUtil.isDebugMode())
                    e.printStackTrace();
                CommonFunctionsUtil.displayContactCustomerCareError(this);
            }
            // fillProfile must run before loadUserReviews: it sets userId from the JSON, which the
            // reviews URL is built from, and userFirstName, which the reviews header uses. Neither
            // runs for a profile that did not parse.
            if (userObject != null) {
                fillProfile();
                loadUserReviews();
            }
        }
        else{
            //only user id passed, fetch the profile
            loadView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);

            // loadProfile appends this value to the URL as it is, without encoding it.
            userId = fromRideDetailsActivityBundle.getString(ConstantsUtil.USER_ID_STRING);
            loadProfile();
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity with NetworkAvailableUtil again on every resume, so the most
        // recently resumed screen is the one handed to it.
        NetworkAvailableUtil.setDialogActivity(this);
    }

    /**
     * Reads userObject key by key into the views inside one try block. A missing required key,
     * such as the id, first name, Facebook id, rating, rides count or email-verified flag, throws
     * JSONException. That ends the method and leaves every later view at its layout default.
     * userId and userFirstName are read first, so they are set even when a later key is missing.
     */
    private void fillProfile() {
        // Cleared first, so if reading the Facebook id throws, the field holds null rather than a
        // value from an earlier call.
        userFbIdValue=null;

        try {
            userId=userObject.getString(ConstantsUtil.ID_STRING);
            userFirstName=userObject.getString(ConstantsUtil.FIRST_NAME_STRING);
            userFbIdValue = userObject.getString(ConstantsUtil.FB_ID_STRING);
            UserImageStorageUtil.setUserImage(userFbIdValue, userImage);

            // A rating of exactly 0 hides both the number and the star image. The no-review text
            // is set now, and displayUserReviews shows it if the review list turns out empty.
            if (userObject.getDouble(ConstantsUtil.RATING_STRING) == 0) {
                tvUserRating.setVisibility(View.GONE);
                ratingImage.setVisibility(View.GONE);
                tvNoReview.setText(userFirstName + " hasn't received any reviews yet.");
            } else {
                // The rating is shown as the raw JSON string, for example "4.5".
                tvUserRating.setText(userObject.getString(ConstantsUtil.RATING_STRING));
            }

            String userName = userFirstName;

            if (userObject.has(ConstantsUtil.LAST_NAME_STRING)) {
                userName = userObject.getString(ConstantsUtil.FIRST_NAME_STRING) + " " + userObject.getString(ConstantsUtil.LAST_NAME_STRING);
            }

            // Replaces the generic title from initToolbar; the three headers below use the same
            // first name.
            getSupportActionBar().setTitle(userFirstName + "'s profile");
            circlesHeader.setText(userFirstName + "'s circles");
            reviewsHeader.setText(userFirstName + "'s reviews");
            tvPreferences.setText(userFirstName + "'s preferences");

            // A count is shown only when the key exists and is nonzero. For 120 the text is "  120
            // friends", with two leading spaces. Otherwise both the Facebook icon and the text are
            // removed from the layout.
            if (userObject.has(ConstantsUtil.FB_FRIENDS_STRING) && userObject.getInt(ConstantsUtil.FB_FRIENDS_STRING)!=0) {
                userFbFriends.setText("  " + userObject.getString(ConstantsUtil.FB_FRIENDS_STRING) + " friends");
            } else {
                fbImage.setVisibility(View.GONE);
                userFbFriends.setVisibility(View.GONE);
            }

            // The last-visit value must match "MMM dd, yyyy hh:mm:ss a" in English. It is shown
            // again without the year and seconds, in "MMM dd, hh:mm a", unless it did not parse.
            DateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
            Date dateObj = null;
            try {
                // Only a format mismatch is caught here. A missing last-visited key throws
                // JSONException, which goes to the outer catch and skips the rest of the profile.
                dateObj = df.parse(userObject.getString(ConstantsUtil.LAST_VISITED_STRING));
            } catch (ParseException e) {
                if (MyApplicationUtil.isDebugMode())
                    e.printStackTrace();
            }
            // When parsing failed, dateObj is null and the last-seen view keeps its layout text.
            if (dateObj != null) {
                String lastSeenString = new SimpleDateFormat("MMM dd, hh:mm a", Locale.ENGLISH).format(dateObj);
                userLastSeen.setText(lastSeenString);
            }
            userRidesOffered.setText(userObject.getString(ConstantsUtil.RIDES_OFFERED_COUNT_STRING) + " rides");
            if (userObject.has(ConstantsUtil.BIODATA_STRING)) {
                userBiodata.setText(userObject.getString(ConstantsUtil.BIODATA_STRING));
            }
            // Age is worked out only from a non-blank date of birth in "dd/MM/yyyy", in whole
            // years: one less while this year's birthday is still to come.
            if (userObject.has(ConstantsUtil.DOB_STRING) && !userObject.getString(ConstantsUtil.DOB_STRING).trim().isEmpty()) {
                // This pattern uses the default locale, which is enough because it has only
                // numeric fields.
                DateFormat dfdob = new SimpleDateFormat("dd/MM/yyyy");
                // Stays 0 when parsing fails, which sends the code below to the branch that hides
                // the age.
                int age = 0;
                Date today = new Date();
                Date dateObjdob;

                try {
                    dateObjdob = dfdob.parse(userObject.getString(ConstantsUtil.DOB_STRING));
                    // Date.getYear counts from 1900 and getMonth from 0, but both sides use the
                    // same offset, so the differences are correct. For a year difference of 30
                    // with the birthday month still ahead this year, the result is 29.
                    age = today.getYear() - dateObjdob.getYear();
                    if (today.getMonth() < dateObjdob.getMonth() || (today.getMonth() == dateObjdob.getMonth() && today.getDate() < dateObjdob.getDate()))
                        age--;
                } catch (ParseException e) {
                    if (MyApplicationUtil.isDebugMode())
                        e.printStackTrace();
                    // The else branch below hides the age again, since age is still 0 here.
                    userAge.setVisibility(View.INVISIBLE);
                }
                // Age 0, which comes from a parse failure or a birth within the last year, hides
                // the age. Otherwise a trailing comma is added only when a nonzero
                // rating is shown too.
                if (age != 0 && userObject.getDouble(ConstantsUtil.RATING_STRING)==0) {
                    userAge.setText(age + " yr");
                } else if (age != 0 && userObject.getDouble(ConstantsUtil.RATING_STRING)!=0) {
                    userAge.setText(age + " yr,");
                } else {
                    userAge.setVisibility(View.INVISIBLE);
                }

            } else {
                // Without a date of birth, a zero rating removes the whole age-and-rating group. A
                // nonzero rating hides only the age, with INVISIBLE keeping its space next to the
                // rating.
                if(userObject.getDouble(ConstantsUtil.RATING_STRING)==0){
                    userGroupLayout.setVisibility(View.GONE);
                }
                else
                    userAge.setVisibility(View.INVISIBLE);
            }

            //set user's phone verification image
            if(userObject.has(ConstantsUtil.PHONE_STRING) && userObject.getInt(ConstantsUtil.PHONE_VERIFIED_STRING) == ConstantsUtil.VERIFIED)
                userMobileVerificationStatus.setImageDrawable(getResources().getDrawable(R.drawable.ok_filled_green));

            //set user's email id verification image
            if(userObject.getInt(ConstantsUtil.EMAIL_VERIFIED_STRING) == ConstantsUtil.VERIFIED) {
                userEmailVerificationStatus.setImageDrawable(getResources().getDrawable(R.drawable.ok_filled_green));
            }
            else {
                userEmailVerificationStatus.setImageDrawable(getResources().getDrawable(R.drawable.cross_red_filled));
            }

            // setPreferences has its own try block, so a missing preference key does not stop the
            // circle chips and document rows below.
            setPreferences();

            // Set Default Chip Tag View
            mTextChipDefault = (ChipView) findViewById(R.id.text_chip_default);
            // Layout and colour are set before any chip list is handed to the view.
            mTextChipDefault.setChipLayoutRes(R.layout.bg_circle_tag);
            mTextChipDefault.setChipBackgroundColorRes(R.color.light_blue_bright_500);

            // Setup Default Chip list
            mTagList1 = new ArrayList<>();
            // Circles arrive as a string holding a JSON array, so they are parsed a second time.
            // Each element must hold a circle object with an alternate name, a name and an id; a
            // missing one ends fillProfile.
            if(userObject.has(ConstantsUtil.USER_CIRCLES_STRING)) {
                //circles are present in the profile
                String userCirclesString = userObject.getString(ConstantsUtil.USER_CIRCLES_STRING);
                userCirclesArray = new JSONArray(userCirclesString);

                for (int i = 0; i < userCirclesArray.length(); i++) {
                    String alternateCircleName=userCirclesArray.getJSONObject(i).getJSONObject(ConstantsUtil.CIRCLE_STRING).getString(ConstantsUtil.ALTERNATE_NAME_STRING);
                    String circleName=userCirclesArray.getJSONObject(i).getJSONObject(ConstantsUtil.CIRCLE_STRING).getString(ConstantsUtil.NAME_STRING);
                    // A non-blank alternate name wins over the name. An alternate name of only
                    // spaces falls back to the plain name.
                    if(!alternateCircleName.trim().isEmpty())
                        circleName = alternateCircleName;
                    String circleId=userCirclesArray.getJSONObject(i).getJSONObject(ConstantsUtil.CIRCLE_STRING).getString(ConstantsUtil.ID_STRING);

                    mTagList1.add(new CircleTag(circleName,circleId));
                    // These three calls run once per circle. After the loop the chip view holds
                    // every tag, listens for taps, and the plain-text circles line is hidden.
                    userCircles.setVisibility(View.GONE);
                    mTextChipDefault.setChipList(mTagList1);
                    mTextChipDefault.setOnChipClickListener(this);
                }
                // An empty array gets the same message as a profile without the circles key.
                if(userCirclesArray.length()==0){
                    String userCirclesAppendedString = userFirstName + " is not a part of any circle";
                    userCircles.setText(userCirclesAppendedString);
                    mTextChipDefault.setVisibility(View.GONE);
                }
            }
            else{
                //no circles in the profile
                String userCirclesAppendedString = userFirstName + " is not a part of any circle";
                userCircles.setText(userCirclesAppendedString);
                mTextChipDefault.setVisibility(View.GONE);
            }

            // A missing or unverified flag collapses the row by setting its height to 0.
            // seperator2 goes with the identity-proof row and seperator1 with the driving-licence
            // row.
            if (!userObject.has(ConstantsUtil.IDENTITY_PROOF_VERIFIED_STRING) ||  userObject.getInt(ConstantsUtil.IDENTITY_PROOF_VERIFIED_STRING) != ConstantsUtil.VERIFIED) {
                identityProofLayout.getLayoutParams().height = 0;
                seperator2.getLayoutParams().height = 0;
            }
            if (!userObject.has(ConstantsUtil.DRIVING_LICENSE_VERIFIED_STRING) || userObject.getInt(ConstantsUtil.DRIVING_LICENSE_VERIFIED_STRING) != ConstantsUtil.VERIFIED) {
                drivingLicenceLayout.getLayoutParams().height = 0;
                seperator1.getLayoutParams().height = 0;
            }
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
        }
    }

    /**
     * Sets an icon and caption for each of five preferences. Only a value equal to STATUS_OK gives
     * the "ok" pair; any other integer gives the "not ok" pair. A missing key ends the method at
     * that point, so a missing music key leaves smoking, pets and food at their layout defaults.
     */
    private void setPreferences() {
        try {
            //set preferences according to constantsutil variables
            if (userObject.getInt(ConstantsUtil.CHAT_STRING) == ConstantsUtil.STATUS_OK) {
                chatPreference.setImageDrawable(getResources().getDrawable(R.drawable.chat_ok));
                chatPreferenceText.setText(ConstantsUtil.CHAT_OK);
            } else {
                chatPreference.setImageDrawable(getResources().getDrawable(R.drawable.chat_not_ok));
                chatPreferenceText.setText(ConstantsUtil.CHAT_NOT_OK);
            }

            if (userObject.getInt(ConstantsUtil.MUSIC_STRING) == ConstantsUtil.STATUS_OK) {
                musicPreference.setImageDrawable(getResources().getDrawable(R.drawable.music_ok));
                musicPreferenceText.setText(ConstantsUtil.MUSIC_OK);
            } else {
                musicPreference.setImageDrawable(getResources().getDrawable(R.drawable.music_not_ok));
                musicPreferenceText.setText(ConstantsUtil.MUSIC_NOT_OK);
            }

            if (userObject.getInt(ConstantsUtil.SMOKING_STRING) == ConstantsUtil.STATUS_OK) {
                smokingPreference.setImageDrawable(getResources().getDrawable(R.drawable.smoking_ok));
                smokingPreferenceText.setText(ConstantsUtil.SMOKING_OK);
            } else {
                smokingPreference.setImageDrawable(getResources().getDrawable(R.drawable.smoking_not_ok));
                smokingPreferenceText.setText(ConstantsUtil.SMOKING_NOT_OK);

            }

            if (userObject.getInt(ConstantsUtil.PETS_STRING) == ConstantsUtil.STATUS_OK) {
                petsPreference.setImageDrawable(getResources().getDrawable(R.drawable.pets_ok));
                petsPreferenceText.setText(ConstantsUtil.PETS_OK);
            } else {
                petsPreference.setImageDrawable(getResources().getDrawable(R.drawable.pets_not_ok));
                petsPreferenceText.setText(ConstantsUtil.PETS_NOT_OK);

            }


            if (userObject.getInt(ConstantsUtil.FOOD_STRING) == ConstantsUtil.STATUS_OK) {
                foodPreference.setImageDrawable(getResources().getDrawable(R.drawable.food_ok));
                foodPreferenceText.setText(ConstantsUtil.FOOD_OK);
            } else {
                foodPreference.setImageDrawable(getResources().getDrawable(R.drawable.food_not_ok));
                foodPreferenceText.setText(ConstantsUtil.FOOD_NOT_OK);

            }
        }
        catch(JSONException e){
            if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
        }
    }

    /**
     * Installs the layout's toolbar as the action bar with a back arrow. The arrow drawable is
     * tinted white with an SRC_ATOP colour filter before it is set as the up indicator.
     */
    private void initToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeButtonEnabled(true);

        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(getResources().getColor(R.color.fab_material_white), PorterDuff.Mode.SRC_ATOP);

        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        getSupportActionBar().setTitle("Profile");
    }

    /**
     * Only delegates to the default behaviour; the toolbar's up arrow is routed here from
     * onOptionsItemSelected.
     */
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the options menu has no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The toolbar's up arrow acts as back. action_settings is consumed with no effect, and any
        // other id is passed to the superclass.
        switch (id) {
            case R.id.action_settings:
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
     * Fetches the reviews for userId and hands them to displayUserReviews. userId must already be
     * set by fillProfile. The id is URL-encoded with the one-argument URLEncoder.encode, which
     * uses the platform default charset.
     */
    private void loadUserReviews() {
        String url = mainWebservice + userWebservice + "get-reviews/" + URLEncoder.encode(userId);
        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The response must be a JSON array. If it is not, the error is only
                            // logged in debug mode and the loading animation is left as it was.
                            userReviewArray = new JSONArray(response);
                            displayUserReviews();
                        } catch (JSONException e) {
                            if (MyApplicationUtil.isDebugMode())
                                e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure changes nothing on screen; the error is only logged in debug
                // mode.
                if (MyApplicationUtil.isDebugMode())
                    error.printStackTrace();
            }
        });

        // Adding request to request queue
        MyApplicationUtil.getInstance().addToRequestQueue(req);
    }

    /**
     * Replaces the loading animation with either the no-review text or the filled review list.
     * Each review object is handed to ReviewRowAdapter as its JSON string.
     */
    private void displayUserReviews() {
        try {
            if (userReviewArray.length() == 0) {
                loadingGif.setVisibility(View.GONE);
                userReviewList.setVisibility(View.GONE);
                tvNoReview.setVisibility(View.VISIBLE);
            } else {
                loadingGif.setVisibility(View.GONE);

                tvNoReview.setVisibility(View.GONE);
                userReviewList.setVisibility(View.VISIBLE);

                // For three reviews the header becomes "<first name>'s reviews (3)".
                reviewsHeader.setText(userFirstName+"'s reviews ("+userReviewArray.length()+")");

                final String[] values = new String[userReviewArray.length()];
                for (int i = 0; i < userReviewArray.length(); i++) {
                    // pass the json string
                    values[i] = userReviewArray.getJSONObject(i).toString();
                }
                // Tapping a reviewer starts a new instance of this activity with only a user id,
                // so that instance takes the fetch path in onCreate. Each tap adds another screen
                // to the back stack.
                ReviewRowAdapter adapter = new ReviewRowAdapter(getBaseContext(), values) {
                    @Override
                    public void viewProfile(int position, String userId) {
                        Intent userProfileActivityIntent = new Intent();
                        userProfileActivityIntent.setClass(UserPublicProfileActivity.this, UserPublicProfileActivity.class);
                        userProfileActivityIntent.putExtra(ConstantsUtil.USER_ID_STRING, userId);
                        UserPublicProfileActivity.this.startActivity(userProfileActivityIntent);
                    }
                };
                userReviewList.setAdapter(adapter);
                // The list sits inside a ScrollView, so it is given the full height of all its
                // rows rather than scrolling on its own.
                setListViewHeightBasedOnItems(userReviewList);
                userReviewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                                }

                });
            }

        } catch (JSONException e) {
            // Reading a review object failed, so all three review views are hidden and a dialog
            // explains the problem instead.
            loadingGif.setVisibility(View.GONE);
            userReviewList.setVisibility(View.GONE);
            tvNoReview.setVisibility(View.GONE);
            String contentText = "Error in loading your reviews. Please try later";
            SweetAlertDialogUtil.createInfoDialog(this, "Uh Oh!", contentText);
        }
    }

    /**
     * Sums the measured height of every row plus the dividers between them and sets that as the
     * list's height. For three rows of 100 px and a 2 px divider, the height is 300 + 2 × 2 = 304.
     * It returns false and changes nothing when the list has no adapter; in this class it is only
     * called with at least one row.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                // A measure spec of 0 means UNSPECIFIED with size 0, so each row reports the
                // height it wants without a width limit.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }
    }

    /**
     * Fetches the profile JSON for userId and, on success, follows the same order as the
     * intent-JSON path: show the content, fillProfile, then loadUserReviews.
     */
    private void loadProfile() {
        loadView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        String url=mainWebservice+userWebservice+"get-public-profile/"+userId;

        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            userObject = new JSONObject(response);
                            //hide loading screen, fill profile, display contents
                            loadView.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                            fillProfile();
                            loadUserReviews();
                        }
                        catch (JSONException e){
                            // On a parse failure the loading view stays visible and the content
                            // stays hidden behind the error dialog.
                            CommonFunctionsUtil.displayContactCustomerCareError(UserPublicProfileActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (MyApplicationUtil.isDebugMode())
                    error.printStackTrace();
                // The loader is hidden but the scroll view stays hidden too, leaving only the
                // toast message on an empty screen.
                loadView.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(), "Error contacting our servers. Please check internet connection.", Toast.LENGTH_LONG).show();
            }
        });

        // Adding request to request queue
        MyApplicationUtil.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onChipClick(Chip chip) {
        Intent intent = new Intent(getBaseContext(), CircleDetailsActivity.class);
        CircleTag circle=(CircleTag)chip;
        intent.putExtra("circleName",circle.getText());
        intent.putExtra("circleId",circle.getCircleId());
        startActivity(intent);
    }
}
