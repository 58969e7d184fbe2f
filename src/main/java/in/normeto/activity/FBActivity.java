/*
 * Runs Facebook sign-in and registers the signed-in user with the app's backend. The login
 * button's callback is reached through onActivityResult and starts RequestData. RequestData fires
 * two Graph requests, for friends and for the profile, which fill the instance fields and static
 * lists, and a shared counter makes whichever finishes second call gotInfo. gotInfo stores a few
 * names in shared preferences and posts the collected details with Volley. saveUserDetails stores
 * the reply, then either asks for a missing email or opens the next screens and finishes, while
 * callFacebookLogout clears local Facebook images and chat data and signs out of the SDK.
 */
package in.normeto.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import in.normeto.R;
import in.normeto.helper.DataSourceHelper;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.SweetAlertDialogUtil;
import in.normeto.util.UserImageStorageUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds login state across asynchronous callbacks: the Graph callbacks write the profile fields,
 * gotInfo reads them, and each outcome toggles the views between the login button and the wait
 * text.
 */
public class FBActivity extends FragmentActivity {

	private Handler mHandler;
	private static final int NAVDRAWER_LAUNCH_DELAY = 250;

	/**
	 * Profile values start empty and are overwritten only when the profile reply has the matching
	 * key, so gotInfo sends an empty string for anything Facebook did not return.
	 */
	String fbId = "";
    String firstName = "";
    String lastName = "";
    String gender = "";
    String email = "";
    String dob = "";
    String hometown = "";
    String location = "";
    /**
     * Holds the friends summary total_count as text and is sent as fbFriends; it stays empty if
     * the friends reply fails to parse.
     */
    String friend_count= "";
    /** Graph requests of a login still to answer. */
    int pendingRequests;
    String about = "";
    
	/**
	 * These lists are static, so every instance of this activity shares them. The profile callback
	 * clears institution, type, position and workplace before refilling them, and gotInfo sends
	 * workplace, type and institution in their list text form.
	 */
	public static ArrayList<String> institution = new ArrayList<String>();
	public static ArrayList<String> type = new ArrayList<String>();
	public static ArrayList<String> friends_list = new ArrayList<String>();
	public static ArrayList<String> position = new ArrayList<String>();
	public static ArrayList<String> workplace = new ArrayList<String>();
	/**
	 * Defaults to true in onCreate. When true, a finished login or a back press opens
	 * NavMainActivity; when false, the activity only finishes and returns to whatever started it.
	 */
	boolean hasNavBar;
	private TextView tvWait;

    TextView toolbarTitle, loginText, continueText, fbText;
    LoginButton loginBtn;
    CallbackManager callbackManager;
    String mainWebservice, userWebservice;
    /**
     * Holds the request body built by gotInfo, and is later replaced in the email dialog by the
     * stored user object with the entered email added; saveUserDetails uses its own local of the
     * same name instead.
     */
    private JSONObject userDetails;
    Bundle fbBundle;
    int age;
    /**
     * Chooses the plain finish path in onBackPressed when true, and is set back to false there.
     */
    boolean button_clicked;
	/**
	 * Initialises the SDK before super.onCreate and setContentView, because the layout inflates a
	 * LoginButton that needs the SDK ready. Then reads the launch extras and wires the login
	 * callback.
	 */
	public void onCreate(Bundle savedInstanceState) {
		FacebookSdk.sdkInitialize(getApplicationContext());
		super.onCreate(savedInstanceState);
        // Created once per activity; the same manager is passed to registerCallback and fed in
        // onActivityResult, which is how the login result reaches its callback.
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_facebook);
        overridePendingTransition(0,0);

        loginText = (TextView) findViewById(R.id.login_text);
        continueText = (TextView) findViewById(R.id.continue_text);
        fbText = (TextView) findViewById(R.id.fb_text);
        final String preText = "\nIf you aren't a member yet and you log in with Facebook, we'll register you as a new user. \n\nBy clicking on 'Login with " +
                "Facebook' you certify that you have read and accept our ";

        // Hands the lead-in text and fbText to the shared helper that builds the terms notice.
        CommonFunctionsUtil.termsAndConditionsTextView(FBActivity.this, preText, fbText);

