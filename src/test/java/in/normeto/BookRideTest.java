/*
 * Tests booking rides end to end. Each test first puts rides and other users on StandInServer
 * through call, as other devices would. It then signs in and drives the ride details, the booking
 * dialogs and the rides-booked list, checking both what the screens show and the server's seat
 * count. bookSeats, confirm and dialogText all act on the latest dialog, so their order matters: a
 * dialog must be the most recent one when it is read or confirmed. seatsLeft reads the counts back
 * to prove that the server saw each booking and cancellation.
 */
package in.normeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.normeto.activity.BookingSubmittedActivity;
import in.normeto.activity.ChatActivity;
import in.normeto.activity.CognalysMobileVerificationActivity;
import in.normeto.activity.FBActivity;
import in.normeto.activity.NavMainActivity;
import in.normeto.activity.NavRidesBookedActivity;
import in.normeto.activity.RideDetailsActivity;
import in.normeto.activity.SearchRideActivity;
import stubserver.StandInServer;

/** Booking seats from a ride's details, sharing it, contacting its offerer, and the rides booked. */
public class BookRideTest extends AppTestBase {

    /**
     * Base URL of the app's web service; the share test expects the shared text to hold a rides
     * link under it.
     */
    static String server() {
        return RuntimeEnvironment.getApplication().getString(R.string.main_webservice);
    }

    static String newUser(String fbId) throws Exception {
        // Registers a user without going through the app and returns the id from the JSON answer.
        // It is used for offerers and riders other than the signed-in user.
        return new JSONObject(call("user/add-user-new", new JSONObject().put("fbId", fbId).put("firstName", "Ravi"))).getString("id");
    }

    /**
     * The location string is passed through as given, and the address always gets the same city
     * suffix.
     */
    static JSONObject stop(String place, String location, int seconds, int price) throws Exception {
        return new JSONObject().put("address", place + ", Bengaluru").put("city", "Bengaluru").put("location", location)
                .put("duration", seconds).put("price", price);
    }

    /** offererId offers Koramangala - Hebbal tomorrow at 9:30 for 120, as OfferRideTwoActivity posts it. */
    static String offerRide(String offererId, int seats, String automaticAccept) throws Exception {
        // Computed from the current clock, so the ride is always in the future and the lists label
        // it Tomorrow.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Both the last stop's price and the offer's price are 120, matching the 120 per seat the
        // booking sheet lists. For example, 3 seats total 360.
        JSONArray stops = new JSONArray().put(stop("Koramangala", "12.9352|77.6245", 0, 0)).put(stop("Hebbal", "13.0358|77.597", 1800, 120));
        // All values are sent as strings, seats included. automaticAccept "1" is used where a test
        // expects the booking to show APPROVED or to fill the ride at once.
        JSONObject offer = new JSONObject().put("sourceCity", "Koramangala").put("sourceLocation", "12.9352|77.6245")
                .put("destinationCity", "Hebbal").put("destinationLocation", "13.0358|77.597").put("routeData", stops.toString())
                .put("journeyTime", "9:30").put("journeyDate", new SimpleDateFormat("EEE, MMM d, yyyy").format(tomorrow.getTime()))
                .put("isReturn", "0").put("flexibility", "15 minutes").put("detour", "5 km").put("seatsAvailable", "" + seats)
                .put("luggage", "Medium").put("price", "120").put("automaticAccept", automaticAccept).put("userId", offererId)
                .put("carId", "1").put("comments", "");
        return new JSONObject(call("ride/offer-ride", offer)).getString("rideId");
    }

    /** The request RideDetailsActivity sends for the whole route. */
    static String book(String rideId, String userId, int seats) throws Exception {
        // fromCount 0 and toCount 1 span from the first stop to the second, the whole two-stop
        // route.
        return call("ride/add-booking", new JSONObject().put("rideId", rideId).put("userId", userId)
                .put("seatsBooked", Integer.toString(seats)).put("fromCount", "0").put("toCount", "1"));
    }

