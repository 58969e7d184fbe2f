/*
 * Tests the reviews screen: the reviews a user has received, the co-travellers left to review, and
 * AddReviewActivity. Rides and bookings are made through call() in the shape the app's own screens
 * post them; days 0 with time "0:00" gives a ride that started today. openReviews() reaches
 * NavReviewsActivity through the home drawer and waits for loading, and giveReview() switches to
 * the pending list and waits for its answer. signInAs() lets one test act as offerer and booker in
 * turn, since the preferences hold a single signed-in user.
 */
package in.normeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.normeto.activity.AddReviewActivity;
import in.normeto.activity.NavMainActivity;
import in.normeto.activity.NavReviewsActivity;

/** My reviews, the reviews to give, and adding a review. */
public class ReviewsTest extends AppTestBase {

    /** Koramangala - Hebbal offered as OfferRideTwoActivity posts it, days from today, at time. */
    static String offerRide(String offererId, int days, String time) throws Exception {
        // The date is today moved by days, formatted in the default locale. With days 0 and time
        // "0:00" the journey begins at midnight today, which has already passed, while days 1 puts
        // it tomorrow. Counts and prices are strings, and the first stop has duration 0 and price
        // 0.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        JSONArray stops = new JSONArray()
                .put(new JSONObject().put("address", "Koramangala, Bengaluru").put("city", "Bengaluru")
                        .put("location", "12.9352|77.6245").put("duration", 0).put("price", 0))
                .put(new JSONObject().put("address", "Hebbal, Bengaluru").put("city", "Bengaluru")
                        .put("location", "13.0358|77.597").put("duration", 1800).put("price", 120));
        JSONObject offer = new JSONObject().put("routeData", stops.toString()).put("journeyTime", time)
                .put("journeyDate", new SimpleDateFormat("EEE, MMM d, yyyy").format(day.getTime()))
                .put("isReturn", "0").put("seatsAvailable", "3").put("price", "120")
                .put("automaticAccept", "0").put("userId", offererId).put("carId", "1").put("comments", "");
        return new JSONObject(call("ride/offer-ride", offer)).getString("rideId");
    }

    /** Books the whole route as RideDetailsActivity sends it and, if asked, accepts it as ManageRideActivity does. */
    static String book(String rideId, String bookerId, boolean accept) throws Exception {
        call("ride/add-booking", new JSONObject().put("rideId", rideId).put("userId", bookerId)
                .put("seatsBooked", "1").put("fromCount", "0").put("toCount", "1"));
        // The last booking the ride lists is taken as the one just added.
        JSONArray bookings = new JSONArray(call("ride/bookings/ri/" + rideId, null));
        String bookingId = bookings.getJSONObject(bookings.length() - 1).getString("id");
        // Accepting is optional because unaccepted bookings stay off the pending-review list, as
        // the second test shows.
        if (accept) {
            call("ride/manage-booking/cbr/" + bookingId, null);
        }
        return bookingId;
    }

    /** Reviews from the drawer of the home screen, once the user's reviews have loaded. */
    static NavReviewsActivity openReviews() {
        return openReviews(Robolectric.buildActivity(NavMainActivity.class).setup().get());
    }

    /**
     * Drawer row 5 of navList opens NavReviewsActivity; the view argument is null, so the listener
     * gets only position and id 5. The wait for loadView to be hidden also ends after a failed
     * load, as the last test shows.
     */
    static NavReviewsActivity openReviews(NavMainActivity home) {
        ((ListView) home.findViewById(R.id.navList)).performItemClick(null, 5, 5);
        NavReviewsActivity reviews = next(home);
        await(() -> reviews.findViewById(R.id.loadView).getVisibility() == View.GONE);
        return reviews;
    }

    static String giveReview(NavReviewsActivity reviews) {
        ListView list = reviews.findViewById(R.id.userReviewList);
        // The current adapter is kept so the wait can tell when a new pending list has been set.
        // Toasts are reset so that only a toast from this click ends the wait, either a toast when
        // there is nothing to review or a new adapter. The content frame's text is returned for
        // the assertions.
        Object received = list.getAdapter();
        ShadowToast.reset();
        reviews.findViewById(R.id.toolbarGiveReview).performClick();
        await(() -> ShadowToast.shownToastCount() > 0 || list.getAdapter() != received);
        return shownText(reviews.findViewById(R.id.content_frame));
    }

