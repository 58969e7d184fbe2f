/*
 * Holds one chat conversation as plain fields: thread and participant ids, names, phone details,
 * ride and route, last message, unread count and timestamps. DataSourceHelper writes these fields
 * to the chat_thread table and rebuilds objects from its rows through the setters.
 */
package in.normeto.helper;

public class ChatThread {
	/**
	 * Local row id, filled from column 0 when a row is read back. addThread does not write it.
	 */
	long _id;
	long threadId;
	String firstName;
	String lastName;
	long userOne;
	long userTwo;
	String mobileNumber;
	int showPhone;
	long rideId;
	int fromCount;
	int toCount;
	long fbId;
	String fromLocation;
	String toLocation;
	String message;
	int unreadCount;
	String journeyDate;
	String dateAdded;
	String localTime;
	

	/**
	 * Lets cursorToThread create an empty object and fill it field by field.
	 */
	public ChatThread() {
	}

	/**
	 * Takes the row id first and localTime second. For example, (5, "10:30", 12, …) gives _id 5,
	 * localTime "10:30" and threadId 12.
	 */
	public ChatThread(long _id,
			String localTime,
			long threadId,
			String firstName,
			String lastName,
			long userOne,
			long userTwo,
			String mobileNumber,
			int showPhone,
			long rideId,
			int fromCount,
			int toCount,
			long fbId,
			String fromLocation,
			String toLocation,
			String message,
			int unreadCount,
			String journeyDate,
			String dateAdded) {
		this._id = _id;
		this.localTime = localTime;
		this.threadId = threadId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.userOne = userOne;
		this.userTwo = userTwo;
		this.mobileNumber = mobileNumber;
		this.showPhone = showPhone;
		this.rideId = rideId;
		this.fromCount = fromCount;
		this.toCount = toCount;
		this.fbId = fbId;
		this.fromLocation = fromLocation;
		this.toLocation = toLocation;
		this.message = message;
		this.unreadCount = unreadCount;
		this.journeyDate = journeyDate;
		this.dateAdded = dateAdded;
		
	}
	
	/**
	 * Omits the row id, which stays 0, and takes localTime last. The arguments must be given in a
	 * different order than in the row-id constructor.
	 */
	public ChatThread(
			long threadId,
			String firstName,
			String lastName,
			long userOne,
			long userTwo,
			String mobileNumber,
			int showPhone,
			long rideId,
			int fromCount,
			int toCount,
			long fbId,
			String fromLocation,
			String toLocation,
			String message,
			int unreadCount,
			String journeyDate,
			String dateAdded,
			String localTime) {
		this.threadId = threadId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.userOne = userOne;
		this.userTwo = userTwo;
		this.mobileNumber = mobileNumber;
		this.showPhone = showPhone;
		this.rideId = rideId;
		this.fromCount = fromCount;
		this.toCount = toCount;
		this.fbId = fbId;
		this.fromLocation = fromLocation;
		this.toLocation = toLocation;
		this.message = message;
		this.unreadCount = unreadCount;
		this.journeyDate = journeyDate;
		this.dateAdded = dateAdded;
		this.localTime = localTime;
		
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}
	
	public String getLocalTime() {
		return localTime;
	}

	public void setLocalTime(String localTime) {
		this.localTime = localTime;
	}
	

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public long getUserOne() {
		return userOne;
	}

	public void setUserOne(long userOne) {
		this.userOne = userOne;
	}

	public long getUserTwo() {
		return userTwo;
	}

	public void setUserTwo(long userTwo) {
		this.userTwo = userTwo;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public int getShowPhone() {
		return showPhone;
	}

	public void setShowPhone(int showPhone) {
		this.showPhone = showPhone;
	}

	public long getRideId() {
		return rideId;
	}

	public void setRideId(long rideId) {
		this.rideId = rideId;
	}

	public int getFromCount() {
		return fromCount;
	}

	public void setFromCount(int fromCount) {
		this.fromCount = fromCount;
	}

	public int getToCount() {
		return toCount;
	}

	public void setToCount(int toCount) {
		this.toCount = toCount;
	}

	public long getFbId() {
		return fbId;
	}

	public void setFbId(long fbId) {
		this.fbId = fbId;
	}

	public String getFromLocation() {
		return fromLocation;
	}

	public void setFromLocation(String fromLocation) {
		this.fromLocation = fromLocation;
	}

	public String getToLocation() {
		return toLocation;
	}

	public void setToLocation(String toLocation) {
		this.toLocation = toLocation;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public String getJourneyDate() {
		return journeyDate;
	}

	public void setJourneyDate(String journeyDate) {
		this.journeyDate = journeyDate;
	}

	public String getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(String dateAdded) {
		this.dateAdded = dateAdded;
	}


}
