/*
 * Answers the app's calls to Google's map web services from local data. No API key is read,
 * whereas Google's services answer REQUEST_DENIED without one. handle takes the path after its
 * first two segments to choose autocomplete, details or directions, and an unknown service gives
 * null. Each leg is a straight lat/lng line with an estimated length and time: for example, a 1 km
 * great-circle hop becomes round(1000 × 1.3) = 1300 m and round(1300 / 8.33) = 156 s, shown as "3
 * mins".
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in server's answers for Google's map web services, as the app calls them: place
 * autocomplete and place details answer from places.json; directions computes a route through
 * origin, waypoints (in the given order, "optimize:true" or not) and destination. A leg's distance
 * is the great-circle distance times a road factor, its duration follows from an average city
 * speed, and its polyline is a few points between its ends in Google's encoded polyline format.
 */
final class Maps {
    static final double ROAD_FACTOR = 1.3;
    static final double AVERAGE_SPEED_KMH = 30;
    private static final int POINTS_PER_LEG = 6;
    private static final int MAX_PREDICTIONS = 5;

    private Maps() {
    }

    static Object handle(StandInServer.Request request) throws JSONException {
        String service = String.join("/", request.path.subList(2, request.path.size()));
        switch (service) {
            case "place/autocomplete/json":
                return autocomplete(request.query.get("input"));
            case "place/details/json":
                return details(request.query.get("placeid"));
            case "directions/json":
                return directions(request.query);
            default:
                return null;
        }
    }

    private static JSONObject autocomplete(String input) throws JSONException {
        JSONObject answer = new JSONObject();
        if (input == null || input.trim().isEmpty()) {
            return answer.put("predictions", new JSONArray()).put("status", "INVALID_REQUEST");
        }
        String[] words = input.toLowerCase(Locale.US).split("[\\s,]+");
        JSONArray predictions = new JSONArray();
        for (int i = 0; i < Store.places.length() && predictions.length() < MAX_PREDICTIONS; i++) {
            JSONObject place = Store.places.getJSONObject(i);
            String text = (place.getString("name") + " " + place.getString("formatted_address")).toLowerCase(Locale.US);
            boolean matches = true;
            for (String word : words) {
                matches &= word.isEmpty() || text.contains(word);
            }
            if (matches) {
                predictions.put(new JSONObject()
                        .put("description", place.getString("formatted_address"))
                        .put("place_id", place.getString("place_id")));
            }
        }
        return answer.put("predictions", predictions).put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS");
    }

    private static JSONObject details(String placeId) throws JSONException {
        for (int i = 0; i < Store.places.length(); i++) {
            JSONObject place = Store.places.getJSONObject(i);
            if (place.getString("place_id").equals(placeId)) {
                JSONArray components = new JSONArray();
                if (!place.getString("name").equals(place.getString("locality"))) {
                    components.put(component(place.getString("name"), "sublocality", "political"));
                }
                components.put(component(place.getString("locality"), "locality", "political"));
                components.put(component(place.getString("state"), "administrative_area_level_1", "political"));
                // The country is always India here, whatever the coordinates, where Google names
                // the place's real country.
                components.put(component("India", "country", "political").put("short_name", "IN"));
                JSONObject result = new JSONObject()
                        .put("place_id", placeId)
                        .put("name", place.getString("name"))
                        .put("formatted_address", place.getString("formatted_address"))
                        .put("address_components", components)
                        .put("geometry", new JSONObject().put("location", latLng(place.getDouble("lat"), place.getDouble("lng"))));
                return new JSONObject().put("result", result).put("status", "OK");
            }
        }
        // A missing placeid falls through to NOT_FOUND here, where Google answers INVALID_REQUEST.
        return new JSONObject().put("status", "NOT_FOUND");
    }

    private static JSONObject component(String name, String type, String type2) throws JSONException {
        return new JSONObject().put("long_name", name).put("short_name", name)
                .put("types", new JSONArray().put(type).put(type2));
    }

