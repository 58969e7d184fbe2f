package stubserver;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.normeto.util.ConstantsUtil;

/**
 * The stand-in server's user/ web service: sign-in, email, mobile verification, push keys,
 * profile, identity documents, public profiles, reviews (a user's rating is the mean of the
 * reviews received) and, through Circles, manage-circles.
 */
final class Users {
    private static final Random RANDOM = new Random();
    private static final String[] FACEBOOK_FIELDS = {"firstName", "lastName", "gender", "dob", "location", "hometown", "workplace", "education"};
    private static final String[] PREFERENCES = {ConstantsUtil.CHAT_STRING, ConstantsUtil.MUSIC_STRING, ConstantsUtil.SMOKING_STRING,
            ConstantsUtil.PETS_STRING, ConstantsUtil.FOOD_STRING, ConstantsUtil.SHOW_PHONE_STRING, ConstantsUtil.RECEIVE_NEWSLETTER_STRING};

    private Users() {
    }

    static Object handle(String operation, List<String> args, StandInServer.Request request) throws Exception {
        String arg = args.isEmpty() ? "" : args.get(0);
        switch (operation) {
            case "add-user-new":
                return addUser(request.json());
            case "update-email":
                return updateEmail(request.json());
            case "verifyMobile":
                return sendOtp(request.json());
            case "mobile-verify":
                return mobileVerified(request.json());
            case "gcm-registration":
                JSONObject registration = request.json();
                Store.gcmKeys.put(registration.optString(ConstantsUtil.USER_ID_STRING), registration.getString(ConstantsUtil.GCM_REGISTRATION_KEY_STRING));
                return ConstantsUtil.RESPONSE_SUCCESS;
            case "bulk-gcm-registration":
                JSONObject device = request.json();
                Store.devices.put(device.optString(ConstantsUtil.ANDROID_DEVICE_ID_STRING), device);
                return ConstantsUtil.RESPONSE_SUCCESS;
            case "update-profile":
                return updateProfile(request.json());
            case "upload-id":
                return uploadDocument(request.json());
            case "get-public-profile":
                JSONObject user = Store.get(Store.users, arg);
                return user == null ? ConstantsUtil.RESPONSE_ERROR : publicView(user);
            case "get-reviews":
                return reviewsFor(Long.parseLong(arg));
            case "pending-reviews":
                return pendingReviews(Long.parseLong(arg));
            case "add-review":
                return addReview(request.json());
            case "manage-circles":
                return Circles.manage(request.json());
            case "notification-status":
                Store.readNotifications.add(arg + "/" + (args.size() > 1 ? args.get(1) : ""));
                return ConstantsUtil.RESPONSE_SUCCESS;
            default:
                return null;
        }
    }

    /** Finds the user with this Facebook id, or registers a new one, and answers the user object. */
    private static Object addUser(JSONObject details) throws JSONException {
        String fbId = details.optString(ConstantsUtil.FB_ID_STRING).trim();
        if (fbId.isEmpty()) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        JSONObject user = null;
        for (JSONObject existing : Store.users.values()) {
            if (existing.getString(ConstantsUtil.FB_ID_STRING).equals(fbId)) {
                user = existing;
            }
        }
        if (user == null) {
            long id = Store.newId();
            user = new JSONObject().put(ConstantsUtil.ID_STRING, id).put(ConstantsUtil.FB_ID_STRING, fbId)
                    .put(ConstantsUtil.PHONE_VERIFIED_STRING, ConstantsUtil.STATUS_NOT_OK)
                    .put(ConstantsUtil.EMAIL_VERIFIED_STRING, ConstantsUtil.STATUS_NOT_OK)
                    .put(ConstantsUtil.CHAT_STRING, 1).put(ConstantsUtil.MUSIC_STRING, 1).put(ConstantsUtil.SMOKING_STRING, 0)
                    .put(ConstantsUtil.PETS_STRING, 0).put(ConstantsUtil.FOOD_STRING, 1)
                    .put(ConstantsUtil.SHOW_PHONE_STRING, 0).put(ConstantsUtil.RECEIVE_NEWSLETTER_STRING, 1)
                    .put(ConstantsUtil.DATE_ADDED_STRING, Store.now());
            Store.users.put(id, user);
        }
        for (String field : FACEBOOK_FIELDS) {
            String value = details.optString(field).trim();
            if (!value.isEmpty() && !value.equals("null")) {
                user.put(field, value);
            }
        }
        String friends = details.optString(ConstantsUtil.FB_FRIENDS_STRING);
        user.put(ConstantsUtil.FB_FRIENDS_STRING, friends.matches("\\d+") ? Integer.parseInt(friends) : 0);
        // An address Facebook gives is one Facebook has confirmed.
        String email = details.optString(ConstantsUtil.EMAIL_STRING).trim();
        if (!user.has(ConstantsUtil.EMAIL_STRING) && email.contains("@")) {
            user.put(ConstantsUtil.EMAIL_STRING, email).put(ConstantsUtil.EMAIL_VERIFIED_STRING, ConstantsUtil.VERIFIED);
        }
        user.put(ConstantsUtil.LAST_VISITED_STRING, Store.now());
        return ownView(user);
    }

