/*
 * Shows the rides offered within one circle as a list. onCreateView inflates the layout, reads the
 * circleId argument and, while no reply has been parsed, posts a circle-rides request to the
 * manage-circles endpoint. The reply goes to processResponse, which stores the rides in rideList
 * and their JSON strings in values, hides the loading and empty views, and calls onCreateView
 * again so the adapter gets set. Both fields outlive the view, so a rebuilt view reuses them and
 * sends no new request. Tapping a row opens RideDetailsActivity with that ride's JSON.
 */
package in.normeto.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.normeto.R;
import in.normeto.activity.RideDetailsActivity;
import in.normeto.adapter.SearchRideRowAdapter;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.view.LoadingView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleDetailsRidesFragment extends ListFragment {
	
	String url;
	
	String circleId;
	
	String mainWebservice;
	
	String userWebservice;
	
	/**
	 * Stays null until a reply parses. Once it is set, even to an empty array, onCreateView shows
	 * the stored rides or the empty state instead of sending another request.
	 */
	JSONArray rideList = null;
	
	/**
	 * Holds one JSON string per ride, at the same index as in rideList, and feeds the row adapter.
	 * It stays null when the reply had no rides.
	 */
	String[] values = null;
	
	/**
	 * These three fields keep the arguments of the last onCreateView call so processResponse can
	 * call it again itself.
	 */
	LayoutInflater inflater = null;
	
	ViewGroup container = null;
	
	Bundle savedInstanceState = null;
	
	LoadingView loadView;
	
	TextView errorText1;
	TextView errorText2;
	
	ImageView emptyImage;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		this.inflater = inflater;
		this.container = container;
		this.savedInstanceState = savedInstanceState;
		
		View rootView = inflater.inflate(R.layout.fragment_circle_details, container, false);
		circleId = getArguments().getString("circleId");		
		
		errorText1 = (TextView) rootView.findViewById(R.id.error_text1);
		errorText2 = (TextView) rootView.findViewById(R.id.error_text2);
		emptyImage = (ImageView) rootView.findViewById(R.id.emptyImage);
		loadView = (LoadingView) rootView.findViewById(R.id.loadView);
				
		mainWebservice = getResources().getString(R.string.main_webservice);
		userWebservice = getResources().getString(R.string.user_webservice);
		
		// The first creation sends the request. The loading view stays as the layout left it until
		// processResponse hides it.
		if(rideList == null){
			requestRidesFromServer();
		} else {
			// A rebuilt view shows the loaded rides, or the empty state, without its loading view.
			loadView.setVisibility(View.GONE);
			if(rideList.length() == 0) {
				errorText1.setVisibility(View.VISIBLE);
				errorText2.setText("Currently there are no rides offered by the members of this circle.");
				errorText2.setVisibility(View.VISIBLE);
				emptyImage.setVisibility(View.VISIBLE);
				emptyImage.setImageDrawable(getResources().getDrawable(R.drawable.no_circle_rides));
			}
		}
		
		// This branch is reached on a rebuilt view and on the call from processResponse. In both
		// cases values already holds the rides.
		if(values != null){
			SearchRideRowAdapter adapter = new SearchRideRowAdapter(getActivity(), values);
	        setListAdapter(adapter);
		}
		
		return rootView;
	}
	
	private void requestRidesFromServer(){
		// The URL joins the two web-service string resources with the manage-circles path.
		url = mainWebservice + userWebservice + "manage-circles";
		// Packs the request kind, the URL and the JSON body into the array passed to execute.
		String[] urls = {AsyncTaskUtil.POST_REQUEST, url, prepareSearchRidePayload()};
		new AsyncTaskUtil(){
			@Override
			protected void onPostExecute(String result){
				processResponse(result);
			}
		}.execute(urls);
	}
	
	/**
	 * Builds a body with the circle-rides operation and the circle id. If a put fails, the object
	 * is returned with whatever it held by then.
	 */
	private String prepareSearchRidePayload(){
		JSONObject searchObject = new JSONObject();
		
		try{
			searchObject.put(ConstantsUtil.OPERATION_NAME_STRING, ConstantsUtil.CIRCLE_RIDES_STRING);
		
			searchObject.put(ConstantsUtil.CIRCLE_ID_STRING, circleId);
		}
		catch(JSONException e){
			if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
		}
		
		return searchObject.toString();
	}
	
	private void processResponse(String result){
		
		try{
			JSONObject responseObject = new JSONObject(result);
			
			// The key holds the array as a JSON string, so it is parsed a second time. A missing
			// key or bad text jumps to the outer catch.
			rideList = new JSONArray(responseObject.getString("circleRidesString"));
			
			// For example, a reply with 3 rides gives a values array of length 3, filled at
			// indexes 0 to 2.
			if(rideList.length()!=0) { 
				values = new String[rideList.length()];

				for(int i=0; i<rideList.length(); i++) {
					try {
						values[i] = rideList.getJSONObject(i).toString();
	
						loadView.setVisibility(View.GONE);
						errorText1.setVisibility(View.GONE);
						errorText2.setVisibility(View.GONE);
						emptyImage.setVisibility(View.GONE);
						
						// The call needs getArguments and getResources, which need the fragment to
						// be attached. Because rideList is now non-null, the call installs the
						// adapter without requesting again.
						if(isAdded())
							onCreateView(inflater, container, savedInstanceState);
						
					} catch (JSONException e) {
						// An entry that is not a JSON object hides the status views and shows a
						// toast, and the loop goes on with the next entry.
						loadView.setVisibility(View.GONE);
						errorText1.setVisibility(View.GONE);
						errorText2.setVisibility(View.GONE);
						emptyImage.setVisibility(View.GONE);
						
						// The toast needs the activity, which is gone once the user has left.
						if(getActivity() != null) {
							Toast toast1 = Toast.makeText(
									getActivity(),
									"Unable to reach our servers. Please check your internet connection.",
									Toast.LENGTH_LONG);
							toast1.show();
						}
					}
				}
			}
			else {
				// An empty array shows the no-rides message and image in place of the list.
				loadView.setVisibility(View.GONE);
				errorText1.setVisibility(View.VISIBLE);
				errorText2.setText("Currently there are no rides offered by the members of this circle.");
				errorText2.setVisibility(View.VISIBLE);
				emptyImage.setVisibility(View.VISIBLE);
				// getResources needs an attached fragment, so the image is only set while the
				// fragment is added.
				if(isAdded())
					emptyImage.setImageDrawable(getResources().getDrawable(R.drawable.no_circle_rides));
			}
		}
		catch (JSONException e) {
			// Reached when the reply is not JSON or lacks circleRidesString. All status views are
			// hidden and the user gets a toast.
			loadView.setVisibility(View.GONE);
			errorText1.setVisibility(View.GONE);
			errorText2.setVisibility(View.GONE);
			emptyImage.setVisibility(View.GONE);
			
			// The toast needs the activity, which is gone once the user has left.
			if(getActivity() != null) {
				Toast toast1 = Toast.makeText(
						getActivity(),
						"Unable to reach our servers. Please check your internet connection.",
						Toast.LENGTH_LONG);
				toast1.show();
			}
		}
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		
		Intent rideDetailsActivityIntent = new Intent();
		rideDetailsActivityIntent.setClass(getActivity(), RideDetailsActivity.class);
		
		try {
			// The row position indexes rideList, which is in the same order as the values array
			// behind the adapter. If the read fails, the activity still starts without the ride
			// extra.
			rideDetailsActivityIntent.putExtra(ConstantsUtil.RIDE_DETAILS_STRING, rideList.getJSONObject(position).toString());
		} catch (JSONException e) {
			if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
		}
		
		// Tells RideDetailsActivity which screen opened it.
		rideDetailsActivityIntent.putExtra(ConstantsUtil.SOURCE_ACTIVITY_STRING, "CircleDetailsActivity");
		
		startActivity(rideDetailsActivityIntent);
    }
}
