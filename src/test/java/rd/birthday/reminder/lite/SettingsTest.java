/*
 * Tests the settings screen, formSettings, and the item appearance screen, formItemSettings. Each
 * test sets values through preferences and dialogs, then checks what Main2 does after leave
 * returns the settings result: the daily alarm, the language texts, the account filter, the list
 * background, badge icons and zodiac, and the row text size, colour and transparency. The opened
 * field carries the settings request between openSettings and leave each time a test reopens the
 * screen. Values are read back from the shared preferences file, the alarm shadow or the rebuilt
 * row views.
 */
package rd.birthday.reminder.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import com.rd.visuals.PickersTest;

import kankan.wheel.widget.WheelView;
import rd.birthday.EventItem;
import rd.common.StringManager;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase
{
	/**
	 * Holds the request of the latest settings start. openSettings fills it and leave reads it.
	 */
	private final ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];

	private ShadowAlarmManager alarms()
	{
		// Shadow of the system AlarmManager, whose scheduled alarms show what the reminder
		// settings did.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Opens the dialog of a dialog preference and presses its OK. */
	private View dialogOf(formSettings screen, String key)
	{
		click(screen, key);
		// Returns the decor view of the newest dialog, the one the click opened. Pressing OK is
		// left to the caller, through yes() or a button.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void reminderSettingsSetMoveAndCancelTheDailyAlarm() throws Exception
	{
		Main2 main = startMain();
		// A first start with the reminder off schedules no alarm.
		assertNull(alarms().peekNextScheduledAlarm());
		formSettings screen = openSettings(main, opened);
		// useReminder is ticked, then the time dialog is set to 7:45 and confirmed.
		click(screen, "useReminder");
		TimePicker time = PickersTest.find(dialogOf(screen, "reminderTime"), TimePicker.class, new ArrayList<TimePicker>()).get(0);
		time.setCurrentHour(7);
		time.setCurrentMinute(45);
		yes();
		View days = dialogOf(screen, "considerDays");
		NumberPicker picker = PickersTest.find(days, NumberPicker.class, new ArrayList<NumberPicker>()).get(0);
		// The days picker allows up to 364 days. onValueChange from 3 to 14 is called directly, as
		// a user change would call it.
		assertEquals(364, picker.getMaxValue());
		picker.onValueChange(picker, 3, 14);
		yes();
		// remindAlways is clicked once, which turns it off, as the later unchecked assert shows.
		// The reminderSound listener is called directly with a new value.
		click(screen, "remindAlways");
		screen.findPreference("reminderSound").getOnPreferenceChangeListener().onPreferenceChange(
			screen.findPreference("reminderSound"), "");
		leave(main, screen, opened[0]);

		// After leave, one repeating alarm is set at 7:45 with a one-day interval.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, at.get(Calendar.MINUTE));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

		// Every value shows again; a changed time moves the alarm.
		screen = openSettings(main, opened);
		assertTrue(((CheckBoxPreference) screen.findPreference("useReminder")).isChecked());
		assertFalse(((CheckBoxPreference) screen.findPreference("remindAlways")).isChecked());
		assertEquals(Integer.valueOf(14), ((NumberPickerPreference) screen.findPreference("considerDays")).getValue());
		// The summary repeats the stored value 14 in its text.
		assertEquals("Remind 14 days ahead", screen.findPreference("considerDays").getSummary());
		// Cancel in the days dialog keeps the value it opened with.
		picker = PickersTest.find(dialogOf(screen, "considerDays"), NumberPicker.class, new ArrayList<NumberPicker>()).get(0);
		// The picker is moved to 5 and the dialog is cancelled. The later read of considerDays
		// still gives 14.
		picker.onValueChange(picker, 14, 5);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		time = PickersTest.find(dialogOf(screen, "reminderTime"), TimePicker.class, new ArrayList<TimePicker>()).get(0);
		assertEquals(Integer.valueOf(7), time.getCurrentHour());
		// The time dialog opens at the stored hour 7. Moving it to 20 replaces the alarm instead
		// of adding one, so one alarm remains.
		time.setCurrentHour(20);
		yes();
		leave(main, screen, opened[0]);
		at.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
		assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(14, main.settings.getInt("considerDays", 0));

		screen = openSettings(main, opened);
		// Unticking useReminder cancels the alarm.
		click(screen, "useReminder");
		leave(main, screen, opened[0]);
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void anExternalLanguageFileGivesTheTextsAfterARestart() throws Exception
	{
		// A lang folder under the app's files holds cs.lng with one text and an empty de.lng. The
		// language list is built from these file names.
		File folder = new File(app.getFilesDir(), "lang");
		folder.mkdirs();
		FileWriter w = new FileWriter(new File(folder, "cs.lng"));
		w.write("menu_about=O aplikaci\n");
		w.close();
		new File(folder, "de.lng").createNewFile();
		app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).edit().putString("languagePath", app.getFilesDir().getPath()).commit();
		Main2 main = startMain();
		formSettings screen = openSettings(main, opened);
		click(screen, "languageExternal");
		click(screen, "languagePath");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		pickAndSelect("lang");
		ListPreference language = (ListPreference) screen.findPreference("languageCurrent");
		java.util.List<CharSequence> values = java.util.Arrays.asList(language.getEntryValues());
		// Exactly cs and de are offered, one for each file.
		assertTrue(values.toString(), values.size() == 2 && values.contains("cs") && values.contains("de"));
		click(screen, "languageCurrent");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, values.indexOf("cs"), 0);
		idle();
		leave(main, screen, opened[0]);
		try
		{
			((BRApplication) app).onCreate();
			assertEquals("O aplikaci", StringManager.getText("menu_about"));
			assertEquals("Settings", StringManager.getText("menu_settings"));
		}
		finally
		{
			// The finally block sets StringManager back to its built-in texts, so a failed assert
			// does not leave the file's texts in place for other tests.
			StringManager.Init(app, "", new FieldGetter(), false);
		}
	}

	@Test
	public void theAccountDialogKeepsTheChoiceAndTheListReloads() throws Exception
	{
		// There are two accounts of one type and one of another. Each contact belongs to an
		// account of a different type.
		shadowOf(AccountManager.get(app)).addAccount(new Account("anna@example.com", "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("dan@example.com", "com.yahoo"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("anna2@example.com", "com.google"));
		contacts("contact Anna Lee | com.google | anna@example.com\nbirthday 1990-01-01\n"
			+ "contact Dan Brown | com.yahoo | dan@example.com\nbirthday 1991-02-02\n");
		Main2 main = startMain();
		formSettings screen = openSettings(main, opened);
		click(screen, "selectAccounts");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = PickersTest.find(dialog.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		assertEquals(4, list.getAdapter().getCount());
		// The dialog lists four rows. Unticking row 0 and ticking row 1 stores only the first
		// type, followed by a semicolon.
		PickersTest.find(list.getAdapter().getView(0, null, list), CheckBox.class, new ArrayList<CheckBox>()).get(0).setChecked(false);
		PickersTest.find(list.getAdapter().getView(1, null, list), CheckBox.class, new ArrayList<CheckBox>()).get(0).setChecked(true);
		yes();
		assertEquals("com.google;", app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).getString("accounts", ""));
		// Both accounts of that type unticked, and the other type ticked: the type is dropped.
		click(screen, "selectAccounts");
		// Rows 1 to 3 are set with only row 2 ticked, and the stored list then holds only the
		// second type.
		for (int row = 1; row < 4; row++)
			PickersTest.find(list.getAdapter().getView(row, null, list), CheckBox.class, new ArrayList<CheckBox>()).get(0).setChecked(row == 2);
		yes();
		assertEquals("com.yahoo;", app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).getString("accounts", ""));
		leave(main, screen, opened[0]);
		// The list reloads on its own after leave, so the test waits until only the contact of the
		// ticked type is shown.
		StartApp.waitFor(() -> StartApp.shownRows(main).size() == 1);
		assertTrue(StartApp.shownRows(main).get(0).startsWith("Dan Brown"));
	}

	@Test
	public void theListBackgroundIsAnImageOrAColour() throws Exception
	{
		contacts("contact Anna Lee\nbirthday 1990-01-01\n");
		final File image = new File(app.getFilesDir(), "bkg.png");
		java.io.FileOutputStream out = new java.io.FileOutputStream(image);
		android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
			.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The phone's gallery: the picked image's path in the DATA column.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider()
		{
			public boolean onCreate() { return true; }
			// query answers any URI with one row that holds the image path in the first requested
			// column, whatever the projection names.
			public Cursor query(Uri u, String[] p, String s, String[] a, String o)
			{
				MatrixCursor c = new MatrixCursor(p);
				c.addRow(new Object[] { image.getPath() });
				return c;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		Main2 main = startMain();
		formSettings screen = openSettings(main, opened);
		click(screen, "listBkgImage");
		// The pick request started by the preference is answered with a gallery content URI. The
		// provider turns that URI into the path, which becomes the preference summary.
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
			new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(image.getPath(), screen.findPreference("listBkgImage").getSummary());
		leave(main, screen, opened[0]);
		// After leave the list draws that picture as its background.
		assertTrue(list(main).getBackground() instanceof android.graphics.drawable.BitmapDrawable);

		screen = openSettings(main, opened);
		click(screen, "listBkgColor");
		com.rd.visuals.ColorPickerDialog colours = (com.rd.visuals.ColorPickerDialog) ShadowDialog.getLatestDialog();
		// The colour swatch is found by its tag, the ARGB value 0xFF000080. Choosing a colour
		// clears the image summary, and the list then uses a plain ColorDrawable of that value.
		for (View v : PickersTest.find(colours.getWindow().getDecorView(), View.class, new ArrayList<View>()))
			if (Integer.valueOf(0xFF000080).equals(v.getTag()))
				v.performClick();
		assertEquals("", screen.findPreference("listBkgImage").getSummary());
		leave(main, screen, opened[0]);
		assertEquals(0xFF000080, ((ColorDrawable) list(main).getBackground()).getColor());
	}

	@Test
	public void rowsShowTheChosenBadgeIconsAndZodiac() throws Exception
	{
		contacts("contact Anna Lee | com.google | anna@example.com\nbirthday 1990-01-01\n");
		Main2 main = startMain();
		View row = row(main, 0);
		// By default a row with an account shows the account badge and the zodiac sign.
		assertEquals(View.VISIBLE, row.findViewById(EventItem.ID_account).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(EventItem.ID_zodiac).getVisibility());

		formSettings screen = openSettings(main, opened);
		// showAccountIcon is toggled off. Gallery position 4 gives the icon key iconcar2, and
		// entry 2 of the zodiac type list hides the sign.
		click(screen, "showAccountIcon");
		View icons = dialogOf(screen, "birthdayIcon");
		android.widget.Gallery gallery = PickersTest.find(icons, android.widget.Gallery.class, new ArrayList<android.widget.Gallery>()).get(0);
		gallery.setSelection(4);
		yes();
		assertEquals("iconcar2", ((rd.birthday.ImagePreference) screen.findPreference("birthdayIcon")).getIconKey());
		click(screen, "zodiacType");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		idle();
		leave(main, screen, opened[0]);

		// getView gets the old row as its convertView, so the same view is bound again with the
		// new settings.
		row = list(main).getAdapter().getView(0, row, list(main));
		assertEquals(View.GONE, row.findViewById(EventItem.ID_account).getVisibility());
		assertEquals(View.GONE, row.findViewById(EventItem.ID_zodiac).getVisibility());
		assertEquals("iconcar2", ((EventItem) list(main).getAdapter().getItem(0)).event.getIconKey());
	}

	@Test
	public void rowAppearanceIsKeptOnOkAndNotOnCancel() throws Exception
	{
		contacts("contact Anna Lee\nbirthday 1990-01-01\n");
		Main2 main = startMain();
		View row = row(main, 0);
		// The header size before any change is kept for the cancel round.
		float before = ((TextView) row.findViewById(EventItem.ID_txtHeader)).getTextSize();
		// Cancel runs first and OK second on the same row. The cancel round proves no value leaked
		// in, and the OK round proves the values are kept.
		for (boolean ok : new boolean[] { false, true })
		{
			menu(main, 12);
			ShadowActivity.IntentForResult look = shadowOf(main).getNextStartedActivityForResult();
			formItemSettings screen = Robolectric.buildActivity(formItemSettings.class, look.intent).setup().get();
			assertEquals("Anna Lee", ((TextView) screen.findViewById(R.id.set_header)).getText().toString());
			((WheelView) screen.findViewById(R.id.wheelHeaderSize)).setCurrentItem(22 - rd.birthday.WidgetSettings.MINIMUM_HEADER_SIZE);
			assertEquals(22 * screen.getResources().getDisplayMetrics().scaledDensity,
				((TextView) screen.findViewById(R.id.set_header)).getTextSize(), 0.1);
			screen.findViewById(R.id.btnTextColor).performClick();
			for (View v : PickersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View.class, new ArrayList<View>()))
				if (Integer.valueOf(0xFFFFFF00).equals(v.getTag()))
					v.performClick();
			assertEquals(0xFFFFFF00, ((TextView) screen.findViewById(R.id.set_header)).getCurrentTextColor());
			((SeekBar) screen.findViewById(R.id.seekTransparency)).setProgress(100);
			screen.findViewById(ok ? R.id.btnOk : R.id.btnCancel).performClick();
			// The screen's own result code and intent are handed back to Main2, and the row is
			// then bound again.
			shadowOf(main).receiveResult(look.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			row = list(main).getAdapter().getView(0, row, list(main));
			TextView header = (TextView) row.findViewById(EventItem.ID_txtHeader);
			if (!ok)
				assertEquals(before, header.getTextSize(), 0.1);
			else
			{
				assertEquals(22 * screen.getResources().getDisplayMetrics().scaledDensity, header.getTextSize(), 0.1);
				assertEquals(0xFFFFFF00, header.getCurrentTextColor());
				// Transparency is read from a new WidgetSettings for the list item type with id 0,
				// which proves it was stored and not only shown.
				assertEquals(100, new rd.birthday.WidgetSettings(app, 0, rd.birthday.WidgetSettings.WIDGET_TYPE_LIST_ITEM).transparency);
			}
		}
		// Reopened, the screen shows the kept transparency.
		menu(main, 12);
		formItemSettings again = Robolectric.buildActivity(formItemSettings.class,
			shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		assertEquals(100, ((SeekBar) again.findViewById(R.id.seekTransparency)).getProgress());
	}
}
