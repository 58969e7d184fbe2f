/*
 * Stores chat threads and messages in the local SQLite tables chat_thread and chat_message through
 * a DatabaseHelper. open must run before any other call, because every query uses the database
 * field that it sets. Threads and messages are written from their model objects and read back by
 * column position. handleMessageNotification ties the two together: it replaces a thread's row and
 * also stores the thread's message as a message row.
 */
package in.normeto.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DataSourceHelper {

	/**
	 * Stays null until open is called.
	 */
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;

	public DataSourceHelper(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	public void open() throws SQLException {
		// Opens the database in writable mode, since the methods here both insert and delete.
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	// Inserts the chat thread into the local database
	public void addThread(ChatThread oChatThread) {
		ContentValues values = new ContentValues();
		values.put("threadId", oChatThread.getThreadId());
		values.put("firstName", oChatThread.getFirstName());
		values.put("lastName", oChatThread.getLastName());
		values.put("userOne", oChatThread.getUserOne());
		values.put("userTwo", oChatThread.getUserTwo());
		values.put("mobileNumber", oChatThread.getMobileNumber());
		values.put("showPhone", oChatThread.getShowPhone());
		values.put("rideId", oChatThread.getRideId());
		values.put("fromCount", oChatThread.getFromCount());
		values.put("toCount", oChatThread.getToCount());
		values.put("fbId", oChatThread.getFbId());
		values.put("fromLocation", oChatThread.getFromLocation());
		values.put("toLocation", oChatThread.getToLocation());
		values.put("message", oChatThread.getMessage());
		values.put("unreadCount", oChatThread.getUnreadCount());
		values.put("journeyDate", oChatThread.getJourneyDate());
		values.put("dateAdded", oChatThread.getDateAdded());
		values.put("localTime", oChatThread.getLocalTime());
		// Every insert adds a new row. A thread stored twice gets two rows, unless
		// handleMessageNotification replaces it.
		database.insert("chat_thread", null, values);
	}

	public ArrayList<ChatThread> getThreads() {

		ArrayList<ChatThread> lstChatThread = new ArrayList<ChatThread>();
		// No ORDER BY clause is given, so rows come in the order the cursor returns them.
		Cursor cursor = database.rawQuery("select * from chat_thread", null);
		// On an empty table moveToLast fails and leaves the cursor before the first row. The loop
		// then never runs and an empty list comes back.
		cursor.moveToLast();

		// loop backwards through the cursor (result set)
		// for each row create a new chat thread object
		// and set the properties from the columns
		while (!cursor.isBeforeFirst()) {
			ChatThread oChatThread = cursorToThread(cursor);
			lstChatThread.add(oChatThread);
			cursor.moveToPrevious();
		}
		cursor.close();
		return lstChatThread;
	}

	public void deleteThreads() {
		// With a null where-clause the call removes every row of the table.
		database.delete("chat_thread", null, null);
	}

	public void deleteMessages() {
		database.delete("chat_message", null, null);
	}

	public void handleMessageNotification(ChatThread oChatThread) {
		// delete any existing thread info,
		// insert thread info,
		// add new message

		Cursor cursor = database
				.rawQuery(
						"select * from chat_thread where threadId = "
								+ oChatThread.getThreadId(), null);
		// Deletes every row for this thread, so after the insert below the thread has exactly one
		// row carrying the latest data.
		if (cursor != null) {
			database.delete("chat_thread", "threadId = "
					+ oChatThread.getThreadId(), null);
			cursor.close();
		}
		addThread(oChatThread);

		// Add message
		ChatMessage oChatMessage = new ChatMessage(0L,
				oChatThread.getThreadId(), oChatThread.getUserOne(),
				oChatThread.getMessage(), oChatThread.getDateAdded(),
				oChatThread.getLocalTime());
		// The stored message gets messageId 0 and, as its sender, the thread's userOne.
		addMessage(oChatMessage);

	}

	// Inserts the chat message into the local database
	public void addMessage(ChatMessage oChatMessage) {
		ContentValues values = new ContentValues();
		values.put("threadId", oChatMessage.getThreadId());
		values.put("messageId", oChatMessage.getMessageId());
		values.put("userId", oChatMessage.getUserId());
		values.put("message", oChatMessage.getMessage());
		values.put("dateAdded", oChatMessage.getDateAdded());
		values.put("localTime", oChatMessage.getLocalTime());
		database.insert("chat_message", null, values);
	}

	public ArrayList<ChatMessage> getMessages(long threadId) {

		ArrayList<ChatMessage> lstChatMessage = new ArrayList<ChatMessage>();
		Cursor cursor = database.rawQuery(
				"select * from chat_message where threadId = " + threadId,
				null);
		// For a thread with no messages the cursor is after the last row at once, so the list
		// comes back empty.
		cursor.moveToFirst();

		// loop through the cursor (result set)
		// for each row create a new chat message object
		// and set the properties from the columns

		while (!cursor.isAfterLast()) {
			ChatMessage oChatMessage = cursorToMessage(cursor);
			lstChatMessage.add(oChatMessage);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return lstChatMessage;
	}
	
	
	public void deleteMessages(long threadId) {
		// Removes only the messages of the given thread, unlike the overload with no arguments.
		database.delete("chat_message", "threadId = " + threadId, null);
	}

	/**
	 * Reads columns by index, so the chat_message columns must be _id, threadId, messageId,
	 * userId, message, dateAdded, localTime in that order.
	 */
	private ChatMessage cursorToMessage(Cursor cursor) {
		ChatMessage oChatMessage = new ChatMessage();
		oChatMessage.set_id(cursor.getLong(0));
		oChatMessage.setThreadId(cursor.getLong(1));
		oChatMessage.setMessageId(cursor.getLong(2));
		oChatMessage.setUserId(cursor.getLong(3));
		oChatMessage.setMessage(cursor.getString(4));
		oChatMessage.setDateAdded(cursor.getString(5));
		oChatMessage.setLocalTime(cursor.getString(6));
		return oChatMessage;
	}

	/**
	 * Reads columns by index 0 to 18, so chat_thread must start with _id and then list the fields
	 * in the order addThread writes them.
	 */
	private ChatThread cursorToThread(Cursor cursor) {
		ChatThread oChatThread = new ChatThread();
		oChatThread.set_id(cursor.getLong(0));
		oChatThread.setThreadId(cursor.getLong(1));
		oChatThread.setFirstName(cursor.getString(2));
		oChatThread.setLastName(cursor.getString(3));
		oChatThread.setUserOne(cursor.getLong(4));
		oChatThread.setUserTwo(cursor.getLong(5));
		oChatThread.setMobileNumber(cursor.getString(6));
		oChatThread.setShowPhone(cursor.getInt(7));
		oChatThread.setRideId(cursor.getLong(8));
		oChatThread.setFromCount(cursor.getInt(9));
		oChatThread.setToCount(cursor.getInt(10));
		oChatThread.setFbId(cursor.getLong(11));
		oChatThread.setFromLocation(cursor.getString(12));
		oChatThread.setToLocation(cursor.getString(13));
		oChatThread.setMessage(cursor.getString(14));
		oChatThread.setUnreadCount(cursor.getInt(15));
		oChatThread.setJourneyDate(cursor.getString(16));
		oChatThread.setDateAdded(cursor.getString(17));
		oChatThread.setLocalTime(cursor.getString(18));
		return oChatThread;
	}
}
