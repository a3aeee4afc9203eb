/*
 * Keeps one static SQLite handle that every query and write shares; Open must succeed before any
 * of them, and Close clears the handle. Create builds a fresh file with the events and images
 * tables, stamps it at dbVersion and closes it again, so callers still need Open afterwards.
 * Events point to pictures through their imageid column: inserts and updates store the blob first,
 * read its new row id with last_insert_rowid, then write the event. Updates and deletes then
 * remove images no event refers to. Reads catch and log errors, returning an empty list, -1 or
 * null, while writes let exceptions reach the caller.
 */
package rd.birthday;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/** Static access to the events and images database file */
public class Database {
	
	/**
	 * Indexes follow the column order of the events table in createTables; getEvents relies on
	 * this because it asks for all columns in table order.
	 */
	public static final int 
		EVENTS_COLUMN_ID = 0,
		EVENTS_COLUMN_NAME = 1,
		EVENTS_COLUMN_DESCRIPTION = 2, 
		EVENTS_COLUMN_ICONKEY = 3,
		EVENTS_COLUMN_TYPE = 4,
		EVENTS_COLUMN_YEAR = 5,
		EVENTS_COLUMN_MONTH = 6,
		EVENTS_COLUMN_DAY = 7,
		EVENTS_COLUMN_ZODIAC = 8,
		EVENTS_COLUMN_COUNTER = 9,
		EVENTS_COLUMN_PERSONID = 10,
		EVENTS_COLUMN_IMAGEID = 11,
		EVENTS_COLUMN_SYNCID = 12,
		EVENTS_COLUMN_SYNCTYPE = 13;
		
		
	/**
	 * Indexes follow the column order of the images table: id, source, content.
	 */
	public static final int 
		IMAGES_COLUMN_ID = 0,
		IMAGES_COLUMN_SOURCE = 1,
		IMAGES_COLUMN_CONTENT = 2;
	
	

	/**
	 * Helper class used to create data base and handle upgrades
	 */
	private static class Helper extends SQLiteOpenHelper
	{
		public Helper(Context context, String name, int version) {
			super(context, name, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// Delegates to createTables so the schema is defined once and shared with Create.
			createTables(db);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
		/**
		 * Create tables in database
		 * @param db - database to create tables in
		 */
		public static void createTables(SQLiteDatabase db)
		{
			// This column order fixes the EVENTS_COLUMN_* indexes and the positional INSERT in
			// insertEvent, which is a null id followed by 13 placeholders.
			String tableEvents = "CREATE TABLE events (";
			tableEvents += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
			tableEvents += "name TEXT, ";
			tableEvents += "description TEXT, ";
			tableEvents += "iconkey TEXT, ";
			tableEvents += "type INTEGER, ";
			tableEvents += "year INTEGER, ";
			tableEvents += "month INTEGER, ";
			tableEvents += "day INTEGER, ";
			tableEvents += "zodiac INTEGER, ";
			tableEvents += "counter INTEGER, ";
			tableEvents += "personid INTEGER, ";
			tableEvents += "imageid INTEGER, ";
			tableEvents += "syncid TEXT, ";
			tableEvents += "synctype INTEGER ";
			tableEvents += ");";
			
			String tableImages = "CREATE TABLE images (";
			tableImages += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
			tableImages += "source TEXT, ";
			tableImages += "content BLOB ";
			tableImages += ");";
			
			db.execSQL(tableEvents);
			db.execSQL(tableImages);
		}
		
		/**
		 * update base to new version
		 * @param db
		 * @param oldVersion
		 * @param newVersion
		 */
		public static void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// when version is below 2 then add sync columns
			if(oldVersion < 2)
			{
				// Files below version 2 lack the sync columns; ALTER TABLE appends them at the
				// end, so indexes 12 and 13 stay valid.
				db.execSQL("ALTER TABLE events ADD COLUMN syncid TEXT;");
				db.execSQL("ALTER TABLE events ADD COLUMN synctype INTEGER;");
			}
			
			// Example: a file at version 1 gets both columns added and is stamped 2, so the next
			// Open skips the upgrade.
			db.setVersion(newVersion);
		}
	}
	
	/**
	 * Compared in Open against the version stored in the file; Create stamps new files with it.
	 */
	static final int dbVersion = 2; 
	/**
	 * Null means closed; Open sets it and Close clears it.
	 */
	static SQLiteDatabase db;
	static Helper dbHelper;
	
	/**
	 * check if base is open
	 * @return true if base is open, false otherwise
	 */
	public static boolean isOpen()
	{
		return (db != null);
	}
	
