/*
 * Shows a ride's stopovers as a read-only route list, one row per JSON string in values. Each row
 * gets a place name and a route icon: green for the first stop, red for the last and grey in
 * between. The remove control is always hidden.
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

public class StopoverRepeatRowAdapter extends ArrayAdapter<String> {
	private final Context context;
	/**
	 * One JSON stopover per entry; the array length decides which row is the last.
	 */
	private final String[] values;
	private final boolean isIntraCity;

	public StopoverRepeatRowAdapter(Context context, String[] values, boolean isIntraCity) {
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
		// A fresh row is inflated per call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.adapter_stopover_row, parent, false);

		TextView stopoverCity = (TextView) rowView.findViewById(R.id.stopoverCity);
		ImageView removeStopover = (ImageView) rowView.findViewById(R.id.removeStopover);
		ImageView routeIcon = (ImageView) rowView.findViewById(R.id.routeIcon);
		try {
			JSONObject stopoverContent = new JSONObject(values[position]);
			if(isIntraCity) {
				String stopoverAddress = stopoverContent.getString(ConstantsUtil.ADDRESS_STRING);
				// Intra-city rows show the address only up to its first comma, e.g. X, Y gives X;
				// with no comma, or with a comma at index 0, the whole address is shown.
				stopoverCity.setText(stopoverAddress.substring(0,stopoverAddress.indexOf(",")>0?stopoverAddress.indexOf(","):stopoverAddress.length()));
			} else {
				// Rows that are not intra-city show the stopover's city name.
				stopoverCity.setText(stopoverContent.getString(ConstantsUtil.CITY_STRING));	
			}

			removeStopover.setVisibility(View.INVISIBLE);

			// Position 0 is tested first, so a list with one stop shows green.
			if(position == 0) {
				routeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.location_filled_green));
			} else if (position == (values.length - 1)) {
				routeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.location_filled_red));
			} else {
				routeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.location_filled_grey));
			}	

		} catch (JSONException e) {
			if (MyApplicationUtil.isDebugMode()) {
				e.printStackTrace();
			}
		}

		return rowView;
	}

}
