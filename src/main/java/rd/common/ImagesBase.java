/*
 * Turns drawable ids, or drawable names resolved through drawableGetter, into bitmaps, and keeps
 * every successful decode in a static table keyed by id. Both static fields must be set before the
 * first call. The name lookup reads the id from a static int field and then goes through the id
 * lookup, so both paths share one cache.
 */
package rd.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.reflect.Field;
import java.util.Hashtable;

/** Bitmaps decoded from the application's drawables, kept once decoded. */
public class ImagesBase
{
	public static Resources res;
	public static StringManager.IFieldGetter drawableGetter;

	static Hashtable<Integer, Bitmap> bitmaps = new Hashtable<Integer, Bitmap>();

	/** Null for id 0 or a drawable that can't be decoded. */
	public static Bitmap getBitmap(int id)
	{
		if (id == 0)
			return null;
		Bitmap bm = bitmaps.get(id);
		if (bm == null)
		{
			bm = BitmapFactory.decodeResource(res, id);
			// A failed decode is not stored, so the same id is decoded again on every call.
			if (bm != null)
				bitmaps.put(id, bm);
		}
		return bm;
	}

	/** The drawable of that name, found through drawableGetter; null when there is none. */
	public static Bitmap getBitmap(String name)
	{
		try
		{
			Field field = drawableGetter.getField(name);
			// Any exception, including one from an unset drawableGetter, is logged and gives null;
			// a name with no field gives null without a log entry.
			return (field == null) ? null : getBitmap(field.getInt(null));
		}
		catch (Exception ex)
		{
			MinLog.error("ImagesBase", "Drawable " + name + " not found", ex);
			return null;
		}
	}
}
