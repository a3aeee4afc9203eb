/*
 * Holds the app-wide settings in one shared instance. Its fields keep their defaults until
 * LoadFromRegistry reads the SharedPreferences named by Const.SETTINGS_KEY. LoadFromGLDemo copies
 * another package's preferences of the same name into this app's store, marks the migration as
 * done and reloads the fields from the result.
 */
package rd.birthday;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.Map;

/** The settings that the list and the widgets read, loaded from RD_BIRTHDAY_REMINDER_SETTINGS. */
public class Settings
{
	public static final String SETTINGS_BKG_COLOR_LISTVIEW = "listBkgColor";
	public static final String SETTINGS_BKG_IMAGE_LISTVIEW = "listBkgImage";
	public static final String SETTINGS_APPEARANCE_ZODIAC_TYPE = "zodiacType";
	public static final String SETTINGS_MIGRATION = "migration";

	/** The package of the full version, whose settings are taken over once. */
	static final String FULL_VERSION_PACKAGE = "com.rd.birthday.reminder";

	/**
	 * Created on first use and kept for the life of the process.
	 */
	private static Settings settings;

	public int Migration = 0;
	public int ZodiacType = 0;
	public int ListViewBkgColor = Color.BLACK;
	public String ListViewBkgImage = "";

	public static Settings getSettings()
	{
		if (settings == null)
			settings = new Settings();
		return settings;
	}

	public void LoadFromRegistry(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(Const.SETTINGS_KEY, 0);
		Migration = pref.getInt(SETTINGS_MIGRATION, 0);
		ZodiacType = pref.getInt(SETTINGS_APPEARANCE_ZODIAC_TYPE, 0);
		ListViewBkgColor = pref.getInt(SETTINGS_BKG_COLOR_LISTVIEW, Color.BLACK);
		ListViewBkgImage = pref.getString(SETTINGS_BKG_IMAGE_LISTVIEW, "");
	}

	/** Copies the settings of the installed full version into this one, once. */
	public void LoadFromGLDemo(Context context)
	{
		// Edits are gathered and written in one commit at the end, so a copy that fails part way
		// still commits whatever was put before the failure.
		SharedPreferences.Editor editor = context.getSharedPreferences(Const.SETTINGS_KEY, 0).edit();
		try
		{
			// createPackageContext throws when that package is not installed. The catch below then
			// logs the failure, and the migration is still marked.
			SharedPreferences source = context.createPackageContext(FULL_VERSION_PACKAGE, 0)
				.getSharedPreferences(Const.SETTINGS_KEY, 0);
			for (Map.Entry<String, ?> entry : source.getAll().entrySet())
			{
				Object value = entry.getValue();
				// Each value is copied with its own type; values of any other type, such as string
				// sets, are skipped.
				if (value instanceof Boolean)
					editor.putBoolean(entry.getKey(), (Boolean) value);
				else if (value instanceof Integer)
					editor.putInt(entry.getKey(), (Integer) value);
				else if (value instanceof Long)
					editor.putLong(entry.getKey(), (Long) value);
				else if (value instanceof Float)
					editor.putFloat(entry.getKey(), (Float) value);
				else if (value instanceof String)
					editor.putString(entry.getKey(), (String) value);
			}
		}
		catch (Exception ex)
		{
			rd.common.MinLog.error(Const.APP_TAG, "Settings of the full version can't be read", ex);
		}
		// Written after the copy, so it overrides any migration value copied from the other
		// package. It marks the step as done whether or not the copy worked.
		editor.putInt(SETTINGS_MIGRATION, 1);
		editor.commit();
		// Reloads the fields so they reflect the merged store.
		LoadFromRegistry(context);
	}
}
