/*
 * Drives the birthday reminder home-screen widgets: it renders each placed widget into
 * RemoteViews, reacts to arrow taps, reconfigure and reload broadcasts, and keeps one daily alarm
 * per widget. Per-widget settings live in the static widgets cache, which creates an entry on
 * first lookup and is shared by the provider, its worker threads and UpdateService. Rendering runs
 * off the receiver thread: onUpdate, navigation and reload each start a Thread that calls setup.
 * setup fetches events through getEvents, builds the layout in createView and pushes it with
 * AppWidgetManager. Reconfigure goes through UpdateService, which reloads the saved settings and
 * the reminder database before calling setup.
 */
package rd.birthday.reminder.lite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import rd.birthday.Const;
import rd.birthday.Event;
import rd.birthday.EventType;
import rd.birthday.Images;
import rd.birthday.Reminder;
import rd.birthday.ReminderHolder;
import rd.birthday.Settings;
import rd.birthday.WidgetSettings;
import rd.birthday.ZodiacSign;
import rd.common.MinLog;
import rd.common.StringManager;
import rd.common.Utils;

public class WidgetProvider extends AppWidgetProvider {

	public static final int RELOAD_ALARM_CODE = 19750108;

	/**
	 * Type codes passed to WidgetMenu as the wtype extra; setup and createView branch on the
	 * stored WidgetSettings.widgetType instead.
	 */
	public static Integer WIDGET_TYPE_4x1 = 15;
	public static Integer WIDGET_TYPE_1x1 = 16;
	static int TIMER_PERIOD = Utils.MILISECONDS_HOUR * 6;

	/**
	 * Per-widget settings keyed by app widget id; static so every provider instance, worker thread
	 * and UpdateService see the same objects.
	 */
	static java.util.Hashtable<Integer, WidgetSettings> widgets = new java.util.Hashtable<Integer,WidgetSettings>();

	//actions 
	public static String WIDGET_ACTION_UP = "BR_GO_PREV";
	public static String WIDGET_ACTION_DOWN = "BR_GO_NEXT";
	public static String WIDGET_ACTION_RECONFIGURE = "BR_RECONFIG";
	public static String WIDGET_ACTION_RELOAD = "BR_RELOAD";

	//params
	public static String WIDGET_PARAMS_WIDGETID = "widgetId";
	public static String WIDGET_PARAMS_TYPE = "wtype";
	public static String WIDGET_PARAMS_FRESH = "forceFresh";

	/**
	 * Refreshed by getEvents and UpdateService; setup reads it to undo the demo padding when
	 * showing the 1x1 count.
	 */
	static boolean		  registered = false;		

	/**
	 * Set by onUpdate so that its worker thread can still read the ids and context after onUpdate
	 * returns.
	 */
	int[] appWidgetIdsGlobal;
	Context ctx;
	/**
	 * Creation type for settings first seen through this instance; WidgetProvider2 switches it to
	 * 1x1 before delegating onUpdate.
	 */
	Integer myWidgetType = WIDGET_TYPE_4x1;

	/**
	 * Returns the cached settings, or creates, caches and returns new ones; newWidgetType matters
	 * only on creation. A settings object flagged deleted stays cached but yields null, so every
	 * caller has to handle null.
	 */
	public static WidgetSettings getWidgetSettings(Context ctx, int widgetId, int newWidgetType) {
		WidgetSettings result;
		if (!widgets.containsKey(widgetId)) {
			result = new WidgetSettings(ctx, widgetId, newWidgetType);
			widgets.put(result.widgetId, result);
		}
		else 
		{
			result = widgets.get(widgetId);
		}


		if (result.deleted) {
			result = null;
		}

		return result;
	}

	/**
	 * Adds only when the id is absent; an existing entry for the same id is kept, not replaced.
	 */
	public static void putWidgetSettings(WidgetSettings set) {

		if (!widgets.containsKey(set.widgetId)) {
			widgets.put(set.widgetId, set);
		}

	}

	/**
	 * Removes the stored settings through WidgetSettings.Remove and drops the cache entry, so a
	 * later lookup for this id builds a new object.
	 */
	public static void removeWidgetSettings(Context ctx, int widgetId) {
		WidgetSettings.Remove(ctx, widgetId);
		if (widgets.containsKey(widgetId)) {
			widgets.remove(widgetId);
		}
	}

