/*
 * Turns a place-details response into the map the rest of the app uses for a chosen place, and
 * records that place in the stored recent searches. parse builds the map, using getComponentName
 * to find the city. It then passes the same map to updateRecentSearches, which loads, reorders and
 * saves the list through CommonFunctionsUtil.
 */
package in.normeto.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a place-details response: result.geometry.location, result.formatted_address and the
 * city, the "locality" of result.address_components (the district, "administrative_area_level_2",
 * when there is no locality). The place is also put among the recent searches.
 */
public class GooglePlaceDetailsJSONParserUtil {

    /**
     * Returns a list holding the one place, as a map with "lat", "lng" (as strings), "city" and
     * "formattedAddress".
     */
    public List<HashMap<String, String>> parse(Context context, JSONObject jObject) throws JSONException {
        List<HashMap<String, String>> places = new ArrayList<HashMap<String, String>>();

        JSONObject jPlace = jObject.getJSONObject(ConstantsUtil.RESULT_STRING);
        JSONObject jLocation = jPlace.getJSONObject("geometry").getJSONObject(ConstantsUtil.LOCATION_STRING);

        JSONArray jComponents = jPlace.getJSONArray("address_components");
        // Components are searched in response order and the first one listing the type wins; a
        // place with neither type gets an empty city, not null.
        String city = getComponentName(jComponents, "locality");
        if (city.isEmpty()) {
            city = getComponentName(jComponents, "administrative_area_level_2");
        }

        HashMap<String, String> place = new HashMap<String, String>();
        place.put(ConstantsUtil.LAT_STRING, Double.toString(jLocation.getDouble(ConstantsUtil.LAT_STRING)));
        place.put(ConstantsUtil.LNG_STRING, Double.toString(jLocation.getDouble(ConstantsUtil.LNG_STRING)));
        place.put(ConstantsUtil.CITY_STRING, city);
        place.put(ConstantsUtil.FORMATTED_ADDRESS_STRING, jPlace.getString("formatted_address"));
        places.add(place);

        // Runs on every parse, so reading a place's details records it as a recent search. Because
        // the call is virtual, a subclass's override runs here instead.
        updateRecentSearches(place);
        return places;
    }

    /**
     * The long name of the first address component of the given type, or "" when there is none.
     */
    private String getComponentName(JSONArray jComponents, String type) throws JSONException {
        for (int i = 0; i < jComponents.length(); i++) {
            JSONObject jComponent = jComponents.getJSONObject(i);
            JSONArray jTypes = jComponent.getJSONArray("types");
            for (int j = 0; j < jTypes.length(); j++) {
                if (jTypes.getString(j).equals(type)) {
                    return jComponent.getString("long_name");
                }
            }
        }
        return "";
    }

    /**
     * Puts the selected place first after the two fixed entries of the stored recent searches,
     * keeping at most seven entries. A screen that holds the list itself overrides this.
     */
    public void updateRecentSearches(HashMap<String, String> selectedLocation) {
        // Index 0 holds the current location stored by MyApplicationUtil, and index 1 the other
        // fixed entry. The list must therefore already hold at least two entries, or add(2, ...)
        // throws IndexOutOfBoundsException.
        ArrayList<String> recentSearchesList = CommonFunctionsUtil.loadRecentSearches();
        try {
            int i;
            for (i = 0; i < recentSearchesList.size(); i++) {
                JSONObject oldObj = new JSONObject(recentSearchesList.get(i));
                // Addresses are compared ignoring case, so "Main Road" and "main road" count as
                // the same place. The stored entry is moved, not replaced by the new map.
                if (selectedLocation.get(ConstantsUtil.FORMATTED_ADDRESS_STRING).equalsIgnoreCase(oldObj.getString(ConstantsUtil.FORMATTED_ADDRESS_STRING))) {
                    recentSearchesList.remove(i);
                    recentSearchesList.add(2, oldObj.toString());
                    break;
                }
            }
            // After a match the loop broke early and the size is unchanged, so i is below the
            // size; i reaches the size only when no entry matched.
            if (i >= recentSearchesList.size()) {
                JSONObject obj = new JSONObject();
                obj.put(ConstantsUtil.LAT_STRING, Double.parseDouble(selectedLocation.get(ConstantsUtil.LAT_STRING)));
                obj.put(ConstantsUtil.LNG_STRING, Double.parseDouble(selectedLocation.get(ConstantsUtil.LNG_STRING)));
                obj.put(ConstantsUtil.CITY_STRING, selectedLocation.get(ConstantsUtil.CITY_STRING));
                obj.put(ConstantsUtil.FORMATTED_ADDRESS_STRING, selectedLocation.get(ConstantsUtil.FORMATTED_ADDRESS_STRING));
                recentSearchesList.add(2, obj.toString());
                // For example, with seven entries stored, adding one makes eight, and the entry
                // pushed to index 7, the oldest, is dropped.
                if (recentSearchesList.size() > 7) {
                    recentSearchesList.remove(7);
                }
            }
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
        }
        // ArrayList.toString joins the JSON strings as "[a, b]", which is itself JSON array text.
        CommonFunctionsUtil.saveRecentSearches(recentSearchesList.toString());
    }
}