		// These two resource strings are joined with the endpoint name in gotInfo to build the
		// registration URL.
		mainWebservice = getResources().getString(R.string.main_webservice);
        userWebservice = getResources().getString(R.string.user_webservice);

        mHandler=new Handler();
		hasNavBar = true;
        button_clicked = false;

        Intent fbBundleIntent =  getIntent();
        // Without a hasNavBar extra, the default of true stays.
        if (fbBundleIntent.hasExtra("hasNavBar")) {

            fbBundle = fbBundleIntent.getExtras();
            hasNavBar = fbBundle.getBoolean("hasNavBar");

        }
        // A source of exactly login shows the login wording and any other source shows the
        // continue wording; with no source extra, the layout's own visibility is kept.
        if (fbBundleIntent.hasExtra("source")) {
            fbBundle = fbBundleIntent.getExtras();
            if (fbBundle.getString("source").equals("login")){
                loginText.setVisibility(View.VISIBLE);
                continueText.setVisibility(View.INVISIBLE);
            }
            else {
                loginText.setVisibility(View.INVISIBLE);
                continueText.setVisibility(View.VISIBLE);
            }

        }
        tvWait = (TextView)findViewById(R.id.tvWait);

        loginBtn = (LoginButton) findViewById(R.id.fb_login_button);

        initToolbar();

        CommonFunctionsUtil.setStatusBarColor(FBActivity.this, ConstantsUtil.STATUS_BAR_COLOR_LOGIN_THEME);

        // Login With Permissions
        loginBtn.setReadPermissions("public_profile email user_friends user_birthday user_education_history user_hometown user_work_history user_location user_about_me");

