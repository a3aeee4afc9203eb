/*
 * Checks the dates an Event derives from its start date, the texts built on them, and one Chinese
 * zodiac lookup. birthday() sets the type and the date and then runs calculateStaticVaraiables.
 * That call must follow SetDate for NextOccurence, ToGo and Count to be filled in.
 */
package rd.birthday;

import static org.junit.Assert.*;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest
{
	private static Event birthday(String date)
	{
		Event e = new Event();
		e.type = EventType.Birthday;
		e.SetDate(date);
		e.calculateStaticVaraiables();
		return e;
	}

	@Test
	public void nextOccurrenceAgeAndDaysToGo()
	{
		Event e = birthday(ReminderTest.inDays(3, 40));
		Calendar next = Calendar.getInstance();
		next.add(Calendar.DAY_OF_YEAR, 3);
		// getYear counts from 1900, so the calendar year is shifted to match.
		assertEquals(next.get(Calendar.YEAR) - 1900, e.NextOccurence.getYear());
		assertEquals(next.get(Calendar.DAY_OF_MONTH), e.NextOccurence.getDate());
		assertEquals(Long.valueOf(3), e.ToGo);
		assertEquals(Integer.valueOf(40), e.Count);
		assertEquals("Birthday (40)", e.GetDescriptionText());
		assertEquals(DateFormat.getDateInstance().format(e.NextOccurence) + " (in 3 days)", e.GetDateText());

		assertEquals("Today", birthday(ReminderTest.inDays(0, 1)).GetDateText());
		assertEquals("Tomorrow", birthday(ReminderTest.inDays(1, 1)).GetDateText());

		// A day already passed this year comes next year; a date without a year shows no age.
		Event passed = birthday("--" + ReminderTest.inDays(-1, 0).substring(5));
		// substring(5) drops the year and its dash from yesterday's date, which gives the no-year
		// form; that day has passed, so its next occurrence is about a year ahead.
		assertTrue(passed.ToGo >= 364);
		assertEquals("Birthday", passed.GetDescriptionText());
	}

	@Test
	public void chineseSignOfAYinFirePigYear()
	{
		// The zodiac type is set through a static call, so the test sets 0 again at the end to
		// leave that state as later tests expect.
		ZodiacSign.setZodiacType(Images.res, 1);
		assertNotNull(ZodiacSign.GetChineseSign(new Date(47, 5, 1)));
		// Before the new year of 2003 (February 1) it is still the Water Horse of 2002.
		assertSame(ZodiacSign.Yangwater[6], ZodiacSign.GetChineseSign(new Date(103, 0, 15)));
		ZodiacSign.setZodiacType(Images.res, 0);
	}
}
