/*
 * Looks up a public field of R.string by name through reflection, returning null when no such
 * field exists or the lookup throws.
 */
package rd.birthday.reminder.lite;

import java.lang.reflect.Field;

import rd.common.StringManager;

public class FieldGetter implements StringManager.IFieldGetter
{
    public FieldGetter()
    {

    }

    @Override
    public Field getField(String key)
    {
        Field field = null;
        try
        {
            field = R.string.class.getField(key);
        } catch (Exception e)
        {

        }
        return field;
    }
}
