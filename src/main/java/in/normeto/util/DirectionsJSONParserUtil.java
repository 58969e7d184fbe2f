/*
 * Turns a directions response into data the screens can use. parse flattens every step polyline of
 * each route into one point list, and getRouteData pairs the stops with the first route's legs to
 * give each stop a duration and a price. decodePoly does the polyline decoding for parse. The two
 * public methods share no state, and any missing key throws JSONException to the caller.
 */
package in.normeto.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a directions response: routes[].legs[].steps[].polyline.points, and each leg's distance
 * (metres) and duration (seconds).
 */
public class DirectionsJSONParserUtil {

    /**
     * Returns one list of points per route, each point a map with "lat" and "lng" as strings, in
     * driving order.
     */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();

        JSONArray jRoutes = jObject.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            // Legs and steps are appended without separators, so each route becomes one continuous
            // line from the first step's start to the last step's end.
            List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < jLegs.length(); j++) {
                JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
                for (int k = 0; k < jSteps.length(); k++) {
                    String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    for (double[] point : decodePoly(polyline)) {
                        HashMap<String, String> hm = new HashMap<String, String>();
                        hm.put(ConstantsUtil.LAT_STRING, Double.toString(point[0]));
                        hm.put(ConstantsUtil.LNG_STRING, Double.toString(point[1]));
                        path.add(hm);
                    }
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /**
     * Returns the stops of the first route as a JSON array string. Each stop is a copy of the
     * given stop object with "duration" (seconds) and "price" added: the first stop has 0 for
     * both, every other stop the duration of the leg that ends there and a price of PRICE_PER_KM
     * for each km of that leg, rounded to whole units. When the service reordered the stops in
     * between (waypoint_order), they are listed in that driving order.
     */
    public String getRouteData(JSONObject jObject, ArrayList<JSONObject> stopoverObjectList) throws JSONException {
        JSONObject route = jObject.getJSONArray("routes").getJSONObject(0);
        JSONArray jLegs = route.getJSONArray("legs");
        JSONArray waypointOrder = route.optJSONArray("waypoint_order");

        // The list holds origin, waypoints and destination, and leg i-1 ends at stop i. A list
        // longer than the number of legs plus one therefore makes getJSONObject throw.
        int lastIndex = stopoverObjectList.size() - 1;
        JSONArray stopovers = new JSONArray();
        for (int i = 0; i <= lastIndex; i++) {
            int stopIndex = i;
            // Origin and destination keep their places, and only middle stops are remapped. For
            // example, with four stops and waypoint_order [1, 0], i = 1 takes stop 2 and i = 2
            // takes stop 1, matching the order in which the legs are driven.
            if (waypointOrder != null && i > 0 && i < lastIndex) {
                stopIndex = waypointOrder.getInt(i - 1) + 1;
            }
            // Rebuilding the object from its string gives a new object, so the caller's stop
            // objects do not receive the added keys.
            JSONObject stopover = new JSONObject(stopoverObjectList.get(stopIndex).toString());
            if (i == 0) {
                stopover.put(ConstantsUtil.DURATION_STRING, 0);
                stopover.put(ConstantsUtil.PRICE_STRING, 0);
            } else {
                JSONObject leg = jLegs.getJSONObject(i - 1);
                // Distance arrives in metres. For example, 12345 m is 12.345 km, and with a
                // PRICE_PER_KM of 5 the price is round(61.725) = 62.
                double distanceKm = leg.getJSONObject("distance").getLong("value") / 1000.0;
                stopover.put(ConstantsUtil.DURATION_STRING, leg.getJSONObject("duration").getLong("value"));
                stopover.put(ConstantsUtil.PRICE_STRING, Math.round(distanceKm * ConstantsUtil.PRICE_PER_KM));
            }
            stopovers.put(stopover);
        }
        return stopovers.toString();
    }

    /**
     * Decodes an encoded polyline into {latitude, longitude} pairs.
     */
    private List<double[]> decodePoly(String encoded) {
        List<double[]> poly = new ArrayList<double[]>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        // Each character minus 63 gives six bits: the low five are the next chunk of the value,
        // least significant first, and a set 0x20 bit means another chunk follows.
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit holds the sign: result 4 gives +2, and result 3 gives ~1 = -2. Each
            // value is a change from the previous point, so lat and lng accumulate.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            // Values are in units of 1e-5 degrees, so 3850000 becomes 38.5. An empty string gives
            // an empty list, and a string cut off inside a pair throws
            // StringIndexOutOfBoundsException.
            poly.add(new double[]{lat / 1E5, lng / 1E5});
        }
        return poly;
    }
}
