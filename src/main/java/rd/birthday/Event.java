/*
 * Event holds one dated list entry: a contact's birthday, anniversary or custom or other date, or
 * a standalone item with its own Title. SetDate parses or builds the first date and then derives
 * the next occurrence, the year count and the days left. calculateStaticVaraiables caches the list
 * texts from those values, so it must run after the date is set. The EventConnection list ties the
 * event to rows in the Android contacts Data table, and insert, store and delete walk that list.
 * For custom and other types, these writes put the icon key as an XML snippet into DATA12, which
 * deserializeExInfo reads back. EventComparator orders events for the list.
 */
package rd.birthday;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.format.DateUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import rd.common.StringManager;
import rd.common.Utils;

/**
 * Represents single Event
 *
 */
public class Event implements Serializable
{
	private static final long serialVersionUID = 439042648636228188L;
	
	/**
	 * Values for SyncType; every event starts at SYNC_TYPE_NONE.
	 */
	public static final int SYNC_TYPE_NONE = 0;
	public static final int SYNC_TYPE_FACEBOOK = 1;

	/**
	 * Links the event to one contacts Data row. An eventId below 1 marks a row not yet inserted,
	 * which the public insertEventData looks for.
	 */
	public static class EventConnection
	{
		public Long eventId;
		public Person.AccountConnection account;
		/**
		 * Stays -1 when the account constructor is used; the rawId constructor leaves account null
		 * instead.
		 */
		public Long sourceContactRawId = -1L;

		/** Event has connections with single account */
		public EventConnection(Long eventid, Long rawId)
		{
			eventId = eventid;
			sourceContactRawId = rawId;
		}

		/** Event is joined with account */
		public EventConnection(Long eventid, Person.AccountConnection account)
		{
			eventId = eventid;
			this.account = account;
		}

	}

	public static DateFormat dateFormat = new SimpleDateFormat();

	public long person_id;
	public String Title;
	public String Description;
	public Boolean ShowZodiac = false;

	// Important: recalculateDates() method needs to be called before using those values.
	public Date FirstOccurence; // Month and day represents first occurence
	public Date NextOccurence; // First next occurence from today (today included)
	// Account of the first connection is available as EventId.get(0).account
	public ArrayList<EventConnection> EventId = new ArrayList<EventConnection>();
	public Integer Count; // How many years has passed since date
	/**
	 * Whole days from today's midnight to NextOccurence; 0 on the day itself.
	 */
	public Long ToGo; // now -> next occurence

	// link to the person the event belongs to
	public Person person;

	// View item showing this event
	public EventItem viewItem;

	public String SyncId = "";
	public Integer SyncType = SYNC_TYPE_NONE;

	/**
	 * -1 makes GetPicture use the generic unlinked picture for type Event.
	 */
	public int ImageId = -1;

	/**
	 * Set from the out parameter of Utils.StringToDate. When true, the year counter is hidden and
	 * the date is written back without a year.
	 */
	private Boolean noYear = false;
	public Boolean showCounter = true;

	/**
	 * Returns -1 when the event has no connections.
	 */
	public Long getFirstEventId()
	{
		return (EventId.size() > 0) ? EventId.get(0).eventId : Long.valueOf(-1L);
	}

	public Person.AccountType getFirstEventType()
	{
		// Unknown when there are no connections; otherwise the first connection must carry an
		// account.
		return (EventId.size() > 0) ? (EventId.get(0).account.type) : Person.AccountType.Unknown;
	}

	public EventType type;

	/** Whole days between dates */
	private long daysBetween(Date Later, Date Earlier)
	{
		// Rounding absorbs daylight-saving shifts. Between two midnights across a change the gap
		// can be 23 hours, and 23/24 = 0.958 rounds to 1 day.
		Double d = (Later.getTime() - Earlier.getTime()) / (1000.0 * 60.0 * 60.0 * 24.0);
		return Math.round(d);
	}

	/** Set date by string */
	public void SetDate(String date)
	{
		// One-element array used as an out parameter; it receives whether the string had no year.
		Boolean[] outParam = { false };

		FirstOccurence = Utils.StringToDate(date, outParam);
		noYear = outParam[0];

		recalculateDates();
	}