	/**
	 * Open base
	 * @return true if base open successfully
	 * @throws Exception when database file does not exist
	 */
	public static boolean Open(Context context, String FileName) throws Exception{			
		
		// openOrCreateDatabase would otherwise create an empty file with no tables, so a missing
		// file is an error here and Create must be used instead.
		File dbfile = new File(FileName);
		if (!dbfile.exists())
		{
			throw new Exception(String.format("Database %s not found.", FileName));
		}
		
		db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		
		int v = db.getVersion();
		
		if(v < dbVersion)
		{
			// upgrading base version
			Helper.updateDatabase(db, v, dbVersion);
		}
		
		return true;
	}
	
	/**
	 * Create database
	 * @param context - current context
	 * @param FileName - path of database file
	 * @return - true if database is created
	 */
	public static boolean Create(Context context, String FileName)
	{
		// Any existing file is deleted first, so all its stored events and images are lost.
		File dbfile = new File(FileName);
		// remove database if exists
		if (dbfile.exists())
			dbfile.delete();
		
		// Uses a local handle rather than the shared db and closes it at the end, so the shared
		// handle is not changed.
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		
		Helper.createTables(d);
		
		// updating version
		d.setVersion(dbVersion); 
		
		d.close();
		
		return true;
	}

	
	/**
	 * Close data base
	 */
	public static void Close(){
		
		// A second call does nothing because the handle is already null.
		if(db != null)
		{
			db.close();
			db = null;
		}
		
	}
	
	
	
	public static ArrayList<Event> getEvents(){
		ArrayList<Event> result = new ArrayList<Event>();
		
		try{			
			Cursor cursor = db.query("events", null , null, null, null, null, null);
			
			if(cursor.moveToFirst())
			{
				do
				{
					// Each row has its own try, so a row that fails to convert is logged and
					// skipped while the rest still load. For example, a type value past the end of
					// EventType.values() throws and drops only that row.
					try {
						
						Event e = new Event();
						e.EventId.add(new Event.EventConnection(cursor.getLong(EVENTS_COLUMN_ID), 
								Person.dbAccountConnection));
						
						e.Title = cursor.getString(EVENTS_COLUMN_NAME);
						e.Description = cursor.getString(EVENTS_COLUMN_DESCRIPTION);
						
						// Type is stored as the enum ordinal (see getEventValueTable), so
						// reordering EventType changes the meaning of stored rows.
						e.type = EventType.values()[cursor.getInt(EVENTS_COLUMN_TYPE)];
						e.SetDate(cursor.getInt(EVENTS_COLUMN_YEAR), 
								cursor.getInt(EVENTS_COLUMN_MONTH), 
								cursor.getInt(EVENTS_COLUMN_DAY));
						// Flags are stored as 0 or 1, and any nonzero value reads as true.
						e.ShowZodiac = cursor.getInt(EVENTS_COLUMN_ZODIAC) != 0;
						e.showCounter = cursor.getInt(EVENTS_COLUMN_COUNTER) != 0;
						
						e.setIconKey(cursor.getString(EVENTS_COLUMN_ICONKEY));
						e.person_id = cursor.getInt(EVENTS_COLUMN_PERSONID);
						e.ImageId = cursor.getInt(EVENTS_COLUMN_IMAGEID);
						e.SyncId = cursor.getString(EVENTS_COLUMN_SYNCID);
						e.SyncType = cursor.getInt(EVENTS_COLUMN_SYNCTYPE);
						
						result.add(e);
					} catch (Exception ex) {
						Log.e("BREMINDER", "Database.getEvents, event read error", ex);
					}
											
				}while(cursor.moveToNext());
			}
			
			if(cursor != null)
			{
				if(!cursor.isClosed())
				{
					cursor.close();
				}
			}
			
		}catch (Exception ex) {
			// When the query itself fails, the error is logged and the rows collected so far are
			// returned, possibly none.
			Log.e("BREMINDER", "Database.getEvents", ex);
		}
			
		return result;
	}
	
	/**
	 * Returns the row id of the most recent successful INSERT made through this same connection.
	 */
	public static final String GET_NEW_ROW_ID = "SELECT last_insert_rowid()";
	/**
	 * Get row id of last insert to base
	 * @return - row id
	 */
	public static long getLastRowId(){
		
		// Stays -1 when the query fails.
		long result = -1;
		try{			
			Cursor cursor = db.rawQuery(GET_NEW_ROW_ID, null);
			
			if(cursor.moveToFirst())
			{
				result = cursor.getLong(0);
			}
			
			if(cursor != null){
				if(!cursor.isClosed()){
					cursor.close();
				}
			}
			
		}catch (Exception ex) {
			Log.e("BREMINDER", "Database.getLastRowId", ex);
		}
		
		return result; 
	}
	
