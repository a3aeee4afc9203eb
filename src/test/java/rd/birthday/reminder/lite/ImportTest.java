/*
 * Drives the FacebookSync import screen for three sources and checks what each save writes to the
 * contacts provider and to the app's own event database. The sources are a friends file named by a
 * system property, and CSV and XML files on external storage. A test opens the screen from Main2,
 * picks the source and starts loading, changes entries through the same row context menus a user
 * sees, then saves and hands the result back to Main2. The property is cleared after every test,
 * so no test loads a file left over from an earlier one.
 */
package rd.birthday.reminder.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.rd.visuals.PickersTest;

import rd.birthday.Database;
import rd.birthday.Event;
import rd.common.Utils;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class ImportTest extends AppTestBase
{
	/**
	 * Kept so save can hand the result back to Main2 with the same request intent.
	 */
	private ShadowActivity.IntentForResult opened;

	@After
	public void noFriendsFile()
	{
		System.clearProperty("br.facebook.friends");
	}

	private File write(String name, String text) throws Exception
	{
		// Parent folders are created, so names with a folder such as "import/people.csv" work.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	private FacebookSync openImport(Main2 main)
	{
		menu(main, 10);
		opened = shadowOf(main).getNextStartedActivityForResult();
		// The import screen is expected to be started with request code 7.
		assertEquals(7, opened.requestCode);
		return Robolectric.buildActivity(FacebookSync.class, opened.intent).setup().get();
	}

	/** Start: a file import asks for its file first; then the entries load. */
	private void start(final FacebookSync screen, int importType, File file) throws Exception
	{
		// The tests use index 0 for the friends file, 1 for CSV and 2 for XML.
		screen.cbxImportType.setSelection(importType);
		screen.btnStart.performClick();
		if (file != null)
		{
			// For file imports, the file is chosen by name before loading can start.
			pickAndSelect(file.getName());
		}
		// Loading is done once the list has an adapter, so that is polled for.
		StartApp.waitFor(() -> screen.list.getAdapter() != null);
	}

	/** The entry's row menu, or the menu of its date, as its small action button opens it. */
	private void choose(FacebookSync screen, String name, int date, int menuId)
	{
		// If two entries share a name the last one wins. With no match pos stays -1, and getView
		// fails.
		int pos = -1;
		for (int i = 0; i < screen.list.getAdapter().getCount(); i++)
			if (((FacebookSync.SyncPerson) screen.list.getAdapter().getItem(i)).inName.equals(name))
				pos = i;
		android.view.View row = screen.list.getAdapter().getView(pos, null, screen.list);
		// With a negative date the person's action button is clicked, otherwise the button for
		// that date index. The click comes first so the context menu built next, by hand because
		// Robolectric shows none, belongs to that person or date.
		for (android.view.View v : PickersTest.find(row, android.view.View.class, new ArrayList<android.view.View>()))
			if (v.getTag() instanceof FacebookSync.SyncAction && ((FacebookSync.SyncAction) v.getTag()).isPerson == (date < 0)
				&& (date < 0 || ((FacebookSync.SyncAction) v.getTag()).posDate == date))
				v.performClick();
		ContextMenu menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, screen.list, null);
		MenuItem item = menu.findItem(menuId);
		assertNotNull("menu item " + menuId, item);
		screen.onContextItemSelected(item);
	}

	private void save(final Main2 main, final FacebookSync screen) throws Exception
	{
		screen.btnSave.performClick();
		// The screen finishes only after the save work is done, so finishing is polled for. The OK
		// result is then passed to Main2, and idling lets Main2 finish handling it.
		StartApp.waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		idle();
	}

	private FacebookSync.SyncPerson entry(FacebookSync screen, String name)
	{
		for (int i = 0; i < screen.list.getAdapter().getCount(); i++)
			if (((FacebookSync.SyncPerson) screen.list.getAdapter().getItem(i)).inName.equals(name))
				return (FacebookSync.SyncPerson) screen.list.getAdapter().getItem(i);
		// null means the entry isn't listed, which the repeat import relies on.
		return null;
	}

	/** "name: type date" for each event row of the provider, and "name: photo" for photos. */
	private ArrayList<String> contactData()
	{
		// Events and photos are sorted by display name, then _id, so each person's rows stay
		// together in insertion order. A photo prints only as "photo".
		Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "display_name", "mimetype", "data2", "data1" },
			"mimetype IN (?, ?)", new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
			ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, "display_name, _id");
		ArrayList<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getString(0) + ": " + (c.getString(1).equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
				? "photo" : c.getInt(2) + " " + c.getString(3)));
		c.close();
		return rows;
	}

	@Test
	public void importFacebookFriendsIntoContactsAndOwnEvents() throws Exception
	{
		File picture = new File(Environment.getExternalStorageDirectory(), "zoe_picture");
		picture.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(picture);
		// A 200x200 PNG is written as the third friend's picture, so the import has an image to
		// attach.
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The five friends cover an exact name match, a near name to be matched by hand, a
		// birthday without a year plus a picture, a friend to become an own event, and one with no
		// birthday.
		File friends = write("friends.json", "{\"friends\":["
			+ "{\"id\":\"1\",\"name\":\"Anna Lee\",\"birthday\":\"05/17/1990\"},"
			+ "{\"id\":\"2\",\"name\":\"Robert Stone\",\"birthday\":\"03/02/1980\"},"
			+ "{\"id\":\"3\",\"name\":\"Zoe Quinn\",\"birthday\":\"07/04\",\"picture\":\"" + picture.getPath() + "\"},"
			+ "{\"id\":\"4\",\"name\":\"Kim Park\",\"birthday\":\"11/11/1999\"},"
			+ "{\"id\":\"5\",\"name\":\"Nick Noday\"}]}");
		System.setProperty("br.facebook.friends", friends.getPath());
		// Only two contacts exist, one matching the first friend exactly. ownDatabase adds an own
		// event and returns the database path that is reopened below.
		contacts("contact Anna Lee\ncontact Bob Stone\nbirthday 1980-03-01\n");
		String db = ownDatabase("Company day", 30);

		Main2 main = startMain();
		FacebookSync screen = openImport(main);
		screen.cbxPictureSize.setSelection(1);
		start(screen, 0, null);
		assertEquals(5, screen.list.getAdapter().getCount());
		// The exact name match updates the existing contact. The unknown friend becomes a new
		// contact, with the picture already loaded.
		assertEquals(FacebookSync.SyncPerson.ACTION_UPDATE_PERSON, entry(screen, "Anna Lee").getAction());
		assertEquals(FacebookSync.SyncPerson.ACTION_ADD_GPERSON, entry(screen, "Zoe Quinn").getAction());
		assertNotNull(entry(screen, "Zoe Quinn").FPicture);

		// Review: link Robert to Bob by hand, update his birthday; Kim becomes an own event;
		// Nick, without a birthday, gets nothing.
		choose(screen, "Robert Stone", -1, FacebookSync.MENU_MATCH);
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		ContactPicker picker = Robolectric.buildActivity(ContactPicker.class, pick.intent).setup().get();
		// The picker's order isn't assumed; the row text decides which index holds the wanted
		// contact.
		int bob = picker.getListAdapter().getItem(0).toString().contains("Bob") ? 0 : 1;
		picker.getListView().performItemClick(null, bob, bob);
		shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// After the manual match, the entry is listed under the contact's name and its birthday is
		// marked for update.
		assertEquals(FacebookSync.SyncPerson.ACTION_UPDATE_PERSON, entry(screen, "Bob Stone").getAction());
		assertEquals(FacebookSync.SyncItem.DATEACTION_UPDATE, entry(screen, "Bob Stone").dates.get(0).dateAction);
		choose(screen, "Kim Park", -1, FacebookSync.MENU_CREATE_EVENT);
		choose(screen, "Nick Noday", -1, FacebookSync.MENU_NOTHING);
		save(main, screen);

		// The matched contacts get or replace their birthday (type 3). The new contact gets a
		// photo and a birthday with no year, stored with "--" in place of the year. The own-event
		// and no-birthday entries add nothing to the provider.
		assertEquals("[Anna Lee: 3 1990-05-17, Bob Stone: 3 1980-03-02, Zoe Quinn: photo, Zoe Quinn: 3 --07-04]", contactData().toString());
		ArrayList<String> rows = StartApp.shownRows(main);
		assertTrue(rows.toString(), rows.toString().contains("Zoe Quinn | Birthday | "));
		assertTrue(rows.toString(), rows.toString().contains("Kim Park | Birthday (")); 
		// Closing and reopening from the path reads the events back from the database file.
		Database.Close();
		Database.Open(app, db);
		int fromFacebook = 0;
		for (Event e : Database.getEvents())
			if (e.SyncType == Event.SYNC_TYPE_FACEBOOK && "4".equals(e.SyncId))
				fromFacebook++;
		assertEquals(1, fromFacebook);

		// A second import skips the friend already imported as an own event.
		screen = openImport(main);
		start(screen, 0, null);
		assertNull(entry(screen, "Kim Park"));

		// A reply that can't be read ends the loading with its message.
		System.setProperty("br.facebook.friends", write("bad.json", "{\"friends\":[").getPath());
		screen = openImport(main);
		start(screen, 0, null);
		assertEquals(0, screen.list.getAdapter().getCount());
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void importCsvAndXmlFiles() throws Exception
	{
		// The header names the columns. Dates are yyyymmdd or, without a year, mmdd, and an empty
		// anniversary cell gives no date.
		File csv = write("import/people.csv", "name,birthday,anniversary\nAnna Lee,19900517,20150620\nCarl Young,0704,\n");
		File xml = write("import/events.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ereminder>"
			+ "<unlevent name=\"Company day\" date=\"05/01/2000\" desc=\"Founded\" cat=\"\" counter=\"1\" zodiac=\"0\"/>"
			+ "</ereminder>");
		contacts("contact Anna Lee\n");
		ownDatabase("Team day", 30);
		// LastDir points the file chooser at the folder where the files are picked by name.
		Utils.LastDir = csv.getParent();

		Main2 main = startMain();
		FacebookSync screen = openImport(main);
		start(screen, 1, csv);
		assertEquals(2, screen.list.getAdapter().getCount());
		assertEquals(2, entry(screen, "Anna Lee").dates.size());
		// Select all, deselect all, then Carl alone is saved as a new contact.
		choose(screen, "Carl Young", -1, FacebookSync.MENU_DESELECT_ALL);
		assertFalse(entry(screen, "Anna Lee").checked);
		choose(screen, "Carl Young", -1, FacebookSync.MENU_SELECT_ALL);
		// Date index 1 of that person, the anniversary, is set to do nothing, so only the birthday
		// is written for them.
		choose(screen, "Anna Lee", 1, FacebookSync.MENU_NOTHING);
		save(main, screen);
		assertEquals("[Anna Lee: 3 1990-05-17, Carl Young: 3 --07-04]", contactData().toString());

		screen = openImport(main);
		start(screen, 2, xml);
		assertEquals(1, screen.list.getAdapter().getCount());
		// The XML entry becomes an own event, and the list shows it with its desc text.
		choose(screen, "Company day", -1, FacebookSync.MENU_CREATE_EVENT);
		save(main, screen);
		ArrayList<String> rows = StartApp.shownRows(main);
		assertTrue(rows.toString(), rows.toString().contains("Company day | Founded ("));
	}

	private void chooseAccount(FacebookSync screen, int position)
	{
		screen.cbxGMailAccount.performClick();
		rd.birthday.AccountPicker accounts = (rd.birthday.AccountPicker) ShadowDialog.getLatestDialog();
		ListView list = PickersTest.find(accounts.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, position, position);
	}

	@Test
	public void theChosenAccountDecidesMatchesAndWhereNewContactsGo() throws Exception
	{
		// This account is registered so the account chooser offers it as one of its two entries.
		shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account("me@example.com", "com.google"));
		File csv = write("import/people.csv", "name,birthday,anniversary\nDan Brown,19850101,\nEve Moss,19860202,\n");
		// The group belongs to that account and the first contact is in it. The second contact has
		// no account.
		contacts("group My Contacts | com.google | me@example.com\ncontact Dan Brown | com.google | me@example.com\ncontact Eve Moss\n");
		Utils.LastDir = csv.getParent();
		Main2 main = startMain();

		FacebookSync screen = openImport(main);
		// Matching looks only at contacts of the chosen account. The first entry matches the
		// contact without an account and would add the other one; the second entry does the
		// reverse.
		chooseAccount(screen, 0);
		start(screen, 1, csv);
		assertEquals(FacebookSync.SyncPerson.ACTION_UPDATE_PERSON, entry(screen, "Eve Moss").getAction());
		assertEquals(FacebookSync.SyncPerson.ACTION_ADD_GPERSON, entry(screen, "Dan Brown").getAction());

		screen = openImport(main);
		chooseAccount(screen, 1);
		start(screen, 1, csv);
		assertEquals(FacebookSync.SyncPerson.ACTION_UPDATE_PERSON, entry(screen, "Dan Brown").getAction());
		assertEquals(FacebookSync.SyncPerson.ACTION_ADD_GPERSON, entry(screen, "Eve Moss").getAction());
		save(main, screen);

		// The newest raw contact is the one the save just created. Its rows show it went into the
		// chosen account, joined the seeded group (id 1) and got the CSV birthday.
		Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "account_type", "mimetype", "data1" },
			"display_name = ? AND raw_contact_id = (SELECT max(_id) FROM raw_contacts)", new String[] { "Eve Moss" }, "_id");
		ArrayList<String> eve = new ArrayList<String>();
		while (c.moveToNext())
			eve.add(c.getString(0) + " " + c.getString(1).replace("vnd.android.cursor.item/", "") + " " + c.getString(2));
		c.close();
		assertEquals("[com.google name Eve Moss, com.google group_membership 1, com.google contact_event 1986-02-02]", eve.toString());
	}
}
