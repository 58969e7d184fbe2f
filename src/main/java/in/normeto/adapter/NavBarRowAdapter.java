/*
 * Builds the rows of the navigation drawer, inflating a fresh view for every position. Each
 * position from 0 to 7 gets its own icon in a selected or unselected variant, chosen by comparing
 * the position with the static selectedPosition. The selected row also gets the selected
 * background and text colour. The unread-message count stored in shared preferences under the
 * user-details file appears as a badge on position 1 only, and labels come from the values array
 * in a Roboto font loaded from the app assets.
 */
package in.normeto.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.normeto.R;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;

/**
 * This class inflate the adapter nav_bar layout for displaying different menu items
 */

public class NavBarRowAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;
    /**
     * Public and static, so all instances share one selected index; the default of -1 matches no
     * position, which leaves every icon unselected.
     */
    public static int selectedPosition = -1;

    public NavBarRowAdapter(Context context, String[] values) {
        super(context, R.layout.adapter_nav_bar_row, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // There is no convertView reuse, so every row starts from the layout; the badge and
        // background only need setting when they apply.
        View rowView = inflater.inflate(R.layout.adapter_nav_bar_row, parent, false);

        /**
         * New Message Count label
         */
        TextView tvNavBarMessageCount = (TextView) rowView.findViewById(R.id.tvNavBarMessageCount);
        // Hidden by default; only the message row with a stored count turns it on.
        tvNavBarMessageCount.setVisibility(View.GONE);

        /**
         * Image Element in the Row
         */
        ImageView imageNavBarElement = (ImageView) rowView.findViewById(R.id.imageNavBarElement);

        /**
         * Change the image according to the current state of the row
         */
        if (position == 0) {
            // This chain ties icons to the fixed positions 0 to 7, so any reordering of values
            // must keep this mapping in step; a position outside the range keeps the layout's
            // image.
            if (position == selectedPosition)
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_home_selected));
            else
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_home_unselected));
        } else if (position == 1) {
            if (position == selectedPosition)
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_message_selected));
            else
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_message_unselected));
        } else if (position == 2) {
            if (position == selectedPosition)
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_booked_selected));
            else
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_booked_unselected));
        } else if (position == 3) {
            if (position == selectedPosition)
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_offered_selected));
            else
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_offered_unselected));
        } else if (position == 4) {
            if (position == selectedPosition) {
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_rydo_circles_selected));
            } else {
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_rydo_circles_unselected));
            }
        } else if (position == 5) {
            if (position == selectedPosition)
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_reviews_selected));
            else
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_reviews_unselected));
        } else if (position == 6) {
            if (position == selectedPosition)
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_invite_friends_selected));
            else
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_invite_friends_unselected));
        } else if (position == 7) {
            if (position == selectedPosition)
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_call_us_selected));
            else
                imageNavBarElement.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_call_us_unselected));
        }

        /**
         * Set Count of new messages
         */
        SharedPreferences prefs = context.getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, Context.MODE_PRIVATE);
        // When the key is absent, the default is returned and the badge stays hidden.
        String messageUnreadCount = prefs.getString(ConstantsUtil.MESSAGE_UNREAD_COUNT_STRING,"");
        // Example: a stored "3" shows a badge reading "3" on position 1, while position 0 with the
        // same stored value keeps its badge hidden.
        if (!messageUnreadCount.isEmpty() && position == 1) {
            tvNavBarMessageCount.setVisibility(View.VISIBLE);
            tvNavBarMessageCount.setText(messageUnreadCount);
        }
        if (messageUnreadCount.isEmpty()) {
            tvNavBarMessageCount.setVisibility(View.GONE);
        }
        TextView tvNavBarElement = (TextView) rowView.findViewById(R.id.tvNavBarElement);
        // The font is created from the assets on every getView call, using the application context
        // rather than the row's context.
        tvNavBarElement.setTypeface(Typeface.createFromAsset(MyApplicationUtil.getAppContext().getAssets(), "fonts/roboto-condensed/Roboto-Regular.ttf"));
        if (position == selectedPosition) {
            // Only the selected row gets a background colour; the other rows keep the layout's
            // background, which is enough because each row is freshly inflated.
            rowView.setBackgroundColor(context.getResources().getColor(R.color.selected_nav_background));
            tvNavBarElement.setTextColor(context.getResources().getColor(R.color.selected_nav_text_color));
        } else {
            tvNavBarElement.setTextColor(context.getResources().getColor(R.color.unselected_nav_text_color));
        }
        // The values array is the same one handed to ArrayAdapter, so it has an entry for every
        // position the adapter reports.
        tvNavBarElement.setText(values[position]);

        return rowView;
    }
}
