/*
 * Tests the search for a ride against the server, from the home screen's fields to a ride's
 * details. The static helpers create users and offer rides in the JSON shape the offering screen
 * posts, seed one fixed set of rides, fill a home-screen field through the location screen, run a
 * search and read the seat prices off its rows. The price strings that prices() returns are the
 * main thing the tests compare. The default time zone is switched to Indian time before each test
 * and restored after it. One test also replaces the platform geocoder so that a location fix can
 * be named.
 */
package in.normeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import in.normeto.activity.CircleDetailsActivity;
import in.normeto.activity.EnterLocationActivity;
import in.normeto.activity.NavMainActivity;
import in.normeto.activity.RideDetailsActivity;
import in.normeto.activity.SearchRideActivity;
import in.normeto.activity.UserPublicProfileActivity;
import stubserver.StandInServer;

/** Finding a ride: the home screen's fields, places, search, sort, filter, the ride alert and a ride's details. */
public class FindRideTest extends AppTestBase {
    /**
     * Coordinates for each place, written as "lat|lng", which stop() copies into a stop's
     * location. A place missing from this map gives a stop with a null location.
     */
    static final Map<String, String> AT = Map.of("Koramangala", "12.9352|77.6245", "Cantonment", "12.9934|77.598",
            "Hebbal", "13.0358|77.597", "Whitefield", "12.9698|77.75", "Hosur", "12.7409|77.8253");
    /**
     * The default zone from before the test, put back by restoreZone so other tests keep their own
     * zone.
     */
    private TimeZone zone;

