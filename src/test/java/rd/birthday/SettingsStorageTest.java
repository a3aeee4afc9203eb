/*
 * Tests three kinds of stored settings. The first is texts from an external language file, falling
 * back to app strings. The second is per-widget settings keyed by widget id, and the third is the
 * text form of snooze items. StringManager is static, so the language test restores the built-in
 * texts in its finally block.
 */
package rd.birthday;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rd.birthday.reminder.lite.FieldGetter;
import rd.common.StringManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsStorageTest
{
	@Test
	public void textsFromAnExternalLanguageFileWithFallback() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File lang = new File(app.getFilesDir(), "cs.lng");
		FileWriter w = new FileWriter(lang);
		w.write("menu_about=O aplikaci\nevent_date=%1$s (za %2$s dni)\n");
		w.close();
		try
		{
			StringManager.Init(app, lang.getPath(), new FieldGetter(), true);
			// The file overrides two keys; menu_settings isn't in it and must come from R.string,
			// and an unknown key comes back as itself.
			assertEquals("O aplikaci", StringManager.getText("menu_about"));
			assertEquals("1.1. (za 3 dni)", StringManager.getText("event_date", "1.1.", "3"));
			assertEquals("Settings", StringManager.getText("menu_settings"));
			assertEquals("no_such_key", StringManager.getText("no_such_key"));
		}
		finally
		{
			StringManager.Init(app, "", new FieldGetter(), false);
		}
		assertEquals("About", StringManager.getText("menu_about"));
	}

	@Test
	public void widgetSettingsAreKeptAndRemoved()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Saved under widget id 42; reading it back with another widget type shows which values
		// come from storage.
		WidgetSettings set = new WidgetSettings(app, 42, WidgetSettings.WIDGET_TYPE_1x1);
		set.days = 12;
		set.txtHeaderSize = 20;
		set.transparency = 100;
		set.backgroundId = Images.R_drawable_widgetcover3;
		set.Save();

		WidgetSettings read = new WidgetSettings(app, 42, WidgetSettings.WIDGET_TYPE_4x1);
		// The stored type wins over the one passed to the constructor.
		assertEquals(WidgetSettings.WIDGET_TYPE_1x1, read.widgetType);
		assertEquals(12, read.days);
		assertEquals(20, read.txtHeaderSize);
		assertEquals(100, read.transparency);
		assertEquals(Images.R_drawable_widgetcover3, read.backgroundId);
		// A field not set before Save reads back with its default.
		assertEquals(WidgetSettings.ARROW_UP_ID, read.arrowUpId);
		assertFalse(read.deleted);

		WidgetSettings.Remove(app, 42);
		read = new WidgetSettings(app, 42, WidgetSettings.WIDGET_TYPE_4x1);
		// After Remove the id reads as deleted, with the constructor's type and zero transparency.
		assertTrue(read.deleted);
		assertEquals(WidgetSettings.WIDGET_TYPE_4x1, read.widgetType);
		assertEquals(0, read.transparency);
	}

	@Test
	public void snoozeItemsReadBackAsWritten()
	{
		java.util.ArrayList<SnoozeItem> items = new java.util.ArrayList<SnoozeItem>();
		items.add(new SnoozeItem(600));
		items.add(new SnoozeItem(5400));
		java.util.ArrayList<SnoozeItem> read = SnoozeItem.deserialize(SnoozeItem.serialize(items));
		assertEquals(2, read.size());
		assertEquals(600, read.get(0).seconds);
		// 5400 seconds is 90 minutes, shown as hours and minutes.
		assertEquals("1 h 30 min", read.get(1).toString());
		// An empty string reads as an empty list.
		assertEquals(0, SnoozeItem.deserialize("").size());
	}
}