    private static JSONObject updateEmail(JSONObject request) throws JSONException {
        JSONObject user = Store.get(Store.users, request.optString(ConstantsUtil.USER_ID_STRING));
        String email = request.optString(ConstantsUtil.EMAIL_STRING).trim();
        if (user == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return new JSONObject().put(ConstantsUtil.ERROR_STRING, true).put(ConstantsUtil.STATUS_STRING, "Email could not be updated.");
        }
        if (!email.equals(user.optString(ConstantsUtil.EMAIL_STRING))) {
            user.put(ConstantsUtil.EMAIL_STRING, email).put(ConstantsUtil.EMAIL_VERIFIED_STRING, ConstantsUtil.STATUS_NOT_OK);
            System.out.println("[stand-in mail] to " + email + ": your email address was added to your profile.");
        }
        return new JSONObject().put(ConstantsUtil.ERROR_STRING, false).put(ConstantsUtil.STATUS_STRING, "Email updated successfully.");
    }

    /**
     * Makes a 4-digit OTP, "sends" it (prints the SMS) and answers it inside "cypher", at the
     * characters 4 to 7 that CognalysMobileVerificationActivity takes out.
     */
    private static Object sendOtp(JSONObject request) throws JSONException {
        String mobile = request.optString(ConstantsUtil.MOBILE_STRING).trim();
        if (!mobile.matches("\\d{10}")) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        String otp = String.format("%04d", RANDOM.nextInt(10000));
        Store.otps.put(mobile, otp);
        System.out.println("[stand-in SMS] to " + mobile + ": Your verification code is: " + otp);
        String cypher = randomDigits(4) + otp + randomDigits(4);
        return new JSONObject().put("cypher", cypher);
    }

