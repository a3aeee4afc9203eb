/*
 * Runs one event through the whole life of a database file: create, open, insert with image bytes,
 * read back, update without an image, delete and close. Each step is checked through getEvents and
 * the image table, so the steps must run in this order.
 */
package rd.birthday;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest
{
	@Test
	public void createOpenInsertUpdateDelete() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		String file = new File(app.getFilesDir(), "events.db").getPath();
		assertTrue(Database.Create(app, file));
		assertTrue(Database.Open(app, file));

		Event e = new Event();
		e.type = EventType.Event;
		e.Title = "Wedding";
		e.Description = "Ann and Bob";
		e.SetDate(110, 5, 20);
		e.setIconKey("iconwedding1");
		e.EventId.add(new Event.EventConnection(-1L, Person.dbAccountConnection));
		Database.insertEvent(e, new byte[] { 1, 2, 3 });

		ArrayList<Event> events = Database.getEvents();
		assertEquals(1, events.size());
		Event read = events.get(0);
		// The read-back event must carry the same first id as the one inserted.
		assertEquals(e.getFirstEventId(), read.getFirstEventId());
		assertEquals("Wedding", read.Title);
		assertEquals("iconwedding1", read.getIconKey());
		assertEquals(e.FirstOccurence, read.FirstOccurence);
		assertEquals(1, Database.getImages().size());
		// The stored image comes back as a stream of the three bytes inserted.
		assertEquals(3, Database.getImage(read.ImageId).available());

		read.Title = "Silver wedding";
		// ImageId -1 with a null image detaches the image, and the test expects its row in the
		// image table to go too.
		read.ImageId = -1;
		Database.updateEvent(read, null);
		assertEquals("Silver wedding", Database.getEvents().get(0).Title);
		assertEquals(0, Database.getImages().size());

		Database.deleteEvent(read);
		assertEquals(0, Database.getEvents().size());
		Database.Close();
	}
}
