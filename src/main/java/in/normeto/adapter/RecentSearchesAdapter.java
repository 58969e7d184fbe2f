/*
 * Shows saved searches, each a JSON string, as single text rows with the search's formatted
 * address and a leading icon chosen by the row's position.
 */
package in.normeto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.normeto.R;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentSearchesAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<String> values;

	public RecentSearchesAdapter(final Context context, final ArrayList<String> values) {
		super(context, R.layout.adapter_google_places_autocomplete, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Views are recycled: a row and its holder are built only when convertView is null, and
		// later calls reuse the holder stored in the tag.
		View rowView = convertView;
		if(rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.adapter_google_places_autocomplete, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) rowView.findViewById(R.id.autocomplete_layout);
            rowView.setTag(viewHolder);
		}

        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.textView = (TextView) rowView.findViewById(R.id.autocomplete_layout);

        // Stays empty when the JSON cannot be parsed or lacks the address, so such a row shows no
        // text.
        String formattedAddress = "";
        try {
            JSONObject search = new JSONObject(values.get(position));
            formattedAddress = search.getString(ConstantsUtil.FORMATTED_ADDRESS_STRING);
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) e.printStackTrace();
        }
        // The plain search icon is set first so a recycled view never keeps the icon of row 0 or
        // 1; position 0 then gets the current-location icon and position 1 the airplane icon.
        holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_empty_grey, 0, 0, 0);
        holder.textView.setText(formattedAddress);

        if (position == 0) {
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.current_location_green, 0, 0, 0);
        } else if (position == 1) {
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.airplane_filled_turq, 0, 0, 0);
        }

		return rowView;
	}


    static class ViewHolder {
        TextView textView;
    }
}