    private static JSONObject directions(java.util.Map<String, String> query) throws JSONException {
        List<double[]> points = new ArrayList<>();
        double[] origin = point(query.get("origin"));
        double[] destination = point(query.get("destination"));
        if (origin == null || destination == null) {
            return new JSONObject().put("routes", new JSONArray()).put("status", "NOT_FOUND");
        }
        points.add(origin);
        JSONArray waypointOrder = new JSONArray();
        String waypoints = query.get("waypoints");
        if (waypoints != null) {
            for (String waypoint : waypoints.split("\\|")) {
                // A "via:" waypoint fails to parse and gives NOT_FOUND, where Google routes
                // through it without ending a leg.
                if (waypoint.trim().isEmpty() || waypoint.trim().startsWith("optimize:")) {
                    continue;
                }
                double[] stop = point(waypoint);
                if (stop == null) {
                    return new JSONObject().put("routes", new JSONArray()).put("status", "NOT_FOUND");
                }
                waypointOrder.put(points.size() - 1);
                points.add(stop);
            }
        }
        points.add(destination);

        JSONArray legs = new JSONArray();
        List<double[]> overview = new ArrayList<>();
        double north = -90, south = 90, east = -180, west = 180;
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] from = points.get(i);
            double[] to = points.get(i + 1);
            long metres = roadMetres(from[0], from[1], to[0], to[1]);
            long seconds = seconds(metres);
            List<double[]> line = new ArrayList<>();
            for (int k = 0; k < POINTS_PER_LEG; k++) {
                double f = k / (double) (POINTS_PER_LEG - 1);
                line.add(new double[] {from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f});
            }
            overview.addAll(i == 0 ? line : line.subList(1, line.size()));
            // Each leg has this single step, where Google splits a leg into many turn-by-turn
            // steps.
            JSONObject step = new JSONObject()
                    .put("distance", distance(metres))
                    .put("duration", duration(seconds))
                    .put("start_location", latLng(from[0], from[1]))
                    .put("end_location", latLng(to[0], to[1]))
                    .put("polyline", new JSONObject().put("points", encode(line)))
                    .put("html_instructions", "Head to " + address(to))
                    .put("travel_mode", "DRIVING");
            legs.put(new JSONObject()
                    .put("distance", distance(metres))
                    .put("duration", duration(seconds))
                    .put("start_address", address(from))
                    .put("end_address", address(to))
                    .put("start_location", latLng(from[0], from[1]))
                    .put("end_location", latLng(to[0], to[1]))
                    .put("steps", new JSONArray().put(step)));
        }
        for (double[] p : points) {
            north = Math.max(north, p[0]);
            south = Math.min(south, p[0]);
            east = Math.max(east, p[1]);
            west = Math.min(west, p[1]);
        }
        JSONObject route = new JSONObject()
                .put("summary", address(origin) + " to " + address(destination))
                .put("legs", legs)
                .put("waypoint_order", waypointOrder)
                .put("overview_polyline", new JSONObject().put("points", encode(overview)))
                .put("bounds", new JSONObject().put("northeast", latLng(north, east)).put("southwest", latLng(south, west)));
        return new JSONObject().put("routes", new JSONArray().put(route)).put("status", "OK");
    }

    /** "12.97,77.59" as the app sends points; null for anything else. */
    private static double[] point(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The nearest listed place within 2 km, else the coordinates. */
    private static String address(double[] p) throws JSONException {
        String best = String.format(Locale.US, "%.5f,%.5f", p[0], p[1]);
        double bestKm = 2;
        for (int i = 0; i < Store.places.length(); i++) {
            JSONObject place = Store.places.getJSONObject(i);
            double km = km(p[0], p[1], place.getDouble("lat"), place.getDouble("lng"));
            if (km < bestKm) {
                bestKm = km;
                best = place.getString("formatted_address");
            }
        }
        return best;
    }

    private static JSONObject latLng(double lat, double lng) throws JSONException {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }

    private static JSONObject distance(long metres) throws JSONException {
        String text = metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0);
        return new JSONObject().put("text", text).put("value", metres);
    }

    private static JSONObject duration(long seconds) throws JSONException {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        String text = minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins")
                : (minutes / 60) + (minutes / 60 == 1 ? " hour " : " hours ") + (minutes % 60) + " mins";
        return new JSONObject().put("text", text).put("value", seconds);
    }

    /** Great-circle kilometres. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static long roadMetres(double lat1, double lng1, double lat2, double lng2) {
        return Math.round(km(lat1, lng1, lat2, lng2) * 1000 * ROAD_FACTOR);
    }

    static long seconds(long metres) {
        return Math.round(metres / (AVERAGE_SPEED_KMH * 1000 / 3600));
    }

    /** Google's encoded polyline algorithm. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long previousLat = 0;
        long previousLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - previousLat, out);
            encodeValue(lng - previousLng, out);
            previousLat = lat;
            previousLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
