/*
 * Tests chat between two users within one Robolectric app. device clears the signed-in user's
 * preferences and the local database before each sign-in, so one test can switch between booker
 * and offerer in turn. Conversations start from a ride's contact button or from the drawer's
 * Messages row. rows reads a conversation back as ">" for sent and "<" for received, with the text
 * and time. Several tests depend on timing: they hold AsyncTask work, count timer threads, or
 * sleep and then idle the main looper so periodic work runs.
 */
package in.normeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import in.normeto.activity.ChatActivity;
import in.normeto.activity.NavChatThreadActivity;
import in.normeto.activity.NavMainActivity;
import in.normeto.activity.RideDetailsActivity;
import in.normeto.activity.UserPublicProfileActivity;
import in.normeto.helper.DatabaseHelper;
import in.normeto.util.ChatMessageUtil;
import in.normeto.util.ConstantsUtil;

import stubserver.StandInServer;

/** Chat: a conversation about a ride, started from the ride, and the threads of the user. */
public class ChatTest extends AppTestBase {

    /** The offerer's device offers Koramangala - Hebbal tomorrow, as OfferRideTwoActivity posts it. */
    static String offerRide(String userId) throws Exception {
        // Same route as BookRideTest's offerRide but with fewer fields.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        JSONArray stops = new JSONArray()
                .put(new JSONObject().put("address", "Koramangala, Bengaluru").put("city", "Bengaluru")
                        .put("location", "12.9352|77.6245").put("duration", 0).put("price", 0))
                .put(new JSONObject().put("address", "Hebbal, Bengaluru").put("city", "Bengaluru")
                        .put("location", "13.0358|77.597").put("duration", 1800).put("price", 120));
        // The date is formatted with Locale.US, so its day and month names are English whatever
        // the default locale.
        JSONObject offer = new JSONObject().put("routeData", stops.toString()).put("journeyTime", "9:30")
                .put("journeyDate", new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US).format(tomorrow.getTime()))
                .put("isReturn", "0").put("seatsAvailable", "3").put("price", "120").put("automaticAccept", "0")
                .put("userId", userId).put("carId", "1").put("comments", "");
        return new JSONObject(call("ride/offer-ride", offer)).getString("rideId");
    }

    /** Signs in on a device of this user's own: the last user's details and chat tables go. */
    static String device(String fbId, String firstName, String phone) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, 0).edit().clear().commit();
        // Without the delete, chat rows stored for the previous user would still be on this device
        // for the next one.
        RuntimeEnvironment.getApplication().deleteDatabase("rydo.db");
        // A null phone skips verification; tests pass null for a user already verified earlier in
        // the same test.
        return signIn(fbId, firstName, firstName.toLowerCase() + "@example.com", phone);
    }

    /** The ride's details as search shows them, then its contact button: the chat it asks for. */
    static Intent chatIntentFromRide(String rideId) throws Exception {
        // The ride JSON fetched from the server goes in the RIDE_DETAILS_STRING extra, and the
        // source is set to SearchRideActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RideDetailsActivity.class)
                .putExtra(ConstantsUtil.RIDE_DETAILS_STRING, call("ride/get-ride/" + rideId, null))
                .putExtra(ConstantsUtil.SOURCE_ACTIVITY_STRING, "SearchRideActivity");
        RideDetailsActivity details = Robolectric.buildActivity(RideDetailsActivity.class, intent).setup().get();
        View contact = details.findViewById(R.id.toolbar_contactUser);
        // The contact button must be visible to a signed-in user who is not the offerer. The
        // started intent is returned without building ChatActivity, so callers decide how to build
        // it.
        assertEquals(View.VISIBLE, contact.getVisibility());
        contact.performClick();
        return shadowOf(details).getNextStartedActivity();
    }

    static ChatActivity chatFromRide(String rideId) throws Exception {
        return Robolectric.buildActivity(ChatActivity.class, chatIntentFromRide(rideId)).setup().get();
    }

    /** The home screen's drawer, its Messages row. */
    static NavChatThreadActivity threads() {
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.navList);
        // Position 1 with id 1 is the Messages row. Passing the row's own view makes the click
        // look like a real tap.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        return next(home);
    }

    static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
        chat.findViewById(R.id.chatSendButton).performClick();
    }

    /** Each row of the conversation: ">" sent or "<" received, the text, and the time shown under it. */
    static String rows(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.messagesContainer);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            ChatMessageUtil row = (ChatMessageUtil) list.getItemAtPosition(i);
            // Sent or received comes from the row's ChatMessageUtil item. The text comes from the
            // row view built with no view to reuse, with line breaks turned into spaces, for
            // example "> Hello 09:30 AM".
            rows.append(row.isReceiver() ? "< " : "> ").append(shownText(list.getAdapter().getView(i, null, list)).replace('\n', ' ').trim()).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void bookerWritesFromRideOffererAnswersFromThreads() throws Exception {
        String offererId = device("1001", "Olga", "9800000001");
        String rideId = offerRide(offererId);

        device("1002", "Bina", "9800000002");
        final ChatActivity booker = chatFromRide(rideId);
        // error_text becomes visible once the empty conversation has loaded; only then do the
        // tests send.
        await(() -> booker.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The toolbar shows the route and the journey day as dd MMM.
        assertEquals("Koramangala >> Hebbal (" + new SimpleDateFormat("dd MMM").format(tomorrow.getTime()) + ")",
                ((TextView) booker.findViewById(R.id.toolbar_route)).getText().toString());
        send(booker, "Is there room for a bag?");
        // matches requires the whole string, so exactly one row with a time in hh:mm AM/PM form
        // passes, and a duplicate fails.
        await(() -> rows(booker).matches("> Is there room for a bag\\? \\d\\d:\\d\\d [AP]M\n"));

        device("1001", "Olga", null);
        final NavChatThreadActivity list = threads();
        final ListView threadList = (ListView) list.findViewById(R.id.chatThreadsList);
        // Threads load asynchronously; the wait also requires exactly one thread.
        await(() -> threadList.getVisibility() == View.VISIBLE && threadList.getCount() == 1);
        String row = shownText(threadList);
        // The row shows the other user's name, the route with Tomorrow, the last message, its time
        // and a final 1.
        assertTrue(row, row.matches("Bina Test\nKoramangala >> Hebbal \\(Tomorrow\\)\nIs there room for a bag\\?\n\\d\\d:\\d\\d [AP]M\n1\n"));
        threadList.performItemClick(threadList.getAdapter().getView(0, null, threadList), 0, 0);
        final ChatActivity offerer = next(list);
        await(() -> rows(offerer).startsWith("< Is there room for a bag?"));
        send(offerer, "Yes, a small one.");
        await(() -> rows(offerer).matches("< Is there room for a bag\\? \\d\\d:\\d\\d [AP]M\n> Yes, a small one\\. \\d\\d:\\d\\d [AP]M\n"));
        // Back from a chat opened from the threads starts a new threads screen, which next builds.
        offerer.onBackPressed();
        final NavChatThreadActivity refreshed = next(offerer);
        final ListView refreshedList = (ListView) refreshed.findViewById(R.id.chatThreadsList);
        // The last message is now the reply, and the trailing 1 is gone.
        await(() -> shownText(refreshedList).matches("Bina Test\n.*\nYes, a small one\\.\n\\d\\d:\\d\\d [AP]M\n"));

        device("1002", "Bina", null);
        final ChatActivity again = chatFromRide(rideId);
        // device deleted the booker's local database, so both messages here come from the server,
        // in order.
        await(() -> rows(again).matches("> Is there room for a bag\\? \\d\\d:\\d\\d [AP]M\n< Yes, a small one\\. \\d\\d:\\d\\d [AP]M\n"));
    }

    /** While add-thread has not answered, the typed message shows once, then as stored. */
    @Test
    public void aSlowFirstReplyShowsTheMessageOnce() throws Exception {
        String rideId = offerRide(device("1001", "Olga", "9800000001"));
        device("1002", "Bina", "9800000002");
        final ChatActivity chat = chatFromRide(rideId);
        await(() -> chat.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        final List<Runnable> held = new ArrayList<>();
        // Held tasks are kept, not run, so add-thread's AsyncTask stays pending while the message
        // is on screen.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        send(chat, "Hello");
        // Sleeps 4.5 s so that timer-driven work runs while add-thread is held. The assertion then
        // requires exactly one row, either still sending or already showing its time.
        Thread.sleep(4500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(chat), rows(chat).matches("> Hello (sending...|\\d\\d:\\d\\d [AP]M)\n"));
        // Each held task runs on a thread of its own, letting add-thread answer. The row must then
        // show its time, and the list must be shown.
        for (Runnable task : held) {
            new Thread(task).start();
        }
        await(() -> rows(chat).matches("> Hello \\d\\d:\\d\\d [AP]M\n") && chat.findViewById(R.id.messagesContainer).isShown());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        String rideId = offerRide(device("1001", "Olga", "9800000001"));
        String bookerId = device("1002", "Bina", "9800000002");
        final ChatActivity chat = chatFromRide(rideId);
        await(() -> chat.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        send(chat, "   ");
        // Waits long enough for any send to have reached the server before both the screen and the
        // server are checked.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", rows(chat));
        // An empty JSON array from get-threads shows the server received no thread.
        assertEquals("[]", call("message/get-threads/" + bookerId, null));
    }

    @Test
    public void noThreadsShowTheEmptyState() throws Exception {
        device("1002", "Bina", null);
        // With the server stopped the thread load fails and reload shows. After restart, reload
        // finds no threads and error_text1 shows.
        stopServer();
        final NavChatThreadActivity failed = Robolectric.buildActivity(NavChatThreadActivity.class).setup().get();
        await(() -> failed.findViewById(R.id.reload_messages).getVisibility() == View.VISIBLE);
        StandInServer.start();
        failed.findViewById(R.id.reload_messages).performClick();
        await(() -> failed.findViewById(R.id.error_text1).getVisibility() == View.VISIBLE);

        final NavChatThreadActivity list = threads();
        await(() -> list.findViewById(R.id.error_text1).getVisibility() == View.VISIBLE);
        // The empty state reads the same when reached from the drawer.
        assertEquals("No messages yet.\nYour conversations with co-travellers show here.\n", shownText(list.findViewById(R.id.content_frame)));
    }

    @Test
    public void closedChatScreensStopTheirTimers() throws Exception {
        String rideId = offerRide(device("1001", "Olga", "9800000001"));
        device("1002", "Bina", "9800000002");
        // Threads that were alive before the screens open are excluded, so only timers the screens
        // start are counted. java.util.Timer names its thread "Timer-" plus a number.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<NavChatThreadActivity> list = Robolectric.buildActivity(NavChatThreadActivity.class).setup();
        await(() -> list.get().findViewById(R.id.error_text1).getVisibility() == View.VISIBLE);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatIntentFromRide(rideId)).setup();
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && !before.contains(thread)) timers.add(thread);
        }
        // One timer for the threads screen and one for the chat.
        assertEquals(2, timers.size());
        // Driving both controllers through pause, stop and destroy must end each timer thread
        // within 2 s.
        list.pause().stop().destroy();
        chat.pause().stop().destroy();
        for (Thread timer : timers) {
            timer.join(2000);
            assertFalse(timer.isAlive());
        }
    }

    @Test
    public void theLocalDatabaseHoldsTheCarTable() {
        // Works on the local database directly, without the server. An insert holding only a brand
        // must return a row id; insert returns -1 on failure.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues car = new ContentValues();
        car.put(DatabaseHelper.COLUMN_CAR_BRAND, "Maruti");
        assertNotEquals(-1, db.insert(DatabaseHelper.TABLE_CAR_DETAILS, null, car));
    }

    @Test
    public void fromAThreadCallSmsViewRideAndProfile() throws Exception {
        String offererId = device("1001", "Olga", "9800000001");
        String rideId = offerRide(offererId);
        String bookerId = device("1002", "Bina", "9800000002");
        // Only the booker's profile gets showPhone 1. The booker sees no call button, while the
        // offerer later gets call and SMS for the booker's verified number.
        call("user/update-profile", new JSONObject().put("id", bookerId).put("showPhone", 1));
        final ChatActivity booker = chatFromRide(rideId);
        assertEquals(View.GONE, booker.findViewById(R.id.toolbar_call).getVisibility());
        send(booker, "Hello");
        // Waits until the message has left the sending state, so the server holds the thread
        // before the offerer signs in.
        await(() -> !rows(booker).contains("sending..."));

        device("1001", "Olga", null);
        final NavChatThreadActivity list = threads();
        final ListView threadList = (ListView) list.findViewById(R.id.chatThreadsList);
        await(() -> threadList.getCount() == 1);
        threadList.performItemClick(threadList.getAdapter().getView(0, null, threadList), 0, 0);
        ChatActivity offerer = next(list);
        assertEquals(View.VISIBLE, offerer.findViewById(R.id.toolbar_sms).getVisibility());
        offerer.findViewById(R.id.toolbar_call).performClick();
        Intent dial = shadowOf(offerer).getNextStartedActivity();
        assertEquals("android.intent.action.DIAL", dial.getAction());
        // Call opens the dialer with a tel: URI of the booker's number, and SMS uses an sms: URI
        // of the same number.
        assertEquals("tel:9800000002", dial.getDataString());
        offerer.findViewById(R.id.toolbar_sms).performClick();
        assertEquals("sms:9800000002", shadowOf(offerer).getNextStartedActivity().getDataString());
        offerer.findViewById(R.id.toolbar_viewride).performClick();
        Intent ride = shadowOf(offerer).getNextStartedActivity();
        // Class name and ride id are compared in one string, so a failure shows both.
        assertEquals(RideDetailsActivity.class.getName() + " " + rideId, ride.getComponent().getClassName() + " " + ride.getStringExtra(ConstantsUtil.RIDE_ID_STRING));
        offerer.findViewById(R.id.toolbar_username).performClick();
        final UserPublicProfileActivity shown = next(offerer);
        // Tapping the name opens the booker's public profile, which loads asynchronously before
        // its title shows.
        await(() -> shownText(shown.getWindow().getDecorView()).startsWith("Bina's profile\n"));
    }
}
