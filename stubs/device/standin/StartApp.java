/*
 * The start: runs the app in Robolectric, which stands for the phone, as a phone starts it. The
 * application is created with the stand-in contacts (seeded from the file br.contacts names), the
 * own events database br.database names is used when given, and the launcher activity Main2 is
 * started and let load. A demo screen that opens first is passed as a user who presses OK. It
 * prints what the screen shows: one line a row (header, description, date text), or the "no
 * data" text. Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import rd.birthday.EventItem;
import rd.birthday.reminder.lite.DemoReminder;
import rd.birthday.reminder.lite.Main2;
import rd.birthday.reminder.lite.R;

@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("The app did not get there in time");
	}

	/** Starts Main2 with the intent, passes a demo screen with OK and waits for the list. */
	public static Main2 startMain(Intent intent) throws Exception
	{
		final Main2 main = Robolectric.buildActivity(Main2.class, intent).setup().get();
		passDemoScreen(main);
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ((ListView) main.findViewById(R.id.listview)).getAdapter() != null
					|| main.findViewById(R.id.nodata).getVisibility() == View.VISIBLE;
			}
		});
		return main;
	}

	/** When the activity opened the demo screen, presses its OK and hands the result back. */
	public static void passDemoScreen(Activity activity)
	{
		ShadowActivity.IntentForResult demo = shadowOf(activity).peekNextStartedActivityForResult();
		if (demo != null && demo.intent.getComponent().getClassName().equals(DemoReminder.class.getName()))
		{
			shadowOf(activity).getNextStartedActivityForResult();
			DemoReminder screen = Robolectric.buildActivity(DemoReminder.class, demo.intent).setup().get();
			screen.findViewById(R.id.ok_btn).performClick();
			shadowOf(activity).receiveResult(demo.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
	}

	/** What the list shows: a line a row, or the "no data" text. */
	public static ArrayList<String> shownRows(Activity main)
	{
		ArrayList<String> rows = new ArrayList<String>();
		ListView list = (ListView) main.findViewById(R.id.listview);
		if (list.getAdapter() == null || list.getVisibility() == View.GONE)
			rows.add(((TextView) main.findViewById(R.id.nodata)).getText().toString());
		else
			for (int i = 0; i < list.getAdapter().getCount(); i++)
			{
				EventItem item = (EventItem) list.getAdapter().getItem(i);
				rows.add(item.event.GetHeaderText() + " | " + item.event.GetDescriptionText() + " | " + item.event.GetDateText());
			}
		return rows;
	}

	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		String db = System.getProperty("br.database");
		if (db != null && db.length() > 0)
			app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).edit().putBoolean("showPRO", true)
				.putBoolean("storage", true).putString("storageFile", new File(db).getAbsolutePath()).commit();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Main2.class);
		for (String row : shownRows(startMain(launcher)))
			System.out.println(row);
	}
}
