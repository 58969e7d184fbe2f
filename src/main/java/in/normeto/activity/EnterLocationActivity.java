/*
 * Lets the user pick a trip location (origin, destination or stopover) from recent searches, live
 * place predictions or speech input, then returns it to the caller. Recent searches are shown
 * while the box is empty; typing swaps in an autocomplete adapter. A picked recent entry goes
 * straight to handleLatLng. A picked prediction first runs DownloadTask to fetch place details,
 * which chains into ParserTask, which calls handleLatLng. handleLatLng writes coordinates, city
 * and address to the "locations" preferences under keys that depend on the launch extras, sets
 * result code 1 and finishes the activity.
 */
package in.normeto.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.normeto.R;
import in.normeto.adapter.GooglePlacesAutocompleteAdapter;
import in.normeto.adapter.RecentSearchesAdapter;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.GooglePlaceDetailsJSONParserUtil;
import in.normeto.util.LocationProviderUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.SweetAlertDialogUtil;
import in.normeto.view.GIFView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterLocationActivity extends ActionBarActivity {

	RelativeLayout filterLayout;
	ArrayAdapter<String> dataAdapter = null;
	EditText etEnterLocation;;
	/**
	 * Extras of the launching intent; onCreate, the click handler and handleLatLng call getBoolean
	 * on it, so the activity expects to be started with extras.
	 */
	Bundle enterLocBundle;
	/**
	 * When true, handleLatLng stores under the stopover keys, whatever "isFromLocation" says.
	 */
	boolean isStopover = false;
	protected static final String TAG = "enter-location: ";
	private static final String API_KEY = "YOUR_GOOGLE_API_KEY";
	/**
	 * Short place name returned to the caller as the "currentLocation" extra. Click handlers set
	 * it before handleLatLng reads it.
	 */
	String locationName = "";
	DownloadTask placeDetailsDownloadTask;
	ParserTask placeDetailsParserTask;
	/**
	 * JSON strings with "lat", "lng", "city" and "formattedAddress" keys. The click handler treats
	 * index 0 as the current-location entry and index 1 as a fixed second entry.
	 */
	ArrayList<String> recentSearchesList = null;
	double lat, lng;
	ListView listView;
	TextView tvActionBar;

	ImageView clearSelection, speechToText;
	GIFView loadingGif = null;
	/**
	 * Ties the speech recognizer request in promptSpeechInput to its result in onActivityResult.
	 */
	private final int REQ_CODE_SPEECH_INPUT = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_location);
		initToolbar();
		CommonFunctionsUtil.setStatusBarColor(EnterLocationActivity.this, ConstantsUtil.STATUS_BAR_COLOR_BLUE_THEME);
		filterLayout = (RelativeLayout) findViewById(R.id.filterLayout);
		etEnterLocation = (EditText) findViewById(R.id.edEnterLocation);
		Intent enterLocBundleIntent = getIntent();
		enterLocBundle = enterLocBundleIntent.getExtras();
		clearSelection = (ImageView) findViewById(R.id.clearSelection);
		speechToText = (ImageView) findViewById(R.id.speechToText);
		loadingGif = (GIFView) findViewById(R.id.loadingGif);
		speechToText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The speech button only launches recognition when the device reports a
				// microphone; otherwise the user is asked to type.
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
					promptSpeechInput();
				} else {
					Toast.makeText(getBaseContext(), "Microphone not supported, please type the location",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// A stopover launch uses the blue theme and the stopover hint and skips the from/to
		// checks. Otherwise "isSearchRide" picks the green or blue theme and "isFromLocation"
		// picks the hint.
		if (enterLocBundleIntent.hasExtra(ConstantsUtil.IS_STOPOVER_STRING)) {
			isStopover = enterLocBundle.getBoolean("isStopover");
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_blue));
			filterLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_blue));
			loadingGif.loadGIFResource(EnterLocationActivity.this, R.drawable.loading_blue);
			etEnterLocation.setHint(R.string.stopover_location);

		} else {
			if (enterLocBundle.getBoolean("isSearchRide")) {
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_green));
				filterLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_green));
				loadingGif.loadGIFResource(EnterLocationActivity.this, R.drawable.loading_green);
			} else {
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_blue));
				filterLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_blue));
				etEnterLocation.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_blue));
				loadingGif.loadGIFResource(EnterLocationActivity.this, R.drawable.loading_blue);
			}
			if (enterLocBundle.getBoolean("isFromLocation")) {
				etEnterLocation.setHint(R.string.where_from);
			} else {
				etEnterLocation.setHint(R.string.where_to);
			}

		}

		etEnterLocation.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/open-sans/OpenSans-Regular.ttf"));
		// Loaded before displayListView so the first adapter has the recent searches to show.
		recentSearchesList = CommonFunctionsUtil.loadRecentSearches();
		displayListView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Register the Activity with NetworkAvailableUtil for initiating
		// NoNetworkDialog
		NetworkAvailableUtil.setDialogActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	/**
	 * Reads an array that was stored as a count under "<name>_size" plus one string per index
	 * under "<name>_<i>". For example, a size of 3 reads "predictionsArray_0" to
	 * "predictionsArray_2". A missing size gives an empty array, and a missing entry stays null.
	 */
	public String[] loadArray(String arrayName, Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("preferencename", MODE_PRIVATE);
		int size = prefs.getInt(arrayName + "_size", 0);
		String array[] = new String[size];
		for (int i = 0; i < size; i++)
			array[i] = prefs.getString(arrayName + "_" + i, null);
		return array;
	}

	/**
	 * Builds the list with the recent-searches adapter, then installs the click handler and the
	 * text watcher that switches adapters as the user types.
	 */
	private void displayListView() {

		// Show the recent searches until the user starts typing
		dataAdapter = new RecentSearchesAdapter(EnterLocationActivity.this, recentSearchesList);
		listView = (ListView) findViewById(R.id.listView1);
		// Assign adapter to ListView
		listView.setAdapter(dataAdapter);
		listView.setTextFilterEnabled(true);

		// ListView Item Click Listener
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// With an empty box, rows 0 and 1 are the fixed recent entries. The third branch
				// is then reached only when the box has text, because empty-box taps on rows 0 and
				// 1 are already handled here.
				if (etEnterLocation.getText().toString().isEmpty() && position == 0) {

					// First recent entry is the current location
					SweetAlertDialogUtil.createProcessingDialog(EnterLocationActivity.this, "Processing your Request...");
					// Goes ahead when current-location detection is off or location services are
					// on. Otherwise it opens the system location settings and closes the
					// processing dialog.
					if ((!MyApplicationUtil.getDetectCurrentLocation()) || LocationProviderUtil.isLocationServiceEnabled()) {

						// Reloads from storage so the current-location entry reflects the latest
						// detected position rather than the copy loaded in onCreate.
						recentSearchesList = CommonFunctionsUtil.loadRecentSearches();
						JSONObject oldObj = new JSONObject();
						try {
							oldObj = new JSONObject(recentSearchesList.get(position));
							double currentLat = Double.parseDouble(oldObj.getString("lat"));
							double currentLng = Double.parseDouble(oldObj.getString("lng"));
							String currentCity = oldObj.getString("city");
							String currentLocationAddress = oldObj.getString("formattedAddress");
							// A city still equal to MY_CURRENT_LOCATION means no position has been
							// resolved yet, so location detection is started and the user is asked
							// to type instead.
							if (!currentCity.equals(ConstantsUtil.MY_CURRENT_LOCATION)) {
								locationName = currentLocationAddress;
								// Keep only the part before the first comma
								for (int i = 0; i < locationName.length(); i++) {
									if (locationName.charAt(i) == ',') {
										locationName = locationName.substring(0, i);
										break;
									}
								}
								handleLatLng(currentLat, currentLng, currentCity, currentLocationAddress);
							} else {
								Toast.makeText(getBaseContext(), "Unable to detect your location. Please type the location.",
										Toast.LENGTH_LONG).show();

								try {
									MyApplicationUtil myApplicationUtil = new MyApplicationUtil();
									myApplicationUtil.startCurrentLocation();
								} catch (Exception ee) {
									if (MyApplicationUtil.isDebugMode())
										ee.printStackTrace();
								}
								SweetAlertDialogUtil.dismissProcessingDialog();
							}
						} catch (JSONException ee) {
							if (MyApplicationUtil.isDebugMode())
								ee.printStackTrace();
							SweetAlertDialogUtil.dismissProcessingDialog();
						}
					} else {
						Toast.makeText(EnterLocationActivity.this, "Turn on GPS", Toast.LENGTH_LONG).show();
						Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(myIntent);
						SweetAlertDialogUtil.dismissProcessingDialog();
					}

				} else if (etEnterLocation.getText().toString().isEmpty() && position == 1) {

					SweetAlertDialogUtil.createProcessingDialog(EnterLocationActivity.this, "Processing your Request...");

					JSONObject oldObj1 = new JSONObject();
					try {

						// Unlike row 0, the full formatted address is kept as locationName with no
						// comma trimming.
						oldObj1 = new JSONObject(recentSearchesList.get(position));
						double currentLat = Double.parseDouble(oldObj1.getString("lat"));
						double currentLng = Double.parseDouble(oldObj1.getString("lng"));
						String currentCity = oldObj1.getString("city");
						String currentLocationAddress = oldObj1.getString("formattedAddress");
						locationName = currentLocationAddress;
						handleLatLng(currentLat, currentLng, currentCity, currentLocationAddress);

					} catch (JSONException ee) {
						if (MyApplicationUtil.isDebugMode())
							ee.printStackTrace();
						SweetAlertDialogUtil.dismissProcessingDialog();
					}

				} else if (!etEnterLocation.getText().toString().isEmpty() || position <= 1) {
					// An autocomplete prediction was picked: fetch its details
					try {
						// The clicked row position indexes the "predictionsArray" stored in
						// preferences. The place_id starts the details download, and the
						// description becomes locationName.
						final JSONObject json = new JSONObject(
								loadArray("predictionsArray", EnterLocationActivity.this.getBaseContext())[position]);

						placeDetailsDownloadTask = new DownloadTask();
						String url = getPlaceDetailsUrl(json.getString("place_id"));
						placeDetailsDownloadTask.execute(url);
						locationName = json.getString("description");

					} catch (JSONException ee) {
						if (MyApplicationUtil.isDebugMode())
							ee.printStackTrace();
					}
					// Same first-comma trim as for the current location, applied to the
					// prediction's description.
					for (int i = 0; i < locationName.length(); i++) {
						if (locationName.charAt(i) == ',') {
							locationName = locationName.substring(0, i);

							break;
						}
					}
					String titleText = "Loading coordinates...";
					// The dialog stays open until ParserTask either dismisses it on an empty
					// result or handleLatLng dismisses it.
					SweetAlertDialogUtil.createProcessingDialog(EnterLocationActivity.this, titleText);
				} else {
					SweetAlertDialogUtil.createProcessingDialog(EnterLocationActivity.this, "Processing your Request...");

					JSONObject oldObj1 = new JSONObject();
					try {

						oldObj1 = new JSONObject(recentSearchesList.get(position));
						double currentLat = Double.parseDouble(oldObj1.getString("lat"));
						double currentLng = Double.parseDouble(oldObj1.getString("lng"));
						String currentCity = oldObj1.getString("city");
						String currentLocationAddress = oldObj1.getString("formattedAddress");
						locationName = currentLocationAddress;

						// Move the picked search to the top of the stored searches
						recentSearchesList.remove(position);
						recentSearchesList.add(2, oldObj1.toString());
						// The list's toString form is what gets persisted.
						CommonFunctionsUtil.saveRecentSearches(recentSearchesList.toString());
						handleLatLng(currentLat, currentLng, currentCity, currentLocationAddress);

					} catch (JSONException ee) {
						if (MyApplicationUtil.isDebugMode())
							ee.printStackTrace();
						SweetAlertDialogUtil.dismissProcessingDialog();
					}

				}

			}

		});
		etEnterLocation.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An emptied box switches back to the recent-searches adapter; any other text
				// gets predictions.
				if (s.length() == 0) {
					dataAdapter = new RecentSearchesAdapter(EnterLocationActivity.this, recentSearchesList);
					speechToText.setVisibility(View.VISIBLE);
					loadingGif.setVisibility(View.GONE);
					clearSelection.setVisibility(View.GONE);
				} else {
					speechToText.setVisibility(View.GONE);
					loadingGif.setVisibility(View.VISIBLE);
					clearSelection.setVisibility(View.GONE);
					dataAdapter = new GooglePlacesAutocompleteAdapter(EnterLocationActivity.this,
							R.layout.adapter_google_places_autocomplete) {

						@Override
						public void setImageVisibility() {
							speechToText.setVisibility(View.GONE);
							loadingGif.setVisibility(View.GONE);
							clearSelection.setVisibility(View.VISIBLE);
						}
					};
				}
				listView.setAdapter(dataAdapter);
				dataAdapter.getFilter().filter(s.toString());
			}
		});
	}

	/**
	 * Builds the base string resource followed by "place/details/json?placeid=<ref>&key=<key>".
	 * For example, a ref of "abc" gives "...place/details/json?placeid=abc&key=...".
	 */
	private String getPlaceDetailsUrl(String ref) {
		String key = "key=" + API_KEY;

		// id of the place
		String reference = "placeid=" + ref;

		// Building the parameters to the web service
		String parameters = reference + "&" + key;

		// Output format
		String output = "json";

		// Building the url to the web service
		String url = getString(R.string.maps_webservice) + "place/details/" + output + "?" + parameters;
		return url;
	}

	// Clears the entered location
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.clearSelection :
				etEnterLocation.setText("");
				break;

			default :
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		boolean returnValue = false;
		switch (id) {
			// The settings item is consumed with no action.
			case R.id.action_settings :
				returnValue = true;
				break;

			// The up button goes through onBackPressed so it gets the same slide-out animation.
			case android.R.id.home :
				onBackPressed();
				returnValue = true;
				break;

			default :
				returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Coordinates are saved as one "lat|lng" string, for example "12.97|77.59". The key prefix is
	 * "stopover", "from" or "to", chosen in that order of priority. The caller receives result
	 * code 1 with "isFromLocation" and "currentLocation".
	 */
	public final void handleLatLng(double lat, double lng, String city, String area) {
		SharedPreferences mPrefs = getSharedPreferences("locations", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		if (isStopover) {
			prefsEditor.putString("stopoverLocation", "" + lat + "|" + lng);
			prefsEditor.putString("stopoverCity", city);
			prefsEditor.putString("stopoverAddress", area);
		} else if (enterLocBundle.getBoolean("isFromLocation")) {
			prefsEditor.putString("fromLocation", "" + lat + "|" + lng);
			prefsEditor.putString("fromCity", city);
			prefsEditor.putString("fromAddress", area);
		} else {
			prefsEditor.putString("toLocation", "" + lat + "|" + lng);
			prefsEditor.putString("toCity", city);
			prefsEditor.putString("toAddress", area);
		}
		SweetAlertDialogUtil.dismissProcessingDialog();
		Intent i = new Intent();
		i.putExtra("isFromLocation", enterLocBundle.getBoolean("isFromLocation"));
		i.putExtra("currentLocation", locationName);
		setResult(1, i);

		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		// Runs after finish, which only schedules closing the activity, so the preferences are
		// still written while this method runs.
		prefsEditor.commit();
	}

	/**
	 * Parses the place-details JSON off the UI thread and hands the first place to handleLatLng.
	 * Through updateRecentSearches it also records the choice in the recent-searches list.
	 */
	private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

		// Parsing the data in non-ui thread
		@Override
		protected List<HashMap<String, String>> doInBackground(String... jsonData) {

			JSONObject jObject;
			List<HashMap<String, String>> places = null;

			try {
				// An empty download result makes this constructor throw. The exception is
				// swallowed, places stays null, and onPostExecute just closes the dialog.
				jObject = new JSONObject(jsonData[0]);
				GooglePlaceDetailsJSONParserUtil googlePlaceDetailsJSONParserUtil = new GooglePlaceDetailsJSONParserUtil() {

					@Override
					public void updateRecentSearches(HashMap<String, String> selectedLocation) {

						String selectedLocationAddress = selectedLocation.get("formattedAddress");
						int i = 0;
						try {
							// A match by formatted address, ignoring case, is moved to index 2 and
							// the loop stops with i below the size. No match leaves i equal to the
							// size.
							for (i = 0; i < recentSearchesList.size(); i++) {
								JSONObject oldObj = new JSONObject(recentSearchesList.get(i));
								if (selectedLocationAddress.equalsIgnoreCase(oldObj.getString("formattedAddress"))) {
									recentSearchesList.remove(i);
									recentSearchesList.add(2, oldObj.toString());
									break;
								}
							}
							// Not found among the recent searches: add it and cap the list
							if (i >= recentSearchesList.size()) {
								JSONObject obj = new JSONObject();
								obj.put("lat", Double.parseDouble(selectedLocation.get("lat")));
								obj.put("lng", Double.parseDouble(selectedLocation.get("lng")));
								obj.put("city", selectedLocation.get("city"));
								obj.put("formattedAddress", selectedLocation.get("formattedAddress"));

								// A new place goes to index 2. If the list then exceeds 7 entries,
								// index 7 is dropped; for example, 7 entries plus one new one is
								// trimmed back to 7.
								recentSearchesList.add(2, obj.toString());
								if (recentSearchesList.size() > 7) {
									recentSearchesList.remove(7);
								}
							}
						} catch (JSONException ee) {
							if (MyApplicationUtil.isDebugMode())
								ee.printStackTrace();
						}

						// Saved whether or not the list changed, and also after a JSON error.
						CommonFunctionsUtil.saveRecentSearches(recentSearchesList.toString());

					}
				};
				places = googlePlaceDetailsJSONParserUtil.parse(EnterLocationActivity.this, jObject);
			} catch (Exception e) {
			}
			return places;
		}

		@Override
		protected void onPostExecute(List<HashMap<String, String>> result) {
			// With no parsed place the dialog is closed and the activity stays open, so the user
			// can pick again.
			if (result == null || result.isEmpty()) {
				SweetAlertDialogUtil.dismissProcessingDialog();
				return;
			}
			// Only the first parsed place is used.
			HashMap<String, String> hm = result.get(0);
			double lat = Double.parseDouble(hm.get("lat"));
			double lng = Double.parseDouble(hm.get("lng"));

			handleLatLng(lat, lng, hm.get("city"), hm.get("formattedAddress"));

		}
	}

	/**
	 * Fetches the details response with a GET on a background thread. Any failure yields an empty
	 * string, which ParserTask then fails to parse.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {

			String data = "";

			try {
				data = AsyncTaskUtil.GET(url[0]);
			} catch (Exception e) {
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The parser is started from onPostExecute, so parsing begins only after the download
			// has finished.
			placeDetailsParserTask = new ParserTask();

			// Invokes the thread for parsing the JSON data
			placeDetailsParserTask.execute(result);
		}
	}

	/**
	 * Launches free-form speech recognition in the default locale. A device without a recognizer
	 * gets a toast instead.
	 */
	private void promptSpeechInput() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
		try {
			startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
		} catch (ActivityNotFoundException a) {
			Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQ_CODE_SPEECH_INPUT : {
				// Only a successful recognition with data is used.
				if (resultCode == RESULT_OK && null != data) {

					ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// Puts the top recognition result in the box, which fires the text watcher and
					// starts fetching predictions for it.
					etEnterLocation.setText(result.get(0));
				}
				break;
			}

		}
	}

}
