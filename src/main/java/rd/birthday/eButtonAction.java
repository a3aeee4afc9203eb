/*
 * Button actions stored as their ordinal in decimal text, so fromXmlValue("2") gives Sms, and
 * reordering constants changes stored values.
 */
package rd.birthday;

public enum eButtonAction {
	Zodiac,
	Call,
	Sms,
	eMail,
	ViewContact,
	EditDate,
	EditPersonEvent,
	DeletePersonEvent,
	EditEvent,
	DeleteEvent;

	public static eButtonAction fromXmlValue(String val)
	{
		return fromInt(Integer.parseInt(val));
	}
	public static eButtonAction fromInt(int n)
	{
		// Indexes outside 0 to 9 throw ArrayIndexOutOfBoundsException.
		return values()[n];
	}
	
	public static int toInt(eButtonAction e)
	{
		return e.ordinal();
	}
	
	public static String toXmlValue(eButtonAction action)
	{
		return Integer.toString(toInt(action));
	}
}
