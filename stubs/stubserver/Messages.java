/*
 * Each message operation goes from handle to helpers that read and write the shared Store maps of
 * threads, messages and users. Threads and messages are JSON objects linked only by the message's
 * thread id, which messagesOf finds by scanning every message in the order Store.messages yields
 * them. store saves a message and moves the writer's read marker to it, and conversation moves the
 * reader's marker to each message it lists, ending on the last. threadsOf then counts as unread
 * only the other party's messages whose id is above that marker, and it orders threads by the id
 * of their last message.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.normeto.util.ConstantsUtil;

/**
 * The stand-in server's message/ web service: one thread per ride and pair of users, messages per
 * thread, and for each user the id of the last message read in each thread ("read_<userId>"), from
 * which the unread counts follow. Loading a conversation, or writing in it, reads it.
 */
final class Messages {
    private Messages() {
    }

    static Object handle(String operation, List<String> args, StandInServer.Request request) throws Exception {
        switch (operation) {
            case "get-threads":
                return threadsOf(Long.parseLong(args.get(0)));
            case "ride-messages":
                long sender = Long.parseLong(args.get(0));
                return conversation(find(args.get(2), sender, Long.parseLong(args.get(1))), sender);
            case "get-messages":
                return conversation(Store.get(Store.threads, args.get(1)), Long.parseLong(args.get(0)));
            case "add-thread":
                return addThread(request.json());
            case "add-message":
                return addMessage(request.json());
            default:
                return null;
        }
    }

    /** The thread of this ride between these two users, whoever started it; null when there is none. */
    private static JSONObject find(String rideId, long a, long b) throws JSONException {
        for (JSONObject thread : Store.threads.values()) {
            long one = thread.getLong(ConstantsUtil.USER_ONE_STRING);
            long two = thread.getLong(ConstantsUtil.USER_TWO_STRING);
            if (thread.getString(ConstantsUtil.RIDE_ID_STRING).equals(rideId.trim()) && ((one == a && two == b) || (one == b && two == a))) {
                return thread;
            }
        }
        return null;
    }