    /** The app reckons in Indian time (it adds +05:30 to journey times), as its users' devices do. */
    @Before
    public void inIndia() {
        // Saved before the change, since the @After method restores exactly this value.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Creates a user with only a social-login id and a first name, and returns the id the server
     * assigns.
     */
    static String user(String fbId, String name) throws Exception {
        return new JSONObject(call("user/add-user-new", new JSONObject().put("fbId", fbId).put("firstName", name))).getString("id");
    }

    /**
     * A price of 0 marks the boarding stop, which gets a duration of 0. Every later stop is given
     * 1200 seconds.
     */
    static JSONObject stop(String place, int price) throws Exception {
        return new JSONObject().put("address", place + ", Bengaluru").put("city", "Bengaluru").put("location", AT.get(place))
                .put("duration", price == 0 ? 0 : 1200).put("price", price);
    }

    /** Offers a ride as OfferRideTwoActivity posts it and answers its id. */
    static String offer(String userId, int inDays, String time, int seats, JSONObject... stops) throws Exception {
        // The ride's price is the sum of its stops' prices. For example, the first ride in rides()
        // costs 0 + 60 + 80 = 140, which is the price search shows for the whole trip.
        int price = 0;
        for (JSONObject stop : stops) {
            price += stop.getInt("price");
        }
        // Source and destination come from the first and last stops, so at least one stop is
        // needed or stops[0] throws. The journey date is inDays from today, in US month and
        // weekday words.
        JSONObject ride = new JSONObject().put("sourceCity", "Bengaluru").put("sourceLocation", stops[0].get("location"))
                .put("destinationCity", "Bengaluru").put("destinationLocation", stops[stops.length - 1].get("location"))
                .put("routeData", new JSONArray(Arrays.asList(stops)).toString()).put("price", "" + price).put("journeyTime", time)
                .put("journeyDate", LocalDate.now().plusDays(inDays).format(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", Locale.US)))
                .put("isReturn", "0").put("flexibility", "+/- 15 mins").put("detour", "15 mins").put("seatsAvailable", "" + seats)
                .put("luggage", "Medium Luggage").put("automaticAccept", "1").put("userId", userId).put("carId", "1")
                .put("comments", "Leaving on time");
        // Only the new ride's id is taken from the answer.
        return new JSONObject(call("ride/offer-ride", ride)).getString("rideId");
    }

    /**
     * Koramangala - Hebbal: Ravi (in the Manyata circle) tomorrow via Cantonment (3 seats, 140) and in three
     * days (2 seats, 100); Sita (rated 4 by Asha after a past ride) in two days (1 seat, 250) and tomorrow
     * (full: Asha took its seat); Ravi also goes the other way. Answers the first ride's id.
     */
    static String rides() throws Exception {
        // Three users are created on each call. Their login ids are fixed, so rides() is meant to
        // run once per test.
        String ravi = user("9001", "Ravi"), sita = user("9002", "Sita"), asha = user("9003", "Asha");
        // The first offerer joins circle 7 directly, which is what the circle filter later finds.
        call("user/manage-circles", new JSONObject().put("operationName", "add").put("userId", ravi).put("circleId", 7));
        // Tomorrow at 9:00 with 3 seats, going via the middle stop and costing 60 + 80 = 140.
        String first = offer(ravi, 1, "9:00", 3, stop("Koramangala", 0), stop("Cantonment", 60), stop("Hebbal", 80));
        offer(sita, 2, "18:30", 1, stop("Koramangala", 0), stop("Hebbal", 250));
        offer(ravi, 3, "7:00", 2, stop("Koramangala", 0), stop("Hebbal", 100));
        // The reverse direction at a price of 90. A search from Koramangala to Hebbal never lists
        // it.
        offer(ravi, 1, "8:00", 3, stop("Hebbal", 0), stop("Koramangala", 90));
        // A ride dated today at 0:01, already past, which exists only to be booked and then
        // reviewed.
        String past = offer(sita, 0, "0:01", 1, stop("Whitefield", 0), stop("Hosur", 200));
        String full = offer(sita, 1, "10:00", 1, stop("Koramangala", 0), stop("Hebbal", 70));
        // Each booking takes 1 seat from stop 0 to stop 1. This fills the one-seat ride priced 70,
        // which is why no search shows it.
        for (String ride : new String[] {past, full}) {
            call("ride/add-booking", new JSONObject().put("rideId", ride).put("userId", asha).put("seatsBooked", 1).put("fromCount", 0).put("toCount", 1));
        }
        // Reviews through the first booking the server lists for the booking user, with a rating
        // of 4 for the second offerer. The rating filter depends on that rating.
        String booking = new JSONArray(call("ride/bookings/ui/" + asha, null)).getJSONObject(0).getString("id");
        call("user/add-review", new JSONObject().put("bookingId", booking).put("byUserId", asha).put("forUserId", sita).put("rating", 4));
        return first;
    }

    /** Opens the location screen from a field, types, picks the first suggestion and hands the place back. */
    static void place(Activity screen, int field, String typed) {
        // Clicking the field starts the location screen for a result.
        screen.findViewById(field).performClick();
        // The request intent is kept because receiveResult below must be handed the same intent to
        // route the answer back.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        EnterLocationActivity enter = Robolectric.buildActivity(EnterLocationActivity.class, asked).setup().get();
        ((EditText) enter.findViewById(R.id.edEnterLocation)).setText(typed);
        ListView list = (ListView) enter.findViewById(R.id.listView1);
        // Waits until the suggestions match the typed text, so a stale list such as recent
        // searches is never clicked.
        await(() -> list.getCount() > 0 && list.getAdapter().getItem(0).toString().contains(typed));
        list.performItemClick(null, 0, 0);
        // The result code and intent are only final once the screen is finishing.
        await(enter::isFinishing);
        // Delivers the location screen's result to the calling screen as if it had returned there.
        shadowOf(screen).receiveResult(asked, shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());
    }

    /** Fills both fields of the home screen and searches. */
    static SearchRideActivity search(String from, String to) {
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        place(home, R.id.fromLayout, from);
        place(home, R.id.toLayout, to);
        home.findViewById(R.id.searchRideLayout).performClick();
        // The search screen is started by the button, taken with next() and waited on until
        // loaded.
        return loaded(next(home));
    }

    static SearchRideActivity loaded(SearchRideActivity search) {
        // The indicator goes away once the search has answered or failed, so callers can read the
        // rows or the reload button.
        await(() -> search.findViewById(R.id.loadView).getVisibility() != View.VISIBLE);
        return search;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The seat price on each row, top down. */
    static String prices(SearchRideActivity search) {
        // Each chunk of text up to and including one "₹ N" price collapses to "N ". For example,
        // "A\n₹ 140\nB\n₹ 250\n" becomes "140 250" after trim. A row showing two prices would add
        // two numbers.
        return shownText(search.findViewById(R.id.placesView)).replaceAll("(?s)[^₹]*₹ (\\d+)[^₹]*", "$1 ").trim();
    }

    static void pickDate(LocalDate day) {
        // The picker opens in response to a click elsewhere, so the test waits for it to become
        // the latest dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, hence the - 1.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting until the picker closes ensures the chosen date has been applied before the
        // caller goes on.
        await(() -> !picker.isShowing());
    }

    @Test
    public void homeSwapsTakesAFutureDateAndRefusesAnIncompleteSearch() throws Exception {
        // The seeded rides give the final search something to find.
        rides();
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        home.findViewById(R.id.searchRideLayout).performClick();
        // Searching with no source is refused with a toast before any screen opens.
        assertEquals("Please enter Source Location", ShadowToast.getTextOfLatestToast());
        place(home, R.id.fromLayout, "Hebbal");
        place(home, R.id.toLayout, "Hebbal");
        home.findViewById(R.id.searchRideLayout).performClick();
        // The same place at both ends is refused as well.
        assertEquals("Source and Destination can not be same", ShadowToast.getTextOfLatestToast());
        place(home, R.id.toLayout, "Koramangala");
        // Swapping exchanges both the shown names and the stored coordinates. After the swap, the
        // stored destination is the first pick, Hebbal.
        home.findViewById(R.id.swapLocationIcon).performClick();
        assertEquals("Koramangala Hebbal", text(home, R.id.fromLocation) + " " + text(home, R.id.toLocation));
        assertEquals(AT.get("Hebbal"), home.getSharedPreferences("locations", 0).getString("toLocation", null));

        LocalDate yesterday = LocalDate.now().minusDays(1), day = LocalDate.now().plusDays(3);
        // Setting yesterday directly, with a zero-based month, is refused with a toast.
        home.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        assertEquals("Please enter valid journey date", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.dateText).performClick();
        pickDate(day);
        // The home screen shows the picked day as weekday, then d/M/yyyy.
        assertEquals(day.format(DateTimeFormatter.ofPattern("EEEE, d/M/yyyy")), text(home, R.id.dateText));
        home.findViewById(R.id.searchRideLayout).performClick();
        SearchRideActivity search = loaded(next(home));
        // Three days out only one seeded ride runs, the one priced 100, so the search takes the
        // date into account.
        assertEquals("Available Rides (1)", text(search, R.id.toolbarTitle));
        assertEquals("100", prices(search));
    }

    @Test
    public void locationScreenSuggestsPlacesAndKeepsThemAmongRecentSearches() {
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        // The pick is shown in the field by its short name.
        place(home, R.id.fromLayout, "Koramangala");
        assertEquals("Koramangala", text(home, R.id.fromLocation));
        home.findViewById(R.id.toLayout).performClick();
        EnterLocationActivity enter = next(home);
        ListView list = (ListView) enter.findViewById(R.id.listView1);
        String recent = "My Current Location\nKempegowda International Airport, Bengaluru, Karnataka, India\n"
                + "Koramangala, Bengaluru, Karnataka, India\n";
        // After one pick the list starts with the current-location row, and the place picked above
        // is among the recent searches.
        assertEquals(recent, shownText(list));
        EditText box = (EditText) enter.findViewById(R.id.edEnterLocation);
        box.setText("heb");
        // Typing switches the list from recent searches to suggestions for the typed text.
        await(() -> shownText(list).equals("Hebbal, Bengaluru, Karnataka, India\n"));
        // One character deleted: the places for what is left, not the recent searches.
        box.getText().append("x");
        // "hebx" matches no place, so the list is empty.
        await(() -> shownText(list).isEmpty());
        // Removes the x, leaving "heb" again.
        box.getText().delete(3, 4);
        await(() -> shownText(list).equals("Hebbal, Bengaluru, Karnataka, India\n"));
        enter.findViewById(R.id.clearSelection).performClick();
        // The clear button empties the box, and the wait below sees the recent searches come back.
        assertEquals("", box.getText().toString());
        await(() -> shownText(list).equals(recent));
        // Row 2 is Koramangala among the recent searches.
        list.performItemClick(null, 2, 2);
        await(enter::isFinishing);
        // The result carries the row's full text under "currentLocation".
        assertEquals("Koramangala, Bengaluru, Karnataka, India", shadowOf(enter).getResultIntent().getStringExtra("currentLocation"));
        // The screen was opened from the destination field, so the coordinates are stored under
        // toLocation.
        assertEquals(AT.get("Koramangala"), home.getSharedPreferences("locations", 0).getString("toLocation", null));
    }

    /** The platform's geocoder, which has no backend here, names the place a fix is taken at. */
    @Implements(Geocoder.class)
    public static class GeocoderAtKoramangala {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.US);
            address.setLocality("Bengaluru");
            address.setAddressLine(0, "Koramangala, Bengaluru, Karnataka");
            return Arrays.asList(address);
        }
    }

    @Test
    @Config(shadows = GeocoderAtKoramangala.class)
    public void currentLocationRowGivesTheDetectedPlaceOnceLocationIsOn() {
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        home.findViewById(R.id.fromLayout).performClick();
        EnterLocationActivity enter = next(home);
        ListView list = (ListView) enter.findViewById(R.id.listView1);
        LocationManager locationManager = (LocationManager) enter.getSystemService(Activity.LOCATION_SERVICE);
        // With location off, tapping the current-location row asks for GPS and opens the location
        // settings screen.
        shadowOf(locationManager).setLocationEnabled(false);
        list.performItemClick(null, 0, 0);
        assertEquals("Turn on GPS", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(enter).getNextStartedActivity().getAction());
        shadowOf(locationManager).setLocationEnabled(true);
        list.performItemClick(null, 0, 0);
        // With location on but no fix yet, the row tells the user to type a place instead.
        assertEquals("Unable to detect your location. Please type the location.", ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9352);
        fix.setLongitude(77.6245);
        // The fix is placed at Koramangala's coordinates, which the replaced geocoder names.
        shadowOf(locationManager).simulateLocation(fix);
        // The place turning up among the saved recent searches is the sign that the fix has been
        // named.
        await(() -> enter.getSharedPreferences("recentSearches", 0).getString("recentSearchesList", "").contains("Koramangala"));
        list.performItemClick(null, 0, 0);
        await(enter::isFinishing);
        // The result is only the first part of the address line, up to the first comma.
        assertEquals("Koramangala", shadowOf(enter).getResultIntent().getStringExtra("currentLocation"));
        // Opened from the source field, so the coordinates are stored under fromLocation.
        assertEquals(AT.get("Koramangala"), enter.getSharedPreferences("locations", 0).getString("fromLocation", null));
    }

    @Test
    public void speechButtonStartsTheRecogniserOrSaysSpeechIsMissing() {
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        home.findViewById(R.id.toLayout).performClick();
        EnterLocationActivity enter = next(home);
        enter.findViewById(R.id.speechToText).performClick();
        // Without a microphone feature, the button only shows a toast.
        assertEquals("Microphone not supported, please type the location", ShadowToast.getTextOfLatestToast());
        shadowOf(enter.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        enter.findViewById(R.id.speechToText).performClick();
        Intent recognise = shadowOf(enter).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognise.getAction());
        // The recogniser's answer is delivered back and fills the box, which brings up the
        // matching place.
        shadowOf(enter).receiveResult(recognise, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hebbal"))));
        ListView list = (ListView) enter.findViewById(R.id.listView1);
        await(() -> shownText(list).equals("Hebbal, Bengaluru, Karnataka, India\n"));
        // With activity checking on, starting an intent that no activity can handle fails. No
        // recogniser is installed, so the button falls back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        enter.findViewById(R.id.speechToText).performClick();
        assertEquals(enter.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsTheRidesWithSeatsStoppingNearFromThenNearToAndSorts() throws Exception {
        rides();
        SearchRideActivity search = search("Koramangala", "Hebbal");
        // Three rides match. The reverse ride goes the wrong way, and the only seat of the ride
        // priced 70 is booked.
        assertEquals("Available Rides (3)", text(search, R.id.toolbarTitle));
        // Before sorting, the rides are listed by journey date: 140 tomorrow, 250 in two days, 100
        // in three.
        assertEquals("140 250 100", prices(search));
        // Sort rows 0 to 3 give price low to high, price high to low, earliest date first and
        // latest date first.
        String[] sorted = {"100 140 250", "250 140 100", "140 250 100", "100 250 140"};
        for (int i = 0; i < sorted.length; i++) {
            search.findViewById(R.id.sortRideLayout).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            assertEquals(sorted[i], prices(search));
        }
    }

    /** Opens the filter panel (cleared first when asked), picks a row of one of its lists, then applies when asked. */
    static void filter(SearchRideActivity search, boolean clear, int list, int row, boolean apply) {
        // Filter choices persist between calls unless the clear flag is set.
        search.findViewById(R.id.filterRideLayout).performClick();
        if (clear) {
            search.findViewById(R.id.toolbarClearFilter).performClick();
        }
        search.findViewById(list).performClick();
        ((ListView) search.findViewById(R.id.filterListview)).performItemClick(null, row, row);
        if (apply) {
            search.findViewById(R.id.toolbarApplyFilter).performClick();
        }
    }

    @Test
    public void filtersBySeatsDateRatingAndCircleAndClears() throws Exception {
        rides();
        SearchRideActivity search = search("Koramangala", "Hebbal");
        // Seat row 2 drops the one-seat ride priced 250.
        filter(search, false, R.id.seatPickerLayout, 2, true);
        assertEquals("100 140", prices(search));
        // The seat filter is still on, and date row 2 leaves only tomorrow's ride.
        filter(search, false, R.id.datePickerLayout, 2, true);
        assertEquals("140", prices(search));
        filter(search, true, R.id.datePickerLayout, 3, false);
        // Date row 3 opens a picker. Choosing two days ahead leaves the ride priced 250.
        pickDate(LocalDate.now().plusDays(2));
        search.findViewById(R.id.toolbarApplyFilter).performClick();
        assertEquals("250", prices(search));
        // Rating row 4 keeps only the offerer rated 4 in rides().
        filter(search, true, R.id.ratingPickerLayout, 4, true);
        assertEquals("250", prices(search));
        // Circle row 1 keeps the rides of the circle-7 member.
        filter(search, true, R.id.circlePickerLayout, 1, true);
        assertEquals("100 140", prices(search));
        // A custom date row whose picker is cancelled filters nothing.
        filter(search, true, R.id.datePickerLayout, 3, false);
        // Waits until the picker is showing, so the cancel button exists to be clicked.
        await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        search.findViewById(R.id.toolbarApplyFilter).performClick();
        // After the cancel, all three rides are back.
        assertEquals("100 140 250", prices(search));
    }

    @Test
    public void emptySearchTakesARideAlertThatTheServerKeepsAndShowsTheActiveRides() throws Exception {
        // The offerer is created before the alert so the test can offer a matching ride after it.
        String ravi = user("9001", "Ravi");
        SearchRideActivity search = search("Koramangala", "Hebbal");
        assertEquals("Available Rides (0)", text(search, R.id.toolbarTitle));
        search.findViewById(R.id.request_ride).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        EditText mobile = (EditText) alert.findViewById(R.id.notifyEmail);
        mobile.setText("5876543210");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first number typed is refused.
        assertEquals("Please enter a valid mobile number.", ShadowToast.getTextOfLatestToast());
        mobile.setText("9876543210");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A valid number then passes, and the missing date is the next thing refused.
        assertEquals("Date field can't be empty.", ShadowToast.getTextOfLatestToast());
        alert.findViewById(R.id.dateLayout).performClick();
        LocalDate day = LocalDate.now().plusDays(1);
        pickDate(day);
        alert.findViewById(R.id.notifyTime).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 8:30 in 24-hour time is shown as 8:30 AM.
        time.updateTime(8, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !time.isShowing());
        assertEquals(day.format(DateTimeFormatter.ofPattern("d/M/yyyy")) + " 8:30 AM",
                ((TextView) alert.findViewById(R.id.notifyDate)).getText() + " " + ((TextView) alert.findViewById(R.id.notifyTime)).getText());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Ride request submitted!"));

        // The server keeps the alert: a matching ride offered afterwards is texted to the number.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The server runs in this process and writes the text message it sends to standard output.
        // The output is captured only while the ride is offered.
        System.setOut(new PrintStream(printed, true));
        try {
            offer(ravi, 1, "9:00", 2, stop("Koramangala", 0), stop("Hebbal", 120));
        } finally {
            // Restored in finally so a failing offer cannot leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("[stand-in SMS] to 9876543210"));
        search.findViewById(R.id.active_rides).performClick();
        // Active rides lists the ride just offered, priced 120.
        await(() -> text(search, R.id.toolbarTitle).equals("Active Rides (1)"));
        assertEquals("120", prices(search));
    }

    @Test
    public void searchThatCannotReachTheServerOffersReload() throws Exception {
        offer(user("9001", "Ravi"), 1, "9:00", 2, stop("Koramangala", 0), stop("Hebbal", 120));
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        place(home, R.id.fromLayout, "Koramangala");
        place(home, R.id.toLayout, "Hebbal");
        // The server is stopped only after both places are picked, so only the search itself
        // fails.
        stopServer();
        home.findViewById(R.id.searchRideLayout).performClick();
        SearchRideActivity search = loaded(next(home));
        // A failed search offers the reload button in place of results.
        assertEquals(View.VISIBLE, search.findViewById(R.id.reload_rides).getVisibility());
        StandInServer.start();
        search.findViewById(R.id.reload_rides).performClick();
        // After the server restarts, reload finds the one ride.
        await(() -> text(search, R.id.toolbarTitle).equals("Available Rides (1)"));
        assertEquals("120", prices(search));
    }

    /** What the details of Ravi's first ride show for the part from Cantonment, above its map. */
    static String segmentShown() {
        // Boarding at the middle stop, the estimated time is 9:00 plus that stop's 1200 seconds,
        // which gives 9:20 AM. The seats are the ride's 3, and the price is the final stop's 80.
        return "Ravi's ride\nBengaluru\nBengaluru\nCantonment, Bengaluru\nBengaluru\nHebbal, Bengaluru\n"
                + LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US))
                + "\nEstimated: \n9:20 AM\n3\n seats available\n₹ 80\n";
    }

    /** Waits for the route the details screen draws; answers the map, its line running through the boarding stop. */
    static GoogleMap route(RideDetailsActivity details) {
        // getMap is called on the support map fragment inside the details screen.
        GoogleMap map = ((SupportMapFragment) details.getSupportFragmentManager().findFragmentById(R.id.routeMap)).getMap();
        await(() -> !map.getPolylines().isEmpty());
        // The drawn line passes through the middle stop's coordinates, where this passenger
        // boards.
        assertTrue(map.getPolylines().get(0).getPoints().contains(new LatLng(12.9934, 77.598)));
        return map;
    }

    @Test
    public void resultOpensTheRideWithItsStopsTermsOffererCirclesAndRoute() throws Exception {
        rides();
        SearchRideActivity search = search("Bengaluru Cantonment", "Hebbal");
        // Boarding at the middle stop, the search shows only that part's price of 80.
        assertEquals("80", prices(search));
        ((ListView) search.findViewById(R.id.placesView)).performItemClick(null, 0, 0);
        RideDetailsActivity details = next(search);
        List<LatLng> line = route(details).getPolylines().get(0).getPoints();
        // The line still starts at the ride's first stop and ends at its last, so the whole route
        // is drawn.
        assertEquals(new LatLng(12.9352, 77.6245), line.get(0));
        assertEquals(new LatLng(13.0358, 77.597), line.get(line.size() - 1));
        String shown = shownText(details.findViewById(android.R.id.content));
        // Cut at "Last seen" because the rest varies. The "3 rides" is the offerer's three offered
        // rides.
        assertEquals(segmentShown() + "Route map\n3 rides\n", shown.substring(0, shown.indexOf("Last seen")));
        assertTrue(shown.contains("\"Leaving on time\"\n• I have room for medium luggage\n"
                + "• I can adjust by +/- 15 mins\n• I can take a detour of 15 mins\n"));

        details.findViewById(R.id.mainInfo).performClick();
        Intent profile = shadowOf(details).getNextStartedActivity();
        assertEquals(UserPublicProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Tapping the offerer opens the public profile with the offerer passed as JSON.
        assertEquals("Ravi", new JSONObject(profile.getStringExtra("userDetails")).getString("firstName"));
        ViewGroup chips = (ViewGroup) details.findViewById(R.id.text_chip_default);
        assertEquals("Manyata\n", shownText(chips));
        chips.getChildAt(0).performClick();
        Intent circle = shadowOf(details).getNextStartedActivity();
        // The circle chip opens that circle's details with id 7.
        assertEquals(CircleDetailsActivity.class.getName() + " 7", circle.getComponent().getClassName() + " " + circle.getStringExtra("circleId"));

        // A device in another language reads the server's English last visit, on the ride and on the profile.
        String lastSeen = text(details, R.id.userLastSeen);
        // The last-seen text has a three-letter month, a two-digit day, then the time with AM or
        // PM.
        assertTrue(lastSeen, lastSeen.matches("[A-Z][a-z]{2} \\d\\d, \\d\\d:\\d\\d [AP]M"));
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            ((ListView) search.findViewById(R.id.placesView)).performItemClick(null, 0, 0);
            assertEquals(lastSeen, text(next(search), R.id.userLastSeen));
            assertEquals(lastSeen, text(Robolectric.buildActivity(UserPublicProfileActivity.class, profile).setup().get(), R.id.userLastSeen));
        } finally {
            // Restored in finally so the French default cannot leak into other tests.
            Locale.setDefault(locale);
        }

        // Opened with the server unreachable, the details show without their route.
        stopServer();
        ((ListView) search.findViewById(R.id.placesView)).performItemClick(null, 0, 0);
        RideDetailsActivity offline = next(search);
        // The handle's text switching to tap_to_view is taken as the sign that the screen has
        // finished loading.
        await(() -> text(offline, R.id.slideHandleButton).equals(offline.getString(R.string.tap_to_view)));
        assertTrue(((SupportMapFragment) offline.getSupportFragmentManager().findFragmentById(R.id.routeMap)).getMap().getPolylines().isEmpty());
    }

    @Test
    public void rideOpenedByIdIsLoadedFromTheServer() throws Exception {
        // Opened the way a chat screen would open it, with only the ride id and the stop positions
        // 1 and 2, which are the middle and final stops.
        Intent fromChat = new Intent(RuntimeEnvironment.getApplication(), RideDetailsActivity.class)
                .putExtra("sourceActivity", "ChatActivity").putExtra("rideId", rides()).putExtra("fromCount", "1").putExtra("toCount", "2");
        RideDetailsActivity details = Robolectric.buildActivity(RideDetailsActivity.class, fromChat).setup().get();
        // The scroll view appears only after the ride has been fetched.
        await(() -> details.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        // One marker for each of the ride's three stops.
        assertEquals(3, route(details).getMarkers().size());
        // Given positions 1 and 2, the screen shows the same part of the ride as segmentShown
        // describes.
        assertTrue(shownText(details.findViewById(android.R.id.content)).startsWith(segmentShown()));
    }
}
