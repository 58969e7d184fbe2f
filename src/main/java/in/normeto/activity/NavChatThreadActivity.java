/*
 * Shows the signed-in user's message threads from a local database that mirrors the server. On
 * create it shows whatever the local store already holds, then requests the thread list from the
 * web service. On success it rewrites the store, rebuilds the list and starts a timer that rereads
 * the store every five seconds on the UI thread. The synced flag is set only by a successful
 * response; it decides whether an empty store means "no messages" or "still loading", and gates
 * the timer refresh. A failed request offers the reload button when no list is visible, and
 * tapping a thread starts the chat intent built for it.
 */
package in.normeto.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.normeto.R;
import in.normeto.adapter.ChatThreadRowAdapter;
import in.normeto.helper.ChatThread;
import in.normeto.helper.DataSourceHelper;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.view.LoadingView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports drawer position 1 as its own item, and routes both drawer lists' clicks through the base
 * class handler.
 */
public class NavChatThreadActivity extends NavBaseActivity {
    /**
     * Latest thread list read from the local store; reassigned on every read by displayChatThreads
     * or updateChatThreads.
     */
    ArrayList<ChatThread> chatThreads;
    private static String TAG = "NavChatThreadActivity";
    /**
     * Opened and closed around each read or write, so no call here leaves it open between steps.
     */
    DataSourceHelper dao = new DataSourceHelper(this);

    /**
     * Null until the first successful load; each later success cancels and replaces it, and
     * onDestroy cancels it.
     */
    private Timer myTimer;
    TextView errorText1, errorText2;
    LoadingView loadView;
    ListView listview;
    private ListView navDrawerList;
    private ListView navDrawerList2;
    private ChatThreadRowAdapter adapter;
    private String senderUserId;
    String mainWebservice, messageWebservice, rideId, threadId, receiverUserId;
    /**
     * Set on each tap: true when the tapped thread has unread messages, then passed into the chat
     * intent.
     */
    boolean reloadChatThreads = false;
    /**
     * Set to true only in the success listener of loadChatThreads; until then an empty store is
     * treated as still loading.
     */
    boolean synced = false;
    Button reloadMessages;
    ImageView errorImage;

    private static final int MAIN_CONTENT_FADEIN_DURATION = 250;

