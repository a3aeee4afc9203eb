/*
 * Shared helpers for the app's Robolectric screen tests. freshStart clears static state that would
 * otherwise carry one test's reminder, layout, list settings, widgets and open database into the
 * next. The other helpers act as the user or the framework would. They seed contacts, prepare an
 * own database and point the settings at it, and start Main2. They also tap list rows and menu
 * items and pass started screens and their results back to Main2. After such steps they run the
 * main looper so that posted work has finished.
 */
package rd.birthday.reminder.lite;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import rd.birthday.Const;
import rd.birthday.Database;
import rd.birthday.Event;
import rd.birthday.EventItem;
import rd.birthday.EventType;
import rd.birthday.Person;
import rd.birthday.ReminderHolder;
import standin.ContactsProviderStandIn;
import standin.StartApp;

/** What the app's screen tests share: a fresh start, contacts, an own database, the menu. */
public abstract class AppTestBase
{
	protected Application app;

	@Before
	public void freshStart()
	{
		app = RuntimeEnvironment.getApplication();
		ReminderHolder.setReminder(null);
		EventItem.laySettings = null;
		Main2.listParameters = new rd.birthday.EventListParameters();
		WidgetProvider.widgets.clear();
		// Closing the database lets each test open the file it needs.
		Database.Close();
	}

	protected void contacts(String seed) throws Exception
	{
		ContactsProviderStandIn.get().seed(seed);
	}

	/** An own events database holding one event, put in use. */
	protected String ownDatabase(String title, int daysFromNow) throws Exception
	{
		String file = new File(app.getFilesDir(), "own.db").getPath();
		Database.Create(app, file);
		Database.Open(app, file);
		Event e = new Event();
		e.type = EventType.Event;
		e.Title = title;
		e.Description = "own";
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DAY_OF_YEAR, daysFromNow);
		// SetDate takes years counted from 1900 and the 0-based Calendar month. The two extra
		// years back give the event a past start that falls daysFromNow days ahead this year.
		e.SetDate(c.get(java.util.Calendar.YEAR) - 1900 - 2, c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
		e.EventId.add(new Event.EventConnection(-1L, Person.dbAccountConnection));
		Database.insertEvent(e, null);
		// Closed again so that the app opens the file itself from the storageFile setting written
		// next.
		Database.Close();
		app.getSharedPreferences(Const.SETTINGS_KEY, 0).edit().putBoolean("showPRO", true).putBoolean("storage", true)
			.putString("storageFile", file).commit();
		return file;
	}

	protected Main2 startMain() throws Exception
	{
		return StartApp.startMain(new Intent(app, Main2.class));
	}

	protected ListView list(Activity main)
	{
		return (ListView) main.findViewById(R.id.listview);
	}

	/** The row of that position, bound as the list binds it. */
	protected View row(Activity main, int position)
	{
		// A null convertView makes the adapter bind a fresh row.
		return list(main).getAdapter().getView(position, null, list(main));
	}

	/** Taps the row as the user does; returns the row. */
	protected View tapRow(Activity main, int position)
	{
		View row = row(main, position);
		list(main).performItemClick(row, position, position);
		return row;
	}

	protected void idle()
	{
		// Runs the tasks queued on the main looper, so work the app posted has finished before the
		// next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected formSettings openSettings(Main2 main, ShadowActivity.IntentForResult[] holder)
	{
		menu(main, 2);
		// The intent is kept in holder for leave, which sends the settings screen's result back to
		// main.
		holder[0] = shadowOf(main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(formSettings.class, holder[0].intent).setup().get();
	}

	protected void click(formSettings screen, String key)
	{
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		idle();
	}

	protected void yes()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected void leave(Main2 main, formSettings screen, ShadowActivity.IntentForResult opened) throws Exception
	{
		screen.onBackPressed();
		// Main gets RESULT_CANCELED for the settings intent, as after a back press, and then
		// reloads. The wait ends when the list is no longer INVISIBLE.
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		idle();
		StartApp.waitFor(() -> ((ListView) main.findViewById(R.id.listview)).getVisibility() != View.INVISIBLE);
	}

	/** Presses a button of the demo screen that the activity opened; returns the screen. */
	protected DemoReminder pressOnDemo(Main2 main, int buttonId)
	{
		ShadowActivity.IntentForResult demo = shadowOf(main).getNextStartedActivityForResult();
		org.junit.Assert.assertEquals(DemoReminder.class.getName(), demo.intent.getComponent().getClassName());
		DemoReminder screen = Robolectric.buildActivity(DemoReminder.class, demo.intent).setup().get();
		screen.findViewById(buttonId).performClick();
		// The demo's result code and intent go back to main as if the screen had finished.
		shadowOf(main).receiveResult(demo.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
		return screen;
	}

	/** The date picker's year spinner has room on the screen, so a year can be chosen. */
	protected void assertYearShown(android.widget.DatePicker date)
	{
		idle();
		// The year view is found by its platform id name; the idle before it lets layout give the
		// view a width.
		View year = date.findViewById(android.content.res.Resources.getSystem().getIdentifier("year", "id", "android"));
		org.junit.Assert.assertTrue(year.isShown() && year.getWidth() > 0);
	}

	/** In the folder picker that is open, taps the entry of that name and presses Select. */
	protected void pickAndSelect(String name)
	{
		com.rd.visuals.FolderPicker picker = (com.rd.visuals.FolderPicker) ShadowDialog.getLatestDialog();
		ListView entries = com.rd.visuals.PickersTest.find(picker.getWindow().getDecorView(), ListView.class,
			new java.util.ArrayList<ListView>()).get(0);
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			if (((java.io.File) entries.getAdapter().getItem(i)).getName().equals(name))
				entries.performItemClick(null, i, i);
		com.rd.visuals.PickersTest.button(picker.getWindow().getDecorView(), "Select").performClick();
	}

	/** The menu item as the options menu the activity creates holds it. */
	protected MenuItem menuItem(Activity activity, int id)
	{
		Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
		// Creating and then preparing the menu follows the framework's order, so items changed in
		// onPreparePanel look as the user sees them.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		// Searches one level of sub-menus when the item isn't at the top level; null when it is
		// absent.
		for (int i = 0; item == null && i < menu.size(); i++)
			if (menu.getItem(i).hasSubMenu())
				item = menu.getItem(i).getSubMenu().findItem(id);
		return item;
	}

	/** Chooses a menu item as the user does. */
	protected void menu(Activity activity, int id)
	{
		// The item must exist, since menuItem returns null otherwise.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, id));
	}
}