    private static List<JSONObject> messagesOf(JSONObject thread) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : Store.messages.values()) {
            if (message.getLong(ConstantsUtil.THREAD_ID_STRING) == thread.getLong(ConstantsUtil.ID_STRING)) {
                found.add(message);
            }
        }
        return found;
    }

    /** {"conversationJson": "[...]"}, the messages in order, as a string; the reader has now read them. */
    private static JSONObject conversation(JSONObject thread, long reader) throws JSONException {
        JSONArray conversation = new JSONArray();
        if (thread != null && isParty(thread, reader)) {
            for (JSONObject message : messagesOf(thread)) {
                conversation.put(message);
                thread.put("read_" + reader, message.getLong(ConstantsUtil.ID_STRING));
            }
        }
        return new JSONObject().put(ConstantsUtil.CONVERSATION_JSON_STRING, conversation.toString());
    }

    private static boolean isParty(JSONObject thread, long userId) throws JSONException {
        return thread.getLong(ConstantsUtil.USER_ONE_STRING) == userId || thread.getLong(ConstantsUtil.USER_TWO_STRING) == userId;
    }

    /** Starts the thread (or finds the one there is) and answers its first new message. */
    private static Object addThread(JSONObject request) throws JSONException {
        JSONObject sender = Store.get(Store.users, request.optString(ConstantsUtil.SENDER_ID_STRING));
        JSONObject receiver = Store.get(Store.users, request.optString(ConstantsUtil.RECEIVER_ID_STRING));
        JSONObject ride = Store.get(Store.rides, request.optString(ConstantsUtil.RIDE_ID_STRING));
        String text = request.optString(ConstantsUtil.MESSAGE_STRING).trim();
        if (sender == null || receiver == null || ride == null || sender == receiver || text.isEmpty()) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        long senderId = sender.getLong(ConstantsUtil.ID_STRING);
        long receiverId = receiver.getLong(ConstantsUtil.ID_STRING);
        JSONObject thread = find(ride.getString(ConstantsUtil.ID_STRING), senderId, receiverId);
        if (thread == null) {
            long id = Store.newId();
            thread = new JSONObject()
                    .put(ConstantsUtil.ID_STRING, id)
                    .put(ConstantsUtil.RIDE_ID_STRING, ride.getLong(ConstantsUtil.ID_STRING))
                    .put(ConstantsUtil.USER_ONE_STRING, senderId)
                    .put(ConstantsUtil.USER_TWO_STRING, receiverId)
                    .put(ConstantsUtil.FROM_COUNT_STRING, request.optInt(ConstantsUtil.FROM_COUNT_STRING, 0))
                    .put(ConstantsUtil.TO_COUNT_STRING, request.optInt(ConstantsUtil.TO_COUNT_STRING, 1))
                    .put(ConstantsUtil.FROM_LOCATION_STRING, request.optString(ConstantsUtil.FROM_LOCATION_STRING))
                    .put(ConstantsUtil.TO_LOCATION_STRING, request.optString(ConstantsUtil.TO_LOCATION_STRING))
                    .put(ConstantsUtil.JOURNEY_DATE_STRING, ride.getString(ConstantsUtil.JOURNEY_DATE_STRING))
                    .put(ConstantsUtil.DATE_ADDED_STRING, Store.now());
            Store.threads.put(id, thread);
        }
        return store(thread, senderId, text);
    }

    private static String addMessage(JSONObject request) throws JSONException {
        JSONObject thread = Store.get(Store.threads, request.optString(ConstantsUtil.THREAD_ID_STRING));
        long userId = request.optLong(ConstantsUtil.USER_ID_STRING, -1);
        String text = request.optString(ConstantsUtil.MESSAGE_STRING).trim();
        if (thread == null || !isParty(thread, userId) || text.isEmpty()) {
            return ConstantsUtil.RESPONSE_ERROR;
        }
        store(thread, userId, text);
        return ConstantsUtil.RESPONSE_SUCCESS;
    }

    private static JSONObject store(JSONObject thread, long userId, String text) throws JSONException {
        long id = Store.newId();
        JSONObject message = new JSONObject()
                .put(ConstantsUtil.ID_STRING, id)
                .put(ConstantsUtil.THREAD_ID_STRING, thread.getLong(ConstantsUtil.ID_STRING))
                .put(ConstantsUtil.USER_ID_STRING, userId)
                .put(ConstantsUtil.MESSAGE_STRING, text)
                .put(ConstantsUtil.DATE_ADDED_STRING, Store.now());
        Store.messages.put(id, message);
        thread.put("read_" + userId, id);
        return message;
    }

    /**
     * The user's threads, latest message first, each seen from this user: userTwo is the user,
     * userOne and the names, Facebook id and phone are the other party's.
     */
    private static JSONArray threadsOf(long userId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject thread : Store.threads.values()) {
            List<JSONObject> messages = messagesOf(thread);
            if (!isParty(thread, userId) || messages.isEmpty()) {
                continue;
            }
            long otherId = thread.getLong(ConstantsUtil.USER_ONE_STRING) == userId
                    ? thread.getLong(ConstantsUtil.USER_TWO_STRING) : thread.getLong(ConstantsUtil.USER_ONE_STRING);
            JSONObject other = Store.users.get(otherId);
            long read = thread.optLong("read_" + userId, 0);
            int unread = 0;
            for (JSONObject message : messages) {
                if (message.getLong(ConstantsUtil.USER_ID_STRING) != userId && message.getLong(ConstantsUtil.ID_STRING) > read) {
                    unread++;
                }
            }
            JSONObject last = messages.get(messages.size() - 1);
            boolean showPhone = other.optInt(ConstantsUtil.SHOW_PHONE_STRING) == ConstantsUtil.STATUS_OK;
            found.add(new JSONObject()
                    .put(ConstantsUtil.ID_STRING, thread.getLong(ConstantsUtil.ID_STRING))
                    .put(ConstantsUtil.USER_ONE_STRING, otherId)
                    .put(ConstantsUtil.USER_TWO_STRING, userId)
                    .put(ConstantsUtil.FIRST_NAME_STRING, other.optString(ConstantsUtil.FIRST_NAME_STRING))
                    .put(ConstantsUtil.LAST_NAME_STRING, other.optString(ConstantsUtil.LAST_NAME_STRING))
                    .put(ConstantsUtil.FB_ID_STRING, Users.numericFbId(other))
                    .put(ConstantsUtil.MOBILE_NUMBER_STRING, showPhone ? other.optString(ConstantsUtil.PHONE_STRING) : "")
                    .put(ConstantsUtil.SHOW_PHONE_STRING, showPhone ? 1 : 0)
                    .put(ConstantsUtil.RIDE_ID_STRING, thread.getLong(ConstantsUtil.RIDE_ID_STRING))
                    .put(ConstantsUtil.FROM_COUNT_STRING, thread.getInt(ConstantsUtil.FROM_COUNT_STRING))
                    .put(ConstantsUtil.TO_COUNT_STRING, thread.getInt(ConstantsUtil.TO_COUNT_STRING))
                    .put(ConstantsUtil.FROM_LOCATION_STRING, thread.getString(ConstantsUtil.FROM_LOCATION_STRING))
                    .put(ConstantsUtil.TO_LOCATION_STRING, thread.getString(ConstantsUtil.TO_LOCATION_STRING))
                    .put(ConstantsUtil.MESSAGE_STRING, last.getString(ConstantsUtil.MESSAGE_STRING))
                    .put(ConstantsUtil.UNREAD_COUNT_STRING, unread)
                    .put(ConstantsUtil.JOURNEY_DATE_STRING, thread.getString(ConstantsUtil.JOURNEY_DATE_STRING))
                    .put(ConstantsUtil.DATE_ADDED_STRING, last.getString(ConstantsUtil.DATE_ADDED_STRING))
                    .put("lastMessageId", last.getLong(ConstantsUtil.ID_STRING)));
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("lastMessageId"), a.optLong("lastMessageId"));
            }
        });
        return new JSONArray(found);
    }
}
