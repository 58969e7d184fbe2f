/*
 * Shows one chat conversation about a ride and lets the user send messages in it. onCreate reads
 * the thread details from the launching intent and builds the toolbar and input controls. It then
 * starts a two-second timer that redraws the list from the local message store, and it requests
 * the server's copy of the conversation, which handleMessageResponse writes into that same store.
 * Sending posts to the server through AsyncTaskUtil and, on success, stores the message locally so
 * the next redraw shows it. The thread id "-1" marks a conversation the server has not created
 * yet; it becomes a real id once a load or the first send returns one.
 */
package in.normeto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.software.shell.fab.ActionButton;

import in.normeto.R;
import in.normeto.adapter.ChatConversationRowAdapter;
import in.normeto.helper.ChatMessage;
import in.normeto.helper.DataSourceHelper;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.ChatMessageUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.UserImageStorageUtil;
import in.normeto.view.CircularImageView;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class ChatActivity extends ActionBarActivity {

    private static String TAG = "ChatActivity";
    /**
     * Thread shown while this screen is in front, or -1 when paused; read by other code through
     * getOpenChatThread.
     */
    private static long openChatThread = 0;
    /**
     * Set true in onCreate and onResume and false in onPause, so it tracks whether a chat screen
     * is in front.
     */
    private static boolean isChatActivityOpen = true;
    private ChatConversationRowAdapter adapter;
    private ListView messagesContainer;
    private EditText messageET;
    /**
     * Rows built by the latest redraw; its size tells the next redraw how many rows the adapter
     * already holds, so only rows beyond it are appended.
     */
    private ArrayList<ChatMessageUtil> chatHistory;
    /**
     * threadId is kept as a decimal string because it is compared with "-1" and passed to
     * Long.parseLong in several places.
     */
    private String senderUserId, receiverUserId, threadId;
    private String rideId;
    /**
     * Messages typed on this screen; they are drawn from here only while the local store has
     * nothing for the thread.
     */
    private ArrayList<ChatMessageUtil> newMessages = null;
    String userName, fbId, fromCount, toCount, fromLocation, toLocation, journeyDate, messageText;
    JSONObject newMessage;
    Bundle threadDetailsBundle;
    Intent chatBundleIntent;
    String mainWebservice, messageWebservice;
    TextView errorText;
    JSONObject threadObject;
    /**
     * reloadChatThreads makes back open the thread list instead of just closing; synced turns true
     * after the first successful server load and gates the empty-conversation text and the
     * scrolling rules.
     */
    boolean reloadChatThreads = false, synced = false;
    ImageView viewRide, toolbarCall, toolbarSMS;
    RelativeLayout callAndSMSLayout;
    String mobileNumber;
    private ActionButton actionButton;
    DataSourceHelper dao = new DataSourceHelper(this);
    /**
     * Set after a successful send, so the next redraw rebuilds the adapter from zero and jumps to
     * the last row, then is cleared.
     */
    boolean reloadAll = false;
    private ImageButton sendBtn;
    private String conversationJSON;
    private Timer myTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        overridePendingTransition(0, 0);
        errorText = (TextView) findViewById(R.id.error_text);


        chatBundleIntent = getIntent();
        threadDetailsBundle = chatBundleIntent.getExtras();
        senderUserId = threadDetailsBundle.getString(ConstantsUtil.SENDER_ID_STRING);

        if (chatBundleIntent.hasExtra(ConstantsUtil.SENDER_ID_STRING)) {
            reloadChatThreads = threadDetailsBundle.getBoolean(ConstantsUtil.RELOAD_CHAT_THREADS_STRING);
        }

        receiverUserId = threadDetailsBundle.getString(ConstantsUtil.RECEIVER_ID_STRING);

        fromCount = threadDetailsBundle.getString(ConstantsUtil.FROM_COUNT_STRING);
        toCount = threadDetailsBundle.getString(ConstantsUtil.TO_COUNT_STRING);

        fromLocation = threadDetailsBundle.getString(ConstantsUtil.FROM_LOCATION_STRING);
        toLocation = threadDetailsBundle.getString(ConstantsUtil.TO_LOCATION_STRING);
        userName = threadDetailsBundle.getString(ConstantsUtil.USER_NAME_STRING);
        journeyDate = threadDetailsBundle.getString(ConstantsUtil.JOURNEY_DATE_STRING);
        fbId = threadDetailsBundle.getString(ConstantsUtil.FB_ID_STRING);


        threadId = "-1";


        // intializing both the newMessages and chatHistory array lists
        newMessages = new ArrayList<ChatMessageUtil>();
        chatHistory = new ArrayList<ChatMessageUtil>();


        if (chatBundleIntent.hasExtra(ConstantsUtil.THREAD_ID_STRING)) {// called for old thread
            threadId = threadDetailsBundle.getString(ConstantsUtil.THREAD_ID_STRING);
        }

        rideId = threadDetailsBundle.getString(ConstantsUtil.RIDE_ID_STRING);

        setIsChatActivityOpen(true);
        setOpenChatThread(Long.parseLong(threadId));

        initToolbar();

        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);

        TextView tvRoute = (TextView) findViewById(R.id.toolbar_route);

        // journeyDate is expected like "Mar 5, 2015"; if parsing fails, dateObj keeps the current
        // date, so the route shows today instead.
        Date dateObj = null;
        DateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        dateObj = new Date();
        try {
            dateObj = df.parse(journeyDate);
        } catch (ParseException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }

        // Produces a line such as "A >> B (05 Mar)" from the parsed journey date.
        tvRoute.setText(fromLocation + " >> " + toLocation + " (" + new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(dateObj) + ")");
        mainWebservice = getResources().getString(R.string.main_webservice);
        messageWebservice = getResources().getString(R.string.message_webservice);

        SharedPreferences preferences = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
        // The stored user id wins over the extra; the extra is used only when preferences lack
        // one.
        senderUserId = preferences.getString(ConstantsUtil.USER_ID_STRING, senderUserId);

        // initControls must run before the redraw below, because displayExistingChatConversation
        // uses messagesContainer and errorText.
        initControls();

        // Refresh the conversation from the local database every two seconds
        myTimer = new Timer();
        // The first tick posts to the UI thread's queue, so it runs only after onCreate returns
        // and the adapter below is in place.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }

        }, 0, 2000);


        // Starts empty; the redraw that follows fills it from the local store for a known thread,
        // before the network reply arrives.
        adapter = new ChatConversationRowAdapter(this, new ArrayList<ChatMessageUtil>());
        messagesContainer.setAdapter(adapter);
        displayExistingChatConversation();

        // The server load runs after the local draw, so cached messages appear first and are then
        // replaced by the server's copy.
        loadChatMessages();
        showGuide();
    }

    private void showGuide() {

        // The guide only runs when all three toolbar icons are visible, that is, when the phone
        // number may be shown and ride details are enabled.
        if (toolbarCall.getVisibility() == View.VISIBLE
                && toolbarSMS.getVisibility() == View.VISIBLE
                && viewRide.getVisibility() == View.VISIBLE) {

            MaterialShowcaseView msv1 = new MaterialShowcaseView.Builder(this)
                    .setTarget(toolbarCall)
                    .setDismissOnTouch(true)
                    .setMaskColour(ConstantsUtil.GUIDE_BACKGROUND_COLOR)
                    .setUseAutoRadius(true)
                    .setContentText(ConstantsUtil.GUIDE_CALL)
                    .singleUse("ccall")
                    .build();

            MaterialShowcaseView msv2 = new MaterialShowcaseView.Builder(this)
                    .setTarget(toolbarSMS)
                    .setDismissOnTouch(true)
                    .setMaskColour(ConstantsUtil.GUIDE_BACKGROUND_COLOR)
                    .setUseAutoRadius(true)
                    .setContentText(ConstantsUtil.GUIDE_SMS)
                    .singleUse("sms")
                    .build();

            MaterialShowcaseView msv3 = new MaterialShowcaseView.Builder(this)
                    .setTarget(viewRide)
                    .setDismissOnTouch(true)
                    .setMaskColour(ConstantsUtil.GUIDE_BACKGROUND_COLOR)
                    .setUseAutoRadius(true)
                    .setContentText(ConstantsUtil.GUIDE_VIEW_RIDE)
                    .singleUse("viewRide")
                    .build();
            ShowcaseConfig config = new ShowcaseConfig();
            // The sequence and each view carry single-use ids, so the library shows this guide
            // only the first time; the order is SMS, call, then view ride.
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "chat");
            sequence.setConfig(config);

            sequence.addSequenceItem(msv2);
            sequence.addSequenceItem(msv1);
            sequence.addSequenceItem(msv3);
            sequence.start();
        }
    }

    private void TimerMethod() {
        //This method is called directly by the timer
        //and runs in the same thread as the timer.

        //We call the method that will work with the UI
        //through the runOnUiThread method.
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Runs on the UI thread for each timer tick, because the redraw touches views and the adapter.
     */
    private Runnable Timer_Tick = new Runnable() {
        @Override
        public void run() {
            displayExistingChatConversation();
        }
    };


    /* REQUEST */
    private void loadChatMessages() {

        String url;

        // A new thread is fetched by both user ids and the ride, as in ride-messages/12/34/56; a
        // known thread is fetched by user and thread, as in get-messages/12/78.
        if (threadId.equals("-1")) // a new thread
        {
            url = mainWebservice + messageWebservice + "ride-messages/" + URLEncoder.encode(senderUserId) + "/" + URLEncoder.encode(receiverUserId) + "/" + URLEncoder.encode(rideId);
        } else {
            url = mainWebservice + messageWebservice + "get-messages/" + URLEncoder.encode(senderUserId) + "/" + URLEncoder.encode(threadId);
        }

        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Set before the redraw, so that an empty reply can now show the
                        // empty-conversation text.
                        synced = true;
                        handleMessageResponse(response);
                        displayExistingChatConversation();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure synced stays false, so the empty-conversation text is never shown and
                // the user sees only the toast.
                if (MyApplicationUtil.isDebugMode()) {
                    error.printStackTrace();
                }


                Toast toast = Toast.makeText(getBaseContext(), "Error contacting our servers. Please check internet connection.", Toast.LENGTH_LONG);
                toast.show();
            }
        });

        // Adding request to volley request queue
        MyApplicationUtil.getInstance().addToRequestQueue(req);
    }

    /**
     * Expects a JSON object whose conversation key holds an array, which may be encoded as a
     * string; a reply with an empty array changes neither the store nor threadId, and malformed
     * JSON is only logged in debug mode.
     */
    private void handleMessageResponse(String history) {

        try {
            JSONObject historyJSON = new JSONObject(history);

            JSONArray conversationArray = new JSONArray(historyJSON.getString(ConstantsUtil.CONVERSATION_JSON_STRING));

            if (conversationArray.length() > 0) {

                dao.open();

                // The first message supplies the thread id, which replaces "-1" so later redraws
                // read this thread and later sends take the add-message path.
                ChatMessage chatMessage = CommonFunctionsUtil.jsonToChatMessage(conversationArray.getJSONObject(0));


                threadId = Long.toString(chatMessage.getThreadId());

                // Clears the stored copy of the thread before rewriting every message, so the
                // store mirrors the server and the local placeholder from a send is dropped.
                dao.deleteMessages(chatMessage.getThreadId());

                messagesContainer.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);


                for (int i = 0; i < conversationArray.length(); i++) {
                    chatMessage = CommonFunctionsUtil.jsonToChatMessage(conversationArray.getJSONObject(i));
                    dao.addMessage(chatMessage);
                }
                dao.close();
            }

        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        setIsChatActivityOpen(true);
        // Republishes the thread because onPause reset it to -1, and threadId may have changed
        // since onCreate.
        setOpenChatThread(Long.parseLong(threadId));
        NetworkAvailableUtil.setDialogActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setIsChatActivityOpen(false);
        setOpenChatThread(Long.parseLong("-1"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The refresh timer lives only as long as the screen.
        myTimer.cancel();
    }


    @Override
    public void onBackPressed() {
        // Plain back applies only when no thread-list reload is pending and the screen was not
        // opened with a source extra.
        if (reloadChatThreads == false && chatBundleIntent.hasExtra(ConstantsUtil.SOURCE_STRING) == false) {
            super.onBackPressed();
        } else {

            // After the first send creates a thread from a screen that was opened with a source,
            // back opens NavChatThreadActivity and finishes this screen.
            if (reloadChatThreads) {
                Intent intent = new Intent();
                intent.setClass(this, NavChatThreadActivity.class);
                startActivity(intent);
                finish();
            } else if (chatBundleIntent.hasExtra(ConstantsUtil.SOURCE_STRING) && threadDetailsBundle.getString(ConstantsUtil.SOURCE_STRING).equalsIgnoreCase(ConstantsUtil.NOTIFICATION_STRING)) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items; the toolbar's own views carry the actions.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's home item behaves exactly like the back key.
            case android.R.id.home:
                this.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);

        //making the toolbar work as action bar
        setSupportActionBar(toolbar);

        CircularImageView userImage = (CircularImageView) toolbar.findViewById(R.id.toolbar_userimage);
        userImage.setBorderWidth(0);

        TextView tvUserName = (TextView) toolbar.findViewById(R.id.toolbar_username);
        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.back_button);
        viewRide = (ImageView) toolbar.findViewById(R.id.toolbar_viewride);
        toolbarCall = (ImageView) toolbar.findViewById(R.id.toolbar_call);
        toolbarSMS = (ImageView) toolbar.findViewById(R.id.toolbar_sms);

        // The call and SMS icons appear only when both extras are present, the show flag is 1 and
        // the number is not blank.
        if (chatBundleIntent.hasExtra(ConstantsUtil.MOBILE_NUMBER_STRING) && chatBundleIntent.hasExtra(ConstantsUtil.SHOW_PHONE_STRING)) {

            if (threadDetailsBundle.getInt(ConstantsUtil.SHOW_PHONE_STRING) == 1 && threadDetailsBundle.getString(ConstantsUtil.MOBILE_NUMBER_STRING).trim().isEmpty() == false) {

                toolbarCall.setVisibility(View.VISIBLE);
                toolbarSMS.setVisibility(View.VISIBLE);

                mobileNumber = threadDetailsBundle.getString(ConstantsUtil.MOBILE_NUMBER_STRING);
            }
        }

        // A missing showRideDetailsButton extra reads as false, which hides all three icons,
        // including call and SMS shown just above.
        if (threadDetailsBundle.getBoolean("showRideDetailsButton") == false) {
            viewRide.setVisibility(View.GONE);
            toolbarCall.setVisibility(View.GONE);
            toolbarSMS.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        UserImageStorageUtil.setUserImage(fbId, userImage);
        tvUserName.setText(userName);
    }

    private void initControls() {
        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        messageET = (EditText) findViewById(R.id.messageEdit);
        sendBtn = (ImageButton) findViewById(R.id.chatSendButton);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.container);


        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // messageText must be set before sendMessage, which reads this field to build the
                // request.
                messageText = messageET.getText().toString().trim();

                if (TextUtils.isEmpty(messageText)) {
                    return;
                }
                messagesContainer.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);

                ChatMessageUtil chatMessageUtil = new ChatMessageUtil();
                chatMessageUtil.setMessage(messageText);

                // The row shows "sending..." until a redraw after a successful send rebuilds the
                // list from the store.
                chatMessageUtil.setDate("sending...");
                chatMessageUtil.setReceiver(false);


                displayMessage(chatMessageUtil, true);


                sendMessage();

                messageET.setText("");

                // Kept so that, while the thread is still new and the store is empty, each redraw
                // keeps showing this message.
                newMessages.add(chatMessageUtil);
            }
        });

    }

    /**
     * Handles the toolbar name, SMS and call views; any other id does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.toolbar_username:
                viewProfile();
                break;

            case R.id.toolbar_sms:
                smsUser();
                break;

            case R.id.toolbar_call:
                callUser();
                break;
        }
    }


    /**
     * Tapping the user's image acts as back.
     */
    public void userImageClickEvent(View v) {
        onBackPressed();
    }


    /**
     * Opens the ride's details and passes the ride id, both counts and this screen's name as the
     * source.
     */
    public void viewRideClickEvent(View v) {
        Intent rideDetailsActivityIntent = new Intent();
        rideDetailsActivityIntent.setClass(this, RideDetailsActivity.class);
        rideDetailsActivityIntent.putExtra(ConstantsUtil.SOURCE_ACTIVITY_STRING, "ChatActivity");
        rideDetailsActivityIntent.putExtra(ConstantsUtil.RIDE_ID_STRING, rideId);

        rideDetailsActivityIntent.putExtra(ConstantsUtil.FROM_COUNT_STRING, fromCount);
        rideDetailsActivityIntent.putExtra(ConstantsUtil.TO_COUNT_STRING, toCount);


        startActivity(rideDetailsActivityIntent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /* REQUEST */
    public void sendMessage() {
        newMessage = new JSONObject();
        // Copied to a final local, because the reply callback runs later and messageText may have
        // changed by then.
        final String sentText = messageText;

        try {
            String url;

            // A known thread sends user, thread and text to add-message; a new thread sends the
            // full ride context to add-thread, which creates the thread.
            if (!threadId.equals("-1")) // older thread
            {
                newMessage.put(ConstantsUtil.USER_ID_STRING, senderUserId);
                newMessage.put(ConstantsUtil.THREAD_ID_STRING, threadId);
                newMessage.put(ConstantsUtil.MESSAGE_STRING, messageText);
                url = mainWebservice + messageWebservice + "add-message";

            } else {
                newMessage.put(ConstantsUtil.SENDER_ID_STRING, senderUserId);
                newMessage.put(ConstantsUtil.RECEIVER_ID_STRING, receiverUserId);
                newMessage.put(ConstantsUtil.RIDE_ID_STRING, rideId);
                newMessage.put(ConstantsUtil.FROM_COUNT_STRING, fromCount);
                newMessage.put(ConstantsUtil.TO_COUNT_STRING, toCount);
                newMessage.put(ConstantsUtil.FROM_LOCATION_STRING, fromLocation);
                newMessage.put(ConstantsUtil.TO_LOCATION_STRING, toLocation);
                newMessage.put(ConstantsUtil.JOURNEY_DATE_STRING, journeyDate);
                newMessage.put(ConstantsUtil.MESSAGE_STRING, messageText);
                url = mainWebservice + messageWebservice + "add-thread";
            }


            // AsyncTaskUtil takes the method, the URL and the JSON body in that order.
            String[] urls = new String[3];
            urls[0] = AsyncTaskUtil.POST_REQUEST;
            urls[1] = url;
            urls[2] = newMessage.toString();

            new AsyncTaskUtil() {
                @Override
                protected void onPostExecute(String result) {
                    // A reply starting with the error marker leaves the message unsent; the store
                    // stays unchanged and a toast is shown.
                    if (result.startsWith(ConstantsUtil.RESPONSE_ERROR)) {
                        Toast toast = Toast.makeText(getBaseContext(), "Message not sent. Please try again.", Toast.LENGTH_LONG);
                        toast.show();
                    } else {

                        // An exact success reply comes from add-message; it carries no message, so
                        // a local copy with id 0 and the sender's id is stored.
                        if (result.equals(ConstantsUtil.RESPONSE_SUCCESS)) // older thread
                        {
                            // The reply carries no message, so the sent one is stored with the
                            // device's time until the next load mirrors the server's copy.
                            String dateAdded = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH).format(new Date());
                            dao.open();
                            dao.addMessage(new ChatMessage(0L, Long.parseLong(threadId), Long.parseLong(senderUserId), sentText, dateAdded, new Date().toString()));
                            dao.close();
                            errorText.setVisibility(View.GONE);
                            reloadAll = true;
                            displayExistingChatConversation();
                        } else {
                            // Any other reply is read as the new thread's first message, carrying
                            // its id, thread id, text and server date.
                            try {
                                JSONObject responseObject = new JSONObject(
                                        result);

                                // From here on threadId is real, so later sends use add-message
                                // and each redraw reads this thread from the store.
                                threadId = responseObject.getString(ConstantsUtil.THREAD_ID_STRING);

                                Date date = new Date();
                                String localTime = date.toString();

                                ChatMessage chatMessage = new ChatMessage(responseObject.getLong(ConstantsUtil.ID_STRING), Long.parseLong(threadId), Long.parseLong(senderUserId), responseObject.getString(ConstantsUtil.MESSAGE_STRING), responseObject.getString(ConstantsUtil.DATE_ADDED_STRING), localTime);

                                dao.open();
                                dao.addMessage(chatMessage);
                                dao.close();

                                // reloadAll makes the redraw replace the adapter, which drops the
                                // "sending..." row in favour of the stored copy.
                                reloadAll = true;
                                displayExistingChatConversation();
                                scroll();
                            } catch (JSONException e) {
                                if (MyApplicationUtil.isDebugMode()) {
                                    e.printStackTrace();
                                }

                                Toast toast = Toast.makeText(getBaseContext(), "Message not sent. Please try again.", Toast.LENGTH_LONG);
                                toast.show();
                            }

                            // A screen opened with a source flags a thread-list reload, so back
                            // then opens the thread list.
                            if (chatBundleIntent.hasExtra("source")) {
                                reloadChatThreads = true;
                            }
                        }

                    }
                }

            }.execute(urls);

        } catch (JSONException e1) {
            Toast toast = Toast.makeText(getBaseContext(), "Message not sent. Please try again.", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Appends one row, refreshes the list and jumps to the last row.
     */
    public void displayMessage(ChatMessageUtil message, boolean isLastSent) {
        adapter.add(message, isLastSent);
        adapter.notifyDataSetChanged();
        scroll();
    }


    private void scroll() {
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    /**
     * Places the row after the first visible one at the first child's top minus px; if the list
     * has no child, the exception falls back to jumping to the end.
     */
    public void scrollBy(ListView listView, int px) {
        try {
            listView.setSelectionFromTop(
                    // + 1 so we move to next item
                    listView.getFirstVisiblePosition() + 1,
                    listView.getChildAt(0).getTop() - px);
        } catch (Exception e) {
            scroll();
        }
    }


    private void displayExistingChatConversation() {

        // A new thread with nothing typed has nothing to show; the empty text appears only after
        // the server has answered.
        if (threadId.equals("-1") && newMessages.size() == 0) {
            if (synced) {
                errorText.setVisibility(View.VISIBLE);
            }
        } else {
            // For example, with 5 rows from the last tick and 7 now in the store, only rows 5 and
            // 6 are appended.
            int top = chatHistory.size();

            // Rebuilding sets top to 0, so every stored row is added again to a fresh adapter.
            if (reloadAll) {
                adapter = new ChatConversationRowAdapter(this, new ArrayList<ChatMessageUtil>());
                messagesContainer.setAdapter(adapter);
                top = 0;
            }

            chatHistory = new ArrayList<ChatMessageUtil>();
            ChatMessageUtil msg;
            dao.open();
            // The store is read again on every tick, so messages written by a load or a send
            // appear within two seconds.
            ArrayList<ChatMessage> chatMessages = dao.getMessages(Long.parseLong(threadId));
            dao.close();

            if (chatMessages.size() > 0) {

                messagesContainer.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);


                for (int i = 0; i < chatMessages.size(); i++) {

                    msg = new ChatMessageUtil();
                    msg.setMessage(chatMessages.get(i).getMessage());
                    msg.setReceiver(!(Long.toString(chatMessages.get(i).getUserId()).equals(senderUserId)));// a receiver row unless the current user sent it
                    String date = chatMessages.get(i).getDateAdded();

                    // Stored dates are expected like "Mar 05, 2015 03:45:10 PM"; an unparsable
                    // date falls back to now.
                    DateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
                    Date dateObj = null;


                    dateObj = new Date();
                    try {
                        dateObj = df.parse(date);
                    } catch (ParseException e) {
                    }

                    DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    String todayAsString = dateFormat.format(new Date());
                    String messageDate = dateFormat.format(dateObj);

                    // Today's messages show only the time, such as "03:45 PM"; older ones add the
                    // day, such as "05 Mar, 03:45 PM".
                    if (todayAsString.equalsIgnoreCase(messageDate)) {
                        msg.setDate(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(dateObj));
                    } else {
                        msg.setDate(new SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH).format(dateObj));
                    }


                    chatHistory.add(msg);
                }
                for (int i = top; i < chatHistory.size(); i++) {
                    adapter.add(chatHistory.get(i), false);
                }

                // The list is refreshed only when rows were added; after sync, new rows nudge it
                // by 30 px instead of jumping to the end.
                if (chatHistory.size() > top) {
                    adapter.notifyDataSetChanged();

                    if (synced) {
                        scrollBy(messagesContainer, 30);
                    }
                }

                // Before the first server reply, or after a send, the list jumps to the last row;
                // reloadAll is cleared here.
                if (!synced || reloadAll) { /* initial loader */
                    scroll();
                    reloadAll = false;
                }
            } else {
                // The store has nothing for the thread yet, so the typed messages are shown as the
                // user's own, stamped with the current time.
                if (newMessages.size() != 0) {
                    for (ChatMessageUtil message : newMessages) {
                        Date dateObj = new Date();
                        message.setDate(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(dateObj));

                        message.setReceiver(false);
                        // Added once; later ticks only renew its time.
                        if (adapter.getPosition(message) < 0) {
                            displayMessage(message, false);
                        }
                        errorText.setVisibility(View.GONE);
                    }
                } else {
                    // After sync, with nothing stored and nothing typed, the list is hidden and
                    // the empty text is shown.
                    if (synced) {
                        messagesContainer.setVisibility(View.GONE);
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    private void callUser() {
        // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + mobileNumber));
        startActivity(intent);
    }


    private void smsUser() {
        // If no app accepts the intent, startActivity throws and the user gets a toast instead.
        try {
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.setData(Uri.parse("sms:" + mobileNumber));
            startActivity(smsIntent);
        } catch (Exception e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }

            Toast.makeText(getBaseContext(),
                    "Unable to open Message application", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Opens the public profile of the other user in the thread.
     */
    private void viewProfile() {
        Intent userProfileActivityIntent = new Intent();
        userProfileActivityIntent.setClass(this, UserPublicProfileActivity.class);
        userProfileActivityIntent.putExtra(ConstantsUtil.USER_ID_STRING, receiverUserId);

        startActivity(userProfileActivityIntent);
    }

    /**
     * These are static, so every instance shares them, and the latest onCreate, onResume or
     * onPause sets their values.
     */
    public static boolean getIsChatActivityOpen() {
        return isChatActivityOpen;
    }

    public static void setIsChatActivityOpen(boolean isChatActivityOpen) {
        ChatActivity.isChatActivityOpen = isChatActivityOpen;
    }

    public static long getOpenChatThread() {
        return openChatThread;
    }

    public static void setOpenChatThread(long openChatThread) {
        ChatActivity.openChatThread = openChatThread;
    }

}
