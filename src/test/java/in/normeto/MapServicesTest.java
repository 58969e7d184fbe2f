/*
 * Checks the map web services the app relies on by sending place autocomplete, place details and
 * directions requests over HTTP in the URL forms the app builds, then reading the answers with the
 * app's own parsers. get joins the maps_webservice string resource to a path and parses the body
 * as JSON. place chains an autocomplete lookup to a details lookup through the first prediction's
 * place_id. The directions test compares an encoded and a raw waypoint form, walks the decoded
 * path, checks the per-leg prices and durations, and compares the route's length against a direct
 * route.
 */
package in.normeto;

import static org.junit.Assert.*;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.DirectionsJSONParserUtil;
import in.normeto.util.GooglePlaceDetailsJSONParserUtil;

/** The stand-in's map web services, asked by plain HTTP in the forms the app sends, read by the app's parsers. */
public class MapServicesTest extends AppTestBase {

    private static JSONObject get(String path) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The body returned by AsyncTaskUtil.GET is parsed as one JSON object, so an answer that
        // is not JSON throws and fails the test; the path must carry its whole query string, since
        // nothing is appended.
        return new JSONObject(AsyncTaskUtil.GET(context.getString(R.string.maps_webservice) + path));
    }

    /** Autocomplete's first prediction for the text, then that place's details as the app reads them. */
    private static HashMap<String, String> place(String typed) throws Exception {
        // URLEncoder.encode turns the space in "mg road" into '+'. If nothing matches,
        // getJSONObject(0) below throws, so only texts with at least one prediction may be passed
        // here.
        JSONArray predictions = get("place/autocomplete/json?input=" + URLEncoder.encode(typed) + "&key=K").getJSONArray("predictions");
        JSONObject details = get("place/details/json?placeid=" + predictions.getJSONObject(0).getString("place_id") + "&key=K");
        // The parser returns a list of maps keyed by the ConstantsUtil names; only the first map
        // is used.
        HashMap<String, String> place = new GooglePlaceDetailsJSONParserUtil().parse(RuntimeEnvironment.getApplication(), details).get(0);
        // The details' formatted address must equal the prediction's description, which ties both
        // answers to the same place.
        assertEquals(predictions.getJSONObject(0).getString("description"), place.get(ConstantsUtil.FORMATTED_ADDRESS_STRING));
        return place;
    }

    @Test
    public void autocompleteAndDetailsAnswerFromThePlaceList() throws Exception {
        // A partial, lower-case text still resolves to the full address, its city and its
        // latitude, all compared as strings.
        HashMap<String, String> mgRoad = place("mg road");
        assertEquals("MG Road, Bengaluru, Karnataka, India", mgRoad.get(ConstantsUtil.FORMATTED_ADDRESS_STRING));
        assertEquals("Bengaluru", mgRoad.get(ConstantsUtil.CITY_STRING));
        assertEquals("12.9756", mgRoad.get(ConstantsUtil.LAT_STRING));
        HashMap<String, String> palace = place("Mysuru pal");
        assertEquals("Mysuru", palace.get(ConstantsUtil.CITY_STRING));
        assertEquals("76.6552", palace.get(ConstantsUtil.LNG_STRING));

        // A text matching nothing gives an empty predictions array rather than an error, while an
        // unknown placeid sent to details answers with status NOT_FOUND.
        JSONObject none = get("place/autocomplete/json?input=atlantis&key=K");
        assertEquals(0, none.getJSONArray("predictions").length());
        assertEquals("NOT_FOUND", get("place/details/json?placeid=atlantis&key=K").getString("status"));
    }

    @Test
    public void directionsRunThroughTheWaypointsInOrder() throws Exception {
        // The route ends in '&' so waypoints can be appended straight after it, and the bare route
        // is itself sent as the request with no waypoints.
        String route = "directions/json?origin=12.9352,77.6245&destination=13.1986,77.7066&sensor=false&";
        // OfferRideOneActivity encodes the stops, ViewRideActivity sends them as they are.
        JSONObject viaStop = get(route + "waypoints=optimize:true" + URLEncoder.encode("|12.9784,77.6408"));
        // URLEncoder sends '|' as %7C and ',' as %2C, while the raw form keeps the pipes and adds
        // a trailing '|'; both must yield identical JSON.
        assertEquals(viaStop.toString(), get(route + "waypoints=optimize:true|12.9784,77.6408|").toString());
        JSONObject direct = get(route);

        // get(0) takes the first route's points. Each point holds its LAT_STRING and LNG_STRING as
        // strings, so the checks compare text and not doubles.
        List<HashMap<String, String>> path = new DirectionsJSONParserUtil().parse(viaStop).get(0);
        assertEquals("12.9352", path.get(0).get(ConstantsUtil.LAT_STRING));
        assertEquals("77.7066", path.get(path.size() - 1).get(ConstantsUtil.LNG_STRING));
        // The |= collects a result over every point, so the stop only has to appear somewhere
        // along the path.
        boolean throughStop = false;
        for (HashMap<String, String> point : path) {
            throughStop |= point.get(ConstantsUtil.LAT_STRING).equals("12.9784") && point.get(ConstantsUtil.LNG_STRING).equals("77.6408");
        }
        assertTrue(throughStop);

        ArrayList<JSONObject> stops = new ArrayList<>();
        for (String name : new String[] {"Koramangala", "Indiranagar", "Airport"}) {
            stops.add(new JSONObject().put("name", name));
        }
        // getRouteData receives one named entry per place, three entries for two legs, and returns
        // a string that is parsed as a JSON array of the same length.
        JSONArray priced = new JSONArray(new DirectionsJSONParserUtil().getRouteData(viaStop, stops));
        JSONArray legs = viaStop.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
        assertEquals(3, priced.length());
        // Entry 0 is the origin and costs 0; entry i is priced from leg i-1.
        assertEquals(0, priced.getJSONObject(0).getInt(ConstantsUtil.PRICE_STRING));
        for (int i = 1; i < 3; i++) {
            JSONObject leg = legs.getJSONObject(i - 1);
            // Example: a 12400 m leg is 12.4 km; at a rate of 2 per km that is round(24.8) = 25.
            // Durations pass through unchanged.
            assertEquals(Math.round(leg.getJSONObject("distance").getLong("value") / 1000.0 * ConstantsUtil.PRICE_PER_KM),
                    priced.getJSONObject(i).getLong(ConstantsUtil.PRICE_STRING));
            assertEquals(leg.getJSONObject("duration").getLong("value"), priced.getJSONObject(i).getLong(ConstantsUtil.DURATION_STRING));
        }

        JSONArray directLegs = direct.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
        assertEquals(1, directLegs.length());
        // The two legs through the stop, summed, must be longer than the single leg of the direct
        // route, which shows that the waypoint changed the route.
        long viaMetres = legs.getJSONObject(0).getJSONObject("distance").getLong("value") + legs.getJSONObject(1).getJSONObject("distance").getLong("value");
        assertTrue(directLegs.getJSONObject(0).getJSONObject("distance").getLong("value") < viaMetres);
    }
}