	public static InputStream getImage(int id){
		
		ByteArrayInputStream result = null;
		
		try{			
			// The blob is read fully into a memory stream, and the result stays null when no image
			// has this id.
			Cursor cursor = db.rawQuery("SELECT content FROM images WHERE id="+id, null);
			
			if(cursor.moveToFirst())
			{
				result = new ByteArrayInputStream(cursor.getBlob(0));
			}
			
			if(cursor != null)
			{
				if(!cursor.isClosed())
				{
					cursor.close();
				}
			}
			
		}catch (Exception ex) {
			Log.e("BREMINDER", "Database.getEvents", ex);
		}


			
		return result;
	}
	
	/**
	 * Returns the ids of all stored images, or an empty list on failure.
	 */
	public static ArrayList<Integer> getImages(){
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		try{			
			Cursor cursor = db.rawQuery("SELECT id FROM images",null);
			
			if(cursor.moveToFirst())
			{
				do
				{
					try {
						result.add(cursor.getInt(0));
					} catch (Exception ex) {
						Log.e("BREMINDER", "Database.getImages, image read error", ex);
					}
											
				}while(cursor.moveToNext());
			}
			
			if(cursor != null)
			{
				if(!cursor.isClosed())
				{
					cursor.close();
				}
			}
			
		}catch (Exception ex) {
			Log.e("BREMINDER", "Database.getImages", ex);
		}
			
		return result;
	}

	public static void insertEvent(Event e, byte[] image){
		
		// inserting into images base
		if(image != null)
		{
			// The source column is left null and the bytes are bound as a blob; the new row id
			// then becomes the event's ImageId.
			db.execSQL("INSERT INTO images VALUES(null,null,?)", new Object[]{image});
	
			// getting image id
			e.ImageId = (int)getLastRowId();
		}
		
		// inserting into event base
		String insert = "INSERT INTO events VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// Without the id this gives 13 values, matching the 13 placeholders that follow the null
		// id.
		Object[] args = getEventValueTable(e, false);
		
		db.execSQL(insert, args);
		
		// Writes the new row id into the first connection, so EventId must already hold at least
		// one entry.
		e.EventId.get(0).eventId = getLastRowId();
		
	}
	
	/**
	 * A new image is stored only while the event has none (ImageId -1); when it already has one,
	 * the passed bytes are ignored and the old picture stays.
	 */
	public static void updateEvent(Event e, byte[] image){
		
		
		// inserting into images base
		if(	e.ImageId == -1 && image != null)
		{
			db.execSQL("INSERT INTO images VALUES(null,null,?)", new Object[]{image});
	
			// getting image id
			e.ImageId = (int)getLastRowId();	
		}

		// updating event base
		String update = "UPDATE events SET "; 

		// The SET order mirrors indexes 0 to 12 of getEventValueTable, and the WHERE id uses index
		// 13.
		update += "name=?, ";
		update += "description=?, ";
		update += "iconkey=?, ";
		update += "type=?, ";
		update += "year=?, ";
		update += "month=?, ";
		update += "day=?, ";
		update += "zodiac=?, ";
		update += "counter=?, ";
		update += "personid=?, ";
		update += "imageid=?, ";
		update += "syncid=?, ";
		update += "synctype=? ";
		update += "WHERE id=?";
		
		db.execSQL(update, getEventValueTable(e, true));
		
		// Removes an image this update no longer references.
		deleteUnusedImages();
	}
	
	public static void deleteEvent(Event e){
		

		// deleting from event base
		String delete = "DELETE FROM events WHERE id=?";
		
		// Only the first event id is used, so one row is removed per call.
		db.execSQL(delete, new Object[]{ e.getFirstEventId()});
		
		deleteUnusedImages();
	}
	
	/**
	 * Example: appendId false gives 13 values for insertEvent; true gives 14, with the first event
	 * id last for the WHERE clause.
	 */
	private static Object[] getEventValueTable(Event e, boolean appendId){
		Object[] result; 
		
		if(appendId)
		{
			result = new Object[14];
		}
		else
		{
			result = new Object[13];
		}
		
		result[0] = e.Title;
		result[1] = e.Description;
		result[2] = e.getIconKey();
		result[3] = e.type.ordinal();
		// Year, month and day are stored in the order getEvents passes them back to SetDate.
		result[4] = e.FirstOccurence.getYear();
		result[5] = e.FirstOccurence.getMonth();
		result[6] = e.FirstOccurence.getDate();
		result[7] = e.ShowZodiac ? 1:0;
		result[8] = e.showCounter ? 1:0;
		result[9] = e.person_id;
		result[10] = e.ImageId;
		result[11] = e.SyncId;
		result[12] = e.SyncType;
		
		if(appendId) result[13] = e.getFirstEventId();
		
		return result;		
	}
	
	private static void deleteUnusedImages()
	{
		// delete all unused images
		String deleteImages = "DELETE FROM images WHERE id NOT IN (SELECT DISTINCT imageid FROM events)";
		// Drops every image whose id is not the imageid of any event; for example, after an event
		// is deleted, its picture goes unless another event shares it.
		db.execSQL(deleteImages);
	}
	
	
}
