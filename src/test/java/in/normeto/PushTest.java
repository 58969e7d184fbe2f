/*
 * Drives GCM pushes through the app under Robolectric and checks what each push type leaves
 * behind. push() builds the RECEIVE broadcast with a type, a title, a body and a JSON details
 * string, and sends it. It then takes the service start that the receiver recorded and runs
 * GcmNotificationIntentService on the test thread, while a watcher thread cuts the service's
 * sleeps short. The tests then read the posted notification with shown(), open its target with
 * tap(), or inspect shared preferences, the local chat database and the static maps of
 * stubserver.Store. Whatever a push refers to is created first through call(), signIn(), newUser()
 * and offerRide().
 */
package in.normeto;

import static in.normeto.helper.GcmNotificationIntentService.*;
import static in.normeto.util.ConstantsUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import in.normeto.activity.*;
import in.normeto.helper.ChatMessage;
import in.normeto.helper.DataSourceHelper;
import in.normeto.helper.GcmNotificationIntentService;
import in.normeto.util.MyApplicationUtil;

/** Push registration, and each push type delivered as GCM delivers it: to the app's receiver, which starts the service. */
public class PushTest extends AppTestBase {

    /**
     * JUnit builds a new instance for every test, so these fields bind to that test's application
     * and its NotificationManager, whose shadow holds every notification the service posts.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Building the home screen while signed out registers the device. The wait ends once the
     * server holds exactly one device and the common preferences mark bulk registration with 1.
     * The device entry, found under the stored device id, must carry the stored key and the city
     * of MY_CURRENT_LOCATION. After sign-in, the same key, not a new one, must reach gcmKeys under
     * the user id and the home screen's REG_ID_STRING preference.
     */
    @Test
    public void registersSignedOutThenSignedIn() throws Exception {
        // The class keeps the application context it saw when it loaded; each test here has a new application.
        ReflectionHelpers.setStaticField(GCMRegistrationActivity.class, "context", app);
        Robolectric.buildActivity(NavMainActivity.class).setup();
        SharedPreferences common = app.getSharedPreferences(COMMON_PREFERENCES_STRING, 0);
        // stored() hands back the map object held in the static field, so the polling lambda below
        // sees entries added after this line.
        Map<?, ?> devices = stored("devices");
        await(() -> devices.size() == 1 && common.getInt(BULK_GCM_REGISTERED, 0) == 1);
        String key = common.getString(BULK_GCM_KEY_STRING, "");
        JSONObject device = (JSONObject) devices.get(common.getString(ANDROID_DEVICE_ID_STRING, null));
        assertEquals(key, device.getString(GCM_REGISTRATION_KEY_STRING));
        assertEquals(MY_CURRENT_LOCATION, new JSONObject(device.getString(CURRENT_LOCATION_STRING)).getString(CITY_STRING));

        String userId = signIn("101", "Asha", "asha@example.com", null);
        Map<?, ?> keys = stored("gcmKeys");
        await(() -> key.equals(keys.get(userId)));
        assertEquals(key, app.getSharedPreferences(NavMainActivity.class.getSimpleName(), 0).getString(REG_ID_STRING, ""));
    }

