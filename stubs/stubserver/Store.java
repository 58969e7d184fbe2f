package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.normeto.util.ConstantsUtil;

/**
 * The stand-in server's memory: every record it was sent, kept as a JSONObject under its id, plus
 * the place and circle lists read from the data files beside it. Callers hold the Store class lock.
 *
 * Dates and times are kept the way the app reads them back: journey dates "MMM d, yyyy", journey
 * times "HH:mm:ss", and stamps (message, review, last visit) "MMM dd, yyyy hh:mm:ss a".
 */
final class Store {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US);
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("MMM dd, yyyy hh:mm:ss a", Locale.US);

    static final Map<Long, JSONObject> users = new LinkedHashMap<>();
    static final Map<Long, JSONObject> rides = new LinkedHashMap<>();
    static final Map<Long, JSONObject> bookings = new LinkedHashMap<>();
    static final Map<Long, JSONObject> reviews = new LinkedHashMap<>();
    static final Map<Long, JSONObject> threads = new LinkedHashMap<>();
    static final Map<Long, JSONObject> messages = new LinkedHashMap<>();
    static final Map<Long, JSONObject> memberships = new LinkedHashMap<>();
    static final Map<Long, JSONObject> alerts = new LinkedHashMap<>();
    static final Map<Long, JSONObject> documents = new LinkedHashMap<>();
    /** GCM keys by user id, and the signed-out registrations by device id. */
    static final Map<String, String> gcmKeys = new HashMap<>();
    static final Map<String, JSONObject> devices = new HashMap<>();
    /** The last OTP sent to each mobile number. */
    static final Map<String, String> otps = new HashMap<>();
    /** "userId/notificationId" of the notifications marked read. */
    static final Set<String> readNotifications = new HashSet<>();

    static JSONArray places;
    static JSONArray circles;
    private static long lastId;

    private Store() {
    }

    static void reset() {
        for (Map<Long, JSONObject> map : allMaps()) {
            map.clear();
        }
        gcmKeys.clear();
        devices.clear();
        otps.clear();
        readNotifications.clear();
        // Circle ids come from the data file and stay below 100, so no stored id can equal one.
        lastId = 100;
        try {
            places = new JSONArray(text("places.json"));
            circles = new JSONArray(text("circles.json"));
        } catch (JSONException e) {
            throw new IllegalStateException("stand-in server data files are not valid JSON", e);
        }
    }

    private static List<Map<Long, JSONObject>> allMaps() {
        List<Map<Long, JSONObject>> maps = new ArrayList<>();
        maps.add(users);
        maps.add(rides);
        maps.add(bookings);
        maps.add(reviews);
        maps.add(threads);
        maps.add(messages);
        maps.add(memberships);
        maps.add(alerts);
        maps.add(documents);
        return maps;
    }

    /** One id sequence for every record, so an id never names two things. */
    static long newId() {
        return ++lastId;
    }

    /** The record under an id sent as a number or as text; null when there is none. */
    static JSONObject get(Map<Long, JSONObject> map, Object id) {
        try {
            return map.get(Long.parseLong(String.valueOf(id).trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    /** A data file of this package, or null. */
    static String text(String name) {
        try (InputStream in = Store.class.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** "Mon, Jun 3, 2030" (offer), "Jun 3, 2030" (stored) or "6/3/2030" (month first). */
    static LocalDate parseOfferDate(String text) {
        String value = text.trim();
        if (value.matches("[A-Za-z]+, .*")) {
            value = value.substring(value.indexOf(',') + 1).trim();
        }
        if (value.contains("/")) {
            String[] parts = value.split("/");
            return LocalDate.of(Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        }
        return LocalDate.parse(value, DATE);
    }

    /** "3/6/2030" as search and the ride alert send it: day first. */
    static LocalDate parseDayFirst(String text) {
        String[] parts = text.trim().split("/");
        return LocalDate.of(Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[0].trim()));
    }

    /** "9:05" or "09:05:00". */
    static LocalTime parseTime(String text) {
        String[] parts = text.trim().split(":");
        int seconds = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0;
        return LocalTime.of(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), seconds);
    }

    static LocalDate rideDate(JSONObject ride) {
        return LocalDate.parse(ride.optString(ConstantsUtil.JOURNEY_DATE_STRING), DATE);
    }

    static LocalDateTime rideStart(JSONObject ride) {
        return rideDate(ride).atTime(LocalTime.parse(ride.optString(ConstantsUtil.JOURNEY_TIME_STRING), TIME));
    }
}
