/*
 * Shows one ride the user offered, parsed from a JSON intent extra, and lists its bookings from
 * the ride web service so the offerer can accept, cancel, contact, rate or view each booker.
 * onCreate fills the header from the ride and calls loadRequests, whose Volley response goes to
 * showBookings, or to handleBookingsErrorResponse on failure. Row buttons go through onClick,
 * which copies the tapped booking into the bookingObject, bookingId, isApproved and bookerUserId
 * fields that the confirm dialogs and contactUser read later. A successful accept or cancel sets
 * reloadOfferedRides and reloads the list, and onBackPressed uses that flag to pick where to go.
 */
package in.normeto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.software.shell.fab.ActionButton;

import in.normeto.R;
import in.normeto.adapter.ManageRideRowAdapter;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.SweetAlertDialogUtil;
import in.normeto.view.LoadingView;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageRideActivity extends ActionBarActivity {

	private static String TAG = "ManageRideActivity";

	/**
	 * Base and ride path segments read from string resources in onCreate; every request URL is
	 * these two joined with a path and, where needed, an encoded id.
	 */
	String mainWebservice, rideWebservice;
	
	// Request details
	ListView listview;
	LoadingView loadView;
	
	TextView errorText1, errorText2;
	
	Button reloadRequests;
	
	/**
	 * The launching intent and its extras are kept so onBackPressed can check how this screen was
	 * opened.
	 */
	Intent rideDetailsBundleIntent;
	Bundle rideDetailsBundle;
	/**
	 * bookingObject holds the booking of the row last tapped; it is set in onClick and read by
	 * contactUser.
	 */
	JSONObject rideDetailsObject, bookingObject = null;
	/**
	 * The cancel and accept confirm listeners read this field when the user confirms, so it must
	 * still hold the tapped row's booking at that moment.
	 */
	String bookingId = null;
	String bookerUserId = null;
	/**
	 * Approved flag of the last tapped booking; a value of 1 sends a cancel to the post-approval
	 * path instead of the pre-approval one.
	 */
	int isApproved = 0;
	
	TextView tvFromLocation, tvToLocation, tvJourneyDateTime;
	
	/**
	 * stopovers keeps the ride's stops in order, and bookings point into it by index; bookingArray
	 * holds the last loaded bookings, whose positions match the list rows.
	 */
	JSONArray stopovers, bookingArray;
	
	String userId;
	
	String rideId, getBookingsUrl, url;
	
	/**
	 * Becomes true after any successful accept or cancel so that back navigation reopens the
	 * offered rides screen.
	 */
	boolean reloadOfferedRides = false;
	
	String estimatedDateTime;
	
	/**
	 * journeyDateStatus is the day-level comparison of the journey date with today: negative means
	 * the journey is in the past.
	 */
	int rideStatusValue, journeyDateStatus = 0;
	
	String rideUrl;
	TextView toolbarTitle; 
	TextView toolbarCancelRide;
	private ActionButton actionButton;

    String bookingArrayString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_manage_ride);
		
		rideDetailsBundleIntent = getIntent();
		rideDetailsBundle = rideDetailsBundleIntent.getExtras();
		
		// The ride arrives as a JSON string; the try block below parses it into rideId, rideUrl,
		// rideStatusValue and stopovers.
		String rideDetails = rideDetailsBundle.getString(ConstantsUtil.RIDE_DETAILS_STRING);
		
		SharedPreferences preferences = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
		userId = preferences.getString(ConstantsUtil.USER_ID_STRING, null);
		
		loadView = (LoadingView) findViewById(R.id.loadView);
		reloadRequests = (Button) findViewById(R.id.reload_requests);
		loadView.setVisibility(View.VISIBLE);
		
		listview = (ListView) findViewById(R.id.bookingList);
		errorText1 = (TextView) findViewById(R.id.error_text1);
		errorText2 = (TextView) findViewById(R.id.error_text2);
		
		// Must run before the date check below, because it assigns toolbarCancelRide, which that
		// check may hide.
		initToolbar();
		
		CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_BLUE_THEME);
		
		tvFromLocation = (TextView) findViewById(R.id.fromLocation);
		tvToLocation = (TextView) findViewById(R.id.toLocation);
		tvJourneyDateTime = (TextView) findViewById(R.id.journeyDateTime);
		
		try {
			rideDetailsObject = new JSONObject(rideDetails);
			
			stopovers = new JSONArray(rideDetailsObject.getString(ConstantsUtil.STOPOVERS_STRING));
			rideId = rideDetailsObject.getString(ConstantsUtil.ID_STRING);
			rideUrl = rideDetailsObject.getString(ConstantsUtil.RIDE_URL_STRING);
			rideStatusValue = rideDetailsObject.getInt(ConstantsUtil.STATUS_STRING);
			
			// The date and time arrive as separate strings; the time is parsed only so it can be
			// formatted again for the header.
			DateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
			DateFormat sdf = new SimpleDateFormat("H:mm");
			Date dateObj = df.parse(rideDetailsObject.getString(ConstantsUtil.JOURNEY_DATE_STRING));
			Date timeObj = sdf.parse(rideDetailsObject.getString(ConstantsUtil.JOURNEY_TIME_STRING));
			
			// Today is formatted and parsed again with the journey date's pattern to drop the time
			// of day, so compareTo works on whole days: a journey yesterday gives a negative
			// value, one today gives 0.
			Date currentDate = new Date();
			String todayString = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(currentDate);
			Date todayObj = df.parse(todayString);
			journeyDateStatus = dateObj.compareTo(todayObj); // negative if journeyDate is less than today's date
			
			// Hide cancel button if the journey date has passed or ride status is "not ok"
			if(rideStatusValue == ConstantsUtil.STATUS_NOT_OK || journeyDateStatus < 0) {
				toolbarCancelRide.setVisibility(View.GONE);
			}
			
			// The first stopover is the origin and the last is the destination.
			String sourceCity = stopovers.getJSONObject(0).getString(ConstantsUtil.CITY_STRING);
			String sourceAddress = stopovers.getJSONObject(0).getString(ConstantsUtil.ADDRESS_STRING);
			String destinationCity = stopovers.getJSONObject(stopovers.length()-1).getString(ConstantsUtil.CITY_STRING);
			String destinationAddress = stopovers.getJSONObject(stopovers.length()-1).getString(ConstantsUtil.ADDRESS_STRING);
			
			// When both ends are in the same city, the city names would be identical, so the
			// street addresses are shown instead.
			if(sourceCity.equalsIgnoreCase(destinationCity)) {
				tvFromLocation.setText(sourceAddress);
				tvToLocation.setText(destinationAddress);
				
			} else {
				tvFromLocation.setText(sourceCity);
				tvToLocation.setText(destinationCity);
			}
			
			// Produces weekday, month and day, a hyphen, then the 12-hour time with AM or PM; the
			// share message reuses this string.
			estimatedDateTime = new SimpleDateFormat("EEE, MMM d", Locale.ENGLISH).format(dateObj) + "-" + new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(timeObj);
			tvJourneyDateTime.setText(estimatedDateTime);
			
		} catch(Exception e) {
			if(MyApplicationUtil.isDebugMode()) e.printStackTrace();
		}
		
		// Read before loadRequests, which builds its URL from these two values.
		mainWebservice = getResources().getString(R.string.main_webservice);
		rideWebservice = getResources().getString(R.string.ride_webservice);
		
		loadRequests();
	}
	
	@Override
	public void onBackPressed() {
		// Where both checks fail, the default back behaviour applies. Otherwise the offered rides
		// screen is opened when an action changed bookings or the screen was launched while the
		// app was not open, and a screen opened from a notification while the app was open just
		// finishes.
		if (reloadOfferedRides
				|| (rideDetailsBundleIntent.hasExtra(ConstantsUtil.IS_APP_OPEN_STRING) && rideDetailsBundle
						.getBoolean(ConstantsUtil.IS_APP_OPEN_STRING) == false)) {
			
			// If activity needs to be reloaded or 
			// if it was started while the app was not open
			Intent intent = new Intent();
			intent.setClass(ManageRideActivity.this, NavRidesOfferedActivity.class);
			startActivity(intent);
			finish();
		} else if (rideDetailsBundleIntent.hasExtra(ConstantsUtil.SOURCE_STRING) 
                && rideDetailsBundle.getString(ConstantsUtil.SOURCE_STRING).equalsIgnoreCase(ConstantsUtil.NOTIFICATION_STRING)) {
            if(rideDetailsBundleIntent.hasExtra(ConstantsUtil.IS_APP_OPEN_STRING)
                    && rideDetailsBundle.getBoolean(ConstantsUtil.IS_APP_OPEN_STRING) == false) {
                Intent intent = new Intent();
                intent.setClass(ManageRideActivity.this, NavRidesOfferedActivity.class);
                startActivity(intent);
                finish();
            } else {
                finish();
            }
        } else {
			super.onBackPressed();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so NetworkAvailableUtil is given whichever activity is currently
		// in the foreground.
		NetworkAvailableUtil.setDialogActivity(this);
	}
	
	/**
	 * Binds the toolbar views; the back button calls onBackPressed so it follows the same
	 * navigation rules as the system back key.
	 */
	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		
		setSupportActionBar(toolbar);
		
		toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
		
		toolbarCancelRide = (TextView) toolbar.findViewById(R.id.toolbarCancelRide);
		
		ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		toolbarTitle.setText("Manage Ride");
	}
	
	/**
	 * Receives the raw bookings response. It first dismisses any processing dialog, because a
	 * reload after an accept or cancel arrives here with one still open. Each booking is enriched
	 * with derived location labels plus the ride's status and journey date and time, then
	 * serialized to one string per row for ManageRideRowAdapter.
	 */
	protected void showBookings(String bookingArrayString) {
		SweetAlertDialogUtil.dismissProcessingDialog();
		
		loadView.setVisibility(View.GONE);
		errorText1.setVisibility(View.GONE);
		errorText2.setVisibility(View.GONE);
		
		listview.setVisibility(View.VISIBLE);
		reloadRequests.setVisibility(View.GONE);
		
		try {
			listview.setVisibility(View.VISIBLE);
			
			// Keeps the parsed array in the field; the row callbacks and onClick look bookings up
			// in it by position.
			bookingArray = new JSONArray(bookingArrayString);
			if(bookingArray.length() > 0) {
				
				String[] values = new String[bookingArray.length()];
				
				for(int i = 0; i < bookingArray.length(); i++) {
					JSONObject bookingObject = bookingArray.getJSONObject(i);
					
					// The booking's from and to counts are indexes into stopovers marking where
					// this booker joins and leaves.
					JSONObject fromObject = stopovers.getJSONObject(bookingObject.getInt(ConstantsUtil.FROM_COUNT_STRING));
					JSONObject toObject = stopovers.getJSONObject(bookingObject.getInt(ConstantsUtil.TO_COUNT_STRING));
					
					String fromLocation, toLocation;
					// Same city: each label is the address up to its first comma, so "12 Park St,
					// Indiranagar" becomes "12 Park St". Because the check is indexOf > 0, an
					// address with no comma, or with one only at index 0, is kept whole.
					if(fromObject.getString(ConstantsUtil.CITY_STRING).equalsIgnoreCase(toObject.getString(ConstantsUtil.CITY_STRING))) {
						String fromAddress = fromObject.getString(ConstantsUtil.ADDRESS_STRING);
						String toAddress = toObject.getString(ConstantsUtil.ADDRESS_STRING);
						
						int fromAddressIndex = fromAddress.length();
						int toAddressIndex = toAddress.length();
						
						if(fromAddress.indexOf(",") > 0) {
							fromAddressIndex = fromAddress.indexOf(",");
						}
						if(toAddress.indexOf(",") > 0) {
							toAddressIndex = toAddress.indexOf(",");
						}
						
						fromLocation = fromAddress.substring(0, fromAddressIndex);
						toLocation = toAddress.substring(0, toAddressIndex);
					} else {
						fromLocation = fromObject.getString(ConstantsUtil.CITY_STRING);
						toLocation = toObject.getString(ConstantsUtil.CITY_STRING);
					}

					// These puts change the objects held inside bookingArray itself, so later
					// lookups by position also see the added keys.
					bookingObject.put(ConstantsUtil.FROM_LOCATION_STRING, fromLocation);
					bookingObject.put(ConstantsUtil.TO_LOCATION_STRING, toLocation);

					// Adds the ride's status and journey date and time to each row string
					// alongside the booking's own data.
					bookingObject.put(ConstantsUtil.RIDE_STATUS_STRING, rideStatusValue);
					
					bookingObject.put(ConstantsUtil.JOURNEY_DATE_STRING, rideDetailsObject.getString(ConstantsUtil.JOURNEY_DATE_STRING));
					bookingObject.put(ConstantsUtil.JOURNEY_TIME_STRING, rideDetailsObject.getString(ConstantsUtil.JOURNEY_TIME_STRING));
					
					values[i] = bookingObject.toString();
				}
				
				// Both callbacks get a row position, which indexes bookingArray because rows were
				// built in the array's order.
				ManageRideRowAdapter adapter = new ManageRideRowAdapter(getBaseContext(), values) {
					@Override
					public void rateUser(int position) {
						// Recomputes the same location labels as the row, then opens
						// AddReviewActivity with the ride's owner as reviewer, the booker as
						// reviewee and the offerer role marker.
						try {
							JSONObject bookingObject = bookingArray.getJSONObject(position);
							JSONObject fromObject = stopovers.getJSONObject(bookingObject.getInt(ConstantsUtil.FROM_COUNT_STRING));
							JSONObject toObject = stopovers.getJSONObject(bookingObject.getInt(ConstantsUtil.TO_COUNT_STRING));
							
							String fromLocation, toLocation;
							if(fromObject.getString(ConstantsUtil.CITY_STRING).equalsIgnoreCase(toObject.getString(ConstantsUtil.CITY_STRING))) {
								String fromAddress = fromObject.getString(ConstantsUtil.ADDRESS_STRING);
								String toAddress = toObject.getString(ConstantsUtil.ADDRESS_STRING);
								
								int fromAddressIndex = fromAddress.length();
								int toAddressIndex = toAddress.length();
								
								if(fromAddress.indexOf(",") > 0) {
									fromAddressIndex = fromAddress.indexOf(",");
								}
								if(toAddress.indexOf(",") > 0) {
									toAddressIndex = toAddress.indexOf(",");
								}
								
								fromLocation = fromAddress.substring(0, fromAddressIndex);
								toLocation = toAddress.substring(0, toAddressIndex);
							} else {
								fromLocation = fromObject.getString(ConstantsUtil.CITY_STRING);
								toLocation = toObject.getString(ConstantsUtil.CITY_STRING);
							}

							String bookingId = bookingObject.getString(ConstantsUtil.ID_STRING);
							String bookerUserId = bookingObject.getJSONObject(ConstantsUtil.USER_STRING).getString(ConstantsUtil.ID_STRING);
							
							String offererUserId = rideDetailsObject.getString(ConstantsUtil.USER_ID_STRING);
							String journeyDate = rideDetailsObject.getString(ConstantsUtil.JOURNEY_DATE_STRING);
							
							String revieweeName = bookingObject.getJSONObject(ConstantsUtil.USER_STRING).getString(ConstantsUtil.FIRST_NAME_STRING);
							
							Intent addReviewIntent = new Intent();
							addReviewIntent.setClass(ManageRideActivity.this, AddReviewActivity.class);

							addReviewIntent.putExtra(ConstantsUtil.FIRST_NAME_STRING, revieweeName);
							addReviewIntent.putExtra(ConstantsUtil.BY_USER_ID_STRING, offererUserId);
							addReviewIntent.putExtra(ConstantsUtil.FOR_USER_ID_STRING, bookerUserId);
							addReviewIntent.putExtra(ConstantsUtil.RIDE_ID_STRING, rideId);
							addReviewIntent.putExtra(ConstantsUtil.FROM_LOCATION_STRING, fromLocation);
							addReviewIntent.putExtra(ConstantsUtil.TO_LOCATION_STRING, toLocation);
							addReviewIntent.putExtra(ConstantsUtil.JOURNEY_DATE_STRING, journeyDate);
							addReviewIntent.putExtra(ConstantsUtil.BOOKING_ID_STRING, bookingId);
							addReviewIntent.putExtra(ConstantsUtil.REVIEWER_STRING, ConstantsUtil.OFFERER_STRING);

							startActivity(addReviewIntent);
							overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						} catch (JSONException e) {
							if(MyApplicationUtil.isDebugMode()) e.printStackTrace();
						}
					}
					
					@Override
					public void viewProfile(int position) {
						// Passes the booker's nested user JSON as a string; if it cannot be read,
						// the profile screen still opens with a null extra.
						String userDetailString = null;
						try {
							userDetailString = bookingArray.getJSONObject(position).getString(ConstantsUtil.USER_STRING);
						} catch (JSONException e) {
							if(MyApplicationUtil.isDebugMode()) e.printStackTrace();
						}
						
						Intent userProfileActivityIntent = new Intent();
						userProfileActivityIntent.setClass(ManageRideActivity.this, UserPublicProfileActivity.class);
						userProfileActivityIntent.putExtra(ConstantsUtil.USER_DETAILS_STRING, userDetailString);
						
						startActivity(userProfileActivityIntent);
					}
				};
				
				listview.setAdapter(adapter);
				
				// Taps on a row itself do nothing; its buttons are handled by onClick.
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					}
				});
			} else {
				// No bookings: both messages are shown, and for a past journey they are replaced
				// with a completed-ride message, otherwise the texts keep what they already hold.
				loadView.setVisibility(View.GONE);
				errorText1.setVisibility(View.VISIBLE);
				errorText2.setVisibility(View.VISIBLE);
				
				if(journeyDateStatus < 0) {
					errorText1.setText("Ride Completed.");
					errorText2.setText("You did not receive any booking for this ride.");
				}
				
				listview.setVisibility(View.GONE);
				reloadRequests.setVisibility(View.GONE);
			}
		} catch (JSONException e1) {
			// A response that is not a JSON array is handled the same way as a network failure.
			handleBookingsErrorResponse();
		}
	}
	
	/**
	 * Hides the loader, messages and list, shows the reload button, and reports the failure in an
	 * error dialog.
	 */
	private void handleBookingsErrorResponse() {
		// A reload after an accept or cancel action comes here with its processing dialog open.
		SweetAlertDialogUtil.dismissProcessingDialog();
		loadView.setVisibility(View.GONE);
		errorText1.setVisibility(View.GONE);
		errorText2.setVisibility(View.GONE);
		
		listview.setVisibility(View.GONE);
		reloadRequests.setVisibility(View.VISIBLE);
		
		SweetAlertDialog errorDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
		errorDialog.setTitleText("Uh Oh!");
		errorDialog.setContentText("Error in loading requests. Please try again later.");
		errorDialog.show();
	}
	
	/**
	 * Dispatches toolbar clicks by view id to ride cancellation or to sharing the ride text.
	 */
	public void onRideMenuClick(View v) {
		switch(v.getId()) {
		case R.id.toolbarCancelRide:
			cancelRide();
			
			break;
			
		case R.id.toolbar_shareRide:
			String message = processForRideShareButton();

			CommonFunctionsUtil.shareOnSocialPlatforms(this, ConstantsUtil.SHARE_RIDE_TITLE_STRING, message);
			
			break;
		}
	}
	
	/**
	 * Handles every row button. The button sits three levels below the row view, and the row's
	 * parent is the ListView, whose getPositionForView gives the index into bookingArray; changing
	 * the row layout nesting breaks this lookup.
	 */
	public void onClick(View v) {
		// To find the action item which warrants the event
		
		View parentRow = (View) v.getParent().getParent().getParent();
		ListView listView = (ListView) parentRow.getParent();
		final int position = listView.getPositionForView(parentRow);
		
		try {
			// Copies the tapped booking out of the array and stores its id, approval flag and
			// booker id in fields for the handlers below.
			bookingObject = new JSONObject(bookingArray.get(position).toString());
			
			bookingId = bookingObject.getString(ConstantsUtil.ID_STRING);
			isApproved = bookingObject.getInt(ConstantsUtil.APPROVED_STRING);
			bookerUserId = bookingObject.getJSONObject(ConstantsUtil.USER_STRING).getString(ConstantsUtil.ID_STRING);
		} catch(JSONException e) {
			if(MyApplicationUtil.isDebugMode()) e.printStackTrace();
			
			String contentText = "Error in processing request. Please contact the customer care";

			// The action is abandoned and nothing is sent when the booking cannot be read.
			SweetAlertDialogUtil.createInfoDialog(this, "Oops...", contentText);
			
			return;
		}
		
		switch(v.getId()) {
			case R.id.cancelBooking:
				String contentText = "Do you really want to cancel this booking?";
				SweetAlertDialogUtil.createActionDialog(this, SweetAlertDialog.WARNING_TYPE, "Are you sure?", contentText, "Yes, cancel it")
			    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						SweetAlertDialogUtil.dismissActionDialog();
						SweetAlertDialogUtil.createProcessingDialog(ManageRideActivity.this, "Processing your Request...");
						
						// An unapproved booking is cancelled through cbpre and an approved one
						// (isApproved 1) through cbpost.
						url = mainWebservice + rideWebservice + "manage-booking/cbpre/" + URLEncoder.encode(bookingId);
						
						if(isApproved == 1) {
							url = mainWebservice + rideWebservice + "manage-booking/cbpost/" + URLEncoder.encode(bookingId);
						}
						
						processOffererAction(url);
					}
				})
			    .show();
				
				break;
				
			case R.id.acceptBooking:
				String acceptContentText = "Accept this booking?";
				SweetAlertDialogUtil.createActionDialog(this, SweetAlertDialog.SUCCESS_TYPE, "Are you sure?", acceptContentText, "Yes, :)")
			    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						SweetAlertDialogUtil.dismissActionDialog();
						SweetAlertDialogUtil.createProcessingDialog(ManageRideActivity.this, "Processing your Request...");
						
						// Accepting uses the cbr path with the same encoded booking id.
						url = mainWebservice + rideWebservice + "manage-booking/cbr/" + URLEncoder.encode(bookingId);
						
						processOffererAction(url);
					}
				})
			    .show();
				
				break;
			case R.id.contactBooker:
				// Uses the bookingObject and bookerUserId just set above for this row.
				contactUser();
				
				break;
		}
	}
	
	/**
	 * Dispatches floating action clicks: opening the full ride view with the whole ride JSON, or
	 * retrying the bookings load.
	 */
	public void onActionButtonClick(View v) {
		switch(v.getId()) {
			case R.id.viewRide:
				Intent viewRideActivityIntent = new Intent();
				viewRideActivityIntent.setClass(this, ViewRideActivity.class);
				viewRideActivityIntent.putExtra(ConstantsUtil.RIDE_DETAILS_STRING, rideDetailsObject.toString());
				startActivity(viewRideActivityIntent);
				
				break;
				
			case R.id.reload_requests:
				// The request is asynchronous, so the loading state set below is in place before
				// its response reaches showBookings or the error handler.
				loadRequests();
				
				loadView.setVisibility(View.VISIBLE);
				errorText1.setVisibility(View.GONE);
				errorText2.setVisibility(View.GONE);
				
				listview.setVisibility(View.GONE);
				reloadRequests.setVisibility(View.GONE);
				break;
		}
	}

	// ACTION HANDLERS
	private void processOffererAction(String url) {
		// Sends the chosen booking action as a GET. On success the server's reply text is shown as
		// a toast and the list reloads, leaving the processing dialog for showBookings or
		// handleBookingsErrorResponse to dismiss. On failure the dialog is dismissed here and the
		// list stays as it was.
		StringRequest req = new StringRequest(Request.Method.GET, url,
			    new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						reloadOfferedRides = true;
						Toast.makeText(getBaseContext(), response, Toast.LENGTH_LONG).show();
						loadRequests();
					}
			    }, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(MyApplicationUtil.isDebugMode()) error.printStackTrace();
						SweetAlertDialogUtil.dismissProcessingDialog();
						Toast.makeText(getBaseContext(), "Error in processing request. Please try again later.", Toast.LENGTH_LONG).show();
					}
			    });

		MyApplicationUtil.getInstance().addToRequestQueue(req);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}

		if (id == android.R.id.home) { // Respond to the action bar's Up/Home button
			onBackPressed();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the share text from the header labels, estimatedDateTime and the base URL joined with
	 * the ride's path. If anything throws, the fixed invite message is returned instead.
	 */
	public String processForRideShareButton() {
		try {
			String rideURL = ConstantsUtil.RYDO_BASE_URL + rideUrl;

			return "Hey, check out my Rydo carpool from " + tvFromLocation.getText().toString() + " to "
					+ tvToLocation.getText().toString() +
					". Leaving on " + estimatedDateTime + ". " + rideURL + " \nShared from the Rydo Android app! Get it here - https://play.google.com/store/apps/details?id=in.rydo&hl=en Let's Rydo!";
		} catch (Exception e) {
			if(MyApplicationUtil.isDebugMode()) e.printStackTrace();
		}

		return ConstantsUtil.INVITE_FRIENDS_MESSAGE_STRING;
	}
	
	private void loadRequests() {
		// Each call builds a fresh URL from rideId and queues a new request on the
		// application-wide Volley queue; Volley delivers both callbacks on the main thread, so
		// they can touch the views directly.
		getBookingsUrl = mainWebservice + rideWebservice + "bookings/ri/" + URLEncoder.encode(rideId);

		StringRequest req = new StringRequest(Request.Method.GET, getBookingsUrl,
			    new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						showBookings(response);
					}
			    }, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(MyApplicationUtil.isDebugMode()) error.printStackTrace();
						handleBookingsErrorResponse();
					}
			    });

		MyApplicationUtil.getInstance().addToRequestQueue(req);
	}
	
	/**
	 * Asks for confirmation, then posts the ride id and the stored user id as JSON through
	 * AsyncTaskUtil. The urls array is ordered as request method, URL, then body.
	 */
	private void cancelRide() {
		String contentText = "Do you really want to cancel this ride?";
		SweetAlertDialogUtil.createActionDialog(this, SweetAlertDialog.WARNING_TYPE, "Are you sure?", contentText, "Yes, cancel it")
	    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				SweetAlertDialogUtil.dismissActionDialog();
				SweetAlertDialogUtil.createProcessingDialog(ManageRideActivity.this, "Processing your Request...");
				
				JSONObject cancelRideObject = new JSONObject();
				
				url = mainWebservice + rideWebservice + "cancel-ride";
				
				try {
					cancelRideObject.put(ConstantsUtil.RIDE_ID_STRING, rideDetailsObject.getString(ConstantsUtil.ID_STRING));
					cancelRideObject.put(ConstantsUtil.USER_ID_STRING, userId);
					
					String urls[] = new String[] { AsyncTaskUtil.POST_REQUEST, url, cancelRideObject.toString() };
					new AsyncTaskUtil() {
						@Override
						protected void onPostExecute(String result) {
							SweetAlertDialogUtil.dismissProcessingDialog();
							
							processCancelRideResponse(result);
						}
					}.execute(urls);
				} catch (JSONException e) {
					// Reached only when building the JSON body fails, in which case no request is
					// sent.
					SweetAlertDialogUtil.dismissProcessingDialog();
					
					String contentText = "Error while submitting request. Please try again in sometime.";

					SweetAlertDialogUtil.createInfoDialog(ManageRideActivity.this, "Oops...", contentText);
				}
			}
		})
	    .show();
	}
	
	/**
	 * Only a result exactly equal to RESPONSE_SUCCESS counts as cancelled; that case opens the
	 * offered rides screen and finishes this one, and any other result leaves the user here with
	 * an error toast.
	 */
	private void processCancelRideResponse(String result) {
		if(result.equals(ConstantsUtil.RESPONSE_SUCCESS)) {
			Toast.makeText(getBaseContext(), "Ride cancelled successfully", Toast.LENGTH_LONG).show();
			
			Intent navRidesOfferedActivity = new Intent();
			navRidesOfferedActivity.setClass(this, NavRidesOfferedActivity.class);
			startActivity(navRidesOfferedActivity);

			finish();
		} else {
			Toast.makeText(getBaseContext(), "Error while submitting request. Please try again in sometime.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Opens the chat with the booker of the last tapped row, passing both user ids, the ride id
	 * and a flag to show the ride details button.
	 */
	private void contactUser() {
		Intent chatActivityIntent = new Intent();
		chatActivityIntent.setClass(this, ChatActivity.class);
		
		chatActivityIntent.putExtra(ConstantsUtil.SENDER_ID_STRING, userId);
		chatActivityIntent.putExtra(ConstantsUtil.RECEIVER_ID_STRING, bookerUserId);
		chatActivityIntent.putExtra(ConstantsUtil.RIDE_ID_STRING, rideId);
		chatActivityIntent.putExtra("showRideDetailsButton", true);
		
		// Method to find data associated with booking
		// To be passed into chatActivityIntent
		try {
			// Derives the booker's segment labels with the same rule as the list rows and sends
			// the stop indexes as strings.
			int fromCount = bookingObject.getInt(ConstantsUtil.FROM_COUNT_STRING);
			int toCount = bookingObject.getInt(ConstantsUtil.TO_COUNT_STRING);
			JSONObject fromObject = stopovers.getJSONObject(fromCount);
			JSONObject toObject = stopovers.getJSONObject(toCount);

			String fromLocation, toLocation;
			if(fromObject.getString(ConstantsUtil.CITY_STRING).equalsIgnoreCase(toObject.getString(ConstantsUtil.CITY_STRING))) {
				String fromAddress = fromObject.getString(ConstantsUtil.ADDRESS_STRING);
				String toAddress = toObject.getString(ConstantsUtil.ADDRESS_STRING);

				int fromAddressIndex = fromAddress.length();
				int toAddressIndex = toAddress.length();

				if(fromAddress.indexOf(",") > 0) {
					fromAddressIndex = fromAddress.indexOf(",");
				}
				if(toAddress.indexOf(",") > 0) {
					toAddressIndex = toAddress.indexOf(",");
				}

				fromLocation = fromAddress.substring(0, fromAddressIndex);
				toLocation = toAddress.substring(0, toAddressIndex);
			} else {
				fromLocation = fromObject.getString(ConstantsUtil.CITY_STRING);
				toLocation = toObject.getString(ConstantsUtil.CITY_STRING);
			}
			
			// In manageRideActivity, the other chat participant is the booker
			chatActivityIntent.putExtra(ConstantsUtil.USER_NAME_STRING, 
					bookingObject.getJSONObject(ConstantsUtil.USER_STRING).getString(ConstantsUtil.FIRST_NAME_STRING));
			chatActivityIntent.putExtra(ConstantsUtil.FROM_COUNT_STRING, Integer.toString(fromCount));
			chatActivityIntent.putExtra(ConstantsUtil.TO_COUNT_STRING, Integer.toString(toCount));
			chatActivityIntent.putExtra(ConstantsUtil.FROM_LOCATION_STRING, fromLocation);
			chatActivityIntent.putExtra(ConstantsUtil.TO_LOCATION_STRING, toLocation);
			
			String originalDate = rideDetailsObject.getString(ConstantsUtil.JOURNEY_DATE_STRING);
			
			chatActivityIntent.putExtra(ConstantsUtil.JOURNEY_DATE_STRING, originalDate);
			
            chatActivityIntent.putExtra(ConstantsUtil.FB_ID_STRING, 
				bookingObject.getJSONObject(ConstantsUtil.USER_STRING).getString(ConstantsUtil.FB_ID_STRING));
			
		} catch (JSONException e) {
			// On a JSON failure only a toast is shown; the chat still opens with whichever extras
			// were added before the failure.
			if(MyApplicationUtil.isDebugMode()) e.printStackTrace();
			
			Toast.makeText(getBaseContext(), "Unable to contact booker. Please contact customer care.",
                    Toast.LENGTH_SHORT).show();
		}
		
		// Sets a slide animation for the chat screen.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		startActivity(chatActivityIntent);
	}
}