    /**
     * One booking of one seat, from stop 0 to stop 1, is made through the server so that each ride
     * push has something to show. The offerer push opens ManageRideActivity, which lists the
     * booker and the destination. The booker push opens the booked-rides list marked as coming
     * from a notification, and the server must record both notificationId values as read, each as
     * userId/notificationId. The rateUser push opens AddReviewActivity for the booker and the
     * booking it names.
     */
    @Test
    public void ridePushesOpenTheRideOrReviewAndAreMarkedRead() throws Exception {
        String me = signIn("101", "Asha", "asha@example.com", null);
        String booker = newUser("202", "Bala");
        JSONObject ride = offerRide(me);
        String rideId = ride.getString("id");
        call("ride/add-booking", new JSONObject().put("rideId", rideId).put("userId", booker)
                .put("seatsBooked", 1).put("fromCount", 0).put("toCount", 1));
        // Takes the first key of the server's bookings map as the booking made above; this holds
        // only while no other entry comes first in that map.
        String bookingId = stored("bookings").keySet().iterator().next().toString();

        push("offerer", new JSONObject().put("rideBO", ride).put("notificationId", "7"));
        // The title is whatever push() put in the "title" extra, "Title " followed by the type.
        assertEquals("Title offerer", shown(OFFER_NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));
        ManageRideActivity manage = tap(OFFER_NOTIFICATION_ID);
        await(() -> shownText(manage.getWindow().getDecorView()).contains("Bala"));
        assertTrue(shownText(manage.getWindow().getDecorView()).contains("Mysore"));

        push("booker", new JSONObject().put("notificationId", "8"));
        NavRidesBookedActivity booked = tap(BOOKER_NOTIFICATION_ID);
        assertEquals(NOTIFICATION_STRING, booked.getIntent().getStringExtra(SOURCE_STRING));
        Collection<?> read = ReflectionHelpers.getStaticField(Class.forName("stubserver.Store"), "readNotifications");
        await(() -> read.containsAll(Arrays.asList(me + "/7", me + "/8")));

        push("rateUser", new JSONObject().put("revieweeName", "Bala").put("byUserId", me).put("forUserId", booker)
                .put("rideId", rideId).put("fromLocation", "Bangalore").put("toLocation", "Mysore")
                .put("journeyDate", ride.getString("journeyDate")).put("bookingId", bookingId).put("reviewer", "offerer"));
        AddReviewActivity review = tap(DEFAULT_NOTIFICATION_ID);
        assertEquals("Review Bala", review.getSupportActionBar().getTitle());
        assertEquals(booker, review.getIntent().getStringExtra(FOR_USER_ID_STRING));
        assertEquals(bookingId, review.getIntent().getStringExtra(BOOKING_ID_STRING));
    }

    /**
     * The thread comes from the server and is passed as the push details. The push must store the
     * message in the local chat database and post a notification whose tap opens ChatActivity on
     * that thread, with the sender's name. Once that chat is open, a second push is stored but
     * posts nothing.
     */
    @Test
    public void messagePushKeepsTheMessageAndOpensItsThread() throws Exception {
        String me = signIn("101", "Asha", "asha@example.com", null);
        call("message/add-thread", new JSONObject().put("senderId", newUser("202", "Bala")).put("receiverId", me)
                .put("rideId", offerRide(me).getString("id")).put("message", "Is the seat free?"));
        // Index 0 is taken as the thread just added.
        JSONObject thread = new JSONArray(call("message/get-threads/" + me, null)).getJSONObject(0);

        // No chat screen is in front (an earlier test's may be, in this process).
        ChatActivity.setIsChatActivityOpen(false);
        push("message", thread);
        assertEquals("Is the seat free?", lastKept(thread.getLong("id")));
        ChatActivity chat = tap(MESSAGE_NOTIFICATION_ID);
        assertEquals(thread.getString("id"), chat.getIntent().getStringExtra(THREAD_ID_STRING));
        assertEquals("Bala", chat.getIntent().getStringExtra(USER_NAME_STRING));
        await(() -> shownText(chat.getWindow().getDecorView()).contains("Is the seat free?"));

        // With this very chat open, the next message is kept but not notified.
        notifications.cancelAll();
        // put changes the same JSONObject, so the second push keeps the thread id and only the
        // message text differs.
        push("message", thread.put("message", "Still there?"));
        assertEquals("Still there?", lastKept(thread.getLong("id")));
        // cancelAll removed the earlier notification, so a null here shows that this push posted
        // none.
        assertNull(shown(MESSAGE_NOTIFICATION_ID));
    }