	/** Set date */
	public void SetDate(int Year, int Month, int Day)
	{
		// The legacy Date constructor reads Year as years since 1900 and Month as 0-based, so
		// callers must pass values in that form.
		FirstOccurence = NextOccurence = new Date(Year, Month, Day);

		recalculateDates();
	}

	/** Correctly calculate NextOccurence, Count, ToGo */
	private void recalculateDates()
	{
		// Determining day and month of next occurence
		Date today = new Date();
		// Copying from today means both dates keep the same leftover milliseconds, since only
		// hours, minutes and seconds are cleared. On the event day itself they compare equal, so
		// the event stays in this year.
		NextOccurence = new Date(today.getTime());

		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);

		NextOccurence.setHours(0);
		NextOccurence.setMinutes(0);
		NextOccurence.setSeconds(0);

		// Sample: today : 6.2.2010, first occurence: 30.3.1981
		NextOccurence.setDate(1);
		NextOccurence.setMonth(FirstOccurence.getMonth());
		NextOccurence.setDate(FirstOccurence.getDate());

		// Now NextOccurence is 30.3.2010
		if (today.compareTo(NextOccurence) > 0)
			NextOccurence = new Date(today.getYear() + 1, FirstOccurence.getMonth(), FirstOccurence.getDate());
		// If already passed this year, NextOccurence moves to next year

		// Count is calculated from next occurence
		Count = NextOccurence.getYear() - FirstOccurence.getYear();

