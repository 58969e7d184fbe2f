/*
 * Shows the user's circles, one JSONObject per row, each with a removal icon. getView reuses the
 * ViewHolder of a recycled row and shows the circle's alternative name when it is non-empty,
 * otherwise its name. It shows a pending label unless the approved flag equals STATUS_OK. Tapping
 * the icon opens a confirmation dialog; confirming swaps it for a processing dialog and passes the
 * entry's id, circle id, name and position to removeFromCircle.
 */
package in.normeto.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import in.normeto.R;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.SweetAlertDialogUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class inflates the given items in the adapter_circle_row layout to display my Circles
 */

public class MyCirclesRowAdapter extends ArrayAdapter<JSONObject> {
    private final Activity context;
    /**
     * The same list goes to ArrayAdapter, so its size sets the row count; the confirm handler
     * looks entries up in it again by position.
     */
    private final ArrayList<JSONObject> myCirclesList;

    public MyCirclesRowAdapter(Activity context, ArrayList<JSONObject> myCirclesList) {
    	super(context,R.layout.adapter_circle_row,myCirclesList);
        this.context = context;
        this.myCirclesList = myCirclesList;
    }

    /**
     * Static ViewHolder to hold the Views inside the Row
     */
    static class ViewHolder {
        TextView circleName, userStatus;
        ImageView addToCircle;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.adapter_circle_row, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.circleName = (TextView) rowView.findViewById(R.id.circleName);
            viewHolder.userStatus = (TextView) rowView.findViewById(R.id.userStatus);
            // The cross icon is set only here, at inflation, because it is the same for every row
            // and stays in place when the row is recycled.
            viewHolder.addToCircle = (ImageView) rowView.findViewById(R.id.manageCircle);

            /**
             * Set Image to cross
             */
            viewHolder.addToCircle.setImageDrawable(context.getResources().getDrawable(R.drawable.cross_empty_red));

            /**
             * Set content views tag to the ViewHolder
             */
            rowView.setTag(viewHolder);
        }

        // Final so that the click listener can read the name shown in this row.
        final ViewHolder holder = (ViewHolder) rowView.getTag();
		try {
			/**
			 * Getting the Circle to populate in the Row
			 */
			JSONObject circleObject = this.myCirclesList.get(position);

			/**
			 * Set the circle name in the Row TextView
			 */
			holder.circleName.setText(circleObject.getString(ConstantsUtil.CIRCLE_ALT_NAME_STRING).isEmpty() ?
									  circleObject.getString(ConstantsUtil.CIRCLE_NAME_STRING) :
									  circleObject.getString(ConstantsUtil.CIRCLE_ALT_NAME_STRING));

			/**
			 * Set the user Status Message
			 */
			int isApproved = circleObject.getInt(ConstantsUtil.APPROVED_STRING);
			// Both branches set the visibility because a recycled row may still carry the other
			// state; an approved row hides the label, and a pending row must turn it back on.
			if(isApproved == ConstantsUtil.STATUS_OK){
				holder.userStatus.setVisibility(View.GONE);
			}
			else{
				holder.userStatus.setVisibility(View.VISIBLE);
				holder.userStatus.setText("PENDING APPROVAL");
				holder.userStatus.setTextColor(Color.parseColor("#FFB74D"));
			}
		} catch (JSONException e) {
			if(MyApplicationUtil.isDebugMode())
				e.printStackTrace();
		}

        // A new listener on each bind keeps the captured position current for recycled rows.
        holder.addToCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt uses the name currently displayed, which may be the alternative name,
                // while removeFromCircle below receives the plain circle name.
                String contentText = "Do you want to remove "+holder.circleName.getText()+" from your circles.";
                SweetAlertDialogUtil.createActionDialog(context, SweetAlertDialog.SUCCESS_TYPE, "Are you sure?",
                        contentText, "Yes, :)").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        SweetAlertDialogUtil.dismissActionDialog();
                        // The processing dialog opens before the lookup, and the catch below
                        // dismisses it so that a failed lookup does not leave it open.
                        SweetAlertDialogUtil.createProcessingDialog(context, "Processing your Request...");
                        try {
                            // Entries are read again from the list at confirm time, using the
                            // position captured at bind time.
                            String id = myCirclesList.get(position).getString(ConstantsUtil.ID_STRING);
                            String circleId = myCirclesList.get(position).getString(ConstantsUtil.CIRCLE_ID_STRING);
                            String circleNameString = myCirclesList.get(position).getString(ConstantsUtil.CIRCLE_NAME_STRING);
                            removeFromCircle(id, circleId, circleNameString, position);
                        } catch (JSONException e) {
                            SweetAlertDialogUtil.dismissProcessingDialog();
                            if (MyApplicationUtil.isDebugMode())
                                e.printStackTrace();
                        }
                    }
                }).show();
            }
        });
		return rowView;
	}

    /**
     *
     * @param id id of the circle entry
     * @param circleId circle ID
     * @param circleName circle name
     * @param groupPosition Position of the circle in the list
     */
    public void removeFromCircle(String id, String circleId, String circleName, int groupPosition) {}
}
