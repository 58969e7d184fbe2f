/*
 * Builds the secondary rows of the navigation drawer: each getView call inflates a new row, loads
 * a Roboto font from the app assets and sets the label from values. The row whose position equals
 * the static selectedPosition gets the selected text colour and background, and with the default
 * of -1 no row does.
 */
package in.normeto.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.normeto.R;
import in.normeto.util.MyApplicationUtil;

/**
 * This class inflates the nav bar support layout to populate in the nav drawer facility
 */

public class NavBarSupportRowAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;
    /**
     * Kept apart from NavBarRowAdapter.selectedPosition, so the two lists track their selections
     * independently of each other.
     */
    public static int selectedPosition = -1;

    public NavBarSupportRowAdapter(Context context, String[] values) {
        super(context, R.layout.adapter_nav_bar_support_row, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.adapter_nav_bar_support_row, parent, false);
        TextView tvNavBarElement = (TextView) rowView.findViewById(R.id.tvNavBarElement);
        tvNavBarElement.setTypeface(Typeface.createFromAsset(MyApplicationUtil.getAppContext().getAssets(), "fonts/roboto-condensed/Roboto-Regular.ttf"));
        // Other rows get only the unselected text colour, since a freshly inflated row already has
        // the layout's background.
        if (position == selectedPosition) {
            tvNavBarElement.setTextColor(context.getResources().getColor(R.color.selected_nav_text_color));
            rowView.setBackgroundColor(context.getResources().getColor(R.color.selected_nav_background));
        } else {
            tvNavBarElement.setTextColor(context.getResources().getColor(R.color.unselected_nav_text_color));
        }
        tvNavBarElement.setText(values[position]);

        return rowView;
    }
}
