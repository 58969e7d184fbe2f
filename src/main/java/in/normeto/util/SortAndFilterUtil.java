/*
 * Narrows and orders ride lists held as org.json arrays for display. Each filter walks the input
 * array and puts the matching objects themselves, not copies, into a new JSONArray, so filters can
 * be chained in any order. getSortedRides copies the objects into a list, sorts it with one of
 * four comparators chosen by the PRICE_ and DATE_ constants, and wraps the result in a new array.
 * Dates are read with the "MMM d, yyyy" pattern, and the date comparators also read an "HH:mm:ss"
 * journeyTime through getDateTimeCalendarValue.
 */
package in.normeto.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SortAndFilterUtil {
    /**
     * Sort choices for getSortedRides; any other value leaves the input order unchanged.
     */
    public static final int PRICE_ASC = 0;
    public static final int PRICE_DESC = 1;
    public static final int DATE_ASC = 2;
    public static final int DATE_DESC = 3;

    /**
     * Keeps a booked ride when its nested ride is dated today or later, has status 1, and the
     * booking's cancelled flag is not 1. An entry whose journeyDate fails to parse is skipped,
     * while a missing key throws JSONException and ends the call.
     */
    public static JSONArray getActiveBookedRides(JSONArray originalBookedRides) throws JSONException{
        JSONArray activeBookedRides = new JSONArray();
        JSONObject bookedRide = new JSONObject();
        JSONObject ride = new JSONObject();

        Date journeyDateObj, todayDateObj;
        Date currentDate;
        String currentDateString;
        // Month names are read in English, as the data carries them.
        SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);

        for(int i = 0; i < originalBookedRides.length(); i++){
            bookedRide = originalBookedRides.getJSONObject(i);
            ride = bookedRide.getJSONObject("ride");
            try {
                journeyDateObj = df.parse(ride.getString("journeyDate"));
                currentDate = new Date();
                // Formatting now and parsing it back yields today's local midnight, the same form
                // df gives journey dates. A ride dated today therefore compares as 0 and is kept.
                currentDateString = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(currentDate);
                todayDateObj = df.parse(currentDateString);

                int journeyDateStatus = journeyDateObj.compareTo(todayDateObj);
                int rideStatus = ride.getInt("status");
                int bookingStatus = bookedRide.getInt("cancelled");

                if(journeyDateStatus >= 0 && rideStatus == 1 && bookingStatus != 1){
                    // Puts the original element, so the result shares its objects with the input.
                    activeBookedRides.put(originalBookedRides.get(i));
                }

            } catch (ParseException e) {
                if(MyApplicationUtil.isDebugMode()){
                    e.printStackTrace();
                }
            }
        }
        return activeBookedRides;
    }

    /**
     * Same rule as getActiveBookedRides, for offered rides. These carry journeyDate and status at
     * the top level and have no cancelled flag.
     */
    public static JSONArray getActiveOfferedRides(JSONArray originalOfferedRides) throws JSONException{
        JSONArray activeOfferedRides = new JSONArray();
        JSONObject offeredRide = new JSONObject();

        Date journeyDateObj, todayDateObj;
        Date currentDate;
        String currentDateString;
        SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);

        for(int i = 0; i < originalOfferedRides.length(); i++){
            offeredRide = originalOfferedRides.getJSONObject(i);
            try {
                journeyDateObj = df.parse(offeredRide.getString("journeyDate"));
                currentDate = new Date();
                currentDateString = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(currentDate);
                todayDateObj = df.parse(currentDateString);

                int journeyDateStatus = journeyDateObj.compareTo(todayDateObj);
                int rideStatus = offeredRide.getInt("status");

                if(journeyDateStatus >= 0 && rideStatus == 1){
                    activeOfferedRides.put(originalOfferedRides.get(i));
                }

            } catch (ParseException e) {
                if(MyApplicationUtil.isDebugMode()){
                    e.printStackTrace();
                }
            }
        }
        return activeOfferedRides;
    }

    /**
     * Keeps a ride when its offerer belongs to at least one circle in circlesIdList. Offerers
     * without the circles key contribute nothing, and an empty id list yields an empty result.
     */
    public static JSONArray getFilteredRidesByCircles(JSONArray originalRidesArray, List<Long> circlesIdList) throws JSONException{
        JSONArray filteredRidesArray = new JSONArray();
        JSONArray offererCircles;
        JSONObject offererCircle = new JSONObject();
        JSONObject offererUser = new JSONObject();

        for(int i = 0; i < originalRidesArray.length(); i++){
            offererUser = originalRidesArray.getJSONObject(i).getJSONObject(ConstantsUtil.USER_STRING);
            if(offererUser.has(ConstantsUtil.USER_CIRCLES_STRING)){
                try{
                    // The circles value is read as a string and parsed into an array, so it may
                    // arrive as JSON text. A bad parse or a circle without circleId drops just
                    // this ride, through the catch below.
                    offererCircles = new JSONArray(offererUser.getString(ConstantsUtil.USER_CIRCLES_STRING));
                    for(int j = 0; j < offererCircles.length(); j++){
                        offererCircle = offererCircles.getJSONObject(j);
                        // getLong gives a boxed Long, and contains matches it by value against the
                        // list's Long ids.
                        if(circlesIdList.contains(offererCircle.getLong("circleId"))){
                            filteredRidesArray.put(originalRidesArray.getJSONObject(i));
                            // Stopping at the first match keeps a ride from being added once for
                            // each circle it shares.
                            break;
                        }
                    }
                }catch (Exception e){
                    if(MyApplicationUtil.isDebugMode()){
                        e.printStackTrace();
                    }
                }
            }
        }
        return filteredRidesArray;
    }

    /**
     * Keeps rides on exactly the selected day, comparing midnight dates parsed with the same
     * pattern. An unparseable selected date returns an empty array. An unparseable journeyDate
     * stops the scan and returns only the matches found before it.
     */
    public static JSONArray getFilteredRidesByJourneyDate(JSONArray originalRidesArray, String selectedDateString) throws JSONException{
        JSONArray filteredRidesArray = new JSONArray();
        Date selectedDate, journeyDate;
        SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        try {
            selectedDate = df.parse(selectedDateString);
            for(int i = 0; i < originalRidesArray.length(); i++){
                journeyDate = df.parse(originalRidesArray.getJSONObject(i).getString("journeyDate"));
                if(selectedDate.compareTo(journeyDate) == 0){
                    filteredRidesArray.put(originalRidesArray.getJSONObject(i));
                }
            }
        } catch (ParseException e) {
            if(MyApplicationUtil.isDebugMode()){
                e.printStackTrace();
            }
        }
        return filteredRidesArray;
    }

    public static JSONArray getFilteredRidesByMinimumSeats(JSONArray originalRidesArray, int numberOfSeats) throws JSONException{
        JSONArray filteredRidesArray = new JSONArray();
        for(int i = 0; i < originalRidesArray.length(); i++){
            // The test is inclusive: a ride with 2 free seats passes a minimum of 2.
            if(originalRidesArray.getJSONObject(i).getInt("seatsAvailable") >= numberOfSeats){
                filteredRidesArray.put(originalRidesArray.getJSONObject(i));
            }
        }
        return filteredRidesArray;
    }

    public static JSONArray getFilteredRidesByMinimumRating(JSONArray originalRidesArray, int rating) throws JSONException{
        JSONArray filteredRidesArray = new JSONArray();
        for(int i = 0; i < originalRidesArray.length(); i++){
            // Reads the offerer's rating from the nested "user" object and keeps the ride when the
            // rating is at least the given minimum.
            if(originalRidesArray.getJSONObject(i).getJSONObject("user").getInt("rating") >= rating){
                filteredRidesArray.put(originalRidesArray.getJSONObject(i));
            }
        }
        return filteredRidesArray;
    }

    public static JSONArray getFilteredRidesByDistanceRange(JSONArray originalRidesArray, double minDistance, double maxDistance) throws JSONException{
        JSONArray filteredRidesArray = new JSONArray();
        for(int i = 0; i < originalRidesArray.length(); i++){
            // Both bounds are inclusive on fromDistance, so a minDistance greater than maxDistance
            // returns an empty array.
            if(originalRidesArray.getJSONObject(i).getDouble("fromDistance") >= minDistance && originalRidesArray.getJSONObject(i).getDouble("fromDistance") <= maxDistance){
                filteredRidesArray.put(originalRidesArray.getJSONObject(i));
            }
        }
        return filteredRidesArray;
    }

    public static JSONArray getSortedRides(JSONArray originalRidesArray, int sortOperation) throws JSONException{
        List<JSONObject> list = new ArrayList<JSONObject>();
        // getJSONObject throws if any element is not an object, so the sort never runs on mixed
        // input.
        for(int i = 0; i < originalRidesArray.length(); i++){
            list.add(originalRidesArray.getJSONObject(i));
        }
        // Collections.sort is stable, so rides with an equal price or date keep their input order.
        if(sortOperation == PRICE_ASC) {
            Collections.sort(list, new sortBasedOnRidePriceAsc());
        }else if(sortOperation == PRICE_DESC) {
            Collections.sort(list, new sortBasedOnRidePriceDesc());
        }else if(sortOperation == DATE_ASC) {
            Collections.sort(list, new sortBasedOnRideDateAsc());
        }else if(sortOperation == DATE_DESC){
            Collections.sort(list, new sortBasedOnRideDateDesc());
        }
        // The new array wraps the same sorted objects, not copies.
        JSONArray resultArray = new JSONArray(list);
        return resultArray;
    }

    /**
     * Orders by seatPrice ascending, for example 50 before 80. If either side lacks a numeric
     * seatPrice, the pair compares as equal.
     */
    private static class sortBasedOnRidePriceAsc implements Comparator<JSONObject>{
        @Override
        public int compare(JSONObject lhs, JSONObject rhs){
            int compareValue;
            try{
                Double lhsObj = lhs.getDouble("seatPrice");
                Double rhsObj = rhs.getDouble("seatPrice");
                compareValue = lhsObj.compareTo(rhsObj);
            } catch (JSONException e) {
                compareValue = 0;
                if(MyApplicationUtil.isDebugMode()){
                    e.printStackTrace();
                }
            }
            return compareValue;
        }
    }

    /**
     * Swapping the arguments gives descending price order; missing prices again compare as equal.
     */
    private static class sortBasedOnRidePriceDesc implements Comparator<JSONObject>{
        @Override
        public int compare(JSONObject lhs, JSONObject rhs){
            int compareValue;
            try{
                Double lhsObj = lhs.getDouble("seatPrice");
                Double rhsObj = rhs.getDouble("seatPrice");
                compareValue = rhsObj.compareTo(lhsObj);
            } catch (JSONException e) {
                compareValue = 0;
                if(MyApplicationUtil.isDebugMode()){
                    e.printStackTrace();
                }
            }
            return compareValue;
        }
    }


    /**
     * Orders by journeyDate and journeyTime combined into one instant, earliest first. A missing
     * field makes the pair compare as equal.
     */
    private static class sortBasedOnRideDateAsc implements Comparator<JSONObject>{
        @Override
        public int compare(JSONObject lhs, JSONObject rhs){
            int compareValue;
            try{
                String lhsDate = lhs.getString("journeyDate");
                String lhsTime = lhs.getString("journeyTime");
                String rhsDate = rhs.getString("journeyDate");
                String rhsTime = rhs.getString("journeyTime");
                Calendar lhsCalendar = getDateTimeCalendarValue(lhsDate, lhsTime);
                Calendar rhsCalendar = getDateTimeCalendarValue(rhsDate, rhsTime);
                compareValue = lhsCalendar.compareTo(rhsCalendar);
            } catch (JSONException e) {
                compareValue = 0;
                if(MyApplicationUtil.isDebugMode()) {
                    e.printStackTrace();
                }
            }
            return compareValue;
        }
    }

    /**
     * Uses the same combined instant as the ascending comparator, but puts the latest first.
     */
    private static class sortBasedOnRideDateDesc implements Comparator<JSONObject>{
        @Override
        public int compare(JSONObject lhs, JSONObject rhs){
            int compareValue;
            try{
                String lhsDate = lhs.getString("journeyDate");
                String lhsTime = lhs.getString("journeyTime");
                String rhsDate = rhs.getString("journeyDate");
                String rhsTime = rhs.getString("journeyTime");
                Calendar lhsCalendar = getDateTimeCalendarValue(lhsDate, lhsTime);
                Calendar rhsCalendar = getDateTimeCalendarValue(rhsDate, rhsTime);
                compareValue = rhsCalendar.compareTo(lhsCalendar);
            } catch (JSONException e) {
                compareValue = 0;
                if(MyApplicationUtil.isDebugMode()){
                    e.printStackTrace();
                }
            }
            return compareValue;
        }
    }

    /**
     * Builds a Calendar at the ride's local date and time of day. The date parses to local
     * midnight. The time, parsed alone, is an instant on the epoch day, so its millisecond value
     * is the time of day minus the zone offset on that day. For example, with an offset of +05:30,
     * "10:00:00" gives 16,200,000 ms; adding 19,800,000 ms gives 36,000,000 ms, exactly 10 hours
     * after midnight.
     */
    private static Calendar getDateTimeCalendarValue(String journeyDate, String journeyTime){
        SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
        // If either parse fails, the calendar keeps the current moment, so such a ride sorts as if
        // it left now.
        Calendar cal = Calendar.getInstance();
        long estimatedTimeStamp;
        // the default zone's offset on the epoch day, which the time-only parse took off
        long shiftGMT = TimeZone.getDefault().getOffset(0L);
        try{
            Date dateObj = df.parse(journeyDate);
            Date timeObj = tf.parse(journeyTime);
            estimatedTimeStamp = dateObj.getTime() + timeObj.getTime() + shiftGMT;
            cal.setTimeInMillis(estimatedTimeStamp);
        } catch (ParseException e) {
            if(MyApplicationUtil.isDebugMode()){
                e.printStackTrace();
            }
        }
        return cal;
    }
}
