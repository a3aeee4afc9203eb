/*
 * Whatever the intent's action, reads the preferences file BRApplication also opens and, when
 * useReminder is true (absent means false), schedules the next reminder alarm through Main.
 */
package rd.birthday.reminder.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	SharedPreferences settings = context.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0);  
	    	// Re-arm the reminder alarm after the device restarts
	    	if (settings.getBoolean("useReminder", false))
	    		Main.setAlarm(context, Main.getNextOccurence(settings, 0).getTimeInMillis(), Main.REASON_REMINDER, Main.REMINDER_CODE);
	    }
}
