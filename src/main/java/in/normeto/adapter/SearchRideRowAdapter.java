/*
 * Turns each ride, given as a JSON string, into one row of a ride search list, filling the row
 * from the ride, its driver object and its stopover array. The from and to counts pick the
 * searcher's leg out of the stopovers. That leg decides the shown addresses, the summed seat
 * price, and the departure time shifted by the durations up to the pickup. The shown date is then
 * replaced by Today, Tomorrow or Yesterday where it matches, and a ride dated today more than 120
 * past its estimated time is marked completed. Any JSON or parse failure stops the filling early
 * and returns the row as far as it got.
 */
package in.normeto.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.normeto.R;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.UserImageStorageUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * values holds one ride JSON string per row; the same array goes to ArrayAdapter, so the row count
 * is its length.
 */
public class SearchRideRowAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;

	public SearchRideRowAdapter(Context context, String[] values) {
		super(context, R.layout.adapter_search_ride_row, values);
		this.context = context;
		this.values = values;
	}

	/**
	 * Holds the row's looked-up views; getView builds a fresh one per call and stores it as the
	 * row's tag.
	 */
	static class ViewHolder {
		ImageView userImage, ratingImage, fbImage;
		TextView userName, journeyDate, journeyTime, fromLocation, toLocation,
				userRating, ridePrice, tvRidePrice, seatsAvailable, userAge,
				fbFriends, tvSeatsAvailable, tvCircleCount, circlesText;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is never reused, so each row starts
		// from the layout's defaults; this is why the branches below can hide views without
		// resetting the other case.
		View rowView = inflater.inflate(R.layout.adapter_search_ride_row,
				parent, false);

		// configure view holder
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.userImage = (ImageView) rowView.findViewById(R.id.userImage);
		viewHolder.userName = (TextView) rowView.findViewById(R.id.userName);
		viewHolder.userRating = (TextView) rowView.findViewById(R.id.userRating);
		viewHolder.userAge = (TextView) rowView.findViewById(R.id.userAge);
		viewHolder.ratingImage = (ImageView) rowView.findViewById(R.id.ratingImage);
		viewHolder.fbImage = (ImageView) rowView.findViewById(R.id.fbImage);
		viewHolder.fbFriends = (TextView) rowView.findViewById(R.id.fbFriends);
		viewHolder.journeyDate = (TextView) rowView
				.findViewById(R.id.journeyDate);
		viewHolder.journeyTime = (TextView) rowView
				.findViewById(R.id.journeyTime);
		viewHolder.fromLocation = (TextView) rowView
				.findViewById(R.id.fromLocation);
		viewHolder.toLocation = (TextView) rowView
				.findViewById(R.id.toLocation);
		viewHolder.ridePrice = (TextView) rowView.findViewById(R.id.ridePrice);
		viewHolder.tvRidePrice = (TextView) rowView.findViewById(R.id.tvRidePrice);
		viewHolder.seatsAvailable = (TextView) rowView
				.findViewById(R.id.seatsAvailable);
		viewHolder.tvSeatsAvailable = (TextView) rowView
				.findViewById(R.id.tvSeatsAvailable);
		viewHolder.tvCircleCount = (TextView) rowView
				.findViewById(R.id.circleCount);
		viewHolder.circlesText = (TextView) rowView
                .findViewById(R.id.circlesText);
		rowView.setTag(viewHolder);

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		double ridePriceValue = 0;
		JSONObject ride = new JSONObject();

		try {
			// A malformed string leaves ride empty; the first getString below then throws, and the
			// outer catch returns the bare row.
			ride = new JSONObject(values[position]);
		} catch (JSONException e1) {
			if (MyApplicationUtil.isDebugMode()) {
				e1.printStackTrace();
			}
		}
		try {
			// Stopovers are stored as a JSON string inside the ride, so they are parsed in a
			// second step; each entry is read for an address, a price and a duration.
			JSONArray stopovers = new JSONArray(
					ride.getString(ConstantsUtil.STOPOVERS_STRING));
			JSONObject userObject = ride
					.getJSONObject(ConstantsUtil.USER_STRING);

			String fbId = userObject.getString(ConstantsUtil.FB_ID_STRING);
			// set user image
			UserImageStorageUtil.setUserImage(fbId, holder.userImage);

			int start;
			// start and end index the searcher's leg in stopovers; without counts the whole route
			// is used, e.g. 4 stopovers give 0 to 3.
			if (ride.has(ConstantsUtil.FROM_COUNT_STRING)) {
				start = ride.getInt(ConstantsUtil.FROM_COUNT_STRING);
			} else {
				start = 0;
			}

			int end;
			if (ride.has(ConstantsUtil.TO_COUNT_STRING)) {
				end = ride.getInt(ConstantsUtil.TO_COUNT_STRING);
			} else {
				end = stopovers.length() - 1;
			}

			holder.userName.setText(userObject
					.getString(ConstantsUtil.FIRST_NAME_STRING));
			// logic to display userAge,userRating,fbFriends
			if(userObject.has(ConstantsUtil.FB_FRIENDS_STRING) &&
					userObject.getInt(ConstantsUtil.FB_FRIENDS_STRING) != 0) {
				holder.fbFriends.setText(userObject
						.getString(ConstantsUtil.FB_FRIENDS_STRING) + " friends");
			} else {
				// A missing friend count or a count of 0 hides both the icon and the text.
				holder.fbImage.setVisibility(View.INVISIBLE);
				holder.fbFriends.setVisibility(View.INVISIBLE);
			}
			if(userObject.has(ConstantsUtil.DOB_STRING) && 
					!userObject.getString(ConstantsUtil.DOB_STRING).trim().isEmpty()) {
				// The date of birth is read as day/month/year; any other shape throws
				// ParseException and hides the age.
				DateFormat dfdob = new SimpleDateFormat("dd/MM/yyyy"); 
				Date dateObjdob = null; 
				Date today = new Date(); 
				int age = 0; 
				try { 
					dateObjdob = dfdob.parse(userObject.getString(ConstantsUtil.DOB_STRING)); 
					// Age in whole years: one less while this year's birthday is still to come.
					age = today.getYear() - dateObjdob.getYear(); 
					if (today.getMonth() < dateObjdob.getMonth() || (today.getMonth() == dateObjdob.getMonth() && today.getDate() < dateObjdob.getDate()))
						age--;
				} catch (ParseException e) { 
					if (MyApplicationUtil.isDebugMode()) {
						e.printStackTrace();
					}

					holder.userAge.setVisibility(View.GONE);
				}
				// An age of 0, from a parse failure or a birth within the year, hides the age field.
				if(age == 0) {
					holder.userAge.setVisibility(View.GONE); 
				} else if (age != 0 && userObject.getInt(ConstantsUtil.RATING_STRING) == 0) {
					holder.userAge.setText(age + " yr");		
				} else if (age != 0 && userObject.getInt(ConstantsUtil.RATING_STRING) != 0) {
					// A nonzero rating, which is shown below, adds a trailing comma after the age;
					// a zero rating is hidden, so the comma is left off.
					holder.userAge.setText(age + " yr,");				
				}
			} else {
				holder.userAge.setVisibility(View.GONE);
			}
			if(userObject.has(ConstantsUtil.USER_CIRCLES_STRING)) {
				// Circles also arrive as a JSON string; only their count is shown, and an empty
				// array hides both the count and its label.
				JSONArray userCircleArray = new JSONArray(userObject.getString(ConstantsUtil.USER_CIRCLES_STRING));
				holder.tvCircleCount.setText(Integer.toString(userCircleArray.length()));
				if(userCircleArray.length() == 0) {
					holder.tvCircleCount.setVisibility(View.INVISIBLE);
					holder.circlesText.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.tvCircleCount.setVisibility(View.INVISIBLE);
				holder.circlesText.setVisibility(View.INVISIBLE);
			}
			// getInt throws on a missing rating key, which jumps to the outer catch and leaves
			// locations, price, seats and date unfilled.
			if(userObject.getInt(ConstantsUtil.RATING_STRING) == 0) {
				holder.userRating.setVisibility(View.INVISIBLE);
				holder.ratingImage.setVisibility(View.INVISIBLE);
			} else {
				holder.userRating.setVisibility(View.VISIBLE);
				holder.ratingImage.setVisibility(View.VISIBLE);
				holder.userRating.setText(userObject
						.getString(ConstantsUtil.RATING_STRING));
			}
			holder.fromLocation.setText(stopovers.getJSONObject(start)
					.getString(ConstantsUtil.ADDRESS_STRING));
			holder.toLocation.setText(stopovers.getJSONObject(end).getString(
					ConstantsUtil.ADDRESS_STRING));

			// Price is the sum of the stopover prices after start up to and including end, so the
			// price at start is left out; e.g. start 0 and end 2, with 150.4 and 99.8 at indexes 1
			// and 2, give 250.2, shown as 250.
			for (int i = start + 1; i <= end; i++) {
				ridePriceValue += stopovers.getJSONObject(i).getDouble(
						ConstantsUtil.PRICE_STRING);
			}

			// Html.fromHtml turns the entity into its character before the rounded whole-number
			// price is appended.
			holder.ridePrice.setText(Html.fromHtml("&#8377;").toString() + " "
					+ Integer.toString((int) Math.round(ridePriceValue)));
			holder.tvRidePrice.setText("/seat");
			int numOfSeats = Integer.parseInt(ride
					.getString(ConstantsUtil.SEATS_AVAILABLE_STRING));
			holder.seatsAvailable.setText(Integer.toString(numOfSeats));
			// Every row gets this background; a full ride with 0 seats overrides it with a second
			// color and shows FULL in place of the number.
			rowView.setBackgroundColor(Color.parseColor("#ffffff"));
			if(numOfSeats == 0) {
				holder.tvSeatsAvailable.setVisibility(View.INVISIBLE);
				holder.seatsAvailable.setText("FULL");
				rowView.setBackgroundColor(Color.parseColor("#ecf0f1"));
			} else if(numOfSeats == 1) {
				holder.tvSeatsAvailable.setText("seat");
			} else {
				holder.tvSeatsAvailable.setText("seats");
			}
			long estimatedMilliSecShift = 0;

			// Durations are in seconds, summed from index 0 through start inclusive and then
			// turned into milliseconds; e.g. start 1 with durations 0 and 1800 gives 1,800,000 ms
			// added to the ride's start.
			for (int i = 0; i <= start; i++) {
				estimatedMilliSecShift += (stopovers.getJSONObject(i)
						.getLong(ConstantsUtil.DURATION_STRING)) * 1000;
			}

			String journeyDateString = ride.getString(ConstantsUtil.JOURNEY_DATE_STRING);
			String journeyTimeString = ride.getString(ConstantsUtil.JOURNEY_TIME_STRING); 

			// getEstimatedDateTime returns the shifted date at index 0 and the shifted time at
			// index 1.
			String[] estimatedDateTime = CommonFunctionsUtil
					.getEstimatedDateTime(journeyDateString, journeyTimeString,
							estimatedMilliSecShift);

			holder.journeyDate.setText(estimatedDateTime[0]);
			holder.journeyTime.setText(estimatedDateTime[1]);		

			Calendar calendar = Calendar.getInstance();     
			// The current time is formatted as h:mm a so it can be compared with the estimated
			// time.
			String currentTimeString = new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(calendar.getTime());  

			// Adding one day and then taking away two on the same calendar gives tomorrow and then
			// yesterday, both relative to now.
			calendar.add(Calendar.DAY_OF_YEAR, 1);  
			Date tomorrow = calendar.getTime(); 
			calendar.add(Calendar.DAY_OF_YEAR, -2);
			Date yesterday = calendar.getTime();		
			DateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH); 
			// The raw journey date, parsed as MMM d, yyyy, is compared here and not the shifted
			// one; a parse failure skips all the labels.
			Date dateObj = df.parse(journeyDateString); 

			// Both sides are formatted as dd-MMM-yyyy, so the checks compare whole calendar days
			// and ignore the time of day.
			DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH); 
			String todayAsString = dateFormat.format(new Date()); 

			String tomorrowAsString = dateFormat.format(tomorrow); 
			String yesterdayAsString = dateFormat.format(yesterday); 
			String rideDate = dateFormat.format(dateObj); 

			if(todayAsString.equalsIgnoreCase(rideDate)) { 
				holder.journeyDate.setText("Today"); 
				// logic when to show ride completed
				int timeDifference = CommonFunctionsUtil.journeyTimeDifference(estimatedDateTime[1], currentTimeString);
				// Only rides dated today can be marked completed, when journeyTimeDifference
				// between the estimated time and now is over 120.
				if(timeDifference > 120) {
					holder.journeyTime.setText("( Ride Completed )");
				}
			}
			else if(tomorrowAsString.equalsIgnoreCase(rideDate)) { 
				holder.journeyDate.setText("Tomorrow"); 
			} else if(yesterdayAsString.equalsIgnoreCase(rideDate)) {
				holder.journeyDate.setText("Yesterday"); 
			}
		} catch (Exception e) {
			// Any failure, such as a stopover index out of range or a seat count that is not a
			// number, keeps the fields filled so far and leaves the rest at layout defaults.
			if (MyApplicationUtil.isDebugMode()) {
				e.printStackTrace();
			}
		}
		return rowView;
	}
}
