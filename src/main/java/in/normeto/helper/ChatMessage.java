/*
 * A plain holder for one stored chat message. The six-argument constructor fills it for a message
 * about to be stored; when a row is read back, the setters fill it field by field. It does no
 * checking or conversion, and the dates stay strings in whatever form they were given.
 */
package in.normeto.helper;

/**
 * One row of the chat_message table. The fields follow the column order that
 * DataSourceHelper.cursorToMessage reads: _id, threadId, messageId, userId, message, dateAdded,
 * localTime.
 */
public class ChatMessage {
	/**
	 * Local row id. addMessage never writes it; it is set only when a row is read back.
	 */
	long _id;
	long threadId;
	long messageId;
	/**
	 * The user who sent the message.
	 */
	long userId;
	String message;
	/**
	 * The server's date, in the "MMM dd, yyyy hh:mm:ss a" form the chat screens parse.
	 */
	String dateAdded;
	/**
	 * Device time at which the message was stored.
	 */
	String localTime;

	/**
	 * Used by cursorToMessage, which fills every field through the setters.
	 */
	public ChatMessage() {
	}

	/**
	 * For messages not yet stored, so _id stays 0.
	 */
	public ChatMessage(long messageId,
			long threadId,
			long userId,
			String message,
			String dateAdded,
			String localTime) {
		// The parameters run messageId then threadId, the reverse of the field and column order;
		// both are long, so arguments passed in the wrong order still compile.
		this.messageId = messageId;
		this.threadId = threadId;
		this.userId = userId;
		this.message = message;
		this.dateAdded = dateAdded;
		this.localTime = localTime;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(String dateAdded) {
		this.dateAdded = dateAdded;
	}

	public String getLocalTime() {
		return localTime;
	}

	public void setLocalTime(String localTime) {
		this.localTime = localTime;
	}

}
