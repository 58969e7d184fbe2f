/*
 * Drives the ride-offering screens end to end against the HTTP server at SERVER: the two offer
 * steps, repeating a ride, the offered-rides list, managing bookings and viewing a ride. Static
 * helpers reach each screen by walking from NavMainActivity, answer what a screen starts by hand
 * (place search, date and time pickers, bottom sheets, confirm dialogs) and read what a screen
 * shows as text. post, postOffer and book send requests straight to the server in the app's own
 * forms to set up rides and bookings. Each helper consumes the intents its taps started, and
 * sign-in drains the rest, so helpers must be called in screen order.
 */
package in.normeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import in.normeto.activity.*;
import in.normeto.adapter.GooglePlacesAutocompleteAdapter;
import in.normeto.fragment.DatePickerFragment;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.SweetAlertDialogUtil;

import stubserver.StandInServer;

/**
 * Offering a ride, repeating it, the offered rides and managing one. Buttons of list rows are
 * tapped by calling the handler the row layout names: under Robolectric a row inflated with
 * getBaseContext() has the Application as its context, where a device gives the activity.
 */
public class OfferRideTest extends AppTestBase {
    /**
     * Base URL for the GET and POST helpers; the tests also expect shared ride links to begin with
     * it.
     */
    static final String SERVER = "http://127.0.0.1:8089/";

