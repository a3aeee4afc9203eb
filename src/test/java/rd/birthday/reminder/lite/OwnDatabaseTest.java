/*
 * Tests the own-event database kept in a file on external storage: creating it from the settings
 * screen, choosing an existing file, adding an event with a picture, editing and deleting it, and
 * turning the feature off. Settings are changed on formSettings and handed back to Main2 by leave.
 * Editors run as separate activities whose results go to Main2. After each change titlesInFile
 * reopens the file, so the asserts read what was stored rather than what the list shows.
 */
package rd.birthday.reminder.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.rd.visuals.PickersTest;

import rd.birthday.Database;
import rd.birthday.Event;
import rd.birthday.EventItem;
import rd.birthday.ReminderHolder;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class OwnDatabaseTest extends AppTestBase
{
	/**
	 * Closes the open database and opens the file again, listing the stored titles in the order
	 * they are read. An event whose image id is not -1 gets +picture appended. The file stays open
	 * afterwards.
	 */
	private ArrayList<String> titlesInFile(String file) throws Exception
	{
		Database.Close();
		Database.Open(app, file);
		ArrayList<String> titles = new ArrayList<String>();
		for (Event e : Database.getEvents())
			titles.add(e.Title + (e.ImageId == -1 ? "" : "+picture"));
		return titles;
	}

	@Test
	public void createADatabaseInSettingsAndUseIt() throws Exception
	{
		// Paid features are switched on first, because turning them off also turns external
		// storage off, as the second test shows.
		app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).edit().putBoolean("showPRO", true).commit();
		File folder = new File(Environment.getExternalStorageDirectory(), "dbs");
		folder.mkdirs();
		Main2 main = startMain();
		ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
		formSettings screen = openSettings(main, opened);
		click(screen, "storageExternal");
		// Creates the same file twice. The first round writes it, and the second finds it already
		// there and asks before overwriting.
		for (int round = 0; round < 2; round++)
		{
			click(screen, "storageCreate");
			pickAndSelect("dbs");
			AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
			PickersTest.find(name.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText("mine.db");
			yes();
			if (round == 1)
			{
				// The file is there now: the yes/no question comes first.
				assertEquals("The file exists. Overwrite it?",
					((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
				yes();
			}
			// The message names the full path, the folder plus /mine.db, and answering yes loads
			// that file at once.
			assertEquals("Database " + folder + "/mine.db was created. Use it now?",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
			yes();
		}
		leave(main, screen, opened[0]);
		// The chosen path is stored as storageFile and the new empty database is loaded, so no
		// events show.
		assertEquals(folder + "/mine.db", app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).getString("storageFile", ""));
		assertTrue(ReminderHolder.getReminder().dbLoaded);
		assertEquals("[No events to show]", StartApp.shownRows(main).toString());
	}

	@Test
	public void addEditAndDeleteOwnEventsInAChosenFile() throws Exception
	{
		// The own file exists but storage is off, so only the contact row shows and add item 9 is
		// hidden.
		String file = ownDatabase("Company day", 10);
		app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).edit().putBoolean("storage", false).commit();
		contacts("contact Anna Lee\nbirthday " + rd.birthday.ReminderTest.inDays(5, 30) + "\n");
		Main2 main = startMain();
		assertEquals(1, StartApp.shownRows(main).size());
		assertFalse(menuItem(main, 9).isVisible());

		// Settings: external storage on and the file chosen with the folder preference.
		ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
		formSettings screen = openSettings(main, opened);
		click(screen, "storageExternal");
		click(screen, "storagePath");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		pickAndSelect(new File(file).getName());
		leave(main, screen, opened[0]);
		// With the file in use both rows show: the 5-day contact event before the 10-day own
		// event.
		assertTrue(StartApp.shownRows(main).toString(), StartApp.shownRows(main).get(0).startsWith("Anna Lee"));
		assertTrue(StartApp.shownRows(main).get(1).startsWith("Company day"));

		assertTrue(menuItem(main, 9).isVisible());

		// Add an event with a picture.
		menu(main, 9);
		StartApp.passDemoScreen(main);
		ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
		formEventEditor editor = Robolectric.buildActivity(formEventEditor.class, add.intent).setup().get();
		EditText title = PickersTest.find(editor.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0);
		title.setText("Team trip");
		// A 300 by 200 PNG in the app's files is returned as the chosen picture. Clicking the
		// first ImageView starts a chooser, and its RESULT_OK carries the file URI.
		File png = new File(app.getFilesDir(), "trip.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		for (View v : PickersTest.find(editor.getWindow().getDecorView(), android.widget.ImageView.class, new ArrayList<android.widget.ImageView>()))
		{
			v.performClick();
			break;
		}
		ShadowActivity.IntentForResult choose = shadowOf(editor).getNextStartedActivityForResult();
		shadowOf(editor).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		menu(editor, formEventEditor.MENU_ITEM_OK);
		shadowOf(main).receiveResult(add.intent, 1, shadowOf(editor).getResultIntent());
		assertTrue(StartApp.shownRows(main).toString(), StartApp.shownRows(main).get(0).startsWith("Team trip"));
		// The new event sorts first, and the file holds it together with its picture.
		assertEquals("[Company day, Team trip+picture]", titlesInFile(file).toString());

		// Edit it through its row.
		View row = tapRow(main, 0);
		// The edit button of the expanded row also passes through the demo screen before the
		// editor starts.
		row.findViewById(EventItem.ID_btnEditEvent).performClick();
		StartApp.passDemoScreen(main);
		ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		editor = Robolectric.buildActivity(formEventEditor.class, edit.intent).setup().get();
		PickersTest.find(editor.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText("Team trip 2");
		menu(editor, formEventEditor.MENU_ITEM_OK);
		shadowOf(main).receiveResult(edit.intent, 1, shadowOf(editor).getResultIntent());
		// The title changed in place and the picture stayed with the event.
		assertEquals("[Company day, Team trip 2+picture]", titlesInFile(file).toString());

		// Still there after the file is loaded again.
		ReminderHolder.getReminder().reloadDatabase(file);
		// Reloading the file rebuilds the reminder's events: the contact event and both own events
		// make three.
		assertEquals(3, ReminderHolder.getReminder().events.size());

		// Delete it: its picture leaves the images table.
		main.fragmentMain.setAdapter(false);
		idle();
		row = tapRow(main, 0);
		row.findViewById(EventItem.ID_btnDeleteEvent).performClick();
		// Delete asks for confirmation and then passes the demo screen. Afterwards the file keeps
		// only the first event and the images table is empty, so the picture was removed with the
		// event.
		yes();
		StartApp.passDemoScreen(main);
		assertEquals("[Company day]", titlesInFile(file).toString());
		assertEquals(0, Database.getImages().size());
		assertEquals(2, StartApp.shownRows(main).size());

		// Turning PRO features off turns external storage off at once.
		screen = openSettings(main, opened);
		// The click happens without leaving the screen, so the storage flag is already false
		// before Main2 learns of the change. After leaving, only the contact row is left.
		screen.findPreference("showPROFeatures").performClick(screen.getPreferenceScreen());
		assertFalse(app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).getBoolean("storage", true));
		leave(main, screen, opened[0]);
		assertEquals(1, StartApp.shownRows(main).size());
	}
}
