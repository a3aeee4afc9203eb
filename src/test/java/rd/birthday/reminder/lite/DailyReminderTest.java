/*
 * Covers the daily reminder. The boot receiver schedules a repeating alarm from the settings, and
 * firing it runs AlarmReceiver, which holds a wake lock while it loads events and posts or skips a
 * notification. That notification opens Main2 in reminder mode, where snoozing sets a one-time
 * alarm. reminderOn writes the settings the tests rely on, and fireDailyAlarm treats the release
 * of the wake lock as the end of the receiver's work. It also covers the restart reason, missing
 * or unknown reasons, boot with the reminder off, and the alarm being set only on the first start.
 */
package rd.birthday.reminder.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import rd.birthday.ReminderHolder;
import rd.birthday.ReminderTest;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest extends AppTestBase
{
	private AlarmManager alarmManager()
	{
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	private NotificationManager notifications()
	{
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void reminderOn(boolean always)
	{
		// The reminder is on at 8:30 with a sound; always=true asks for a notification even when
		// nothing is due.
		app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).edit().putBoolean("useReminder", true)
			.putString("reminderTime", "8:30").putBoolean("remindAlways", always)
			.putString("reminderSound", "content://media/internal/audio/media/7").commit();
	}

	/** The phone fires the daily alarm; the receiver loads the events and answers. */
	private void fireDailyAlarm() throws Exception
	{
		// peekNextScheduledAlarm doesn't remove the alarm, so a test can fire the same alarm
		// twice.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).peekNextScheduledAlarm();
		assertNotNull(alarm);
		alarm.operation.send();
		// Waiting for the latest wake lock to be released, instead of a fixed delay, ties the end
		// of the wait to the receiver's own release.
		StartApp.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void theDailyAlarmPostsTheNotificationThatOpensReminderMode() throws Exception
	{
		contacts("contact Anna Lee\nbirthday " + ReminderTest.inDays(1, 30) + "\n");
		reminderOn(false);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		// The trigger is read back in local time. Hour 8 and minute 30 come from reminderTime
		// "8:30", and the one-day interval makes the alarm repeat.
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		// The request code tells the daily alarm apart from the snooze alarm, which is found later
		// by SNOOZE_CODE.
		assertEquals(Main.REMINDER_CODE, shadowOf(alarm.operation).getRequestCode());

		fireDailyAlarm();
		Notification n = shadowOf(notifications()).getNotification(19780613);
		assertEquals("You have upcoming events", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("content://media/internal/audio/media/7", n.sound.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Main2.class.getName(), open.getComponent().getClassName());
		assertEquals("reminder", open.getStringExtra("reason"));

		// The notification opens Main2 in reminder mode; Snooze sets a one-time alarm.
		app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).edit().putString("snoozes", "600;3600").commit();
		Main2 remind = StartApp.startMain(open);
		assertEquals(1, StartApp.shownRows(remind).size());
		// Opening reminder mode removes the posted notification.
		assertFalse(shadowOf(notifications()).getAllNotifications().size() > 0);
		menu(remind, 6);
		ListView lengths = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.folders);
		assertEquals("10 min", lengths.getAdapter().getItem(0).toString());
		long before = System.currentTimeMillis();
		lengths.performItemClick(null, 0, 0);
		assertTrue(remind.isFinishing());
		ShadowAlarmManager.ScheduledAlarm snooze = null;
		// The daily alarm is still scheduled, so the snooze alarm is picked out by its request
		// code.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms())
			if (shadowOf(a.operation).getRequestCode() == Main.SNOOZE_CODE)
				snooze = a;
		// Interval 0 means a one-time alarm. The trigger time is checked to within 5000 ms of the
		// click, to allow for run time.
		assertEquals(0, snooze.interval);
		assertEquals(before + 630000, snooze.triggerAtTime, 5000);
	}

	@Test
	public void nothingDueGivesNoNotificationUnlessRemindAlways() throws Exception
	{
		contacts("contact Anna Lee\nbirthday " + ReminderTest.inDays(40, 30) + "\n");
		reminderOn(false);
		// The alarm is set directly at the next occurrence computed from the settings, instead of
		// through the boot receiver.
		Main.setAlarm(app, Main.getNextOccurence(app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0), 0).getTimeInMillis(),
			"reminder", Main.REMINDER_CODE);
		fireDailyAlarm();
		// Nothing is due and remindAlways is false, so nothing is posted at all.
		assertEquals(0, shadowOf(notifications()).size());

		reminderOn(true);
		// The second firing starts without the reminder object the first one left in the holder.
		ReminderHolder.setReminder(null);
		fireDailyAlarm();
		Notification n = shadowOf(notifications()).getNotification(19780613);
		assertEquals("No upcoming events", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With nothing due, the notification's intent carries "cancel" instead of "reminder".
		assertEquals("cancel", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("reason"));
	}

	@Test
	public void restartOpensMainAndBootWithoutReminderSetsNothing() throws Exception
	{
		// The "restart" reason starts an activity carrying the same reason and releases the wake
		// lock.
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("reason", "restart"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("restart", started.getStringExtra("reason"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// A broadcast without a reason, or with an unknown one, lets the device sleep too.
		for (Intent other : new Intent[] { new Intent(app, AlarmReceiver.class), new Intent(app, AlarmReceiver.class).putExtra("reason", "other") })
		{
			new AlarmReceiver().onReceive(app, other);
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		}

		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// No reminder settings were written, so boot schedules no alarm.
		assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
	}

	@Test
	public void theFirstStartWithTheReminderOnSetsTheAlarmOnce() throws Exception
	{
		reminderOn(false);
		startMain();
		assertNotNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
		// The first start sets the alarm and sets firstrun to false.
		assertFalse(app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).getBoolean("firstrun", true));
		Main.setAlarm(app, 0, "reminder", Main.REMINDER_CODE);
		resetReminder();
		startMain();
		// Since firstrun is already false, the second start schedules no alarm.
		assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
	}

	private void resetReminder()
	{
		ReminderHolder.setReminder(null);
	}
}