    private static String randomDigits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(RANDOM.nextInt(10));
        }
        return digits.toString();
    }

    private static String mobileVerified(JSONObject request) throws JSONException {
        JSONObject user = Store.get(Store.users, request.optString(ConstantsUtil.USER_ID_STRING));
        String mobile = request.optString(ConstantsUtil.MOBILE_NUMBER_STRING).trim();
        if (user == null || mobile.isEmpty()) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        user.put(ConstantsUtil.PHONE_STRING, mobile).put(ConstantsUtil.PHONE_VERIFIED_STRING, ConstantsUtil.VERIFIED);
        return ConstantsUtil.RESPONSE_SUCCESS;
    }

    /** Takes the editable fields; a changed phone or email is no longer verified. */
    private static Object updateProfile(JSONObject profile) throws JSONException {
        JSONObject user = Store.get(Store.users, profile.optString(ConstantsUtil.ID_STRING));
        if (user == null) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        for (String field : new String[] {ConstantsUtil.BIODATA_STRING, ConstantsUtil.DOB_STRING}) {
            if (profile.has(field)) {
                user.put(field, profile.optString(field));
            }
        }
        String phone = profile.optString(ConstantsUtil.PHONE_STRING).trim();
        if (!phone.isEmpty() && !phone.equals(user.optString(ConstantsUtil.PHONE_STRING))) {
            user.put(ConstantsUtil.PHONE_STRING, phone).put(ConstantsUtil.PHONE_VERIFIED_STRING, ConstantsUtil.STATUS_NOT_OK);
        }
        String email = profile.optString(ConstantsUtil.EMAIL_STRING).trim();
        if (!email.isEmpty() && !email.equals(user.optString(ConstantsUtil.EMAIL_STRING))) {
            user.put(ConstantsUtil.EMAIL_STRING, email).put(ConstantsUtil.EMAIL_VERIFIED_STRING, ConstantsUtil.STATUS_NOT_OK);
        }
        for (String preference : PREFERENCES) {
            user.put(preference, profile.optInt(preference, user.optInt(preference)) == ConstantsUtil.STATUS_OK ? 1 : 0);
        }
        user.put(ConstantsUtil.LAST_VISITED_STRING, Store.now());
        return ownView(user);
    }

    /** Keeps the document ("dl" or "id", "type|number", image) and marks it pending (-1). */
    private static String uploadDocument(JSONObject document) throws JSONException {
        JSONObject user = Store.get(Store.users, document.optString(ConstantsUtil.USER_ID_STRING));
        String type = document.optString(ConstantsUtil.DOCUMENT_TYPE_STRING);
        String number = document.optString("documentNumber").trim();
        if (user == null || number.isEmpty() || !(type.equals("dl") || type.equals("id"))) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        long id = Store.newId();
        Store.documents.put(id, Store.copy(document).put(ConstantsUtil.ID_STRING, id).put(ConstantsUtil.DATE_ADDED_STRING, Store.now()));
        if (type.equals("dl")) {
            user.put(ConstantsUtil.DRIVING_LICENSE_STRING, number).put(ConstantsUtil.DRIVING_LICENSE_VERIFIED_STRING, -1);
        } else {
            user.put(ConstantsUtil.IDENTITY_PROOF_STRING, number).put(ConstantsUtil.IDENTITY_PROOF_VERIFIED_STRING, -1);
        }
        return ConstantsUtil.RESPONSE_SUCCESS;
    }

    /** The signed-in user's own object (userBO): everything kept, plus rating, rides offered and circles. */
    static JSONObject ownView(JSONObject user) throws JSONException {
        long id = user.getLong(ConstantsUtil.ID_STRING);
        int ridesOffered = 0;
        for (JSONObject ride : Store.rides.values()) {
            if (ride.getLong(ConstantsUtil.USER_ID_STRING) == id && ride.getInt(ConstantsUtil.STATUS_STRING) == ConstantsUtil.STATUS_OK) {
                ridesOffered++;
            }
        }
        return Store.copy(user)
                .put(ConstantsUtil.RATING_STRING, rating(id))
                .put(ConstantsUtil.RIDES_OFFERED_COUNT_STRING, ridesOffered)
                .put(ConstantsUtil.USER_CIRCLES_STRING, Circles.approvedCircles(id));
    }

    /** What other users see: no email, newsletter or document numbers; the phone only when shown. */
    static JSONObject publicView(JSONObject user) throws JSONException {
        JSONObject view = ownView(user);
        view.remove(ConstantsUtil.EMAIL_STRING);
        view.remove(ConstantsUtil.RECEIVE_NEWSLETTER_STRING);
        view.remove(ConstantsUtil.DRIVING_LICENSE_STRING);
        view.remove(ConstantsUtil.IDENTITY_PROOF_STRING);
        if (view.has(ConstantsUtil.PHONE_STRING) && view.getInt(ConstantsUtil.SHOW_PHONE_STRING) != ConstantsUtil.STATUS_OK) {
            view.put(ConstantsUtil.PHONE_STRING, "");
        }
        return view;
    }

    static JSONObject publicView(long userId) throws JSONException {
        return publicView(Store.users.get(userId));
    }

    /** Mean of the ratings received, to one decimal; 0 with none. */
    static double rating(long userId) throws JSONException {
        double sum = 0;
        int count = 0;
        for (JSONObject review : Store.reviews.values()) {
            if (review.getLong(ConstantsUtil.FOR_USER_ID_STRING) == userId) {
                sum += review.getInt(ConstantsUtil.RATING_STRING);
                count++;
            }
        }
        return count == 0 ? 0 : Math.round(sum / count * 10) / 10.0;
    }

    /** Reviews the user received, newest first, each with its author under byUser. */
    private static JSONArray reviewsFor(long userId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject review : Store.reviews.values()) {
            if (review.getLong(ConstantsUtil.FOR_USER_ID_STRING) == userId) {
                found.add(0, Store.copy(review).put(ConstantsUtil.BY_USER_STRING, publicView(review.getLong(ConstantsUtil.BY_USER_ID_STRING))));
            }
        }
        return new JSONArray(found);
    }

    /** The review a user gave for a booking, or null. */
    static JSONObject reviewBy(long userId, long bookingId) throws JSONException {
        for (JSONObject review : Store.reviews.values()) {
            if (review.getLong(ConstantsUtil.BY_USER_ID_STRING) == userId && review.getLong(ConstantsUtil.BOOKING_ID_STRING) == bookingId) {
                return review;
            }
        }
        return null;
    }

    /** A booking that can be reviewed: accepted, not cancelled, on a ride that took place. */
    private static boolean completed(JSONObject booking, JSONObject ride) throws JSONException {
        return booking.getInt(ConstantsUtil.APPROVED_STRING) == 1 && booking.getInt(ConstantsUtil.CANCELLED_STRING) == 0
                && ride.getInt(ConstantsUtil.STATUS_STRING) == ConstantsUtil.STATUS_OK
                && Store.rideStart(ride).isBefore(LocalDateTime.now());
    }

    /**
     * The completed bookings, as booker or as offerer, whose other party this user has not yet
     * reviewed: each booking with its ride (offerer under "offerer") and its booker. RESPONSE_EMPTY
     * when there are none.
     */
    private static Object pendingReviews(long userId) throws JSONException {
        JSONArray pending = new JSONArray();
        for (JSONObject booking : Store.bookings.values()) {
            JSONObject ride = Store.rides.get(booking.getLong(ConstantsUtil.RIDE_ID_STRING));
            boolean party = booking.getLong(ConstantsUtil.USER_ID_STRING) == userId || ride.getLong(ConstantsUtil.USER_ID_STRING) == userId;
            if (party && completed(booking, ride) && reviewBy(userId, booking.getLong(ConstantsUtil.ID_STRING)) == null) {
                JSONObject rideView = Rides.view(ride);
                rideView.put(ConstantsUtil.OFFERER_STRING, rideView.getJSONObject(ConstantsUtil.USER_STRING));
                pending.put(Store.copy(booking)
                        .put(ConstantsUtil.RIDE_STRING, rideView)
                        .put(ConstantsUtil.BOOKER_STRING, publicView(booking.getLong(ConstantsUtil.USER_ID_STRING))));
            }
        }
        return pending.length() == 0 ? ConstantsUtil.RESPONSE_EMPTY : pending;
    }

    /** One review per user and booking, between its booker and offerer, once the ride took place. */
    private static String addReview(JSONObject review) throws JSONException {
        JSONObject booking = Store.get(Store.bookings, review.optString(ConstantsUtil.BOOKING_ID_STRING));
        if (booking == null) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        JSONObject ride = Store.rides.get(booking.getLong(ConstantsUtil.RIDE_ID_STRING));
        long by = review.optLong(ConstantsUtil.BY_USER_ID_STRING);
        long to = review.optLong(ConstantsUtil.FOR_USER_ID_STRING);
        long booker = booking.getLong(ConstantsUtil.USER_ID_STRING);
        long offerer = ride.getLong(ConstantsUtil.USER_ID_STRING);
        int rating = (int) Math.round(review.optDouble(ConstantsUtil.RATING_STRING, 0));
        boolean parties = (by == booker && to == offerer) || (by == offerer && to == booker);
        if (!parties || rating < 1 || rating > 5 || !completed(booking, ride) || reviewBy(by, booking.getLong(ConstantsUtil.ID_STRING)) != null) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        long id = Store.newId();
        JSONObject stored = new JSONObject()
                .put(ConstantsUtil.ID_STRING, id)
                .put(ConstantsUtil.BY_USER_ID_STRING, by)
                .put(ConstantsUtil.FOR_USER_ID_STRING, to)
                .put(ConstantsUtil.RATING_STRING, rating)
                .put(ConstantsUtil.COMMENTS_STRING, review.optString(ConstantsUtil.COMMENTS_STRING))
                .put(ConstantsUtil.RECOMMEND_STRING, review.opt(ConstantsUtil.RECOMMEND_STRING))
                .put(ConstantsUtil.RIDE_ID_STRING, ride.getLong(ConstantsUtil.ID_STRING))
                .put(ConstantsUtil.BOOKING_ID_STRING, booking.getLong(ConstantsUtil.ID_STRING))
                .put(ConstantsUtil.FROM_LOCATION_STRING, review.optString(ConstantsUtil.FROM_LOCATION_STRING))
                .put(ConstantsUtil.TO_LOCATION_STRING, review.optString(ConstantsUtil.TO_LOCATION_STRING))
                .put(ConstantsUtil.JOURNEY_DATE_STRING, ride.getString(ConstantsUtil.JOURNEY_DATE_STRING))
                .put(ConstantsUtil.REVIEWER_STRING, by == offerer ? ConstantsUtil.OFFERER_STRING : ConstantsUtil.BOOKER_STRING)
                .put(ConstantsUtil.DATE_ADDED_STRING, Store.now());
        Store.reviews.put(id, stored);
        return ConstantsUtil.RESPONSE_SUCCESS;
    }

    /** Chat threads need the Facebook id as a number (getLong); other ids become 0. */
    static long numericFbId(JSONObject user) {
        String fbId = user.optString(ConstantsUtil.FB_ID_STRING);
        return fbId.matches("\\d{1,18}") ? Long.parseLong(fbId) : 0;
    }
}
