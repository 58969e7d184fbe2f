/*
 * Builds each row of a circle's member list from a JSON string per member. A row shows the
 * member's image, first name, age in years when a date of birth is given, and rating. Zero ratings
 * are hidden, and the age text gains a trailing comma when a rating follows it. JSON errors are
 * caught per row, leaving whatever was already set.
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
import in.normeto.util.UserImageStorageUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleUserRowAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;

    public CircleUserRowAdapter(Context context, String[] values) {
        super(context, R.layout.adapter_circle_user, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call inflates a fresh row; convertView is not reused and the holder is not stored
        // in a tag.
        View rowView = inflater.inflate(R.layout.adapter_circle_user, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.userImage = (ImageView) rowView.findViewById(R.id.userImage);
        holder.ratingImage = (ImageView) rowView.findViewById(R.id.ratingImage);
        holder.userName = (TextView) rowView.findViewById(R.id.userName);
        holder.userRating = (TextView) rowView.findViewById(R.id.userRating);
        holder.userAge = (TextView) rowView.findViewById(R.id.userAge);
        try {
            // Each array entry is JSON text, parsed again every time the row is drawn.
            JSONObject userObject = new JSONObject(values[position]);
            String fbId = userObject.getString(ConstantsUtil.FB_ID_STRING);
            UserImageStorageUtil.setUserImage(fbId, holder.userImage);
            holder.userName.setText(userObject.getString(ConstantsUtil.FIRST_NAME_STRING));
            // A missing or blank date of birth skips the age calculation and hides the age view.
            if (userObject.has(ConstantsUtil.DOB_STRING) && !userObject.getString(ConstantsUtil.DOB_STRING).trim().isEmpty()) {
                int age = 0;
                // Birth dates must be day/month/year with slashes, for example 05/09/1990.
                DateFormat dfdob = new SimpleDateFormat("dd/MM/yyyy");
                Date dateObjdob;
                Date today = new Date();
                try {
                    dateObjdob = dfdob.parse(userObject.getString(ConstantsUtil.DOB_STRING));
                    // Age in whole years: one less while this year's birthday is still to come.
                    age = today.getYear() - dateObjdob.getYear();
                    if (today.getMonth() < dateObjdob.getMonth() || (today.getMonth() == dateObjdob.getMonth() && today.getDate() < dateObjdob.getDate()))
                        age--;
                } catch (ParseException e) {
                    if (MyApplicationUtil.isDebugMode()) {
                        e.printStackTrace();
                    }
                    holder.userAge.setVisibility(View.GONE);
                }
                // Zero covers both a failed parse and a birth within the last year, and both hide
                // the age.
                if (age == 0) {
                    holder.userAge.setVisibility(View.GONE);
                } else if (age != 0 && userObject.getInt(ConstantsUtil.RATING_STRING) == 0) {
                    holder.userAge.setText(age + " yr");
                } else if (age != 0 && userObject.getInt(ConstantsUtil.RATING_STRING) != 0) {
                    holder.userAge.setText(age + " yr,");
                }
            } else {
                holder.userAge.setVisibility(View.GONE);
            }

            // The rating is read as an int to pick visibility, then shown as the string form of
            // the same field.
            if (userObject.getInt(ConstantsUtil.RATING_STRING) == 0) {
                holder.userRating.setVisibility(View.INVISIBLE);
                holder.ratingImage.setVisibility(View.INVISIBLE);
            } else {
                holder.userRating.setVisibility(View.VISIBLE);
                holder.ratingImage.setVisibility(View.VISIBLE);
                holder.userRating.setText(userObject.getString(ConstantsUtil.RATING_STRING));
            }
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
        return rowView;
    }

    static class ViewHolder {
        TextView userName;
        TextView userRating;
        TextView userAge;
        ImageView userImage;
        ImageView ratingImage;
    }
}
