package in.normeto.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import in.normeto.R;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegistrationActivity {

	static GoogleCloudMessaging gcm;
	static String regId;


	static final String TAG = "Register Activity";

	static boolean isLoggedIn = true;

	static String userId, mainWebservice, userWebservice;
	static JSONObject userDetails;
	/**
	 * This is read once, when the class loads.
	 */
	static Context context = MyApplicationUtil.getAppContext();
	/**
	 * Checks to see if the Application has already been registered to receive GCM push,
	 * if not then starts process
	 * @return the registration ID, or an empty string while registration is pending
	 */
	public static String registerGCM(boolean loggedIn) {

		isLoggedIn = loggedIn;
		SharedPreferences preferences = MyApplicationUtil.getAppContext()
				.getSharedPreferences(
						ConstantsUtil.COMMON_PREFERENCES_STRING,
						Context.MODE_PRIVATE);
		// Only a stored value of exactly 1 counts as registered; a missing key or any other value
		// goes through the per-version lookup.
		if (!preferences.contains(ConstantsUtil.BULK_GCM_REGISTERED)
				|| preferences.getInt(
						ConstantsUtil.BULK_GCM_REGISTERED,
						0) != 1)
		{

			gcm = GoogleCloudMessaging.getInstance(MyApplicationUtil.getAppContext());
			regId = getRegistrationId(context);

			if (TextUtils.isEmpty(regId)) {
				registerInBackground();
			}
		}
		else
		{
			regId = preferences.getString(
					ConstantsUtil.BULK_GCM_KEY_STRING, "");
			// A key of only whitespace counts as absent and leads to a fresh registration, and so
			// does a key from an earlier app version.
			if (!regId.trim().isEmpty() && !getRegistrationId(context).isEmpty())
			{

				// The stored key is posted to the server again on every call, so the server side
				// learns whether the user is now logged in or not.
				if (isLoggedIn)
				{
					storeRegistrationId(context, regId);
				}
				else
				{
					storeBulkRegistrationId(context, regId);
				}
			}
			else
			{
				gcm = GoogleCloudMessaging.getInstance(MyApplicationUtil.getAppContext());
				regId = getRegistrationId(context);

				if (TextUtils.isEmpty(regId)) {
					registerInBackground();
				}
			}


		}

		// When registration runs in the background this is still empty; the ID is stored later by
		// the background task.
		return regId;
	}


	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID or the app version has changed.
	 */
	private static String getRegistrationId(Context context)
	{
		final SharedPreferences prefs = MyApplicationUtil.getAppContext().getSharedPreferences(
				NavMainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
		String registrationId = prefs.getString(ConstantsUtil.REG_ID_STRING, "");
		if (registrationId.isEmpty())
		{
			registrationId = "";
		} else {
			// The MIN_VALUE default means an ID saved without a version never matches any real
			// versionCode, so it is treated as missing.
			int registeredVersion = prefs.getInt(ConstantsUtil.APP_VERSION_STRING, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			// After an app update the stored ID is discarded and an empty result makes the caller
			// register again.
			if (registeredVersion != currentVersion) {
				registrationId = "";
			}
		}
		return registrationId;
	}


	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// should never happen
			throw new RuntimeException(e);
		}
	}




	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private static void registerInBackground()
	{
		// The GCM register call does network work, so it runs on a background thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params)
			{
				String msg = "";
				try
				{
					if (gcm == null)
					{
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regId = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + regId;

					// Send the registration ID to the server and store it locally
					if (isLoggedIn)
					{
						storeRegistrationId(context, regId);
					}
					else
					{
						storeBulkRegistrationId(context, regId);
					}
				}
				catch (IOException ex)
				{
					if (MyApplicationUtil.isDebugMode())
					{
						msg = "Error :" + ex.getMessage();
					}

				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg)
			{
			}
		}.execute(null, null, null);
	}


	/**
	 * Sends the registration ID to the server and stores it with the app
	 * versionCode in the application's {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private static void storeRegistrationId(Context context, String regId)
	{

		SharedPreferences userPreferences = context.getSharedPreferences(
				ConstantsUtil.USER_DETAILS_STRING,
				Context.MODE_PRIVATE);
		userId = userPreferences.getString(ConstantsUtil.USER_ID_STRING, null);
		mainWebservice = context.getResources().getString(R.string.main_webservice);
		userWebservice = context.getResources().getString(R.string.user_webservice);


		try {
			userDetails = new JSONObject();
			// With org.json, putting a null userId removes the key, so the body then carries only
			// the registration key.
			userDetails.put(ConstantsUtil.USER_ID_STRING, userId);
			userDetails.put(ConstantsUtil.GCM_REGISTRATION_KEY_STRING, regId);
		}
		catch (JSONException e)
		{
		}


		// The path is built by plain concatenation, so the two webservice strings must supply any
		// slashes.
		final String _url = mainWebservice + userWebservice + "gcm-registration";
		final String[] _params = new String[] {_url, userDetails.toString()};

		// The POST does not report back, so the preferences below are written whatever the server
		// answers.
		new HttpAsyncTaskPost().execute(_params);


		// This file is named after NavMainActivity and is the one getRegistrationId reads.
		final SharedPreferences prefs = MyApplicationUtil.getAppContext().getSharedPreferences(
				NavMainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ConstantsUtil.REG_ID_STRING, regId);
		editor.putInt(ConstantsUtil.APP_VERSION_STRING, appVersion);
		editor.commit();

		SharedPreferences preferences = MyApplicationUtil.getAppContext()
				.getSharedPreferences(
						ConstantsUtil.COMMON_PREFERENCES_STRING,
						Context.MODE_PRIVATE);
		editor= preferences.edit();
		// Setting the flag makes later registerGCM calls reuse this key instead of registering
		// again.
		editor.putInt(ConstantsUtil.BULK_GCM_REGISTERED, 1);
		editor.putString(ConstantsUtil.BULK_GCM_KEY_STRING, regId);
		editor.commit();

	}




	/**
	 * Logged-out variant that sends the most recent search as the location, plus the device ID,
	 * instead of a user ID.
	 */
	private static void storeBulkRegistrationId(Context context, String regId)
	{

		mainWebservice = context.getResources().getString(R.string.main_webservice);
		userWebservice = context.getResources().getString(R.string.user_webservice);

		JSONObject bulkGCMObject = null;
		CommonFunctionsUtil.getCurrentLocationObject();
		String myAndroidDeviceId = "Unable to get the device Id";
		ArrayList<String> recentSearchesList = CommonFunctionsUtil.loadRecentSearches();
		try
		{
			myAndroidDeviceId = Settings.Secure.getString(MyApplicationUtil.getAppContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// ANDROID_ID can be null, so a fixed text stands in to keep a string in both the body
			// and the preferences.
			if (myAndroidDeviceId == null) {
				myAndroidDeviceId = "Unable to get the device Id";
			}
			// The most recent search is sent as the current location
			JSONObject currentLocation = new JSONObject(recentSearchesList.get(0));
			bulkGCMObject = new JSONObject();
			bulkGCMObject.put(ConstantsUtil.CURRENT_LOCATION_STRING, currentLocation.toString());
			bulkGCMObject.put(ConstantsUtil.GCM_REGISTRATION_KEY_STRING, regId);
			bulkGCMObject.put(ConstantsUtil.ANDROID_DEVICE_ID_STRING, myAndroidDeviceId);

		}
		catch (JSONException e)
		{
		}
		final String _url = mainWebservice + userWebservice + "bulk-gcm-registration";
		final String[] _params = new String[] {_url, bulkGCMObject.toString()};

		new HttpAsyncTaskPost().execute(_params);


		SharedPreferences preferences = MyApplicationUtil.getAppContext()
				.getSharedPreferences(
						ConstantsUtil.COMMON_PREFERENCES_STRING,
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(ConstantsUtil.BULK_GCM_REGISTERED, 1);
		editor.putString(ConstantsUtil.BULK_GCM_KEY_STRING, regId);
		editor.putString(ConstantsUtil.ANDROID_DEVICE_ID_STRING, myAndroidDeviceId);
		editor.commit();
		// Kept with the app version, as storeRegistrationId keeps it, so an update registers again.
		MyApplicationUtil.getAppContext().getSharedPreferences(NavMainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit()
				.putString(ConstantsUtil.REG_ID_STRING, regId).putInt(ConstantsUtil.APP_VERSION_STRING, getAppVersion(context)).commit();

	}

	/**
	 * Takes the URL as params[0] and the JSON body as params[1]; any exception is swallowed and
	 * the response goes unused.
	 */
	static private class HttpAsyncTaskPost extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			String res = "";
			String url = params[0];
			String _body = params[1];
			try {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);

				StringEntity se = new StringEntity(_body);
				httpPost.setEntity(se);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");

				HttpResponse httpResponse = httpclient.execute(httpPost);
				InputStream inputStream = httpResponse.getEntity().getContent();

				if (inputStream != null) {
					res = convertInputStreamToString(inputStream);
				} else {
					res = "Did not work!";
				}
			}
			catch (Exception e) {
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		// readLine drops line breaks, so a response spread over several lines is joined with no
		// separators.
		while ((line = bufferedReader.readLine()) != null)
			result += line;
		inputStream.close();
		return result;
	}

}
