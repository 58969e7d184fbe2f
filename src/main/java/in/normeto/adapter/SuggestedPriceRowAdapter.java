/*
 * Builds one row per JSON route string, showing the from and to places and an editable price
 * seeded from the destination's price. Each getView inflates a fresh row, parses the route, fills
 * the text and attaches a watcher that keeps the typed price between 0 and 1.75 times the seeded
 * price. Every edit that settles, including clearing the field, is reported through
 * updatePriceChange with the row's position; that method does nothing here and is meant to be
 * overridden.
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

public class SuggestedPriceRowAdapter extends ArrayAdapter<String>{
	  private static String LOG_TAG = "SuggestedPriceRowAdapter";
	  private final Context context;
	  /**
	   * Raw JSON text for each row, indexed by the same position getView receives.
	   */
	  private final String[] values;

	  public SuggestedPriceRowAdapter(Context context, String[] values) {
	    super(context, R.layout.adapter_suggested_price_row, values);
	    this.context = context;
	    this.values = values;
	  }

	  @Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
		  if(MyApplicationUtil.isDebugMode())
		    	Log.e(LOG_TAG+" values", values[position]);
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new row is inflated on every call and convertView is ignored, so each row gets its own
	    // watcher rather than inheriting one from a recycled view.
	    View rowView = inflater.inflate(R.layout.adapter_suggested_price_row, parent, false);
	    final TextView routeCities = (TextView) rowView.findViewById(R.id.routeCities);
	    final EditText routePrice = (EditText) rowView.findViewById(R.id.routePrice);
	    
	    JSONObject routeObject = new JSONObject();
	    
		try {
			routeObject= new JSONObject(values[position]);
			
			// Reading the value with getString and reparsing it accepts either a nested object or
			// an object encoded as a JSON string.
			final JSONObject fromObject = new JSONObject(routeObject.getString(ConstantsUtil.FROM_OBJECT_STRING));
			final JSONObject toObject = new JSONObject(routeObject.getString(ConstantsUtil.TO_OBJECT_STRING));
			if(MyApplicationUtil.isDebugMode())
				Log.e(LOG_TAG+": ride view adapter", routeObject.toString());
			int ridePrice = (int) Math.round(toObject.getDouble(ConstantsUtil.PRICE_STRING));
			// The cap is the rounded price times 1.75, rounded again; a stored price of 199.6
			// rounds to 200 and gives a maximum of "350".
			final String maxPrice = Integer.toString((int) Math.round(ridePrice*1.75));
			final String minPrice = "0";
			// Within one city the city name says nothing, so the text before the first comma of
			// each address is shown instead.
			if(fromObject.getString(ConstantsUtil.CITY_STRING).equalsIgnoreCase(toObject.getString(ConstantsUtil.CITY_STRING))){
				String fromAddress = fromObject.getString(ConstantsUtil.ADDRESS_STRING);
				String toAddress = toObject.getString(ConstantsUtil.ADDRESS_STRING);
				int fromAddressIndex = fromAddress.length();
				// A comma at index 0 is ignored, which keeps the whole address rather than an
				// empty label; "12 Park St, Pune" becomes "12 Park St".
				if(fromAddress.indexOf(",")>0)
					fromAddressIndex = fromAddress.indexOf(",");
				int toAddressIndex = toAddress.length();
				if(toAddress.indexOf(",")>0)
					toAddressIndex = toAddress.indexOf(",");
				routeCities.setText(fromAddress.substring(0, fromAddressIndex)+" >> "+
						toAddress.substring(0, toAddressIndex));
			}
			else{
				routeCities.setText(fromObject.getString(ConstantsUtil.CITY_STRING) +" >> "+
							toObject.getString(ConstantsUtil.CITY_STRING));
			}
			routePrice.setText(Integer.toString(ridePrice));
			
			routePrice.addTextChangedListener(new TextWatcher() {

			    public void afterTextChanged(Editable s) {
			    	// Clamp the entered price to the allowed range
			    	try{
			    		int val = Integer.parseInt(s.toString());
			    		if(val>Integer.parseInt(maxPrice)){
			    			// Replacing the text inside afterTextChanged calls this watcher again;
			    			// the second pass sees an in-range value and only reports it.
			    			s.replace(0, s.length(), maxPrice, 0, maxPrice.length());
			    			Toast.makeText(getContext(),"Maximum price limit exceeded.", Toast.LENGTH_SHORT).show();
			    		}
			    		else if(val<Integer.parseInt(minPrice)){
			    			s.replace(0, s.length(), minPrice, 0, minPrice.length());
			    			Toast.makeText(getContext(),"Minimum price limit exceeded.", Toast.LENGTH_SHORT).show();
			    		}
			    	}
			    	catch(NumberFormatException ex){
			    		// Digits beyond an int's range exceed the maximum too.
			    		if(s.length() != 0){
			    			// Text that is not a number at all, such as a lone "-", also lands
			    			// here and becomes the maximum.
			    			s.replace(0, s.length(), maxPrice, 0, maxPrice.length());
			    			Toast.makeText(getContext(),"Maximum price limit exceeded.", Toast.LENGTH_SHORT).show();
			    		}
			    	}
			    	if(s.length() != 0){
			    		// By this point the field holds digits within range, so this parse
			    		// succeeds.
			    		updatePriceChange(position, Integer.parseInt(routePrice.getText().toString()));
			    	}
			    	else{
			    		updatePriceChange(position, 0);
			    	}
			    }

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
			});
		} 
		catch (JSONException e) {
			if(MyApplicationUtil.isDebugMode())
				e.printStackTrace();
		}
	    return rowView;
	  }

	  /**
	   * Receives the row's position and the price left in its field, 0 when the field is empty.
	   */
	  public void updatePriceChange(int position, int newPrice) {
		// Hook for subclasses to react to price changes
	  }
}
