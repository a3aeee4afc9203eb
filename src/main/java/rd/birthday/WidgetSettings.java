/*
 * Each instance is one widget's record in the RD_BIRTHDAY_REMINDER_WIDGETS preferences, with every
 * key prefixed by the widget id. The constructor loads the record at once, using the current field
 * values as defaults. Save writes every field back in one commit, storing drawables as resource
 * entry names that Load resolves to ids again. The Parcelable side carries the same fields as one
 * int array, but not the context.
 */
package rd.birthday;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The stored look of the list rows (widget id 0, WIDGET_TYPE_LIST_ITEM) and of each home-screen
 * widget. Drawables are stored by resource name, since their ids may change between builds.
 */
public class WidgetSettings implements Parcelable
{
	public static final int WIDGET_TYPE_LIST_ITEM = 0;
	public static final int WIDGET_TYPE_4x1 = 15;
	public static final int WIDGET_TYPE_1x1 = 16;

	public static final int MINIMUM_HEADER_SIZE = 8;
	public static final int MINIMUM_DESCRIPTION_SIZE = 6;
	public static final int MINIMUM_DATE_SIZE = 6;
	public static final int MINIMUM_TEXT_SIZE = 8;

	/**
	 * Fallback drawable ids for when no name is stored or a stored name no longer resolves. They
	 * must be set before the first Load, or those fields load as 0.
	 */
	public static int BACKGROUND_ID;
	public static int ARROW_UP_ID;
	public static int ARROW_DOWN_ID;

	static final String PREFERENCES = "RD_BIRTHDAY_REMINDER_WIDGETS";

	/**
	 * Needed by Load and Save. An instance rebuilt from a Parcel has none, so setContext must be
	 * called before either.
	 */
	private Context context;

	public int widgetId;
	public int widgetType;
	public boolean deleted = false;
	public int eventIdx = 0;
	public int days = 30;
	public int txtHeaderSize = 16;
	public int txtDescSize = 12;
	public int txtDateSize = 12;
	public int txtColor;
	public int backgroundId;
	public int arrowUpId;
	public int arrowDownId;
	public int transparency = 0;

	public WidgetSettings(Context context, int widgetId, int widgetType)
	{
		this.context = context;
		this.widgetId = widgetId;
		this.widgetType = widgetType;
		Load();
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	private static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, 0);
	}

	/**
	 * Widget 7, for example, stores its days under "7.days".
	 */
	private String key(String name)
	{
		return widgetId + "." + name;
	}

	private int loadDrawable(SharedPreferences pref, String name, int defaultId)
	{
		String resName = pref.getString(key(name), null);
		// getIdentifier returns 0 for an unknown name, which falls back to defaultId just as a
		// missing entry does.
		int id = (resName == null) ? 0 : context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
		return (id == 0) ? defaultId : id;
	}

	public void Load()
	{
		SharedPreferences pref = getPreferences(context);
		// Most fields take their current value as the default, so the widgetType given to the
		// constructor survives when nothing is stored. deleted always defaults to false.
		widgetType = pref.getInt(key("type"), widgetType);
		deleted = pref.getBoolean(key("deleted"), false);
		eventIdx = pref.getInt(key("eventIdx"), eventIdx);
		days = pref.getInt(key("days"), days);
		txtHeaderSize = pref.getInt(key("headerSize"), txtHeaderSize);
		txtDescSize = pref.getInt(key("descSize"), txtDescSize);
		txtDateSize = pref.getInt(key("dateSize"), txtDateSize);
		// With nothing stored, the text colour is the platform's secondary dark-theme text colour.
		txtColor = pref.getInt(key("color"), context.getResources().getColor(android.R.color.secondary_text_dark));
		transparency = pref.getInt(key("transparency"), transparency);
		backgroundId = loadDrawable(pref, "background", BACKGROUND_ID);
		arrowUpId = loadDrawable(pref, "arrowUp", ARROW_UP_ID);
		arrowDownId = loadDrawable(pref, "arrowDown", ARROW_DOWN_ID);
	}

	/**
	 * getResourceEntryName throws for an id that is not a resource, so the three drawable ids must
	 * be valid before saving.
	 */
	public void Save()
	{
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putInt(key("type"), widgetType);
		editor.putBoolean(key("deleted"), deleted);
		editor.putInt(key("eventIdx"), eventIdx);
		editor.putInt(key("days"), days);
		editor.putInt(key("headerSize"), txtHeaderSize);
		editor.putInt(key("descSize"), txtDescSize);
		editor.putInt(key("dateSize"), txtDateSize);
		editor.putInt(key("color"), txtColor);
		editor.putInt(key("transparency"), transparency);
		editor.putString(key("background"), context.getResources().getResourceEntryName(backgroundId));
		editor.putString(key("arrowUp"), context.getResources().getResourceEntryName(arrowUpId));
		editor.putString(key("arrowDown"), context.getResources().getResourceEntryName(arrowDownId));
		editor.commit();
	}

	/** Forgets what is stored for the widget; it loads as deleted from then on. */
	public static void Remove(Context context, int widgetId)
	{
		SharedPreferences pref = getPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// The dot in the prefix keeps widget 1 from removing the keys of widget 11.
		for (String k : pref.getAll().keySet())
			if (k.startsWith(widgetId + "."))
				editor.remove(k);
		// Written after the removals, so Load then sees deleted as true, with every other field at
		// its default.
		editor.putBoolean(widgetId + ".deleted", true);
		editor.commit();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order of this array is the contract with the Parcel constructor below: index 2 holds
		// deleted as 0 or 1, and index 12 holds transparency. Adding a field means changing both
		// places together.
		dest.writeIntArray(new int[] { widgetId, widgetType, deleted ? 1 : 0, eventIdx, days, txtHeaderSize, txtDescSize,
			txtDateSize, txtColor, backgroundId, arrowUpId, arrowDownId, transparency });
	}

	/**
	 * Fills only the fields; context stays null until setContext is called.
	 */
	private WidgetSettings(Parcel in)
	{
		int[] v = in.createIntArray();
		widgetId = v[0];
		widgetType = v[1];
		deleted = v[2] != 0;
		eventIdx = v[3];
		days = v[4];
		txtHeaderSize = v[5];
		txtDescSize = v[6];
		txtDateSize = v[7];
		txtColor = v[8];
		backgroundId = v[9];
		arrowUpId = v[10];
		arrowDownId = v[11];
		transparency = v[12];
	}

	public static final Parcelable.Creator<WidgetSettings> CREATOR = new Parcelable.Creator<WidgetSettings>()
	{
		public WidgetSettings createFromParcel(Parcel in)
		{
			return new WidgetSettings(in);
		}

		public WidgetSettings[] newArray(int size)
		{
			return new WidgetSettings[size];
		}
	};
}
