/*
 * Defines the SQLite schema for chat threads, chat messages and car details, creates all three
 * tables when the database file is first opened and rebuilds them on any version change.
 * createCarDatabase fills the car table from a bundled CSV asset inside one transaction, using a
 * database the caller has already opened for writing.
 */
package in.normeto.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import in.normeto.util.MyApplicationUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DatabaseHelper extends SQLiteOpenHelper {

	// Chat Thread Table Columns
	public static final String TABLE_CHAT_THREAD = "chat_thread";
	/**
	 * The "_id" key and the threadId, message, dateAdded and localTime names are shared by more
	 * than one table, so changing one of these constants changes every table that uses it.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_THREAD_ID = "threadId";
	public static final String COLUMN_FIRST_NAME = "firstName";
	public static final String COLUMN_LAST_NAME = "lastName";
	public static final String COLUMN_USER_ONE = "userOne";
	public static final String COLUMN_USER_TWO = "userTwo";
	public static final String COLUMN_MOBILE_NUMBER = "mobileNumber";
	public static final String COLUMN_SHOW_PHONE = "showPhone";
	public static final String COLUMN_RIDE_ID = "rideId";
	public static final String COLUMN_FROM_COUNT = "fromCount";
	public static final String COLUMN_TO_COUNT = "toCount";
	public static final String COLUMN_FB_ID = "fbId";
	public static final String COLUMN_FROM_LOCATION = "fromLocation";
	public static final String COLUMN_TO_LOCATION = "toLocation";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_UNREAD_COUNT = "unreadCount";
	public static final String COLUMN_JOURNEY_DATE = "journeyDate";
	public static final String COLUMN_DATE_ADDED = "dateAdded";
	public static final String COLUMN_LOCAL_TIME = "localTime";

	// Chat Message Table Columns
	public static final String TABLE_CHAT_MESSAGE = "chat_message";
	public static final String COLUMN_MESSAGE_ID = "messageId";
	public static final String COLUMN_USER_ID = "userId";

	// Car Details Table Columns
	public static final String TABLE_CAR_DETAILS = "car_details";
	public static final String COLUMN_CAR_BRAND = "carBrand";
	public static final String COLUMN_CAR_MODEL = "carModel";
	public static final String COLUMN_CAR_COMFORT_LEVEL = "carComfortLevel";

	private static final String DATABASE_NAME = "rydo.db";
	/**
	 * Raising this number makes onUpgrade run on the next open, which deletes all stored threads,
	 * messages and cars.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation SQL statement
	private static final String DATABASE_CREATE_THREAD_TABLE = "create table "
			+ TABLE_CHAT_THREAD + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_THREAD_ID
			+ " integer, " + COLUMN_FIRST_NAME + " text, " + COLUMN_LAST_NAME
			+ " text, " + COLUMN_USER_ONE + " integer, " + COLUMN_USER_TWO
			+ " integer, " + COLUMN_MOBILE_NUMBER + " text, "
			+ COLUMN_SHOW_PHONE + " integer, " + COLUMN_RIDE_ID + " integer, "
			+ COLUMN_FROM_COUNT + " integer, " + COLUMN_TO_COUNT
			+ " integer, " + COLUMN_FB_ID + " integer, " + COLUMN_FROM_LOCATION
			+ " text, " + COLUMN_TO_LOCATION + " text, " + COLUMN_MESSAGE
			+ " text, " + COLUMN_UNREAD_COUNT + " integer, "
			+ COLUMN_JOURNEY_DATE + " text, " + COLUMN_DATE_ADDED + " text, "
			+ COLUMN_LOCAL_TIME + " text);";

	/**
	 * Messages point to their thread only through the threadId value; no foreign key is declared,
	 * so dropping or clearing the thread table leaves the message rows as they are.
	 */
	private static final String DATABASE_CREATE_MESSAGE_TABLE = "create table "
			+ TABLE_CHAT_MESSAGE + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_THREAD_ID
			+ " integer, " + COLUMN_MESSAGE_ID + " integer, " + COLUMN_USER_ID
			+ " integer, " + COLUMN_MESSAGE + " text, " + COLUMN_DATE_ADDED
			+ " text, " + COLUMN_LOCAL_TIME + " text);";

	/**
	 * The localTime column is never set by createCarDatabase, so rows it inserts hold null there.
	 */
	private static final String DATABASE_CREATE_CAR_DETAILS_TABLE = "create table "
			+ TABLE_CAR_DETAILS
			+ "("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_CAR_BRAND
			+ " text, "
			+ COLUMN_CAR_MODEL
			+ " text, "
			+ COLUMN_CAR_COMFORT_LEVEL + " text, " + COLUMN_LOCAL_TIME + " text);";

	public DatabaseHelper(Context context) {
		// The null factory gives default cursors; the rydo.db file is opened, and onCreate or
		// onUpgrade run, only when a readable or writable database is first requested.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// onCreate runs only when the database file does not exist yet, and it creates the two
		// chat tables and the car table.
		database.execSQL(DATABASE_CREATE_THREAD_TABLE);
		database.execSQL(DATABASE_CREATE_MESSAGE_TABLE);
		database.execSQL(DATABASE_CREATE_CAR_DETAILS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Any version change drops all three tables and rebuilds them, so all stored threads and
		// messages are lost. The message table is dropped before the thread table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_MESSAGE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_THREAD);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAR_DETAILS);
		onCreate(db);
	}

	/**
	 * The caller owns the database and must pass it open and writable; it is not closed here. Rows
	 * are appended without any uniqueness check, so a second call inserts every car again.
	 */
	public void createCarDatabase(SQLiteDatabase db) {
		// Fill the car table from the bundled CSV asset
		try {
			// The asset is read through the application context from MyApplicationUtil, not
			// through a context held by this helper.
			InputStream is = MyApplicationUtil.getAppContext().getAssets()
					.open("sc_car.csv");
			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));

			String line;

			// All inserts share one transaction, so they are committed together rather than one
			// write per row.
			db.beginTransaction();
			try {
				while ((line = buffer.readLine()) != null) {
					// A plain comma split: "1,Maruti,Swift,x,Medium,y,z" gives 7 parts, of which
					// 1, 2 and 4 are stored. A field holding a comma, or a row ending in empty
					// fields such as "a,b,c,d,e,,", whose trailing empties split drops, yields a
					// count other than 7 and is skipped.
					String[] colums = line.split(",");

					if (colums.length != 7) {
						if (MyApplicationUtil.isDebugMode())
							Log.d("CSVParser", "Skipping Bad CSV Row");
						continue;
					}

					// The capacity of 3 matches the three values put below.
					ContentValues cv = new ContentValues(3);
					cv.put(COLUMN_CAR_BRAND, colums[1].trim());
					cv.put(COLUMN_CAR_MODEL, colums[2].trim());
					cv.put(COLUMN_CAR_COMFORT_LEVEL, colums[4].trim());
					db.insert(TABLE_CAR_DETAILS, null, cv);
				}
			} catch (IOException e) {
				if (MyApplicationUtil.isDebugMode())
					e.printStackTrace();
			}
			// Also reached after a read error is caught above, so the rows inserted before that
			// error are still committed.
			db.setTransactionSuccessful();
			db.endTransaction();
			buffer.close();
		} catch (IOException e) {
			// Covers a failure to open the asset; no transaction has been started then and the
			// table is left unchanged.
			if (MyApplicationUtil.isDebugMode())
				e.printStackTrace();
		}
	}
}
