/*
 * Tests the about screen, the own-event editor and the snooze length editor. Each is built as its
 * own activity from the intent Main2 started, and its result is handed back through receiveResult.
 * Data written by the editor is checked again after the database is closed and reopened from its
 * file. Snooze lengths are checked through a new SnoozePicker that reads the stored preference.
 */
package rd.birthday.reminder.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.rd.visuals.PickersTest;

import rd.birthday.Database;
import rd.birthday.Event;
import rd.birthday.SnoozePicker;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class NewScreensTest extends AppTestBase
{
	@Test
	public void aboutShowsTheNameAndVersion() throws Exception
	{
		Main2 main = startMain();
		// Item 4 starts the about screen. The test builds it from that intent and collects the
		// text of every visible TextView.
		menu(main, 4);
		Intent about = shadowOf(main).getNextStartedActivity();
		formAbout screen = Robolectric.buildActivity(formAbout.class, about).setup().get();
		ArrayList<String> texts = new ArrayList<String>();
		for (TextView t : PickersTest.find(screen.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
			if (t.getVisibility() == android.view.View.VISIBLE)
				texts.add(t.getText().toString());
		assertTrue(texts.toString(), texts.contains("Birthday Reminder"));
		assertTrue(texts.toString(), texts.contains("version 1.0"));
	}

	/**
	 * Builds formEventEditor from the intent, types the title into its first EditText and sets the
	 * date with the year fixed at 2000, keeping only the month and day of the date daysFromNow
	 * ahead, then presses OK. For example, with daysFromNow 5 the new row still sorts as five days
	 * ahead, before the 10-day own event.
	 */
	private formEventEditor editor(Intent intent, String title, int daysFromNow)
	{
		formEventEditor editor = Robolectric.buildActivity(formEventEditor.class, intent).setup().get();
		EditText name = PickersTest.find(editor.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0);
		name.setText(title);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, daysFromNow);
		DatePicker date = PickersTest.find(editor.getWindow().getDecorView(), DatePicker.class, new ArrayList<DatePicker>()).get(0);
		assertYearShown(date);
		date.updateDate(2000, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		menu(editor, formEventEditor.MENU_ITEM_OK);
		return editor;
	}

	@Test
	public void eventEditorAddsAndEditsAnOwnEvent() throws Exception
	{
		String file = ownDatabase("Company day", 10);
		Main2 main = startMain();
		// Item 9 adds an own event. passDemoScreen gets past the demo screen before the editor
		// request is read.
		menu(main, 9);
		StartApp.passDemoScreen(main);
		ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(formEventEditor.class.getName(), add.intent.getComponent().getClassName());

		formEventEditor editor = editor(add.intent, "Team trip", 5);
		// The editor signals success with result code 1, which the test passes on to Main2
		// unchanged.
		assertEquals(1, shadowOf(editor).getResultCode());
		shadowOf(main).receiveResult(add.intent, 1, shadowOf(editor).getResultIntent());
		ArrayList<String> rows = StartApp.shownRows(main);
		assertTrue(rows.toString(), rows.get(0).startsWith("Team trip | "));
		assertTrue(rows.toString(), rows.get(1).startsWith("Company day | "));

		// The new event's id, returned in the eventid extra, opens the editor again in edit mode.
		long id = shadowOf(editor).getResultIntent().getLongExtra("eventid", -1);
		Intent edit = new Intent(main, formEventEditor.class).putExtra("edit", id);
		editor = editor(edit, "Team trip to Prague", 5);
		shadowOf(main).receiveResult(edit, 1, shadowOf(editor).getResultIntent());
		assertTrue(StartApp.shownRows(main).get(0).startsWith("Team trip to Prague | "));

		// Closing and reopening the file proves the edit was written and not only shown. The title
		// changed in place, and no third event was added.
		Database.Close();
		Database.Open(app, file);
		ArrayList<String> titles = new ArrayList<String>();
		for (Event e : Database.getEvents())
			titles.add(e.Title);
		assertEquals("[Company day, Team trip to Prague]", titles.toString());
	}

	@Test
	public void snoozeEditorKeepsALengthThatThePickerOffers() throws Exception
	{
		SnoozeEditor editor = Robolectric.buildActivity(SnoozeEditor.class).setup().get();
		// Adds 45 and then 10 minutes. Position 1 is the 10-minute entry, and confirming the
		// dialog removes it.
		PickersTest.find(editor.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText("45");
		PickersTest.button(editor.getWindow().getDecorView(), "Add").performClick();
		PickersTest.find(editor.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText("10");
		PickersTest.button(editor.getWindow().getDecorView(), "Add").performClick();
		ListView list = PickersTest.find(editor.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		list.performItemClick(null, 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the removal finish before the stored snoozes string is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// A new SnoozePicker built from the stored snoozes string must offer exactly the one
		// length that was kept.
		SnoozePicker picker = new SnoozePicker(editor, null, 0, app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0)
			.getString("snoozes", ""));
		ListView offered = (ListView) picker.findViewById(rd.birthday.R.id.folders);
		assertEquals(1, offered.getAdapter().getCount());
		assertEquals("45 min", offered.getAdapter().getItem(0).toString());
	}
}