	/**
	 * Builds and registers a Reminder only when ReminderHolder has no fresh one. It always returns
	 * true, so the init test in setup never skips rendering.
	 */
	private static boolean initReminder(Context context) {

		Reminder r = ReminderHolder.getFreshReminder();

		if (r == null)
		{
			SharedPreferences settings = context.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0);

			Reminder r1 = new Reminder(context.getApplicationContext());
			r1.Init(Main.SettingsHolder.getExternalStorageName(settings));
			ReminderHolder.setReminder(r1);
		}

		return true;
	}

	static void prepareResources(Context context) {
	}

	@Override
	public void onEnabled(Context context) {
		MinLog.trace("Widget", "OnEnabled. Do nothing !!!");
		Log.d("BRECEIVER", "onEnabled start");
		Log.d("BRECEIVER", "onEnabled end");
	}

	@Override
	public void onDeleted (Context context, int[] appWidgetIds) {
		int N = appWidgetIds.length;
		Log.d("BRECEIVER", "onDelete: start");
		MinLog.trace("Widget", "OnDeleted.");
		for (int i = 0; i < N; i++) {
			Integer appWidgetId = appWidgetIds[i];
			removeWidgetSettings(context, appWidgetId);
			MinLog.trace("Widget", String.format("OnDeleted. Widget %d marked as deleted", appWidgetId));
			// A time of 0 makes setTimedReload cancel this widget's daily reload alarm instead of
			// scheduling one.
			setTimedReload(context, 0, appWidgetId);
		}

		super.onDeleted(context, appWidgetIds);		
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d("BRECEIVER", "onUpdate start");
		MinLog.trace("Widget", "OnUpdate.");		

		final int N = appWidgetIds.length;

		// N is captured as a final local, while the ids and context go into fields the runnable
		// reads later.
		appWidgetIdsGlobal = appWidgetIds;
		ctx = context;

		Runnable r = new Runnable () {
			@Override
			public void run() {
				// set up each widget on a separate thread
				for (int i = 0; i < N; i++) {
					Integer appWidgetId = appWidgetIdsGlobal[i];
					MinLog.trace("Widget", String.format("OnUpdate thread. Call setup for %d widget", appWidgetId));					
					// init=false skips the up-front initReminder call; setup still creates a
					// Reminder if none is held.
					setup(ctx, false, appWidgetId, myWidgetType);
					// Each widget gets a repeating daily alarm that first fires just after the
					// coming midnight.
					setTimedReload(ctx, getNextMidnightTime(), appWidgetId);
				}
			}
		};


		Thread T = new Thread(r);
		T.start(); //sets up each widget and schedules its reload

		Log.d("BRECEIVER", "onUpdate end");
	}

	/**
	 * Returns today at 00:00:05 plus one day in local time. For example, at 14:30 on the 10th it
	 * yields the 11th at 00:00:05. The millisecond field keeps its current value because this set
	 * overload does not touch it.
	 */
	private static long getNextMidnightTime() {
		java.util.Calendar now = java.util.Calendar.getInstance();
		java.util.Calendar next = java.util.Calendar.getInstance();
		next.set(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), 
				 now.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 5);
		next.add(java.util.Calendar.DAY_OF_MONTH, 1);
		return next.getTimeInMillis();
	}

	/**
	 * Builds a new RemoteViews for the widget's stored type; newWidgetType only seeds newly
	 * created settings. Any Throwable is logged, and the partial or null view is returned to setup
	 * as it is.
	 */
	private static RemoteViews createView(Context context, int widgetId, int newWidgetType) {

		WidgetSettings set = getWidgetSettings(context, widgetId, newWidgetType);		
		RemoteViews lView = null;

		try {

			if (set.widgetType == WidgetSettings.WIDGET_TYPE_4x1) {
				lView = 
						new RemoteViews(context.getPackageName(), R.layout.widget1);		

				// Using the widget id as request code keeps each widget's arrow PendingIntents
				// apart, and FLAG_UPDATE_CURRENT refreshes their extras. Up and down share that
				// code but differ in action, so they still match different PendingIntents.
				Intent action_up = 
						new Intent(context.getApplicationContext(), WidgetProvider.class);
				action_up.setAction(WidgetProvider.WIDGET_ACTION_UP);
				action_up.putExtra(WidgetProvider.WIDGET_PARAMS_WIDGETID, set.widgetId);

				Intent action_down = 
						new Intent(context.getApplicationContext(), WidgetProvider.class);
				action_down.setAction(WidgetProvider.WIDGET_ACTION_DOWN);
				action_down.putExtra(WidgetProvider.WIDGET_PARAMS_WIDGETID, set.widgetId);

				lView.setOnClickPendingIntent(R.id.uparrow, 
						PendingIntent.getBroadcast(context, set.widgetId, 
								action_up, PendingIntent.FLAG_UPDATE_CURRENT));

				lView.setOnClickPendingIntent(R.id.downarrow, 
						PendingIntent.getBroadcast(context, set.widgetId, 
								action_down, PendingIntent.FLAG_UPDATE_CURRENT));

				Settings s = Settings.getSettings();
				s.LoadFromRegistry(context);

				lView.setFloat(R.id.header, "setTextSize", set.txtHeaderSize);				
				lView.setFloat(R.id.description, "setTextSize", set.txtDescSize);
				lView.setFloat(R.id.nextdate, "setTextSize", set.txtDateSize);

				lView.setInt(R.id.widget1lay, "setBackgroundResource", set.backgroundId);

				lView.setImageViewResource(R.id.uparrow, set.arrowUpId);
				lView.setImageViewResource(R.id.downarrow, set.arrowDownId);

				lView.setInt(R.id.header, "setTextColor", set.txtColor);
				lView.setInt(R.id.description, "setTextColor", set.txtColor);
				lView.setInt(R.id.nextdate, "setTextColor", set.txtColor);
				lView.setInt(R.id.lblPos, "setTextColor", set.txtColor);		

				// Transparency is inverted into an alpha value, so a transparency of 55 gives an
				// alpha of 200.
				Utils.setRemoteViewTransparency(lView, R.id.widget1lay, 255-set.transparency);

				//set onclick event for widget settings
				Intent run = new Intent(context,WidgetMenu.class);
				run.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				run.putExtra("appWidgetId", set.widgetId);
				run.putExtra(WIDGET_PARAMS_TYPE, WIDGET_TYPE_4x1);

				// The low 32 bits of the clock serve as request code, so each rebuild gets its own
				// code. The three click targets then share one activity PendingIntent.
				long lTime = java.util.Calendar.getInstance().getTimeInMillis();
				int iTime = (int)lTime;//current time truncated to 32 bits

				lView.setOnClickPendingIntent(R.id.picture, 
						PendingIntent.getActivity(context, iTime, run, 0));
				lView.setOnClickPendingIntent(R.id.poster, 
						PendingIntent.getActivity(context, iTime, run, 0));
				lView.setOnClickPendingIntent(R.id.header, 
						PendingIntent.getActivity(context, iTime, run, 0));
			}
			else {
				// The 1x1 layout has no arrows; its label shows the event count, and any tap opens
				// WidgetMenu.
				lView = 
						new RemoteViews(context.getPackageName(), R.layout.widget2);	

				lView.setFloat(R.id.lblPos, "setTextSize", set.txtHeaderSize);
				lView.setInt(R.id.widget2lay, "setBackgroundResource", set.backgroundId);
				lView.setInt(R.id.lblPos, "setTextColor", set.txtColor);
				Utils.setRemoteViewTransparency(lView, R.id.widget2lay, 255-set.transparency);

				//set onclick event for widget settings
				Intent run = new Intent(context,WidgetMenu.class);
				run.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				run.putExtra("appWidgetId", set.widgetId);
				run.putExtra(WIDGET_PARAMS_TYPE, WIDGET_TYPE_1x1);

				long lTime = java.util.Calendar.getInstance().getTimeInMillis();
				int iTime = (int)lTime;//current time truncated to 32 bits

				lView.setOnClickPendingIntent(R.id.picture, 
						PendingIntent.getActivity(context, iTime, run, 0));
				lView.setOnClickPendingIntent(R.id.poster, 
						PendingIntent.getActivity(context, iTime, run, 0));
				lView.setOnClickPendingIntent(R.id.lblPos, 
						PendingIntent.getActivity(context, iTime, run, 0));
			}

		} catch (Throwable e)
		{
			Log.e("BRECEIVER", "Widget setup exception.", e);			
		}

		return lView;
	}

	/**
	 * Fetches events, builds the view and pushes it to AppWidgetManager; init=true runs
	 * initReminder first. Exceptions while filling the view are logged, and then no update is sent
	 * for this widget.
	 */
	private static void setup(Context context, boolean init, int widgetId, int newWidgetType) {		
		if (!init || initReminder(context)) {							

			// Makes sure getEvents has a reminder to read, even when init is false.
			if (ReminderHolder.getReminder() == null) initReminder(context);

			WidgetSettings wset = getWidgetSettings(context, widgetId, newWidgetType);				
			SharedPreferences settings = 
					context.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0);		

			ArrayList<Event> events = getEvents(settings, wset);		

			RemoteViews lView = createView(context, widgetId, newWidgetType);

			try {
				if ((events != null) && (events.size() != 0)) {

					lView.setViewVisibility(R.id.picture, View.VISIBLE);				
					lView.setViewVisibility(R.id.widget_content, View.VISIBLE);
					lView.setViewVisibility(R.id.poster, View.GONE);

					if (wset.widgetType == WidgetSettings.WIDGET_TYPE_4x1) {

						// Clamps the stored index into the list. For example, eventIdx 7 with 5
						// events shows the fifth event, and -1 becomes 0.
						if (wset.eventIdx >= events.size()) wset.eventIdx = events.size() - 1;
						if (wset.eventIdx < 0) wset.eventIdx = 0;

						Event e = events.get(wset.eventIdx);

						lView.setTextViewText(R.id.header, e.GetHeaderText());
						lView.setTextViewText(R.id.description, e.GetDescriptionText());
						lView.setTextViewText(R.id.nextdate, e.GetDateText());						
						lView.setImageViewBitmap(R.id.picture, e.GetPicture());

						lView.setViewVisibility(R.id.uparrow, View.VISIBLE);
						lView.setViewVisibility(R.id.downarrow, View.VISIBLE);

						// The zodiac image is hidden both when the event turns it off and when no
						// sign bitmap is found for its first occurrence.
						if (e.ShowZodiac) {
							Bitmap z = ZodiacSign.GetSign(e.FirstOccurence);
							if (z == null) lView.setViewVisibility(R.id.zodiac, View.GONE);
							else {
								lView.setViewVisibility(R.id.zodiac, View.VISIBLE);
								lView.setImageViewBitmap(R.id.zodiac, z);
							}
						}
						else lView.setViewVisibility(R.id.zodiac, View.GONE);

						Bitmap b= Images.getIcon(e.getIconKey());


						if(b==null){
							lView.setViewVisibility(R.id.icon, View.GONE);


						}else{
							lView.setViewVisibility(R.id.icon, View.VISIBLE);
							lView.setImageViewBitmap(R.id.icon, b);

						}

						// The position label is one-based, so index 2 of 6 events shows 3/6.
						lView.setTextViewText(R.id.lblPos, String.format("%s/%s", wset.eventIdx+1, events.size()));
					}
					else {
						Integer size = events.size();
	
						String show = "-";
						if (size>0) {
							// Unregistered lists hold a demo after each real event, so halving
							// gives the real count: 6 entries display 3.
							if (!registered) size=size/2;
							show = size.toString();
						}

						lView.setTextViewText(R.id.lblPos, show);

						lView.setImageViewBitmap(R.id.picture, Images.getBitmap(R.drawable.icon)); 
					}

				}
				else {	

					// Null events show a loading message and an empty list shows the no-data text.
					// Both hide the content and show the poster.
					if (events == null) {
						lView.setTextViewText(R.id.poster, StringManager.getText("msg_loading_events")); 
					}
					else {						
						lView.setTextViewText(R.id.poster, StringManager.getText("main_nodata"));
					}

					lView.setViewVisibility(R.id.picture, View.GONE);				
					lView.setViewVisibility(R.id.widget_content, View.GONE);					
					lView.setViewVisibility(R.id.poster, View.VISIBLE);					

				}

				AppWidgetManager mgr = AppWidgetManager.getInstance(context);
				mgr.updateAppWidget(wset.widgetId, lView);

			} catch (Throwable ex) {
				Log.e("BRECEIVER", "Widget setup exception.", ex);
			}
		}						
	}

	/**
	 * Hands reconfiguration to UpdateService with rec=true, which makes it reload the settings and
	 * the database; fresh only adds the forceFresh flag.
	 */
	private static void reconfigure(Context context, int widgetId, boolean fresh) {

		MinLog.trace("Widget", String.format("reconfigure. Widget %d.", widgetId));

		Intent rec = new Intent(context, UpdateService.class);
		rec.putExtra("rec", true);
		rec.putExtra(WIDGET_PARAMS_WIDGETID, widgetId);

		if (fresh) rec.putExtra(WIDGET_PARAMS_FRESH, true);

		context.startService(rec);
	}

	/**
	 * Dispatches the four custom actions and passes every other action, such as the framework's
	 * update and delete broadcasts, to AppWidgetProvider. Each branch reads the widget id,
	 * defaulting to -1, and does nothing further for ids whose settings are flagged deleted.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(WidgetProvider.WIDGET_ACTION_UP)) { //Previous

			ctx = context;
			Log.d("BRECEIVER", "onReceive WIDGET_ACTION_UP");

			int wid = intent.getIntExtra(WidgetProvider.WIDGET_PARAMS_WIDGETID, -1);
			MinLog.trace("Widget", String.format("OnReceive. UP for widget %d", wid));

			WidgetSettings info = null;
			info = getWidgetSettings(context, wid, myWidgetType);			

			if (info == null) { 
				MinLog.trace("Widget", String.format("OnReceive. Widget %d is deleted", wid));				
				Log.d("BRECEIVER", "receive: no widget found");
			}
			else {

				// Navigation runs on a new thread; direction -1 moves to the previous event.
				ActionNavigateRunnable r = new ActionNavigateRunnable(info.widgetId, context, -1);
				Thread T = new Thread(r);
				T.start(); 			

				Log.d("BRECEIVER", "onReceive WIDGET_ACTION_UP end");
			}
		}
		else 

			if (intent.getAction().equals(WidgetProvider.WIDGET_ACTION_DOWN)) { //Next

				ctx = context;
				Log.d("BRECEIVER", "onReceive WIDGET_ACTION_DOWN");

				int wid = intent.getIntExtra(WidgetProvider.WIDGET_PARAMS_WIDGETID, -1);
				MinLog.trace("Widget", String.format("OnReceive. DOWN for widget %d", wid));

				WidgetSettings info = null;
				info = getWidgetSettings(context, wid, myWidgetType);			

				if (info == null) { 
					MinLog.trace("Widget", String.format("OnReceive. Widget %d is deleted", wid));				
					Log.d("BRECEIVER", "receive: no widget found");
				}
				else {

					// Direction +1 moves to the next event.
					ActionNavigateRunnable r = new ActionNavigateRunnable(info.widgetId, context, 1);
					Thread T = new Thread(r);
					T.start(); 					

					Log.d("BRECEIVER", "onReceive WIDGET_ACTION_DOWN end");
				}

			} else if (intent.getAction().equals(WidgetProvider.WIDGET_ACTION_RECONFIGURE)) { // Reconfigure			

				int wid = intent.getIntExtra(WidgetProvider.WIDGET_PARAMS_WIDGETID, -1);
				MinLog.trace("Widget", String.format("OnReceive. RECONFIGURE for widget %d", wid));

				WidgetSettings info = null;
				info = getWidgetSettings(context, wid, myWidgetType);			

				if (info == null) { 
					MinLog.trace("Widget", String.format("OnReceive. Widget %d is deleted", wid));				
					Log.d("BRECEIVER", "receive: no widget found");
				}
				else reconfigure(context.getApplicationContext(), info.widgetId, intent.hasExtra(WIDGET_PARAMS_FRESH));

			}
			else 

				if (intent.getAction().equals(WidgetProvider.WIDGET_ACTION_RELOAD)) {

					Log.d("BRECEIVER", "onReceive WIDGET_ACTION_RELOAD");

					int wid = intent.getIntExtra(WIDGET_PARAMS_WIDGETID, -1);
					MinLog.trace("Widget", String.format("OnReceive. RELOAD for widget %d", wid));

					WidgetSettings info = null;
					info = getWidgetSettings(context, wid, myWidgetType);			

					if (info == null) { 
						MinLog.trace("Widget", String.format("OnReceive. Widget %d is deleted", wid));				
						Log.d("BRECEIVER", "receive: no widget found");
					}
					else {

						ctx = context;

						// Reload re-renders on a new thread without changing the stored index.
						ActionReloadRunnable r = new ActionReloadRunnable(info.widgetId, context);
						Thread t = new Thread(r);
						t.start();

						Log.d("BRECEIVER", "onReceive WIDGET_ACTION_RELOAD end");
					}
				} else {			

					// The framework's widget broadcasts reach onUpdate and onDeleted through this
					// call.
					super.onReceive(context, intent); 

				} 

	}

	/**
	 * Returns the reminder's events within wset.days and refreshes the static registered flag;
	 * ReminderHolder must already hold a reminder. When the app is not registered, one shared demo
	 * Event follows every real event.
	 */
	static ArrayList<Event> getEvents(SharedPreferences settings, WidgetSettings wset) {
		Log.d(Const.APP_TAG, "getEvents: start");
		ArrayList<Event> result = ReminderHolder.getReminder().getEvents(wset.days);
		Log.d(Const.APP_TAG, "getEvents: result got");

		registered = Main.isRegistered(settings);

		if (!registered && result.size() > 0) {
			// a demo event after each real event
			Event demo = new Event();
			demo.type = EventType.Event;
			java.util.Date d2 = new java.util.Date ();
			// Date.getYear counts years since 1900 and getMonth is zero-based, so the demo is
			// dated today.
			demo.SetDate(d2.getYear() + 1900, d2.getMonth(), d2.getDate());
			demo.Description = "Visit apps.reminder.example to buy full version";
			demo.showCounter = false;
			demo.ShowZodiac = false;			
			demo.Title = "DEMO";
			demo.calculateStaticVaraiables();

			int s = result.size();
			// Insert positions 1, 3, 5 and so on account for the entries already added. [A,B,C]
			// becomes [A,D,B,C], then [A,D,B,D,C], then [A,D,B,D,C,D].
			for (int i = 0; i < s; i++) result.add(i * 2 + 1, demo);
		}

		Log.d(Const.APP_TAG, "getEvents: done");
		return result;
	}

	/**
	 * The invalid id 0 stands for every placed widget.
	 */
	public static void sendReconfigure(Context context, int widgetId, boolean fresh) {

		// One RECONFIGURE broadcast goes out per target id, so each id passes through the deleted
		// check in onReceive on its own.
		for (int id : (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) ? getPlacedWidgetIds(context) : new int[] { widgetId }) {
			Intent rec = new Intent(context, WidgetProvider.class);
			rec.setAction(WidgetProvider.WIDGET_ACTION_RECONFIGURE);
			rec.putExtra(WIDGET_PARAMS_WIDGETID, id);

			if (fresh) rec.putExtra(WIDGET_PARAMS_FRESH, true);

			context.sendBroadcast(rec);
		}

	}

	/**
	 * Every placed widget, 4x1 and 1x1, is sent a reload.
	 */
	public static void sendReload(Context context) { 

		// The broadcasts target WidgetProvider even for 1x1 ids, because its onReceive handles the
		// custom actions.
		for (int id : getPlacedWidgetIds(context)) {
			Intent rec = new Intent(context, WidgetProvider.class);
			rec.setAction(WidgetProvider.WIDGET_ACTION_RELOAD);
			rec.putExtra(WIDGET_PARAMS_WIDGETID, id);
			context.sendBroadcast(rec);
		}

	}

	/**
	 * Concatenates the 4x1 ids and then the 1x1 ids, so [3,8] and [5] give [3,8,5].
	 */
	static int[] getPlacedWidgetIds(Context context) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		int[] ids4x1 = mgr.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
		int[] ids1x1 = mgr.getAppWidgetIds(new ComponentName(context, WidgetProvider2.class));
		int[] ids = java.util.Arrays.copyOf(ids4x1, ids4x1.length + ids1x1.length);
		System.arraycopy(ids1x1, 0, ids, ids4x1.length, ids1x1.length);
		return ids;
	}

	/**
	 * Moves a widget's event index by direction, saves it, then re-renders. setup clamps the index
	 * when it runs past either end, so -1 at the first event shows the first event again.
	 */
	private static class ActionNavigateRunnable implements Runnable {

		private final Integer wid;
		private final Context ctx;
		private final int direction;

		ActionNavigateRunnable(int widgetId, Context ctx, int direction) {
			this.wid = widgetId;
			this.ctx = ctx;
			this.direction = direction;
		}

		@Override
		public void run() {
			WidgetSettings set = getWidgetSettings(ctx, wid, WidgetSettings.WIDGET_TYPE_4x1);
			set.eventIdx += direction;
			set.Save();				
			Log.d("BRECEIVER", "onReceive WIDGET_ACTION_UP/DOWN call widget setup");
			setup(ctx, true, wid, WidgetSettings.WIDGET_TYPE_4x1);
		}

	}

	/**
	 * Re-renders one widget from current data with init=true; used by RELOAD broadcasts, including
	 * the daily alarms.
	 */
	private static class ActionReloadRunnable implements Runnable {

		private final int wid;
		private final Context ctx;

		ActionReloadRunnable (int widgetId, Context ctx) {
			this.wid = widgetId;	
			this.ctx = ctx;
		}								

		@Override
		public void run() {
			Log.d("BRECEIVER", "onReceive WIDGET_ACTION_NEXT call widget setup");
			setup(ctx, true, wid, WidgetSettings.WIDGET_TYPE_4x1);						
		}

	}

	/**
	 * The component, action and request code (the widget id) match every earlier call for this
	 * widget, so cancel removes that widget's existing alarm first. A positive time sets a daily
	 * repeating RTC_WAKEUP alarm starting then, while zero or less only cancels. Returns false if
	 * anything throws.
	 */
	public static Boolean setTimedReload(Context c, long time, int widgetId){
		try{
			c = c.getApplicationContext();
			Intent i = new Intent(c, WidgetProvider.class);

			i.setAction(WIDGET_ACTION_RELOAD);
			i.putExtra(WIDGET_PARAMS_WIDGETID, widgetId);
			PendingIntent sender = PendingIntent.getBroadcast(c, widgetId, i, 0);		

			AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
			if(time > 0){
				Log.d("BRECEIVER", "Setting reload time");
				java.util.Calendar cal = java.util.Calendar.getInstance();
				cal.setTimeInMillis(time);
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				MinLog.trace("Widget", String.format("Widget. Set reload time for widget %d (%s).", widgetId, sdf.format(cal.getTime())));
				am.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, sender);
			}
			else{
				MinLog.trace("Widget", String.format("Widget. Cancel reload time for widget %d.", widgetId));
				sender.cancel();
			}
		}
		catch(Exception ex){
			Log.e("BRECEIVER", "error while set alarm for widget", ex);
			MinLog.error("Widget", String.format("Error reload time for widget %d.", widgetId), ex);
			return false;
		}
		return true;
	}

	/**
	 * Plain holder of a widget id, type and event index that starts at 0. As an inner class, each
	 * instance needs an enclosing WidgetProvider.
	 */
	public class WidgetInfo {

		public WidgetInfo(int Id, Integer Type) {
			WidgetId = Id;			
			WidgetType = Type;
			EventIdx = 0;
		}

		public Integer WidgetId;
		public Integer WidgetType;
		public Integer EventIdx;

	}

	/**
	 * Started by reconfigure. It handles one widget per start request and stops that request when
	 * done; intents without a widget id are only logged.
	 */
	public static class UpdateService extends Service {

		@Override
		public void onStart(Intent intent, int startId) {

			int wid = -1;

			if (intent != null)
				wid = intent.getIntExtra(WIDGET_PARAMS_WIDGETID, -1);

			if (wid == -1) {
				MinLog.trace("Widget", "UpdateService. Broadcast is not supported.");
			}
			else {
				MinLog.trace("Widget", String.format("UpdateService. Setup widget %d.", wid));

				// The 4x1 creation type applies only if this id has no cached settings yet.
				WidgetSettings set = getWidgetSettings(getApplicationContext(), wid, WidgetSettings.WIDGET_TYPE_4x1);
				// A reconfigure follows a change that its settings screen has saved.
				if (set != null && intent.getBooleanExtra("rec", false)) set.Load();

				// The database reload runs only when a reminder already exists; otherwise setup
				// creates one through initReminder.
				if (ReminderHolder.getReminder() != null) {

					SharedPreferences settings = 
							getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0);	

					if (intent != null && intent.hasExtra("rec")
							&& intent.getBooleanExtra("rec", false)) {

						registered = Main.isRegistered(settings);

						//Reload the database
						ReminderHolder.getReminder().reloadDatabase(Main.SettingsHolder.getExternalStorageName(settings));					
					}
				}

				// Rendering is skipped for deleted widgets and runs with init=true.
				if (set != null && !set.deleted) setup(this, true, wid, WidgetSettings.WIDGET_TYPE_4x1);			
			}
			// stopSelf with startId stops the service only if no newer start request is pending.
			stopSelf(startId);

		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

	}

}