    /** Answers the EnterLocationActivity that {@code from} started with the first place matching {@code text}. */
    static void pickPlace(Activity from, String text) {
        // The caller must have just started EnterLocationActivity for a result. Robolectric
        // records such an intent both as started-for-result and as started, so both lists are
        // consumed here, and later next and started calls see the intent that follows.
        Intent asked = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).getNextStartedActivity();
        // setup() takes the activity through create, start and resume with the asked intent, so it
        // receives the caller's extras.
        EnterLocationActivity enter = Robolectric.buildActivity(EnterLocationActivity.class, asked).setup().get();
        ((EditText) enter.findViewById(R.id.edEnterLocation)).setText(text);
        ListView list = (ListView) enter.findViewById(R.id.listView1);
        // Waits until typing has installed the autocomplete adapter and it holds a prediction;
        // item 0 is then the first match.
        await(() -> list.getAdapter() instanceof GooglePlacesAutocompleteAdapter && list.getCount() > 0);
        list.performItemClick(null, 0, 0);
        await(enter::isFinishing);
        // Hands the finished screen's result code and data back to the caller, as onActivityResult
        // would receive them.
        shadowOf(from).receiveResult(asked, shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());
    }

    static DialogFragment shown(AppCompatActivity screen, String tag) {
        // Awaiting a condition that is always true only gives queued work a chance to run, so the
        // fragment the tap shows is attached before it is looked up by tag; a null result means no
        // dialog appeared.
        await(() -> true);
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps a date field, picks the day {@code days} from today and, unless {@code hour} is -1, the time. */
    static void pickDate(AppCompatActivity screen, int field, int days, int hour, int minute) {
        click(screen, field);
        // Calendar carries the days across a month end: two days after 30 April is 2 May.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // The date dialog's tag is "datePicker" and the time dialog's tag is "timepicker"; both
        // must match the screen's tags exactly. The time dialog is looked for only after the date
        // is confirmed.
        DatePickerDialog date = (DatePickerDialog) shown(screen, "datePicker").getDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // An hour of -1 skips the time dialog, for cases where the screen rejects the day as soon
        // as it is set.
        if (hour >= 0) {
            TimePickerDialog time = (TimePickerDialog) shown(screen, "timepicker").getDialog();
            time.updateTime(hour, minute);
            time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        }
        await(() -> true);
    }

    static void choose(int itemId) {
        // The bottom sheet is taken to be the latest dialog. An item id that is not in its grid
        // clicks nothing and does not fail.
        AdapterView<?> grid = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((MenuItem) grid.getItemAtPosition(i)).getItemId() == itemId) {
                grid.performItemClick(null, i, itemId);
            }
        }
    }

    static void check(Activity screen, int id) {
        ((CompoundButton) screen.findViewById(id)).setChecked(true);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static void confirm() {
        // Taps the confirm button of the most recent dialog, which must be the confirmation that
        // the last action opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    static String text(Activity screen, int id) {
        return shownText(screen.findViewById(id));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static <T extends Activity> T answered(Activity from) {
        // The next screen may be started only after an asynchronous server answer, so this waits
        // until an intent is queued before handing it to next.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    static String started(Activity from) {
        // Consumes the next started intent. If nothing was started, getNextStartedActivity gives
        // null and this throws a NullPointerException.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    static String post(String path, JSONObject body) {
        // The one-element array lets the anonymous subclass store the body from onPostExecute; a
        // null result cannot be told apart from no answer yet.
        String[] answer = new String[1];
        new AsyncTaskUtil() {
            @Override
            protected void onPostExecute(String result) {
                answer[0] = result;
            }
        }.execute(AsyncTaskUtil.POST_REQUEST, SERVER + path, body.toString());
        await(() -> answer[0] != null);
        return answer[0];
    }

    static JSONObject ride(String id) throws Exception {
        // Reads the ride as the server stored it, to check what a screen actually sent.
        return new JSONObject(AsyncTaskUtil.GET(SERVER + "ride/get-ride/" + id));
    }

    static String day(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Formats with the default locale. Tests take the text before the last comma as the day
        // without its year, and substring(5) drops the three-letter weekday and ", ".
        return new SimpleDateFormat("EEE, MMM d, yyyy").format(day.getTime());
    }

    static JSONObject stop(String address, String location, int price) throws Exception {
        // The location is latitude and longitude in one string separated by '|', and every stop
        // gets the city Bengaluru.
        return new JSONObject().put("address", address).put("city", "Bengaluru").put("location", location).put("price", price);
    }

    /** Koramangala, MG Road, Hebbal offered as OfferRideTwoActivity sends it; answers the ride id. */
    static String postOffer(String userId, String date, String time) throws Exception {
        // The source costs 0 and the two sub-routes cost 19 and 26, which add up to the 45 sent as
        // the ride's price.
        JSONArray stops = new JSONArray().put(stop("Koramangala", "12.9352|77.6245", 0))
                .put(stop("MG Road, Bengaluru", "12.9756|77.6066", 19)).put(stop("Hebbal", "13.0358|77.597", 26));
        // routeData goes as a string holding the JSON array, not as a nested array, and the other
        // fields are strings too; the answer must carry rideId.
        return new JSONObject(post("ride/offer-ride", new JSONObject().put("routeData", stops.toString()).put("journeyDate", date)
                .put("journeyTime", time).put("isReturn", "0").put("flexibility", "+/- 15 mins").put("detour", "15 mins")
                .put("seatsAvailable", "3").put("luggage", "Medium Luggage").put("price", "45").put("automaticAccept", "0")
                .put("userId", userId).put("comments", ""))).getString("rideId");
    }

    /** A booking of stops {@code from} to {@code to} as RideDetailsActivity sends it. */
    static void book(String rideId, String userId, String offererId, int from, int to) throws Exception {
        // fromCount and toCount index the ride's stops, 0 being the source. For example, 1 to 2 is
        // MG Road to Hebbal, which the manage screen prices at 26.
        post("ride/add-booking", new JSONObject().put("rideId", rideId).put("userId", userId).put("offererId", offererId)
                .put("seatsBooked", "1").put("fromCount", "" + from).put("toCount", "" + to).put("ridePrice", "45"));
    }

    static NavMainActivity home() {
        // A fresh main screen has its from and to fields filled through two full place searches,
        // Koramangala and then Hebbal.
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        click(home, R.id.fromLayout);
        pickPlace(home, "Koramangala");
        click(home, R.id.toLayout);
        pickPlace(home, "Hebbal");
        return home;
    }

    static OfferRideOneActivity stepOne() {
        NavMainActivity home = home();
        click(home, R.id.offerRideLayout);
        return next(home);
    }

    static OfferRideTwoActivity stepTwo() {
        OfferRideOneActivity one = stepOne();
        // Two days ahead at 9:30 passes step one's date checks. answered waits for step two to be
        // started instead of expecting it straight away.
        pickDate(one, R.id.dateAndTimeLayout, 2, 9, 30);
        click(one, R.id.fab_activity_action_button);
        return answered(one);
    }

    static GoogleMap map(AppCompatActivity screen) {
        return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.routeMap)).getMap();
    }

    static NavRidesOfferedActivity offeredRides() {
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.navList)).performItemClick(null, 3, 3);
        return loaded(next(home));
    }

    static <T extends Activity> T loaded(T screen) {
        // A screen counts as ready once its loadView is hidden.
        await(() -> screen.findViewById(R.id.loadView).getVisibility() == View.GONE);
        return screen;
    }

    static View row(Activity screen, int list, int index, int id) {
        // getChildAt counts only rows that are laid out, so this waits until the row at index
        // exists.
        await(() -> ((ListView) screen.findViewById(list)).getChildCount() > index);
        return ((ListView) screen.findViewById(list)).getChildAt(index).findViewById(id);
    }

    static String signIn(String fbId) throws Exception {
        // The name is the id after "fb-", for example "fb-Olga" gives "Olga". A mobile number is
        // passed here, whereas a null mobile makes offering go to mobile verification.
        return drain(signIn(fbId, fbId.substring(3), fbId + "@example.com", "9876543210"));
    }

    /** Drops the screens sign-in started and did not run (Robolectric keeps one list for every activity). */
    static String drain(String userId) {
        // The call in the condition pops one intent at a time, so the empty body loops until the
        // list is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return userId;
    }

    /** Logs out through the drawer and signs in again as the user {@code fbId} already has. */
    static String switchTo(String fbId) throws Exception {
        ListView drawer = (ListView) Robolectric.buildActivity(NavMainActivity.class).setup().get().findViewById(R.id.navList2);
        // getCount() - 1 selects the last item of the second drawer list.
        drawer.performItemClick(null, drawer.getCount() - 1, 0);
        return drain(signIn(fbId, fbId.substring(3), fbId + "@example.com", null));
    }

    static ManageRideActivity manage() {
        NavRidesOfferedActivity offered = offeredRides();
        // allRides makes the list include rides that are no longer active, so a cancelled ride can
        // still be reached. Row 0's manage button is passed to onActionClick.
        click(offered, R.id.allRides);
        offered.onActionClick(row(offered, R.id.ridesOfferedList, 0, R.id.manageRideLayout));
        return loaded(next(offered));
    }

    @Test
    public void offerWithAStopoverFromTheHomeScreen() throws Exception {
        signIn("fb-Olga");
        OfferRideOneActivity one = stepOne();
        click(one, R.id.addStopover);
        pickPlace(one, "MG Road");
        // Adding the stop redraws the route; the wait ends once exactly one polyline is on the
        // map.
        await(() -> map(one).getPolylines().size() == 1);
        // Three markers: source, stopover and destination.
        assertEquals(3, map(one).getMarkers().size());
        pickDate(one, R.id.dateAndTimeLayout, 2, 9, 30);
        click(one, R.id.fab_activity_action_button);
        OfferRideTwoActivity two = next(one);
        // Each sub-route row reads name, minus, price, plus; 19 and 26 add up to the 45 checked on
        // the stored ride.
        assertTrue(text(two, R.id.priceView).equals("Koramangala >> MG Road\n-\n19\n+\nMG Road >> Hebbal\n-\n26\n+\n"));
        check(two, R.id.termsAndConditions);
        click(two, R.id.offerButtonLayout);
        confirm();
        OfferConfirmationActivity done = answered(two);
        click(done, R.id.shareRide);
        // The share tap starts a chooser whose EXTRA_INTENT carries the text; okOffer then opens a
        // screen that holds the rideId.
        Intent share = shadowOf(done).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        click(done, R.id.okOffer);
        String rideId = next(done).getIntent().getStringExtra("rideId");
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Koramangala to Hebbal. Leaving on " + day(2) + ". " + SERVER + "rides/" + rideId));
        JSONObject ride = ride(rideId);
        // Three stored stopovers (source, MG Road, Hebbal), a seat price of 45, and 9:30 stored
        // with seconds as 09:30:00.
        assertEquals("3|45|09:30:00", new JSONArray(ride.getString("stopovers")).length() + "|" + ride.getInt("seatPrice") + "|" + ride.getString("journeyTime"));
        assertTrue(text(offeredRides(), R.id.ridesOfferedList).contains("Koramangala >> Hebbal\nACTIVE"));
    }

    @Test
    public void stepOneTakesUpToFiveStopoversTheSheetsAndARoundTrip() throws Exception {
        OfferRideOneActivity one = stepOne();
        // Five stops fill the limit. Each one waits for its redrawn route before the next is
        // added.
        for (String place : new String[] {"Devanahalli", "MG Road", "Indiranagar", "Jayanagar", "BTM Layout"}) {
            click(one, R.id.addStopover);
            pickPlace(one, place);
            await(() -> map(one).getPolylines().size() == 1);
        }
        click(one, R.id.addStopover);
        assertEquals("Oops! only 5 stopovers are allowed.", toast());
        // Row 1 holds Devanahalli, the first stop added. Removing it leaves four stopovers plus
        // source and destination, which gives six markers.
        one.onClick(row(one, R.id.stopoverList, 1, R.id.removeStopover));
        assertTrue(!text(one, R.id.stopoverList).contains("Devanahalli"));
        await(() -> map(one).getPolylines().size() == 1);
        assertEquals(6, map(one).getMarkers().size());
        // The camera bounds are recomputed after the removal, and their north edge must now lie
        // below 13.1.
        assertTrue(map(one).getCameraUpdate().getBounds().northeast.latitude < 13.1);
        click(one, R.id.flexibilityLayout);
        choose(R.id.mins60);
        click(one, R.id.detourLayout);
        choose(R.id.mins30);
        check(one, R.id.isReturnJourney);
        pickDate(one, R.id.dateAndTimeLayout, 2, 9, 30);
        pickDate(one, R.id.returnDateAndTimeLayout, 3, 18, 0);
        click(one, R.id.fab_activity_action_button);
        // Step two receives the whole ride as JSON in rideJson; routeData holds the source, the
        // four stopovers and the destination.
        JSONObject ride = new JSONObject(next(one).getIntent().getStringExtra("rideJson"));
        assertEquals(6, new JSONArray(ride.getString("routeData")).length());
        // mins60 is sent as "+/- one hour", the round trip as isReturn "1", and the return day in
        // day()'s format with the time as HH:mm.
        assertEquals("+/- one hour|30 mins|1|" + day(3) + "|18:00", ride.getString("flexibility") + "|" + ride.getString("detour")
                + "|" + ride.getString("isReturn") + "|" + ride.getString("returnJourneyDate") + "|" + ride.getString("returnJourneyTime"));
    }

    @Test
    public void stepOneRefusesAMissingOrWrongDate() throws Exception {
        OfferRideOneActivity one = stepOne();
        // With no journey date, step one shows a toast and starts nothing.
        click(one, R.id.fab_activity_action_button);
        assertEquals("Error: Please enter journey date and time.", toast());
        check(one, R.id.isReturnJourney);
        click(one, R.id.returnDateAndTimeLayout);
        assertEquals("Please select journey date first.", toast());
        click(one, R.id.dateAndTimeLayout);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerFragment picker = (DatePickerFragment) shown(one, "datePicker");
        // onDateSet is fed yesterday directly and the picker is then dismissed; the past day is
        // refused with a toast.
        picker.onDateSet(null, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.dismiss();
        assertEquals("Please enter valid journey date", toast());
        pickDate(one, R.id.dateAndTimeLayout, 3, 9, 30);
        click(one, R.id.fab_activity_action_button);
        assertEquals("Error: Return journey date and time is required for round trip.", toast());
        // A return day one day before the journey is refused as soon as the date is set, so hour
        // -1 skips the time dialog.
        pickDate(one, R.id.returnDateAndTimeLayout, 2, -1, 0);
        assertEquals("Error: Return journey date and time should be later than journey date.", toast());
        // Clearing toasts makes the next assertion prove that the same message was shown again,
        // and not left over from before.
        ShadowToast.reset();
        // The same day and time as the journey is not later, so offering is still refused and
        // nothing is started.
        pickDate(one, R.id.returnDateAndTimeLayout, 3, 9, 30);
        click(one, R.id.fab_activity_action_button);
        assertEquals("Error: Return journey date and time should be later than journey date.", toast());
        assertEquals(null, shadowOf(one).getNextStartedActivity());
    }

    @Test
    public void stepTwoSetsPricesSeatsLuggageAndOffers() throws Exception {
        signIn("fb-Olga");
        OfferRideTwoActivity two = stepTwo();
        EditText price = (EditText) row(two, R.id.priceView, 0, R.id.routePrice);
        // One plus tap leaves the whole-journey total at 55.
        two.onClick(row(two, R.id.priceView, 0, R.id.plusButton));
        assertEquals("55\n", text(two, R.id.mainJourneyPrice));
        price.setText("500");
        // Both 500 and a value too large for an int are replaced by 79, with a toast.
        assertEquals("Maximum price limit exceeded.|79", toast() + "|" + price.getText());
        price.setText("99999999999");
        assertEquals("Maximum price limit exceeded.|79", toast() + "|" + price.getText());
        // An empty price blocks offering with its own toast.
        price.setText("");
        click(two, R.id.offerButtonLayout);
        assertEquals("Please set the seat price for the sub-route properly.", toast());
        price.setText("5");
        two.onClick(row(two, R.id.priceView, 0, R.id.minusButton));
        // The minus tap is refused at 5 and the price stays 5.
        assertEquals("Route price can not be negative|5", toast() + "|" + price.getText());
        click(two, R.id.offerButtonLayout);
        assertEquals("Please accept the terms & conditions", toast());
        TextView terms = (TextView) two.findViewById(R.id.tvTermsConditions);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        assertEquals(TermsAndConditions.class.getName(), started(two));
        click(two, R.id.editSeats);
        choose(R.id.oneseat);
        click(two, R.id.luggageLayout);
        choose(R.id.lLuggage);
        check(two, R.id.automaticBooking);
        ((EditText) two.findViewById(R.id.comments)).setText("No smoking");
        check(two, R.id.termsAndConditions);
        click(two, R.id.offerButtonLayout);
        confirm();
        JSONObject ride = ride(new JSONObject(answered(two).getIntent().getStringExtra("result")).getString("rideId"));
        // oneseat is stored as 1 total seat, lLuggage as "Large Luggage", automaticBooking as "1",
        // and the comment as description, with a seat price of 5.
        assertEquals("1|Large Luggage|1|No smoking|5", ride.getInt("totalSeats") + "|" + ride.getString("luggageSize") + "|"
                + ride.getString("automaticAccept") + "|" + ride.getString("description") + "|" + ride.getInt("seatPrice"));
    }

    @Test
    public void offeringAsksForSignInThenForMobileVerification() throws Exception {
        OfferRideTwoActivity two = stepTwo();
        check(two, R.id.termsAndConditions);
        click(two, R.id.offerButtonLayout);
        // With no signed-in user, offering opens FBActivity with OfferRideTwoActivity as source
        // and hasNavBar false.
        Intent login = shadowOf(two).getNextStartedActivity();
        assertEquals(FBActivity.class.getName() + "|OfferRideTwoActivity|false", login.getComponent().getClassName() + "|"
                + login.getStringExtra("source") + "|" + login.getBooleanExtra("hasNavBar", true));
        // After signing in with a null mobile, the second tap goes to mobile verification instead
        // of offering.
        drain(signIn("fb-Olga", "Olga", "olga@example.com", null));
        click(two, R.id.offerButtonLayout);
        assertEquals(CognalysMobileVerificationActivity.class.getName(), started(two));
    }

    @Test
    public void anOfferedRideIsRepeatedWithNewDates() throws Exception {
        postOffer(signIn("fb-Olga"), day(2), "9:30");
        NavRidesOfferedActivity offered = offeredRides();
        // The list shows the day without its year, the time as 9:30 AM, and the seats as 3/3.
        String shortDay = day(2).substring(0, day(2).lastIndexOf(','));
        assertTrue(text(offered, R.id.ridesOfferedList).contains("Koramangala >> Hebbal\nACTIVE\n" + shortDay + " - 9:30 AM\n3/3"));
        offered.onActionClick(row(offered, R.id.ridesOfferedList, 0, R.id.repeatRideLayout));
        RepeatOfferedRideActivity repeat = next(offered);
        // Repeating copies the stored stops and sub-route prices.
        assertTrue(text(repeat, R.id.priceView).equals("Koramangala >> MG Road\n-\n19\n+\nMG Road >> Hebbal\n-\n26\n+\n"));
        EditText price = (EditText) row(repeat, R.id.priceView, 0, R.id.routePrice);
        price.setText("99999999999");
        assertEquals("Maximum price limit exceeded.", toast());
        price.setText("19");
        pickDate(repeat, R.id.dateAndTimeLayout, 4, 18, 15);
        check(repeat, R.id.termsAndConditions);
        click(repeat, R.id.offerButtonLayout);
        confirm();
        JSONObject ride = ride(new JSONObject(answered(repeat).getIntent().getStringExtra("result")).getString("rideId"));
        // journeyDate comes back without the weekday, hence substring(5). With the first sub-route
        // set back to 19, the seat price is 45 again.
        assertEquals(day(4).substring(5) + "|18:15:00|45", ride.getString("journeyDate") + "|" + ride.getString("journeyTime") + "|" + ride.getInt("seatPrice"));
    }

    @Test
    public void anotherUserFindsAndBooksTheRideAndTheOffererAcceptsAndCancelsTheBooking() throws Exception {
        String offerer = signIn("fb-Olga");
        String rideId = postOffer(offerer, day(2), "9:30");
        String booker = switchTo("fb-Bea");
        NavMainActivity home = home();
        click(home, R.id.searchRideLayout);
        Activity search = next(home);
        // Search only has to list the offer by the offerer's name; the booking itself is posted
        // directly.
        await(() -> text(search, R.id.placesView).contains("Olga"));
        book(rideId, booker, offerer, 1, 2);
        switchTo("fb-Olga");
        ManageRideActivity manage = manage();
        // Bea's booking from stop 1 to 2 shows MG Road to Hebbal at 26 for one seat.
        assertTrue(text(manage, R.id.bookingList).startsWith("Bea\nPENDING APPROVAL\nMG Road\nHebbal\nPrice: \n₹ 26\n1\n seat requested"));
        // Accepting while the server is unreachable: the screen is not left blocked.
        stopServer();
        manage.onClick(row(manage, R.id.bookingList, 0, R.id.acceptBooking));
        confirm();
        await(() -> "Error in processing request. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // The failed request must also dismiss the processing dialog.
        assertFalse(SweetAlertDialogUtil.processingDialog.isShowing());
        StandInServer.start();
        manage.onClick(row(manage, R.id.bookingList, 0, R.id.acceptBooking));
        confirm();
        await(() -> text(manage, R.id.bookingList).contains("APPROVED"));
        assertEquals("Booking accepted.", toast());
        assertEquals("Bea\nAPPROVED\nMG Road\nHebbal\nPrice: \n₹ 26\n1\n seat booked\n", text(manage, R.id.bookingList));
        // Once a booking is approved its accept button is hidden.
        assertEquals(View.GONE, row(manage, R.id.bookingList, 0, R.id.acceptBooking).getVisibility());
        manage.onClick(row(manage, R.id.bookingList, 0, R.id.contactBooker));
        Intent chat = shadowOf(manage).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName() + "|" + booker, chat.getComponent().getClassName() + "|" + chat.getStringExtra("receiverId"));
        manage.onClick(row(manage, R.id.bookingList, 0, R.id.cancelBooking));
        confirm();
        await(() -> text(manage, R.id.bookingList).contains("CANCELLED"));
        // After the one-seat booking is cancelled, the ride has 3 seats available again.
        assertEquals(3, ride(rideId).getInt("seatsAvailable"));
        // A new request drawn in the row the cancelled booking used offers accept and cancel again.
        String cai = new JSONObject(post("user/add-user-new", new JSONObject().put("fbId", "fb-Cai").put("firstName", "Cai"))).getString("id");
        book(rideId, cai, offerer, 0, 2);
        ManageRideActivity reloaded = manage();
        ListView bookings = (ListView) reloaded.findViewById(R.id.bookingList);
        await(() -> bookings.getCount() == 2);
        // The order of the two bookings is not fixed, so the first row's name decides which index
        // is the cancelled one.
        int cancelled = text(reloaded, R.id.bookingList).startsWith("Bea") ? 0 : 1;
        // The cancelled row is passed back as convertView for Cai's row, so the adapter must show
        // again the buttons it hid for the cancelled booking.
        View reused = bookings.getAdapter().getView(1 - cancelled, bookings.getAdapter().getView(cancelled, null, bookings), bookings);
        assertTrue(shownText(reused).startsWith("Cai\nPENDING APPROVAL"));
        assertEquals(View.VISIBLE, reused.findViewById(R.id.acceptBooking).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.cancelBooking).getVisibility());
        // The first manage screen is still open, and it shares and cancels the ride.
        click(manage, R.id.toolbar_shareRide);
        Intent share = shadowOf(manage).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(SERVER + "rides/" + rideId));
        click(manage, R.id.toolbarCancelRide);
        confirm();
        assertTrue(answered(manage) instanceof NavRidesOfferedActivity);
        // After cancelling, the ride stores status 0.
        assertEquals("Ride cancelled successfully|0", toast() + "|" + ride(rideId).getInt("status"));
    }

    @Test
    public void viewRideDrawsTheRouteAndCancelsTheRide() throws Exception {
        String rideId = postOffer(signIn("fb-Olga"), day(2), "9:30");
        ManageRideActivity manage = manage();
        click(manage, R.id.viewRide);
        ViewRideActivity view = next(manage);
        assertEquals("Koramangala >> MG Road\n₹ 19\nMG Road >> Hebbal\n₹ 26\n", text(view, R.id.routeList));
        await(() -> map(view).getPolylines().size() == 1);
        // The whole ride: its source green and its destination red, the stopover on the route only.
        StringBuilder markers = new StringBuilder();
        for (MarkerOptions marker : map(view).getMarkers()) {
            markers.append(marker.getPosition().latitude + "," + marker.getPosition().longitude + "," + marker.getIcon().getHue() + "|");
        }
        // Only two markers; the hues print as floats, 120.0 at the source and 0.0 at the
        // destination.
        assertEquals("12.9352,77.6245,120.0|13.0358,77.597,0.0|", markers.toString());
        click(view, R.id.toolbarCancelRide);
        confirm();
        NavRidesOfferedActivity offered = loaded(answered(view));
        assertEquals(0, ride(rideId).getInt("status"));
        // With no active ride left, the default list shows the empty message; allRides still lists
        // the ride as CANCELLED.
        assertTrue(text(offered, R.id.content_frame).endsWith("Uh,ho!\nYou don't have any active offers...\nOffer a Ride\n"));
        click(offered, R.id.allRides);
        assertTrue(text(offered, R.id.ridesOfferedList).contains("Koramangala >> Hebbal\nCANCELLED"));
    }

    @Test
    public void aDeviceInAnotherLanguageReadsTheServersDates() throws Exception {
        // day() runs before the locale changes, so the date is posted in English.
        String date = day(2);
        postOffer(signIn("fb-Olga"), date, "9:30");
        // The manage screen shows the day without its year, a dash with no spaces, and the 12-hour
        // time.
        String when = date.substring(0, date.lastIndexOf(',')) + "-9:30 AM\n";
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            ManageRideActivity manage = manage();
            assertEquals(when, text(manage, R.id.journeyDateTime));
            assertEquals(View.VISIBLE, manage.findViewById(R.id.toolbarCancelRide).getVisibility());
            click(manage, R.id.viewRide);
            String shown = text(next(manage), android.R.id.content);
            assertTrue(shown, shown.contains("Koramangala >> Hebbal\n₹ 45\n") && shown.contains(when + "3\n seats left\n"));
        } finally {
            // Restored in finally, so a failing assertion cannot leave French as the default for
            // other tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theOffererRatesTheBookerOnceTheRideIsPast() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Offered and booked for today far west of UTC, managed far east of it: the ride's day is past.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            String booker = signIn("fb-Bea");
            String offerer = signIn("fb-Olga");
            // The booking covers stops 0 to 2, the whole ride, at 0:00 on today's date in the
            // western zone.
            book(postOffer(offerer, day(0), "0:00"), booker, offerer, 0, 2);
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            ManageRideActivity manage = manage();
            // Once the ride is past, the booking reads RIDE COMPLETED, cancelling the ride is
            // hidden, and rateUser opens a review written by the offerer about the booker.
            assertTrue(text(manage, R.id.bookingList).contains("RIDE COMPLETED"));
            assertEquals(View.GONE, manage.findViewById(R.id.toolbarCancelRide).getVisibility());
            row(manage, R.id.bookingList, 0, R.id.rateUser).performClick();
            Intent review = shadowOf(manage).getNextStartedActivity();
            assertEquals(AddReviewActivity.class.getName() + "|" + offerer + "|" + booker + "|offerer", review.getComponent().getClassName()
                    + "|" + review.getStringExtra("byUserId") + "|" + review.getStringExtra("forUserId") + "|" + review.getStringExtra("reviewer"));
        } finally {
            // Restored in finally, so the shifted zone never reaches other tests.
            TimeZone.setDefault(zone);
        }
    }
}