    /**
     * Runs on the UI thread by way of TimerMethod, because it changes views; ticks before the
     * first successful load do nothing.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            if(synced)
                updateChatThreads();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_nav_chat_thread);

        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0);
        navDrawerList = (ListView) findViewById(R.id.navList);

        loadView = (LoadingView) findViewById(R.id.loadView);
        errorText1 = (TextView) findViewById(R.id.error_text1);
        errorText2 = (TextView) findViewById(R.id.error_text2);
        errorImage = (ImageView) findViewById(R.id.errorImage);
        reloadMessages = (Button) findViewById(R.id.reload_messages);
        listview = (ListView) findViewById(R.id.chatThreadsList);

        addDrawerItems();
        initToolbar();

        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);
        SharedPreferences userDetailsSharedPreferences = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, Context.MODE_PRIVATE);
        senderUserId = userDetailsSharedPreferences.getString(ConstantsUtil.USER_ID_STRING, null);

        mainWebservice = getResources().getString(R.string.main_webservice);
        messageWebservice = getResources().getString(R.string.message_webservice);
        // The loading view is shown first; displayChatThreads keeps it visible when the store is
        // empty, since synced is still false here.
        loadView.setVisibility(View.VISIBLE);
        displayChatThreads();

        // Stored threads are already on screen at this point, so a slow or failed request still
        // leaves them visible.
        loadChatThreads();
    }

    private void TimerMethod() {
        //This method is called directly by the timer
        //and runs in the same thread as the timer.

        //We call the method that will work with the UI
        //through the runOnUiThread method.
        runOnUiThread(Timer_Tick);
    }

    /**
     * Fades the content frame from transparent to opaque over 250 ms; if the layout has no content
     * frame, nothing is animated.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View mainContent = findViewById(R.id.content_frame);
        if (mainContent != null) {
            mainContent.setAlpha(0);
            mainContent.animate().alpha(1).setDuration(MAIN_CONTENT_FADEIN_DURATION);
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Messages");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable HomeMenu = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
        getSupportActionBar().setHomeAsUpIndicator(HomeMenu);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    protected int getSelfNavDrawerItem() {
        return 1;
    }

    /**
     * Both drawer lists report clicks with one combined index, passing this screen's own position
     * so the handler can tell which item is current.
     */
    private void addDrawerItems() {
        navDrawerList = (ListView) findViewById(R.id.navList);

        navDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onNavDrawerItemClicked(position, getSelfNavDrawerItem());
            }
        });

        navDrawerList2 = (ListView) findViewById(R.id.navList2);

        // Items of the second list follow those of the first one
        navDrawerList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, if the first list holds 4 items, position 2 in the second list is
                // reported as 6.
                onNavDrawerItemClicked(position + navListOneSize(), getSelfNavDrawerItem());
            }
        });
    }

    /**
     * Rereads every stored thread and chooses one of three states: empty and synced shows the
     * no-messages texts and image; empty and not synced shows only the loading view; otherwise the
     * list is shown with a fresh adapter and a fresh click listener.
     */
    protected void displayChatThreads() {
        dao.open();
        chatThreads = dao.getThreads();

        dao.close();
        if (chatThreads.isEmpty()) {
            if(synced)
            {
                loadView.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                reloadMessages.setVisibility(View.GONE);
                errorText1.setVisibility(View.VISIBLE);
                errorImage.setVisibility(View.VISIBLE);
                errorText2.setVisibility(View.VISIBLE);
            }
            else
            {
                loadView.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                reloadMessages.setVisibility(View.GONE);
                errorText1.setVisibility(View.GONE);
                errorImage.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
            }

        } else {
            loadView.setVisibility(View.GONE);
            reloadMessages.setVisibility(View.GONE);
            errorText1.setVisibility(View.GONE);
            errorImage.setVisibility(View.GONE);
            errorText2.setVisibility(View.GONE);

            listview.setVisibility(View.VISIBLE);

                if (synced) {
                    // Saves the scroll state before the adapter is replaced, since setAdapter
                    // resets it: the first visible row and its pixel offset below the top padding.
                    // For example, row 3 scrolled up by 20 px gives index 3 and top -20.
                    int index = listview.getFirstVisiblePosition();
                    View v = listview.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());

                    adapter = new ChatThreadRowAdapter(getBaseContext(), chatThreads);
                    listview.setAdapter(adapter);

                    // Restore previous position (including bounds)
                    listview.setSelectionFromTop(index, top);
                } else {
                    // Before the first sync there is no earlier scroll position worth keeping.
                    adapter = new ChatThreadRowAdapter(getBaseContext(), chatThreads);
                    listview.setAdapter(adapter);
                }

            dao.close();
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                            // The row's item is read back from the adapter, so it is the thread
                            // object shown at that position.
                            ChatThread chatThread = (ChatThread) parent.getItemAtPosition(position);
                        Intent intent = new Intent();
                            if(chatThread.getUnreadCount() == 0)
                            {
                                reloadChatThreads = false;
                            }
                            else
                            {
                                reloadChatThreads = true;
                            }
                            // The chat intent carries the thread, the unread-based reload flag and
                            // the threads-screen marker string.
                            intent = CommonFunctionsUtil.createChatActivityIntent(NavChatThreadActivity.this,
                                    chatThread,
                                    reloadChatThreads, ConstantsUtil.CHAT_THREADS_STRING,
                                    true);
                            startActivity(intent);
                            intent.setClass(NavChatThreadActivity.this, ChatActivity.class);
                }

            });

        }
    }

    /**
     * Timer-driven refresh that makes the same three-way choice as displayChatThreads, but once an
     * adapter exists it swaps that adapter's contents in place, so scroll position and click
     * listener stay as they are.
     */
    protected void updateChatThreads() {
        dao.open();
        chatThreads = dao.getThreads();

        dao.close();
        if (chatThreads.isEmpty()) {
            if(synced)
            {
                loadView.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                reloadMessages.setVisibility(View.GONE);
                errorText1.setVisibility(View.VISIBLE);
                errorImage.setVisibility(View.VISIBLE);
                errorText2.setVisibility(View.VISIBLE);
            }
            else
            {
                loadView.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                reloadMessages.setVisibility(View.GONE);
                errorText1.setVisibility(View.GONE);
                errorImage.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
            }

        } else {
            // No adapter yet when the list was empty on the last full display
            if (adapter == null) {
                // After this call an adapter exists, so later ticks take the in-place path below.
                displayChatThreads();
                return;
            }
            loadView.setVisibility(View.GONE);
            reloadMessages.setVisibility(View.GONE);
            errorText1.setVisibility(View.GONE);
            errorImage.setVisibility(View.GONE);
            errorText2.setVisibility(View.GONE);
            listview.setVisibility(View.VISIBLE);
            // Clear, add all, then notify replaces every row in one redraw and keeps the adapter's
            // order the same as the stored list.
            adapter.clear();
            adapter.addAll(chatThreads);
            adapter.notifyDataSetChanged();

            dao.close();


        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reload_messages:
                loadChatThreads();
                loadView.setVisibility(View.VISIBLE);
                errorText1.setVisibility(View.GONE);
                errorImage.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                reloadMessages.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                break;
            default:
                super.onClick(v);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The polling timer, if a load started one, lives only as long as the screen.
        if (myTimer != null) {
            myTimer.cancel();
        }
    }

    /**
     * Returns true without inflating any menu resource, so no items are added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The settings item is consumed with no action; every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadChatThreads() {
        // Builds the request URL from the two web service strings plus get-threads/ and the
        // URL-encoded user id; for example, an id of "a b" is sent as "a+b".
        final String url = mainWebservice + messageWebservice + "get-threads/" + URLEncoder.encode(senderUserId);

        StringRequest loadThreadsRequest =
                new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Set before the store is rewritten, so the display that follows treats an
                        // empty store as "no messages" and not as still loading.
                        synced = true;
                        handleThreadResponse(response);
                        // The list is rebuilt from the store, not from the response, so the screen
                        // shows exactly what was saved.
                        displayChatThreads();
                        // Polls the local store every 5000 ms, starting at once; each tick only
                        // rereads the database and makes no network request. A reload's timer
                        // replaces the earlier one.
                        if (myTimer != null) {
                            myTimer.cancel();
                        }
                        myTimer = new Timer();
                        myTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                TimerMethod();
                            }
                        }, 0, 5000);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the loading view is hidden; stored threads already on screen
                        // stay visible.
                        loadView.setVisibility(View.GONE);
                        // With no stored threads shown, the reload button is offered instead.
                        if (listview.getVisibility() != View.VISIBLE) {
                            reloadMessages.setVisibility(View.VISIBLE);
                        }
                        // Failures are printed only in debug mode, and no timer is started, so the
                        // list is not refreshed until a reload succeeds.
                        if (MyApplicationUtil.isDebugMode()) {
                            error.printStackTrace();
                        }

                    }
                });

        MyApplicationUtil.getInstance().addToRequestQueue(loadThreadsRequest);
    }

    /**
     * Parses the response as a JSON array. An empty array shows the no-messages state but leaves
     * the stored threads as they are, so the displayChatThreads call that follows shows them if
     * any exist.
     */
    protected void handleThreadResponse(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);
            if (jsonArray.length() == 0)
            {
                loadView.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                reloadMessages.setVisibility(View.GONE);
                errorText1.setVisibility(View.VISIBLE);
                errorImage.setVisibility(View.VISIBLE);
                errorText2.setVisibility(View.VISIBLE);
            }
            else {
                loadView.setVisibility(View.GONE);
                reloadMessages.setVisibility(View.GONE);
                errorText1.setVisibility(View.GONE);
                errorImage.setVisibility(View.GONE);
                errorText2.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
                // The stored threads are deleted before inserting, so the store holds exactly the
                // threads in this response.
                dao.open();
                dao.deleteThreads();
                ChatThread chatThread = new ChatThread();
                // Rows are inserted from the last array element to the first; for three elements
                // the order is 2, 1, 0.
                int lastThreadIndex = jsonArray.length() - 1;
                for (int row = lastThreadIndex; row >= 0; --row) {
                    JSONObject threadObject = jsonArray.getJSONObject(row);
                    chatThread = CommonFunctionsUtil.jsonToChatThread(threadObject);
                    dao.addThread(chatThread);
                }
                dao.close();

            }
        } catch (JSONException e) {
            // A parse error is printed only in debug mode; the success listener still goes on to
            // redisplay the store and start the timer.
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }
}
