/*
 * Builds one list row per offered ride, each given as a JSON string: the route from the first to
 * the last stopover, the journey date and time, seats left out of the total, pending requests and
 * a ride status. getView inflates a fresh row on every call, so no state carries over between
 * positions, and layout defaults stand wherever a label is not set. The status is COMPLETED for a
 * journey date before today and ACTIVE otherwise. A status field equal to STATUS_NOT_OK replaces
 * either one with CANCELLED.
 */
package in.normeto.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.normeto.R;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RidesOfferedRowAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;
	
	public RidesOfferedRowAdapter(Context context, String[] values) {		
		super(context, R.layout.adapter_nav_rides_offered_row, values);
		this.context = context;
	    this.values = values;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
			
        // convertView is not reused: each call inflates and looks up the views again, and the
        // ViewHolder tag is set only to be read back just below.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.adapter_nav_rides_offered_row, parent, false);
        
        // configure view holder
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.routeCities = (TextView) rowView.findViewById(R.id.routeCities);
        viewHolder.journeyDateTime = (TextView) rowView.findViewById(R.id.journeyDateTime);
        viewHolder.seatsLeft = (TextView) rowView.findViewById(R.id.seatsLeft);
        viewHolder.tvSeatsLeft = (TextView) rowView.findViewById(R.id.tvSeatsLeft);
        viewHolder.pendingRequests = (TextView) rowView.findViewById(R.id.pendingRequests);
        viewHolder.tvPendingRequests = (TextView) rowView.findViewById(R.id.tvPendingRequests);        
        viewHolder.rideStatus = (TextView) rowView.findViewById(R.id.rideStatus);
        
        rowView.setTag(viewHolder);

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // An empty default turns a bad string into a JSONException at the first lookup below; the
        // broad catch absorbs it and leaves the row at its layout defaults.
        JSONObject ride = new JSONObject();
        
        try {
        	ride = new JSONObject(values[position]);
        } catch (JSONException e) {
        	if (MyApplicationUtil.isDebugMode()) {
        		e.printStackTrace();
        	}
        }
        
		try {
						
			JSONArray stopovers = new JSONArray(ride.getString(ConstantsUtil.STOPOVERS_STRING));
			JSONObject fromObject = stopovers.getJSONObject(0);			
			JSONObject toObject = stopovers.getJSONObject(stopovers.length()-1);
			
			// Within one city, addresses are cut to the text before their first comma; e.g. "Park
			// Street, Kolkata" gives "Park Street". With no comma, or a comma at index 0, the
			// whole address is kept.
			if (fromObject.getString(ConstantsUtil.CITY_STRING).equalsIgnoreCase(toObject.getString(ConstantsUtil.CITY_STRING))) {
				String fromAddress = fromObject.getString(ConstantsUtil.ADDRESS_STRING);
				String toAddress = toObject.getString(ConstantsUtil.ADDRESS_STRING);
				
				int fromAddressIndex = fromAddress.length();
				if (fromAddress.indexOf(",") > 0) {
					fromAddressIndex = fromAddress.indexOf(",");
				}
				
				int toAddressIndex = toAddress.length();
				if (toAddress.indexOf(",") > 0) {
					toAddressIndex = toAddress.indexOf(",");
				}
				
				holder.routeCities.setText(fromAddress.substring(0, fromAddressIndex) + " >> " + toAddress.substring(0, toAddressIndex));
			}
			else {
				holder.routeCities.setText(fromObject.getString(ConstantsUtil.CITY_STRING) + " >> " + toObject.getString(ConstantsUtil.CITY_STRING));
			}

			int seatsLeftValue = ride.getInt(ConstantsUtil.SEATS_AVAILABLE_STRING);
			int totalSeatsValue = ride.getInt(ConstantsUtil.TOTAL_SEATS_STRING);
			int pendingRequestsValue = ride.getInt(ConstantsUtil.PENDING_REQUESTS_STRING);
			
			holder.seatsLeft.setText(Integer.toString(seatsLeftValue) + "/" + Integer.toString(totalSeatsValue));
			holder.pendingRequests.setText(Integer.toString(pendingRequestsValue));
			
			// Singular labels are set only for a count of 1; other counts keep the layout's own
			// label text.
			if (seatsLeftValue == 1) {
				holder.tvSeatsLeft.setText("seat left");
			}
			
			if (pendingRequestsValue == 1) {
				holder.tvPendingRequests.setText("pending request");
			}
			
			// Zero seats hides the seat label and the pending-request count, and shows FULL in red
			// in place of 0/total.
			if (seatsLeftValue == 0) {
				holder.tvSeatsLeft.setVisibility(View.GONE);
				holder.tvPendingRequests.setVisibility(View.GONE);
				holder.pendingRequests.setVisibility(View.GONE);
				holder.seatsLeft.setText("FULL");
				
				holder.seatsLeft.setTextColor(Color.RED);
			}
			
			DateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
            Date dateObj = df.parse(ride.getString("journeyDate"));
            SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
            Date timeObj = sdf.parse(ride.getString("journeyTime"));
            
            holder.journeyDateTime.setText(new SimpleDateFormat("EEE, MMM d", Locale.ENGLISH).format(dateObj) + " - " + new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(timeObj));
			
			Date currentDate = new Date();
			String todayString = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(currentDate);
			// Formatting now and parsing it back gives today at midnight, which matches the
			// date-only journey date, so a ride later today stays ACTIVE.
			Date todayObj = df.parse(todayString);
			
			if (dateObj.compareTo(todayObj) < 0) {
		           holder.rideStatus.setText("COMPLETED");
		           holder.rideStatus.setTextColor(Color.parseColor("#FFB74D"));
		       } else {
		    	   holder.rideStatus.setText("ACTIVE");
		    	   holder.rideStatus.setTextColor(Color.parseColor("#00C853"));		    	   
		       }

			// This check runs last, so CANCELLED overrides both COMPLETED and ACTIVE.
			if (ride.getInt(ConstantsUtil.STATUS_STRING) == ConstantsUtil.STATUS_NOT_OK) {
				holder.rideStatus.setText("CANCELLED");
				holder.rideStatus.setTextColor(Color.RED);
			}
				
        } catch (Exception e) {
        	if (MyApplicationUtil.isDebugMode()) {
        		e.printStackTrace();
        	}
        }
        return rowView;
    }
	
	@SuppressWarnings("unused")
	static class ViewHolder {
		TextView routeCities;
		TextView journeyDateTime;
		TextView rideStatus;
		TextView seatsLeft, tvSeatsLeft;
		TextView pendingRequests, tvPendingRequests;
    }

}
