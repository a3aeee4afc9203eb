/*
 * Holds an event id and an icon key and reads or writes them as attributes of one "event" XML
 * element. setIconKey sets isDirty only when the key actually changes. deserialize reads both
 * attributes, then advances the parser to the next end tag so the caller continues after it.
 */
package rd.birthday.reminder.lite;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class EventContainer
{
	public Integer eventId;
	public static final String xmlTag = "event";
 	private String eventIconKey = "";
 	
 	public String getIconKey()
 	{
 		return eventIconKey;
 	}
 	
 	public void setIconKey(String key)
 	{
 		// An equal key leaves isDirty untouched, so re-setting the same value causes no save.
 		if (eventIconKey.compareTo(key) != 0)
 		{
 	 		eventIconKey = key;
 	 		isDirty = true;
 		}
 	}

 	public Boolean isDirty;
 	
 	public void deserialize(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		eventId = Integer.parseInt(xpp.getAttributeValue("", "id"));
		eventIconKey = xpp.getAttributeValue("", "iconkey");
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_TAG)
		{
			eventType = xpp.next();
		}		
	}
 		
	public void serialize(XmlSerializer xpp) throws IllegalArgumentException, IllegalStateException, IOException
	{
		xpp.startTag("", xmlTag);
		xpp.attribute("", "id", eventId.toString());
		xpp.attribute("", "iconkey", eventIconKey);
		xpp.endTag("", xmlTag);	
	}
	
}
