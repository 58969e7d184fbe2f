/*
 * Binds each received review, stored as a JSON string, into a newly inflated row: the reviewer's
 * photo and first name, an integer star rating, the quoted comment, when the review was added and
 * a short ride summary. The added date shows a clock time for reviews added today and a day and
 * month otherwise. The ride summary keeps each location's text up to its first comma and appends
 * the journey day. Tapping the photo passes the reviewer's id to viewProfile, an empty hook for
 * subclasses.
 */
package in.normeto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewRowAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;

	public ReviewRowAdapter(final Context context, final String[] values) {
		super(context, R.layout.adapter_nav_review_row, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row per call means an empty comment leaves the layout's default text rather than
        // an earlier row's comment.
        View rowView = inflater.inflate(R.layout.adapter_nav_review_row, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.userImage = (ImageView) rowView.findViewById(R.id.userImage);
        viewHolder.userName = (TextView) rowView.findViewById(R.id.userName);
        viewHolder.ratingBar = (RatingBar) rowView.findViewById(R.id.userRatingStar);
        viewHolder.rideDetails = (TextView) rowView.findViewById(R.id.rideDetails);
        viewHolder.reviewDate = (TextView) rowView.findViewById(R.id.reviewDate);
        viewHolder.comments = (TextView) rowView.findViewById(R.id.comments);
        rowView.setTag(viewHolder);

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // If parsing fails this empty object stays, the first lookup in the next try throws, and
        // the row is returned without data.
        JSONObject reviewDetails = new JSONObject();
        try {
            reviewDetails = new JSONObject(values[position]);
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) e.printStackTrace();
        }
        try {
            String fbId = reviewDetails.getJSONObject(ConstantsUtil.BY_USER_STRING).getString(ConstantsUtil.FB_ID_STRING);
            final String userId = reviewDetails.getJSONObject(ConstantsUtil.BY_USER_STRING).getString(ConstantsUtil.ID_STRING);
            UserImageStorageUtil.setUserImage(fbId, holder.userImage);
            holder.userName.setText(reviewDetails.getJSONObject(ConstantsUtil.BY_USER_STRING).getString(ConstantsUtil.FIRST_NAME_STRING));
            holder.ratingBar.setRating(reviewDetails.getInt(ConstantsUtil.RATING_STRING));
            // Comments are wrapped in double quotes; an empty string leaves the comments view
            // untouched.
            if (!reviewDetails.getString(ConstantsUtil.COMMENTS_STRING).isEmpty()) holder.comments.setText("\"" + reviewDetails.getString(ConstantsUtil.COMMENTS_STRING) + "\"");


            // message time
            String date  = reviewDetails.getString(ConstantsUtil.DATE_ADDED_STRING);
            DateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
            // Defaults to now, so an added date that does not parse is shown as a clock time, as
            // if added today.
            Date dateObj = new Date();
            try {
                dateObj = df.parse(date);
            } catch (ParseException e) {
                if (MyApplicationUtil.isDebugMode()) e.printStackTrace();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            Date tomorrow = calendar.getTime();
            DateFormat testDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            String todayAsString = testDateFormat.format(new Date());
            String messageDate = testDateFormat.format(dateObj);
            // The same-day check compares "dd-MMM-yyyy" strings, so time of day is ignored.
            if (todayAsString.equalsIgnoreCase(messageDate)) {
                holder.reviewDate.setText(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(dateObj)); // Today
            } else {
                holder.reviewDate.setText(new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(dateObj));
            }

            // ride details
            String fromLocation = reviewDetails.getString(ConstantsUtil.FROM_LOCATION_STRING);
            String toLocation = reviewDetails.getString(ConstantsUtil.TO_LOCATION_STRING);

            DateFormat df1 = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
            // Falls back to now when the journey date does not parse, so today's day and month are
            // shown.
            Date dateObj1 = new Date();
            try {
                dateObj1 = df1.parse(reviewDetails.getString(ConstantsUtil.JOURNEY_DATE_STRING));
            } catch (ParseException e) {
                if (MyApplicationUtil.isDebugMode()) e.printStackTrace();
            }
            SimpleDateFormat reminderFormat = new SimpleDateFormat("dd MMM", Locale.ENGLISH);
            String journeyDate = reminderFormat.format(dateObj1);

            int fromLocationIndex;
            // Each location is cut at its first comma only when that comma is past index 0; with
            // no comma or a leading comma the whole string is kept. Example: "A, B" and "C" give
            // "A >> C (dd MMM)".
            if (fromLocation.indexOf(",")>0) fromLocationIndex = fromLocation.indexOf(",");
            else fromLocationIndex = fromLocation.length();
            int toLocationIndex;
            if (toLocation.indexOf(",")>0) toLocationIndex = toLocation.indexOf(",");
            else toLocationIndex = toLocation.length();
            holder.rideDetails.setText(fromLocation.substring(0, fromLocationIndex) + " >> " + toLocation.substring(0, toLocationIndex) + " (" + journeyDate + ")");

            holder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // userId is this row's reviewer id, captured as a final local, so each row
                    // opens its own reviewer.
                    viewProfile(position, userId);
                }
            });
        } catch (JSONException e) {
            // A missing key stops the bind midway; fields already set keep their values.
            if (MyApplicationUtil.isDebugMode()) e.printStackTrace();
        }

		return rowView;
	}

    /**
     * Empty hook called on photo tap; subclasses supply the profile action.
     */
    public void viewProfile(int position, String userId) {
    }

    static class ViewHolder {
        ImageView userImage;
        TextView userName;
        RatingBar ratingBar;
        TextView rideDetails;
        TextView reviewDate;
        TextView comments;
    }
}
