/*
 * Static helpers shared by screens: window and widget adjustments, launching the dialer, share,
 * terms and chat screens, turning JSON into chat thread and message objects, and formatting
 * journey times. A recent-searches list is kept as JSON array text in the "recentSearches"
 * preferences. loadRecentSearches reads that list, updateCurrentLocation rewrites its first two
 * slots and saveRecentSearches stores it. updateEmail sends a POST through AsyncTaskUtil and
 * reports the server reply in a toast. The two webservice path strings are read from resources
 * when the class loads, and the static dialog field holds the last popup opened by dialogOnStart.
 */
package in.normeto.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.normeto.R;
import in.normeto.activity.ChatActivity;
import in.normeto.activity.TermsAndConditions;
import in.normeto.helper.ChatMessage;
import in.normeto.helper.ChatThread;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonFunctionsUtil {
    /**
     * Both path pieces are read once, when the class first loads, so
     * MyApplicationUtil.getAppContext() must already return a context by then. updateEmail joins
     * them with an endpoint name to form its URL.
     */
    static String mainWebservice = MyApplicationUtil.getAppContext().getResources().getString(R.string.main_webservice);
    static String userWebservice = MyApplicationUtil.getAppContext().getResources().getString(R.string.user_webservice);

    /**
     * Holds the popup most recently created by dialogOnStart. Each call replaces it, and the close
     * button reads this field at the moment it is tapped.
     */
    static Dialog dialog;

    public static void setStatusBarColor(Activity activity, String colorValue)
    {
        // Runs only on Lollipop and later, where Window.setStatusBarColor exists; on older devices
        // the call does nothing. colorValue goes through Color.parseColor, so it must be a form
        // like "#RRGGBB" or a named color, or an IllegalArgumentException is thrown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The window must draw the system bar backgrounds itself and must not keep a
            // translucent status bar, otherwise the color set below is not shown.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor(colorValue));
        }
    }

    public static void setCheckBoxPadding(CheckBox checkBox)
    {
        // Applies only when the API level is exactly Jelly Bean; every other version keeps its
        // default padding.
        if(Build.VERSION.SDK_INT==Build.VERSION_CODES.JELLY_BEAN)
        {
            final float scale = MyApplicationUtil.getAppContext().getResources().getDisplayMetrics().density;
            // Converts 40 dp to pixels with rounding: at density 2.0 this is 40 * 2.0 + 0.5 =
            // 80.5, cast to 80. Only the left padding is replaced; top, right and bottom are kept.
            int pixels = (int) (40 * scale + 0.5f);
            checkBox.setPadding(pixels, checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
        }

    }

    public static void termsAndConditionsTextView(final Activity activity, String preText, TextView signUpTermsConditions)
    {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(preText);
        spanTxt.append("Terms and conditions");
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                terms(activity, true);
            }
        }, spanTxt.length() - "Terms and conditions".length(), spanTxt.length(), 0);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        signUpTermsConditions.setMovementMethod(LinkMovementMethod.getInstance());
        signUpTermsConditions.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

    public static void callUs(Activity activity)
    {
        // ACTION_DIAL opens the dialer with the support number filled in; the user still has to
        // place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // FLAG_ACTIVITY_NO_HISTORY keeps the dialer out of the history stack once the user leaves
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setData(Uri.parse("tel:" + ConstantsUtil.SUPPORT_PHONE_NUMBER));
        activity.startActivity(intent);
    }

    /**
     * terms and aboutUs both open TermsAndConditions and differ in the "targetPage" extra. Only
     * terms passes "isBackable".
     */
    public static void terms(final Activity activity, boolean isBackable)
    {
        Intent intent = new Intent();
        intent.setClass(activity, TermsAndConditions.class);
        intent.putExtra("targetPage", "terms-and-conditions");
        intent.putExtra("isBackable", isBackable);
        activity.startActivity(intent);
        // Passing 0 for both animations makes the new screen appear with no transition.
        activity.overridePendingTransition(0, 0);
    }

    public static void aboutUs(final Activity activity)
    {
        Intent intent = new Intent();
        intent.setClass(activity, TermsAndConditions.class);
        intent.putExtra("targetPage", "about-us");
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * The title becomes the chooser heading and is not sent. Only message travels, as EXTRA_TEXT
     * in a plain-text send.
     */
    public static void shareOnSocialPlatforms(Activity activity, String title, String message)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, title));
    }

    /**
     * Builds the share text for a ride from two JSON strings. rideDetailsString supplies the route
     * and journey date, and response supplies the ride path appended to RYDO_BASE_URL. Any
     * JSONException, such as from a missing key, makes it return INVITE_FRIENDS_MESSAGE_STRING
     * instead.
     */
    public static String processForRideShareButton(String response, String rideDetailsString)
    {
        String inviteFriendsMessageString;

        try {
            JSONObject rideDetailsObject = new JSONObject(rideDetailsString);

            // The route value is itself JSON array text and is parsed a second time. Its first
            // element is the start and its last is the end, so a one-stop route uses the same
            // element for both.
            JSONArray stopovers = new JSONArray(rideDetailsObject.getString(ConstantsUtil.ROUTE_DATA_STRING));

            JSONObject fromObject = stopovers.getJSONObject(0);
            JSONObject toObject = stopovers.getJSONObject(stopovers.length() - 1);

            String journeyDate = rideDetailsObject.getString(ConstantsUtil.JOURNEY_DATE_STRING);

            String fromLocation, toLocation;

            // When both ends are in the same city, city names would read "from X to X", so the
            // addresses are used instead; otherwise the two city names are shown.
            if(fromObject.getString(ConstantsUtil.CITY_STRING).equals(toObject.get(ConstantsUtil.CITY_STRING)))
            {
                fromLocation = fromObject.getString(ConstantsUtil.ADDRESS_STRING);
                toLocation = toObject.getString(ConstantsUtil.ADDRESS_STRING);
            }
            else
            {
                fromLocation = fromObject.getString(ConstantsUtil.CITY_STRING);
                toLocation = toObject.getString(ConstantsUtil.CITY_STRING);
            }

            JSONObject responseObject = new JSONObject(response);

            String rideURL = ConstantsUtil.RYDO_BASE_URL + responseObject.getString(ConstantsUtil.RIDE_URL_STRING);

            inviteFriendsMessageString = "Hey, check out my Rydo carpool from " + fromLocation + " to " + toLocation + ". Leaving on " + journeyDate + ". " + rideURL
                    + " \nShared from the Rydo Android app! Get it here - https://play.google.com/store/apps/details?id=in.rydo&hl=en Let's Rydo!";

        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
            inviteFriendsMessageString = ConstantsUtil.INVITE_FRIENDS_MESSAGE_STRING;
        }

        return inviteFriendsMessageString;
    }

    /**
     * Returns the stored list as JSON object strings in stored order. When nothing is stored or
     * the stored text is "[]", it returns two defaults, the current-location placeholder and then
     * the fixed airport entry, without saving them. If the stored text is not an array of objects,
     * the JSONException makes the whole result null, so callers must check for null.
     */
    public static ArrayList<String> loadRecentSearches()
    {
        SharedPreferences recentSearchesPreferences = MyApplicationUtil.getAppContext().getSharedPreferences("recentSearches", Context.MODE_PRIVATE);
        String recentSearchesString = recentSearchesPreferences.getString("recentSearchesList", null);

        ArrayList<String> recentSearchesList = new ArrayList<>();

        JSONArray recentSearchesArray;

        try{
            if (recentSearchesString != null && !recentSearchesString.trim().equals("[]")) {
                recentSearchesArray = new JSONArray(recentSearchesString);
                for(int i=0;i<recentSearchesArray.length();i++)
                {
                    recentSearchesList.add(recentSearchesArray.getJSONObject(i).toString());
                }
            }
            else
            {
                recentSearchesList.add(0, getCurrentLocationObject().toString());
                recentSearchesList.add(1, getBIALAirportObject().toString());
            }
        }
        catch (JSONException e) {
            recentSearchesList = null;
        }

        return recentSearchesList;
    }

    /**
     * Rewrites the stored list so that slot 0 holds the given location and slot 1 the airport
     * entry, keeping any later entries. For stored [A, B, C]: removing slot 0 gives [B, C],
     * inserting the location gives [L, B, C], and replacing slot 1 gives [L, Air, C]. A single
     * stored entry [A] becomes [L, Air], and nothing stored or "[]" also gives [L, Air].
     */
    public static void updateCurrentLocation(double lat, double lng, String city, String address)
    {
        SharedPreferences recentSearchesPreferences = MyApplicationUtil.getAppContext().getSharedPreferences("recentSearches", Context.MODE_PRIVATE);
        String recentSearchesString = recentSearchesPreferences.getString("recentSearchesList", null);

        JSONArray recentSearchesArray;
        ArrayList<String> recentSearchesList = new ArrayList<>();

        JSONObject locationObject = getLocationObject(lat, lng, city, address);  // create a location object with the new values

        try {
            if (recentSearchesString != null && !recentSearchesString.trim().equals("[]")) {
                // A parse failure here jumps to the empty catch below, so nothing is saved and the
                // old preference value stays.
                recentSearchesArray = new JSONArray(recentSearchesString);      // read from shared preferences recent searches

                for(int i=0;i<recentSearchesArray.length();i++)
                {
                    recentSearchesList.add(recentSearchesArray.getJSONObject(i).toString());  // insert back those values to an arraylist
                }

                recentSearchesList.remove(0);
                recentSearchesList.add(0, locationObject.toString());
                if(recentSearchesList.size() > 1) {
                    recentSearchesList.remove(1);
                    recentSearchesList.add(1, getBIALAirportObject().toString());
                }
                else
                {
                    recentSearchesList.add(1, getBIALAirportObject().toString());
                }

            } else {
                recentSearchesList.add(0, locationObject.toString());
                recentSearchesList.add(1, getBIALAirportObject().toString());
            }

            // ArrayList.toString joins the JSON object strings as "[{...}, {...}]", which is valid
            // JSON array text, so loadRecentSearches can parse it back.
            saveRecentSearches(recentSearchesList.toString());
        }
        catch (JSONException e)
        {
        }

    }

    /**
     * Replaces the whole stored list with the given text. commit writes synchronously, and its
     * success result is ignored.
     */
    public static void saveRecentSearches(String recentSearches)
    {
        SharedPreferences recentSearchesPreferences = MyApplicationUtil.getAppContext().getSharedPreferences("recentSearches", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = recentSearchesPreferences.edit();

        editor.putString("recentSearchesList", recentSearches);

        editor.commit();
    }

    /**
     * Placeholder entry with coordinates 0.0, 0.0 and MY_CURRENT_LOCATION as both city and
     * address. updateCurrentLocation puts real values in slot 0 in its place.
     */
    public static JSONObject getCurrentLocationObject()
    {
        JSONObject locationObject = new JSONObject();
        try {
                locationObject.put(ConstantsUtil.LAT_STRING, 0.0);
                locationObject.put(ConstantsUtil.LNG_STRING, 0.0);
                locationObject.put(ConstantsUtil.CITY_STRING, ConstantsUtil.MY_CURRENT_LOCATION);
                locationObject.put(ConstantsUtil.FORMATTED_ADDRESS_STRING, ConstantsUtil.MY_CURRENT_LOCATION);
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode())
            e.printStackTrace();
        }
        return locationObject;
    }

    private static JSONObject getLocationObject(double lat, double lng, String city, String address)
    {
        JSONObject locationObject = new JSONObject();
        try {

            // put with a double throws JSONException only for NaN or infinite values. In that case
            // the error is logged in debug builds and the object comes back without the keys that
            // follow.
            locationObject.put(ConstantsUtil.LAT_STRING, lat);
            locationObject.put(ConstantsUtil.LNG_STRING, lng);
            locationObject.put(ConstantsUtil.CITY_STRING, city);
            locationObject.put(ConstantsUtil.FORMATTED_ADDRESS_STRING, address);

        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode())
            e.printStackTrace();
        }

        return locationObject;
    }

    private static JSONObject getBIALAirportObject()
    {
        JSONObject locationObject = new JSONObject();
        try {

                // Fills all four keys from the airport constants, in the same key layout as the
                // other location objects.
                locationObject.put(ConstantsUtil.LAT_STRING, ConstantsUtil.BENGALURU_AIRPORT_LATITUDE);
                locationObject.put(ConstantsUtil.LNG_STRING, ConstantsUtil.BENGALURU_AIRPORT_LONGITUDE);
                locationObject.put(ConstantsUtil.CITY_STRING, ConstantsUtil.BENGALURU_AIRPORT_CITY);
                locationObject.put(ConstantsUtil.FORMATTED_ADDRESS_STRING, ConstantsUtil.BENGALURU_AIRPORT_ADDRESS);

        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode())
            e.printStackTrace();
        }

        return locationObject;
    }

    /**
     * Returns current minus journey time in whole minutes, using only the time of day. Current
     * "5:30 PM" and journey "4:15 PM" give 75; swapped they give -75, because integer division
     * truncates toward zero. A parse failure returns 0. The "a" marker is parsed in English.
     */
    public static int journeyTimeDifference(String journeyTimeString, String currentTimeString)
    {
        long journeyTimeInSeconds = 0;
        int timeMinutesFinal;
        try {
            SimpleDateFormat df = new SimpleDateFormat("h:mm a", Locale.ENGLISH);

            Date date1 = df.parse(currentTimeString);
            Date date2 = df.parse(journeyTimeString);

            long difference = date1.getTime() - date2.getTime();

            // Both times are parsed onto the same day, so the difference stays under 24 hours and
            // days is 0. The hour and minute steps then split the remainder, each truncating. For
            // current "5:30 PM" and journey "4:15 PM" the difference is 4,500,000 ms, giving 1
            // hour and 15 minutes.
            int days = (int) (difference / (1000*60*60*24));
            int hours = (int) ((difference - (1000*60*60*24*days)) / (1000*60*60));
            int min = (int) (difference - (1000*60*60*24*days) - (1000*60*60*hours)) / (1000*60);

            int timeHoursInSeconds = (hours)*60*60;
            int timeMinutesInSeconds = min*60;

            journeyTimeInSeconds  = ((timeHoursInSeconds)+(timeMinutesInSeconds));
        } catch (ParseException e) {
            if (MyApplicationUtil.isDebugMode())
            e.printStackTrace();
        }
        // Rebuilds minutes from the seconds total: 1 * 3600 + 15 * 60 = 4500 seconds, and 4500 /
        // 60 gives 75.
        timeMinutesFinal = (int)journeyTimeInSeconds/60;

        return timeMinutesFinal;
    }

    /**
     * Copies a thread's fields into extras for ChatActivity, sending userTwo as the sender and
     * userOne as the receiver. Numeric ids and counts are sent as decimal strings, while
     * reloadChatThreads and showRideDetails stay booleans. ChatActivity must read each extra with
     * the matching getter.
     */
    public static Intent createChatActivityIntent(Context context, ChatThread chatThread, boolean reloadChatThreads, String source, boolean showRideDetails)
    {
        Intent chatActivityIntent = new Intent();
        chatActivityIntent.setClass(context, ChatActivity.class);
        chatActivityIntent.putExtra(ConstantsUtil.THREAD_ID_STRING, Long.toString(chatThread.getThreadId()));
        chatActivityIntent.putExtra(ConstantsUtil.RELOAD_CHAT_THREADS_STRING, reloadChatThreads);
        chatActivityIntent.putExtra(ConstantsUtil.SENDER_ID_STRING, Long.toString(chatThread.getUserTwo()));
        chatActivityIntent.putExtra(ConstantsUtil.RECEIVER_ID_STRING, Long.toString(chatThread.getUserOne()));
        chatActivityIntent.putExtra(ConstantsUtil.RIDE_ID_STRING, Long.toString(chatThread.getRideId()));
        chatActivityIntent.putExtra(ConstantsUtil.USER_NAME_STRING, chatThread.getFirstName());
        chatActivityIntent.putExtra(ConstantsUtil.FROM_LOCATION_STRING, chatThread.getFromLocation());
        chatActivityIntent.putExtra(ConstantsUtil.TO_LOCATION_STRING, chatThread.getToLocation());
        chatActivityIntent.putExtra(ConstantsUtil.FROM_COUNT_STRING, Integer.toString(chatThread.getFromCount()));
        chatActivityIntent.putExtra(ConstantsUtil.TO_COUNT_STRING, Integer.toString(chatThread.getToCount()));
        chatActivityIntent.putExtra(ConstantsUtil.SOURCE_STRING, source);
        chatActivityIntent.putExtra(ConstantsUtil.MOBILE_NUMBER_STRING, chatThread.getMobileNumber());
        chatActivityIntent.putExtra(ConstantsUtil.SHOW_PHONE_STRING, chatThread.getShowPhone());
        chatActivityIntent.putExtra(ConstantsUtil.SHOW_RIDE_DETAILS_STRING, showRideDetails);
        chatActivityIntent.putExtra(ConstantsUtil.JOURNEY_DATE_STRING, chatThread.getJourneyDate());
        chatActivityIntent.putExtra(ConstantsUtil.FB_ID_STRING, Long.toString(chatThread.getFbId()));
        return chatActivityIntent;
    }

    /**
     * Keys read with getLong or getInt are required: id, both user ids, show phone, ride id, both
     * counts, fb id and unread count. A missing or non-numeric value throws JSONException and the
     * method returns null. Text keys are optional and default to "" when absent.
     */
    public static ChatThread jsonToChatThread(JSONObject threadObject)
    {
        ChatThread chatThread;
        try {



                long threadId, userOne, userTwo, rideId, fbId;
                String firstName, lastName, mobileNumber, fromLocation, toLocation, message, journeyDate, dateAdded;
                int showPhone, fromCount, toCount, unreadCount;

                threadId = threadObject.getLong(ConstantsUtil.ID_STRING);
                firstName = "";
                if (threadObject.has(ConstantsUtil.FIRST_NAME_STRING))
                    firstName = threadObject.getString(ConstantsUtil.FIRST_NAME_STRING);
                lastName = "";
                if (threadObject.has(ConstantsUtil.LAST_NAME_STRING))
                    lastName = threadObject.getString(ConstantsUtil.LAST_NAME_STRING);
                userOne = threadObject.getLong(ConstantsUtil.USER_ONE_STRING);
                userTwo = threadObject.getLong(ConstantsUtil.USER_TWO_STRING);
                mobileNumber = "";
                if (threadObject.has(ConstantsUtil.MOBILE_NUMBER_STRING))
                    mobileNumber = threadObject.getString(ConstantsUtil.MOBILE_NUMBER_STRING);
                showPhone = threadObject.getInt(ConstantsUtil.SHOW_PHONE_STRING);
                rideId = threadObject.getLong(ConstantsUtil.RIDE_ID_STRING);
                fromCount = threadObject.getInt(ConstantsUtil.FROM_COUNT_STRING);
                toCount = threadObject.getInt(ConstantsUtil.TO_COUNT_STRING);
                fbId = threadObject.getLong(ConstantsUtil.FB_ID_STRING);
                fromLocation = "";
                if (threadObject.has(ConstantsUtil.FROM_LOCATION_STRING))
                    fromLocation = threadObject.getString(ConstantsUtil.FROM_LOCATION_STRING);
                toLocation = "";
                if (threadObject.has(ConstantsUtil.TO_LOCATION_STRING))
                    toLocation = threadObject.getString(ConstantsUtil.TO_LOCATION_STRING);
                message = "";
                if (threadObject.has(ConstantsUtil.MESSAGE_STRING))
                    message = threadObject.getString(ConstantsUtil.MESSAGE_STRING);
                unreadCount = threadObject.getInt(ConstantsUtil.UNREAD_COUNT_STRING);
                journeyDate = "";
                if (threadObject.has(ConstantsUtil.JOURNEY_DATE_STRING))
                    journeyDate = threadObject.getString(ConstantsUtil.JOURNEY_DATE_STRING);
                dateAdded = "";
                if (threadObject.has(ConstantsUtil.DATE_ADDED_STRING))
                    dateAdded = threadObject.getString(ConstantsUtil.DATE_ADDED_STRING);

                // localTime records when the thread was parsed on the device, as Date.toString
                // text in the default time zone, not a server time.
                Date date = new Date();
                String localTime = date.toString();

                chatThread = new ChatThread(threadId, firstName, lastName,
                        userOne, userTwo, mobileNumber, showPhone, rideId,
                        fromCount, toCount, fbId, fromLocation,
                        toLocation, message, unreadCount, journeyDate, dateAdded, localTime);


        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
            chatThread = null;
        }

        return chatThread;

    }

    /**
     * Requires id, thread id and user id as numbers; if any is missing, the method returns null.
     * message and dateAdded default to "" when absent, and localTime is the device time at
     * parsing.
     */
    public static ChatMessage jsonToChatMessage(JSONObject messageObject)
    {
        ChatMessage chatMessage;
        try {
            long chatMessageId, chatThreadId, userId;
            String message, dateAdded;

            chatMessageId = messageObject.getLong(ConstantsUtil.ID_STRING);
            chatThreadId = messageObject.getLong(ConstantsUtil.THREAD_ID_STRING);
            userId = messageObject.getLong(ConstantsUtil.USER_ID_STRING);
            message = "";
            if(messageObject.has(ConstantsUtil.MESSAGE_STRING))
                message = messageObject.getString(ConstantsUtil.MESSAGE_STRING);
            dateAdded = "";
            if(messageObject.has(ConstantsUtil.DATE_ADDED_STRING))
                dateAdded = messageObject.getString(ConstantsUtil.DATE_ADDED_STRING);

            Date date = new Date();
            String localTime = date.toString();

            chatMessage = new ChatMessage(chatMessageId, chatThreadId, userId, message, dateAdded, localTime);

        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
            chatMessage = null;
        }

        return chatMessage;

    }

    /**
     * The processing dialog is shown first, then the request runs in the background, and
     * onPostExecute closes the dialog on both of its paths. The request body carries the user id,
     * the new email and the device's Google account name from getGmailId.
     */
    public static void updateEmail(final Activity activity, String userId, String email)
    {
        SweetAlertDialogUtil.createProcessingDialog(activity, "Processing your Request...");

        JSONObject setEmailObject = new JSONObject();

        try {
            setEmailObject.put(ConstantsUtil.USER_ID_STRING, userId);
            setEmailObject.put(ConstantsUtil.EMAIL_STRING, email);
            setEmailObject.put(ConstantsUtil.GMAIL_STRING, getGmailId());
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
        }

        String url = mainWebservice + userWebservice + "update-email";

        // AsyncTaskUtil receives the method, URL and body as three positional strings.
        String[] urls = {AsyncTaskUtil.POST_REQUEST, url, setEmailObject.toString()};

        new AsyncTaskUtil()
        {
            @Override
            protected void onPostExecute(String result)
            {
                try {
                    SweetAlertDialogUtil.dismissProcessingDialog();
                    JSONObject responseObject = new JSONObject(result);
                    boolean error = responseObject.getBoolean(ConstantsUtil.ERROR_STRING);
                    String message = responseObject.getString(ConstantsUtil.STATUS_STRING);

                    // On success the server's status text is shown; when the error flag is set, a
                    // fixed message is shown instead. A response that is not the expected JSON
                    // only closes the dialog, with no toast.
                    if(!error)
                    {
                        Toast.makeText(MyApplicationUtil.getAppContext(), message, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(MyApplicationUtil.getAppContext(), "Error updating email, please try again after sometime.", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e)
                {
                    SweetAlertDialogUtil.dismissProcessingDialog();
                    if (MyApplicationUtil.isDebugMode())
                        e.printStackTrace();
                }
            }
        }.execute(urls);
    }

    public static boolean validateEmail(String email) {
        boolean valid = false;
        if (email.trim().isEmpty()) {
            Toast.makeText(MyApplicationUtil.getAppContext(), "Email field can't be empty.",
                    Toast.LENGTH_SHORT).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(MyApplicationUtil.getAppContext(), "Please enter a valid email address.",
                    Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Returns the name of the last "com.google" account the AccountManager lists, or "" when there
     * is none.
     */
    public static String getGmailId() {
        String gmailId = "";
        AccountManager mAccountManager = AccountManager.get(MyApplicationUtil.getAppContext());
        Account[] accounts = mAccountManager.getAccountsByType("com.google");
        for (Account account : accounts) {
            gmailId = account.name;
        }
        return gmailId;
    }

    /**
     * Sizes the ListView to show every row at once. Each row is built through the adapter with no
     * recycled view, measured with unspecified size (0, 0), and summed with one divider between
     * each pair. Three rows of 100 px with a 2 px divider give 300 + 2 * 2 = 304, and an empty
     * adapter gives height 0. Returns false without changing anything when no adapter is set.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            int totalDividersHeight = listView.getDividerHeight() *
                    Math.max(numberOfItems - 1, 0);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    public static void displayContactCustomerCareError(Activity activity)
    {
        String contentText = "Error processing the request. Please contact the customer care.";
        SweetAlertDialogUtil.createInfoDialog(activity, "Uh Oh!", contentText);
    }

    /**
     * Runs one ping to the host named in the online_check_address resource and treats exit status
     * 0 as online. waitFor blocks the calling thread until ping ends. An IOException or an
     * interruption gives false.
     */
    public static boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 "
                    + MyApplicationUtil.getAppContext().getString(R.string.online_check_address));
            int     exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException e)
        { if (MyApplicationUtil.isDebugMode())
            e.printStackTrace(); }
        catch (InterruptedException e)
        { if (MyApplicationUtil.isDebugMode())
            e.printStackTrace(); }

        return false;
    }

    /**
     * Adds miliseconds to a journey start and returns the result as two strings: index 0 in "EEE,
     * MMM d" form and index 1 in "h:mm a" form. journeyDate must match "MMM d, yyyy" and
     * journeyTime must match "HH:mm:ss". If either fails to parse, both entries stay null.
     */
    public static String[] getEstimatedDateTime(String journeyDate, String journeyTime, long miliseconds)
    {
        Date dateObj;
        Date timeObj;
        SimpleDateFormat df;
        SimpleDateFormat tf;

        df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        tf = new SimpleDateFormat("HH:mm:ss");

        String[] dateTime = new String[2];

        try {
            dateObj = df.parse(journeyDate);
            timeObj  = tf.parse(journeyTime);

            // tf parses the time onto the epoch day in the default zone, so its millis are the
            // time of day minus that zone's offset. Adding the offset back leaves pure elapsed
            // time: in a +05:30 zone, "09:00:00" parses to 12,600,000 ms, and adding 19,800,000
            // gives 32,400,000, which is 9 hours.
            long shiftGMT = TimeZone.getDefault().getOffset(0L);   // the default zone's offset on the epoch day

            // dateObj is local midnight of the journey date, so adding the elapsed time and the
            // duration gives the local arrival instant.
            long finalTime = dateObj.getTime() + timeObj.getTime() + miliseconds + shiftGMT;

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(finalTime);

            dateTime[0] = new SimpleDateFormat("EEE, MMM d", Locale.ENGLISH).format(cal.getTime());
            dateTime[1] = new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(cal.getTime());

        } catch (ParseException e) {
            if (MyApplicationUtil.isDebugMode())
            e.printStackTrace();
        }

        return dateTime;
    }

    /**
     * Shows a popup built from dialog_popup, with its image taken from
     * MyApplicationUtil.getDialogBitmap().
     */
    public static void dialogOnStart(Context context, String imageString)
    {

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_popup);
        // The transparent window background lets only the layout's own drawing show, without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Back presses and outside taps do not close it; the close icon dismisses it.
        dialog.setCancelable(false);
        ImageView dialogImage = (ImageView) dialog.findViewById(R.id.dialog_image);
        Drawable drawable = new BitmapDrawable(MyApplicationUtil.getDialogBitmap());
        dialogImage.setImageDrawable(drawable);

        ImageView close = (ImageView) dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Reads the static field at tap time, so it acts on the dialog stored by the
                // latest dialogOnStart call.
                dialog.cancel();
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
