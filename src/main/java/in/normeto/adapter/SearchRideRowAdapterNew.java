/*
 * Presents a list of ride JSON objects in an expandable list, one group per ride with exactly one
 * child each. Group rows inflate a ride card layout and child rows inflate a circle description
 * layout, and both reuse any view the list hands back. getGroup and getChild both return the ride
 * at the group position, so the child reads its circle name and description from that same ride
 * object.
 */
package in.normeto.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import in.normeto.R;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchRideRowAdapterNew extends BaseExpandableListAdapter {
	private Activity context;
	/**
	 * The caller's list is stored, not copied, so the group count follows later changes to it.
	 */
	List<JSONObject> rideList;
	
	public SearchRideRowAdapterNew(Activity context, List<JSONObject> rideList) {
		this.context = context;
		this.rideList = rideList;
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return rideList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return rideList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
	    // A recycled view is returned as is; a new card is inflated without a parent, so no parent
	    // layout params are applied when it is inflated.
	    if (convertView == null) {
	      LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      convertView = inf.inflate(R.layout.adapter_search_ride_row_card, null);
	    }
        
        return convertView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition is ignored: the single child of a group stands for the ride itself.
		return rideList.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are child positions, so with one child per group every child id is 0.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
        
		// Only a null convertView is inflated; a recycled child row keeps whatever content it had.
		if (convertView == null){
		    convertView = inflater.inflate(R.layout.adapter_circle_description_row_adapter, null);
		}   
        ImageView userImageView = (ImageView) convertView.findViewById(R.id.userImage);
        TextView userNameView = (TextView) convertView.findViewById(R.id.userName);
        RatingBar userRatingBar = (RatingBar) convertView.findViewById(R.id.userRating);
        TextView userAgeView = (TextView) convertView.findViewById(R.id.userAge);
        ImageView ratingImageView = (ImageView) convertView.findViewById(R.id.ratingImage);
		ImageView fbImageView = (ImageView) convertView.findViewById(R.id.fbImage);
		TextView fbFriendsView = (TextView) convertView.findViewById(R.id.fbFriends);
		TextView journeyDateAndTimeView = (TextView) convertView.findViewById(R.id.journeyDateAndTime);
		TextView fromLocationView = (TextView) convertView.findViewById(R.id.fromLocation);
		TextView toLocationView = (TextView) convertView.findViewById(R.id.toLocation);
		TextView ridePriceView = (TextView) convertView.findViewById(R.id.ridePrice);
		TextView tvRidePriceView = (TextView) convertView.findViewById(R.id.tvRidePrice);
		TextView seatsAvailableView = (TextView) convertView.findViewById(R.id.seatsAvailable);
		TextView tvSeatsAvailableView = (TextView) convertView.findViewById(R.id.tvSeatsAvailable);
		
		JSONObject circleObject = (JSONObject) getChild(groupPosition, childPosition);
        try {
        	// A ride without either key throws JSONException, which is only logged in debug mode
        	// before the row is returned.
        	String circleName = circleObject.getString(ConstantsUtil.CIRCLE_NAME_STRING);
            String circleDescription = circleObject.getString(ConstantsUtil.CIRCLE_DESCRIPTION_STRING);
        } catch (JSONException e) {
        	if(MyApplicationUtil.isDebugMode())
        		e.printStackTrace();
        }
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each ride expands into exactly one child row.
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		// Group ids are positions in rideList, and child ids are positions within each group.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public void removeFromCircle(String circleId, String circleName, int groupPosition) {
	}

}
