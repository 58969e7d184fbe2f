/*
 * Feeds an autocomplete text field with place predictions. Each filter pass runs on the filter's
 * worker thread: it fetches predictions for the typed text, saves pairs of description and place
 * id to preferences, and returns the descriptions. publishResults then swaps them in as resultList
 * on the UI thread and calls setImageVisibility. getCount and getItem read resultList rather than
 * ArrayAdapter's own list, so that field alone decides what the drop-down shows.
 */
package in.normeto.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import in.normeto.R;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.MyApplicationUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drop-down adapter for place predictions. Filtering asks the place autocomplete web service for
 * the typed text and shows each prediction's description. The predictions are also saved in the
 * "preferencename" preferences as "predictionsArray_size" and "predictionsArray_<i>", each a JSON
 * string with "description" and "place_id", in the same order as the rows.
 */
public class GooglePlacesAutocompleteAdapter extends ArrayAdapter<String> implements Filterable {
	private static final String API_KEY = "YOUR_GOOGLE_API_KEY";
	private final Context context;
	/**
	 * Descriptions shown in the list, replaced on every filter result.
	 */
	private ArrayList<String> resultList = new ArrayList<String>();

	public GooglePlacesAutocompleteAdapter(Context context, int textViewResourceId) {
		// ArrayAdapter's three-argument constructor takes a row layout and then a text view id. So
		// the textViewResourceId parameter serves as the layout, and R.id.autocomplete_layout as
		// the text view inside it.
		super(context, textViewResourceId, R.id.autocomplete_layout);
		this.context = context;
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public String getItem(int index) {
		return resultList.get(index);
	}

	/**
	 * Called on the UI thread each time a filter result has been published, whether or not it
	 * found anything. Screens override it to update their own views.
	 */
	public void setImageVisibility() {
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			// Runs on the filter's worker thread, so the web service is called directly
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint leaves count at 0 and values at null, which publishResults
				// treats like an empty answer.
				if (constraint != null) {
					ArrayList<String> predictions = autocomplete(constraint.toString());
					filterResults.values = predictions;
					filterResults.count = predictions.size();
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.count > 0) {
					// The list is replaced rather than edited, so the list the drop-down showed is
					// never changed from the worker thread.
					resultList = (ArrayList<String>) results.values;
					notifyDataSetChanged();
				} else {
					resultList = new ArrayList<String>();
					notifyDataSetInvalidated();
				}
				setImageVisibility();
			}
		};
		return filter;
	}

	/**
	 * Returns the descriptions of the predictions for input and saves the predictions. A failed
	 * request or an unreadable answer gives an empty list, saved as size 0.
	 */
	private ArrayList<String> autocomplete(String input) {
		ArrayList<String> descriptions = new ArrayList<String>();
		ArrayList<String> predictions = new ArrayList<String>();

		try {
			// The typed text is form-encoded, so "New Delhi" is sent as input=New+Delhi.
			String url = context.getString(R.string.maps_webservice) + "place/autocomplete/json?input="
					+ URLEncoder.encode(input) + "&key=" + API_KEY;
			JSONObject jsonObj = new JSONObject(AsyncTaskUtil.GET(url));
			JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

			// If one prediction lacks "description" or "place_id", getString throws and the catch
			// drops every prediction. So five results with one bad entry save and show none.
			for (int i = 0; i < predsJsonArray.length(); i++) {
				JSONObject prediction = predsJsonArray.getJSONObject(i);
				JSONObject saved = new JSONObject();
				saved.put("description", prediction.getString("description"));
				saved.put("place_id", prediction.getString("place_id"));
				descriptions.add(prediction.getString("description"));
				predictions.add(saved.toString());
			}
		} catch (Exception e) {
			if (MyApplicationUtil.isDebugMode()) {
				e.printStackTrace();
			}
			descriptions = new ArrayList<String>();
			predictions = new ArrayList<String>();
		}

		// Saved even after a failure, so readers always see the size of the latest answer.
		saveArray("predictionsArray", predictions);
		return descriptions;
	}

	/**
	 * Writes "<name>_size", then "<name>_0" onward, the form EnterLocationActivity.loadArray reads.
	 */
	private void saveArray(String arrayName, ArrayList<String> array) {
		SharedPreferences prefs = context.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Keys past the new size are left over from older answers. After 5 predictions and then 2,
		// "_2" to "_4" remain, so readers must go by "_size".
		editor.putInt(arrayName + "_size", array.size());
		for (int i = 0; i < array.size(); i++) {
			editor.putString(arrayName + "_" + i, array.get(i));
		}
		editor.commit();
	}
}