    /**
     * addCircles and myCircles share CIRCLE_NOTIFICATION_ID. With showImage "1" and an imageURL,
     * the myCircles notification gains a picture, which appears only after a wait. someNews goes
     * to DEFAULT_NOTIFICATION_ID and opens the home screen with the notification source.
     * rateUsOnGooglePlay saves a view intent rather than one of the app's activities, so its saved
     * intent is read instead of tapped.
     */
    @Test
    public void circleAndOtherPushesOpenTheirScreens() throws Exception {
        signIn("101", "Asha", "asha@example.com", null);
        push("addCircles", new JSONObject());
        assertTrue(tap(CIRCLE_NOTIFICATION_ID) instanceof AddCircleActivity);
        push("myCircles", new JSONObject(), "showImage", "1", "imageURL", picture());
        await(() -> shown(CIRCLE_NOTIFICATION_ID).extras.containsKey(Notification.EXTRA_PICTURE));
        assertTrue(tap(CIRCLE_NOTIFICATION_ID) instanceof NavRydoCirclesActivity);
        push("someNews", new JSONObject());
        // Other news takes the default slot and leaves the circle notification shown.
        assertTrue(shown(CIRCLE_NOTIFICATION_ID).extras.containsKey(Notification.EXTRA_PICTURE));
        Activity main = tap(DEFAULT_NOTIFICATION_ID);
        assertTrue(main instanceof NavMainActivity);
        assertEquals(NOTIFICATION_STRING, main.getIntent().getStringExtra(SOURCE_STRING));

        push("rateUsOnGooglePlay", new JSONObject());
        Intent store = shadowOf(shown(DEFAULT_NOTIFICATION_ID).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // This device has no store app, so the notification opens the store's web page.
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
    }

    /**
     * user_updated takes effect only when its user id is the signed-in one and it carries
     * USER_BO_STRING. Both the id "999" and a missing user object leave PHONE_VERIFIED_STRING at
     * 0, while the third push stores the object as sent and takes the flag 1 from it. userLogout
     * empties the user and home-screen preferences, kills the process in the shadow, and leaves no
     * notification.
     */
    @Test
    public void userPushesUpdateOrSignOutTheStoredUser() throws Exception {
        String me = signIn("101", "Asha", "asha@example.com", null);
        SharedPreferences user = app.getSharedPreferences(USER_DETAILS_STRING, 0);
        String verified = new JSONObject(user.getString(USER_BO_STRING, null)).put(PHONE_VERIFIED_STRING, 1).toString();
        push("user_updated", new JSONObject().put(USER_ID_STRING, "999").put(USER_BO_STRING, verified));
        assertEquals(0, user.getInt(PHONE_VERIFIED_STRING, 0));
        push("user_updated", new JSONObject().put(USER_ID_STRING, me));
        assertEquals(0, user.getInt(PHONE_VERIFIED_STRING, 0));
        push("user_updated", new JSONObject().put(USER_ID_STRING, me).put(USER_BO_STRING, verified));
        assertEquals(1, user.getInt(PHONE_VERIFIED_STRING, 0));
        assertEquals(verified, user.getString(USER_BO_STRING, null));

        push("userLogout", new JSONObject());
        assertTrue(user.getAll().isEmpty());
        assertTrue(app.getSharedPreferences(NavMainActivity.class.getSimpleName(), 0).getAll().isEmpty());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * No sign-in is needed here. The dialog push posts no notification; after a wait it has set
     * DIALOG_STATUS to 1 in the dialog preferences. The next home screen shows the dialog with its
     * image, whose bitmap MyApplicationUtil keeps. After close, a further home screen opens no new
     * dialog, so the latest dialog is still the closed one.
     */
    @Test
    public void dialogPushShowsItsImageOnceOnTheHomeScreen() throws Exception {
        push("dialog", new JSONObject(), "imageURL", picture());
        SharedPreferences dialog = app.getSharedPreferences(PREFERENCE_DIALOG, 0);
        await(() -> dialog.getInt(DIALOG_STATUS, 0) == 1);
        assertEquals(0, shadowOf(notifications).size());

        Robolectric.buildActivity(NavMainActivity.class).setup();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing() && shown.findViewById(R.id.dialog_image) != null);
        assertNotNull(MyApplicationUtil.getDialogBitmap());
        shown.findViewById(R.id.close).performClick();
        assertFalse(shown.isShowing());
        Robolectric.buildActivity(NavMainActivity.class).setup();
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }

    /** Delivers a push as GCM would, to the app's receiver, then runs the service the receiver starts. */
    void push(String type, JSONObject details, String... extras) throws Exception {
        // The action, the package as category and the from extra are shared by every push; the
        // title and body are built from type so tests can match them.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", "sender").putExtra("type", type).putExtra("title", "Title " + type)
                .putExtra("notification", "About " + type).putExtra("notificationDetails", details.toString());
        // extras are read as key, value pairs; an odd count makes extras[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            gcm.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(gcm);
        await(() -> true);
        // The shadow application only records the receiver's service start and does not run it, so
        // the recorded intent is taken here and handed to the service below.
        Intent started = shadowOf(app).getNextStartedService();
        // The service sleeps 3 x 5 s before it notifies, here on this thread; a helper cuts each sleep short.
        final Thread service = Thread.currentThread();
        // Every 10 ms the watcher reads the service thread's stack and skips the top frames whose
        // class is Thread. If at least one such frame was skipped and the next frame is
        // onHandleIntent, the service is inside a Thread call such as sleep made directly from
        // onHandleIntent, and the interrupt ends that call. For example, frames Thread.sleep,
        // Thread.sleep, onHandleIntent give i = 2 and an interrupt, while a stack that starts at
        // onHandleIntent gives i = 0 and is left alone.
        Thread waker = new Thread(() -> {
            try {
                while (true) {
                    StackTraceElement[] stack = service.getStackTrace();
                    int i = 0;
                    while (i < stack.length && stack[i].getClassName().equals(Thread.class.getName())) {
                        i++;
                    }
                    if (i > 0 && i < stack.length && stack[i].getMethodName().equals("onHandleIntent")) {
                        service.interrupt();
                    }
                    // The watcher leaves only through this sleep. The interrupt sent once the
                    // service is done throws here, or at the next sleep if it lands during
                    // getStackTrace.
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                // the service is done
            }
        });
        waker.start();
        // create, one start command with flags 0 and start id 1, and destroy run in turn on this
        // thread, which is the thread the watcher inspects.
        Robolectric.buildIntentService(GcmNotificationIntentService.class, started).create().startCommand(0, 1).destroy();
        // Stopping and joining the watcher first means it can no longer interrupt anything the
        // test does next.
        waker.interrupt();
        waker.join();
        // Clears any interrupt the watcher sent after the service's last sleep, which would
        // otherwise stay set on the test thread.
        Thread.interrupted();
        await(() -> true);
    }

    /**
     * Returns null when no notification with that id is posted, which the message test relies on.
     */
    Notification shown(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    /** Taps the notification: starts the activity its PendingIntent holds. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T tap(int id) throws Exception {
        // The activity class comes from the component of the intent the PendingIntent saved, and
        // that intent is passed on so the activity gets the push's extras. The cast is unchecked,
        // so a wrong T fails at the caller. If there is no notification under id, shown returns
        // null and this line throws NullPointerException.
        Intent intent = shadowOf(shown(id).contentIntent).getSavedIntent();
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    String lastKept(long threadId) {
        // Opens the app's local database, reads the thread's stored messages and closes it again.
        // Returns the text of the last one in the list; a thread with no messages throws
        // IndexOutOfBoundsException.
        DataSourceHelper dao = new DataSourceHelper(app);
        dao.open();
        List<ChatMessage> messages = dao.getMessages(threadId);
        dao.close();
        return messages.get(messages.size() - 1).getMessage();
    }

    /** A small picture, as a URL the app can open. */
    static String picture() throws Exception {
        // A 4 by 4 RGB PNG is written to a temporary file that is removed when the JVM exits; its
        // file: URI is what push() passes as imageURL.
        File file = File.createTempFile("push", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.toURI().toString();
    }

    static String newUser(String fbId, String firstName) throws Exception {
        return new JSONObject(call("user/add-user-new", new JSONObject().put("fbId", fbId).put("firstName", firstName))).getString("id");
    }

    /** Offers a ride for tomorrow, Bangalore to Mysore, as the user's device would; answers it as the server shows it. */
    static JSONObject offerRide(String userId) throws Exception {
        // Tomorrow is now plus 86400000 ms, one day, formatted in Locale.US so the month name does
        // not depend on the host locale. Each stop's location is latitude|longitude. The offer
        // answers only with a rideId, so the ride is fetched again to return the full object that
        // the ride pushes carry.
        String tomorrow = new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(System.currentTimeMillis() + 86400000L));
        JSONArray route = new JSONArray()
                .put(new JSONObject().put("location", "12.9716|77.5946").put("city", "Bangalore").put("address", "MG Road"))
                .put(new JSONObject().put("location", "12.2958|76.6394").put("city", "Mysore").put("address", "Palace Road"));
        String rideId = new JSONObject(call("ride/offer-ride", new JSONObject().put("userId", userId).put("routeData", route.toString())
                .put("seatsAvailable", "3").put("journeyDate", tomorrow).put("journeyTime", "09:00:00"))).getString("rideId");
        return new JSONObject(call("ride/get-ride/" + rideId, null));
    }

    /** What the stand-in server keeps under this name. */
    static Map<?, ?> stored(String name) throws Exception {
        return ReflectionHelpers.getStaticField(Class.forName("stubserver.Store"), name);
    }

}
