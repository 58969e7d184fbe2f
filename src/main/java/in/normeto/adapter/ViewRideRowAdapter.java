/*
 * Builds one read-only row per JSON route string, showing the from and to places and the
 * destination's price in rupees. Each getView inflates a fresh row, pulls the nested from and to
 * objects out of the route, then labels the route and formats the price.
 */
package in.normeto.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.normeto.R;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewRideRowAdapter extends ArrayAdapter<String>{
  private static String LOG_TAG = "ViewRideRowAdapter";
  private final Context context;
  private final String[] values;

  public ViewRideRowAdapter(Context context, String[] values) {
    super(context, R.layout.adapter_view_ride_row, values);
    this.context = context;
    this.values = values;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
	  if(MyApplicationUtil.isDebugMode())
	    	Log.e(LOG_TAG+" values", values[position]);
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Ignores convertView, so each call inflates a new row.
    View rowView = inflater.inflate(R.layout.adapter_view_ride_row, parent, false);
    TextView routeCities = (TextView) rowView.findViewById(R.id.routeCities);
    TextView routePrice = (TextView) rowView.findViewById(R.id.routePrice);
    
    JSONObject routeObject = new JSONObject();
    JSONObject fromObject = null;
    JSONObject toObject = null;
    
	try {
		routeObject= new JSONObject(values[position]);
		// These read the nested values as JSON objects directly, so a route whose from or to is an
		// encoded string fails here.
		fromObject = routeObject.getJSONObject(ConstantsUtil.FROM_OBJECT_STRING);
		toObject = routeObject.getJSONObject(ConstantsUtil.TO_OBJECT_STRING);
		if(MyApplicationUtil.isDebugMode())
			Log.e(LOG_TAG+": Route", routeObject.toString());
	} 
	catch (JSONException e) {
		if(MyApplicationUtil.isDebugMode())
			e.printStackTrace();
	}
	try {
		// Within one city the text before the first comma of each address is used, as long as that
		// comma is not the first character; otherwise the two city names are shown.
		if(fromObject.getString(ConstantsUtil.CITY_STRING).equalsIgnoreCase(toObject.getString(ConstantsUtil.CITY_STRING))){
			String fromAddress = fromObject.getString(ConstantsUtil.ADDRESS_STRING);
			String toAddress = toObject.getString(ConstantsUtil.ADDRESS_STRING);
			int fromAddressIndex = fromAddress.length();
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
		// The HTML entity decodes to the Indian rupee sign, and the price is rounded to whole
		// rupees; 149.5 shows as the rupee sign, a space and 150.
		routePrice.setText(Html.fromHtml("&#8377;").toString() +" "+
				Integer.toString((int) Math.round(toObject.getDouble(ConstantsUtil.PRICE_STRING))));
	} 
	catch (JSONException e) {
		if(MyApplicationUtil.isDebugMode())
			e.printStackTrace();
	}

    return rowView;
  }
}
