/*
 * Shows one carpool ride and lets the user book seats, cancel a booking, chat with the driver or
 * share the ride. The ride JSON either arrives as an intent extra or is fetched by ride id, and
 * then assignValuesFromJson parses it into rideObject, picks the rider's segment (startIndex to
 * endIndex in stopovers) and fills the route, time, seats, price and remarks before calling
 * fillProfile, setCirclesData and initializeMap. Those fields are then read by the booking, chat,
 * share and cancel handlers, so none of them has complete data until that parse has run. The map
 * route is fetched by DownloadTask and drawn by ParserTask, which also applies the camera update
 * that initializeMap prepared. The book and contact actions first check the stored sign-in ids and
 * the mobile-verification flag, and open the sign-in or verification screen when either is
 * missing.
 */
package in.normeto.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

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
import com.plumillonforge.android.chipview.Chip;
import com.plumillonforge.android.chipview.ChipView;
import com.plumillonforge.android.chipview.OnChipClickListener;
import com.software.shell.viewmover.configuration.MovingParams;
import com.software.shell.viewmover.movers.ViewMover;
import com.software.shell.viewmover.movers.ViewMoverFactory;

import in.normeto.R;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CircleTag;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.DirectionsJSONParserUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.SweetAlertDialogUtil;
import in.normeto.util.UserImageStorageUtil;
import in.normeto.view.InteractiveScrollView;
import in.normeto.view.LoadingView;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class RideDetailsActivity extends ActionBarActivity implements OnChipClickListener {
	private static String TAG = "RideDetailsActivity";
	Bundle rideDetailsBundle;
	TextView userRidesOffered,userLastSeen,userAge,ridersComment;
	TextView userGender;
	TextView seatsAvailable;
	/**
	 * Parsed from the ride's available-seat count; it decides whether booking is offered and how
	 * many seat choices the bottom sheet shows.
	 */
	int seatsAvailableValue;
	TextView tvRidePrice, userFbFriends;
	private BottomSheet sheet;
	/**
	 * Ordered stops of the whole ride: index 0 feeds the first city label and the last index the
	 * final one. Each entry carries a city, address, duration, price, latitude and longitude.
	 */
	JSONArray stopovers;
	JSONObject rideObject, userObject;
	String rideDetails;
	boolean isMe,hasFbId;
	RelativeLayout circlesLayout,bookButtonLayout,userGroupLayout;
	ImageView userImage,fbImage,chatPreference,musicPreference,smokingPreference,petsPreference,foodPreference,ratingImage,userMobileVerificationStatus,userEmailVerificationStatus;
	ImageView mobileNumberVerificationIcon;
	TextView userRating;
	TextView tvPreferences, tvCircleHeader, tvEstimatedTime, toolbarRideDetails;
	TextView chatPreferenceText, userCircles,musicPreferenceText,smokingPreferenceText,petsPreferenceText,foodPreferenceText;
	TextView slideHandleButton,toolbarCancelRide;
	LinearLayout mainInfo;
	/**
	 * startIndex and endIndex are the rider's boarding and alighting positions in stopovers, and
	 * seatsBooked is the count picked in the seat sheet.
	 */
	int startIndex, endIndex, seatsBooked;
	/**
	 * A value of 0 shows the ride as cancelled, and 1 with a past journey date shows it as
	 * completed.
	 */
	int rideStatus;
	/**
	 * Sign of a day-only date comparison: negative for a past ride, 0 for today, positive for a
	 * future one.
	 */
	int journeyDateStatus;
	float dpHeight, dpWidth;
	ArrayList<LatLng> markerPoints;
	GoogleMap map;
	/**
	 * A flexibility or detour text starting with this prefix is shown as given; any other text
	 * gets a sentence put in front of it.
	 */
	static final String STARTING_TEXT = "I";
	TextView luggage,flexibility,detour;
	TextView city1,city2,city3,city4;
	TextView desc2,desc3;
	TextView journeyDate,journeyTime;
	LoadingView loadView;
	String url,mainWebservice,rideWebservice;
	/**
	 * Index 0 holds the estimated date and index 1 the estimated time at the boarding stop; the
	 * labels and the share message both read them.
	 */
	String[] estimatedDateTime;
	InteractiveScrollView scrollView;
	Intent rideDetailsBundleIntent,userProfileActivityIntent;
	String userId;
	String originalDate;
	String seats;
	String sourceActivity = "DEFAULT";
	String startCity,startAddress,endCity,endAddress,fromLocation,toLocation;
	/**
	 * Camera update built in initializeMap to fit all markers, and applied only once the route has
	 * been drawn.
	 */
	CameraUpdate cu = null;
	String rideId, receiverUserId, userNameString;
	String userDetails;
	String fbId;
	/**
	 * Running sum of the segment's leg prices. It is added to rather than assigned, so it has to
	 * start at zero for each ride.
	 */
	double ridePriceValue;
	ImageView toolbarContactUser,toolbarShareRide;
	SharedPreferences preferences;
	String seatsString = "seats";
	/**
	 * isApproved and bookingId are only filled when the screen is opened from the booked-rides
	 * list. They choose which cancel endpoint is called and which booking it cancels.
	 */
	int isApproved;
	String bookingId;
	
	/**
	 * Slides the book button sideways when the scroll view reaches or leaves its bottom.
	 */
	protected ViewMover mover;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Every piece of per-ride state is reset before the layout is built, because
		// ridePriceValue is accumulated and the segment indices have defaults that later code
		// relies on.
		ridePriceValue = 0.00;
		super.onCreate(savedInstanceState);
		sourceActivity = "DEFAULT";
		ridePriceValue = 0;
		startIndex = 0;
		endIndex = 1;
		seatsString = "seats";
		seatsBooked = 0;
		rideStatus = 1;
		journeyDateStatus = 0;
		isApproved = 0;
		bookingId = "-1";
		userDetails = "";
		setContentView(R.layout.activity_ride_details);
		CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);
		rideDetailsBundleIntent = getIntent();
		rideDetailsBundle = rideDetailsBundleIntent.getExtras();
		sourceActivity = rideDetailsBundle.getString("sourceActivity");
		mainWebservice = getResources().getString(R.string.main_webservice);
		rideWebservice = getResources().getString(R.string.ride_webservice);
		preferences  = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
		// Null when nobody is signed in, and then no ride compares as the user's own.
		userId = preferences.getString(ConstantsUtil.USER_ID_STRING, null);
		// The toolbar views have to be bound here, before assignValuesFromJson runs, because that
		// method hides toolbar actions.
		initToolbar();
		hasFbId = (preferences.contains(ConstantsUtil.FB_ID_STRING) && preferences.contains(ConstantsUtil.USER_ID_STRING));

		circlesLayout = (RelativeLayout) findViewById(R.id.circlesLayout);
		userImage = (ImageView) findViewById(R.id.userImage);
		userAge = (TextView) findViewById(R.id.userAge);
		userFbFriends = (TextView) findViewById(R.id.userFbFriends);
		userLastSeen = (TextView) findViewById(R.id.userLastSeen);
		userRidesOffered = (TextView) findViewById(R.id.userRidesOffered);
		ratingImage = (ImageView) findViewById(R.id.ratingImage);
		userRating = (TextView) findViewById(R.id.userRating);
		userMobileVerificationStatus = (ImageView) findViewById(R.id.userMobileVerificationStatus);
		userEmailVerificationStatus = (ImageView) findViewById(R.id.userEmailVerificationStatus);
		fbImage = (ImageView) findViewById(R.id.fbImage);
		tvPreferences = (TextView) findViewById(R.id.tvPreferences);
		tvCircleHeader = (TextView) findViewById(R.id.circlesHeader);
		userGroupLayout = (RelativeLayout) findViewById(R.id.userGroupLayout);
		mainInfo = (LinearLayout) findViewById(R.id.mainInfo);
		userCircles = (TextView) findViewById(R.id.userCircles);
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
		slideHandleButton = (TextView) findViewById(R.id.slideHandleButton);
		journeyDate = (TextView) findViewById(R.id.journeyDate);
		journeyTime = (TextView) findViewById(R.id.journeyTime);
		seatsAvailable = (TextView) findViewById(R.id.seatsAvailable);
		tvRidePrice = (TextView) findViewById(R.id.ridePrice);
		tvEstimatedTime = (TextView) findViewById(R.id.tvEstimatedTime);
		ridersComment = (TextView) findViewById(R.id.ridersComment);
		luggage = (TextView) findViewById(R.id.luggage);
		flexibility = (TextView) findViewById(R.id.flexibility);
		detour = (TextView) findViewById(R.id.detour);
		city1 = (TextView) findViewById(R.id.city1);
		city2 = (TextView) findViewById(R.id.city2);
		desc2 = (TextView) findViewById(R.id.desc2);
		city3 = (TextView) findViewById(R.id.city3);
		desc3 = (TextView) findViewById(R.id.desc3);
		city4 = (TextView) findViewById(R.id.city4);
		loadView = (LoadingView) findViewById(R.id.loadView);
		scrollView = (InteractiveScrollView) findViewById(R.id.scrollView);
		bookButtonLayout = (RelativeLayout) findViewById(R.id.bookButtonLayout);

		mover = ViewMoverFactory.createInstance(bookButtonLayout);
		
		// Two paths lead to the same parse: JSON passed in the intent is shown at once, otherwise
		// a loading view stays up while the ride is fetched by id.
		if(rideDetailsBundleIntent.hasExtra(ConstantsUtil.RIDE_DETAILS_STRING)){
			rideDetails = rideDetailsBundle.getString(ConstantsUtil.RIDE_DETAILS_STRING);
			loadView.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
			bookButtonLayout.setVisibility(View.VISIBLE);
			assignValuesFromJson();
		}else{
			loadView.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
			bookButtonLayout.setVisibility(View.GONE);
			rideId = rideDetailsBundle.getString(ConstantsUtil.RIDE_ID_STRING);
			// The counts arrive as strings and are parsed with Integer.parseInt, so a non-numeric
			// extra throws here. Without them the defaults 0 and 1 select the first leg.
			if(rideDetailsBundleIntent.hasExtra("fromCount"))
				startIndex = Integer.parseInt(rideDetailsBundle.getString("fromCount"));
			if(rideDetailsBundleIntent.hasExtra("toCount"))
				endIndex = Integer.parseInt(rideDetailsBundle.getString("toCount"));
			url = mainWebservice + rideWebservice + "get-ride/" + rideId;
			StringRequest req = new StringRequest(Request.Method.GET,url,
					new Response.Listener<String>() {
					    @Override
						public void onResponse(String response) {
							try {
								
								// The segment counts are written into the fetched JSON so that
								// assignValuesFromJson reads them exactly as it does on the extra
								// path. With no count extras this gives startIndex 0 and endIndex
								// 1.
								rideObject = new JSONObject(response);
								rideObject.put(ConstantsUtil.FROM_COUNT_STRING, startIndex);
								rideObject.put(ConstantsUtil.TO_COUNT_STRING, endIndex);
								rideDetails = rideObject.toString();
								loadView.setVisibility(View.GONE);
								scrollView.setVisibility(View.VISIBLE);
								bookButtonLayout.setVisibility(View.VISIBLE);
								assignValuesFromJson();
							} catch (JSONException e) {
								// A body that is not a JSON object leads to the customer-care
								// error instead of a partly filled screen.
								CommonFunctionsUtil.displayContactCustomerCareError(RideDetailsActivity.this);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if(MyApplicationUtil.isDebugMode()){
								error.printStackTrace();
							}
							// Only the loading view is hidden here, so the scroll view and the
							// book button stay gone and the toast is the only feedback.
							loadView.setVisibility(View.GONE);
							Toast.makeText(getBaseContext(), "Error contacting our servers. Please check the internet connection.", Toast.LENGTH_LONG).show();
						}
					}
			);
			MyApplicationUtil.getInstance().addToRequestQueue(req);
		}
		// Screen size in density-independent units. With a width of 360 the button moves by 360/2
		// − 48 = 132 each time the bottom is reached or left.
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		dpHeight = displayMetrics.heightPixels / displayMetrics.density;
		dpWidth = displayMetrics.widthPixels / displayMetrics.density;		
		
		scrollView.setOnBottomReachedListener(new InteractiveScrollView.OnBottomReachedListener() {
			public void onBottomReached(boolean hasReached) {
				if(hasReached){
					moveLeft(dpWidth/2-48);
				}else{
					moveRight(dpWidth/2-48);
				}
			}
		});
		
		// The guide is built here, after initToolbar has bound the two toolbar views it points at.
		showGuide();
	}
	
	/**
	 * Shows a two-step walkthrough over the contact and share icons. The singleUse ids let the
	 * library remember each step as seen so it is not shown again, and the first step waits 2000
	 * ms before it appears.
	 */
	private void showGuide(){
		MaterialShowcaseView msv1 = new MaterialShowcaseView.Builder(this)
        .setTarget(toolbarContactUser)
        .setDismissOnTouch(true)
        .setMaskColour(ConstantsUtil.GUIDE_BACKGROUND_COLOR)
        .setUseAutoRadius(true)
        .setContentText(ConstantsUtil.GUIDE_CONTACT_USER)
        .setDelay(2000)
        .singleUse("contact")
        .build();
		
		MaterialShowcaseView msv2 = new MaterialShowcaseView.Builder(this)
        .setTarget(toolbarShareRide)
        .setDismissOnTouch(true)
        .setMaskColour(ConstantsUtil.GUIDE_BACKGROUND_COLOR)
        .setUseAutoRadius(true)
        .setContentText(ConstantsUtil.GUIDE_SHARE_RIDE)
        .singleUse("share")
        .build();
		
		ShowcaseConfig config = new ShowcaseConfig();
		
		// The sequence id keeps the sequence's progress apart from other walkthroughs.
		MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "ride details");
		sequence.setConfig(config);
		sequence.addSequenceItem(msv1);
		sequence.addSequenceItem(msv2);
		sequence.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Points the network-availability helper at this activity so its dialog opens here.
		NetworkAvailableUtil.setDialogActivity(RideDetailsActivity.this);
		// Signing in from the book or contact gates happens after onCreate read the user id.
		userId = preferences.getString(ConstantsUtil.USER_ID_STRING, null);
	}
	
	/**
	 * Hands the offsets to the ViewMover attached to bookButtonLayout in onCreate.
	 */
	public void move(MovingParams params) {
		String.format("View is about to move at: X-axis delta = %s Y-axis delta = %s", params.getXAxisDelta(),
				params.getYAxisDelta());

		mover.move(params);
	}


	/**
	 * moveRight passes a positive X offset and moveLeft a negative one; Y stays 0, so the button
	 * only moves sideways.
	 */
	public void moveRight(float distance) {
		MovingParams moveParams = new MovingParams(getApplicationContext(),
				distance, 0.0f);
		move(moveParams);
	}

	public void moveLeft(float distance) {
		MovingParams moveParams = new MovingParams(getApplicationContext(),
				-distance, 0.0f);
		move(moveParams);
	}
	/**
	 * Makes the layout toolbar the action bar and binds its back, share, contact and cancel views.
	 * The title set here is later replaced with the driver's name by fillProfile, and
	 * customizeToolbarOptions then decides which actions show.
	 */
	private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        toolbarRideDetails = (TextView) toolbar.findViewById(R.id.toolbar_rideDetails);
        toolbarCancelRide = (TextView) toolbar.findViewById(R.id.toolbar_cancelRide);
        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.back_button);
        toolbarShareRide = (ImageView) toolbar.findViewById(R.id.toolbar_shareRide);
        toolbarContactUser = (ImageView) toolbar.findViewById(R.id.toolbar_contactUser);
		backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
				onBackPressed();
            }
        });
		toolbarRideDetails.setText("Ride Details");
		customizeToolbarOptions();
    }
	
	/**
	 * Sets toolbar visibility from the ride JSON in the intent extra; on the fetch path it does
	 * nothing and the layout's visibility stands until assignValuesFromJson runs. Any JSON or date
	 * error is swallowed, which leaves the toolbar as the layout defines it.
	 */
	public void customizeToolbarOptions(){
		rideDetailsBundle = rideDetailsBundleIntent.getExtras();
		sourceActivity = rideDetailsBundle.getString(ConstantsUtil.SOURCE_ACTIVITY_STRING);
		if(rideDetailsBundleIntent.hasExtra(ConstantsUtil.RIDE_DETAILS_STRING)){
			String rideDetails = rideDetailsBundle.getString(ConstantsUtil.RIDE_DETAILS_STRING);
			try {
				JSONObject rideObject = new JSONObject(rideDetails);
				String userIdJson = rideObject.getJSONObject(ConstantsUtil.USER_STRING)
						.getString(ConstantsUtil.ID_STRING);
				rideStatus = rideObject.getInt(ConstantsUtil.STATUS_STRING);
				
				// Dates are compared by day only. Today is formatted with the same pattern and
				// parsed back, which drops the time of day. compareTo then gives a negative value
				// for a past ride, 0 for today and a positive value for a future one. Month names
				// are parsed in English.
				DateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
				Date journeyDateObj = df.parse(rideObject.getString(ConstantsUtil.JOURNEY_DATE_STRING));
				Date currentDate = new Date();
				String todayString = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(currentDate);
				Date todayObj = df.parse(todayString);
				journeyDateStatus = journeyDateObj.compareTo(todayObj);
				
				// The ride's user id is compared untrimmed here and trimmed in
				// assignValuesFromJson.
				isMe = userIdJson.equals(userId);
				//It is other user's ride
				if(!isMe){
					// For another user's ride that is today or later: from the booked list, share
					// and contact show and cancel shows only for an uncancelled booking; from
					// search, share and contact show. A past ride hides all three, and any other
					// source shows share only.
					if(sourceActivity.equalsIgnoreCase("RidesBookedActivity") && journeyDateStatus >= 0){
						if(rideObject.getString(ConstantsUtil.CANCELLED_STRING).equals("0")){
							toolbarShareRide.setVisibility(View.VISIBLE);
							toolbarContactUser.setVisibility(View.VISIBLE);
							toolbarCancelRide.setVisibility(View.VISIBLE);
							isApproved = Integer.parseInt(rideObject.getString(ConstantsUtil.APPROVED_STRING));
							// The booking id is read as a number and kept as text for the cancel
							// URL, for example 1234 becomes "1234". A cancelled flag other than
							// "0" or "1" leaves isApproved, bookingId and the icons unchanged.
							bookingId = Long.toString(rideObject.getLong(ConstantsUtil.BOOKING_ID_STRING));
						}else if(rideObject.getString(ConstantsUtil.CANCELLED_STRING).equals("1")){
							toolbarShareRide.setVisibility(View.VISIBLE);
							toolbarContactUser.setVisibility(View.VISIBLE);
							toolbarCancelRide.setVisibility(View.GONE);
							isApproved = Integer.parseInt(rideObject.getString(ConstantsUtil.APPROVED_STRING));
							bookingId = Long.toString(rideObject.getLong(ConstantsUtil.BOOKING_ID_STRING));
						}
					}
					else if(sourceActivity.equalsIgnoreCase("SearchRideActivity") && journeyDateStatus >= 0){
						toolbarShareRide.setVisibility(View.VISIBLE);
						toolbarContactUser.setVisibility(View.VISIBLE);
						toolbarCancelRide.setVisibility(View.GONE);
					}
					else if(journeyDateStatus < 0){
						toolbarCancelRide.setVisibility(View.GONE);
						toolbarContactUser.setVisibility(View.GONE);
						toolbarShareRide.setVisibility(View.GONE);
					}
					else{
						toolbarCancelRide.setVisibility(View.GONE);
						toolbarContactUser.setVisibility(View.GONE);
						toolbarShareRide.setVisibility(View.VISIBLE);
					}
				}else{
					// On the user's own ride, contact and cancel are hidden while share keeps its
					// layout visibility.
					toolbarCancelRide.setVisibility(View.GONE);
					toolbarContactUser.setVisibility(View.GONE);
				}
				
				
			}catch (Exception e) {
				if(MyApplicationUtil.isDebugMode()){
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// After a ride has just been offered, back opens NavMainActivity and finishes this screen
		// instead of returning to the confirmation screen.
		if(sourceActivity.equals("OfferConfirmationActivity")){
			Intent mainActivityIntent = new Intent();
			mainActivityIntent.setClass(RideDetailsActivity.this, NavMainActivity.class);
			overridePendingTransition(0,0);
			startActivity(mainActivityIntent);
			finish();
		}else{
			super.onBackPressed();
		}
	}
	/**
	 * Dispatches clicks on the toolbar share, cancel and contact views by view id.
	 */
	public void onToolbarClick(View v){
		switch(v.getId()){
			case R.id.toolbar_shareRide: {
				// The share text needs the route and estimated time, so it only carries ride
				// details once assignValuesFromJson has run.
				String message = processForRideShareButton();
				CommonFunctionsUtil.shareOnSocialPlatforms(this, ConstantsUtil.SHARE_RIDE_TITLE_STRING,message);
				break;
			}
			case R.id.toolbar_cancelRide: {
				String contentText = "Do you want to cancel your booking?";
				SweetAlertDialogUtil.createActionDialog(this, SweetAlertDialog.WARNING_TYPE , "Are you sure?",
						contentText, "Yes, cancel it").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						SweetAlertDialogUtil.dismissActionDialog();
						SweetAlertDialogUtil.createProcessingDialog(RideDetailsActivity.this, "Processing your Request...");
						// The cmbprec path is used unless the booking is approved (isApproved ==
						// 1), in which case cmbpost is used. bookingId is "-1" unless the
						// booked-rides path set it.
						String cancelUrl = mainWebservice + rideWebservice + "manage-booking/cmbprec/"+ URLEncoder.encode(bookingId);
						if(isApproved == 1)
							cancelUrl = mainWebservice + rideWebservice + "manage-booking/cmbpost/" +
								URLEncoder.encode(bookingId);
						StringRequest req = new StringRequest(Request.Method.GET,cancelUrl,
								new Response.Listener<String>() {
						    @Override
							public void onResponse(String response) {
								// The server's reply is shown as it comes. finishAffinity then
								// clears this activity and those below it in the task, so
								// NavRidesBookedActivity starts fresh.
								Toast.makeText(getBaseContext(), response, Toast.LENGTH_LONG).show();
								SweetAlertDialogUtil.dismissProcessingDialog();
								Intent intent = new Intent(RideDetailsActivity.this,NavRidesBookedActivity.class);
								startActivity(intent);
								finishAffinity();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								SweetAlertDialogUtil.dismissProcessingDialog();
								if(MyApplicationUtil.isDebugMode()){
									error.printStackTrace();
								}
								Toast.makeText(getBaseContext(), "Error contacting our servers. Please check internet connection.", Toast.LENGTH_LONG).show();
							}
						}
				);
				MyApplicationUtil.getInstance().addToRequestQueue(req);
					}
				}).show();
				break;
			}
			case R.id.toolbar_contactUser: {
				// The sign-in check is read again on every click because signing in happens in
				// FBActivity after this screen was created. A missing verification flag reads as
				// 0.
				hasFbId = (preferences.contains(ConstantsUtil.FB_ID_STRING) && preferences.contains(ConstantsUtil.USER_ID_STRING));
				if(hasFbId){
					SharedPreferences preferences = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
					int mobileVerifiedStatus = preferences.getInt(ConstantsUtil.PHONE_VERIFIED_STRING, 0);
					if(mobileVerifiedStatus == ConstantsUtil.VERIFIED){
						contactUser();
					}else{
						Intent intent = new Intent(this, CognalysMobileVerificationActivity.class);
						startActivity(intent);
					}
				}else{
					Intent intent = new Intent(RideDetailsActivity.this, FBActivity.class);
					intent.putExtra("hasNavBar",false);
					startActivity(intent);
				}
				break;
			}
		}
	}
	/**
	 * Builds the share text from the from and to names, the estimated date and time and the ride's
	 * URL path. Any failure, such as rideObject or estimatedDateTime not being set yet, falls back
	 * to the generic invite message.
	 */
	public String processForRideShareButton(){
		String message;
		try{
			String rideURL = ConstantsUtil.RYDO_BASE_URL +
					rideObject.getString(ConstantsUtil.RIDE_URL_STRING);
			message = "Hey, check out this Rydo carpool from " +
					fromLocation + " to " + toLocation +
					". Leaving on " + estimatedDateTime[0] + " at " + estimatedDateTime[1] + ". " + rideURL +
					"\nShared from the Rydo Android app! Get it on - " +
					"https://play.google.com/store/apps/details?id=in.rydo&hl=en "+
					"Let's Rydo!";
		}catch(Exception e){
			if(MyApplicationUtil.isDebugMode()){
				e.printStackTrace();
			}
			// This fallback carries no ride details at all.
			message = ConstantsUtil.INVITE_FRIENDS_MESSAGE_STRING;
		}
		return message;
	}

	/**
	 * The menu items repeat the toolbar actions: message uses the same sign-in and verification
	 * gate as contact, cancel_booking runs the same confirm-and-cancel flow, and settings is
	 * consumed without doing anything.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (id == R.id.message) {
			hasFbId = (preferences.contains(ConstantsUtil.FB_ID_STRING) && 
					preferences.contains(ConstantsUtil.USER_ID_STRING));
			if(hasFbId){
				SharedPreferences preferences = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
				int mobileVerifiedStatus = preferences.getInt(ConstantsUtil.PHONE_VERIFIED_STRING, 0);
				if(mobileVerifiedStatus == ConstantsUtil.VERIFIED){
					contactUser();
				}else{
					Intent intent = new Intent(this, CognalysMobileVerificationActivity.class);
					startActivity(intent);
				}
			}else{
				Intent intent = new Intent(RideDetailsActivity.this, FBActivity.class);
				intent.putExtra("hasNavBar",false);
				startActivity(intent);
			}
			return true;
		}
		// The endpoint choice and navigation here match the toolbar cancel path, so the two should
		// be changed together.
		if (id == R.id.cancel_booking) {
			String contentText = "Do you want to cancel your booking?";
			SweetAlertDialogUtil.createActionDialog(this, SweetAlertDialog.WARNING_TYPE , "Are you sure?",
					contentText, "Yes, cancel it").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					SweetAlertDialogUtil.dismissActionDialog();
					SweetAlertDialogUtil.createProcessingDialog(RideDetailsActivity.this, "Processing your Request...");
					String cancelUrl = mainWebservice + rideWebservice + "manage-booking/cmbprec/"+ URLEncoder.encode(bookingId);
					if(isApproved == 1)
						cancelUrl = mainWebservice + rideWebservice + "manage-booking/cmbpost/" +
							URLEncoder.encode(bookingId);
					StringRequest req = new StringRequest(Request.Method.GET,cancelUrl,
							new Response.Listener<String>() {
					    @Override
						public void onResponse(String response) {
							Toast.makeText(getBaseContext(), response, Toast.LENGTH_LONG).show();
							SweetAlertDialogUtil.dismissProcessingDialog();
							Intent intent = new Intent(RideDetailsActivity.this,NavRidesBookedActivity.class);
							startActivity(intent);
							finishAffinity();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							SweetAlertDialogUtil.dismissProcessingDialog();
							if(MyApplicationUtil.isDebugMode()){
								error.printStackTrace();
							}
							Toast.makeText(getBaseContext(), "Error contacting our servers. Please check internet connection.", Toast.LENGTH_LONG).show();
						}
					}
				);
				MyApplicationUtil.getInstance().addToRequestQueue(req);
				}
			}).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void assignValuesFromJson(){
		// All parsing and view filling share one try block, so the first missing key or bad index
		// stops the rest, including the map.
		try {
		rideObject = new JSONObject(rideDetails);
		fbId = rideObject.getJSONObject(ConstantsUtil.USER_STRING)
				.getString(ConstantsUtil.FB_ID_STRING);
		userDetails = rideObject.getJSONObject(ConstantsUtil.USER_STRING).toString();
		UserImageStorageUtil.setUserImage(fbId, userImage);
		// The stopovers come out of the ride object as text and are parsed into an array.
		stopovers = new JSONArray(rideObject.getString(ConstantsUtil.STOPOVERS_STRING));
		receiverUserId = rideObject.getJSONObject(ConstantsUtil.USER_STRING)
				.getString("id");
		rideId = rideObject.getString(ConstantsUtil.ID_STRING);

		// By default the segment is the whole ride, for example 0 to 3 with four stopovers; counts
		// in the JSON then override it.
		startIndex = 0;
		endIndex = stopovers.length()-1;
		if (rideObject.has(ConstantsUtil.FROM_COUNT_STRING))
			startIndex = rideObject.getInt(ConstantsUtil.FROM_COUNT_STRING);
		if(rideObject.has(ConstantsUtil.TO_COUNT_STRING))
			endIndex = rideObject.getInt(ConstantsUtil.TO_COUNT_STRING);

		// Indices out of range for stopovers throw here and end the method.
		startCity = stopovers.getJSONObject(startIndex).getString(ConstantsUtil.CITY_STRING);
		startAddress = stopovers.getJSONObject(startIndex).getString(ConstantsUtil.ADDRESS_STRING);
		endCity = stopovers.getJSONObject(endIndex).getString(ConstantsUtil.CITY_STRING);
		endAddress = stopovers.getJSONObject(endIndex).getString(ConstantsUtil.ADDRESS_STRING);

		// When both ends are in the same city, the part of each address before its first comma is
		// used, so "12 Park St, Central" gives "12 Park St". With no comma, or a comma at position
		// 0, the whole address is used.
		if(startCity.equalsIgnoreCase(endCity)){
			int i = 0;
			int j = 0;
			if(startAddress.indexOf(",") > 0){
				i = startAddress.indexOf(",");
			}else{
				i = startAddress.length();
			}
			if(endAddress.indexOf(",") > 0){
				j = endAddress.indexOf(",");
			}else{
				j = endAddress.length();
			}
			fromLocation = startAddress.substring(0,i);
			toLocation = endAddress.substring(0,j);
		}else{
			fromLocation = startCity;
			toLocation = endCity;
		}
		// The estimated-time label is shown only when boarding at a stop after the ride's start.
		if(startIndex == 0){
			tvEstimatedTime.setVisibility(View.GONE);
		}
		// city2/desc2 show the boarding stop, city3/desc3 the alighting stop, and city1 and city4
		// the ride's first and last stops.
		city2.setText(startCity);
		desc2.setText(stopovers.getJSONObject(startIndex).getString(ConstantsUtil.ADDRESS_STRING));
		city3.setText(endCity);
		desc3.setText(stopovers.getJSONObject(endIndex).getString(ConstantsUtil.ADDRESS_STRING));
		city1.setText(stopovers.getJSONObject(0).getString(ConstantsUtil.CITY_STRING));
		city4.setText(stopovers.getJSONObject(stopovers.length()-1).getString(ConstantsUtil.CITY_STRING));

		userNameString = rideObject.getJSONObject(ConstantsUtil.USER_STRING)
				.getString(ConstantsUtil.FIRST_NAME_STRING);

		// userObject has to be set before fillProfile and setCirclesData, which both read it.
		userObject = rideObject.getJSONObject(ConstantsUtil.USER_STRING);
		fillProfile();
		setCirclesData();
		int duration = 0;
		for(int i = 1; i <= startIndex;i++){
			duration += stopovers.getJSONObject(i).getInt(ConstantsUtil.DURATION_STRING);
		}
		// The boarding time is shifted by the durations of stops 0 through startIndex, each
		// multiplied by 1000. Durations 0, 3600 and 1800 with startIndex 2 give 5400 × 1000 =
		// 5,400,000.
		long estimatedMilliSecShift = 0;
		for(int i = 0; i <= startIndex;i++){
			estimatedMilliSecShift += (stopovers.getJSONObject(i).getLong(ConstantsUtil.DURATION_STRING)*1000);
		}
		estimatedDateTime = CommonFunctionsUtil.getEstimatedDateTime(rideObject.getString(ConstantsUtil.JOURNEY_DATE_STRING), 
				rideObject.getString(ConstantsUtil.JOURNEY_TIME_STRING),estimatedMilliSecShift);
		journeyDate.setText(estimatedDateTime[0]);
		journeyTime.setText(estimatedDateTime[1]);

		rideStatus = rideObject.getInt(ConstantsUtil.STATUS_STRING);

		DateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
		Date journeyDateObj = df.parse(rideObject.getString(ConstantsUtil.JOURNEY_DATE_STRING));
		Date currentDate = new Date();
		String todayString = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(currentDate);
		Date todayObj = df.parse(todayString);
		journeyDateStatus = journeyDateObj.compareTo(todayObj);

		// Only for a ride today, the estimated time and the current time, both in "h:mm a" form,
		// are compared by CommonFunctionsUtil.journeyTimeDifference, and a result above 30 hides
		// the book button.
		if(journeyDateObj.equals(todayObj)){
			// Month and date are same
			// 0 1 2
			// h m AM/PM
			Calendar calendar = Calendar.getInstance();
			String currentTimeString = new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(calendar.getTime());
			int timeDifference = CommonFunctionsUtil.journeyTimeDifference(estimatedDateTime[1], currentTimeString);
			if(timeDifference > 30){
				bookButtonLayout.setVisibility(View.GONE);
			}
		}

		String userIdJson = rideObject.getJSONObject(ConstantsUtil.USER_STRING)
						.getString(ConstantsUtil.ID_STRING);
		// This own-ride check also gates booking in onClick, where the user's own ride only gets
		// an info dialog.
		isMe = userIdJson.trim().equals(userId);
		if(isMe){
			toolbarCancelRide.setVisibility(View.GONE);
			toolbarContactUser.setVisibility(View.GONE);
		}
		// A ride dated before today hides all three toolbar actions, whatever
		// customizeToolbarOptions decided.
		if(journeyDateObj.before(todayObj)){
			toolbarCancelRide.setVisibility(View.GONE);
			toolbarContactUser.setVisibility(View.GONE);
			toolbarShareRide.setVisibility(View.GONE);
		}
		// Only an active ride (status 1) that is in the past is labelled completed.
		if(journeyDateStatus < 0 && rideStatus == 1) {
			journeyTime.setText("RIDE COMPLETED");
			tvEstimatedTime.setVisibility(View.GONE);
			journeyDate.setVisibility(View.GONE);
			bookButtonLayout.setVisibility(View.GONE);
		}
		// A cancelled ride (status 0) gets this label whatever its date, and the book button is
		// hidden.
		if(rideStatus == 0) {
			journeyTime.setText("RIDE CANCELLED");
			tvEstimatedTime.setVisibility(View.GONE);
			journeyDate.setVisibility(View.GONE);
			bookButtonLayout.setVisibility(View.GONE);
		}
		originalDate = rideObject.getString(ConstantsUtil.JOURNEY_DATE_STRING);
		// originalDate keeps the raw journey date for the chat screen, while the labels show the
		// shifted estimate.
		seats = rideObject.getString(ConstantsUtil.SEATS_AVAILABLE_STRING);
		String totalSeats = rideObject.getString(ConstantsUtil.TOTAL_SEATS_STRING);
		seatsAvailableValue = Integer.parseInt(seats);
		TextView seatsText = (TextView) findViewById(R.id.tvSeatsAvailable);
		// A partial count gets its total appended, so 3 free of 4 shows "3 of 4"; a count equal to
		// the total is shown alone.
		if(!seats.equals(totalSeats) && !seats.trim().equals("0"))
			seats = seats + " of " + totalSeats;
        // Zero free seats show "RIDE FULL", hide the seat label and hide the book button.
        if(seats.trim().equals("0")){
			seatsText.setVisibility(View.GONE);
			seats = "RIDE FULL";
			bookButtonLayout.setVisibility(View.GONE);
		}else if(seats.trim().equals("1")){
			seatsText.setText(" seat available");
		}
		else{
			seatsText.setText(" seats available");
		}
		seatsAvailable.setText(seats);
		// Each stop's price is taken as the leg that arrives at it, so legs startIndex+1 through
		// endIndex are summed. Prices 0, 150, 100.5, 200 with start 1 and end 3 give 300.5, shown
		// rounded as 301.
		for(int i = startIndex+1;i <= endIndex; i++){
			ridePriceValue += stopovers.getJSONObject(i).getDouble(ConstantsUtil.PRICE_STRING);
		}
		// The currency sign comes from an HTML entity, and the price is rounded to a whole number
		// for display.
		tvRidePrice.setText(Html.fromHtml("&#8377;").toString() + " " + Integer.toString((int)Math.round(ridePriceValue)));
		// A blank description gets a fixed message; any other is wrapped in quotes.
		String comments = rideObject.getString(ConstantsUtil.DESCRIPTION_STRING);
		if(comments.trim().isEmpty()){
			comments = "Uh oh, Ryder has provided no comments for this journey";
		}else{
			comments = "\"" + comments + "\"";
		}
		ridersComment.setText(comments);
		luggage.setText("• I have room for " +
		rideObject.getString(ConstantsUtil.LUGGAGE_SIZE_STRING).toLowerCase());
		String flexibilityString = rideObject.getString(ConstantsUtil.OFFSET_STRING);
		// A text starting with the prefix is shown after a bullet as given; otherwise it is
		// lowercased and put after a sentence about adjusting.
		if(flexibilityString.startsWith(STARTING_TEXT)){
			flexibility.setText("• " + flexibilityString);
		}else{
			flexibility.setText("• I can adjust by " +
			flexibilityString.toLowerCase());
		}
		String detourString = rideObject.getString(ConstantsUtil.DETOUR_STRING);
		if(detourString.startsWith(STARTING_TEXT)){
			detour.setText("• " + detourString);
		}else{
			detour.setText("• I can take a detour of " +
			detourString.toLowerCase());
		}
		// Density is cut to an int, so 2.75 gives 2 and heights of 30 and 60 pixels. A density
		// below 1 gives 0 and collapses these labels.
		int dp = (int) getResources().getDisplayMetrics().density;
		ImageView cityIcon1 = (ImageView) findViewById(R.id.cityIcon1);
		ImageView cityIcon4 = (ImageView) findViewById(R.id.cityIcon4);
		// When the segment starts at the ride's origin, the separate origin label would repeat the
		// boarding stop, so it is blanked and its icon hidden. The next check does the same for
		// the end label.
		if(startIndex == 0 && endIndex != stopovers.length()-1){
			city1.setText("");
			city1.setHeight(dp*15);
			cityIcon1.setVisibility(View.INVISIBLE);
		}
		if(startIndex != 0 && endIndex == stopovers.length()-1){
			city4.setText("");
			city4.setHeight(dp*15);
			cityIcon4.setVisibility(View.INVISIBLE);
		}
		// When the segment is the whole ride, both outer labels are blanked and kept at double
		// height.
		if(startIndex == 0 && endIndex == stopovers.length()-1){
			city1.setText("");
			city1.setHeight(dp*30);
			city4.setText("");
			city4.setHeight(dp*30);
			cityIcon1.setVisibility(View.INVISIBLE);
			cityIcon4.setVisibility(View.INVISIBLE);
		}
		// The map comes last because it reads the segment indices, stopovers and rideObject set
		// above.
		initializeMap();
		}catch(Exception e){
			if(MyApplicationUtil.isDebugMode()){
				e.printStackTrace();
			}
			// A failure only hides the loading view; whatever was filled in before the failure
			// stays on screen.
			loadView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the driver's card from userObject: name-based headings, photo, rating, friend count,
	 * last visit, rides offered, age, verification icons and, last, the preferences. Any failure
	 * before setPreferences leaves the preference icons unset.
	 */
	private void fillProfile(){
		try {
			String userFirstName = userObject.getString(ConstantsUtil.FIRST_NAME_STRING);
			String userFbIdValue = userObject.getString(ConstantsUtil.FB_ID_STRING);
			UserImageStorageUtil.setUserImage(userFbIdValue, userImage);
			// A rating of exactly 0 counts as none, and both the star and the number are hidden.
			if(userObject.getDouble(ConstantsUtil.RATING_STRING) == 0.00){
				ratingImage.setVisibility(View.GONE);
				userRating.setVisibility(View.GONE);
			}else{
				userRating.setVisibility(View.VISIBLE);
				userRating.setText(userObject.getString(ConstantsUtil.RATING_STRING));
			}
			String uFullName;
			if(userObject.has(ConstantsUtil.LAST_NAME_STRING))
				uFullName = userObject.getString(ConstantsUtil.FIRST_NAME_STRING)+ " "+
					userObject.getString(ConstantsUtil.LAST_NAME_STRING);
			// The driver's first name replaces the "Ride Details" title set in initToolbar.
			toolbarRideDetails.setText(userFirstName+"\'s ride");
			tvPreferences.setText(userFirstName+"\'s preferences");
			tvCircleHeader.setText(userFirstName+"\'s circles");
			// The friend count is hidden when the key is missing or the count is 0.
			if(!userObject.has(ConstantsUtil.FB_FRIENDS_STRING)
				|| userObject.getInt(ConstantsUtil.FB_FRIENDS_STRING) == 0){
				userFbFriends.setVisibility(View.GONE);
				fbImage.setVisibility(View.GONE);
			}else
				userFbFriends.setText("  " + userObject.getString(ConstantsUtil.FB_FRIENDS_STRING) + " friends");
			// The last visit is read with seconds and a year and shown without either, for example
			// "Mar 05, 2019 04:07:09 PM" becomes "Mar 05, 04:07 PM".
			DateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
			Date dateObj = null;
			try {
			  dateObj = df.parse(userObject.getString(ConstantsUtil.LAST_VISITED_STRING));
			} catch (ParseException e) {
				if(MyApplicationUtil.isDebugMode()){
					e.printStackTrace();
				}
			}
			// A last visit that did not parse is not shown.
			if (dateObj != null) {
				userLastSeen.setText(new SimpleDateFormat("MMM dd, hh:mm a", Locale.ENGLISH).format(dateObj));
			}
			// The rides-offered count is shown as given, followed by " rides".
			userRidesOffered.setText(userObject.getString(ConstantsUtil.RIDES_OFFERED_COUNT_STRING) + " rides");
			//age
          if(userObject.has(ConstantsUtil.DOB_STRING)
              && !userObject.getString(ConstantsUtil.DOB_STRING).trim().isEmpty()){
              // Age is in whole years, so born December 1990 and checked in January 2020 gives 29.
              // An age of 0, from a parse failure or a birth within the year, hides the age. The
              // trailing comma separates it from the rating shown after it.
              DateFormat dfdob = new SimpleDateFormat("dd/MM/yyyy");
              Date today = new Date();
              int age = 0;
              try {
                  Date dateObjdob = dfdob.parse(userObject.getString(ConstantsUtil.DOB_STRING));
                  age = today.getYear() - dateObjdob.getYear();
                  if (today.getMonth() < dateObjdob.getMonth() || (today.getMonth() == dateObjdob.getMonth() && today.getDate() < dateObjdob.getDate()))
                      age--;
              } catch (ParseException e) {
                  if (MyApplicationUtil.isDebugMode()) {
                      e.printStackTrace();
                  }
                  userAge.setVisibility(View.INVISIBLE);
              }
              if (age != 0 && userObject.getDouble(ConstantsUtil.RATING_STRING) == 0.00) {
                  userAge.setText(age + " yr");
              } else if (age != 0 && userObject.getDouble(ConstantsUtil.RATING_STRING) != 0.00) {
                  userAge.setText(age + " yr,");
              }
              else{
                  userAge.setVisibility(View.INVISIBLE);
              }
          }else{
              // Without a birth date and without a rating, the whole age and rating group is
              // hidden; with a rating, only the age slot is blanked.
              if(userObject.getDouble(ConstantsUtil.RATING_STRING) == 0.00){
                  userGroupLayout.setVisibility(View.GONE);
              }else{
                  userAge.setVisibility(View.INVISIBLE);
              }
          }
			//rydo verification
			
			if(userObject.getInt(ConstantsUtil.PHONE_VERIFIED_STRING) == ConstantsUtil.VERIFIED){
				// Each verification flag is compared to ConstantsUtil.VERIFIED, and any other
				// value shows the red cross.
				userMobileVerificationStatus.setImageDrawable(getResources().getDrawable(R.drawable.ok_filled_green));
			}else{
				userMobileVerificationStatus.setImageDrawable(getResources().getDrawable(R.drawable.cross_red_filled));
			}

			if(userObject.getInt(ConstantsUtil.EMAIL_VERIFIED_STRING) == ConstantsUtil.VERIFIED){
				userEmailVerificationStatus.setImageDrawable(getResources().getDrawable(R.drawable.ok_filled_green));
			}else{
				userEmailVerificationStatus.setImageDrawable(getResources().getDrawable(R.drawable.cross_red_filled));
			}	
			// Preferences are filled last, so an exception earlier in this method skips them.
			setPreferences();
		} catch (Exception e) {
			if(MyApplicationUtil.isDebugMode()){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns the driver's circles into clickable chips that open CircleDetailsActivity through
	 * onChipClick. A missing or empty list shows a "not a part of any circle" sentence instead and
	 * collapses the circles layout to zero height.
	 */
	private void setCirclesData(){
		ChipView mTextChipDefault = (ChipView) findViewById(R.id.text_chip_default);
		mTextChipDefault.setChipLayoutRes(R.layout.bg_circle_tag);
		mTextChipDefault.setChipBackgroundColorRes(R.color.light_blue_bright_500);
		ArrayList<Chip> mTagList1 = new ArrayList<>();
		try {
			String circleName;
			String userFirstName = userObject.getString(ConstantsUtil.FIRST_NAME_STRING);
			String userCirclesAppendedString;
			// The circles come as JSON text and are parsed into an array; each entry holds a
			// nested circle object.
			if (userObject.has(ConstantsUtil.USER_CIRCLES_STRING)) {
				String userCirclesString = userObject.getString(ConstantsUtil.USER_CIRCLES_STRING);
				JSONArray userCirclesArray = new JSONArray(userCirclesString);
				for (int i = 0; i < userCirclesArray.length(); i++) {
					// A non-blank alternate name takes the place of the circle's name on the chip.
					String alternateCircleName = userCirclesArray.getJSONObject(i)
							.getJSONObject(ConstantsUtil.CIRCLE_STRING).getString(ConstantsUtil.ALTERNATE_NAME_STRING);
					circleName = userCirclesArray.getJSONObject(i)
							.getJSONObject(ConstantsUtil.CIRCLE_STRING).getString(ConstantsUtil.NAME_STRING);
					if (!alternateCircleName.trim().isEmpty())
						circleName = alternateCircleName;
					String circleId = userCirclesArray.getJSONObject(i)
							.getJSONObject(ConstantsUtil.CIRCLE_STRING).getString(ConstantsUtil.ID_STRING);
					// The chip list is handed over again after each addition, so when the loop
					// ends the view holds every circle.
					mTagList1.add(new CircleTag(circleName,circleId));
					userCircles.setVisibility(View.GONE);
					mTextChipDefault.setChipList(mTagList1);
					mTextChipDefault.setOnChipClickListener(this);
				}
				// An empty array gets the same fallback as a missing key, since the loop above
				// added no chips.
				if (userCirclesArray.length() == 0){
					userCirclesAppendedString = userFirstName + " is not a part of any circle";
					userCircles.setText(userCirclesAppendedString);
					mTextChipDefault.setVisibility(View.GONE);
					circlesLayout.getLayoutParams().height = 0;
				}
			} else {
				// Setting the height to 0 collapses the circles layout without removing it.
				userCirclesAppendedString = userFirstName + " is not a part of any circle";
				userCircles.setText(userCirclesAppendedString);
				mTextChipDefault.setVisibility(View.GONE);
				circlesLayout.getLayoutParams().height = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sets the icon and text for chat, music, smoking, pets and food. A value equal to
	 * ConstantsUtil.STATUS_OK picks the "ok" pair and any other value the "not ok" pair. A missing
	 * key throws and leaves that preference and the ones after it unset.
	 */
	private void setPreferences(){
		try {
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
		}catch (JSONException e) {
			if(MyApplicationUtil.isDebugMode()){
				e.printStackTrace();
			}
		}
	}
	
	private class DownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			// Runs the directions request off the main thread; any failure returns the empty
			// string, and the parse then fails and draws nothing.
			String data = "";
			try {
				data = AsyncTaskUtil.GET(url[0]);
			} catch (Exception e) {
			}
			return data;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, and parsing is chained from there into a
			// second background task.
			ParserTask parserTask = new ParserTask();
			parserTask.execute(result);
		}
	}
	
	/**
	 * Turns the directions JSON into routes on a background thread, then draws the last route and
	 * fits the camera on the main thread.
	 */
	private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>> > {
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
			JSONObject jObject;
			// Null is returned when the JSON cannot be built or parsed, and onPostExecute treats
			// null as no routes.
			List<List<HashMap<String, String>>> routes = null;
			try {
				jObject = new JSONObject(jsonData[0]);
				final DirectionsJSONParserUtil parser = new DirectionsJSONParserUtil();
				routes = parser.parse(jObject);
			} catch (Exception e) {
				if(MyApplicationUtil.isDebugMode()){
					e.printStackTrace();
				}
			}
			return routes;
		}
		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			PolylineOptions lineOptions = null;
			// Each route is a list of points with latitude and longitude held as strings. A new
			// PolylineOptions is built per route, and the one left after the loop is drawn. A failed
			// download or parse gives no routes and draws nothing.
			for (int i = 0; result != null && i < result.size(); i++) {
				ArrayList<LatLng> points = new ArrayList<LatLng>();
				lineOptions = new PolylineOptions();
				List<HashMap<String, String>> path = result.get(i);
				for (int j = 0; j < path.size(); j++) {
					HashMap<String, String> point = path.get(j);
					// Coordinates are parsed with Double.parseDouble, so a point missing either
					// value throws on the main thread.
					double lat = Double.parseDouble(point.get(ConstantsUtil.LAT_STRING));
					double lng = Double.parseDouble(point.get(ConstantsUtil.LNG_STRING));
					LatLng position = new LatLng(lat, lng);
					points.add(position);
				}
				lineOptions.addAll(points);
				lineOptions.width(6);
				lineOptions.color(Color.BLUE);
			}
			// With no routes no line is drawn, but the camera still moves to the markers.
			if (lineOptions != null) {
				map.addPolyline(lineOptions);
			}
			// The camera is moved only after drawing, with the bounds prepared in initializeMap.
			map.moveCamera(cu);
			slideHandleButton.setText(getResources().getString(R.string.tap_to_view));
		}
	}
	/**
	 * Places coloured markers for the segment and the ride ends, builds a camera update that
	 * covers them and starts the directions download. markerPoints holds the ride origin and
	 * destination first, and any segment stopovers after them become waypoints in
	 * getDirectionsUrl.
	 */
	private void initializeMap(){
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.routeMap);
		// getMap returns the fragment's GoogleMap synchronously; the markers and polyline are
		// drawn on it.
		map = fm.getMap();
		MarkerOptions options = new MarkerOptions();
		LatLng source = null;
		LatLng destination = null;
		// Every point on the map goes into this builder, so the final camera shows the whole ride
		// and the segment.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		try {
			double fromLat = rideObject.getDouble(ConstantsUtil.FROM_LAT_STRING);
			double fromLng = rideObject.getDouble(ConstantsUtil.FROM_LNG_STRING);
			double toLat = rideObject.getDouble(ConstantsUtil.TO_LAT_STRING);
			double toLng = rideObject.getDouble(ConstantsUtil.TO_LNG_STRING);
			source = new LatLng(fromLat,fromLng);
			destination = new LatLng(toLat,toLng);
			builder.include(source);
			builder.include(destination);
			markerPoints = new ArrayList<LatLng>();
			markerPoints.add(source);
			markerPoints.add(destination);
			// Green marks boarding, red marks alighting and azure marks a ride end outside the
			// segment. For the whole ride the origin is green and the destination red.
			if(startIndex == 0  && endIndex ==  stopovers.length()-1){
				options.position(source);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
				map.addMarker(options);
				options.position(destination);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
				map.addMarker(options);
			}
			// Boarding at a later stop and riding to the end: the boarding stop is green, the ride
			// origin azure and the destination red.
			if(startIndex != 0  && endIndex == stopovers.length()-1){
				LatLng stopoverPoint = new LatLng(stopovers.getJSONObject(startIndex)
						.getDouble(ConstantsUtil.LATITUDE_STRING),
						stopovers.getJSONObject(startIndex).getDouble(ConstantsUtil.LONGITUDE_STRING));
				markerPoints.add(stopoverPoint);
				builder.include(stopoverPoint);
				options.position(stopoverPoint);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
				map.addMarker(options);
				options.position(source);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
				map.addMarker(options);
				options.position(destination);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
				map.addMarker(options);
			}
			// Boarding at the origin and leaving early: the origin is green, the alighting stop
			// red and the ride destination azure.
			if (startIndex == 0 && endIndex != stopovers.length() - 1) {
				LatLng stopoverPoint = new LatLng(stopovers.getJSONObject(endIndex)
						.getDouble(ConstantsUtil.LATITUDE_STRING),
						stopovers.getJSONObject(endIndex).getDouble(ConstantsUtil.LONGITUDE_STRING));
				markerPoints.add(stopoverPoint);
				builder.include(stopoverPoint);
				options.position(source);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
				map.addMarker(options);
				options.position(stopoverPoint);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
				map.addMarker(options);
				options.position(destination);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
				map.addMarker(options);
			}
			// A segment strictly inside the ride adds both stops as waypoints, green for boarding
			// and red for alighting, with both ride ends azure.
			if(startIndex != 0 && endIndex != stopovers.length()-1){
				LatLng stopoverPoint = new LatLng(stopovers.getJSONObject(startIndex)
						.getDouble(ConstantsUtil.LATITUDE_STRING),
						stopovers.getJSONObject(startIndex).getDouble(ConstantsUtil.LONGITUDE_STRING));
				markerPoints.add(stopoverPoint);
				builder.include(stopoverPoint);
				options.position(stopoverPoint);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
				map.addMarker(options);
				LatLng stopoverPoint1 = new LatLng(stopovers.getJSONObject(endIndex)
						.getDouble(ConstantsUtil.LATITUDE_STRING),
						stopovers.getJSONObject(endIndex).getDouble(ConstantsUtil.LONGITUDE_STRING));
				markerPoints.add(stopoverPoint1);
				builder.include(stopoverPoint1);
				options.position(stopoverPoint1);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
				map.addMarker(options);
				options.position(source);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
				map.addMarker(options);
				options.position(destination);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
				map.addMarker(options);
			}
			// With padding 50, the camera update fits the bounds inside a 50-pixel margin.
			LatLngBounds bounds = builder.build();
		    int padding = 50; // offset from edges of the map in pixels
		    cu = CameraUpdateFactory.newLatLngBounds(bounds,padding);
			} catch (JSONException e) {
				if(MyApplicationUtil.isDebugMode()){
					e.printStackTrace();
				}
			}
		// Getting URL to the Google Directions API
		String url = getDirectionsUrl(source,destination);
		// The button text shows the loading string until ParserTask replaces it with the
		// tap-to-view string.
		DownloadTask downloadTask = new DownloadTask();
		slideHandleButton.setText(getResources().getString(R.string.loading_map));
		// Start downloading json data from Google Directions API
		downloadTask.execute(url);
	}
	/**
	 * Builds the directions request URL from the maps_webservice base with origin, destination,
	 * sensor=false and any waypoints.
	 */
	private String getDirectionsUrl(LatLng origin,LatLng dest){
	    // Origin of route
	    String str_origin = "origin="+origin.latitude+","+origin.longitude;
	    // Destination of route
	    String str_dest = "destination="+dest.latitude+","+dest.longitude;
	    // Sensor disabled
	    String sensor = "sensor=false";
	    // Points after the first two in markerPoints are segment stopovers and are sent as
	    // waypoints, each followed by "|". One stopover at 12.9, 77.6 gives
	    // "waypoints=optimize:true|12.9,77.6|".
	    String waypoints = "";
	    for(int i=2;i<markerPoints.size();i++){
	        LatLng point  = markerPoints.get(i);
	        // The optimize:true prefix is written once, before the first waypoint, and lets the
	        // directions service reorder the waypoints.
	        if(i==2) {
	        	waypoints = "waypoints=optimize:true|"; 
	        }
	        waypoints += point.latitude + "," + point.longitude + "|";
	    }
	    // Building the parameters to the web service
	    String parameters = str_origin+"&"+str_dest+"&"+sensor+"&" + waypoints;
	    // Output format
	    String output = "json";
	    // Building the url to the web service
	    String url = getString(R.string.maps_webservice) + "directions/"+output+"?"+parameters;
	    return url;
	}

	/**
	 * Handles clicks on the driver card, the driver photo and the book button.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mainInfo:
				// The driver card and the photo both open the public profile with the driver's
				// JSON as text.
				userProfileActivityIntent = new Intent();
				userProfileActivityIntent.setClass(this, UserPublicProfileActivity.class);
				userProfileActivityIntent.putExtra(ConstantsUtil.USER_DETAILS_STRING,userDetails);
				startActivity(userProfileActivityIntent);
				break;
			case R.id.userImage:
				userProfileActivityIntent = new Intent();
				userProfileActivityIntent.setClass(this, UserPublicProfileActivity.class);
				userProfileActivityIntent.putExtra(ConstantsUtil.USER_DETAILS_STRING,userDetails);
				startActivity(userProfileActivityIntent);
				break;
			// Booking checks in order: not the user's own ride, seats free, signed in, mobile
			// verified. The first check that fails shows a dialog or opens the sign-in or
			// verification screen.
			case R.id.bookButtonLayout:
				hasFbId = (preferences.contains(ConstantsUtil.FB_ID_STRING) && preferences.contains(ConstantsUtil.USER_ID_STRING));
				if (isMe) {
					String contentText = "How much you might want, but you cannot book your own ride!";
					SweetAlertDialogUtil.createInfoDialog(this, "Uh Oh!",
							contentText);
				} else if(seatsAvailableValue > 0){
					if(hasFbId){
						SharedPreferences preferences = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
						int mobileVerifiedStatus = preferences.getInt(ConstantsUtil.PHONE_VERIFIED_STRING, 0);
						if(mobileVerifiedStatus == ConstantsUtil.VERIFIED){
							// Each item in the seat sheet calls onClick(String, int) with the
							// chosen item's id.
							sheet = new BottomSheet.Builder(this).title("Select number of seats").sheet(R.menu.booking_menu).listener(new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											RideDetailsActivity.this.onClick("Book", which);
										}
									}).build();
							// The first seatsAvailableValue items are titled with their seat count
							// and total price. The total multiplies the rounded fare, so 301 for
							// two seats shows 602.
							Menu menu = sheet.getMenu();
							int i;
							for (i = 0; i < seatsAvailableValue; i++) { 
								if(i == 0)
									menu.getItem(i).setTitle((i+1) + " seat, Total price " + Html.fromHtml("&#8377;").toString() + Integer.toString((int)Math.round(ridePriceValue)*(i+1)));
								else
									menu.getItem(i).setTitle((i+1) + " seats, Total price " + Html.fromHtml("&#8377;").toString() + Integer.toString((int)Math.round(ridePriceValue)*(i+1)));
							}
							// Items from index seatsAvailableValue up to index 3 are hidden, so
							// only counts that fit the free seats can be picked.
							for (int j = i; j < 4; j++) {
								menu.getItem(j).setVisible(false);
							}
							sheet.show();
						}else{
							Intent intent = new Intent(this, CognalysMobileVerificationActivity.class);
							startActivity(intent);
						}
					}else{
						// Any open processing dialog is closed before going to sign-in, and the
						// source extra tells FBActivity which screen sent the user.
						SweetAlertDialogUtil.dismissProcessingDialog();
						Intent verificationIntent = new Intent(this,FBActivity.class);
						verificationIntent.putExtra("source", "RideDetailsActivity");
						verificationIntent.putExtra("hasNavBar",false);
						startActivity(verificationIntent);
					}
				}else{
					String contentText = "Ride is full. Please try some other ride on this route.";
					SweetAlertDialogUtil.createInfoDialog(this, "Uh Oh!",
							contentText);
				}

				break;

		}
	}

	/**
	 * Treats any result other than ConstantsUtil.RESPONSE_ERROR as a submitted booking. In that
	 * case it opens BookingSubmittedActivity and clears this task with finishAffinity.
	 */
	protected void processBookingResponse(String result) {
		if (result.equals(ConstantsUtil.RESPONSE_ERROR)) {
			SweetAlertDialogUtil.dismissProcessingDialog();
			String contentText = "Error while submitting booking request. Please try again in sometime.";
			SweetAlertDialogUtil.createInfoDialog(this, "Oops...", contentText);
		} else {
			// Success is judged by the absence of the error marker, not by the content of the
			// reply.
			SweetAlertDialogUtil.dismissProcessingDialog();
			Intent intent = new Intent(this,BookingSubmittedActivity.class);
			startActivity(intent);
			finishAffinity();
		}
	}

	/**
	 * which is the id of the chosen bottom-sheet item, not a position. The one-seat item sets
	 * seatsString to "seat", the others to "seats".
	 */
	void onClick(String name, int which) {
		switch (which) {
			case R.id.selectoneseat:
				seatsBooked = 1;
				seatsString = "seat";
				break;
			case R.id.selecttwoseats:
				seatsBooked = 2;
				seatsString = "seats";
				break;
			case R.id.selectthreeseats:
				seatsBooked = 3;
				seatsString = "seats";
				break;
			case R.id.selectfourseats:
				seatsBooked = 4;
				seatsString = "seats";
				break;

		}
		// An id outside the four cases keeps the previous seatsBooked and seatsString, which start
		// as 0 and "seats".
		String contentText = "Request " + seatsBooked + " " + seatsString +" in the ride from " + fromLocation + " to " + toLocation + "?";
		SweetAlertDialogUtil.createActionDialog(this, SweetAlertDialog.SUCCESS_TYPE , "Are you sure?",
				contentText, "Yes, :)").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				SweetAlertDialogUtil.dismissActionDialog();
				// Nothing is sent until the confirmation is accepted, and the processing dialog
				// stays up while the request runs.
				JSONObject addBookingObject = new JSONObject();
				SweetAlertDialogUtil.createProcessingDialog(RideDetailsActivity.this, "Processing your Request...");
				try {
					// Every booking field is sent as a string: ride id, user id, driver id, seats,
					// segment counts and the rounded segment price.
					addBookingObject.put(ConstantsUtil.RIDE_ID_STRING, rideObject.getString(ConstantsUtil.ID_STRING));
					addBookingObject.put(ConstantsUtil.USER_ID_STRING, userId);
					addBookingObject.put(ConstantsUtil.OFFERER_ID_STRING, rideObject.getJSONObject(ConstantsUtil.USER_STRING)
							.getString(ConstantsUtil.ID_STRING));
					addBookingObject.put(ConstantsUtil.SEATS_BOOKED_STRING, Integer.toString(seatsBooked));
					addBookingObject.put(ConstantsUtil.FROM_COUNT_STRING, Integer.toString(startIndex));
					addBookingObject.put(ConstantsUtil.TO_COUNT_STRING, Integer.toString(endIndex));
					addBookingObject.put(ConstantsUtil.RIDE_PRICE_STRING, Integer.toString((int)Math.round(ridePriceValue)));
					url = mainWebservice + rideWebservice + "add-booking";
					// AsyncTaskUtil takes the method, the URL and the JSON body in this order.
					String urls[] = {AsyncTaskUtil.POST_REQUEST, url, addBookingObject.toString()};
					new AsyncTaskUtil(){
						@Override
						protected void onPostExecute(String result) {
							// The result goes to processBookingResponse, which shows the error
							// dialog or the submitted screen.
							SweetAlertDialogUtil.dismissProcessingDialog();
							processBookingResponse(result);
						}
					}.execute(urls);
				}catch (JSONException e) {
					if(MyApplicationUtil.isDebugMode()){
						e.printStackTrace();
					}
					SweetAlertDialogUtil.dismissProcessingDialog();
					String contentText = "Error while submitting request. Please try again in sometime.";
					SweetAlertDialogUtil.createInfoDialog(RideDetailsActivity.this, "Oops...", contentText);
				}
			}
		}).show();
	}
	/**
	 * Opens the chat with the driver, passing the sender and receiver ids, the ride id, the
	 * driver's first name, the segment counts as strings, the from and to names, the raw journey
	 * date and the driver's photo id. All of these come from assignValuesFromJson.
	 */
	private void contactUser(){
		Intent chatActivityIntent = new Intent();
		chatActivityIntent.setClass(this, ChatActivity.class);
		chatActivityIntent.putExtra(ConstantsUtil.SENDER_ID_STRING, userId);
		chatActivityIntent.putExtra(ConstantsUtil.RECEIVER_ID_STRING, receiverUserId);
		chatActivityIntent.putExtra(ConstantsUtil.RIDE_ID_STRING, rideId);
		chatActivityIntent.putExtra(ConstantsUtil.USER_NAME_STRING, userNameString);
		chatActivityIntent.putExtra(ConstantsUtil.FROM_COUNT_STRING,Integer.toString(startIndex));
		chatActivityIntent.putExtra(ConstantsUtil.TO_COUNT_STRING,Integer.toString(endIndex));
		chatActivityIntent.putExtra(ConstantsUtil.FROM_LOCATION_STRING, fromLocation);
		chatActivityIntent.putExtra(ConstantsUtil.TO_LOCATION_STRING, toLocation);
		chatActivityIntent.putExtra(ConstantsUtil.JOURNEY_DATE_STRING, originalDate);
		chatActivityIntent.putExtra(ConstantsUtil.FB_ID_STRING, fbId);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		startActivity(chatActivityIntent);
	}

	/**
	 * Opens CircleDetailsActivity for the tapped chip with its name and id.
	 */
	@Override
	public void onChipClick(Chip chip) {
		Intent intent = new Intent(getBaseContext(), CircleDetailsActivity.class);
		// The cast holds because setCirclesData only ever adds CircleTag chips.
		CircleTag circle = (CircleTag) chip;
		intent.putExtra("circleName", circle.getText());
		intent.putExtra("circleId", circle.getCircleId());
		this.startActivity(intent);
	}
}