        // onSuccess starts the Graph requests only when the SDK now holds a current token; with
        // none, no request starts.
        loginBtn.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                if(AccessToken.getCurrentAccessToken() != null){
                    RequestData();
                }

            }

            @Override
            public void onCancel() {
                // A cancelled login returns to the login button, as an error does.
                SweetAlertDialogUtil.dismissProcessingDialog();
                loginBtn.setVisibility(View.VISIBLE);
                tvWait.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(FacebookException e) {
                // Errors are logged and then handled like a cancel: the processing dialog closes
                // and the login button returns.
                Log.d("tag", "error" +e);

                SweetAlertDialogUtil.dismissProcessingDialog();
                loginBtn.setVisibility(View.VISIBLE);
                tvWait.setVisibility(View.INVISIBLE);
            }
        });


	}

    /**
     * Sets the counter before starting either request, because each callback decrements it and the
     * one that brings it to zero calls gotInfo. For example, friends finishing first leaves 1, and
     * the profile reply then brings it to 0.
     */
    private void RequestData()
    {
        // Both Graph requests answer before gotInfo registers the user, in whichever order.
        pendingRequests = 2;

        // Asks for the user's friends; summary.total_count becomes friend_count and each entry's
        // name is appended to friends_list.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends",
                null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                try {
                    // A null response body becomes the text null here, which fails to parse as an
                    // object, so the catch runs and only the counter moves on.
                    JSONObject resp = new JSONObject("" + response.getJSONObject());
                    JSONArray data = resp.getJSONArray("data");

                    JSONObject summary = resp.getJSONObject("summary");
                    friend_count = summary.getString("total_count");

                    Log.d("FACEBOOKSDK", friend_count);

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject friends = data.getJSONObject(i);
                        friends_list.add(friends.getString("name"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The decrement sits after the try and catch, so a parse failure still counts this
                // request as answered.
                if (--pendingRequests == 0) {
                    gotInfo();
                }
            }
        }).executeAsync();

        // The profile callback fills fields only from keys present in the reply. The early return
        // when there is no profile skips the decrement, so gotInfo is never reached for that
        // login.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                        // A failed request gives no profile, and the login button comes back.
                        if (jsonObject == null) {
                            SweetAlertDialogUtil.dismissProcessingDialog();
                            loginBtn.setVisibility(View.VISIBLE);
                            tvWait.setVisibility(View.INVISIBLE);
                            return;
                        }
                        // The static lists are emptied first so that a second login in the same
                        // process does not append to the previous one's entries.
                        position.clear();
                        workplace.clear();
                        type.clear();
                        institution.clear();
                        try {

                            // id is read with getString, so a reply without it throws at once and
                            // none of the later fields are read; the counter still moves on and
                            // gotInfo sends whatever the fields already held.
                            fbId = jsonObject.getString("id");


                            if (jsonObject.has("birthday"))
                            {
                                dob = jsonObject.getString("birthday");
                            }
                            if (jsonObject.has("first_name"))
                            {
                                firstName = jsonObject.getString("first_name");
                            }
                            if (jsonObject.has("last_name"))
                            {
                                lastName = jsonObject.getString("last_name");
                            }
                            if (jsonObject.has("email"))
                            {
                                email = jsonObject.getString("email");
                            }
                            if (jsonObject.has("gender"))
                            {
                                gender = jsonObject.getString("gender");
                            }
                            // work arrives as an array, and each entry's position and employer are
                            // objects that are fetched as text and parsed again. For example, an
                            // entry with an employer named Shop and no position adds an empty
                            // string to position and Shop to workplace, so both lists keep the
                            // same length.
                            if (jsonObject.has("work"))
                            {
                                JSONArray work = new JSONArray(
                                        jsonObject.getString("work"));
                                for (int i = 0; i < work.length(); i++) {
                                    JSONObject working = work.getJSONObject(i);

                                    // A missing position or employer is kept as an empty name.
                                    JSONObject json_position = new JSONObject(
                                            working.optString("position", "{}"));
                                    position.add(json_position.optString("name"));

                                    JSONObject json_company = new JSONObject(
                                            working.optString("employer", "{}"));
                                    workplace.add(json_company.optString("name"));

                                }
                            }
                            // hometown and location read their name with getString, so an object
                            // without a name throws and skips every field read after it, such as
                            // education and bio.
                            if (jsonObject.has("hometown"))
                            {
                                JSONObject json_hometown = new JSONObject(
                                        jsonObject.getString("hometown"));
                                hometown = json_hometown.getString("name");
                            }
                            if (jsonObject.has("education"))
                            {
                                JSONArray educ = new JSONArray(
                                        jsonObject.getString("education"));

                                // Adds one type and one school name per entry in the same order,
                                // so index i in type and in institution belongs to the same
                                // education entry.
                                for (int i = 0; i < educ.length(); i++) {
                                    JSONObject edu = educ.getJSONObject(i);
                                    type.add(edu.optString("type"));
                                    JSONObject school = new JSONObject(
                                            edu.optString("school", "{}"));
                                    institution.add(school.optString("name"));
                                }

                            }
                            if (jsonObject.has("location"))
                            {
                                JSONObject main_location = new JSONObject(
                                        jsonObject.getString("location"));
                                location = main_location.getString("name");
                            }
                            if (jsonObject.has("bio"))
                            {
                                about = jsonObject.getString("bio");
                            }



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Uses the same shared counter as the friends callback; whichever callback
                        // reaches zero calls gotInfo.
                        if (--pendingRequests == 0) {
                            gotInfo();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Graph returns only the fields listed here; the callback reads id, names, email,
        // birthday, gender, work, hometown, education, location and bio from them.
        parameters.putString("fields", "id,name,email,age_range,birthday,first_name,last_name,location,work,hometown,education,gender,bio");
        request.setParameters(parameters);
        request.executeAsync();

    }

    /**
     * Runs once both Graph callbacks have answered. Only the id, the names and the about text are
     * written to preferences here; everything else travels in the request body.
     */
    public void gotInfo() {

        userDetails =  new JSONObject();

        SharedPreferences settings = getSharedPreferences("userDetails", MODE_PRIVATE);
        SharedPreferences.Editor loginPrefsEditor = settings.edit();

        loginPrefsEditor.putString("fbId", fbId);
        loginPrefsEditor.putString("firstName", firstName);
        loginPrefsEditor.putString("lastName", lastName);
        loginPrefsEditor.putString("about", about);
        // commit writes synchronously, so these values are stored before the registration request
        // starts.
        loginPrefsEditor.commit();

        try {

            userDetails.put("fbId", fbId);
            userDetails.put("firstName", firstName);
            userDetails.put("lastName", lastName);
            userDetails.put("gender", gender);
            userDetails.put("email", email);
            userDetails.put("dob", dob);
            userDetails.put("location", location);
            userDetails.put("hometown", hometown);
            // Lists are sent in their text form. For example, type [High School, College] and
            // institution [A, B] give education as [High School, College] [A, B].
            userDetails.put("workplace", workplace.toString());
            userDetails.put("education", type.toString() + " " + institution.toString());
            userDetails.put("fbFriends", friend_count);


        } catch (JSONException e) {
            e.printStackTrace();

        }

        String url = mainWebservice + userWebservice + "add-user-new";
        // Volley's JsonObjectRequest sends a POST when given a non-null body, as here. A success
        // reply goes to saveUserDetails as text, and a failure restores the login button and shows
        // a toast.
        JsonObjectRequest req = new JsonObjectRequest(url, userDetails,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        saveUserDetails(response.toString());

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                SweetAlertDialogUtil.dismissProcessingDialog();
                loginBtn.setVisibility(View.VISIBLE);
                tvWait.setVisibility(View.INVISIBLE);
                Toast.makeText(
                        getBaseContext(),
                        "Error contacting our servers. Please check internet connection.", Toast.LENGTH_LONG)
                        .show();

                if (MyApplicationUtil.isDebugMode())
                    error.printStackTrace();
            }
        });
        // The request is added to the shared queue from MyApplicationUtil, and the listeners run
        // when the reply arrives.
        MyApplicationUtil.getInstance().addToRequestQueue(req);

    }

	public static int getAge(String dateOfBirth) {

		Calendar today = Calendar.getInstance();

		Calendar birthDate = Calendar.getInstance();

		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

		Date convertedDate = new Date();

		try {
			convertedDate = formatter.parse(dateOfBirth);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		birthDate.setTime(convertedDate);

		if (birthDate.after(today)) {
			throw new IllegalArgumentException("Can't be born in the future");
		}

		int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);

		// if birthday is after today having same month or
		// birth month is after today.
		if ((birthDate.get(Calendar.DAY_OF_YEAR) - today
				.get(Calendar.DAY_OF_YEAR) > 3)
				|| (birthDate.get(Calendar.MONTH) > today.get(Calendar.MONTH))) {
			age--;

			// if birthdate day is after today.
		} else if ((birthDate.get(Calendar.MONTH) == today.get(Calendar.MONTH))
				&& (birthDate.get(Calendar.DAY_OF_MONTH) > today
						.get(Calendar.DAY_OF_MONTH))) {
			age--;

		}

		return age;
	}

    /**
     * Registers this activity for the connectivity popup each time it comes to the front, before
     * the superclass runs its resume.
     */
    @Override
    protected void onResume() {

        // Set statusBarMessage activity for showing the internet connectivity popup
        NetworkAvailableUtil.setDialogActivity(this);
        // Handle internet connectivity.
        NetworkAvailableUtil.handleNetworkStatus(this);

        super.onResume();
    }

    /* Init the toolbar for the page */
    private void initToolbar() {
        toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);

        // The cross button routes through onBackPressed, so it follows the same hasNavBar rules as
        // the system back key.
        ImageButton crossButton = (ImageButton) findViewById(R.id.cross_button);
        crossButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        toolbarTitle.setText("Login");

    }

	/**
	 * Reacts only to the login button id: it opens the processing dialog and swaps the button and
	 * headings for the wait text, which the cancel, error and failure paths later reverse.
	 */
	public void chkClick(View v) {

		switch (v.getId()) {

            case R.id.fb_login_button:

                String titleText = "Logging in...";

                SweetAlertDialogUtil.createProcessingDialog(this, titleText);
                loginBtn.setVisibility(View.INVISIBLE);
                loginText.setVisibility(View.INVISIBLE);
                continueText.setVisibility(View.INVISIBLE);
                tvWait.setVisibility(View.VISIBLE);
                break;

		}

	}

    /**
     * Every path dismisses the processing dialog first, so it is not left over the next screen.
     * Only the case with button_clicked false and hasNavBar true opens NavMainActivity; all other
     * cases just finish.
     */
    @Override
    public void onBackPressed() {

        if(!button_clicked) {

            if(hasNavBar) {
                SweetAlertDialogUtil.dismissProcessingDialog();
                Intent intent = new Intent();
                intent.setClass(FBActivity.this, NavMainActivity.class);
                startActivity(intent);
                finish();
            }
            else {
                SweetAlertDialogUtil.dismissProcessingDialog();
                button_clicked = false;
                finish();
            }
        }
        else{
            SweetAlertDialogUtil.dismissProcessingDialog();
            button_clicked = false;
            finish();
        }
    }

    /**
     * Set and save user details in shared preference
     *
     * @param result the result got from backend
     */
    private void saveUserDetails(String result) {
        // A reply missing id or phoneVerified throws before commit, so nothing from it is stored,
        // and the catch shows an error and logs out of Facebook.
        try {
            JSONObject userDetails = new JSONObject(result);

            SharedPreferences settings = getSharedPreferences("userDetails", MODE_PRIVATE);
            SharedPreferences.Editor loginPrefsEditor = settings.edit();

            // The numeric id is stored as text under userId, and the whole reply is kept under
            // userBO, which the email dialog later reads back.
            loginPrefsEditor.putString("userId", String.valueOf(userDetails.getLong("id")));
            loginPrefsEditor.putString("userBO", userDetails.toString());
            loginPrefsEditor.putInt("phoneVerified", userDetails.getInt("phoneVerified"));
            loginPrefsEditor.commit();
            // A missing or blank email sends the user to the email dialog and leaves the
            // processing dialog open; it closes once a valid address is submitted.
            if (!userDetails.has(ConstantsUtil.EMAIL_STRING) || (userDetails.has(ConstantsUtil.EMAIL_STRING)
                    && userDetails.getString(ConstantsUtil.EMAIL_STRING).trim().isEmpty())) {
                showEmailInputDialog();
            }
            else {
                // Dismiss the processing dialog box.
                SweetAlertDialogUtil.dismissProcessingDialog();
                //Start main activity
                if (hasNavBar) {
                    Intent intent = new Intent();
                    intent.setClass(FBActivity.this, NavMainActivity.class);
                    startActivity(intent);
                }
                Toast.makeText(getBaseContext(), "Logged in Successfully.", Toast.LENGTH_LONG).show();

                //Register Device with GCM
                GCMRegistrationActivity.registerGCM(true);

                // When the phone is not verified, the verification screen is started on top, with
                // this class's name as the source extra, before this activity finishes.
                if(userDetails.getInt(ConstantsUtil.PHONE_VERIFIED_STRING)==ConstantsUtil.STATUS_NOT_OK) {
                    //Start mobile verification activity.
                    Intent verificationIntent = new Intent(FBActivity.this, CognalysMobileVerificationActivity.class);
                    verificationIntent.putExtra(ConstantsUtil.SOURCE_STRING, "FBActivity");
                    startActivity(verificationIntent);
                }
                finish();

            }

        } catch (JSONException e) {

            String contentText = "Error while logging in. Please try again after sometime.";
            SweetAlertDialogUtil.dismissProcessingDialog();
            SweetAlertDialogUtil.createInfoDialog(FBActivity.this, "Oops...", contentText);
            // Logging out also clears local Facebook images and chat data, so the next attempt
            // starts from a signed-out SDK.
            callFacebookLogout(getApplicationContext());

        }

    }

    /**
     * Showing the email input dialog if email is not present
     */
    protected void showEmailInputDialog() {
        // Get the layout inflater
        LayoutInflater linf = LayoutInflater.from(FBActivity.this);
        // Inflated with a null parent because the dialog supplies its own container.
        final View promptView = linf.inflate(R.layout.dialog_email, null);

        // Create the alert dialog builder
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FBActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        alertDialogBuilder.setView(promptView);
        final EditText notifyEmail = (EditText) promptView.findViewById(R.id.notifyEmail);
        final TextView notifyText = (TextView) promptView.findViewById(R.id.notifyText);

        // Set the email address from gmail id
        notifyEmail.setText(CommonFunctionsUtil.getGmailId());

        // The prompt wording depends on whether the prefilled value is blank after trimming.
        if (notifyEmail.getText().toString().trim().isEmpty()) {
            notifyText.setText("Please enter your email address to complete the registration.");
        } else {
            notifyText.setText("Please confirm your email address to complete the registration.");
        }
        // set dialog message
        alertDialogBuilder.setCancelable(false).setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // create alert dialog
        final AlertDialog alert = alertDialogBuilder.create();

        //show it
        alert.show();

        // Override the submit button so that the dialog stays open when an invalid email is typed
        Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        // An address that fails validateEmail does nothing, so the dialog stays open for another
        // try; setCancelable(false) means it cannot be dismissed any other way.
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String notifyEmailString = notifyEmail.getText().toString();
                if (CommonFunctionsUtil.validateEmail(notifyEmailString)) // Checking the validation of email
                {
                    SharedPreferences settings = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
                    String userBOString = settings.getString(ConstantsUtil.USER_BO_STRING, "");
                    String userId = "";

                    // Reads the stored user object back, adds the email and takes its id; if
                    // parsing fails, userId stays empty and is passed to updateEmail that way.
                    try {
                        //Updating the JSON with entered email
                        userDetails = new JSONObject(userBOString);
                        userDetails.put(ConstantsUtil.EMAIL_STRING, notifyEmailString);
                        userId = String.valueOf(userDetails.getLong(ConstantsUtil.ID_STRING));
                    } catch (JSONException e) {
                        if (MyApplicationUtil.isDebugMode())
                            e.printStackTrace();
                    }

                    SharedPreferences.Editor loginPrefsEditor = settings.edit();
                    // The updated object replaces the stored userBO, so later reads see the new
                    // email.
                    loginPrefsEditor.putString(ConstantsUtil.USER_BO_STRING, userDetails.toString());
                    loginPrefsEditor.commit();

                    alert.dismiss();

                    //Add new email address
                    CommonFunctionsUtil.updateEmail(FBActivity.this, userId, notifyEmailString);

                    // Dismiss the processing dialog box.
                    SweetAlertDialogUtil.dismissProcessingDialog();

                    //Start main activity
                    if (hasNavBar) {
                        Intent intent = new Intent();
                        intent.setClass(FBActivity.this, NavMainActivity.class);
                        startActivity(intent);
                    }
                    Toast.makeText(getBaseContext(), "Logged in Successfully.", Toast.LENGTH_LONG).show();

                    //Register Device with GCM
                    GCMRegistrationActivity.registerGCM(true);

                    try {
                        if (userDetails.getInt(ConstantsUtil.PHONE_VERIFIED_STRING)==ConstantsUtil.STATUS_NOT_OK) {
                            //Start mobile verification activity.
                            Intent verificationIntent = new Intent(FBActivity.this, CognalysMobileVerificationActivity.class);
                            verificationIntent.putExtra(ConstantsUtil.SOURCE_STRING, "FBActivity");
                            startActivity(verificationIntent);
                        }
                    } catch (JSONException e) {
                        if (MyApplicationUtil.isDebugMode())
                            e.printStackTrace();
                        // A missing phoneVerified shows this toast, but the activity still
                        // finishes below.
                        Toast.makeText(getBaseContext(), "Error logging in. Please try after sometime", Toast.LENGTH_SHORT).show();
                    }

                    finish();
                }
            }
        });

    }

    /**
     * Deletes the stored Facebook images and chat data and logs out of the Facebook SDK.
     *
     * @param context the context from which this method is being called.
     */
    public static void callFacebookLogout(Context context) {
        // Static and needing only a context, so other screens can call it. Images and chat rows
        // are removed even when no token is present; only the SDK logout depends on one.
        UserImageStorageUtil.deleteFbImagesOnLogout();
        DataSourceHelper dao = new DataSourceHelper(context);
        // The helper is opened before the deletes and closed after them, in that order.
        dao.open();
        dao.deleteMessages();
        dao.deleteThreads();
        dao.close();
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Must forward to callbackManager; without it the LoginButton's onSuccess, onCancel and
     * onError never run.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

}
