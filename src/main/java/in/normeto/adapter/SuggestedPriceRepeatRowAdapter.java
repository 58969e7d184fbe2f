/*
 * Lists the legs of a route, one JSON string per row, each with a label and an editable price. The
 * suggested price comes from the leg's to object and bounds the input to between 0 and 1.75 times
 * that price. A text watcher clamps each edit into that range and shows a toast when it does. It
 * then passes the row position and the current price to updatePriceChange.
 */
package in.normeto.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.normeto.R;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestedPriceRepeatRowAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;
	private static String LOG_TAG = "SuggestedPriceRowAdapter";
	
	public SuggestedPriceRepeatRowAdapter(Context context, String[] values) {
		super(context, R.layout.adapter_suggested_price_repeat_row, values);
		this.context = context;
		this.values = values;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (MyApplicationUtil.isDebugMode()) {
			Log.e(LOG_TAG + " values", values[position]);
		}
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View rowView = inflater.inflate(R.layout.adapter_suggested_price_repeat_row, parent, false);
		
		final TextView routeCities = (TextView) rowView.findViewById(R.id.routeCities);
		final EditText routePrice = (EditText) rowView.findViewById(R.id.routePrice);
		
		JSONObject confirmJsonObject = new JSONObject();
		try {
			JSONObject routeObject = new JSONObject(values[position]);
			// The from and to endpoints are nested as JSON strings and parsed separately; a
			// missing key throws and leaves the row's label and price unfilled.
			final JSONObject fromObject = new JSONObject(routeObject.getString(ConstantsUtil.FROM_OBJECT_STRING));
			final JSONObject toObject = new JSONObject(routeObject.getString(ConstantsUtil.TO_OBJECT_STRING));
			
			if (MyApplicationUtil.isDebugMode()) {
				Log.e(LOG_TAG + ": ride view adapter", routeObject.toString());
			}

			int ridePrice = (int) Math.round(toObject.getDouble(ConstantsUtil.PRICE_STRING));
			final int minPrice = 0;
			// The upper bound is 175% of the rounded suggested price, rounded again, e.g. 200
			// gives 350.
			final int maxPrice = (int) Math.round(ridePrice * 1.75);
			
			// Legs within one city are labelled by their addresses cut at the first comma; other
			// legs are labelled by their city names.
			if(fromObject.getString(ConstantsUtil.CITY_STRING).equalsIgnoreCase(
					toObject.getString(ConstantsUtil.CITY_STRING))) {
				String fromAddress = fromObject.getString(ConstantsUtil.ADDRESS_STRING);
				String toAddress = toObject.getString(ConstantsUtil.ADDRESS_STRING);
				routeCities.setText(fromAddress.substring(0, fromAddress.indexOf(",")>0?fromAddress.indexOf(","):fromAddress.length())
						+ " >> " + toAddress.substring(0, toAddress.indexOf(",")>0?toAddress.indexOf(","):toAddress.length()));
			} else {
				routeCities.setText(fromObject.getString(ConstantsUtil.CITY_STRING)+ " >> " + toObject.getString(ConstantsUtil.CITY_STRING));
			}
			routePrice.setText(Integer.toString(ridePrice));
			
			// The watcher is attached after the initial setText, so filling in the suggested price
			// does not fire it.
			routePrice.addTextChangedListener(new TextWatcher() {
			    public void afterTextChanged(Editable s) {
			    	try {
			    		// An empty field skips clamping; digits beyond an int clamp to the maximum below.
			    		int val = Integer.parseInt(s.toString());
				        if (val > maxPrice) {
				            // Replacing the text from inside afterTextChanged runs the watcher
				            // again; that pass sees the clamped value within range and only
				            // reports it.
				            s.replace(0, s.length(), Integer.toString(maxPrice), 0, (Integer.toString(maxPrice)).length());				            
				            Toast.makeText(getContext(), "Maximum price limit exceeded.", Toast.LENGTH_SHORT).show();
				        }
				        else if (val < minPrice) {
				            s.replace(0, s.length(), Integer.toString(minPrice), 0, (Integer.toString(minPrice)).length());				            
				            Toast.makeText(getContext(), "Minimum price limit exceeded.", Toast.LENGTH_SHORT).show();
				        }
					}catch (NumberFormatException e) {
						// Digits beyond an int's range exceed the maximum too.
						if (s.length() != 0) {
							// A lone minus sign also fails to parse and is replaced by the
							// maximum.
							s.replace(0, s.length(), Integer.toString(maxPrice), 0, (Integer.toString(maxPrice)).length());
							Toast.makeText(getContext(), "Maximum price limit exceeded.", Toast.LENGTH_SHORT).show();
						}
					}
			        
			        if(s.length() != 0) {
			          // After clamping, the field holds a number that parses, so it is read again
			          // from the view; an empty field reports a price of 0.
			          updatePriceChange(position, Integer.parseInt(routePrice.getText().toString()));
			        } else {
			        	updatePriceChange(position, 0);
			        }
			    }
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			    public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		} catch (JSONException e) {
			if (MyApplicationUtil.isDebugMode()) {
				e.printStackTrace();
			}
		}

		return rowView;
	}
	
	public void updatePriceChange(int position, int newPrice) {
	}
}
