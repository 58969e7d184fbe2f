/*
 * Each ride operation goes from handle to helpers over the shared Store maps of rides, bookings,
 * alerts and users, and the answers are built by view and bookingView. offer turns the posted
 * route into a stop list, and newRide saves it and prints a notice for each stored alert whose
 * points match a segment of it. Search, alerts and bookings all reuse segment and price over that
 * same stop list. addBooking takes seats from seatsAvailable and a cancel in manageBooking gives
 * them back. cancelRide changes only the ride's status, which upcoming then keeps out of search,
 * the active rides and new bookings.
 */
package stubserver;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.normeto.util.ConstantsUtil;

/**
 * The stand-in server's ride/ web service: offering (a return ride too when asked), search, ride
 * alerts, bookings and their management, and cancelling a ride.
 *
 * A ride keeps its stops in order; each stop carries the price and the duration (seconds) of the
 * leg that ends there, the first stop 0 and 0. Seats are held from the booking request on and come
 * back when the booking is cancelled. A search finds the rides with a stop within NEAR_KM of
 * "from" and a later stop within NEAR_KM of "to", on the date when one is given, today or later,
 * with seats left.
 */
final class Rides {
    static final double NEAR_KM = 5;

    private Rides() {
    }

    static Object handle(String operation, List<String> args, StandInServer.Request request) throws Exception {
        String arg = args.isEmpty() ? "" : args.get(0);
        switch (operation) {
            case "offer-ride":
                return offer(request.json());
            case "search-ride":
                return search(request.json());
            case "notify-me":
                return notifyMe(request.json());
            case "active-rides":
                return activeRides();
            case "get-ride":
                JSONObject ride = Store.get(Store.rides, arg);
                return ride == null ? ConstantsUtil.RESPONSE_ERROR : view(ride);
            case "add-booking":
                return addBooking(request.json());
            case "bookings":
                return bookings(arg, args.size() > 1 ? Long.parseLong(args.get(1)) : -1);
            case "manage-booking":
                return args.size() > 1 ? manageBooking(arg, args.get(1)) : null;
            case "offered-rides":
                return offeredRides(Long.parseLong(arg));
            case "cancel-ride":
                return cancelRide(request.json());
            default:
                return null;
        }
    }

