/*
 * Renders one row per pending review, each a JSON string, into a freshly inflated row view. The
 * signed-in user's id is read once from shared preferences in the constructor. getView compares
 * that id with the ride offerer's id to decide whether the person to review is the booker or the
 * offerer. It then shows that person's photo and first name, the booked from and to stop
 * addresses, and a relative or formatted journey date. Tapping the photo calls viewProfile, an
 * empty hook for subclasses, and getEstimatedDateTime turns a journey date, a time and a
 * millisecond shift into display strings.
 */
package in.normeto.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.normeto.R;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.UserImageStorageUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingReviewsRowAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;
	/**
	 * May be null when no id was stored; offererId.equals(null) is then false, so every row treats
	 * the offerer as the reviewee.
	 */
	private final String userId;
    /**
     * These two fields are overwritten by every getView call, so they hold the values of whichever
     * row was bound last, not of any particular row.
     */
    String reviewee;
    String revieweeUserId;

    public PendingReviewsRowAdapter(final Context context, final String[] values) {
		super(context, R.layout.adapter_pending_reviews_row, values);
		this.context = context;
		this.values = values;

		SharedPreferences preferences = context.getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, Context.MODE_PRIVATE);
		userId = preferences.getString(ConstantsUtil.USER_ID_STRING, null);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so nothing set for an
		// earlier row carries over.
		View rowView = inflater.inflate(R.layout.adapter_pending_reviews_row, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.userImage = (ImageView) rowView.findViewById(R.id.userImage);
        viewHolder.userName = (TextView) rowView.findViewById(R.id.userName);
        viewHolder.journeyDateTime = (TextView) rowView.findViewById(R.id.journeyDateTime);
        viewHolder.fromLocation = (TextView) rowView.findViewById(R.id.fromLocation);
        viewHolder.toLocation = (TextView) rowView.findViewById(R.id.toLocation);
        rowView.setTag(viewHolder);

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Empty defaults keep the variables assigned; any JSON error inside the try abandons the
        // row with only the fields set so far.
        JSONObject reviewObject = new JSONObject();
        JSONObject rideObject = new JSONObject();
        JSONObject bookerObject = new JSONObject();
        JSONObject offererObject = new JSONObject();
        try {
            reviewObject = new JSONObject(values[position]);
            rideObject = reviewObject.getJSONObject(ConstantsUtil.RIDE_STRING);
            bookerObject = reviewObject.getJSONObject(ConstantsUtil.BOOKER_STRING);
            offererObject = rideObject.getJSONObject(ConstantsUtil.OFFERER_STRING);

            String offererId = offererObject.getString(ConstantsUtil.ID_STRING);
            bookerObject.getString(ConstantsUtil.ID_STRING);
            // The match decides whose photo, first name and id the row shows.
            if (offererId.equals(userId)) {
                // user was the offerer, reviewee = booker
                reviewee = ConstantsUtil.BOOKER_STRING;
                // get reviewee booker picture from user's pool
                String fbId = bookerObject.getString(ConstantsUtil.FB_ID_STRING);
                UserImageStorageUtil.setUserImage(fbId, holder.userImage);
                holder.userName.setText(bookerObject.getString(ConstantsUtil.FIRST_NAME_STRING));

                revieweeUserId = bookerObject.getString(ConstantsUtil.ID_STRING);
            } else {
                // user was the booker, reviewee = offerer
                reviewee = ConstantsUtil.OFFERER_STRING;
                // get reviewee offerer picture from user's pool
                String fbId = offererObject.getString(ConstantsUtil.FB_ID_STRING);
                UserImageStorageUtil.setUserImage(fbId, holder.userImage);
                holder.userName.setText(offererObject.getString(ConstantsUtil.FIRST_NAME_STRING));

                revieweeUserId = offererObject.getString(ConstantsUtil.ID_STRING);
            }
            // keep this row's user id for the click listener
            final String rowRevieweeUserId = revieweeUserId;

            // The stopovers value is itself a JSON-encoded string, so it is parsed again into an
            // array; the review's from and to counts index into it, e.g. 0 and 2 show the first
            // and third stops' addresses.
            JSONArray stopovers = new JSONArray(rideObject.getString(ConstantsUtil.STOPOVERS_STRING));
            holder.fromLocation.setText(stopovers.getJSONObject(reviewObject.getInt(ConstantsUtil.FROM_COUNT_STRING)).getString(ConstantsUtil.ADDRESS_STRING));
            holder.toLocation.setText(stopovers.getJSONObject(reviewObject.getInt(ConstantsUtil.TO_COUNT_STRING)).getString(ConstantsUtil.ADDRESS_STRING));

            long estimatedMilliSecShift = 0;
            for (int i = 0; i <= reviewObject.getInt(ConstantsUtil.FROM_COUNT_STRING); i++) {
                JSONObject stopSegment = stopovers.getJSONObject(i);
                estimatedMilliSecShift = estimatedMilliSecShift + (stopSegment.getLong(ConstantsUtil.DURATION_STRING) * 1000);
            }
            // The ride's journey date must match "MMM d, yyyy"; a mismatch throws ParseException
            // and leaves the date text unset.
            SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
            Date dateObj = df.parse(rideObject.getString(ConstantsUtil.JOURNEY_DATE_STRING));
            SimpleDateFormat reminderFormat = new SimpleDateFormat("EEE, MMM d", Locale.ENGLISH);
            String dateAsString = reminderFormat.format(dateObj);
            // One calendar gives both neighbours: plus one day from now is tomorrow, then minus
            // two days from there is yesterday.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            Date tomorrow = calendar.getTime();
            calendar.add(Calendar.DAY_OF_YEAR, -2);
            Date yesterday = calendar.getTime();
            // Comparing "dd-MMM-yyyy" strings compares calendar days and ignores time of day; a
            // match replaces the "EEE, MMM d" text with Today, Tomorrow or Yesterday, otherwise
            // that text stays.
            DateFormat testDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            String todayAsString = testDateFormat.format(new Date());
            String tomorrowAsString = testDateFormat.format(tomorrow);
            String yesterdayAsString = testDateFormat.format(yesterday);
            String rideDate = testDateFormat.format(dateObj);
            if (todayAsString.equalsIgnoreCase(rideDate)) {
                dateAsString = "Today";
            } else if (tomorrowAsString.equalsIgnoreCase(rideDate)) {
                dateAsString = "Tomorrow";
            } else if (yesterdayAsString.equalsIgnoreCase(rideDate)) {
                dateAsString = "Yesterday";
            }
            holder.journeyDateTime.setText(dateAsString);

            holder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured local copy is used because revieweeUserId would by then hold
                    // the id of the row bound most recently.
                    viewProfile(position, rowRevieweeUserId);
                }
            });
        } catch (Exception e) {
            // Any failure, including an index past the end of stopovers, is swallowed and the
            // partly filled row is still returned.
            if (MyApplicationUtil.isDebugMode()) e.printStackTrace();
        }

		return rowView;
	}

    /**
     * Empty hook called on photo tap with the row position and the reviewee's id; subclasses
     * supply the action.
     */
    public void viewProfile(int position, String userId) {
        // override this
    }

    /**
     * Returns a two-element array of "EEE, MMM d" and "h:mm a" strings; on ParseException both
     * elements stay null.
     */
    public String[] getEstimatedDateTime(String journeyDate, String journeyTime, long miliseconds) {
        SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");

        String[] dateTime = new String[2];
        try {
            Date dateObj = df.parse(journeyDate);
            // A time-only pattern parses onto Jan 1, 1970 in the default time zone, so getTime()
            // is not plain time of day. That zone's offset on that day is added back on top of
            // the sum.
            Date timeObj = tf.parse(journeyTime);
            // Example in a +05:30 zone: "08:00:00" parses to 9,000,000 ms, adding the 19,800,000
            // ms offset gives 28,800,000 ms, which is 8 h; a 5,400,000 ms shift then yields 9:30
            // AM on the journey date.
            long shiftGMT = TimeZone.getDefault().getOffset(0L);
            long estimatedTimeStamp = dateObj.getTime() + timeObj.getTime() + miliseconds  + shiftGMT;

            // set estimated date time
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(estimatedTimeStamp);
            dateTime[0] = new SimpleDateFormat("EEE, MMM d", Locale.ENGLISH).format(cal.getTime());
            dateTime[1] = new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(cal.getTime());
        } catch (ParseException e) {
            if (MyApplicationUtil.isDebugMode()) e.printStackTrace();
        }
        return dateTime;
    }


    static class ViewHolder {
        ImageView userImage;
        TextView userName;
        TextView journeyDateTime;
        TextView fromLocation;
        TextView toLocation;
    }
}
