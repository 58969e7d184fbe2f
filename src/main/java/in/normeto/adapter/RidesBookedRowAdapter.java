/*
 * Binds each of the user's bookings, stored as a JSON string with its ride nested inside, into a
 * newly inflated row. The booking's cancelled and approved flags pick a status label, its colour,
 * and whether seats read as booked or requested; a journey date before today turns a non-cancelled
 * status into COMPLETED. The ride owner's photo and name, the booked from and to stops, the price
 * and the seat count are shown. The pickup date and time are estimated by adding stop durations to
 * the ride's start, then relabelled Today, Tomorrow or Yesterday where the day matches.
 */
package in.normeto.adapter;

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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RidesBookedRowAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;

	public RidesBookedRowAdapter(final Context context, final String[] values) {
		super(context, R.layout.adapter_nav_rides_booked_row, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so colours and texts
		// from other rows never carry over.
		View rowView = inflater.inflate(R.layout.adapter_nav_rides_booked_row, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.userImage = (ImageView) rowView.findViewById(R.id.userImage);
        viewHolder.userName = (TextView) rowView.findViewById(R.id.userName);
        viewHolder.bookingStatus = (TextView) rowView.findViewById(R.id.bookingStatus);
        viewHolder.journeyDateTime = (TextView) rowView.findViewById(R.id.journeyDateTime);
        viewHolder.fromLocation = (TextView) rowView.findViewById(R.id.fromLocation);
        viewHolder.toLocation = (TextView) rowView.findViewById(R.id.toLocation);
        viewHolder.ridePrice = (TextView) rowView.findViewById(R.id.ridePrice);
        viewHolder.tvRidePrice = (TextView) rowView.findViewById(R.id.tvRidePrice);
        viewHolder.seatsBooked = (TextView) rowView.findViewById(R.id.seatsBooked);
        viewHolder.tvSeatsBooked = (TextView) rowView.findViewById(R.id.tvSeatsBooked);
        rowView.setTag(viewHolder);

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // On a parse failure these stay empty, the first getInt below throws, and a blank row is
        // returned.
        JSONObject bookingDetails = new JSONObject();
        JSONObject ride = new JSONObject();
        try {
            bookingDetails = new JSONObject(values[position]);
            ride = bookingDetails.getJSONObject(ConstantsUtil.RIDE_STRING);
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) e.printStackTrace();
        }
        try {
            String bookingStatusString;
            String seatConfirmStatus;
            // Cancelled takes precedence over approved; its label text is only set at the end,
            // after the completed check.
            if (bookingDetails.getInt(ConstantsUtil.CANCELLED_STRING) == 1) {
                bookingStatusString = "CANCELLED";
                seatConfirmStatus = "requested";
                holder.bookingStatus.setTextColor(Color.RED);
            } else {
                if (bookingDetails.getInt(ConstantsUtil.APPROVED_STRING) == 1) {
                    bookingStatusString = "APPROVED";
                    seatConfirmStatus = "booked";
                    holder.bookingStatus.setText(bookingStatusString);
                    holder.bookingStatus.setTextColor(Color.parseColor("#1fc055"));
                } else {
                    bookingStatusString = "PENDING APPROVAL"; // not yet approved
                    seatConfirmStatus = "requested";
                    holder.bookingStatus.setText(bookingStatusString);
                    holder.bookingStatus.setTextColor(Color.parseColor("#FFB74D"));
                }
            }


            // Photo and name come from the ride's user object, not from the booking itself.
            String fbId = ride.getJSONObject(ConstantsUtil.USER_STRING).getString(ConstantsUtil.FB_ID_STRING);
            UserImageStorageUtil.setUserImage(fbId, holder.userImage);
            JSONArray stopovers = new JSONArray(ride.getString(ConstantsUtil.STOPOVERS_STRING));

            holder.userName.setText(ride.getJSONObject(ConstantsUtil.USER_STRING).getString(ConstantsUtil.FIRST_NAME_STRING));

            // Both counts index the stopovers array; an index past its end throws and abandons the
            // rest of the row.
            int fromCount = bookingDetails.getInt(ConstantsUtil.FROM_COUNT_STRING);
            int toCount = bookingDetails.getInt(ConstantsUtil.TO_COUNT_STRING);

            JSONObject fromObject = stopovers.getJSONObject(fromCount);
            JSONObject toObject = stopovers.getJSONObject(toCount);

            String fromAddress = fromObject.getString(ConstantsUtil.ADDRESS_STRING);
            String toAddress = toObject.getString(ConstantsUtil.ADDRESS_STRING);
            int fromAddressIndex;
            // Each address is cut at its first comma when that comma is past index 0, and the
            // stop's city is appended, e.g. "A, B" in city "C" shows "A, C".
            if (fromAddress.indexOf(",")>0) fromAddressIndex = fromAddress.indexOf(",");
            else fromAddressIndex = fromAddress.length();
            int toAddressIndex;
            if (toAddress.indexOf(",")>0) toAddressIndex = toAddress.indexOf(",");
            else toAddressIndex = toAddress.length();
            holder.fromLocation.setText(fromAddress.substring(0, fromAddressIndex) + ", " + fromObject.getString(ConstantsUtil.CITY_STRING));
            holder.toLocation.setText(toAddress.substring(0, toAddressIndex) + ", " + toObject.getString(ConstantsUtil.CITY_STRING));
            // The price is prefixed with a currency symbol produced from an HTML entity, followed
            // by a space.
            holder.ridePrice.setText(Html.fromHtml("&#8377;").toString() + " " + bookingDetails.getString(ConstantsUtil.RIDE_PRICE_STRING));
            String seatNumber = bookingDetails.getString(ConstantsUtil.SEATS_BOOKED_STRING);
            holder.seatsBooked.setText(seatNumber);
            // Exactly 1 reads "seat" and any other number "seats"; a non-numeric count throws
            // NumberFormatException, caught below, so the date and status stay unset.
            if (Integer.parseInt(seatNumber)==1) holder.tvSeatsBooked.setText(" seat " + seatConfirmStatus);
            else holder.tvSeatsBooked.setText(" seats " + seatConfirmStatus);


            // Durations are in seconds, summed over stops 0 to fromCount inclusive and converted
            // to ms; e.g. durations 0 and 1200 with fromCount 1 give 1,200,000 ms, a 20-minute
            // shift from the ride start.
            long estimatedMilliSecShift = 0;
            for (int i = 0; i <= bookingDetails.getInt(ConstantsUtil.FROM_COUNT_STRING); i++) {
                JSONObject stopSegment = stopovers.getJSONObject(i);
                estimatedMilliSecShift = estimatedMilliSecShift + (stopSegment.getLong(ConstantsUtil.DURATION_STRING) * 1000);
            }
            // Element 0 is later parsed with "EEE, MMM d" and element 1 is shown as the time.
            String[] estimatedDateTime = CommonFunctionsUtil.getEstimatedDateTime(ride.getString(ConstantsUtil.JOURNEY_DATE_STRING), ride.getString(ConstantsUtil.JOURNEY_TIME_STRING), estimatedMilliSecShift);
            String dateAsString = estimatedDateTime[0];
            String timeAsString = estimatedDateTime[1];
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            Date tomorrow = calendar.getTime();
            calendar.add(Calendar.DAY_OF_YEAR, -2);
            Date yesterday = calendar.getTime();
            SimpleDateFormat testDateFormat = new SimpleDateFormat("EEE, MMM d", Locale.ENGLISH);
            Date dateObj = testDateFormat.parse(dateAsString);
            // dateAsString has no year, so only day and month are compared.
            testDateFormat = new SimpleDateFormat("dd-MMM", Locale.ENGLISH);
            String todayAsString = testDateFormat.format(new Date());
            String tomorrowAsString = testDateFormat.format(tomorrow);
            String yesterdayAsString = testDateFormat.format(yesterday);
            String rideDate = testDateFormat.format(dateObj);

            // Formatting today as "MMM d, yyyy" and parsing it back drops the time of day, so
            // today's midnight is compared with the journey date's midnight.
            Date todayNoTime = new Date();
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
            Date todayObj = new Date();
            String todayString = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(todayNoTime);
            todayObj = outputFormat.parse(todayString);
            Date journeyDate = outputFormat.parse(ride.getString(ConstantsUtil.JOURNEY_DATE_STRING));
            // A journey dated today is not completed; only earlier dates are.
            if (journeyDate.compareTo(todayObj) < 0) { // completed if journey date < today's date
                if (bookingDetails.getInt(ConstantsUtil.CANCELLED_STRING) != 1) {
                    bookingStatusString = "COMPLETED";
                    holder.bookingStatus.setTextColor(Color.parseColor("#FFB74D"));
                }
            }

            // Set here so a cancelled or completed label shows; approved and pending labels were
            // already set and are set again unchanged.
            holder.bookingStatus.setText(bookingStatusString);
            if (todayAsString.equalsIgnoreCase(rideDate)) {
                dateAsString = "Today";
            } else if (tomorrowAsString.equalsIgnoreCase(rideDate)) {
                dateAsString = "Tomorrow";
            } else if (yesterdayAsString.equalsIgnoreCase(rideDate)) {
                dateAsString = "Yesterday";
            }
            // Shows e.g. "Today - 9:30 AM", or the estimated "EEE, MMM d" date when no relative
            // label applies.
            holder.journeyDateTime.setText(dateAsString + " - " + timeAsString);
        } catch (Exception e) {
            // Exception is caught broadly, covering JSON, number and date parse failures; the
            // partly filled row is still returned.
            if (MyApplicationUtil.isDebugMode()) e.printStackTrace();
        }

		return rowView;
	}

    static class ViewHolder {
        ImageView userImage;
        TextView userName;
        TextView bookingStatus;
        TextView journeyDateTime;
        TextView fromLocation;
        TextView toLocation;
        TextView ridePrice;
        TextView tvRidePrice;
        TextView seatsBooked;
        TextView tvSeatsBooked;
    }
}
