/*
 * Robolectric tests that place the app's home-screen widgets through the shadow AppWidgetManager
 * and read back the views it last received. Each test seeds contacts, creates a widget, then uses
 * waitForText. That helper waits until no thread runs widget code and then polls for the expected
 * text, because the provider draws on background threads. The tests cover paging with the arrows,
 * the midnight reload alarm, deletion, the empty poster, the small counting widget, the settings
 * screens' OK and Cancel, the widget menu, and edits in the main app reaching placed widgets.
 */
package rd.birthday.reminder.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import kankan.wheel.widget.WheelView;
import rd.birthday.ReminderTest;
import rd.birthday.WidgetSettings;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends AppTestBase
{
	private ShadowAppWidgetManager launcher()
	{
		// The shadow is fetched afresh on each call, so callers always see the views from the
		// latest update.
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	private String text(int widgetId, int viewId)
	{
		// getViewFor gives the view inflated from the widget's last update; a view that is missing
		// or not a TextView throws instead of returning text.
		return ((TextView) launcher().getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	/** Waits while a widget thread (setup, navigation, reload) is still at work. */
	private boolean widgetThreadsDone()
	{
		// Every live thread is scanned, so the test thread's own stack never contains provider
		// frames while this runs.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
		{
			// A thread the widget has just started may not have begun to run.
			if (thread.getValue().length == 0 && thread.getKey().getName().matches("Thread-\\d+"))
				return false;
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().startsWith(WidgetProvider.class.getName()))
					return false;
		}
		return true;
	}

	private void waitForText(final int widgetId, final int viewId, final String expected) throws Exception
	{
		// Waiting for idle threads first keeps the poll below from matching a text that a running
		// reload is about to replace.
		StartApp.waitFor(this::widgetThreadsDone);
		try
		{
			StartApp.waitFor(() -> expected.equals(text(widgetId, viewId)));
		}
		catch (AssertionError e)
		{
			// If the poll gives up with an AssertionError, this re-check reports the expected and
			// actual text instead of a bare timeout.
			assertEquals(expected, text(widgetId, viewId));
		}
	}

	/** The phone starts the services the app asked for. */
	private void runStartedServices() throws Exception
	{
		StartApp.waitFor(() -> true);
		Intent service;
		// Each pending start request is taken off the shadow's queue and run as UpdateService,
		// whatever component it names; the loop ends when none are left.
		while ((service = shadowOf(app).getNextStartedService()) != null)
			Robolectric.buildService(WidgetProvider.UpdateService.class, service).create().startCommand(0, 1);
	}

	private void twoContacts() throws Exception
	{
		// Anna's birthday falls in 2 days and Bob's in 5; the second argument shows up as the age,
		// as in the "Birthday (30)" check below.
		contacts("contact Anna Lee\nbirthday " + ReminderTest.inDays(2, 30) + "\n"
			+ "contact Bob Stone\nbirthday " + ReminderTest.inDays(5, 40) + "\n");
	}

	@Test
	public void theWidgetShowsTheEventsOneByOneWithItsArrows() throws Exception
	{
		twoContacts();
		int id = launcher().createWidget(WidgetProvider.class, R.layout.widget1);
		// Two events, each followed by a demo entry in this unregistered build, give four
		// positions, and the widget starts at the first.
		waitForText(id, R.id.lblPos, "1/4");
		assertEquals("Anna Lee", text(id, R.id.header));
		assertEquals("Birthday (30)", text(id, R.id.description));

		// Unregistered: a demo entry after each event, with its texts.
		launcher().getViewFor(id).findViewById(R.id.downarrow).performClick();
		waitForText(id, R.id.lblPos, "2/4");
		assertEquals("DEMO", text(id, R.id.header));
		assertEquals("Visit apps.reminder.example to buy full version", text(id, R.id.description));
		assertEquals("Today", text(id, R.id.nextdate));

		// The third click is already at 4/4 and stays there, so the down arrow does not wrap.
		// Going up then gives 3/4, Bob, because the order is Anna, demo, Bob, demo.
		for (String pos : new String[] { "3/4", "4/4", "4/4" })
		{
			launcher().getViewFor(id).findViewById(R.id.downarrow).performClick();
			waitForText(id, R.id.lblPos, pos);
		}
		launcher().getViewFor(id).findViewById(R.id.uparrow).performClick();
		waitForText(id, R.id.lblPos, "3/4");
		assertEquals("Bob Stone", text(id, R.id.header));

		// Its own reload alarm, just after midnight, redraws it.
		ShadowAlarmManager.ScheduledAlarm reload = null;
		// The reload alarm is told apart from others by its PendingIntent request code, which
		// equals the widget id. If none matches, reload stays null and the next line fails.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(a.operation).getRequestCode() == id)
				reload = a;
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(reload.triggerAtTime);
		// Hour 0 is read in the default time zone, and the alarm repeats once a day.
		assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(AlarmManager.INTERVAL_DAY, reload.interval);
		// Clearing the held reminder makes the reload read contacts anew, so the added contact is
		// seen.
		rd.birthday.ReminderHolder.setReminder(null);
		contacts("contact Carl Young\nbirthday " + ReminderTest.inDays(1, 20) + "\n");
		reload.operation.send();
		// Carl brings three events plus three demos, six entries, and the widget keeps its index
		// of 3 rather than jumping back to the start.
		waitForText(id, R.id.lblPos, "3/6");

		// Removing the widget forgets its settings and cancels its alarm.
		new WidgetProvider().onDeleted(app, new int[] { id });
		// A WidgetSettings opened for the removed id reports deleted, and the alarm list is empty
		// because this widget owned the only alarm.
		assertTrue(new WidgetSettings(app, id, WidgetSettings.WIDGET_TYPE_4x1).deleted);
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void withoutEventsTheWidgetSaysNoData() throws Exception
	{
		int id = launcher().createWidget(WidgetProvider.class, R.layout.widget1);
		waitForText(id, R.id.poster, "No events to show");
		assertEquals(View.VISIBLE, launcher().getViewFor(id).findViewById(R.id.poster).getVisibility());
	}

	@Test
	public void theSmallWidgetCountsAndStaysSmallThroughReloads() throws Exception
	{
		twoContacts();
		int id = launcher().createWidget(WidgetProvider2.class, R.layout.widget2);
		// The small widget shows only a count of events: the two contacts give "2", with no demo
		// entries counted.
		waitForText(id, R.id.lblPos, "2");
		contacts("contact Carl Young\nbirthday " + ReminderTest.inDays(1, 20) + "\n");
		rd.birthday.ReminderHolder.setReminder(null);
		WidgetProvider.sendReload(app);
		waitForText(id, R.id.lblPos, "3");
		// Reconfiguring queues service starts, which runStartedServices runs. widget2lay must
		// still be found afterwards, so the widget keeps the small layout and its count of 3.
		WidgetProvider.sendReconfigure(app, 0, true);
		runStartedServices();
		assertNotNull(launcher().getViewFor(id).findViewById(R.id.widget2lay));
		assertEquals("3", text(id, R.id.lblPos));

		// Its settings screen, recreated (turned) before OK, answers for this widget.
		Widget2Settings screen = Robolectric.buildActivity(Widget2Settings.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().recreate().get();
		// recreate() imitates a configuration change, so the widget id must outlive it for the
		// result to name this widget.
		screen.findViewById(R.id.btnOk).performClick();
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void configurationKeepsTheLookOnOkOnly() throws Exception
	{
		twoContacts();
		int id = launcher().createWidget(WidgetProvider.class, R.layout.widget1);
		waitForText(id, R.id.lblPos, "1/4");
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

		Widget1Settings cancelled = Robolectric.buildActivity(Widget1Settings.class, configure).setup().get();
		((WheelView) cancelled.findViewById(R.id.wheelHeaderSize)).setCurrentItem(25 - WidgetSettings.MINIMUM_HEADER_SIZE);
		// The wheel index is a size minus MINIMUM_HEADER_SIZE, so this had picked 25. After
		// Cancel, the stored size stays 16, the value this widget has before any OK.
		cancelled.findViewById(R.id.btnCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertEquals(16, new WidgetSettings(app, id, WidgetSettings.WIDGET_TYPE_4x1).txtHeaderSize);

		// Turned (recreated) before OK, the screen still answers for this widget.
		Widget1Settings screen = Robolectric.buildActivity(Widget1Settings.class, configure).setup().recreate().get();
		((WheelView) screen.findViewById(R.id.wheelHeaderSize)).setCurrentItem(25 - WidgetSettings.MINIMUM_HEADER_SIZE);
		((WheelView) screen.findViewById(R.id.wheelDays)).setCurrentItem(3);
		screen.findViewById(R.id.btnOk).performClick();
		runStartedServices();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		WidgetSettings kept = new WidgetSettings(app, id, WidgetSettings.WIDGET_TYPE_4x1);
		assertEquals(25, kept.txtHeaderSize);
		assertEquals(3, kept.days);
		// With days set to 3, only Anna (2 days) is shown and Bob (5 days) drops out, leaving one
		// event and its demo: "1/2".
		waitForText(id, R.id.lblPos, "1/2");
		// The header size is stored in sp, so 25 sp is 25 times scaledDensity in pixels, checked
		// within 0.1.
		assertEquals(25 * app.getResources().getDisplayMetrics().scaledDensity,
			((TextView) launcher().getViewFor(id).findViewById(R.id.header)).getTextSize(), 0.1);

		// After a restart (no cached settings), Cancel leaves the widget with its stored look.
		WidgetProvider.widgets.clear();
		// With the provider's cached widgets cleared, settings come only from storage, and Cancel
		// after picking 28 and 10 must leave 25 and 3 in place.
		cancelled = Robolectric.buildActivity(Widget1Settings.class, configure).setup().get();
		((WheelView) cancelled.findViewById(R.id.wheelHeaderSize)).setCurrentItem(28 - WidgetSettings.MINIMUM_HEADER_SIZE);
		((WheelView) cancelled.findViewById(R.id.wheelDays)).setCurrentItem(10);
		cancelled.findViewById(R.id.btnCancel).performClick();
		WidgetProvider.sendReload(app);
		waitForText(id, R.id.lblPos, "1/2");
		assertEquals(25 * app.getResources().getDisplayMetrics().scaledDensity,
			((TextView) launcher().getViewFor(id).findViewById(R.id.header)).getTextSize(), 0.1);

		// The widget's menu: Settings opens this widget's settings, the other button Main2.
		Intent tap = shadowOf(launcher().getViewFor(id).findViewById(R.id.header).performClick() ? app : app).getNextStartedActivity();
		// The header click runs only for the activity it starts, since both branches of the
		// condition give app. A menu is built from the intent it recorded.
		WidgetMenu menu = Robolectric.buildActivity(WidgetMenu.class, tap).setup().get();
		assertEquals(1, ((android.widget.LinearLayout) menu.findViewById(R.id.ads_panel2)).getChildCount());
		menu.findViewById(R.id.btnWidgetSettings).performClick();
		Intent settings = shadowOf(menu).getNextStartedActivity();
		assertEquals(Widget1Settings.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// A fresh menu is built because the first one has already started the settings screen.
		menu = Robolectric.buildActivity(WidgetMenu.class, tap).setup().get();
		menu.findViewById(R.id.btnWidgetApplication).performClick();
		assertEquals(Main2.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anEventAddedOrDeletedInTheAppReachesThePlacedWidgets() throws Exception
	{
		twoContacts();
		int id = launcher().createWidget(WidgetProvider2.class, R.layout.widget2);
		waitForText(id, R.id.lblPos, "2");
		String file = ownDatabase("Company day", 4);
		Main2 main = startMain();
		menu(main, 9);
		StartApp.passDemoScreen(main);
		org.robolectric.shadows.ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
		// The add screen was started for a result, so the editor is built from that same intent,
		// and its first EditText takes the event's name.
		formEventEditor editor = Robolectric.buildActivity(formEventEditor.class, add.intent).setup().get();
		com.rd.visuals.PickersTest.find(editor.getWindow().getDecorView(), android.widget.EditText.class,
			new java.util.ArrayList<android.widget.EditText>()).get(0).setText("Team trip");
		menu(editor, formEventEditor.MENU_ITEM_OK);
		// The editor's result is handed back to main. The count then rises to 4 with no reload
		// call from the test, so the app itself must update placed widgets.
		shadowOf(main).receiveResult(add.intent, 1, shadowOf(editor).getResultIntent());
		waitForText(id, R.id.lblPos, "4");

		int trip = 0;
		// The search for the new row's index throws IndexOutOfBounds if no shown row starts with
		// the name.
		while (!StartApp.shownRows(main).get(trip).startsWith("Team trip"))
			trip++;
		tapRow(main, trip).findViewById(rd.birthday.EventItem.ID_btnDeleteEvent).performClick();
		yes();
		StartApp.passDemoScreen(main);
		// After the delete is confirmed, the count drops back to 3, again without the test sending
		// a reload.
		waitForText(id, R.id.lblPos, "3");
	}
}
