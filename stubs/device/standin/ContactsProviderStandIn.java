/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps contacts, raw contacts, data rows and groups in an in-memory SQLite
 * database and answers the queries, inserts, updates and deletes the app makes, as a device does:
 * data rows are read together with their raw contact's contact id and account, a raw contact
 * inserted without an account gets the device's local account (none unless the seed names one),
 * and a contact lives as long as one of its raw contacts does.
 *
 * It can be seeded from a small text file (see seed), named by the system property br.contacts.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class ContactsProviderStandIn extends ContentProvider
{
	public static final String AUTHORITY = "com.android.contacts";

	private static ContactsProviderStandIn current;

	private SQLiteDatabase db;
	private String localAccountName, localAccountType;
	private String seedText;

	/** The provider in place for this run or test. */
	public static ContactsProviderStandIn get()
	{
		return current;
	}

	public ContactsProviderStandIn()
	{
		if (current != null && current.db != null)
			current.db.close();
		current = this;
	}

	/** The database is made on first use: Robolectric's SQLite is not ready when the plugin runs. */
	private void open()
	{
		if (db != null)
			return;
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
			+ " account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
		for (int i = 1; i <= 15; i++)
			data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
		db.execSQL(data.append(")").toString());
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT,"
			+ " account_type TEXT, deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1)");
		db.execSQL("CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
			+ " r.account_type AS account_type, c.display_name AS display_name FROM data d"
			+ " JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id");
		if (seedText != null)
			try
			{
				seed(seedText);
			}
			catch (IOException ex)
			{
				throw new RuntimeException(ex);
			}
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	/** The tables a URI's path names: raw_contacts, contacts, data, groups, with an id or not. */
	private String table(Uri uri)
	{
		open();
		String first = uri.getPathSegments().get(0);
		// Only these four first segments are known here. Paths the device's contacts provider also
		// serves, such as phone_lookup, throw instead.
		if (first.equals("raw_contacts") || first.equals("contacts") || first.equals("data") || first.equals("groups"))
			return first;
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static String withId(Uri uri, String selection)
	{
		if (uri.getPathSegments().size() < 2)
			return selection;
		String byId = "_id = " + Long.parseLong(uri.getPathSegments().get(1));
		return (selection == null) ? byId : "(" + selection + ") AND " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String table = table(uri);
		if (table.equals("contacts") && uri.getPathSegments().size() == 3 && uri.getPathSegments().get(2).equals("photo"))
			return db.rawQuery("SELECT data15 FROM data_view WHERE contact_id = ? AND mimetype = ? LIMIT 1",
				new String[] { uri.getPathSegments().get(1), CommonDataKinds.Photo.CONTENT_ITEM_TYPE });
		if (table.equals("data"))
			table = "data_view";
		if (table.equals("raw_contacts"))
			selection = (selection == null) ? "deleted = 0" : "(" + selection + ") AND deleted = 0";
		return db.query(table, projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String table = table(uri);
		values = new ContentValues(values);
		if (table.equals("raw_contacts"))
		{
			if (values.get("account_type") == null && values.get("account_name") == null)
			{
				values.put("account_name", localAccountName);
				values.put("account_type", localAccountType);
			}
			if (values.get("contact_id") == null)
				values.put("contact_id", db.insert("contacts", "display_name", new ContentValues()));
		}
		long id = db.insert(table, null, values);
		if (table.equals("data") && CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")))
			db.execSQL("UPDATE contacts SET display_name = ? WHERE display_name IS NULL AND _id ="
				+ " (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
				new Object[] { values.getAsString(CommonDataKinds.StructuredName.DISPLAY_NAME), values.getAsLong("raw_contact_id") });
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		String table = table(uri);
		if (table.equals("data"))
			return db.update("data", values, "_id IN (SELECT _id FROM data_view WHERE " + withId(uri, selection == null ? "1" : selection) + ")", selectionArgs);
		return db.update(table, values, withId(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String table = table(uri);
		if (table.equals("data"))
			return db.delete("data", "_id IN (SELECT _id FROM data_view WHERE " + withId(uri, selection == null ? "1" : selection) + ")", selectionArgs);
		// Raw contacts and their data and contacts are removed at once here. On a device, a delete
		// by a caller that is not a sync adapter only sets the raw contact's deleted flag.
		int count = db.delete(table, withId(uri, selection), selectionArgs);
		if (table.equals("raw_contacts"))
		{
			db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
			db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
		}
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		// Every URI has a null type in this stub, unlike the device's contacts provider, which
		// reports a MIME type for its contact, raw contact, data and group URIs.
		return null;
	}

	/** Seeds the contacts, once the database is made, from the file br.contacts names, if any. */
	public void seedFromProperty() throws IOException
	{
		String file = System.getProperty("br.contacts");
		if (file != null && file.length() > 0)
			seedText = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)), "UTF-8");
	}

	public void seed(String text) throws IOException
	{
		open();
		seedText = null;
		seed(new StringReader(text));
	}

	/**
	 * One line an entry; "#" starts a comment:
	 *   phone-account TYPE NAME      the account a raw contact inserted without one gets
	 *   group TITLE | TYPE | NAME    a contact group of that account
	 *   contact NAME [| TYPE | NAME] a new contact with one raw contact (in that account)
	 *   raw TYPE | NAME              another raw contact of the last contact
	 *   birthday DATE, anniversary DATE, custom DATE | LABEL, other DATE | LABEL
	 *   phone NUMBER [| TYPE], email ADDRESS [| TYPE]
	 * Event, phone and e-mail lines go to the last raw contact; DATE is yyyy-MM-dd or --MM-dd.
	 */
	public void seed(Reader reader) throws IOException
	{
		BufferedReader in = new BufferedReader(reader);
		String line, name = null;
		long raw = -1;
		while ((line = in.readLine()) != null)
		{
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			int space = line.indexOf(' ');
			String kind = (space < 0) ? line : line.substring(0, space);
			String[] f = (space < 0) ? new String[0] : line.substring(space + 1).split("\\|");
			for (int i = 0; i < f.length; i++)
				f[i] = f[i].trim();
			ContentValues v = new ContentValues();
			if (kind.equals("phone-account"))
			{
				String[] parts = f[0].split("\\s+");
				localAccountType = parts[0];
				localAccountName = parts.length > 1 ? parts[1] : null;
			}
			else if (kind.equals("group"))
			{
				v.put("title", f[0]);
				v.put("account_type", f.length > 1 ? f[1] : null);
				v.put("account_name", f.length > 2 ? f[2] : null);
				db.insert("groups", null, v);
			}
			else if (kind.equals("contact") || kind.equals("raw"))
			{
				int a = kind.equals("contact") ? 1 : 0;
				if (kind.equals("contact"))
					name = f[0];
				else
					v.put("contact_id", contactIdOf(raw));
				if (f.length > a)
				{
					v.put("account_type", f[a]);
					v.put("account_name", f.length > a + 1 ? f[a + 1] : null);
				}
				raw = ContentUris.parseId(insert(Uri.parse("content://" + AUTHORITY + "/raw_contacts"), v));
				v = new ContentValues();
				v.put("mimetype", CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
				v.put("data1", name);
				insertData(raw, v);
			}
			else if (kind.equals("phone") || kind.equals("email"))
			{
				v.put("mimetype", kind.equals("phone") ? CommonDataKinds.Phone.CONTENT_ITEM_TYPE : CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				v.put("data1", f[0]);
				v.put("data2", f.length > 1 ? Integer.parseInt(f[1]) : (kind.equals("phone") ? 2 : 1));
				insertData(raw, v);
			}
			else
			{
				int type = kind.equals("birthday") ? CommonDataKinds.Event.TYPE_BIRTHDAY
					: kind.equals("anniversary") ? CommonDataKinds.Event.TYPE_ANNIVERSARY
					: kind.equals("other") ? CommonDataKinds.Event.TYPE_OTHER
					: kind.equals("custom") ? CommonDataKinds.Event.TYPE_CUSTOM : -1;
				if (type == -1)
					throw new IOException("Unknown line in the contacts seed: " + line);
				v.put("mimetype", CommonDataKinds.Event.CONTENT_ITEM_TYPE);
				v.put("data1", f[0]);
				v.put("data2", type);
				if (f.length > 1)
					v.put("data3", f[1]);
				insertData(raw, v);
			}
		}
		in.close();
	}

	private long contactIdOf(long raw)
	{
		Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?", new String[] { String.valueOf(raw) });
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	private void insertData(long raw, ContentValues v)
	{
		v.put("raw_contact_id", raw);
		insert(Uri.parse("content://" + AUTHORITY + "/data"), v);
	}
}