    static int seatsLeft(String rideId) throws Exception {
        // Reads seatsAvailable straight from the server, so assertions check that a booking took
        // effect there, not only on screen.
        return new JSONObject(call("ride/get-ride/" + rideId, null)).getInt("seatsAvailable");
    }

    /** The ride's details opened by its id, as a chat or a notification opens them. */
    static ActivityController<RideDetailsActivity> openRide(String rideId, String source) {
        // sourceActivity tells the details screen how it was opened; these tests pass ChatActivity
        // or OfferConfirmationActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RideDetailsActivity.class)
                .putExtra("sourceActivity", source).putExtra("rideId", rideId).putExtra("fromCount", "0").putExtra("toCount", "1");
        ActivityController<RideDetailsActivity> details = Robolectric.buildActivity(RideDetailsActivity.class, intent).setup();
        // The details load by rideId, so this waits until the loading view is gone before anything
        // is read or clicked.
        await(() -> details.get().findViewById(R.id.loadView).getVisibility() == View.GONE);
        return details;
    }

    static RideDetailsActivity fromSearch() {
        // The route is given both in the locations preferences and in the intent extras, and both
        // match offerRide's route, so the search finds exactly one row.
        RuntimeEnvironment.getApplication().getSharedPreferences("locations", 0).edit()
                .putString("fromLocation", "12.9352|77.6245").putString("toLocation", "13.0358|77.597").commit();
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchRideActivity.class)
                .putExtra("fromLoc", "Koramangala").putExtra("toLoc", "Hebbal").putExtra("journeyDate", "").putExtra("displayDate", "");
        SearchRideActivity results = Robolectric.buildActivity(SearchRideActivity.class, search).setup().get();
        ListView list = results.findViewById(R.id.placesView);
        // Requires exactly one row; the server reset before each test leaves only this test's
        // ride.
        await(() -> list.getAdapter() != null && list.getCount() == 1);
        clickRow(list, 0);
        return next(results);
    }

    static void clickRow(AdapterView<?> list, int position) {
        // performItemClick with a null view and the row's id fires the item click listener as a
        // tap would.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    static String dialogText() {
        // Reads the latest dialog's whole window, so its title, message and buttons all count.
        return shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static void confirm() {
        // The confirm button id comes from the SweetAlert library's resources, which the app's
        // question dialogs use.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    /** BOOK, then the seat sheet's item at position, then yes; returns the sheet's and the question's texts. */
    static String bookSeats(RideDetailsActivity details, int position) {
        details.findViewById(R.id.bookButtonLayout).performClick();
        // The seat sheet is a bottomsheet library dialog. Its grid is read before the click,
        // because the click brings up the question, which then becomes the latest dialog.
        AdapterView<?> seats = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        String shown = shownText(seats);
        clickRow(seats, position);
        // Example: position 1 is the second row, 2 seats, so the combined text ends with the
        // question "Request 2 seats ...".
        shown += dialogText();
        confirm();
        return shown;
    }

    static <T extends Activity> T awaitNext(Activity from) {
        // peekNextStartedActivity leaves the intent in place, so next can still take it. The wait
        // covers starts that happen only after a server reply.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** CANCEL in the toolbar, yes, and the rides booked it leads to. */
    static NavRidesBookedActivity cancel(RideDetailsActivity mine) {
        // CANCEL first asks for confirmation. After the yes, the server's reply leads to a new
        // rides-booked screen.
        mine.findViewById(R.id.toolbar_cancelRide).performClick();
        confirm();
        return awaitNext(mine);
    }

    static void assertStarted(Class<?> type, Activity from) {
        // Consumes the next started intent and compares class names.
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    static ListView bookedRows(NavRidesBookedActivity booked) {
        // The list is read only once the loading view is gone, whether the load succeeded or
        // failed.
        await(() -> booked.findViewById(R.id.loadView).getVisibility() == View.GONE);
        return booked.findViewById(R.id.ridesBookedList);
    }

    @Test
    public void bookFromSearchSeeItActiveOpenAndCancelIt() throws Exception {
        // automaticAccept "0", so the booking stays pending approval.
        String rideId = offerRide(newUser("offerer"), 3, "0");
        signIn("booker", "Asha", "asha@example.com", "9876543210");
        RideDetailsActivity details = fromSearch();
        // The sheet lists 1 to 3 seats because the ride offers 3. Position 1 asks for 2 seats.
        String asked = bookSeats(details, 1);
        assertTrue(asked, asked.startsWith("1 seat, Total price ₹120\n2 seats, Total price ₹240\n3 seats, Total price ₹360\n")
                && asked.contains("Request 2 seats in the ride from Koramangala to Hebbal?"));
        BookingSubmittedActivity submitted = awaitNext(details);
        // 3 offered minus 2 requested leaves 1, so a pending request already holds its seats on
        // the server.
        assertEquals(1, seatsLeft(rideId));
        submitted.findViewById(R.id.okBooking).performClick();
        NavMainActivity home = next(submitted);

        // Row 2 of the navigation drawer opens the rides-booked screen.
        clickRow(home.findViewById(R.id.navList), 2);
        NavRidesBookedActivity booked = next(home);
        ListView rows = bookedRows(booked);
        String row = shownText(rows);
        assertTrue(row, row.contains("PENDING APPROVAL") && row.contains("Tomorrow - ") && row.contains(" seats requested"));
        clickRow(rows, 0);
        NavRidesBookedActivity after = cancel(next(booked));
        assertEquals("Booking cancelled.", ShadowToast.getTextOfLatestToast());
        // Cancelling gives both seats back: 1 + 2 = 3.
        assertEquals(3, seatsLeft(rideId));
        bookedRows(after);
        // With the only booking cancelled, the active list is empty and the empty message shows in
        // the content frame.
        assertTrue(shownText(after.findViewById(R.id.content_frame)).contains("You don't have any active bookings..."));
    }

    @Test
    public void bookingAsksSignInThenVerificationAndBooksAfterThem() throws Exception {
        String rideId = offerRide(newUser("offerer"), 3, "0");
        // Opened as if from a chat with nobody signed in, so BOOK sends the user to sign in.
        ActivityController<RideDetailsActivity> shown = openRide(rideId, "ChatActivity");
        RideDetailsActivity details = shown.get();
        details.findViewById(R.id.bookButtonLayout).performClick();
        assertStarted(FBActivity.class, details);

        // The pause and resume mimic leaving the details screen for sign-in and coming back.
        // Without a phone, the next BOOK stops at mobile verification.
        shown.pause();
        signIn("booker", "Asha", "asha@example.com", null);
        shown.resume();
        details.findViewById(R.id.bookButtonLayout).performClick();
        assertStarted(CognalysMobileVerificationActivity.class, details);

        // Signing in again with a phone verifies the number, after which the same details screen
        // books.
        signIn("booker", "Asha", "asha@example.com", "9876543210");
        bookSeats(details, 0);
        awaitNext(details);
        // Position 0 is 1 seat: 3 - 1 = 2.
        assertEquals(2, seatsLeft(rideId));
    }

    @Test
    public void ownRideAndFullRideCannotBeBooked() throws Exception {
        String me = signIn("offerer", "Ravi", "ravi@example.com", "9876543210");
        // A ride offered by the signed-in user, opened as from the offer confirmation. BOOK only
        // shows a dialog refusing it.
        RideDetailsActivity own = openRide(offerRide(me, 3, "0"), "OfferConfirmationActivity").get();
        own.findViewById(R.id.bookButtonLayout).performClick();
        assertTrue(dialogText().contains("you cannot book your own ride!"));

        // One seat with automatic accept, so one booked seat leaves none. The details then show
        // RIDE FULL and hide BOOK.
        String full = offerRide(newUser("other"), 1, "1");
        book(full, newUser("rider"), 1);
        RideDetailsActivity details = openRide(full, "ChatActivity").get();
        assertTrue(shownText(details.findViewById(R.id.seatsAvailable)).contains("RIDE FULL"));
        assertFalse(details.findViewById(R.id.bookButtonLayout).isShown());
    }

    @Test
    public void seatsTakenMeanwhileAreRefused() throws Exception {
        String rideId = offerRide(newUser("offerer"), 3, "0");
        signIn("booker", "Asha", "asha@example.com", "9876543210");
        RideDetailsActivity details = fromSearch();
        // Another rider takes 2 of the 3 seats after the screen has loaded. The screen still
        // offers 3, and asking for 2 is refused.
        book(rideId, newUser("rider"), 2);
        bookSeats(details, 1);
        await(() -> dialogText().contains("Error while submitting booking request."));
        // Only the other rider's booking counts: 3 - 2 = 1.
        assertEquals(1, seatsLeft(rideId));
    }

    @Test
    public void shareAndContactTheOfferer() throws Exception {
        String offerer = newUser("offerer");
        String rideId = offerRide(offerer, 3, "0");
        signIn("booker", "Asha", "asha@example.com", "9876543210");
        RideDetailsActivity details = fromSearch();
        details.findViewById(R.id.toolbar_shareRide).performClick();
        // Sharing starts a chooser. The share intent itself is the chooser's EXTRA_INTENT, and its
        // text holds the route and a rides link ending in the ride id.
        Intent chooser = shadowOf(details).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("from Koramangala to Hebbal") && text.contains(server() + "rides/" + rideId));

        details.findViewById(R.id.toolbar_contactUser).performClick();
        ChatActivity chat = next(details);
        // Contact opens a chat addressed to the offerer about this ride.
        assertEquals(offerer, chat.getIntent().getStringExtra("receiverId"));
        assertEquals(rideId, chat.getIntent().getStringExtra("rideId"));
    }

    @Test
    public void acceptedBookingCancelsAfterApprovalAndStaysUnderAll() throws Exception {
        // automaticAccept "1" plus a booking made directly on the server, so the list shows it
        // APPROVED on its first load.
        String rideId = offerRide(newUser("offerer"), 3, "1");
        String me = signIn("booker", "Asha", "asha@example.com", "9876543210");
        book(rideId, me, 2);
        NavRidesBookedActivity booked = Robolectric.buildActivity(NavRidesBookedActivity.class).setup().get();
        ListView rows = bookedRows(booked);
        assertTrue(shownText(rows).contains("APPROVED"));
        clickRow(rows, 0);
        NavRidesBookedActivity after = cancel(next(booked));
        assertEquals(3, seatsLeft(rideId));
        ListView rowsAfter = bookedRows(after);
        // The cancelled booking shows in the list only under the all-rides filter, which
        // re-filters the same list.
        after.findViewById(R.id.allRides).performClick();
        assertTrue(shownText(rowsAfter).contains("CANCELLED"));
        clickRow(rowsAfter, 0);
        // The details of a cancelled booking hide the toolbar cancel button.
        assertFalse(next(after).findViewById(R.id.toolbar_cancelRide).isShown());
    }

    @Test
    public void emptyListLeadsToSearchAndAnErrorOffersReload() throws Exception {
        signIn("booker", "Asha", "asha@example.com", "9876543210");
        NavRidesBookedActivity booked = Robolectric.buildActivity(NavRidesBookedActivity.class).setup().get();
        bookedRows(booked);
        booked.findViewById(R.id.search_ride).performClick();
        // With no bookings, the search button starts a screen flagged isSearchRide.
        assertTrue(shadowOf(booked).getNextStartedActivity().getBooleanExtra("isSearchRide", false));

        // With the server stopped the load fails and reload shows. After StandInServer.start,
        // reload finds no bookings and shows search.
        stopServer();
        NavRidesBookedActivity failed = Robolectric.buildActivity(NavRidesBookedActivity.class).setup().get();
        bookedRows(failed);
        assertTrue(failed.findViewById(R.id.reload_rides).isShown());
        StandInServer.start();
        failed.findViewById(R.id.reload_rides).performClick();
        bookedRows(failed);
        assertTrue(failed.findViewById(R.id.search_ride).isShown());
    }
}