    /** Signs in as another user; signIn waits for a stored user id, so the last one's goes first. */
    static String signInAs(String fbId, String firstName) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("userDetails", 0).edit().clear().commit();
        String userId = signIn(fbId, firstName, fbId + "@example.com", null);
        // Without a phone, sign-in went on to mobile verification: leave it unstarted.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return userId;
    }

    /**
     * The booker, signed in last, sees no received reviews and the offerer's ride as pending,
     * dated "Today". The row opens AddReviewActivity with the offerer as forUserId and the part of
     * the address before the comma as fromLocation. Four stars and a recommendation make the
     * offerer's rating 4.0 and recommend "1", after which the booker has nothing left to review.
     * Signed in as the offerer, the received review shows the booker's name, a time, the route,
     * the day and the quoted comment, and the offerer can still review the booker.
     */
    @Test
    public void bothSeeThePastRideOneReviewsAndTheOtherReceivesIt() throws Exception {
        String offerer = signInAs("offerer", "Ravi");
        String booker = signInAs("booker", "Asha");
        String rideId = offerRide(offerer, 0, "0:00");
        String bookingId = book(rideId, booker, true);

        NavReviewsActivity mine = openReviews();
        assertEquals("You haven't received any reviews yet.\n", shownText(mine.findViewById(R.id.tvNoReview)));
        String pending = giveReview(mine);
        assertTrue(pending, pending.contains("Ravi\nToday\nKoramangala, Bengaluru\nHebbal, Bengaluru\nREVIEW"));
        ListView rows = mine.findViewById(R.id.userReviewList);
        rows.performItemClick(null, 0, 0);
        AddReviewActivity add = next(mine);
        Intent extras = add.getIntent();
        assertEquals(offerer, extras.getStringExtra("forUserId"));
        assertEquals(bookingId, extras.getStringExtra("bookingId"));
        assertEquals("booker", extras.getStringExtra("reviewer"));
        assertEquals("Koramangala", extras.getStringExtra("fromLocation"));
        assertEquals("Review Ravi", add.getSupportActionBar().getTitle());

        ((RatingBar) add.findViewById(R.id.userRatingStar)).setRating(4);
        add.findViewById(R.id.recommendCheckBox).performClick();
        ((EditText) add.findViewById(R.id.comments)).setText("Punctual and friendly");
        add.findViewById(R.id.submitReview).performClick();
        await(() -> add.isFinishing());
        assertEquals("Review submitted successfully", ShadowToast.getTextOfLatestToast());
        // This is the only review of the offerer, at 4 stars, so the public rating is exactly 4.0.
        assertEquals(4.0, new JSONObject(call("user/get-public-profile/" + offerer, null)).getDouble("rating"), 0);
        assertEquals("1", new JSONArray(call("user/get-reviews/" + offerer, null)).getJSONObject(0).getString("recommend"));

        // After a successful submit, AddReviewActivity starts the home screen, which next()
        // returns, and the reviews are opened again from there.
        String none = giveReview(openReviews((NavMainActivity) next(add)));
        assertTrue(none, none.contains("You don't have any co-traveller to review yet."));
        assertEquals("You don't have any reviews to give yet.", ShadowToast.getTextOfLatestToast());

        signInAs("offerer", "Ravi");
        NavReviewsActivity his = openReviews();
        String received = shownText(his.findViewById(R.id.userReviewList));
        // The "dd MMM" day in the default locale, which the received row shows in brackets after
        // the route.
        String day = new SimpleDateFormat("dd MMM").format(new Date());
        assertTrue(received, received.matches("Asha\\n\\d\\d:\\d\\d [AP]M\\nKoramangala >> Hebbal \\(" + day + "\\)\\n\"Punctual and friendly\"\\n"));
        ListView hisRows = his.findViewById(R.id.userReviewList);
        // The row view is built directly from the adapter, so its rating bar and picture can be
        // reached without laying out the list.
        View row = hisRows.getAdapter().getView(0, null, hisRows);
        assertEquals(4, ((RatingBar) row.findViewById(R.id.userRatingStar)).getRating(), 0);
        row.findViewById(R.id.userImage).performClick();
        // Tapping the reviewer's picture starts a screen that carries the booker's id as userId.
        assertEquals(booker, shadowOf(his).getNextStartedActivity().getStringExtra("userId"));
        assertTrue(giveReview(his).contains("Asha\nToday"));
        ((ListView) his.findViewById(R.id.userReviewList)).performItemClick(null, 0, 0);
        Intent toBooker = shadowOf(his).getNextStartedActivity();
        assertEquals(booker, toBooker.getStringExtra("forUserId"));
        assertEquals("offerer", toBooker.getStringExtra("reviewer"));
        his.findViewById(R.id.toolbarMyReviews).performClick();
        assertEquals(received, shownText(his.findViewById(R.id.userReviewList)));
    }

    /**
     * Each of three rides keeps its booking off the offerer's pending list: one booking never
     * accepted, one accepted and then passed to manage-booking/cmbpost, and one accepted on a ride
     * tomorrow that has not started. The server answers the literal "empty" for the offerer, and
     * the booker's screen shows the no-co-traveller text and its toast.
     */
    @Test
    public void onlyAcceptedUncancelledBookingsOfStartedRidesAwaitReview() throws Exception {
        String offerer = signInAs("offerer", "Ravi");
        String booker = signInAs("booker", "Asha");
        book(offerRide(offerer, 0, "0:00"), booker, false);
        String cancelled = book(offerRide(offerer, 0, "0:00"), booker, true);
        call("ride/manage-booking/cmbpost/" + cancelled, null);
        book(offerRide(offerer, 1, "0:00"), booker, true);
        assertEquals("empty", call("user/pending-reviews/" + offerer, null));

        String shown = giveReview(openReviews());
        assertTrue(shown, shown.contains("You don't have any co-traveller to review yet."));
        assertEquals("You don't have any reviews to give yet.", ShadowToast.getTextOfLatestToast());
    }

    /** AddReviewActivity as ManageRideActivity (no source) and a rateUser notification open it. */
    static AddReviewActivity addReview(String offerer, String booker, String bookingId, String source, boolean appOpen) {
        // The extras name the reviewee, both user ids, the booking, the two place names and the
        // reviewer role. Without a source the intent carries neither sourceActivity nor isAppOpen,
        // which is how the test stands for the ManageRideActivity path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddReviewActivity.class)
                .putExtra("firstName", "Asha").putExtra("byUserId", offerer).putExtra("forUserId", booker)
                .putExtra("bookingId", bookingId).putExtra("fromLocation", "Koramangala").putExtra("toLocation", "Hebbal")
                .putExtra("reviewer", "offerer");
        if (source != null) {
            intent.putExtra("sourceActivity", source).putExtra("isAppOpen", appOpen);
        }
        return Robolectric.buildActivity(AddReviewActivity.class, intent).setup().get();
    }

    static void submitAndWaitForToast(AddReviewActivity add) {
        // The toast count is reset first, so the wait ends on this submit's toast and not on an
        // earlier one.
        ShadowToast.reset();
        add.findViewById(R.id.submitReview).performClick();
        await(() -> ShadowToast.shownToastCount() > 0);
    }

    /**
     * Signed back in as the offerer, the test reviews the same booking three ways. With no stars
     * the submit fails, the screen finishes with nothing started, and the booker still has no
     * reviews ("[]"). From a notification with isAppOpen false, five stars succeed and the home
     * screen is started. A second review of that booking, one star with isAppOpen true, fails and
     * leaves the screen open, and the booker's rating stays 5.0, so the refused review was not
     * counted.
     */
    @Test
    public void eachSourceReturnsItsWayAndRefusedReviewsSayError() throws Exception {
        String offerer = signInAs("offerer", "Ravi");
        String booker = signInAs("booker", "Asha");
        String bookingId = book(offerRide(offerer, 0, "0:00"), booker, true);
        signInAs("offerer", "Ravi");

        AddReviewActivity noStars = addReview(offerer, booker, bookingId, null, false);
        submitAndWaitForToast(noStars);
        assertEquals("Error occurred submitting the review, please try again !", ShadowToast.getTextOfLatestToast());
        assertTrue(noStars.isFinishing());
        assertNull(shadowOf(noStars).getNextStartedActivity());
        assertEquals("[]", call("user/get-reviews/" + booker, null));

        AddReviewActivity closedApp = addReview(offerer, booker, bookingId, "notification", false);
        ((RatingBar) closedApp.findViewById(R.id.userRatingStar)).setRating(5);
        submitAndWaitForToast(closedApp);
        assertEquals("Review submitted successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(closedApp.isFinishing());
        assertEquals(NavMainActivity.class.getName(), shadowOf(closedApp).getNextStartedActivity().getComponent().getClassName());

        AddReviewActivity again = addReview(offerer, booker, bookingId, "notification", true);
        ((RatingBar) again.findViewById(R.id.userRatingStar)).setRating(1);
        submitAndWaitForToast(again);
        assertEquals("Error occurred submitting the review, please try again !", ShadowToast.getTextOfLatestToast());
        assertTrue(!again.isFinishing() && shadowOf(again).getNextStartedActivity() == null);
        assertEquals(5.0, new JSONObject(call("user/get-public-profile/" + booker, null)).getDouble("rating"), 0);
    }

    /**
     * The reviews are opened while the server is up and the server is then stopped, so only the
     * give-review request fails: its message appears in the content and the open dialog then
     * closes. A fresh open with the server down instead shows a toast with slightly different
     * wording, an empty content frame and both toolbar switches hidden.
     */
    @Test
    public void unreachableServerShowsTheConnectionErrors() throws Exception {
        signInAs("booker", "Asha");
        NavReviewsActivity reviews = openReviews();
        stopServer();
        String shown = giveReview(reviews);
        assertTrue(shown, shown.contains("Error contacting our servers. Please check the internet connection."));
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        NavReviewsActivity failed = openReviews();
        assertEquals("Error contacting our servers. Please check internet connection.", ShadowToast.getTextOfLatestToast());
        assertEquals("", shownText(failed.findViewById(R.id.content_frame)));
        assertTrue(!failed.findViewById(R.id.toolbarGiveReview).isShown() && !failed.findViewById(R.id.toolbarMyReviews).isShown());
    }
}
