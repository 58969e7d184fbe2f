/*
 * Shows the stopovers of a ride being edited, one row per JSON string in values, each with a place
 * name, a route icon and a remove control. Intra-city rows show the full address and the others
 * show the city name. The first and last rows hide the remove control, so only intermediate stops
 * keep it as the layout defines it.
 */
package in.normeto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.normeto.R;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StopoverRowAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;
	private final boolean isIntraCity;
	
	public StopoverRowAdapter(Context context, String[] values, boolean isIntraCity) {
		super(context, R.layout.adapter_stopover_row, values);
		this.context = context;
		this.values = values;
		this.isIntraCity = isIntraCity;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Rows are inflated fresh on every call, so the remove control starts as the layout
		// defines it and is hidden only where needed.
		final View rowView = inflater.inflate(R.layout.adapter_stopover_row, parent, false);
		
		TextView stopoverCity = (TextView) rowView.findViewById(R.id.stopoverCity);
		ImageView removeStopover = (ImageView) rowView.findViewById(R.id.removeStopover);
		ImageView routeIcon = (ImageView) rowView.findViewById(R.id.routeIcon);
		
		try {
			JSONObject stopoverContent = new JSONObject(values[position]);
			if(isIntraCity) {
				String stopoverAddressString = stopoverContent.getString(ConstantsUtil.ADDRESS_STRING);
				stopoverCity.setText(stopoverAddressString);
			} else {
				stopoverCity.setText(stopoverContent.getString(ConstantsUtil.CITY_STRING));	
			}
			// Both endpoints hide removal; in a list with one entry, position 0 is also the last
			// index.
			if ((position == values.length-1) || position == 0){
				removeStopover.setVisibility(View.INVISIBLE);
			}
			
			// Green marks the first row, red the last and grey the rest; position 0 is tested
			// first, so a single row is green.
			if(position == 0) {
				routeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.location_filled_green));
			} else if (position == (values.length - 1)) {
				routeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.location_filled_red));
			} else {
				routeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.location_filled_grey));
			}
				
		} catch (JSONException e) {
			// A malformed stopover string is only logged in debug mode, and the row is returned
			// with its layout defaults.
			if(MyApplicationUtil.isDebugMode()) {
				e.printStackTrace();	
			}
		}
		
		return rowView;
	}
}
