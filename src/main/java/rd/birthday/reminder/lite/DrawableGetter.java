/*
 * Looks up a public field of R.drawable by name through reflection for StringManager, returning
 * null when no such field exists or the lookup throws.
 */
package rd.birthday.reminder.lite;

import java.lang.reflect.Field;

import rd.common.StringManager;

public class DrawableGetter implements StringManager.IFieldGetter
{

	@Override
	public Field getField(String key)
	{
		Field field = null;
		try
		{
			field = R.drawable.class.getField(key);
		} catch (Exception e)
		{
			field = null;
		}
		return field;
	}

}
