/*
 * Binds one booking per row of a ride-management list, where each array element is a booking held
 * as a JSON string. getView reuses the ViewHolder of a recycled row, parses the booking and resets
 * the action buttons. It then picks a status of cancelled, approved, pending or completed from the
 * cancelled and approved flags and from the journey date and time compared with the clock. Last,
 * it fills in the booker's image, name, route, price and seats, and wires the rate button and the
 * image to rateUser and viewProfile with the row position.
 */
package in.normeto.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Adapter controls the processing of Booker Row in Manage Rides Activity
 */

public class ManageRideRowAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Raw JSON text of each booking, indexed by list position; getView parses the element for its
     * row again on every bind.
     */
    private final String[] values;
    private boolean isApproved = false;
    int rideStatusValue = 1;

    /**
     * Constructor
     *
     * @param context
     * @param values
     */
    public ManageRideRowAdapter(Context context, String[] values) {
        // Because values goes to ArrayAdapter, its length sets the row count, so every position
        // getView receives is a valid index into this array.
        super(context, R.layout.adapter_manage_rides_row, values);
        this.context = context;
        this.values = values;

    }

    /**
     * Static ViewHolder to hold the Views inside the Row
     */
    static class ViewHolder {
        ImageView userImage;
        TextView userName, bookingStatus, fromLocation, toLocation, ridePrice, tvRidePrice, seatsBooked, tvRating, tvSeatsBooked;
        ImageView acceptBooking, cancelBooking, contactBooker;
        RelativeLayout rateUser;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Only a new row is inflated and has its views looked up; a recycled row already carries
        // its ViewHolder as its tag, which saves the findViewById calls.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_manage_rides_row, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.userImage = (ImageView) rowView.findViewById(R.id.userImage);
            viewHolder.userName = (TextView) rowView.findViewById(R.id.userName);
            viewHolder.bookingStatus = (TextView) rowView.findViewById(R.id.bookingStatus);
            viewHolder.fromLocation = (TextView) rowView.findViewById(R.id.fromLocation);
            viewHolder.toLocation = (TextView) rowView.findViewById(R.id.toLocation);
            viewHolder.ridePrice = (TextView) rowView.findViewById(R.id.ridePrice);
            viewHolder.tvRidePrice = (TextView) rowView.findViewById(R.id.tvRidePrice);
            viewHolder.seatsBooked = (TextView) rowView.findViewById(R.id.seatsBooked);
            viewHolder.tvRating = (TextView) rowView.findViewById(R.id.tvRating);
            viewHolder.tvSeatsBooked = (TextView) rowView.findViewById(R.id.tvSeatsBooked);
            viewHolder.acceptBooking = (ImageView) rowView.findViewById(R.id.acceptBooking);
            viewHolder.cancelBooking = (ImageView) rowView.findViewById(R.id.cancelBooking);
            viewHolder.contactBooker = (ImageView) rowView.findViewById(R.id.contactBooker);
            viewHolder.rateUser = (RelativeLayout) rowView.findViewById(R.id.rateUser);

            /**
             * Set content views tag to the ViewHolder
             */
            rowView.setTag(viewHolder);
        }

        /**
         * Fill data in ViewHolder elements
         */
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Starts as an empty object so a parse failure still leaves a non-null value; the first
        // getInt below then throws, and the outer catch keeps the defaults set before it.
        JSONObject bookingDetails = new JSONObject();
        try {
            bookingDetails = new JSONObject(values[position]);
            if (MyApplicationUtil.isDebugMode())
                Log.d("ManageRideRowAdapter", bookingDetails.toString());
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
        }
        // These defaults hold when the cancelled flag is 1: CANCELLED text with seats shown as
        // requested.
        String bookingStatusString = "CANCELLED";
        String seatConfirmStatus = "requested";
        try {
            // Red goes with the cancelled default; the approved and pending branches overwrite it.
            holder.bookingStatus.setTextColor(Color.RED);
            // A recycled row starts again as the layout has it: actions shown, rate button hidden.
            holder.acceptBooking.setVisibility(View.VISIBLE);
            holder.cancelBooking.setVisibility(View.VISIBLE);
            holder.contactBooker.setVisibility(View.VISIBLE);
            holder.rateUser.setVisibility(View.GONE);

            /**
             * Condition to check if the Booking is Cancelled or Not
             */
            if (bookingDetails.getInt(ConstantsUtil.CANCELLED_STRING) != 1) {

                /**
                 * Condition to check if the booking is Approved or Not
                 */
                if (bookingDetails.getInt(ConstantsUtil.APPROVED_STRING) == 1) {
                    // An approved booking hides only the accept action and keeps cancel and
                    // contact visible.
                    holder.acceptBooking.setVisibility(View.GONE);
                    bookingStatusString = "APPROVED";
                    holder.bookingStatus.setTextColor(Color.parseColor("#1fc055"));
                    seatConfirmStatus = "booked";
                } else {
                    bookingStatusString = "PENDING APPROVAL";
                    holder.bookingStatus.setTextColor(Color.parseColor("#FFB74D"));
                }
                // The same pattern is used to parse both the journey date and today's date, so the
                // two compare at the level of whole days.
                DateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
                String journeyDateString = bookingDetails.getString(ConstantsUtil.JOURNEY_DATE_STRING);

                //Get Current Time
                Calendar calendar = Calendar.getInstance();
                String currentTimeString = new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(calendar.getTime());
                // A booking without a journey time falls back to the current time.
                String journeyTimeString = currentTimeString;
                if (bookingDetails.has(ConstantsUtil.JOURNEY_TIME_STRING)) {
                    journeyTimeString = bookingDetails.getString(ConstantsUtil.JOURNEY_TIME_STRING);
                }

                //Journey Date Object
                Date journeyDateObj = df.parse(journeyDateString);

                //Today's Date
                Date currentDate = new Date();
                // Formatting today and parsing it back drops the time of day, so todayObj equals
                // journeyDateObj exactly when both fall on the same calendar day.
                String todayString = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(currentDate);

                // Today's Date Object
                Date todayObj = df.parse(todayString);

                // The second element returned for the journey date and time, with an offset of 0L,
                // is compared with the current time string, and the result feeds the threshold
                // test below.
                String journeyTimeEstimatedDifference = CommonFunctionsUtil.getEstimatedDateTime(journeyDateString, journeyTimeString, 0L)[1];
                int timeDifference = CommonFunctionsUtil.journeyTimeDifference(journeyTimeEstimatedDifference,currentTimeString);
                // A ride counts as completed if its date is before today, or if it is today and
                // the difference exceeds 120. For example, a journey dated yesterday is completed
                // whatever the difference, while one dated today with a difference of 90 keeps its
                // approved or pending status.
                if ((journeyDateObj.equals(todayObj) && timeDifference > 120) || journeyDateObj.before(todayObj)) {
                    bookingStatusString = "RIDE COMPLETED";
                    // Only a review id of 0 shows the rate button on a completed ride.
                    if (bookingDetails.getInt(ConstantsUtil.BOOKER_REVIEW_ID_STRING) == 0) {
                        holder.rateUser.setVisibility(View.VISIBLE);
                    } else {
                        holder.rateUser.setVisibility(View.GONE);
                    }
                    holder.tvRating.setText("REVIEW");
                    // Completed rides lose all booking actions, whichever approval branch set the
                    // text colour.
                    holder.acceptBooking.setVisibility(View.GONE);
                    holder.cancelBooking.setVisibility(View.GONE);
                    holder.contactBooker.setVisibility(View.GONE);
                }
            } else {
                // Cancelled bookings show neither the action buttons nor the rate control.
                holder.acceptBooking.setVisibility(View.GONE);
                holder.cancelBooking.setVisibility(View.GONE);
                holder.contactBooker.setVisibility(View.GONE);
                holder.rateUser.setVisibility(View.GONE);
            }
            // The nested user object supplies both the id used to load the image and the first
            // name shown.
            String fbId = bookingDetails.getJSONObject(ConstantsUtil.USER_STRING).getString(ConstantsUtil.FB_ID_STRING);

            /**
             * Set Image of the User
             */
            UserImageStorageUtil.setUserImage(fbId,holder.userImage);
            holder.userName.setText(bookingDetails.getJSONObject(ConstantsUtil.USER_STRING).getString(ConstantsUtil.FIRST_NAME_STRING));
            holder.fromLocation.setText(bookingDetails.getString(ConstantsUtil.FROM_LOCATION_STRING));
            holder.toLocation.setText(bookingDetails.getString(ConstantsUtil.TO_LOCATION_STRING));
            // The HTML entity is converted to its character and put before the price, followed by
            // a space.
            holder.ridePrice.setText(Html.fromHtml("&#8377;").toString() + " " + bookingDetails.getString(ConstantsUtil.RIDE_PRICE_STRING));
            String seatNumber = bookingDetails.getString(ConstantsUtil.SEATS_BOOKED_STRING);
            holder.seatsBooked.setText(seatNumber);
            // The seat word follows the count: "1" gives " seat booked" when approved, and "3"
            // gives " seats requested" when pending. A non-numeric count throws
            // NumberFormatException and is caught below.
            if (Integer.parseInt(seatNumber) == 1) {
                holder.tvSeatsBooked.setText(" seat " + seatConfirmStatus);
            } else {
                holder.tvSeatsBooked.setText(" seats " + seatConfirmStatus);
            }
            holder.bookingStatus.setText(bookingStatusString);
        } catch (Exception e) {
            // Any JSON, date-parse or number error ends the fill early, and views set before the
            // failing step keep their new values.
            if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
        }
        // Listeners are set on every bind, replacing those from the row's earlier use, so clicks
        // report the current position.
        holder.rateUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUser(position);
            }
        });
        holder.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewProfile(position);
            }
        });
        return rowView;
    }

    /**
     *
     * @param position Rate the user with given position
     */
    public void rateUser(int position) {
    }

    /**
     *
     * @param position View profile of the user with this position
     */
    public void viewProfile(int position) {}
}
