/*
 * Robolectric tests that drive the main list screen, Main2, through the jobs a user does on it:
 * resorting with the sliding sort panel, searching, expanding rows and starting their contact,
 * call, text and mail intents, reminder mode with its dismiss and snooze items, the changelog that
 * opens once, and the switch that hides paid features. Each test seeds contacts and, where needed,
 * an own-event database through AppTestBase helpers, then starts Main2 and reads the rows back as
 * name strings. Where a test starts Main2 again, it mostly clears the reminder held in
 * ReminderHolder first.
 */
package rd.birthday.reminder.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.rd.visuals.PickersTest;

import rd.birthday.EventItem;
import rd.birthday.ReminderTest;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class Main2JobsTest extends AppTestBase
{
	/**
	 * Seeds three contacts whose events fall 3, 20 and -30 days from today. The second inDays
	 * argument shows as the number in brackets in a row, as Main2Test expects for 30. The first
	 * contact has two numbers and two addresses, so its buttons need a chooser, the second has one
	 * of each, and the third has none. The -30 day event has already passed this year, so it sorts
	 * last in date order.
	 */
	private void threeContacts() throws Exception
	{
		contacts("contact Anna Lee\nbirthday " + ReminderTest.inDays(20, 30) + "\n"
			+ "phone 111 | 2\nphone 222 | 1\nemail anna@home.example | 1\nemail anna@work.example | 2\n"
			+ "contact Bob Stone\nbirthday " + ReminderTest.inDays(3, 40) + "\nphone 333 | 2\nemail bob@example.com\n"
			+ "contact Carl Young\nbirthday " + ReminderTest.inDays(-30, 50) + "\n");
	}

	/**
	 * Cuts each shown row at its first " |" and keeps the name before it. A row without that
	 * separator, such as the no-data row, makes indexOf return -1 and substring throw, so this
	 * helper only suits lists that hold events.
	 */
	private ArrayList<String> names(Main2 main)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (String row : StartApp.shownRows(main))
			names.add(row.substring(0, row.indexOf(" |")));
		return names;
	}

	@Test
	public void sortPanelResortsTheListWhenClosed() throws Exception
	{
		threeContacts();
		// An own event titled with a blank gets no letter.
		ownDatabase(" ", 100);
		Main2 main = startMain();
		// In date order the blank own event, 100 days ahead, falls between the 20-day event and
		// the one that passed 30 days ago.
		assertEquals("[Bob Stone, Anna Lee,  , Carl Young]", names(main).toString());
		SlidingDrawer slider = (SlidingDrawer) main.findViewById(R.id.slider);

		// The sort choice only takes effect when the drawer closes, so each step opens, clicks,
		// closes and idles before reading the rows.
		slider.open();
		main.findViewById(R.id.filterSortName).performClick();
		slider.close();
		idle();
		// By name the single-space title comes first, because a space orders before any letter.
		assertEquals("[ , Anna Lee, Bob Stone, Carl Young]", names(main).toString());
		// The section letters are the surname initials L, S and Y, and the blank title adds no
		// section.
		assertEquals("[L, S, Y]", Arrays.toString(((EventItemAdapter) list(main).getAdapter()).getSections()));
		// Position 2 holds the contact whose surname starts with S, which is index 1 of [L, S, Y].
		assertEquals(1, ((EventItemAdapter) list(main).getAdapter()).getSectionForPosition(2));

		slider.open();
		// Descending keeps the name key chosen before and only reverses the order.
		main.findViewById(R.id.filterSortDesc).performClick();
		slider.close();
		idle();
		assertEquals("[Carl Young, Bob Stone, Anna Lee,  ]", names(main).toString());

		slider.open();
		// The key and the direction change within one opening. Ascending order by date from now
		// gives back the order the test started with.
		main.findViewById(R.id.filterSortDateNow).performClick();
		main.findViewById(R.id.filterSortAsc).performClick();
		slider.close();
		idle();
		assertEquals("[Bob Stone, Anna Lee,  , Carl Young]", names(main).toString());
	}

	@Test
	public void searchExpandsTheMatchOrSaysNoneFound() throws Exception
	{
		threeContacts();
		Main2 main = startMain();
		// The first search matches the third row even though the case differs. The second search
		// matches nothing.
		for (String text : new String[] { "young", "zzz" })
		{
			// Item 13 opens the search dialog, which is the newest dialog. Its first EditText
			// takes the text, and the positive button runs the search.
			menu(main, 13);
			AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
			PickersTest.find(search.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText(text);
			search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		EventItemAdapter adapter = (EventItemAdapter) list(main).getAdapter();
		// Row 2 stays expanded from the first search even after the failed second one, and row 0
		// was never expanded.
		assertTrue(adapter.events.get(2).getExpanded());
		assertFalse(adapter.events.get(0).getExpanded());
		assertEquals("No matching event found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRowExpandsAndItsButtonsStartTheIntents() throws Exception
	{
		threeContacts();
		Main2 main = startMain();
		// tapRow expands the row and returns its view, and the row's button panel then shows.
		View row = tapRow(main, 0);
		assertEquals(View.VISIBLE, row.findViewById(EventItem.ID_pnlButtons).getVisibility());
		row.findViewById(EventItem.ID_btnContactView).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		tapRow(main, 0);
		assertEquals(View.GONE, row(main, 0).findViewById(EventItem.ID_pnlButtons).getVisibility());

		// Calls, texts and mails are offered in reminder mode.
		resetReminder();
		// With 30 days to consider, the 3- and 20-day events are listed and the passed one is not.
		app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).edit().putInt("considerDays", 30).commit();
		Main2 remind = StartApp.startMain(new Intent(app, Main2.class).putExtra("reason", "reminder"));
		assertEquals("[Bob Stone, Anna Lee]", names(remind).toString());
		// The contact with one number and one address starts its intents at once, with tel:,
		// smsto: and mailto: URIs.
		View bob = tapRow(remind, 0);
		bob.findViewById(EventItem.ID_btnCall).performClick();
		assertEquals("tel:333", shadowOf(remind).getNextStartedActivity().getData().toString());
		bob.findViewById(EventItem.ID_btnSms).performClick();
		assertEquals("smsto:333", shadowOf(remind).getNextStartedActivity().getData().toString());
		bob.findViewById(EventItem.ID_btnEMail).performClick();
		assertEquals("mailto:bob@example.com", shadowOf(remind).getNextStartedActivity().getData().toString());

		// With several numbers or addresses the picker comes first.
		View anna = tapRow(remind, 1);
		anna.findViewById(EventItem.ID_btnSms).performClick();
		// The chooser's second entry is 222, the second number in the seeded order.
		pickSecond();
		assertEquals("smsto:222", shadowOf(remind).getNextStartedActivity().getData().toString());
		anna.findViewById(EventItem.ID_btnCall).performClick();
		pickSecond();
		assertEquals("tel:222", shadowOf(remind).getNextStartedActivity().getData().toString());
		anna.findViewById(EventItem.ID_btnEMail).performClick();
		pickSecond();
		assertEquals("mailto:anna@work.example", shadowOf(remind).getNextStartedActivity().getData().toString());
	}

	private void resetReminder()
	{
		// Clears the reminder in ReminderHolder before Main2 is started again within the same
		// test.
		rd.birthday.ReminderHolder.setReminder(null);
	}

	private void pickSecond()
	{
		// Clicks position 1, the second entry, in the list of the newest dialog. The number and
		// address choosers all use the folders list id.
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.folders);
		choices.performItemClick(null, 1, 1);
	}

	@Test
	public void reminderModeShowsTheWindowAndDismissOrSnooze() throws Exception
	{
		threeContacts();
		Main2 remind = StartApp.startMain(new Intent(app, Main2.class).putExtra("reason", "reminder"));
		// With no considerDays stored, reminder mode lists only the 3-day event, and the 20-day
		// event falls outside the range.
		assertEquals("[Bob Stone]", names(remind).toString());
		assertEquals(View.GONE, remind.findViewById(R.id.slider).getVisibility());
		// Item 6 snoozes, which shows as the SnoozePicker dialog. Item 5 dismisses by finishing
		// the activity.
		menu(remind, 6);
		assertTrue(ShadowDialog.getLatestDialog() instanceof rd.birthday.SnoozePicker);
		menu(remind, 5);
		assertTrue(remind.isFinishing());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted here must be gone after a start with clearnotify set. The restart
		// reason shows the Restart toast.
		nm.notify(19780613, new Notification());
		resetReminder();
		StartApp.startMain(new Intent(app, Main2.class).putExtra("clearnotify", true).putExtra("reason", "restart"));
		assertEquals(0, shadowOf(nm).size());
		assertEquals("Restart", ShadowToast.getTextOfLatestToast());

		// A start with the cancel reason finishes during create, so only create is run.
		Main2 cancelled = org.robolectric.Robolectric.buildActivity(Main2.class,
			new Intent(app, Main2.class).putExtra("reason", "cancel")).create().get();
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void changelogOpensOnceForANewVersion() throws Exception
	{
		// A first start with no lastVersion stored shows the changelog and stores 1.
		startMain();
		AlertDialog changelog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Changelog", shadowOf(changelog).getTitle().toString());
		TextView added = (TextView) changelog.findViewById(R.id.lblAdded);
		assertTrue(added.getText().toString(), added.getText().toString().startsWith("Added"));
		assertEquals(1, app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).getInt("lastVersion", 0));

		resetReminder();
		startMain();
		// On the second start lastVersion is already stored, so the changelog must not be the
		// newest dialog.
		assertNotEquals("Changelog", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void theShowProSwitchReachesTheMainScreen() throws Exception
	{
		contacts("contact Anna Lee\nbirthday " + ReminderTest.inDays(5, 30) + "\n");
		ownDatabase("Company day", 10);
		Main2 main = startMain();
		// Paid features are shown by default, so the own event's row carries a delete button.
		assertEquals(View.VISIBLE, row(main, 0).findViewById(EventItem.ID_btnDeletePersonEvent).getVisibility());

		// Switched off in the settings: rows lose delete, adding opens the picker, not the demo screen.
		ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
		// opened receives the settings request that leave later needs to hand the result back to
		// Main2.
		formSettings screen = openSettings(main, opened);
		click(screen, "showPROFeatures");
		leave(main, screen, opened[0]);
		assertEquals(View.GONE, row(main, 0).findViewById(EventItem.ID_btnDeletePersonEvent).getVisibility());
		// Item 7 adds a contact event. With paid features off it goes straight to ContactPicker
		// and skips the demo screen.
		menu(main, 7);
		assertEquals(ContactPicker.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// Switched on again, then off with the demo screen's Disable: the rebuilt rows lose delete.
		screen = openSettings(main, opened);
		click(screen, "showPROFeatures");
		leave(main, screen, opened[0]);
		menu(main, 7);
		// Disable on the demo screen turns paid features off again, and the rebuilt rows have no
		// delete button.
		pressOnDemo(main, R.id.btnDisable);
		assertEquals(View.GONE, row(main, 0).findViewById(EventItem.ID_btnDeletePersonEvent).getVisibility());

		// The next start opens no demo screen and no own database.
		Main2 next = org.robolectric.Robolectric.buildActivity(Main2.class, new Intent(app, Main2.class)).setup().get();
		assertNull(shadowOf(next).peekNextStartedActivityForResult());
		assertFalse(Main.SettingsHolder.getUseExternalStorage(next.settings));
	}
}
