/*
 * Loads events from seeded contacts through Reminder. It checks how accounts are filtered, how a
 * contact's raw contacts merge, how events sort, and how many fall within a day window. inDays
 * builds each start date relative to today, so the expected days to go and ages hold on any run
 * date.
 */
package rd.birthday;

import static org.junit.Assert.*;

import android.app.Application;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest
{
	/** The date that many years back falls that many days from today. */
	public static String inDays(int days, int yearsBack)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		// inDays(3, 40) gives the date three days from now, forty years back, as yyyy-MM-dd.
		c.add(Calendar.YEAR, -yearsBack);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	@Test
	public void loadsTheEventsOfAllowedAccountsMergedAndSorted() throws Exception
	{
		ContactsProviderStandIn.get().seed(
			"contact Anna Lee | com.google | anna@example.com\n"
			+ "birthday " + inDays(10, 30) + "\n"
			+ "raw com.google | anna2@example.com\n"
			+ "birthday " + inDays(10, 30) + "\n"
			+ "contact Bob Stone | com.google | bob@example.com\n"
			+ "anniversary " + inDays(2, 5) + "\n"
			+ "custom " + inDays(0, 3) + " | Graduation\n"
			+ "other " + inDays(40, 1) + "\n"
			+ "contact Carl Yahoo | com.yahoo | carl@example.com\n"
			+ "birthday " + inDays(1, 20) + "\n");
		Application app = RuntimeEnvironment.getApplication();
		// Only the one account type is allowed, so the contact of the other type is left out.
		app.getSharedPreferences(Const.SETTINGS_KEY, 0).edit().putString("accounts", "com.google").commit();

		Reminder r = new Reminder(app);
		r.Init(null);

		// Four events, sorted by days to go (0, 2, 10, 40). The two raw contacts of the first
		// contact share one birthday event with two ids.
		assertEquals(4, r.events.size());
		assertEquals(EventType.GMail_Custom, r.events.get(0).type);
		assertEquals("Graduation (3)", r.events.get(0).GetDescriptionText());
		assertEquals(EventType.Anniversary, r.events.get(1).type);
		assertEquals("Bob Stone", r.events.get(1).GetHeaderText());
		Event birthday = r.events.get(2);
		assertEquals("Anna Lee", birthday.GetHeaderText());
		assertEquals("Birthday (30)", birthday.GetDescriptionText());
		assertEquals(2, birthday.EventId.size());
		assertEquals(EventType.GMail_Other, r.events.get(3).type);
		assertSame(birthday, r.getPersonBirthday(birthday.person.Id));

		// The window includes its last day: 10 days holds the events at 0, 2 and 10, 2 days holds
		// the first two, and 0 days holds only today's.
		ArrayList<Event> window = r.getEvents(10);
		assertEquals(3, window.size());
		assertEquals(2, r.getEvents(2).size());
		assertEquals(1, r.getEvents(0).size());

		// Back to every account: Carl's account is no longer filtered out.
		app.getSharedPreferences(Const.SETTINGS_KEY, 0).edit().putString("accounts", "all").commit();
		// refreshAccountsList reads the changed setting again before Init reloads the events.
		r.refreshAccountsList();
		r.Init(null);
		assertEquals(5, r.events.size());
		// The newly included birthday is one day ahead, so it sorts second.
		assertEquals("Carl Yahoo", r.events.get(1).GetHeaderText());
	}
}
