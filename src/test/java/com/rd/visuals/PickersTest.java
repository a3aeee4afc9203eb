/*
 * Robolectric tests of the picker dialogs and preferences. Each test shows a widget on a bare
 * activity and drives it through the view-tree helpers. What its listeners receive is collected in
 * reports and compared at the end as one list. setUp builds a small tree under the files folder,
 * with one empty subfolder and one empty file. That is enough to tell folders, files and the
 * parent entry apart.
 */
package com.rd.visuals;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickersTest
{
	private Activity activity;
	private File root;
	/**
	 * Shared by the listeners within a test; the assertions depend on the order in which callbacks
	 * add to it.
	 */
	private ArrayList<Object> reports = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new File(activity.getFilesDir(), "pick");
		new File(root, "lang").mkdirs();
		new File(root, "events.db").createNewFile();
	}

	public static <T extends View> ArrayList<T> find(View v, Class<T> type, ArrayList<T> found)
	{
		// Depth-first, parent before children, and v itself is included when it matches. Results
		// go into the list passed in, which is also the one returned.
		if (type.isInstance(v))
			found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	public static Button button(View root, String text)
	{
		for (Button b : find(root, Button.class, new ArrayList<Button>()))
			if (text.contentEquals(b.getText()))
				return b;
		throw new AssertionError("No button " + text);
	}

	private ArrayList<String> rows(FolderPicker fp)
	{
		// Uses the first ListView in the dialog and builds each row fresh from the adapter; the
		// rows are expected to be TextViews.
		ListView list = find(fp.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return names;
	}

	private void click(FolderPicker fp, String row)
	{
		ListView list = find(fp.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		int pos = rows(fp).indexOf(row);
		list.performItemClick(null, pos, pos);
	}

	private FolderPicker picker(boolean acceptFiles)
	{
		FolderPicker.Config cfg = new FolderPicker.Config();
		cfg.acceptFiles = acceptFiles;
		FolderPicker fp = new FolderPicker(activity, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Select records the chosen path; any other button records its which value, so a
				// cancel that reached the listener would add an entry.
				reports.add(which == DialogInterface.BUTTON_POSITIVE ? ((FolderPicker) dialog).getPath() : which);
			}
		}, 0, root.getPath(), cfg);
		fp.show();
		return fp;
	}

	@Test
	public void folderPickerListsFoldersAndFilesOnlyWhenAccepted()
	{
		FolderPicker folders = picker(false);
		// The parent entry comes first, then folders, and files appear only when accepted.
		assertEquals("[.., lang]", rows(folders).toString());
		click(folders, "lang");
		// The subfolder is empty, so only the parent entry remains.
		assertEquals("[..]", rows(folders).toString());
		click(folders, "..");
		button(folders.getWindow().getDecorView(), "Select").performClick();
		assertEquals(root.getPath(), reports.get(0));

		FolderPicker files = picker(true);
		assertEquals("[.., lang, events.db]", rows(files).toString());
		click(files, "events.db");
		button(files.getWindow().getDecorView(), "Select").performClick();
		assertEquals(new File(root, "events.db").getPath(), reports.get(1));

		FolderPicker cancelled = picker(true);
		button(cancelled.getWindow().getDecorView(), "Cancel").performClick();
		// Still two entries: Cancel closes the dialog without calling the listener.
		assertEquals(2, reports.size());
		assertFalse(cancelled.isShowing());
	}

	@Test
	public void colorPickerReportsAColourAClearAndNothingOnCancel()
	{
		ColorPickerDialog.OnColorChangedListener listener = new ColorPickerDialog.OnColorChangedListener()
		{
			public void colorChanged(ColorPickerDialog sender, int color)
			{
				reports.add(color);
			}

			public void colorCleared(ColorPickerDialog sender)
			{
				reports.add("cleared");
			}
		};
		for (String action : new String[] { "pick", "Clear", "Cancel" })
		{
			ColorPickerDialog cpd = new ColorPickerDialog(activity, listener, 0xFF123456, "Colour", "Clear", "Cancel");
			cpd.show();
			View root = cpd.getWindow().getDecorView();
			if (action.equals("pick"))
			{
				for (View v : find(root, View.class, new ArrayList<View>()))
					if (Integer.valueOf(0xFFFF0000).equals(v.getTag()))
						v.performClick();
			}
			else
				button(root, action).performClick();
			assertFalse(cpd.isShowing());
		}
		// 0xFFFF0000 is a negative int, so both sides print it as -65536; Cancel adds nothing.
		assertEquals("[" + 0xFFFF0000 + ", cleared]", reports.toString());
	}

	@Test
	public void timePreferenceKeepsHoursAndMinutes()
	{
		TimePickerPreference pref = new TimePickerPreference(activity, null);
		// The hour keeps no leading zero while the minute keeps two digits.
		pref.setTime("7:05");
		assertEquals("7:05", pref.getTime());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				reports.add(newValue);
				return true;
			}
		});
		TimePicker picker = (TimePicker) pref.onCreateDialogView();
		assertEquals(Integer.valueOf(7), picker.getCurrentHour());
		picker.setCurrentHour(21);
		picker.setCurrentMinute(30);
		// Closing with a positive result stores the picked time and hands it as text to the change
		// listener.
		pref.onDialogClosed(true);
		assertEquals("21:30", pref.getTime());
		assertEquals("[21:30]", reports.toString());
	}

	@Test
	public void folderPreferenceSummaryFollowsThePath()
	{
		FolderPreference pref = new FolderPreference(activity, null);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				reports.add(newValue + "=" + ((FolderPreference) preference).getSummary());
				return true;
			}
		});
		// Setting the path directly updates the summary but doesn't call the change listener, as
		// the final reports show.
		pref.setSelectedPath("/sdcard/lang");
		assertEquals("/sdcard/lang", pref.getSummary());

		FolderPicker fp = new FolderPicker(activity, pref, 0, root.getPath(), new FolderPicker.Config());
		// The picker opened at root and never moved, so accepting it stores root; the listener
		// already sees the new summary.
		pref.onClick(fp, DialogInterface.BUTTON_POSITIVE);
		assertEquals(root.getPath(), pref.getSelectedPath());
		// Any other which value, here 1, clears the path and the summary and reports an empty
		// value.
		pref.onClick(null, 1);
		assertEquals("", pref.getSummary());
		assertEquals("[" + root.getPath() + "=" + root.getPath() + ", =]", reports.toString());
	}
}
