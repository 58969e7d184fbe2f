/*
 * Binds each booking, held as a JSON string, to a reused list row. The row shows the driver's
 * photo and first name, the booked pickup and drop addresses, the price, the seat count, a
 * coloured status and an estimated pickup date and time. getView parses the booking and its nested
 * ride and picks the status from the cancelled and approved flags, then overrides it with
 * COMPLETED once the journey date has passed. The pickup time is the ride's start plus the summed
 * stopover durations up to the booked start stop, worked out by getEstimatedDateTime. It is
 * relabelled Today, Tomorrow or Yesterday when its day and month match.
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
import org.json.JSONException;
import org.json.JSONObject;

public class RidesBookedRowAdapterOld extends ArrayAdapter<String> {

    private final Context context;
    /**
     * Booking JSON strings, indexed by list position in getView; the same array goes to the
     * superclass, which takes the row count from it.
     */
    private final String[] values;
	
	public RidesBookedRowAdapterOld(Context context, String[] values) {		
		super(context, R.layout.adapter_nav_rides_booked_row, values);
		this.context = context;
	    this.values = values;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
        // A recycled row already carries its ViewHolder as a tag, so inflation and view lookups
        // run only when no view is passed in.
        View rowView = convertView;
        
        // reuse views
        if (rowView == null) {
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    rowView = inflater.inflate(R.layout.adapter_nav_rides_booked_row, parent, false);
		    // configure view holder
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
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Empty defaults keep a parse failure from stopping the method: the first getInt below
        // then throws, and the second catch returns the row without setting its text.
        JSONObject bookingDetails = new JSONObject();
        JSONObject ride = new JSONObject();
        
        try {
        	bookingDetails = new JSONObject(values[position]);
        	ride = bookingDetails.getJSONObject(ConstantsUtil.RIDE_STRING);
        
        } catch (JSONException e) {
        	if (MyApplicationUtil.isDebugMode()) {
        		e.printStackTrace();
        	}
        }
        
		try {
			// Status starts as CANCELLED in red and is replaced only when the cancelled flag is
			// not 1: approved 1 gives APPROVED, and any other value gives PENDING APPROVAL.
			String bookingStatusString = "CANCELLED";
			holder.bookingStatus.setTextColor(Color.RED);
			
			if (bookingDetails.getInt(ConstantsUtil.CANCELLED_STRING) != 1) {
				
				if (bookingDetails.getInt(ConstantsUtil.APPROVED_STRING) == 1) {
					bookingStatusString = "APPROVED";
					holder.bookingStatus.setTextColor(Color.parseColor("#1fc055"));
				} else {
					bookingStatusString = "PENDING APPROVAL";
					holder.bookingStatus.setTextColor(Color.parseColor("#FFB74D"));
				}
			}
			
			String fbId = ride.getJSONObject(ConstantsUtil.USER_STRING).getString(ConstantsUtil.FB_ID_STRING);
			UserImageStorageUtil.setUserImage(fbId, holder.userImage);
			
			// Stopovers arrive as a JSON string inside the ride and are parsed separately; the
			// booking's from and to counts index into this array.
			JSONArray stopovers = new JSONArray(ride.getString(ConstantsUtil.STOPOVERS_STRING));
			
			holder.userName.setText(ride.getJSONObject(ConstantsUtil.USER_STRING).getString(ConstantsUtil.FIRST_NAME_STRING));
			holder.fromLocation.setText(stopovers.getJSONObject(bookingDetails.getInt(ConstantsUtil.FROM_COUNT_STRING)).getString(ConstantsUtil.ADDRESS_STRING));
			holder.toLocation.setText(stopovers.getJSONObject(bookingDetails.getInt(ConstantsUtil.TO_COUNT_STRING)).getString(ConstantsUtil.ADDRESS_STRING));
			// The price gets an HTML entity, turned into plain text, as its currency prefix,
			// followed by a space.
			holder.ridePrice.setText(Html.fromHtml("&#8377;").toString() + " " + bookingDetails.getString(ConstantsUtil.RIDE_PRICE_STRING));
			
			String seatNumber = bookingDetails.getString(ConstantsUtil.SEATS_BOOKED_STRING);
			holder.seatsBooked.setText(seatNumber);
			// A non-numeric seat count throws NumberFormatException, which the broad catch
			// absorbs. A count of 1 takes the singular label.
			if (Integer.parseInt(seatNumber) == 1) {
				holder.tvSeatsBooked.setText(" seat booked");
			} else {
				holder.tvSeatsBooked.setText(" seats booked");
			}
			
			// Calculating the estimated duration and timestamp
			long estimatedMilliSecShift = 0; 
			// Durations are in seconds and are summed from stop 0 through the booked from stop
			// inclusive; e.g. a from count of 1 with durations 0 and 1800 gives 1,800,000 ms.
			for (int i=0; i<=bookingDetails.getInt(ConstantsUtil.FROM_COUNT_STRING); i++) {
				estimatedMilliSecShift = estimatedMilliSecShift + (stopovers.getJSONObject(i).getLong(ConstantsUtil.DURATION_STRING) * 1000);
			}
			
			String[] estimatedDateTime = getEstimatedDateTime(ride.getString(ConstantsUtil.JOURNEY_DATE_STRING), ride.getString(ConstantsUtil.JOURNEY_TIME_STRING), estimatedMilliSecShift);
			String dateAsString = estimatedDateTime[0];
	        String timeAsString = estimatedDateTime[1];
			
	        
	        // Tomorrow and yesterday are taken from the current moment and are used only for their
	        // day and month in the labels below.
	        Calendar calendar = Calendar.getInstance();
	        calendar.add(Calendar.DAY_OF_YEAR, 1);
	        Date tomorrow = calendar.getTime();

	        // step back from tomorrow to yesterday
	        calendar.add(Calendar.DAY_OF_YEAR, -2);
	        Date yesterday = calendar.getTime();
			
	        SimpleDateFormat sdf1 = new SimpleDateFormat("EEE, MMM d", Locale.ENGLISH);
	        Date date1 = sdf1.parse(dateAsString);
	        
	        // dateAsString has no year, so only day and month are compared.
	        DateFormat dateFormat = new SimpleDateFormat("dd-MMM", Locale.ENGLISH);
	        String todayAsString = dateFormat.format(new Date());
	        String tomorrowAsString = dateFormat.format(tomorrow);
	        String yesterdayAsString = dateFormat.format(yesterday);
	        String rideDate = dateFormat.format(date1);
	        
	        // Today at midnight, as the journey date is, so a ride later today is not yet past.
	        Date d1 = new Date(new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(new Date()));
	        // The COMPLETED check uses the journey date without the estimated shift, and it
	        // replaces any earlier status, CANCELLED included.
	        Date d2 = new Date(ride.getString(ConstantsUtil.JOURNEY_DATE_STRING));
	        
			if ((d2.compareTo(d1) < 0)) {
				bookingStatusString = "COMPLETED";
				holder.bookingStatus.setTextColor(Color.parseColor("#FFB74D"));
			}
        	holder.bookingStatus.setText(bookingStatusString);
			
	        // The estimated date keeps its formatted text unless its day and month match today,
	        // tomorrow or yesterday, tested in that order.
	        if (todayAsString.equalsIgnoreCase(rideDate)) {
				dateAsString = "Today";
			} else if (tomorrowAsString.equalsIgnoreCase(rideDate)) {
				dateAsString = "Tomorrow";
			} else if (yesterdayAsString.equalsIgnoreCase(rideDate)) {
				dateAsString = "Yesterday";
			}
	        
	        holder.journeyDateTime.setText(dateAsString+" - "+timeAsString);
	        
        } catch (Exception e) {
        	if (MyApplicationUtil.isDebugMode()) {
        		e.printStackTrace();
        	}
        }
        return rowView;
    }
	
	/**
	 * Returns the journey date plus its time of day plus the given shift, with the date as "EEE,
	 * MMM d" in the first entry and the time as "h:mm a" in the second. On a parse failure both
	 * entries stay null, and the caller's parse of the date then fails into its broad catch.
	 */
	public String[] getEstimatedDateTime(String journeyDate, String journeyTime, long miliseconds) {
		
		SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
        
    	String[] dateTime = new String[2];
        
        try {
        	
        	Date dateObj = df.parse(journeyDate);
        	Date timeObj = tf.parse(journeyTime);
	        
	        // The default zone's offset on the epoch day, which the time-only parse took off.
	        long shiftGMT = TimeZone.getDefault().getOffset(0L);
	        // Example in a +5:30 zone: "08:00:00" parses to 9,000,000 ms, and adding the
	        // 19,800,000 offset gives 28,800,000. That is 8:00 after the date's local midnight,
	        // before the shift is added.
	        long estimatedTimeStamp = (dateObj.getTime() + timeObj.getTime()) + miliseconds + shiftGMT;
	        
	        Calendar cal = Calendar.getInstance();// creates calendar
            cal.setTimeInMillis(estimatedTimeStamp);// sets calendar time/date
        	dateTime[0] = new SimpleDateFormat("EEE, MMM d", Locale.ENGLISH).format(cal.getTime());
        	dateTime[1] = new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(cal.getTime());
		} catch(ParseException pe) {
			if (MyApplicationUtil.isDebugMode()) {
        		pe.printStackTrace();
           	}
		}
        return dateTime;
	}
	
	@SuppressWarnings("unused")
	static class ViewHolder {		
		ImageView userImage;
		TextView userName;
		TextView bookingStatus;
		TextView journeyDateTime;
		TextView fromLocation;
		TextView toLocation;
		TextView ridePrice, tvRidePrice;
		TextView seatsBooked, tvSeatsBooked;
    }

}
