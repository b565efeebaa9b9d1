/*
 * Keeps the app's local SQLite data in three tables, Contact, Conversation and ChatMessage,
 * through an inner SQLiteOpenHelper that creates and upgrades the schema. getInstance hands out
 * one lazily built shared object, but the constructor is public too. Every operation asks the
 * helper for a database on each call, so callers need no open or close order. The constructor
 * opens the database once up front so that creation or upgrade runs early. Inserts catch their
 * errors and log only field names, while the other writes let exceptions reach the caller.
 */
package com.peltania.app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.peltania.app.Peltania;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PTDatabase {

	private final static String LOG = "PTDatabase";
		
	public final static String DATABASE_PW = "DATABASE_PASSWORD_PLACEHOLDER"; 
	/**
	 * Passed to the helper: raising it makes onUpgrade run on devices whose stored version is
	 * lower.
	 */
	private final static int DATABASE_VERSION = 3;
	private final static String DATABASE_NAME = "pt.db";
	
	/**
	 * Set only by getInstance; objects built through the public constructor are not stored here.
	 */
	private static PTDatabase db = null;
	public final OpenHelper openHelper;
	
	/**
	 * Lazily creates the shared instance on first call, using the context from Peltania.
	 */
	public static PTDatabase getInstance() {
		Log.d(LOG, "getInstance()");
		if (db == null) {
			db = new PTDatabase(Peltania.getContext());
		}
		return db;
	}
	

	/**
	 * Deletes every row but keeps the tables, and it works through the shared instance rather than
	 * this one.
	 */
	public void emptyAll(){
		Log.d(LOG, "emptyAll()");
		db.empty("Contact");
		db.empty("Conversation");
		db.empty("ChatMessage");
	}
	
	/**
	 * getWritableDatabase here forces onCreate or onUpgrade to run now; a failure is only logged,
	 * and later calls try to open the database again.
	 */
	public PTDatabase(Context context) {

		Log.d(LOG, "PTDatabase()");
		openHelper = new OpenHelper(context);

		Log.d(LOG, "PTDatabase() -- try to get writeable");
		try
		{
			SQLiteDatabase db = openHelper.getWritableDatabase();
			Log.d(LOG, "PTDatabase() -- db = " + db);
		}
		catch(Exception ex)
		{
			Log.d(LOG, "PTDatabase() -- error getting writeable --> " + ex.getMessage());
		}

	}

	// Values may hold keys or message text, so only their presence is logged
	private void logContentValues(final ContentValues values) {
		Set<Map.Entry<String, Object>> valueSet = values.valueSet();
		Iterator<Map.Entry<String, Object>> i = valueSet.iterator();
		while(i.hasNext()) {
			Map.Entry<String, Object> e = i.next();
			String key = e.getKey().toString();
			Object obj = e.getValue();
			String value = obj == null ? null : "<set>";
			Log.e(LOG, "Field(" + key + ") = " + value);
		}
	}
	
	/**
	 * The count of affected rows is dropped, so the caller cannot tell whether anything matched.
	 */
	public void updateRecord(ContentValues values, String tableName, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = this.openHelper.getWritableDatabase();
		db.update(tableName, values, whereClause, whereArgs);
	}
	
	/**
	 * Matches the id column, so id 7 gives whereArgs {"7"} and the row with id = 7; the logged
	 * result is 0 when no row has that id.
	 */
	public void updateRecord(ContentValues values, String tableName, int id)
	{
		Log.d(LOG, "updateRecord()");
		String[] whereArgs = new String[] { Integer.toString(id) };
		Log.d(LOG, "updateRecord() --> whereArgs = " + whereArgs[0]);
		SQLiteDatabase db = this.openHelper.getWritableDatabase();
		int result = db.update(tableName, values, "id = ?", whereArgs);
		Log.d(LOG, "updateRecord() --> result = " + result);
	}

	
	/**
	 * insertOrThrow raises SQLException on a constraint failure; it is caught below, so the caller
	 * gets no signal and the new row id is dropped.
	 */
	public void insertRecord(ContentValues values, String tableName)
	{
		Log.d(LOG, "PTDatabase --> insertRecord()");
		try
		{
			SQLiteDatabase db = this.openHelper.getWritableDatabase();
			db.insertOrThrow(tableName, null, values);
		}
		catch(SQLException e) 
		{
			Log.e(LOG, "SQLException inserting data into table " + tableName.toUpperCase());
			Log.e(LOG, "The error is " + e.getMessage());
			Log.e(LOG, "The values are below...");
			logContentValues(values);
		}
		catch(Exception e) 
		{
			Log.e(LOG, "Exception inserting data into table " + tableName.toUpperCase());
			Log.e(LOG, "The error is " + e.getMessage());
			Log.e(LOG, "The values are below...");
			logContentValues(values);
		}
	}

	/**
	 * Removes at most the one row with this id and does nothing when none matches.
	 */
	public void deleteRecord(int id, String tableName)
	{
		String[] whereArgs = new String[] { Integer.toString(id) };
		SQLiteDatabase db = this.openHelper.getWritableDatabase();
		db.delete(tableName, "id = ?", whereArgs);
	}
	
	
	/**
	 * Runs the text as given with no bind arguments; the caller owns the returned Cursor and must
	 * close it.
	 */
	public Cursor SQLQuery(String sql)
	{
		Log.d(LOG, "SQLQuery()");
		SQLiteDatabase db = this.openHelper.getReadableDatabase();
		Log.d(LOG, "SQLQuery() --> sql = " + sql);
		Cursor c = db.rawQuery(sql,null);
		Log.d(LOG, "SQLQuery() --> c = " + c);
		return c;
	}
	
	/**
	 * For statements that return no rows; errors propagate to the caller.
	 */
	public void SQLUpdate(String sql)
	{
		SQLiteDatabase db = this.openHelper.getWritableDatabase();
		db.execSQL(sql);
	}
	
	/**
	 * A null where clause makes delete remove every row in the table.
	 */
	public void empty(String tableName)
	{
		SQLiteDatabase db = this.openHelper.getWritableDatabase();
		db.delete(tableName, null, null);
	}
	
	public void empty(String tableName, String whereClause, String[] whereArgs)
	{
		SQLiteDatabase db = this.openHelper.getWritableDatabase();
		db.delete(tableName, whereClause, whereArgs);
	}
	
	public OpenHelper getHelper() { return this.openHelper; }
	
	
	/**
	 * onCreate runs only when the database file does not exist yet; onUpgrade runs when the stored
	 * version is below DATABASE_VERSION.
	 */
	static class OpenHelper extends SQLiteOpenHelper
	{
		OpenHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			Log.d(LOG, "OpenHelper()");
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			Log.d(LOG, "OpenHelper --> onCreate() --> db = " + db);			
			db.execSQL(	"CREATE TABLE Contact" +
						" ( " +
						" id integer primary key autoincrement, " +
						" displayName text, " +
						" JID text, " +
						" encryptionKey text, " +
						" lastKnownUsername text, " +
						" status integer, " +
						" isPublic integer, " +
						" inConversation integer, " +
						" inviteSendTime date, " +
						" expires date " +
						" )");
			
			db.execSQL("CREATE TABLE Conversation" +
					" ( " +
					" id integer primary key autoincrement, " +
					" contact_jid text " +
					" )" );
			
			db.execSQL("CREATE TABLE ChatMessage" +
					" ( " +
					" id integer primary key autoincrement, " +
					" fromJID text, " +
					" toJID text, " +
					" textMessage text, " +
					" picture blob, " +
					" messageSendTime integer, " +
					" expires integer, " +
					" dwr integer, " +
					" pictureId int, " +
					" messageId text, " +
					" read int," +
					"received int, " +
					" expired int, " +
					" expAftRead int, " +
					" msgType text)");
		}
		

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(LOG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			
			// Adds the column that onCreate already includes, so older databases gain it; it runs
			// for every upgrade whatever oldVersion is.
			db.execSQL("ALTER TABLE ChatMessage ADD expAftRead int");
		}

	}
	
}
