/*
 * Lists the members of one circle. onCreateView inflates the shared circle-details layout, reads
 * circleId and, while no reply has been parsed, posts a circle-members request to manage-circles.
 * The reply goes to processResponse, which keeps the members in userList and their JSON strings in
 * values, then calls onCreateView again so the adapter is set. A rebuilt view reuses both fields.
 * Tapping a member opens UserPublicProfileActivity with that member's user id.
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

import in.normeto.R;
import in.normeto.activity.UserPublicProfileActivity;
import in.normeto.adapter.CircleUserRowAdapter;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.view.LoadingView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleDetailsUsersFragment extends ListFragment{
	
	String url;
	
	String circleId;
	
	String circleName;
	
	String mainWebservice;
	
	String userWebservice;
	
	/**
	 * Stays null until a reply parses. Once set, even empty, it keeps onCreateView from sending a
	 * second request.
	 */
	JSONArray userList = null;
	
	/**
	 * Holds one JSON string per member, at the same index as in userList, and is given to
	 * CircleUserRowAdapter.
	 */
	String[] values = null;
	
	/**
	 * These three fields keep the arguments of the last onCreateView call so processResponse can
	 * replay it.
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
		
		circleId = getArguments().getString("circleId");
				
		View rootView = inflater.inflate(R.layout.fragment_circle_details, container, false);
		
		errorText1 = (TextView) rootView.findViewById(R.id.error_text1);
		errorText2 = (TextView) rootView.findViewById(R.id.error_text2);
		emptyImage = (ImageView) rootView.findViewById(R.id.emptyImage);
		loadView = (LoadingView) rootView.findViewById(R.id.loadView);
				
		mainWebservice = getResources().getString(R.string.main_webservice);
		userWebservice = getResources().getString(R.string.user_webservice);
		
		// The first creation sends the request. A later one shows the stored members or the
		// empty-circle message.
		if(userList == null){
			requestCircleMembersServer();
		} else {
			// A rebuilt view shows the loaded members, or the empty state, without its loading view.
			loadView.setVisibility(View.GONE);
			if(userList.length() == 0) {
				errorText1.setVisibility(View.VISIBLE);
				errorText2.setText("The Circle is building up. Studied or worked here? Add yourself!");
				errorText2.setVisibility(View.VISIBLE);
				emptyImage.setVisibility(View.VISIBLE);
				emptyImage.setImageDrawable(getResources().getDrawable(R.drawable.no_circle_members));
			}
		}
		
		if(values != null){
			CircleUserRowAdapter adapter = new CircleUserRowAdapter(getActivity(), values);
	        setListAdapter(adapter);
		}
		
		return rootView;
	}
	
	private void requestCircleMembersServer(){
		// The URL joins the two web-service resources with the manage-circles path. It is the same
		// endpoint as the rides list; the operation name in the body selects the result.
		url = mainWebservice + userWebservice + "manage-circles";
		String[] urls = {AsyncTaskUtil.POST_REQUEST, url, prepareCircleMembersPayload()};
		new AsyncTaskUtil(){
			@Override
			protected void onPostExecute(String result){
				processResponse(result);
			}
		}.execute(urls);
	}
	
	private String prepareCircleMembersPayload(){
		JSONObject searchObject = new JSONObject();
		
		try{
			// The operation names a members query, and the circle id comes from the fragment
			// arguments.
			searchObject.put(ConstantsUtil.OPERATION_NAME_STRING, ConstantsUtil.CIRCLE_MEMBERS_STRING);
		
			searchObject.put(ConstantsUtil.CIRCLE_ID_STRING, circleId);
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		
		return searchObject.toString();
	}
	
	private void processResponse(String result){
		
		try{
			JSONObject responseObject = new JSONObject(result);
			
			// circleMembersString holds the array as text, so it is parsed again. A missing key
			// falls through to the outer catch.
			userList = new JSONArray(responseObject.getString("circleMembersString"));
			
			if(userList.length()!=0) { 
				values = new String[userList.length()];

				for(int i=0; i<userList.length(); i++) {
					try {
						values[i] = userList.getJSONObject(i).toString();
	
						loadView.setVisibility(View.GONE);
						errorText1.setVisibility(View.GONE);
						errorText2.setVisibility(View.GONE);
						emptyImage.setVisibility(View.GONE);
						
						// Only an attached fragment can read its arguments and resources. With
						// userList set, the call installs the adapter and sends no new request.
						if(isAdded())
							onCreateView(inflater, container, savedInstanceState);
						
					} catch (JSONException e) {
						// A non-object entry just hides the status views, with no message, and the
						// loop continues.
						loadView.setVisibility(View.GONE);
						errorText1.setVisibility(View.GONE);
						errorText2.setVisibility(View.GONE);
						emptyImage.setVisibility(View.GONE);
					}
				}
			}
			else {
				// An empty member list shows the invitation text and the no-members image.
				loadView.setVisibility(View.GONE);
				errorText1.setVisibility(View.VISIBLE);
				errorText2.setText("The Circle is building up. Studied or worked here? Add yourself!");
				errorText2.setVisibility(View.VISIBLE);
				emptyImage.setVisibility(View.VISIBLE);
				if(isAdded())
					emptyImage.setImageDrawable(getResources().getDrawable(R.drawable.no_circle_members));
			}
		}
		catch (JSONException e) {
			// A reply that is not JSON, or lacks the key, leaves every status view hidden and
			// shows no message.
			loadView.setVisibility(View.GONE);
			errorText1.setVisibility(View.GONE);
			errorText2.setVisibility(View.GONE);
			emptyImage.setVisibility(View.GONE);
		}
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		Intent userProfileActivityIntent = new Intent();
		userProfileActivityIntent.setClass(getActivity(), UserPublicProfileActivity.class);
		try {
			// The user id is read from the member object at the tapped position. The activity
			// starts only if that read succeeds.
			userProfileActivityIntent.putExtra(
					ConstantsUtil.USER_ID_STRING,
					userList.getJSONObject(position).getString(ConstantsUtil.USER_ID_STRING));
			startActivity(userProfileActivityIntent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
}