		ToGo = daysBetween(NextOccurence, today);
	}

	String textDate;
	String textDescription;

	/** Display item in list, left column */
	public String GetHeaderText()
	{
		String string;
		switch (type)
		{
			case GMail_Custom:
				// These types are backed by a contact, so person must be set; the other types
				// use Title.
				string = person.Name;
				break;
			case GMail_Other:
				string = person.Name;
				break;
			case Birthday:
				string = person.Name;
				break;
			case Anniversary:
				string = person.Name;
				break;
			default:
				string = Title;
		}

		return string;
	}

	/** Display item in list, left column, second line */
	public String GetDescriptionText()
	{
		return textDescription;
	}

	/** Display item in list, right column, date line */
	public String GetDateText()
	{		
		return textDate;
	}

	/** Should be called once to store values, which are needed for list view */ 
	public void calculateStaticVaraiables()
	{
		textDate = calculateDateText();
		textDescription = calculateDescriptionText();		
	}

	
	/** Display item in list, left column, second line */
	protected String calculateDescriptionText()
	{
		String string;
		switch (type)
		{
			case Birthday:
				string = StringManager.getText("event_birthday");
				break;
			case Anniversary:
				string = StringManager.getText("event_anniversary");
				break;
			case GMail_Other:
				string = StringManager.getText("event_other");
				break;
			default:
				string = Description;
		}
		// When the year is known, the count is added in parentheses; with Count 29 the text ends
		// in " (29)".
		if (showCounter && !noYear)
		{
			string += " (" + Count.toString() + ")";
		}
		return string;
	}

	/** Display item in list, right column, date line */
	protected String calculateDateText()
	{
		String string;

		// Today is checked first. After that, a ToGo of -1 or 1 gets its own word, and any other
		// value gets the formatted date and the day count.
		if (DateUtils.isToday(NextOccurence.getTime()))
		{
			string = StringManager.getText("event_today");
		}
		else
		{
			int toGo = ToGo.intValue();
			switch (toGo)
			{
				case -1:
					string = StringManager.getText("event_yesterday");
					break;
				case 1:
					string = StringManager.getText("event_tomorrow");
					break;
				default:
					string = StringManager.getText("event_date", DateFormat.getDateInstance().format(NextOccurence),
						ToGo.toString());
			}
		}

		return string;
	}

	/** Get picture to view */
	public Bitmap GetPicture()
	{
		Bitmap bitmap;

		switch (type)
		{
			case Event:

				// Standalone events use the generic picture or the image for ImageId; every other
				// type shows the person's picture.
				if (ImageId == -1)
				{
					bitmap = Images.getPictureUnlinked();
				}
				else
				{
					bitmap = Images.getExternalImage(ImageId);
				}
				break;

			default:
				bitmap = person.Picture;
				break;
		}

		return bitmap;
	}

	public Bitmap GetAccountPicture()
	{
		Bitmap ret = null;

		// Returns null with no connections, the account's picture with exactly one, and the shared
		// "acc_many" bitmap with several.
		if (EventId.size() != 0)
		{
			if (EventId.size() == 1)
			{
				ret = Person.AccountType.GetAccountPicture(EventId.get(0).account.type);
			}
			else if (EventId.size() > 1)
			{
				ret = Images.getBitmap("acc_many");
			}
		}

		return ret;
	}

	public String iconKey = "default";

	public String getIconKey()
	{
		return iconKey;
	}

	public void setIconKey(String key)
	{
		// An empty key is stored as "default". Only a real change sets the view item's flag, so
		// its icon is reloaded once.
		if ("".equals(key))
			key = "default";

		if (key.compareTo(iconKey) != 0)
		{
			iconKey = key;
			if (viewItem != null)
				viewItem.iconSetImage = true;
		}
	}

	/**
	 * Save into Android database. ID cannot be -1 of course
     *
     * @param r Resolver, like getContentResolver()
	 *
	 */
	public void storeEventData(ContentResolver r) throws IllegalArgumentException, IllegalStateException, IOException
	{
		// Update!
		String where = ContactsContract.Data._ID + "= ?";
		// Each connected Data row is updated by its _ID with a fresh set of values. Only the
		// custom and other types also rewrite the label and the DATA12 XML; the rest change only
		// the start date.
		String[] whereParams = new String[1];

		// now perform update
		for (int i = 0; i < EventId.size(); i++)
		{
			whereParams[0] = EventId.get(i).eventId.toString();

			ContentValues values = new ContentValues();
			values.put(CommonDataKinds.Event.START_DATE, Utils.DateToString(FirstOccurence, noYear));

			switch (type)
			{
				case GMail_Custom:
				case GMail_Other:
					values.put(CommonDataKinds.Event.LABEL, Description);
					values.put(ContactsContract.Data.DATA12, serializeExInfo());
					break;
			}

			r.update(ContactsContract.Data.CONTENT_URI, values, where, whereParams);
		}
	}

	private void insertEventData(ContentResolver r, EventConnection conn) throws IllegalArgumentException,
		IllegalStateException, IOException
	{
		ContentValues values = new ContentValues();
		values.put(CommonDataKinds.Event.START_DATE, Utils.DateToString(FirstOccurence, noYear));
		values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
		// Takes the raw contact from the connection's account, so conn.account must be set.
		values.put(CommonDataKinds.Event.RAW_CONTACT_ID, conn.account.rawContactId);

		switch (type)
		{
			case Birthday:
				values.put(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY);
				break;
			case Anniversary:
				values.put(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_ANNIVERSARY);
				break;
			case GMail_Custom:
				values.put(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_CUSTOM);
				values.put(CommonDataKinds.Event.LABEL, Description);
				values.put(ContactsContract.Data.DATA12, serializeExInfo());
				break;
			case GMail_Other:
				values.put(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_OTHER);
				values.put(CommonDataKinds.Event.LABEL, Description);
				values.put(ContactsContract.Data.DATA12, serializeExInfo());
				break;
		}

		// Store Id
		Uri newUri = r.insert(ContactsContract.Data.CONTENT_URI, values);
		String newid = newUri.getLastPathSegment();

		conn.eventId = Long.parseLong(newid);
	}

	public void insertEventData(ContentResolver r) throws IllegalArgumentException, IllegalStateException, IOException
	{
		for (int i = 0; i < EventId.size(); i++)
		{
			EventConnection ec = EventId.get(i);
			// Only connections without a stored row are inserted, so calling this twice does not
			// create duplicate rows.
			if (ec.eventId < 1)
			{
				insertEventData(r, EventId.get(i));
			}
		}
	}

	/**
	 * Delete from Android database. ID cannot be -1 of course
	 * 
	 */
	public void deleteEventData(ContentResolver r)
	{
		String where = ContactsContract.Data._ID + "= ?";
		String[] whereParams = new String[1];

		// Deletes one Data row per connection, matched by _ID.
		for (int i = 0; i < EventId.size(); i++)
		{
			whereParams[0] = EventId.get(i).eventId.toString();

			r.delete(ContactsContract.Data.CONTENT_URI, where, whereParams);
		}
	}

	/**
	 * Produces an XML declaration with standalone set to true, then a BirthdayReminder element
	 * holding one icon element whose key attribute is iconKey.
	 */
	private String serializeExInfo() throws IllegalArgumentException, IllegalStateException, IOException
	{
		XmlSerializer xpp = Xml.newSerializer();
		StringWriter sw = new StringWriter();

		xpp.setOutput(sw);

		xpp.startDocument("UTF-8", true);

		xpp.startTag("", "BirthdayReminder");

		xpp.startTag("", "icon");
		xpp.attribute("", "key", iconKey);

		xpp.endTag("", "icon");

		xpp.endTag("", "BirthdayReminder");
		xpp.endDocument();

		String result = sw.toString();

		sw.close();

		return result;
	}

	/**
	 * Any parse exception is caught and dropped, leaving iconKey as it was before the failing
	 * step.
	 */
	public void deserializeExInfo(String source)
	{
		try
		{
			StringReader sr = new StringReader(source);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(sr);

			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				String name;
				switch (eventType)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						name = xpp.getName();
						if (name.compareTo("BirthdayReminder") == 0)
						{
							// For the serialized form, this loop first sees the BirthdayReminder
							// start tag, then the icon start tag. The icon's key is applied, and
							// the loop skips to the icon's end tag. The next event is
							// BirthdayReminder's end tag, which ends the loop.
							while (eventType != XmlPullParser.END_TAG)
							{
								name = xpp.getName();
								if (name.compareTo("icon") == 0)
								{
									setIconKey(xpp.getAttributeValue("", "key"));
									while (eventType != XmlPullParser.END_TAG)
										eventType = xpp.next();
								}
								eventType = xpp.next();
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				eventType = xpp.next();
			}

			sr.close();

		}
		catch (Exception e)
		{

		}
	}

	/** Used for sorting in list */
	public static class EventComparator implements Comparator<Event>
	{
		/**
		 * Supplies SortType and Ascending for every comparison.
		 */
		EventListParameters params;
		Person.PersonComparator personComp = new Person.PersonComparator();
		/**
		 * Shared by all comparators and created on first name sort, with decomposition switched
		 * off.
		 */
		static Collator myCollator;

		@Override
		public int compare(Event object1, Event object2)
		{
			int result = 0;

			// ByDateFromNow needs NextOccurence to be computed. ByDateFromStart compares month,
			// then day, and ignores the year. ByName compares "SecondName FirstName" for events
			// with a person and Title otherwise.
			switch (params.SortType)
			{
				case ByDateFromNow:
					// calculated field NextOccurence from recalculateDates() needed!
					result = object1.NextOccurence.compareTo(object2.NextOccurence);
					break;

				case ByDateFromStart:
					Integer i1 = object1.FirstOccurence.getMonth();
					Integer i2 = object2.FirstOccurence.getMonth();
					result = i1.compareTo(i2);

					if (result == 0)
					{
						i1 = object1.FirstOccurence.getDate();
						i2 = object2.FirstOccurence.getDate();
						result = i1.compareTo(i2);
					}

					break;

				case ByName:

					String s1, s2;

					if (object1.person != null)
					{
						s1 =
							((object1.person.SecondName == null) ? "" : object1.person.SecondName) + " "
								+ ((object1.person.FirstName == null) ? "" : object1.person.FirstName);
					}
					else
					{
						s1 = object1.Title;
					}

					if (object2.person != null)
					{
						s2 =
							((object2.person.SecondName == null) ? "" : object2.person.SecondName) + " "
								+ ((object2.person.FirstName == null) ? "" : object2.person.FirstName);
					}
					else
					{
						s2 = object2.Title;
					}

					if (myCollator == null)
					{
						myCollator = Collator.getInstance();
						myCollator.setDecomposition(Collator.NO_DECOMPOSITION);
					}

					result = myCollator.compare(s1, s2);

					break;
			}

			// For descending order, any negative result becomes 1 and any positive one becomes -1;
			// ties stay 0.
			if ((result != 0) && (!params.Ascending))
			{
				if (result < 0)
				{
					result = 1;
				}
				else
				{
					result = -1;
				}
			}

			return result;

		}

		public EventComparator()
		{
			// Uses the default list parameters.
			this(new EventListParameters());
		}

		public EventComparator(EventListParameters listParams)
		{
			params = listParams;
		}
	}
}
