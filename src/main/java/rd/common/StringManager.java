/*
 * Keeps the application's texts in static state that Init must set before any lookup; each Init
 * also drops the texts of an earlier language file. getText tries the external table first. It
 * then looks for the static int R.string field that fieldGetter finds, reads it as a resource id
 * through context, and finally falls back to the key. The format overload passes whatever text
 * results to String.format.
 */
package rd.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * Texts of the application. They come from R.string, found by name through an IFieldGetter, or,
 * when an external language file is in use, from its "key=value" lines; a key the file lacks keeps
 * its R.string text.
 */
public class StringManager
{
	public interface IFieldGetter
	{
		Field getField(String key);
	}

	private static Context context;
	private static IFieldGetter fieldGetter;
	private static Hashtable<String, String> externalTexts = new Hashtable<String, String>();

	public static void Init(Context ctx, String langFile, IFieldGetter getter, boolean external)
	{
		context = ctx;
		fieldGetter = getter;
		externalTexts.clear();
		if (external)
			loadLanguageFile(langFile);
	}

	public static boolean isInitialized()
	{
		return context != null;
	}

	private static void loadLanguageFile(String langFile)
	{
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(langFile), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				int eq = line.indexOf('=');
				// eq > 0 skips lines without '=' and lines whose key would be empty. The key is
				// trimmed but the value is kept as written, and a later line with the same key
				// replaces an earlier one.
				if (eq > 0)
					externalTexts.put(line.substring(0, eq).trim(), line.substring(eq + 1));
			}
			reader.close();
		}
		catch (Exception ex)
		{
			// On a read error the table keeps the lines read so far, and every other key uses its
			// R.string text.
			MinLog.error("StringManager", "Language file " + langFile + " can't be read", ex);
		}
	}

	/** The text of the key; the key itself when it has none. */
	public static String getText(String key)
	{
		// Hashtable rejects a null key, so key must not be null here.
		String text = externalTexts.get(key);
		if (text != null)
			return text;
		try
		{
			Field field = fieldGetter.getField(key);
			if (field != null)
				return context.getString(field.getInt(null));
		}
		catch (Exception ex)
		{
			MinLog.error("StringManager", "Text " + key + " not found", ex);
		}
		return key;
	}

	public static String getText(String key, Object... args)
	{
		// A key with no text is itself used as the format string, so any '%' in it is read as a
		// format specifier.
		return String.format(getText(key), args);
	}
}
