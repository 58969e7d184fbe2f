/*
 * Handles GCM broadcasts delivered through a wakeful receiver: onHandleIntent loads the stored
 * user id and web service URLs into fields, keeps only regular messages that carry a title, waits,
 * and hands the extras to sendNotification. sendNotification picks the target screen and
 * notification slot from the message type; some types instead update the stored user, fetch a
 * dialog image, report the notification's status to the server or log the user out. The remaining
 * types end in a text notification, or in an image notification once DownloadImageTask has fetched
 * the picture. The helper methods rely on fields set earlier in the same intent, and the dialog
 * task relies on the static preferences field.
 */
package in.normeto.helper;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import in.normeto.R;
import in.normeto.activity.AddCircleActivity;
import in.normeto.activity.AddReviewActivity;
import in.normeto.activity.ChatActivity;
import in.normeto.activity.FBActivity;
import in.normeto.activity.ManageRideActivity;
import in.normeto.activity.NavMainActivity;
import in.normeto.activity.NavRidesBookedActivity;
import in.normeto.activity.NavRydoCirclesActivity;
import in.normeto.util.AppForegroundDetectorUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmNotificationIntentService extends IntentService {

	private static String TAG = "GcmNotificationIntentService";
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	String existingUserId;
	String userWebservice;
	String mainWebservice;
	SharedPreferences userDetails;
	/**
	 * Set by sendNotification for each type and read when the notification is posted, including
	 * later from DownloadImageTask.
	 */
	int notificationId = DEFAULT_NOTIFICATION_ID;
	/**
	 * Set from a message's playTone extra, and "1" for a message without it.
	 */
	String playTone = "1";
	public static final String LOG_TAG = "GCMNotificationIntentService";

	/**
	 * Each slot holds one notification at a time: a new booker, offer, message or circle
	 * notification replaces the previous one of that kind. Rating prompts, store prompts and
	 * unknown types all share slot 5.
	 */
	public static final int BOOKER_NOTIFICATION_ID = 1;
	public static final int OFFER_NOTIFICATION_ID = 2;
	public static final int MESSAGE_NOTIFICATION_ID = 3;
	public static final int CIRCLE_NOTIFICATION_ID = 4;
	public static final int DEFAULT_NOTIFICATION_ID = 5;

	/**
	 * Assigned in the "dialog" branch just before DownloadDialogImage starts, and read in that
	 * task's onPostExecute; the task depends on this order.
	 */
	static SharedPreferences preferences;
	static String imageString;

	public GcmNotificationIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		mainWebservice = getResources().getString(R.string.main_webservice);
		userWebservice = getResources().getString(R.string.user_webservice);

		userDetails = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING,
				Context.MODE_PRIVATE);
		// "-1" stands for no signed-in user; updateNotificationStatus sends nothing in that case,
		// and updateUser only matches an equal id.
		existingUserId = userDetails.getString(ConstantsUtil.USER_ID_STRING,
				"-1");
		String showImage = "0";
		String imageURL = "NO_IMAGE";
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Send-error and deleted-message events are recognised but produce no action.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				String from = extras.getString("from");
				String title = extras.getString("title");
				// With the defaults "0" and "NO_IMAGE" the message ends as a text notification.
				if (extras.containsKey("showImage")) {
					showImage = extras.getString("showImage");
				}
				if (extras.containsKey("imageURL")) {
					imageURL = extras.getString("imageURL");
				}
				// A message without the extra plays the tone.
				playTone = "1";
				if (extras.containsKey("playTone")) {
					playTone = extras.getString("playTone");
				}
				// Messages without a title, and those from the instance-ID service, show nothing.
				if (title != null) {
					if (!from.equals("google.com/iid")) {
						// Three 5000 ms sleeps hold this worker for 15 seconds before notifying;
						// an interrupt only cuts short the current sleep. Intents are handled one
						// at a time, so each queued message waits behind this delay.
						for (int i = 0; i < 3; i++) {
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
							}
						}

						// The type, notification and notificationDetails extras must all be
						// present, since toString is called on each of them.
						sendNotification(extras.get("type").toString(), extras
								.get("title").toString(), extras.get(
								"notification").toString(), extras.get(
								"notificationDetails").toString(), showImage,
								imageURL);
					}
				}
			}
		}
		// Releases the wake lock taken when the receiver started this service; it runs for every
		// intent that reaches here, including ignored ones.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Builds the target intent and sets notificationId by type. The user_updated, dialog and
	 * userLogout types return early without posting anything, and a message for the chat thread
	 * now on screen also returns.
	 */
	private void sendNotification(String type, String title,
			String notification, String notificationDetails, String showImage,
			String imageURL) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent toActivity = new Intent();
		// If notificationDetails is not JSON or has no notificationId, the target becomes
		// NavMainActivity, keeping the extras already set.
		if (type.equals("booker")) {
			// Notify Booker

			toActivity.setClass(this, NavRidesBookedActivity.class);
			toActivity.putExtra(ConstantsUtil.SOURCE_STRING,
					ConstantsUtil.NOTIFICATION_STRING);
			toActivity.putExtra(ConstantsUtil.IS_APP_OPEN_STRING,
					AppForegroundDetectorUtil.isForeground());
			notificationId = BOOKER_NOTIFICATION_ID;
			try {
				JSONObject notifDetails = new JSONObject(notificationDetails);

				// This local value is the server's notification id, not the Android slot in the
				// field of the same name.
				String notificationId = notifDetails
						.getString("notificationId");
				updateNotificationStatus(notificationId);
			} catch (JSONException e) {
				toActivity.setClass(this, NavMainActivity.class);
			}
		} else if (type.equals("offerer")) {
			// Notify Offerers

			toActivity.setClass(this, ManageRideActivity.class);
			notificationId = OFFER_NOTIFICATION_ID;
			try {
				JSONObject notifDetails = new JSONObject(notificationDetails);

				// If rideBO or notificationId is missing, no status is reported and the user is
				// sent to the main screen instead.
				String rideDetails = notifDetails
						.getString("rideBO");
				String notificationId = notifDetails
						.getString("notificationId");

				updateNotificationStatus(notificationId);

				toActivity.putExtra(ConstantsUtil.RIDE_DETAILS_STRING,
						rideDetails);
				toActivity.putExtra(ConstantsUtil.SOURCE_STRING,
						ConstantsUtil.NOTIFICATION_STRING);
				toActivity.putExtra(ConstantsUtil.IS_APP_OPEN_STRING,
						AppForegroundDetectorUtil.isForeground());
			} catch (JSONException e) {
				toActivity.setClass(this, NavMainActivity.class);
				toActivity.putExtra(ConstantsUtil.SOURCE_STRING,
						ConstantsUtil.NOTIFICATION_STRING);
			}
		} else if (type.equals("message")) {
			// Notify on Receiving a Message

			toActivity.setClass(this, ChatActivity.class);
			notificationId = MESSAGE_NOTIFICATION_ID;
			try {
				JSONObject notifDetails = new JSONObject(notificationDetails);

				ChatThread chatThread = CommonFunctionsUtil
						.jsonToChatThread(notifDetails);

				// The message is stored locally before deciding whether to notify, so it is saved
				// even when the open chat suppresses the notification.
				DataSourceHelper dao = new DataSourceHelper(this);
				dao.open();
				dao.handleMessageNotification(chatThread);
				dao.close();

				if (MyApplicationUtil.isDebugMode())
					Log.d("foreground GCM Service", (!AppForegroundDetectorUtil
							.isForeground()) + "");

				// No notification is posted while the user is viewing this very thread.
				if (ChatActivity.getIsChatActivityOpen()
						&& ChatActivity.getOpenChatThread() == chatThread
								.getThreadId()) {
					return;
				}

				// Replaces the intent built above; the third argument is true when the app is in
				// the background.
				toActivity = CommonFunctionsUtil.createChatActivityIntent(this,
						chatThread,
						!AppForegroundDetectorUtil.isForeground(),
						ConstantsUtil.NOTIFICATION_STRING, true);
				toActivity.putExtra(ConstantsUtil.SOURCE_STRING,
						ConstantsUtil.NOTIFICATION_STRING);

			} catch (JSONException e) {
				if (MyApplicationUtil.isDebugMode())
					e.printStackTrace();
				toActivity.setClass(this, NavMainActivity.class);
				toActivity.putExtra(ConstantsUtil.SOURCE_STRING,
						ConstantsUtil.NOTIFICATION_STRING);
			}

		} else if (type.equals("rateUser")) {
			// Notify to rate user

			toActivity.setClass(this, AddReviewActivity.class);

			notificationId = DEFAULT_NOTIFICATION_ID;

			try {
				JSONObject notifDetails = new JSONObject(notificationDetails);
				// Every key is required: a missing one makes getString throw, and the catch sends
				// the user to the main screen with the extras put so far.
				toActivity.putExtra(ConstantsUtil.FIRST_NAME_STRING,
						notifDetails
								.getString(ConstantsUtil.REVIEWEE_NAME_STRING));
				toActivity.putExtra(ConstantsUtil.BY_USER_ID_STRING,
						notifDetails
								.getString(ConstantsUtil.BY_USER_ID_STRING));
				toActivity.putExtra(ConstantsUtil.FOR_USER_ID_STRING,
						notifDetails
								.getString(ConstantsUtil.FOR_USER_ID_STRING));
				toActivity.putExtra(ConstantsUtil.RIDE_ID_STRING, notifDetails
						.getString(ConstantsUtil.RIDE_ID_STRING));
				toActivity.putExtra(ConstantsUtil.FROM_LOCATION_STRING,
						notifDetails
								.getString(ConstantsUtil.FROM_LOCATION_STRING));
				toActivity.putExtra(ConstantsUtil.TO_LOCATION_STRING,
						notifDetails
								.getString(ConstantsUtil.TO_LOCATION_STRING));
				toActivity.putExtra(ConstantsUtil.JOURNEY_DATE_STRING,
						notifDetails
								.getString(ConstantsUtil.JOURNEY_DATE_STRING));
				toActivity.putExtra(ConstantsUtil.BOOKING_ID_STRING,
						notifDetails
								.getString(ConstantsUtil.BOOKING_ID_STRING));
				toActivity.putExtra(ConstantsUtil.REVIEWER_STRING, notifDetails
						.getString(ConstantsUtil.REVIEWER_STRING));
				toActivity
						.putExtra(ConstantsUtil.SOURCE_ACTIVITY_STRING,
								ConstantsUtil.NOTIFICATION_STRING);
				toActivity.putExtra(ConstantsUtil.IS_APP_OPEN_STRING,
						AppForegroundDetectorUtil.isForeground());
			} catch (JSONException e) {
				e.printStackTrace();
				toActivity.setClass(this, NavMainActivity.class);
				toActivity.putExtra(ConstantsUtil.SOURCE_STRING,
						ConstantsUtil.NOTIFICATION_STRING);
			}
		} else if (type.equals("user_updated")) {
			// Only updates stored user data; no notification is shown.
			updateUser(notificationDetails);
			return;
		} else if (type.equals("dialog")) {
			preferences = getSharedPreferences(
					ConstantsUtil.PREFERENCE_DIALOG, Context.MODE_PRIVATE);
			// If no imageURL was sent, the "NO_IMAGE" default fails as a URL inside the task, and
			// the dialog is still marked ready.
			new DownloadDialogImage().execute(imageURL);
			return;
		} else if (type.equals("rateUsOnGooglePlay")) {
			notificationId = DEFAULT_NOTIFICATION_ID;

			try {
				Uri uri = Uri.parse("market://details?id="
						+ getBaseContext().getPackageName());
				toActivity = new Intent(Intent.ACTION_VIEW, uri);
				toActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// Without a store app the web page opens instead.
				if (toActivity.resolveActivity(getPackageManager()) == null) {
					// Thrown so that the same catch builds the web fallback; resolveActivity only
					// looks for a handler and launches nothing.
					throw new ActivityNotFoundException();
				}
			} catch (ActivityNotFoundException e) {
				toActivity = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ getBaseContext().getPackageName()));
			}
		} else if (type.equals("userLogout")) {
			// Logout user from Facebook

			FBActivity.callFacebookLogout(getApplicationContext());
			// This local variable hides the static preferences field.
			SharedPreferences preferences = getSharedPreferences(
					ConstantsUtil.USER_DETAILS_STRING, Context.MODE_PRIVATE);
			// commit writes synchronously, so both preference files are emptied on disk before the
			// process is killed just below.
			preferences.edit().clear().commit();
			SharedPreferences prefs = getSharedPreferences(
					NavMainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
			prefs.edit().clear().commit();
			android.os.Process.killProcess(android.os.Process.myPid());
			super.onDestroy();
			return;
		} else if (type.equals("addCircles")) {
			toActivity.setClass(this, AddCircleActivity.class);
			toActivity.putExtra(ConstantsUtil.SOURCE_STRING,
					ConstantsUtil.NOTIFICATION_STRING);
			toActivity.putExtra(ConstantsUtil.IS_APP_OPEN_STRING,
					AppForegroundDetectorUtil.isForeground());
			notificationId = CIRCLE_NOTIFICATION_ID;
		} else if (type.equals("myCircles")) {
			toActivity.setClass(this, NavRydoCirclesActivity.class);
			toActivity.putExtra(ConstantsUtil.SOURCE_STRING,
					ConstantsUtil.NOTIFICATION_STRING);
			toActivity.putExtra(ConstantsUtil.IS_APP_OPEN_STRING,
					AppForegroundDetectorUtil.isForeground());
			notificationId = CIRCLE_NOTIFICATION_ID;
		} else {
			// Any unrecognised type opens the main screen in the default slot.
			toActivity.setClass(this, NavMainActivity.class);
			toActivity.putExtra(ConstantsUtil.SOURCE_STRING,
					ConstantsUtil.NOTIFICATION_STRING);
			notificationId = DEFAULT_NOTIFICATION_ID;
		}

		// An image is used only when showImage is "1" and a URL was sent; it is then downloaded
		// off this thread and the notification is posted later by the task.
		if (showImage.equals("1")) {
			if (!imageURL.equals("NO_IMAGE")) {
				new DownloadImageTask(toActivity, title, notification)
						.execute(imageURL);
			} else {
				setTextNotification(toActivity, title, notification);
			}
		} else {
			setTextNotification(toActivity, title, notification);
		}
	}

	/**
	 * A userBO without an integer phoneVerified makes getInt throw, and nothing is committed
	 * because the editor is dropped.
	 */
	private void updateUser(String notificationDetails) {
		try {
			JSONObject notifDetails = new JSONObject(notificationDetails);
			String userBO = null;
			String userId = null;
			if (notifDetails.has("userBO")) {
				userBO = notifDetails.getString("userBO");
			}
			if (notifDetails.has("userId")) {
				userId = notifDetails.getString("userId");
			}

			// Applied only when the update is for the stored user. A missing userId or userBO
			// leaves preferences untouched.
			if ((userId != null && userBO != null && existingUserId.equals(userId))) {
				SharedPreferences.Editor editor = userDetails.edit();

				JSONObject userTemp = new JSONObject(userBO);
				int isMobileVerified = userTemp.getInt("phoneVerified");
				editor.putString("userBO", userBO);
				editor.putInt("phoneVerified", isMobileVerified);
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports the status to the server and ignores the reply; for example user 42 and notification
	 * 7 request the path notification-status/42/7. Nothing is sent when no user is stored.
	 */
	private void updateNotificationStatus(String notificationId) {
		if (!existingUserId.equals("-1")) {
			String url = mainWebservice
					+ userWebservice
					+ "notification-status/"
					+ existingUserId + "/" + notificationId;

			StringRequest req = new StringRequest(Request.Method.GET, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

							if (MyApplicationUtil.isDebugMode())
								error.printStackTrace();

						}
					});

			// The request runs on the shared Volley queue after this method has returned.
			MyApplicationUtil.getInstance().addToRequestQueue(req);
		}
	}

	private void setTextNotification(Intent toActivity, String title,
			String notification) {
		// The current time as the request code gives each pending intent its own identity, so
		// FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification still on
		// screen.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				(int) System.currentTimeMillis(), toActivity,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap icon = BitmapFactory.decodeResource(getApplicationContext()
				.getResources(), R.drawable.launcher_icon);

		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.notification_icon)
				.setLargeIcon(icon).setContentTitle(title)
				.setContentText(notification);

		// The default notification sound plays only when playTone is "1".
		if (playTone.equals("1")) {
			mBuilder.setSound(soundUri);
		}

		mBuilder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(notification));
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		// Posting with an id already in use replaces the notification shown in that slot.
		mNotificationManager.notify(notificationId, mBuilder.build());
	}

	private void setImageNotification(Intent toActivity, String title,
			String notification, Bitmap imageToShow) {
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				(int) System.currentTimeMillis(), toActivity,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap icon = BitmapFactory.decodeResource(getApplicationContext()
				.getResources(), R.drawable.launcher_icon);

		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.notification_icon)
				.setLargeIcon(icon).setContentTitle(title)
				.setContentText(notification);

		if (playTone.equals("1")) {
			mBuilder.setSound(soundUri);
		}

		// The picture is shown in the expanded view, with the text as its summary.
		mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(
				imageToShow).setSummaryText(notification));
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(notificationId, mBuilder.build());
	}

	@SuppressWarnings("unused")
	private void rateUsOnGooglePlay() {
		Uri uri = Uri.parse("market://details?id="
				+ getBaseContext().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/apps/details?id="
							+ getBaseContext().getPackageName())));
		}
	}

	/**
	 * Keeps the intent and texts until the image arrives, then posts an image notification, or a
	 * text notification if the download failed.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		Intent toActivity;
		String title;
		String notification;

		public DownloadImageTask(Intent intent, String title,
				String notification) {
			this.toActivity = intent;
			this.title = title;
			this.notification = notification;
		}

		/**
		 * Any failure, whether a bad URL, a network error or undecodable data, leaves the result
		 * null.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap image = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				image = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
			return image;
		}

		protected void onPostExecute(Bitmap result) {
			if (result == null) {
				setTextNotification(toActivity, title, notification);
			} else {
				setImageNotification(toActivity, title, notification, result);
			}
		}
	}

	public static class DownloadDialogImage extends
			AsyncTask<String, Void, String> {

		protected String doInBackground(String... urls) {
			String urlDisplay = urls[0];
			try {
				InputStream in = new URL(urlDisplay).openStream();
				Bitmap image = BitmapFactory.decodeStream(in);
				// The bitmap is handed to application-wide state; it is null when the data cannot
				// be decoded.
				MyApplicationUtil.setDialogBitmap(image);
			} catch (Exception e) {
				if (MyApplicationUtil.isDebugMode())
					e.printStackTrace();
			}
			// Always returns "success", so onPostExecute marks the dialog ready even when the
			// download failed.
			return "success";
		}

		protected void onPostExecute(String result) {
			// Enable the dialog once its image has been fetched
			SharedPreferences.Editor editor = preferences.edit();
			// apply writes in the background; the dialog status 1 and image status "YES" are set
			// together in one edit.
			editor.putInt(ConstantsUtil.DIALOG_STATUS, 1);
			editor.putString(ConstantsUtil.IMAGE_STATUS, "YES");
			editor.apply();
		}
	}
}