    /** Stores the offer and answers its rideId and rideUrl. */
    private static Object offer(JSONObject offer) throws JSONException {
        JSONObject user = Store.get(Store.users, offer.optString(ConstantsUtil.USER_ID_STRING));
        JSONArray sent = new JSONArray(offer.getString(ConstantsUtil.ROUTE_DATA_STRING));
        int seats = Integer.parseInt(offer.getString(ConstantsUtil.SEATS_AVAILABLE_STRING).trim());
        if (user == null || sent.length() < 2 || seats < 1) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        JSONArray stops = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject stop = sent.getJSONObject(i);
            double lat;
            double lng;
            if (stop.has(ConstantsUtil.LOCATION_STRING)) {
                String[] location = stop.getString(ConstantsUtil.LOCATION_STRING).split("\\|");
                lat = Double.parseDouble(location[0]);
                lng = Double.parseDouble(location[1]);
            } else {
                lat = stop.getDouble(ConstantsUtil.LATITUDE_STRING);
                lng = stop.getDouble(ConstantsUtil.LONGITUDE_STRING);
            }
            long duration = 0;
            if (i > 0) {
                JSONObject previous = stops.getJSONObject(i - 1);
                // A duration the app sent (seconds) is kept; otherwise the leg's, as directions gives it.
                duration = stop.optLong(ConstantsUtil.DURATION_STRING, -1);
                if (duration < 0) {
                    duration = Maps.seconds(Maps.roadMetres(previous.getDouble(ConstantsUtil.LATITUDE_STRING), previous.getDouble(ConstantsUtil.LONGITUDE_STRING), lat, lng));
                }
            }
            stops.put(new JSONObject()
                    .put(ConstantsUtil.ADDRESS_STRING, stop.optString(ConstantsUtil.ADDRESS_STRING))
                    .put(ConstantsUtil.CITY_STRING, stop.optString(ConstantsUtil.CITY_STRING))
                    .put(ConstantsUtil.LOCATION_STRING, lat + "|" + lng)
                    .put(ConstantsUtil.LATITUDE_STRING, lat)
                    .put(ConstantsUtil.LONGITUDE_STRING, lng)
                    .put(ConstantsUtil.PRICE_STRING, i == 0 ? 0 : stop.optDouble(ConstantsUtil.PRICE_STRING, 0))
                    .put(ConstantsUtil.DURATION_STRING, duration));
        }
        JSONObject ride = newRide(offer, user.getLong(ConstantsUtil.ID_STRING), stops, seats,
                Store.parseOfferDate(offer.getString(ConstantsUtil.JOURNEY_DATE_STRING)),
                Store.parseTime(offer.getString(ConstantsUtil.JOURNEY_TIME_STRING)));
        JSONObject answer = new JSONObject()
                .put(ConstantsUtil.RIDE_ID_STRING, ride.getLong(ConstantsUtil.ID_STRING))
                .put(ConstantsUtil.RIDE_URL_STRING, ride.getString(ConstantsUtil.RIDE_URL_STRING));
        if ("1".equals(offer.optString(ConstantsUtil.IS_RETURN_STRING)) && offer.has(ConstantsUtil.RETURN_JOURNEY_DATE_STRING)) {
            // The way back: the stops reversed, each leg keeping its price and duration.
            JSONArray back = new JSONArray();
            for (int i = stops.length() - 1; i >= 0; i--) {
                JSONObject stop = Store.copy(stops.getJSONObject(i));
                JSONObject legEnd = stops.getJSONObject(Math.min(i + 1, stops.length() - 1));
                stop.put(ConstantsUtil.PRICE_STRING, i == stops.length() - 1 ? 0 : legEnd.getDouble(ConstantsUtil.PRICE_STRING));
                stop.put(ConstantsUtil.DURATION_STRING, i == stops.length() - 1 ? 0 : legEnd.getLong(ConstantsUtil.DURATION_STRING));
                back.put(stop);
            }
            JSONObject returnRide = newRide(offer, user.getLong(ConstantsUtil.ID_STRING), back, seats,
                    Store.parseOfferDate(offer.getString(ConstantsUtil.RETURN_JOURNEY_DATE_STRING)),
                    Store.parseTime(offer.getString(ConstantsUtil.RETURN_JOURNEY_TIME_STRING)));
            answer.put("returnRideId", returnRide.getLong(ConstantsUtil.ID_STRING));
        }
        return answer;
    }

    private static JSONObject newRide(JSONObject offer, long userId, JSONArray stops, int seats, LocalDate date, LocalTime time) throws JSONException {
        long id = Store.newId();
        JSONObject ride = new JSONObject()
                .put(ConstantsUtil.ID_STRING, id)
                .put(ConstantsUtil.USER_ID_STRING, userId)
                .put(ConstantsUtil.STOPOVERS_STRING, stops)
                .put(ConstantsUtil.JOURNEY_DATE_STRING, date.format(Store.DATE))
                .put(ConstantsUtil.JOURNEY_TIME_STRING, time.format(Store.TIME))
                .put(ConstantsUtil.STATUS_STRING, ConstantsUtil.STATUS_OK)
                .put(ConstantsUtil.TOTAL_SEATS_STRING, seats)
                .put(ConstantsUtil.SEATS_AVAILABLE_STRING, seats)
                .put(ConstantsUtil.DESCRIPTION_STRING, offer.optString(ConstantsUtil.COMMENTS_STRING))
                .put(ConstantsUtil.LUGGAGE_SIZE_STRING, offer.optString(ConstantsUtil.LUGGAGE_STRING))
                .put(ConstantsUtil.OFFSET_STRING, offer.optString(ConstantsUtil.FLEXIBILITY_STRING))
                .put(ConstantsUtil.DETOUR_STRING, offer.optString(ConstantsUtil.DETOUR_STRING))
                .put(ConstantsUtil.AUTOMATIC_ACCEPT_STRING, "1".equals(offer.optString(ConstantsUtil.AUTOMATIC_ACCEPT_STRING)) ? "1" : "0")
                .put(ConstantsUtil.CAR_ID_STRING, offer.optString(ConstantsUtil.CAR_ID_STRING))
                .put(ConstantsUtil.SOURCE_CITY_STRING, stops.getJSONObject(0).getString(ConstantsUtil.CITY_STRING))
                .put(ConstantsUtil.DESTINATION_CITY_STRING, stops.getJSONObject(stops.length() - 1).getString(ConstantsUtil.CITY_STRING))
                .put(ConstantsUtil.RIDE_URL_STRING, "rides/" + id)
                .put(ConstantsUtil.DATE_ADDED_STRING, Store.now());
        Store.rides.put(id, ride);
        for (JSONObject alert : Store.alerts.values()) {
            if (segment(ride, alert) != null && (alert.isNull("date") || alert.getString("date").equals(ride.getString(ConstantsUtil.JOURNEY_DATE_STRING)))) {
                System.out.println("[stand-in SMS] to " + alert.getString(ConstantsUtil.MOBILE_STRING) + ": a ride from "
                        + alert.getString(ConstantsUtil.FROM_LOCATION_STRING) + " to " + alert.getString(ConstantsUtil.TO_LOCATION_STRING)
                        + " is offered on " + ride.getString(ConstantsUtil.JOURNEY_DATE_STRING) + ".");
            }
        }
        return ride;
    }

    /** A ride as the app reads it: stopovers as a JSON string, the offerer under "user". */
    static JSONObject view(JSONObject ride) throws JSONException {
        JSONArray stops = ride.getJSONArray(ConstantsUtil.STOPOVERS_STRING);
        JSONObject first = stops.getJSONObject(0);
        JSONObject last = stops.getJSONObject(stops.length() - 1);
        int pending = 0;
        for (JSONObject booking : Store.bookings.values()) {
            if (booking.getLong(ConstantsUtil.RIDE_ID_STRING) == ride.getLong(ConstantsUtil.ID_STRING)
                    && booking.getInt(ConstantsUtil.APPROVED_STRING) == 0 && booking.getInt(ConstantsUtil.CANCELLED_STRING) == 0) {
                pending++;
            }
        }
        return Store.copy(ride)
                .put(ConstantsUtil.STOPOVERS_STRING, stops.toString())
                .put(ConstantsUtil.USER_STRING, Users.publicView(ride.getLong(ConstantsUtil.USER_ID_STRING)))
                .put(ConstantsUtil.SEAT_PRICE_STRING, price(stops, 0, stops.length() - 1))
                .put(ConstantsUtil.FROM_LAT_STRING, first.getDouble(ConstantsUtil.LATITUDE_STRING))
                .put(ConstantsUtil.FROM_LNG_STRING, first.getDouble(ConstantsUtil.LONGITUDE_STRING))
                .put(ConstantsUtil.TO_LAT_STRING, last.getDouble(ConstantsUtil.LATITUDE_STRING))
                .put(ConstantsUtil.TO_LNG_STRING, last.getDouble(ConstantsUtil.LONGITUDE_STRING))
                .put(ConstantsUtil.PENDING_REQUESTS_STRING, pending);
    }

    /** Seat price from stop "from" to stop "to": the prices of the legs in between. */
    static double price(JSONArray stops, int from, int to) throws JSONException {
        double sum = 0;
        for (int i = from + 1; i <= to; i++) {
            sum += stops.getJSONObject(i).getDouble(ConstantsUtil.PRICE_STRING);
        }
        return sum;
    }

    /**
     * The stops {from, to} of the ride nearest the query's fromLat/fromLng and toLat/toLng, from
     * before to, both within NEAR_KM; null when there are none.
     */
    static int[] segment(JSONObject ride, JSONObject query) throws JSONException {
        JSONArray stops = ride.getJSONArray(ConstantsUtil.STOPOVERS_STRING);
        double fromLat = Double.parseDouble(query.getString(ConstantsUtil.FROM_LAT_STRING));
        double fromLng = Double.parseDouble(query.getString(ConstantsUtil.FROM_LNG_STRING));
        double toLat = Double.parseDouble(query.getString(ConstantsUtil.TO_LAT_STRING));
        double toLng = Double.parseDouble(query.getString(ConstantsUtil.TO_LNG_STRING));
        int[] best = null;
        double bestKm = Double.MAX_VALUE;
        for (int i = 0; i < stops.length(); i++) {
            JSONObject a = stops.getJSONObject(i);
            double fromKm = Maps.km(fromLat, fromLng, a.getDouble(ConstantsUtil.LATITUDE_STRING), a.getDouble(ConstantsUtil.LONGITUDE_STRING));
            for (int j = i + 1; j < stops.length() && fromKm <= NEAR_KM; j++) {
                JSONObject b = stops.getJSONObject(j);
                double toKm = Maps.km(toLat, toLng, b.getDouble(ConstantsUtil.LATITUDE_STRING), b.getDouble(ConstantsUtil.LONGITUDE_STRING));
                if (toKm <= NEAR_KM && fromKm + toKm < bestKm) {
                    bestKm = fromKm + toKm;
                    best = new int[] {i, j};
                }
            }
        }
        return best;
    }

    private static boolean upcoming(JSONObject ride) throws JSONException {
        return ride.getInt(ConstantsUtil.STATUS_STRING) == ConstantsUtil.STATUS_OK && !Store.rideDate(ride).isBefore(LocalDate.now());
    }

    /** journeyDate "d/M/yyyy" or empty for any date; each result with its fromCount, toCount and seatPrice. */
    private static JSONArray search(JSONObject query) throws JSONException {
        String date = query.optString(ConstantsUtil.JOURNEY_DATE_STRING).trim();
        LocalDate day = date.isEmpty() ? null : Store.parseDayFirst(date);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject ride : Store.rides.values()) {
            int[] segment = segment(ride, query);
            if (segment == null || !upcoming(ride) || ride.getInt(ConstantsUtil.SEATS_AVAILABLE_STRING) < 1
                    || (day != null && !Store.rideDate(ride).equals(day))) {
                continue;
            }
            JSONObject pickup = ride.getJSONArray(ConstantsUtil.STOPOVERS_STRING).getJSONObject(segment[0]);
            found.add(view(ride)
                    .put(ConstantsUtil.FROM_COUNT_STRING, segment[0])
                    .put(ConstantsUtil.TO_COUNT_STRING, segment[1])
                    .put(ConstantsUtil.SEAT_PRICE_STRING, price(ride.getJSONArray(ConstantsUtil.STOPOVERS_STRING), segment[0], segment[1]))
                    .put("fromDistance", Maps.km(Double.parseDouble(query.getString(ConstantsUtil.FROM_LAT_STRING)),
                            Double.parseDouble(query.getString(ConstantsUtil.FROM_LNG_STRING)),
                            pickup.getDouble(ConstantsUtil.LATITUDE_STRING), pickup.getDouble(ConstantsUtil.LONGITUDE_STRING))));
        }
        return sortedByStart(found);
    }

    private static JSONArray sortedByStart(List<JSONObject> rides) {
        Collections.sort(rides, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Store.rideStart(a).compareTo(Store.rideStart(b));
            }
        });
        return new JSONArray(rides);
    }

    /** A ride alert: the "email" field carries a 10-digit mobile number. */
    private static JSONObject notifyMe(JSONObject alert) throws JSONException {
        String mobile = alert.optString(ConstantsUtil.EMAIL_STRING).trim();
        String date = alert.optString(ConstantsUtil.JOURNEY_DATE_STRING).trim();
        if (!mobile.matches("\\d{10}")) {
            return new JSONObject().put(ConstantsUtil.ERROR_STRING, true).put(ConstantsUtil.STATUS_STRING, "A 10-digit mobile number is required.");
        }
        for (String key : new String[] {ConstantsUtil.FROM_LAT_STRING, ConstantsUtil.FROM_LNG_STRING, ConstantsUtil.TO_LAT_STRING, ConstantsUtil.TO_LNG_STRING}) {
            Double.parseDouble(alert.getString(key));
        }
        long id = Store.newId();
        Store.alerts.put(id, Store.copy(alert)
                .put(ConstantsUtil.ID_STRING, id)
                .put(ConstantsUtil.MOBILE_STRING, mobile)
                .put("date", date.isEmpty() ? JSONObject.NULL : Store.parseDayFirst(date).format(Store.DATE))
                .put(ConstantsUtil.DATE_ADDED_STRING, Store.now()));
        return new JSONObject().put(ConstantsUtil.ERROR_STRING, false).put(ConstantsUtil.STATUS_STRING, "We will notify you once there is a matching ride.");
    }

    private static JSONArray activeRides() throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject ride : Store.rides.values()) {
            if (upcoming(ride)) {
                found.add(view(ride));
            }
        }
        return sortedByStart(found);
    }

    /** Refuses an unknown or cancelled ride, the offerer's own ride, a second booking and more seats than left. */
    private static String addBooking(JSONObject request) throws JSONException {
        JSONObject ride = Store.get(Store.rides, request.optString(ConstantsUtil.RIDE_ID_STRING));
        JSONObject user = Store.get(Store.users, request.optString(ConstantsUtil.USER_ID_STRING));
        int seats = request.optInt(ConstantsUtil.SEATS_BOOKED_STRING);
        int from = request.optInt(ConstantsUtil.FROM_COUNT_STRING, -1);
        int to = request.optInt(ConstantsUtil.TO_COUNT_STRING, -1);
        if (ride == null || user == null || !upcoming(ride) || seats < 1 || seats > ride.getInt(ConstantsUtil.SEATS_AVAILABLE_STRING)
                || from < 0 || to <= from || to >= ride.getJSONArray(ConstantsUtil.STOPOVERS_STRING).length()) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        long userId = user.getLong(ConstantsUtil.ID_STRING);
        if (userId == ride.getLong(ConstantsUtil.USER_ID_STRING)) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        for (JSONObject booking : Store.bookings.values()) {
            if (booking.getLong(ConstantsUtil.RIDE_ID_STRING) == ride.getLong(ConstantsUtil.ID_STRING)
                    && booking.getLong(ConstantsUtil.USER_ID_STRING) == userId && booking.getInt(ConstantsUtil.CANCELLED_STRING) == 0) {
                return ConstantsUtil.RESPONSE_ERROR;
            }
        }
        long id = Store.newId();
        double price = price(ride.getJSONArray(ConstantsUtil.STOPOVERS_STRING), from, to);
        Store.bookings.put(id, new JSONObject()
                .put(ConstantsUtil.ID_STRING, id)
                .put(ConstantsUtil.RIDE_ID_STRING, ride.getLong(ConstantsUtil.ID_STRING))
                .put(ConstantsUtil.USER_ID_STRING, userId)
                .put(ConstantsUtil.SEATS_BOOKED_STRING, seats)
                .put(ConstantsUtil.FROM_COUNT_STRING, from)
                .put(ConstantsUtil.TO_COUNT_STRING, to)
                .put(ConstantsUtil.RIDE_PRICE_STRING, Long.toString(Math.round(price)))
                .put(ConstantsUtil.APPROVED_STRING, "1".equals(ride.getString(ConstantsUtil.AUTOMATIC_ACCEPT_STRING)) ? 1 : 0)
                .put(ConstantsUtil.CANCELLED_STRING, 0)
                .put(ConstantsUtil.DATE_ADDED_STRING, Store.now()));
        ride.put(ConstantsUtil.SEATS_AVAILABLE_STRING, ride.getInt(ConstantsUtil.SEATS_AVAILABLE_STRING) - seats);
        return ConstantsUtil.RESPONSE_SUCCESS;
    }

    /** A booking with its ride, its booker under "user" and the id of the offerer's review of the booker (0: none). */
    private static JSONObject bookingView(JSONObject booking) throws JSONException {
        JSONObject ride = Store.rides.get(booking.getLong(ConstantsUtil.RIDE_ID_STRING));
        JSONObject review = Users.reviewBy(ride.getLong(ConstantsUtil.USER_ID_STRING), booking.getLong(ConstantsUtil.ID_STRING));
        return Store.copy(booking)
                .put(ConstantsUtil.RIDE_STRING, view(ride))
                .put(ConstantsUtil.USER_STRING, Users.publicView(booking.getLong(ConstantsUtil.USER_ID_STRING)))
                .put(ConstantsUtil.BOOKER_REVIEW_ID_STRING, review == null ? 0 : review.getLong(ConstantsUtil.ID_STRING));
    }

    /** bookings/ui/{userId}: the user's bookings; bookings/ri/{rideId}: a ride's bookings. */
    private static JSONArray bookings(String by, long id) throws JSONException {
        if (!by.equals("ui") && !by.equals("ri")) {
            return null;
        }
        JSONArray found = new JSONArray();
        for (JSONObject booking : Store.bookings.values()) {
            if (booking.getLong(by.equals("ui") ? ConstantsUtil.USER_ID_STRING : ConstantsUtil.RIDE_ID_STRING) == id) {
                found.put(bookingView(booking));
            }
        }
        return found;
    }

    /**
     * cbr: the offerer accepts; cbpre / cbpost: the offerer cancels before / after accepting;
     * cmbprec / cmbpost: the booker cancels before / after acceptance. The text answered is what
     * the app shows.
     */
    private static String manageBooking(String action, String bookingId) throws JSONException {
        if (!action.matches("cbr|cbpre|cbpost|cmbprec|cmbpost")) {
            return null;
        }
        JSONObject booking = Store.get(Store.bookings, bookingId);
        if (booking == null) {
            return "Booking not found.";
        }
        if (booking.getInt(ConstantsUtil.CANCELLED_STRING) == 1) {
            return "This booking is already cancelled.";
        }
        if (action.equals("cbr")) {
            if (booking.getInt(ConstantsUtil.APPROVED_STRING) == 1) {
                return "This booking is already accepted.";
            }
            booking.put(ConstantsUtil.APPROVED_STRING, 1);
            return "Booking accepted.";
        }
        if (action.equals("cmbprec") && booking.getInt(ConstantsUtil.APPROVED_STRING) == 1) {
            return "This booking is already accepted.";
        }
        if (action.equals("cmbpost") && booking.getInt(ConstantsUtil.APPROVED_STRING) == 0) {
            return "This booking is not accepted yet.";
        }
        booking.put(ConstantsUtil.CANCELLED_STRING, 1);
        JSONObject ride = Store.rides.get(booking.getLong(ConstantsUtil.RIDE_ID_STRING));
        ride.put(ConstantsUtil.SEATS_AVAILABLE_STRING, ride.getInt(ConstantsUtil.SEATS_AVAILABLE_STRING) + booking.getInt(ConstantsUtil.SEATS_BOOKED_STRING));
        return "Booking cancelled.";
    }

    private static JSONArray offeredRides(long userId) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject ride : Store.rides.values()) {
            if (ride.getLong(ConstantsUtil.USER_ID_STRING) == userId) {
                found.put(view(ride));
            }
        }
        return found;
    }

    /** Only the offerer cancels, and only an active ride; its bookings then show the ride cancelled. */
    private static String cancelRide(JSONObject request) throws JSONException {
        JSONObject ride = Store.get(Store.rides, request.optString(ConstantsUtil.RIDE_ID_STRING));
        if (ride == null || ride.getInt(ConstantsUtil.STATUS_STRING) != ConstantsUtil.STATUS_OK
                || ride.getLong(ConstantsUtil.USER_ID_STRING) != request.optLong(ConstantsUtil.USER_ID_STRING, -1)) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        ride.put(ConstantsUtil.STATUS_STRING, ConstantsUtil.STATUS_NOT_OK);
        return ConstantsUtil.RESPONSE_SUCCESS;
    }
}
