package stubserver;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.normeto.util.ConstantsUtil;

/**
 * The stand-in server's manage-circles (under user/): the circles of circles.json and users'
 * membership requests. The server approves a request at once for a circle whose "approval" is
 * "open"; for one whose approval is "document" (the app asks for a document by mail) the request
 * stays pending approval. Members of a circle are its approved members.
 */
final class Circles {
    private Circles() {
    }

    static Object manage(JSONObject request) throws JSONException {
        String operation = request.optString(ConstantsUtil.OPERATION_NAME_STRING);
        long userId = request.optLong(ConstantsUtil.USER_ID_STRING, -1);
        JSONObject circle = circle(request.optLong(ConstantsUtil.CIRCLE_ID_STRING, -1));
        switch (operation) {
            case ConstantsUtil.GET_ALL_CIRCLES_STRING:
                JSONArray all = new JSONArray();
                for (int i = 0; i < Store.circles.length(); i++) {
                    all.put(view(Store.circles.getJSONObject(i)));
                }
                return all;
            case ConstantsUtil.GET_USER_CIRCLES_STRING:
                return memberships(userId, false);
            case ConstantsUtil.ADD_TO_CIRCLE_STRING:
                return join(userId, circle);
            case ConstantsUtil.REMOVE_FROM_CIRCLE_STRING:
                JSONObject membership = Store.get(Store.memberships, request.optString(ConstantsUtil.ID_STRING));
                if (membership == null || membership.getLong(ConstantsUtil.USER_ID_STRING) != userId) {
                    return ConstantsUtil.RESPONSE_ERROR;
                }
                Store.memberships.remove(membership.getLong(ConstantsUtil.ID_STRING));
                return ConstantsUtil.RESPONSE_SUCCESS;
            case ConstantsUtil.CIRCLE_MEMBERS_STRING:
                return circle == null ? ConstantsUtil.RESPONSE_ERROR : new JSONObject().put("circleMembersString", members(circle).toString());
            case ConstantsUtil.CIRCLE_RIDES_STRING:
                return circle == null ? ConstantsUtil.RESPONSE_ERROR : new JSONObject().put("circleRidesString", rides(circle).toString());
            default:
                return ConstantsUtil.RESPONSE_ERROR;
        }
    }

    private static JSONObject circle(long id) throws JSONException {
        for (int i = 0; i < Store.circles.length(); i++) {
            if (Store.circles.getJSONObject(i).getLong(ConstantsUtil.ID_STRING) == id) {
                return Store.circles.getJSONObject(i);
            }
        }
        return null;
    }

    /** A circle as the app reads it (the approval rule stays on the server). */
    private static JSONObject view(JSONObject circle) throws JSONException {
        JSONObject view = Store.copy(circle);
        view.remove("approval");
        return view;
    }

    /** Refuses an unknown user or circle and a circle already joined or asked for. */
    private static String join(long userId, JSONObject circle) throws JSONException {
        if (Store.users.get(userId) == null || circle == null) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        for (JSONObject membership : Store.memberships.values()) {
            if (membership.getLong(ConstantsUtil.USER_ID_STRING) == userId
                    && membership.getLong(ConstantsUtil.CIRCLE_ID_STRING) == circle.getLong(ConstantsUtil.ID_STRING)) {
                return ConstantsUtil.RESPONSE_ERROR;
            }
        }
        long id = Store.newId();
        Store.memberships.put(id, new JSONObject()
                .put(ConstantsUtil.ID_STRING, id)
                .put(ConstantsUtil.USER_ID_STRING, userId)
                .put(ConstantsUtil.CIRCLE_ID_STRING, circle.getLong(ConstantsUtil.ID_STRING))
                .put(ConstantsUtil.APPROVED_STRING, "open".equals(circle.optString("approval")) ? 1 : 0)
                .put(ConstantsUtil.DATE_ADDED_STRING, Store.now()));
        return ConstantsUtil.RESPONSE_SUCCESS;
    }

    /**
     * A user's circles: each membership with its circle both flat (circleName, circleAltName) and
     * whole (under "circle").
     */
    private static JSONArray memberships(long userId, boolean approvedOnly) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject membership : Store.memberships.values()) {
            if (membership.getLong(ConstantsUtil.USER_ID_STRING) != userId
                    || (approvedOnly && membership.getInt(ConstantsUtil.APPROVED_STRING) != 1)) {
                continue;
            }
            JSONObject circle = circle(membership.getLong(ConstantsUtil.CIRCLE_ID_STRING));
            found.put(Store.copy(membership)
                    .put(ConstantsUtil.CIRCLE_NAME_STRING, circle.getString(ConstantsUtil.NAME_STRING))
                    .put(ConstantsUtil.CIRCLE_ALT_NAME_STRING, circle.getString(ConstantsUtil.ALTERNATE_NAME_STRING))
                    .put(ConstantsUtil.CIRCLE_STRING, view(circle)));
        }
        return found;
    }

    /** The circles a user belongs to, as user objects carry them ("userCircles"). */
    static JSONArray approvedCircles(long userId) throws JSONException {
        return memberships(userId, true);
    }

    private static boolean isMember(long userId, JSONObject circle) throws JSONException {
        for (JSONObject membership : Store.memberships.values()) {
            if (membership.getLong(ConstantsUtil.USER_ID_STRING) == userId && membership.getInt(ConstantsUtil.APPROVED_STRING) == 1
                    && membership.getLong(ConstantsUtil.CIRCLE_ID_STRING) == circle.getLong(ConstantsUtil.ID_STRING)) {
                return true;
            }
        }
        return false;
    }

    /** The approved members' public profiles, each also under its "userId". */
    private static JSONArray members(JSONObject circle) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject user : Store.users.values()) {
            if (isMember(user.getLong(ConstantsUtil.ID_STRING), circle)) {
                found.put(Users.publicView(user).put(ConstantsUtil.USER_ID_STRING, user.getLong(ConstantsUtil.ID_STRING)));
            }
        }
        return found;
    }

    /** The approved members' active rides from today on. */
    private static JSONArray rides(JSONObject circle) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject ride : Store.rides.values()) {
            if (isMember(ride.getLong(ConstantsUtil.USER_ID_STRING), circle) && ride.getInt(ConstantsUtil.STATUS_STRING) == ConstantsUtil.STATUS_OK
                    && !Store.rideDate(ride).isBefore(LocalDate.now())) {
                found.put(Rides.view(ride));
            }
        }
        return found;
    }
}
