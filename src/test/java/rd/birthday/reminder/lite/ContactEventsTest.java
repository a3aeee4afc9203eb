/*
 * Drives the main list, the contact picker, the account and type dialogs and the event editor to
 * add, edit and delete contact events. It then checks the rows left in the contacts provider and
 * on screen. Each test seeds contacts through the base class and starts Main2. Robolectric doesn't
 * route results back on its own, so each test hands every started-for-result activity's result
 * back to Main2. The helpers read the provider directly, so assertions compare stored data and not
 * only view text.
 */
package rd.birthday.reminder.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.rd.visuals.PickersTest;

import rd.birthday.AccountPicker;
import rd.birthday.EventItem;
import rd.birthday.ReminderHolder;
import rd.birthday.ReminderTest;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class ContactEventsTest extends AppTestBase
{
	/** The event rows of the provider: "raw id|type|date|label". */
	private ArrayList<String> eventRows()
	{
		// Only event rows are read, ordered by _id, so they come in insertion order and a newly
		// added event comes last. A missing label prints as "null".
		Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
			new String[] { "raw_contact_id", "data2", "data1", "data3" }, "mimetype = ?",
			new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE }, "_id");
		ArrayList<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getLong(0) + "|" + c.getInt(1) + "|" + c.getString(2) + "|" + c.getString(3));
		c.close();
		return rows;
	}

	private long rawId(String accountName)
	{
		// The first raw contact with that account name is taken. A name with no raw contact leaves
		// the cursor empty, so getLong throws.
		Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "_id" },
			"account_name = ?", new String[] { accountName }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	private ShadowActivity.IntentForResult nextForResult(Main2 main)
	{
		// getNextStartedActivityForResult hands out the oldest pending start and removes it, so
		// this is called right after the action that started the activity.
		StartApp.passDemoScreen(main);
		return shadowOf(main).getNextStartedActivityForResult();
	}

	private GMailItemEditor saveEditor(Intent intent, String name, int year, int month, int day)
	{
		// setup() runs create, start and resume, so the views exist before they are filled. A null
		// name keeps whatever the intent put in the name field, while "" empties it to reach the
		// empty-name check.
		GMailItemEditor editor = Robolectric.buildActivity(GMailItemEditor.class, intent).setup().get();
		if (name != null)
			((EditText) editor.findViewById(R.id.txtItemName)).setText(name);
		assertYearShown((DatePicker) editor.findViewById(R.id.dpItemDate));
		((DatePicker) editor.findViewById(R.id.dpItemDate)).updateDate(year, month, day);
		// When the editor refuses the input it stays open and sets no result, so callers check
		// isFinishing or the result code.
		menu(editor, GMailItemEditor.MENU_ITEM_OK);
		return editor;
	}

	@Test
	public void addAPersonEventThroughPickerAccountAndType() throws Exception
	{
		contacts("contact Anna Lee | com.google | anna@example.com\nraw com.yahoo | anna@yahoo.example\n"
			+ "contact Bob Stone | com.google | bob@example.com\nbirthday " + ReminderTest.inDays(30, 20) + "\n");
		Main2 main = startMain();
		menu(main, 7);
		ShadowActivity.IntentForResult pick = nextForResult(main);
		ContactPicker picker = Robolectric.buildActivity(ContactPicker.class, pick.intent).setup().get();
		ListView persons = picker.getListView();
		// There are three raw contacts but only two rows, so the picker lists one row per person.
		assertEquals(2, persons.getAdapter().getCount());
		// The fast-scroll letter of each row is its own person's.
		android.widget.SectionIndexer letters = (android.widget.SectionIndexer) persons.getAdapter();
		for (int i = 0; i < 2; i++)
			assertEquals(i, letters.getPositionForSection(letters.getSectionForPosition(i)));
		persons.performItemClick(null, 0, 0);
		// Main2 gets the picker's result here and answers by showing the account dialog read
		// below.
		shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		AccountPicker accounts = (AccountPicker) ShadowDialog.getLatestDialog();
		ListView accountList = PickersTest.find(accounts.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		assertEquals(2, accountList.getAdapter().getCount());
		// The second account is picked, and its raw contact id is the one the final assertion
		// expects on the new row.
		accountList.performItemClick(null, 1, 1);
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(4, types.getListView().getAdapter().getCount());
		assertEquals("Birthday", types.getListView().getAdapter().getItem(0));
		// The first type, Birthday, is stored as type 3 in the provider rows checked below.
		types.getListView().performItemClick(null, 0, 0);

		ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		// DatePicker months count from zero, so month 5 is stored as -06- in the provider.
		GMailItemEditor editor = saveEditor(edit.intent, null, 1995, 5, 20);
		assertEquals(1, shadowOf(editor).getResultCode());
		shadowOf(main).receiveResult(edit.intent, 1, shadowOf(editor).getResultIntent());

		// The existing birthday comes first by _id. The new one carries the chosen account's raw
		// contact id, type 3 and no label.
		assertEquals("[" + rawId("bob@example.com") + "|3|" + ReminderTest.inDays(30, 20) + "|null, " + rawId("anna@yahoo.example")
			+ "|3|1995-06-20|null]", eventRows().toString());
		assertTrue(StartApp.shownRows(main).toString(), StartApp.shownRows(main).toString().contains("Anna Lee | Birthday ("));
	}

	private int rowOf(Main2 main, String start)
	{
		ArrayList<String> rows = StartApp.shownRows(main);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(start))
				return i;
		// The shown rows go into the failure message, so a changed row format is easy to spot.
		throw new AssertionError(start + " not in " + rows);
	}

	@Test
	public void editAPersonEventAndChangeItsDate() throws Exception
	{
		// The custom event is stored as type 0 with its label, and the list shows that label after
		// the name.
		contacts("contact Bob Stone | com.google | bob@example.com\nbirthday 1980-03-01\ncustom 2010-04-02 | Graduation\n");
		Main2 main = startMain();
		View row = tapRow(main, rowOf(main, "Bob Stone | Graduation"));
		row.findViewById(EventItem.ID_btnEditPersonEvent).performClick();
		ShadowActivity.IntentForResult edit = nextForResult(main);
		// Month 3 is stored as -04-, so the date stays as seeded. The empty name is refused with a
		// toast and the editor stays open, so a name is typed and OK pressed again.
		GMailItemEditor editor = saveEditor(edit.intent, "", 2010, 3, 2);
		assertFalse(editor.isFinishing());
		assertEquals("The name of the event can't be empty.", ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.txtItemName)).setText("Master degree");
		menu(editor, GMailItemEditor.MENU_ITEM_OK);
		shadowOf(main).receiveResult(edit.intent, 1, shadowOf(editor).getResultIntent());
		assertTrue(StartApp.shownRows(main).toString(), rowOf(main, "Bob Stone | Master degree (") >= 0);

		// The birthday's date, set through the long-press date dialog.
		row = tapRow(main, rowOf(main, "Bob Stone | Birthday"));
		row.findViewById(EventItem.ID_btnEditDate).performClick();
		edit = nextForResult(main);
		editor = Robolectric.buildActivity(GMailItemEditor.class, edit.intent).setup().get();
		// A long press on the date label opens a DatePickerDialog. Idling the main looper after
		// the positive click lets its date callback reach the editor before saving; month 6 is
		// stored as -07-.
		editor.findViewById(R.id.lblItemDate).performLongClick();
		DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dates.updateDate(1981, 6, 15);
		dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		menu(editor, GMailItemEditor.MENU_ITEM_OK);
		shadowOf(main).receiveResult(edit.intent, 1, shadowOf(editor).getResultIntent());

		long bob = rawId("bob@example.com");
		// Both rows stay on the same raw contact, in _id order. The birthday has the date from the
		// dialog, and the custom event keeps type 0 with its new label.
		assertEquals("[" + bob + "|3|1981-07-15|null, " + bob + "|0|2010-04-02|Master degree]", eventRows().toString());
	}

	@Test
	public void deleteAPersonEventOnlyOnYes() throws Exception
	{
		contacts("contact Bob Stone | com.google | bob@example.com\nbirthday 1980-03-01\nanniversary 2005-08-08\n");
		Main2 main = startMain();
		// No is tried before Yes. The row is looked up again by its text on each pass instead of
		// reusing the earlier view.
		for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE })
		{
			View row = tapRow(main, rowOf(main, "Bob Stone | Birthday"));
			row.findViewById(EventItem.ID_btnDeletePersonEvent).performClick();
			AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
			question.getButton(which).performClick();
			// Idling lets the work started by the dialog button finish before the provider is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			StartApp.passDemoScreen(main);
			if (which == DialogInterface.BUTTON_NEGATIVE)
				assertEquals(2, eventRows().size());
		}
		// Only the anniversary, type 1, is left after Yes.
		assertEquals("[" + rawId("bob@example.com") + "|1|2005-08-08|null]", eventRows().toString());
		assertEquals(1, StartApp.shownRows(main).size());
		// The fast-scroll months follow: only the anniversary's is left.
		assertEquals(1, ((EventItemAdapter) list(main).getAdapter()).getSections().length);
		// The delete also clears BirthdayDate on the person held in ReminderHolder, not just the
		// provider row.
		assertNull(ReminderHolder.getReminder().getAllPersons().get(0).BirthdayDate);
	}

	@Test
	public void theAccountFilterListsOnlyChosenAccounts() throws Exception
	{
		contacts("contact Anna Lee | com.google | anna@example.com\nbirthday 1990-01-01\n"
			+ "contact Dan Brown | com.yahoo | dan@example.com\nbirthday 1991-02-02\n");
		// An "accounts" value naming one account type limits the list to that account's contacts;
		// "all", written later, lifts the limit.
		app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).edit().putString("accounts", "com.google").commit();
		final Main2 main = startMain();
		assertEquals(1, StartApp.shownRows(main).size());
		assertTrue(StartApp.shownRows(main).get(0).startsWith("Anna Lee"));

		menu(main, 2);
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).edit().putString("accounts", "all").commit();
		// Coming back from settings, even with RESULT_CANCELED, must reload the list with the new
		// filter. The reload is polled for instead of being asserted at once.
		shadowOf(main).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
		StartApp.waitFor(new java.util.concurrent.Callable<Boolean>()
		{
			public Boolean call()
			{
				return StartApp.shownRows(main).size() == 2;
			}
		});
	}
}
