/*
 * Keeps one process-wide Reminder along with the time it was stored, so callers can reuse it
 * within the same calendar day.
 */
package rd.birthday;

import java.util.Calendar;

// Holds the shared Reminder instance
public class ReminderHolder {

    private static Reminder reminder=null;
    private static Boolean loaded = false;

    private static Calendar lastLoaded;

    /**
     * Returns null once the stored instance was set on an earlier calendar day; before any
     * setReminder call it returns the unset field.
     */
    public static Reminder getFreshReminder()
    {
        if(lastLoaded!=null){
            Calendar c = Calendar.getInstance();

            if(!isTheSameDay(c, lastLoaded))
                return null;
        }
        return reminder;
    }

    public static Reminder getReminder()
    {
        return reminder;
    }

    public static void setReminder(Reminder r)
    {
        reminder = r;
        lastLoaded = Calendar.getInstance();
    }

    private static boolean isTheSameDay(Calendar d1, Calendar d2){
        return d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR)&&d1.get(Calendar.MONTH) == d2.get(Calendar.MONTH)&&d1.get(Calendar.DAY_OF_MONTH) == d2.get(Calendar.DAY_OF_MONTH);
    }

}
