/*
 * Checks the basic content of Main2: contact birthdays, anniversaries and own events merged into
 * one list ordered by date, and the single no-data row shown when nothing is seeded.
 */
package rd.birthday.reminder.lite;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rd.birthday.ReminderTest;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class Main2Test extends AppTestBase
{
	@Test
	public void listsContactAndOwnEventsInDateOrder() throws Exception
	{
		// The events fall 3, 10 and 20 days ahead, so the own event sits between the two contact
		// events. The second inDays argument shows as the bracketed number: 10 for the anniversary
		// and 30 for the birthday.
		contacts("contact Anna Lee\nbirthday " + ReminderTest.inDays(20, 30) + "\n"
			+ "contact Bob Stone\nanniversary " + ReminderTest.inDays(3, 10) + "\n");
		ownDatabase("Company day", 10);
		Main2 main = startMain();
		java.util.ArrayList<String> rows = StartApp.shownRows(main);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("Bob Stone | Anniversary (10) | "));
		assertTrue(rows.get(1), rows.get(1).startsWith("Company day | own (2) | "));
		assertTrue(rows.get(2), rows.get(2).startsWith("Anna Lee | Birthday (30) | "));
		// The unregistered user's ad panel leaves the list and the sort panel's handle their room.
		assertEquals(3, list(main).getChildCount());
		// A height above zero shows that the layout gave the list room, which isShown alone would
		// not prove.
		assertTrue(list(main).isShown() && list(main).getHeight() > 0);
		assertTrue(main.findViewById(R.id.handle).isShown() && main.findViewById(R.id.handle).getHeight() > 0);
	}

	@Test
	public void showsNoDataWithoutEvents() throws Exception
	{
		assertEquals("[No events to show]", StartApp.shownRows(startMain()).toString());
	}
}
