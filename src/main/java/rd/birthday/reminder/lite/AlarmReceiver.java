/*
 * Handles alarm broadcasts whose "reason" extra selects either reopening Main2 or checking for
 * upcoming events. A partial wake lock is taken on receipt and released when the chosen path ends.
 * For a reminder, a fresh Reminder from ReminderHolder is used at once; otherwise a new one is
 * created and loaded on a LoaderThread, whose message back to progressHandler resumes the work in
 * checkEvents. checkEvents decides from the settings whether to notify, and setUp builds and posts
 * the notification. The context, settings and wake lock are kept in fields because the handler
 * callback runs after onReceive has returned.
 */
package rd.birthday.reminder.lite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import java.util.ArrayList;

import rd.birthday.Event;
import rd.birthday.LoaderThread;
import rd.birthday.Reminder;
import rd.birthday.ReminderHolder;
import rd.common.StringManager;
import rd.common.Utils;

public class AlarmReceiver extends BroadcastReceiver {

	Context context;
    SharedPreferences settings;
    Ringtone ringtone;
    PowerManager powerManager;
    PowerManager.WakeLock sleepLock;

    /**
     * Only a message whose "msg" int is 0 continues to checkEvents; any other value is ignored. It
     * relies on onReceive having set context and settings first.
     */
    final Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("msg");

			if (total == 0) {
				checkEvents();
			}
		}
	};
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		context = ctx;
		settings = context.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS",
				Context.MODE_PRIVATE);

		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    // Keeps the CPU awake while the reminder may load in the background; each branch below
	    // either releases it or leaves the release to checkEvents or setUp.
	    sleepLock = powerManager.newWakeLock(
	              PowerManager.PARTIAL_WAKE_LOCK
	            , "BREMINDER_WAKELOCK_NO_SLEEP"
	            );
	    sleepLock.acquire();
	    
		Bundle extras = intent.getExtras();
		String reason;
		// A broadcast without a "reason" extra is dropped after giving back the lock.
		if (extras !=null && extras.containsKey("reason")) {
			reason = extras.getString("reason");
		} else {
			sleepLock.release();
			return; // just exit
		}

		if (reason.compareTo(Main.REASON_RESTART) == 0) {
			// Restart opens Main2 in a new task, passing the restart reason and the clearnotify
			// extra.
			Intent intent2 = new Intent(context, rd.birthday.reminder.lite.Main2.class);
			intent2.putExtra("clearnotify","");
			intent2.putExtra("reason", Main.REASON_RESTART);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent2);
			if (sleepLock != null) {
				sleepLock.release();
			}
		} else if (reason.compareTo(Main.REASON_REMINDER) == 0) {
			// A null result means no usable reminder is held, so one is created, registered and
			// loaded before events can be checked.
			Reminder reminder = ReminderHolder.getFreshReminder();
			if (reminder == null) {
				reminder = new Reminder(ctx.getApplicationContext());
				ReminderHolder.setReminder(reminder);
				// The stored file path is passed only when the "storage" setting is on; otherwise
				// an empty path is passed.
				String storageFile = settings.getBoolean("storage", false) ? 
						settings.getString("storageFile"
								, "") 
								: "";
				LoaderThread loaderThread = new LoaderThread(progressHandler,
						reminder, storageFile);
				loaderThread.start();
			} else checkEvents();
		} else sleepLock.release(); // ignore bogus broadcasts ...
	}

	private void checkEvents() {
		// Looks ahead by the "considerDays" setting, 3 days by default.
		ArrayList<Event> events = ReminderHolder.getReminder().getEvents(settings.getInt("considerDays", 3));
		// With "remindAlways" on, which is the default, a notification is posted even when there
		// are no events.
		if (settings.getBoolean("remindAlways", true) || events.size() > 0) {
			if (!StringManager.isInitialized()) {
				String langfile = settings.getString("languagePath", ""); 
				// For example, languagePath "/sdcard/lang" and languageCurrent "en" give
				// "/sdcard/lang/en.lng"; the slash is added only if missing.
				if (!langfile.endsWith("/")) langfile += "/";
				langfile += settings.getString("languageCurrent", "") + ".lng";
				StringManager.Init(context, langfile, new FieldGetter(), settings.getBoolean("languageExternal", false));
			}
			setUp(context, events.size() > 0);
		} else if (sleepLock != null) {
			// no notification will be shown, so the wake lock must be released here
			sleepLock.release();
		}
	}
	
	private void setUp(Context context, Boolean isEvents) {
		try {
		NotificationManager notificationManager = (NotificationManager) 
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence from = "Birthday Reminder GL";
		CharSequence message = StringManager.getText("notify_events");
		CharSequence data = Main.REASON_REMINDER;
		// With no events, the notification shows the no-events text and opens Main2 with the
		// cancel reason instead.
		if (!isEvents) {
			message = StringManager.getText("notify_no_events");
			data = Main.REASON_CANCEL;
		}
		Intent intent = new Intent(context, rd.birthday.reminder.lite.Main2.class);
		intent.putExtra("clearnotify","");
		intent.putExtra("reason", data);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK); 
		// A random request code makes this PendingIntent distinct from earlier ones, so their
		// extras are not reused.
		PendingIntent contentIntent = PendingIntent.getActivity(context, Utils.getRandomInt(), intent, 0);

		Notification notification = new Notification(R.drawable.icon,
				"Birthday Reminder GL", System.currentTimeMillis());
		String sound = settings.getString("reminderSound", "");
		// An empty setting leaves the notification's sound unset.
		if (!"".equals(sound)) {
			Uri fileUri = Uri.parse(sound);
			notification.sound = fileUri;
		}
		notification.setLatestEventInfo(context, from, message, contentIntent);

		// The fixed id makes each new reminder replace the previous notification.
		notificationManager.notify(Main.NOTIFICATION_CODE, notification);

		} finally {
			// Releasing in finally frees the lock even if building or posting the notification
			// throws.
			if (sleepLock != null) {
				sleepLock.release();
			}
		}
	}

}
