/*
 * Pairs icon keys with drawable ids from Images, so that a stored string key can be turned back
 * into an image. A shared list of these pairs is built on the first call to getConvertTable and
 * reused afterwards. getDravableId scans that list, and the picker in ImagePreference shows it in
 * list order. Two fresh hashtables map the ten widget cover keys to their ids and back. Ids are
 * copied from Images' static fields when the list or a table is built, so those fields need their
 * values before then.
 */
package rd.birthday;

import java.util.ArrayList;
import java.util.Hashtable;

public class IconDrawableEntry
{
	public Integer drawableId;
	public String key;
	public IconDrawableEntry(Integer id, String iconKey)
	{
		this.drawableId = id;
		this.key = iconKey;
	}

	/**
	 * BIRTHDAY and ANNIVERSARY match table keys directly, so their getters find an exact entry.
	 */
	public static String BIRTHDAY = "birthday";
	public static String ANNIVERSARY = "anniversary";
	/**
	 * No table entry uses the key "otherevent", because the other-event drawable is stored under
	 * "default". getCustomDrawableId therefore reaches R_otherevent through getDravableId's
	 * fallback.
	 */
	public static String CUSTOM = "otherevent";
	
	public static int getBirthdayDrawableId() {return getDravableId(BIRTHDAY);}
	public static int getAnniversaryDrawableId() {return getDravableId(ANNIVERSARY);}
	public static int getCustomDrawableId() {return getDravableId(CUSTOM);}

	/**
	 * Null until getConvertTable first runs; after that the same list instance is returned on
	 * every call, and the id values captured then stay in it.
	 */
	static ArrayList<IconDrawableEntry> iconConvertTable;
	public static ArrayList<IconDrawableEntry> getConvertTable()
	{
		if(iconConvertTable==null)
		{
			iconConvertTable = new ArrayList<IconDrawableEntry>();
			iconConvertTable.add(new IconDrawableEntry(Images.R_birthday,"birthday"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_anniversary,"anniversary"));
			// Keep this at index 2: ImagePreference's getKeyPosition falls back to position 2, so
			// inserting entries above this line changes which icon that fallback selects.
			iconConvertTable.add(new IconDrawableEntry(Images.R_otherevent,"default"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_iconcar1,"iconcar1"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_iconcar2,"iconcar2"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_iconheadstone1,"iconheadstone1"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_iconheart1,"iconheart1"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_iconlove1,"iconlove1"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_iconwedding1,"iconwedding1"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_suprise,"icon_suprise"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_baseball,"icon_baseball"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_basket,"icon_basket"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_billard,"icon_billard"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_football,"icon_football"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_soccer,"icon_soccer"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_tennis,"icon_tennis"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_blue,"icon_blue"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_red,"icon_red"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_green,"icon_green"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_bomb,"icon_bomb"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_cubes,"icon_cubes"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_paint,"icon_paint"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_pen,"icon_pen"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_pin,"icon_pin"));
			iconConvertTable.add(new IconDrawableEntry(Images.R_icon_tools,"icon_tools"));
		}
		return iconConvertTable;
	}
	
	/**
	 * Linear scan in table order where the first exact match wins; an unmatched key such as
	 * "otherevent" returns R_otherevent. The key must not be null, since String.compareTo throws
	 * NullPointerException on a null argument.
	 */
	public static int getDravableId(String key)
	{
		for(IconDrawableEntry ide : getConvertTable())
			if(ide.key.compareTo(key)==0)
				return ide.drawableId;
		return Images.R_otherevent;
	}
	
	/**
	 * Builds a new table on each call, so a caller may change its result without affecting later
	 * calls.
	 */
	public static Hashtable<String, Integer> getKeyToIdWidgetTable()
	{
		Hashtable<String, Integer> result = new Hashtable<String, Integer>() ;
		result.put("widgetcover", Images.R_drawable_widgetcover);
		result.put("widgetcover2", Images.R_drawable_widgetcover2);
		result.put("widgetcover3", Images.R_drawable_widgetcover3);
		result.put("widgetcover4", Images.R_drawable_widgetcover4);
		result.put("widgetcover5", Images.R_drawable_widgetcover5);
		result.put("widgetcover6", Images.R_drawable_widgetcover6);
		result.put("widgetcover7", Images.R_drawable_widgetcover7);
		result.put("widgetcover8", Images.R_drawable_widgetcover8);
		result.put("widgetcover9", Images.R_drawable_widgetcover9);
		result.put("widgetcover10", Images.R_drawable_widgetcover10);

		return result;
	}
	/**
	 * Inverse of getKeyToIdWidgetTable for the same ten covers; if two cover ids were equal, the
	 * later put would replace the earlier key.
	 */
	public static Hashtable<Integer, String> getIdToKeyWidgetTable()
	{
		Hashtable<Integer, String> result = new Hashtable<Integer, String>() ;
		result.put( Images.R_drawable_widgetcover , "widgetcover");
		result.put( Images.R_drawable_widgetcover2 , "widgetcover2");
		result.put( Images.R_drawable_widgetcover3 , "widgetcover3");
		result.put( Images.R_drawable_widgetcover4 , "widgetcover4");
		result.put( Images.R_drawable_widgetcover5 , "widgetcover5");
		result.put( Images.R_drawable_widgetcover6 , "widgetcover6");
		result.put( Images.R_drawable_widgetcover7 , "widgetcover7");
		result.put( Images.R_drawable_widgetcover8 , "widgetcover8");
		result.put( Images.R_drawable_widgetcover9 , "widgetcover9");
		result.put( Images.R_drawable_widgetcover10 , "widgetcover10");

		return result;
	}
}
