/*
 * Shows the list of upcoming contact events and the app's own events, and handles every user
 * action on it: menu items, row buttons, dialogs and the results of child activities. On create it
 * loads preferences, registration and trial state. A LoaderThread then fills the shared Reminder
 * and posts a message whose "msg" value 0 makes progressHandler build the list adapter. Pro
 * actions by users who are neither registered nor in the trial first open DemoReminder, whose
 * result carries the action and its parameter back to onActivityResult. SettingsHolder keeps a
 * snapshot of preferences taken before the settings screen opens; on return it decides which
 * alarms, storage, widget and list parts to redo, while static helpers compute the next reminder
 * time and schedule it.
 */
package rd.birthday.reminder.lite;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import rd.birthday.AccountPicker;
import rd.birthday.AddressPicker;
import rd.birthday.Database;
import rd.birthday.Event;
import rd.birthday.EventItem;
import rd.birthday.EventType;
import rd.birthday.IconDrawableEntry;
import rd.birthday.Images;
import rd.birthday.LoaderThread;
import rd.birthday.Person;
import rd.birthday.PhoneNumberPicker;
import rd.birthday.Reminder;
import rd.birthday.ReminderHolder;
import rd.birthday.Settings;
import rd.birthday.SnoozeItem;
import rd.birthday.SnoozePicker;
import rd.birthday.WidgetSettings;
import rd.birthday.ZodiacSign;
import rd.birthday.eButtonAction;
import rd.common.StringManager;
import rd.common.Utils;

/**
 * Listens for its own dialogs, list rows, row buttons and the date dialog. The onClick methods
 * tell these sources apart by the runtime class of the dialog or view and by the pending-state
 * fields below.
 */
public class Main extends SherlockActivity implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, View.OnClickListener, DateDialog.OnDateAcceptListener
{
    // Constant fields and arrays
    static public final String APP_NAME = "Birthday Reminder GL";
    /**
     * Intent extra keys read by adaptParameters. The first makes it cancel the notification; the
     * second carries one of the REASON values.
     */
    static public final String PARAM_CLEAR_NOTIFY = "clearnotify";
    static public final String PARAM_REASON = "reason";
    /**
     * REASON_REMINDER switches a newly created screen into reminder mode, REASON_CANCEL makes
     * onCreate finish at once, and REASON_RESTART only shows a toast.
     */
    static public final String REASON_REMINDER = "reminder";
    static public final String REASON_RESTART = "restart";
    static public final String REASON_CANCEL = "cancel";
    /**
     * Id passed to NotificationManager.cancel when an intent carries PARAM_CLEAR_NOTIFY.
     */
    static public final int NOTIFICATION_CODE = 19780613;
    /**
     * Request code for the snooze alarm. setAlarm makes only the REMINDER_CODE alarm repeat daily,
     * so an alarm under this code fires once.
     */
    static public final int SNOOZE_CODE = 19780613;
    /**
     * Request code for the daily reminder alarm. Cancelling it with a time of 0 must use this same
     * code, so the PendingIntent matches the one set before.
     */
    static public final int REMINDER_CODE = 19750108;
    /**
     * Actions handed to DemoReminder by showDemoScreen and read back from its "action" extra in
     * onActivityResult. PRO_ACTION_START makes that result run the changelog check that onCreate
     * skipped while the demo was shown.
     */
    static public final int PRO_ACTION_START = 100;
    static public final int PRO_ACTION_ADD_PERSON_EVENT = 101;
    static public final int PRO_ACTION_ADD_EVENT = 102;

    /**
     * Set in onCreate from isRegistered; static so SettingsHolder can snapshot and compare it.
     */
    static public Boolean registered = false;
    // The number picker opened for an SMS; any other number picker is for a call.
    private PhoneNumberPicker smsPicker;
    /**
     * True within about three days after the last install or update, as computed by isTrial.
     */
    static public Boolean trial = false;
    /**
     * Whether pro features are shown. onCreate forces it true for registered users, and setAdapter
     * passes its negation to each EventItem.
     */
    static public Boolean showPro = true;

    /**
     * Request codes for startActivityForResult, each handled by a case of the switch in
     * onActivityResult.
     */
    public static final int ACTIVITY_REQUEST_SETTINGS = 2;
    public static final int ACTIVITY_REQUEST_PERSON_EVENT_EDITOR = 3;
    public static final int ACTIVITY_REQUEST_PICK_CONTACT = 4;
    public static final int ACTIVITY_REQUEST_REGISTER = 5;
    public static final int ACTIVITY_REQUEST_EVENT_EDITOR = 6;
    public static final int ACTIVITY_REQUEST_FACEBOOK_SYNC = 7;
    public static final int ACTIVITY_REQUEST_ITEM_SETTINGS = 8;
    public static final int ACTIVITY_REQUEST_DEMO_SCREEN = 9;

    public static final int ID_DIALOG_SEARCHING = 1000;
    
    /**
     * Further pro action values read back from the demo screen result. Edit date and edit person
     * event share one branch there, as do both delete actions.
     */
    public static final int PRO_ACTION_DELETE_PERSON_EVENT = 7;
    public static final int PRO_ACTION_EDIT_PERSON_EVENT = 6;
    public static final int PRO_ACTION_EDIT_DATE = 5;
    public static final int PRO_ACTION_EDIT_EVENT = 8;
    public static final int PRO_ACTION_DELETE_EVENT = 9;

    /**
     * Item ids given to menu.add in onCreateOptionsMenu and dispatched in onOptionsItemSelected.
     */
    public static final int MENU_ITEM_EDIT_DATE = 1;
    public static final int MENU_ITEM_SETTINGS = 2;
    public static final int MENU_ITEM_SNOOZE_ITEMS = 3;
    public static final int MENU_ITEM_ABOUT = 4;
    public static final int MENU_ITEM_DISMISS = 5;
    public static final int MENU_ITEM_SNOOZE = 6;
    public static final int MENU_ITEM_ADD_PERSON_EVENT = 7;
    public static final int MENU_ITEM_REGISTER = 8;
    public static final int MENU_ITEM_ADD_EVENT = 9;
    public static final int MENU_ITEM_FACEBOOK = 10;
    public static final int MENU_ITEM_IDEA = 11;
    public static final int MENU_ITEM_VIEW_SETUP = 12;
    public static final int MENU_ITEM_SEARCH = 13;
    public static final int MENU_ITEM_IDEA_FORUM = 14;
    public static final int MENU_ITEM_CONTACT = 15;

    // Helper fields and arrays
    static String searchFor = "";
    /**
     * Contact chosen in the contact picker, or -1 when no new-event flow is pending. The dialog
     * onClick reads an AlertDialog click as an event type choice only while this is set.
     */
    private Long newEventContactId = (long) -1;
    /**
     * Raw contact account the new event will be saved under. It comes from the account chooser, or
     * from the contact's only raw id.
     */
    private Person.AccountConnection newEventAccountType = null;
    /**
     * First event id of the row awaiting delete confirmation, or -1. Together with
     * deleteEventExternal it tells deleteEvent which event to look up.
     */
    private Long deleteEventId = (long) -1;
    /**
     * True when the delete came from a DeleteEvent button, false for a person event. It is passed
     * as the second argument of getEventById.
     */
    private Boolean deleteEventExternal = false;
    private Long ensureVisibleEventId = (long) -1;
    /**
     * MODE_NORMAL lists all events with the full menu. MODE_REMIND is set when the screen is
     * started by a reminder alarm; it lists only events within the "considerDays" window and
     * offers dismiss and snooze.
     */
    private int mode = EventItem.MODE_NORMAL;
    /**
     * Preferences file read in onCreate, and reloaded by onActivityResult when still null.
     */
    SharedPreferences settings;
    
    private ListView listview;
    /**
     * Rebuilt by setAdapter whenever the event list is reloaded. It is null until the first
     * non-empty load, so most users check it for null first.
     */
    private EventItemAdapter m_adapter;
    /**
     * Spinner shown by CreateReminder while the first load runs. progressHandler dismisses it and
     * sets it back to null.
     */
    private ProgressDialog progressDialog;
    
    /**
     * Shown in place of the list when there are no events.
     */
    private TextView nodata;
    private LoaderThread progressThread;

    /**
     * Kept so their visibility can change after the menu is built. They are assigned only when the
     * menu is built in normal mode.
     */
    private MenuItem menuRegister;
    private MenuItem menuAddEvent;
    private MenuItem menuAppearance;
    private MenuItem menuSearch;
    
    // Static inner classes
    public static class SettingsHolder
    {
        /**
         * Snapshot values copied by Refresh, which the should* methods compare with current
         * preferences. Refresh must run before the settings screen opens, since these fields are
         * unset until it does. time holds the hour and minute from DecodeTime.
         */
        static Integer[] time;
        static int listBkgColor;
        static String listBkgImage;
        static boolean showAccountInfo;
        public static Boolean useReminder;
        static boolean useStorage;
        static String storagePath;
        static Integer widgetConsider;
        static boolean isRegistered;
        static String iconB;
        static String iconA;
        static String iconC;
        static int zodiacType;
        static boolean showPro;
        static String accounts;

        /**
         * Fallback preferences used by methods that are passed null. onCreate sets them through
         * setInternalSettings.
         */
        static SharedPreferences internalSettings = null;
        
        /**
         * Copies the registration flag and each watched preference into the snapshot fields. It is
         * called from the settings menu item just before formSettings opens.
         */
        public static void Refresh(SharedPreferences settings)
        {
            isRegistered = registered;
            time = DecodeTime(settings);
            useReminder = settings.getBoolean("useReminder", false);
            useStorage = settings.getBoolean("storage", false);
            storagePath = settings.getString("storageFile", "");
            widgetConsider = getWidgetConsiderDays(settings);
            iconB = settings.getString("iconBirthday", IconDrawableEntry.BIRTHDAY);
            iconA = settings.getString("iconAnniversary", IconDrawableEntry.ANNIVERSARY);
            iconC = settings.getString("iconCustom", IconDrawableEntry.CUSTOM);
            zodiacType = getZodiacTypeInt(settings);
            showAccountInfo = settings.getBoolean("showAccountIcon", true);
            showPro = settings.getBoolean("showPRO", true);
            accounts = settings.getString("accounts", "all");
            listBkgColor = settings.getInt(Settings.SETTINGS_BKG_COLOR_LISTVIEW, Color.BLACK);
            listBkgImage = settings.getString(Settings.SETTINGS_BKG_IMAGE_LISTVIEW, "");
        }
        
        /**
         * Returns true when useReminder flipped, or when the reminder hour or minute changed. The
         * XOR of the old and new flag is true only when they differ. Example: a stored 10:00
         * against a new 10:30 compares minute 0 with 30, so the alarm is set again.
         */
        public static Boolean shouldSetReminder(SharedPreferences settings)
        {
            Integer[] ltime = DecodeTime(settings);
            Boolean reminder = useReminder ^ settings.getBoolean("useReminder", false);
            if (reminder || ltime[0]!= time[0] || ltime[1] != time[1]) return true;
            else return false;
        }
        /**
         * Returns true when external storage was switched on or off, or when it stays on and the
         * file path changed. If the account filter changed, it returns false instead.
         */
        public static Boolean shouldReloadStorage(SharedPreferences settings)
        {
            if (shouldReloadReminder(settings))
            {
               return false; 
            }
            else
            {
                Boolean usestorage = settings.getBoolean("storage", false);
                String storagepath = settings.getString("storageFile", "");
                if (usestorage != useStorage) return true;
                if (usestorage&& (storagepath.compareTo(storagePath) != 0)) return true;
                return false;
            }
        }
        /**
         * True when the "accounts" preference (default "all") differs from the snapshot.
         */
        public static Boolean shouldReloadReminder(SharedPreferences settings)
        {
            String acc = settings.getString("accounts", "all");
            if (acc.compareTo(accounts) != 0) return true;
            
            return false;
        }
        /**
         * Asks for a widget reconfigure when any of these differ from the snapshot: storage use,
         * storage path while storage is on, the widget day window, or the registration state.
         */
        public static Boolean shouldReconfigureWidget(SharedPreferences settings)
        {
            Boolean usestorage = settings.getBoolean("storage", false);
            String storagepath = settings.getString("storageFile", "");
            Integer widgetconsider = getWidgetConsiderDays(settings);
            if (usestorage != useStorage) return true;
            if (usestorage&& (storagepath.compareTo(storagePath) != 0)) return true;
            if (widgetconsider.compareTo(widgetConsider) != 0) return true;
            if (registered.compareTo(isRegistered) != 0) return true;
            
            return false;
        }
        
        /**
         * True when any list appearance setting differs from the snapshot: the three event icons,
         * zodiac type, account icon, pro display, or background color or image.
         */
        public static Boolean shouldRefreshList(SharedPreferences settings)
        {
            if (iconB.compareTo(settings.getString("iconBirthday", IconDrawableEntry.BIRTHDAY)) != 0) return true;
            if (iconA.compareTo(settings.getString("iconAnniversary", IconDrawableEntry.ANNIVERSARY)) != 0) return true;
            if (iconC.compareTo(settings.getString("iconCustom", IconDrawableEntry.CUSTOM)) != 0) return true;
            if (zodiacType != getZodiacTypeInt(settings)) return true;
            if (showAccountInfo != settings.getBoolean("showAccountIcon", true)) return true;
            if (showPro != settings.getBoolean("showPRO", true)) return true;
            if (listBkgColor != settings.getInt(Settings.SETTINGS_BKG_COLOR_LISTVIEW, Color.BLACK)) return true;
            if (listBkgImage != settings.getString(Settings.SETTINGS_BKG_IMAGE_LISTVIEW, "")) return true;
            
            return false;
        }
        
        
        public static Boolean getUseReminder(SharedPreferences settings)
        {
            return settings.getBoolean("useReminder", false);
        }
        
        /**
         * Defaults to true, so a fresh install counts as a first run until checkFirstRun writes
         * false.
         */
        public static Boolean getFirstRun(SharedPreferences settings)
        {
            return settings.getBoolean("firstrun", true);
        }
        
        /**
         * Needs both flags. Here "showPRO" defaults to false when absent, so storage counts as
         * used only after the pro flag has been stored.
         */
        public static Boolean getUseExternalStorage(SharedPreferences settings)
        {
            return (settings.getBoolean("showPRO", false) && settings.getBoolean("storage", false)) ? true : false;
        }

        /**
         * Returns the storage file path, or an empty string when external storage is not in use.
         * reloadDatabase receives this value after the settings screen closes.
         */
        public static String getExternalStorageName(SharedPreferences settings)
        {
            return getUseExternalStorage(settings) ? settings.getString("storageFile", "") : "";
        }
        
        /**
         * Reads the zodiac type, defaulting to 0. Any exception while reading, such as a value
         * stored under another type, also yields 0.
         */
        public static int getZodiacTypeInt(SharedPreferences settings)
        {
            int zodiacType = 0;
            try
            {
                zodiacType = settings.getInt(rd.birthday.Settings.SETTINGS_APPEARANCE_ZODIAC_TYPE, 0);
            }
            catch (Exception ex)
            {
            }
            return zodiacType;
        }
        
        /*  Returns true if no settings are available or the last used version
         * stored in settings is lower than the installed one */
        public static Boolean isLastVersionSmaller(SharedPreferences settings, Context ctx)
        {
            if (settings == null) settings = internalSettings;
            if (settings == null) return true;

            // Example: a stored 0 and an installed code of 12 gives true. When the package lookup
            // fails, currentVersion stays 99999, so the result is true unless the stored value is
            // at least that.
            int lastVersion = settings.getInt("lastVersion", 0);
            int currentVersion = 99999;
            try
            {
                ComponentName comp = new ComponentName(ctx, Main.class);
                PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(comp.getPackageName(), 0); 
                currentVersion = pinfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e){}

            if (lastVersion < currentVersion)
                return true;
            else
                return false;
        }
        
        /**
         * Writes the installed version code under "lastVersion", so isLastVersionSmaller returns
         * false until the next update. It writes 0 when the package lookup fails, and does nothing
         * with no preferences at all.
         */
        public static void setCurrentVersionAsLast(SharedPreferences settings, Context ctx)
        {
            if (settings == null) settings = internalSettings;
            if (settings == null) return;
            
            int currentVersion = 0;
            try
            {
                ComponentName comp = new ComponentName(ctx, Main.class);
                PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(comp.getPackageName(), 0); 
                currentVersion = pinfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e){}

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("lastVersion", currentVersion);
            editor.commit();
        }
        
        /**
         * Stores the fallback preferences and copies the three chosen icon keys into
         * IconDrawableEntry's static fields, using the current keys as defaults.
         */
        public static void setInternalSettings(SharedPreferences settings)
        {
            internalSettings = settings;
            IconDrawableEntry.BIRTHDAY = settings.getString("iconBirthday", IconDrawableEntry.BIRTHDAY);
            IconDrawableEntry.ANNIVERSARY = settings.getString("iconAnniversary", IconDrawableEntry.ANNIVERSARY);
            IconDrawableEntry.CUSTOM = settings.getString("iconCustom", IconDrawableEntry.CUSTOM);
        }
        
        /**
         * Widget day window, default 3. It also returns 3 when neither the argument nor the
         * fallback preferences are set.
         */
        public static int getWidgetConsiderDays(SharedPreferences settings)
        {
            if (settings == null) settings = internalSettings;
            if (settings == null) return 3;
            
            return settings.getInt("considerDaysW", 3);
        }
    }
   
    // Activity overrides
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The layout settings are static and shared with the list rows, so they are created only
        // once per process.
        if (EventItem.laySettings == null)
            EventItem.laySettings = new WidgetSettings(this, 0, WidgetSettings.WIDGET_TYPE_LIST_ITEM);

        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        // The window feature must be requested before setContentView. The indeterminate progress
        // bar turned on right after stays visible until progressHandler hides it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);
        setSupportProgressBarIndeterminateVisibility(true);
        
        // Settings and preferences are loaded before anything reads registration, pro state or
        // icon keys.
        Settings.getSettings().LoadFromRegistry(getApplicationContext());
        settings = getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0);
        SettingsHolder.setInternalSettings(settings);

        showPro = settings.getBoolean("showPRO", true);
        registered = isRegistered(settings);
        // Registered users always get pro features, whatever the stored flag says.
        showPro = showPro || registered;
        trial = isTrial(this);

        listview = (ListView)findViewById(R.id.listview);
        nodata = (TextView)findViewById(R.id.nodata);
        if (!registered)
            createAdMob();
        
        // A REASON_CANCEL extra makes adaptParameters return false, and the activity finishes
        // without building the list.
        if (!adaptParameters(getIntent().getExtras(), false))
            finish();
        else
        {
            listview.setDivider(null);
            listview.setDividerHeight(0);
            listview.setOnItemClickListener(this);
            listview.setFastScrollEnabled(true);
            setListViewBackground();
            setTitle(getTitle(""));
            
            checkFirstRun();
            
            // A Reminder held from an earlier instance is reused: setAdapter shows its events at
            // once while a new LoaderThread refreshes them. Without one, a new Reminder is stored
            // in ReminderHolder and CreateReminder loads it behind a progress dialog; exceptions
            // from starting that are swallowed.
            Reminder r = ReminderHolder.getFreshReminder();
            if (r == null)
            {
                r = new Reminder(getApplicationContext());
                ReminderHolder.setReminder(r);
                try
                {
                    CreateReminder();
                }
                catch(Exception ex)
                {
                }
            }
            else
            {
                // Passes the storage file only when "storage" is on, and an empty string
                // otherwise.
                progressThread = new LoaderThread(progressHandler, r, settings.getBoolean("storage", false) ? settings.getString("storageFile","") : "");
                progressThread.start();
                setAdapter();
            }
            
            listview.setOnCreateContextMenuListener(this);
            
            if (shouldShowDemoDialog())
            {
                // If the demo should be shown, do not show whatsnew and vice versa
                showDemoScreen(PRO_ACTION_START, 0);
            }
            else
            if (SettingsHolder.isLastVersionSmaller(settings, this))
            {
                // On first start show changelog
                showWhatsNewDialog(this);
                // Storing the version right after showing the changelog keeps it from appearing
                // again until the next update.
                SettingsHolder.setCurrentVersionAsLast(settings, this);
            }
        }
    }
    
    /**
     * Pro actions go through the demo screen only for users who are neither in the trial nor
     * registered and who still see pro features. Everyone else runs them directly.
     */
    private boolean shouldShowDemoDialog()
    {
        return !trial && !registered && showPro;
    }

    private void setListViewBackground()
    {
        // Image has priority
        if (!Utils.isNullOrEmpty(Settings.getSettings().ListViewBkgImage))
        {
            // A cache color hint of 0 lets the rows draw over the image without a solid fill while
            // scrolling.
            listview.setCacheColorHint(0);
            listview.setBackgroundDrawable(Drawable.createFromPath(Settings.getSettings().ListViewBkgImage));
        }
        else
        {
            // With no image, the cache color hint matches the background color so scrolling rows
            // keep that color.
            listview.setBackgroundColor(Settings.getSettings().ListViewBkgColor);
            listview.setCacheColorHint(Settings.getSettings().ListViewBkgColor);
        }
    }
    
    private void checkFirstRun()
    {
        // Set the reminder as default
        if (SettingsHolder.getFirstRun(settings) && SettingsHolder.getUseReminder(settings))
        {
            // Schedules the daily alarm at the next reminder time, then stores "firstrun" false so
            // this path sets it only once. When reminders are off, the flag stays true and nothing
            // is scheduled.
            setAlarm(this, getNextOccurence(settings,0).getTimeInMillis(), REASON_REMINDER, REMINDER_CODE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstrun", false);
            editor.commit();
        }
    }
 
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
   
    /**
     * Returns true only when an owner name is stored and checkSerial accepts the stored "regcode"
     * for that owner and its length.
     */
    public static Boolean isRegistered(SharedPreferences settings)
    {
        String owner = settings.getString("owner", "");
        String serial = settings.getString("regcode", "");
        if (owner != "")
        {
            if (checkSerial(serial, owner, owner.length()) == true)
                return true;
            else
                return false;
        }
        else
            return false;
    }
    
    // Trial lasts three days after the last install or update
    public static Boolean isTrial(Context ctx)
    {
        Date install = Utils.getLastUpdateTime(ctx.getPackageManager(), "rd.birthday.reminder.lite");
        Date now = Calendar.getInstance().getTime();
        // 8.64E07 is the number of milliseconds in a day. Example: 3.4 days since the last update
        // rounds to 3 and counts as trial, while 3.5 rounds to 4 and does not.
        Double days = (now.getTime() - install.getTime()) / 8.64E07;
        return (Math.round(days) <= 3) ? true : false;
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Passing true keeps an already running screen in its current mode, so only the
        // notification cancel and the restart toast take effect. The return value is ignored here.
        adaptParameters(intent.getExtras(), true);
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data)
    {
        // Settings may not be loaded yet
        if (settings == null) settings = getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0);
        
        // Each case reacts to one request code from startActivityForResult. The base
        // implementation runs after the switch unless a case returns early.
        switch (requestCode)
        {
            // Main settings form activity
            case ACTIVITY_REQUEST_SETTINGS:
                // The zodiac type is applied first, since the list refresh below may redraw zodiac
                // images.
                ZodiacSign.setZodiacType(Images.res, SettingsHolder.getZodiacTypeInt(settings));

                // A time of 0 makes setAlarm cancel the daily reminder instead of scheduling it.
                if (SettingsHolder.shouldSetReminder(settings))
                    if (SettingsHolder.getUseReminder(settings))
                        setAlarm(this, getNextOccurence(settings,0).getTimeInMillis(), REASON_REMINDER, REMINDER_CODE);
                    else
                        setAlarm(this, 0, REASON_REMINDER, REMINDER_CODE);
                        
                // Reloads events from the selected storage and rebuilds the list. Add event stays
                // visible only when the reminder's database loaded.
                if (SettingsHolder.shouldReloadStorage(settings))
                {
                    ReminderHolder.getReminder().reloadDatabase(SettingsHolder.getExternalStorageName(settings));
                    setAdapter();
                    menuAddEvent.setVisible(ReminderHolder.getReminder().dbLoaded);
                }

                if (SettingsHolder.shouldReconfigureWidget(settings))
                    WidgetProvider.sendReconfigure(this, 0, true);
                
                // On appearance changes, the new icon keys are written to every row's event by
                // type, and zodiacSetImage makes each row redraw its sign. The adapter is null
                // when no list has been built yet.
                if (SettingsHolder.shouldRefreshList(settings))
                {
                    setListViewBackground();
                    IconDrawableEntry.BIRTHDAY = settings.getString("iconBirthday", IconDrawableEntry.BIRTHDAY);
                    IconDrawableEntry.ANNIVERSARY = settings.getString("iconAnniversary", IconDrawableEntry.ANNIVERSARY);
                    IconDrawableEntry.CUSTOM = settings.getString("iconCustom", IconDrawableEntry.CUSTOM);
                    if (m_adapter != null)
                    {
                        for(EventItem e: m_adapter.events)
                        {
                            if (e.event.type == EventType.Birthday)
                                e.event.setIconKey(IconDrawableEntry.BIRTHDAY);
                            if (e.event.type == EventType.Anniversary)
                                e.event.setIconKey(IconDrawableEntry.ANNIVERSARY);
                            if (e.event.type == EventType.GMail_Custom)
                                e.event.setIconKey(IconDrawableEntry.CUSTOM);
    
                            e.zodiacSetImage = true;
                        }
    
                        m_adapter.showAccountIcon = settings.getBoolean("showAccountIcon", true);
                        m_adapter.setFull(settings.getBoolean("showPRO", true)); // Set it in adapter
                        m_adapter.notifyDataSetChanged();
                    }
                }

                // Hide Register menu when registered
                menuRegister.setVisible(!registered);
                break;
            case ACTIVITY_REQUEST_EVENT_EDITOR:
            case ACTIVITY_REQUEST_PERSON_EVENT_EDITOR:
                // Both editors report a saved event with result code 1 and its id in the "eventid"
                // extra. The second argument of getEventById is true only for the own-event
                // editor.
                if (resultCode == 1)
                {
                    // Without a list yet, the whole adapter is built and the method returns before
                    // the base implementation is called.
                    if (m_adapter == null)
                    {
                        setAdapter();
                        return;
                    }
                    else
                    {
                        ensureVisibleEventId = data.getExtras().getLong("eventid");
                        Event e = ReminderHolder.getReminder().getEventById(ensureVisibleEventId, requestCode == ACTIVITY_REQUEST_EVENT_EDITOR);
                        ensureVisibleEventId = (long)-1;
                        
                        // Merge with an existing item of the same type and date (shared anniversaries)
                        if ((e.type == EventType.Anniversary) || (e.type == EventType.Birthday))
                        {
                            // Searches for another row of the same type with the same first
                            // occurrence date but a different first event id. That row takes over
                            // the edited event's connections; the edited row is removed, and the
                            // merged row is the one kept and scrolled to.
                            EventItem thesame = null;
                            for (EventItem ei : m_adapter.events)
                                if ((ei.event.getFirstEventId().compareTo(e.getFirstEventId()) != 0) && (ei.event.type == e.type) && (ei.event.FirstOccurence.compareTo(e.FirstOccurence) == 0))
                                {
                                    thesame = ei;
                                    break;
                                }
                            
                            if (thesame !=null)
                            {
                                // Add eventid to the left item
                                for(Event.EventConnection ec : e.EventId)
                                    thesame.event.EventId.add(ec);
                                thesame.accountSetImage = true;
                                
                                // Remove the right item
                                m_adapter.removeEvent(e);
                                
                                // Set the right item
                                e = thesame.event;
                            }
                        }
                        
                        // Adds the row if it is new, then sorts both the reminder's events and the
                        // adapter's rows. getPosition then returns the row's new place before the
                        // list scrolls to it.
                        m_adapter.addIfNecessary(e, false);
                        ReminderHolder.getReminder().sortEvents();
                        m_adapter.sortItems(true);
                        ensureVisible(m_adapter.getPosition(e));
                        // The widget reloads so it shows the changed event as well.
                        WidgetProvider.sendReload(this);
                    }
                }
                break;
            case ACTIVITY_REQUEST_PICK_CONTACT:
                if (resultCode == RESULT_OK)
                {
                    // Contact is chosen show the Person edit form
                    Bundle result = data.getExtras();

                    // Clears any pending delete first, so the next AlertDialog click in onClick is
                    // read as the event type choice for this contact.
                    resetAlertDialogFlags();
                    newEventContactId = result.getLong("contactid");
                    Person p = ReminderHolder.getReminder().getPerson(newEventContactId);
                    if (p.RawId.size() > 1)
                    {
                        // If more accounts choose the account
                        // and then the event type
                        newEventAccountType = null;
                        showAccountChooser(p);
                    }
                    else
                    {
                        // If one account(can be also the phone) then choose just the event type
                        newEventAccountType = p.RawId.get(0);
                        showEventTypeChooser(p);
                    }
                }
                break;
            case ACTIVITY_REQUEST_REGISTER:
                // Registration may have succeeded in the form, so the Register item is shown or
                // hidden again.
                menuRegister.setVisible(!registered);
                break;
            case ACTIVITY_REQUEST_FACEBOOK_SYNC:
                if (resultCode == RESULT_OK)
                {
                    // Only a RESULT_OK result rebuilds the list from the reminder's events.
                    setAdapter();
                }
                break;
            case ACTIVITY_REQUEST_ITEM_SETTINGS:
                // Reloads the shared layout settings and flags each row to rebuild its layout on
                // the next draw.
                if (EventItem.laySettings != null)
                    EventItem.laySettings.Load();
                if (m_adapter != null)
                {
                    for(EventItem e: m_adapter.events)
                        e.shouldRepaintLayout = true;
                    
                    m_adapter.notifyDataSetChanged();
                }
                break;
            case ACTIVITY_REQUEST_DEMO_SCREEN:
                // This will happen when some pro action occures in trial version
                if (data != null && data.hasExtra(DemoReminder.PARAM_DISABLE_PRO))
                {
                    m_adapter.notifyDataSetChanged();
                    return; // Prevent calling base implementation
                }
                
                // If user decided to register go to form
                if (data != null && data.hasExtra("reg"))
                {
                    startActivityForResult(new Intent(this, formRegister.class), ACTIVITY_REQUEST_REGISTER);
                    return;
                }

                // Continue with the pro action chosen on the demo screen
                if (data != null && data.hasExtra("action"))
                {
                    // "action" and "param" are the values given to showDemoScreen, so the chosen
                    // action continues here with its event id.
                    int action = data .getIntExtra("action", 0);
                    
                    switch (action)
                    {
                        case PRO_ACTION_START:
                            // Runs the changelog check that onCreate skipped while the start demo
                            // was shown.
                            if (SettingsHolder.isLastVersionSmaller(settings, Main.this))
                            {
                                // On first start show changelog
                                showWhatsNewDialog(this);
                                SettingsHolder.setCurrentVersionAsLast(settings, Main.this);
                            }
                            break;
                        case PRO_ACTION_ADD_PERSON_EVENT:
                            addPersonEvent();
                            break;
                        case PRO_ACTION_ADD_EVENT:
                            addEvent();
                            break;
                        case PRO_ACTION_EDIT_DATE:
                        case PRO_ACTION_EDIT_PERSON_EVENT:
                            editPersonEvent(data.getLongExtra("param", 0));
                            break;
                        case PRO_ACTION_DELETE_PERSON_EVENT:
                        case PRO_ACTION_DELETE_EVENT:
                            deleteEvent();
                            break;
                        case PRO_ACTION_EDIT_EVENT:
                            editEvent(data.getLongExtra("param", 0));
                            break;
                    }
                }
                break;
        }
        // Reached by every request except the early returns above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Offers four types when the contact has no birthday and three otherwise. The click comes back
     * to onClick, which shifts the index by one in the second case.
     */
    void showEventTypeChooser(final Person p)
    {
        CharSequence[] items;
        if (p.BirthdayDate == null)
        {
            // Offer birthday only if the contact has none yet
            items = new CharSequence[]{ StringManager.getText("event_birthday"),
                                        StringManager.getText("event_anniversary"),
                                        StringManager.getText("event_custom"),
                                        StringManager.getText("event_other")};
        }
        else
        {
            items = new CharSequence[]{ StringManager.getText("event_anniversary"),
                                        StringManager.getText("event_custom"),
                                        StringManager.getText("event_other")};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringManager.getText("caption_select_event_type"));
        builder.setIcon(R.drawable.add_person_event);
        builder.setItems(items, this);
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        
        alert.show();
    }
    
    /**
     * Turns each raw contact into an Account with its account name and type for AccountPicker. The
     * pick returns to onClick, which maps it back to the raw contact.
     */
    void showAccountChooser(final Person p)
    {
        ArrayList<Account> accounts = new ArrayList<Account>(p.RawId.size());
        for (int i=0; i<p.RawId.size(); i++)
            accounts.add(new Account(p.RawId.get(i).accountName, p.RawId.get(i).account));
        AccountPicker ap = new AccountPicker(this, this);
        ap.show(StringManager.getText("caption_select_account"), accounts, false);
    }
    
    private void createAdMob()
    {
    }

    private void createMobFox()
    {
    }
    
    private class ContactsObserver extends ContentObserver
    {
        public ContactsObserver()
        {
            super(null);
        }
        
        @Override
        public void onChange(boolean selfChange)
        {
            Toast.makeText(getApplicationContext(), "Observe change", Toast.LENGTH_SHORT).show();
            Log.d("BRECEIVER", "Observe change");
            
            super.onChange(selfChange);
        }
        
    }
    ContactsObserver mContactsObserver = null;
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        int idx = 0;
        
        // Normal mode builds the full menu, with idx giving the order of the items as they are
        // added. Reminder mode offers only dismiss, snooze and idea.
        if (mode == EventItem.MODE_NORMAL)
        {
            menuAppearance = menu.add(0, MENU_ITEM_VIEW_SETUP, idx++, StringManager.getText("menu_appearance")).setShortcut('1', 'a').setIcon(R.drawable.ac_paint);
            menuAppearance.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuSearch = menu.add(0, MENU_ITEM_SEARCH, idx++, StringManager.getText("menu_search")).setShortcut('1', 'a').setIcon(R.drawable.ac_search);
            menuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item = menu.add(0, MENU_ITEM_ADD_PERSON_EVENT, idx++, StringManager.getText("menu_add_person_event")).setShortcut('1', 'a').setIcon(R.drawable.ac_addpersonevent);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuAddEvent = menu.add(0, MENU_ITEM_ADD_EVENT, idx++, StringManager.getText("menu_add_event")).setShortcut('2', 'b').setIcon(R.drawable.ac_addevent);
            // Adding own events depends on the reminder's database having loaded.
            menuAddEvent.setVisible(ReminderHolder.getReminder().dbLoaded);
            menuAddEvent.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, MENU_ITEM_SETTINGS, idx++, StringManager.getText("menu_settings")).setShortcut('3', 'c').setIcon(R.drawable.settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, MENU_ITEM_SNOOZE_ITEMS, idx++, StringManager.getText("menu_snooze_items")).setShortcut('4', 'd').setIcon(R.drawable.snooze).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, MENU_ITEM_FACEBOOK, idx++, StringManager.getText("menu_im_ex")).setShortcut('5', 'e').setIcon(R.drawable.im_ex).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, MENU_ITEM_ABOUT, idx++, StringManager.getText("menu_about")).setShortcut('6', 'f').setIcon(R.drawable.about).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuRegister = menu.add(0, MENU_ITEM_REGISTER, idx++, StringManager.getText("menu_register")).setShortcut('7', 'g').setIcon(R.drawable.register);
            menuRegister.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, MENU_ITEM_IDEA, idx++, StringManager.getText("menu_idea")).setShortcut('8', 'h').setIcon(R.drawable.idea).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            
            // The Register item is shown only while unregistered.
            menuRegister.setVisible(!registered);
        }
        else
        {
            MenuItem item = menu.add(0, MENU_ITEM_DISMISS, idx++, StringManager.getText("menu_dismiss")).setShortcut('1', 'a').setIcon(R.drawable.cancel);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item = menu.add(0, MENU_ITEM_SNOOZE, idx++, StringManager.getText("menu_snooze")).setShortcut('2', 'b').setIcon(R.drawable.snooze);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item = menu.add(0, MENU_ITEM_IDEA, idx++, StringManager.getText("menu_idea")).setShortcut('3', 'c').setIcon(R.drawable.idea);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        
        return true;
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case MENU_ITEM_SETTINGS:
                // The snapshot must be taken before the settings screen changes preferences,
                // because onActivityResult compares against it.
                SettingsHolder.Refresh(settings);
                startActivityForResult(new Intent(Main.this, formSettings.class), ACTIVITY_REQUEST_SETTINGS);
                break;
            case MENU_ITEM_SNOOZE_ITEMS:
                startActivity(new Intent(Main.this, SnoozeEditor.class));
                break;
            case MENU_ITEM_ABOUT:
                startActivity(new Intent(Main.this, formAbout.class));
                break;
            case MENU_ITEM_REGISTER:
                startActivityForResult(new Intent(this, formRegister.class), ACTIVITY_REQUEST_REGISTER);
                break;
            case MENU_ITEM_ADD_EVENT:
                if (shouldShowDemoDialog())
                {
                    showDemoScreen(PRO_ACTION_ADD_EVENT, 0);
                }
                else
                {
                    addEvent();
                }
                break;
            case MENU_ITEM_SNOOZE:
                // Snooze durations come from the "snoozes" preference. The choice is handled in
                // onClick, which sets the snooze alarm and closes the screen.
                SnoozePicker fp = new SnoozePicker(this, this, 0, settings.getString("snoozes", ""));
                fp.show();
                break;
            case MENU_ITEM_DISMISS:
                finish();
                break;
            case MENU_ITEM_ADD_PERSON_EVENT:
                if (shouldShowDemoDialog())
                {
                    showDemoScreen(PRO_ACTION_ADD_PERSON_EVENT, 0);
                }
                else
                {
                    addPersonEvent();
                }
                break;
            case ((MENU_ITEM_FACEBOOK)):
                // Resets FacebookSync.afterLoadingData before opening that screen; a RESULT_OK
                // result then rebuilds the list.
                FacebookSync.afterLoadingData = false;
                startActivityForResult(new Intent(this, FacebookSync.class), ACTIVITY_REQUEST_FACEBOOK_SYNC);
                break;
            case ((MENU_ITEM_IDEA)):
                    // Opens a web page in the browser through a VIEW intent.
                    Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://feedback.example"));
                    startActivity(browserIntent);
                break;
            case MENU_ITEM_VIEW_SETUP:
                Intent editIntent = new Intent(Main.this, formItemSettings.class);
                startActivityForResult(editIntent, ACTIVITY_REQUEST_ITEM_SETTINGS);                   
                break;
            // The last search text is kept in the static searchFor. The dialog starts with it
            // selected, and pressing OK again moves on to the next match.
            case MENU_ITEM_SEARCH:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(StringManager.getText("message_search_title"));
                alert.setMessage(StringManager.getText("message_search_text"));

                final EditText input = new EditText(this);
                input.setText(searchFor);
                input.selectAll();
                alert.setView(input);

                alert.setPositiveButton(StringManager.getText("common_ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  searchFor = input.getText().toString();
                  searchOnList(searchFor); 
                }
                });

                alert.setNegativeButton(StringManager.getText("menu_cancel"), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                  }
                });
                alert.show();
                // Called right after show so the soft keyboard opens for the text field.
                showVirturalKeyboard();
                break;
            default:
                result=super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * Returns false only for REASON_CANCEL, which makes onCreate finish; a missing bundle or
     * reason returns true. Reminder mode is set only on first creation, when newIntent is false.
     */
    private boolean adaptParameters(Bundle bundle, Boolean newIntent)
    {
        if (bundle != null)
        {
            // Because when notification is shown that means that all work is done
            // there is no need of progressThread etc...
            if (bundle.containsKey(PARAM_CLEAR_NOTIFY))
            {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFICATION_CODE);
            }

            if (bundle.containsKey(PARAM_REASON))
            {
                String reason = bundle.getString(PARAM_REASON);
                // If reason is reminder, then show snooze menu only
                if ((reason.compareTo(REASON_REMINDER) == 0) && (!newIntent))
                    mode = EventItem.MODE_REMIND;

                if (reason.compareTo(REASON_CANCEL) == 0)
                    return false;
                else if (reason.compareTo(REASON_RESTART) == 0)
                    Toast.makeText(this,"Restart",Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }
    
    private void setAdapter()
    {
        // Saves the first visible row and its pixel offset, so the rebuilt list reopens at the
        // same place.
        int index = listview.getFirstVisiblePosition();
        View v = listview.getChildAt(0);
        int top = (v == null) ? 0: v.getTop();
        
        ArrayList<Event> e;
        // Normal mode shows every event. Reminder mode shows only those within the "considerDays"
        // window, default 3.
        if (mode == EventItem.MODE_NORMAL)
            e = ReminderHolder.getReminder().events;
        else
            e = ReminderHolder.getReminder().getEvents(settings.getInt("considerDays",3));
        
        if ((e ==null) || (e.size()<1))
        {
            listview.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
            nodata.setText(StringManager.getText("main_nodata"));
        }
        else
        {
            // Hide listview until the position is restored
            listview.setVisibility(View.INVISIBLE);
            nodata.setVisibility(View.GONE);
            
            // Convert to EventItem and create adapter
            ArrayList<EventItem> ei = new ArrayList<EventItem>(e.size());
            for(Event ee : e)
                ei.add(new EventItem(ee, !showPro));

            // Adapter
            m_adapter = new EventItemAdapter(getApplicationContext(), R.layout.event_row, ei, this, mode, null);
            // The new adapter takes the account icon setting from preferences, since it starts
            // without one.
            m_adapter.showAccountIcon = settings.getBoolean("showAccountIcon", true);

            // Assign adapter and restore position
            listview.setAdapter(m_adapter);

            final int i = index;
            final int j = top;
            
            // Restore the scroll position after layout
            listview.post(new Runnable()
            {
                public void run()
                {
                    // Runs after the list has laid out, so the saved position can be applied
                    // before the list is shown again.
                    listview.setSelectionFromTop(i, j);
                    listview.setVisibility(View.VISIBLE);
                }
            });

            // Tell the widget to reload
            WidgetProvider.sendReload(Main.this);
        }
    }
    
    private void CreateReminder() throws java.lang.Exception
    {
        // The dialog is shown after the loader thread starts. progressHandler dismisses it when
        // the thread reports 0.
        progressDialog = new ProgressDialog(Main.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(StringManager.getText("msg_working"));
        progressDialog.setMessage(StringManager.getText("msg_loading_events"));
        
        progressThread = new LoaderThread(progressHandler, ReminderHolder.getReminder(), settings.getBoolean("storage", false) ? settings.getString("storageFile","") : "");
        progressThread.start();
        progressDialog.show();
    }
    
    private void showAdProblemDialog()
    {
    }
 
    public void onClick(DialogInterface dialog, int which)
    {
        // A snooze choice sets a one-shot alarm at the earlier of the snooze end and the next
        // daily reminder, as computed by getNextOccurence. It then closes the reminder screen.
        if (SnoozePicker.class.isInstance(dialog))
        {
            SnoozeItem item = ((SnoozePicker)dialog).getSelected();
            setAlarm(Main.this, getNextOccurence(settings,item.seconds).getTimeInMillis(), Main.REASON_REMINDER, Main.SNOOZE_CODE);
            finish();
        }
        if (PhoneNumberPicker.class.isInstance(dialog))
        {
            Person.PhoneNumber item = ((PhoneNumberPicker)dialog).getSelected();
            if (dialog == smsPicker)
                Utils.SendSms(this, item.Number, "");
            else
                Utils.MakeCall(this, item.Number);
        }
        else if (AddressPicker.class.isInstance(dialog))
        {
            // Mails the address chosen in the address picker, with an empty subject and body.
            Utils.SendMail(this, ((AddressPicker)dialog).getSelected().eMail, "", "");
        }
        else if (AccountPicker.class.isInstance(dialog) && (newEventContactId != -1))
        {
            // The chosen account name and type are mapped back to one of the contact's raw ids,
            // and that raw contact becomes the target of the new event.
            Person p = ReminderHolder.getReminder().getPerson(newEventContactId);
            Account a = ((AccountPicker)dialog).getSelected();
            newEventAccountType = p.getAccountByRawId(p.getRawIdByAccount(a.name, a.type));
            showEventTypeChooser(p);
        }
        else if (AlertDialog.class.isInstance(dialog))
        {
            // Check contact choosen
            if (newEventContactId != -1)
            {
                Person p = ReminderHolder.getReminder().getPerson(newEventContactId);
                // Example: for a contact that has a birthday, the list starts at anniversary, so
                // which 0 becomes 1 and selects Anniversary.
                if (p.BirthdayDate != null) which ++; // Birthday option was not offered

                EventType newType = EventType.GMail_Custom;

                switch(which)
                {
                    case 0: newType = EventType.Birthday; break;
                    case 1: newType = EventType.Anniversary; break;
                    case 2: newType = EventType.GMail_Custom; break;
                    case 3: newType = EventType.GMail_Other; break;
                }

                Intent editIntent = new Intent(Main.this, GMailItemEditor.class);
                editIntent.putExtra("new", newType);
                editIntent.putExtra("contactid", newEventContactId);
                // The editor receives the type, contact and raw contact id. Its result comes back
                // under ACTIVITY_REQUEST_PERSON_EVENT_EDITOR.
                editIntent.putExtra("rawid", newEventAccountType.rawContactId);
                startActivityForResult(editIntent, ACTIVITY_REQUEST_PERSON_EVENT_EDITOR);
            
                resetAlertDialogFlags();
            }
            
            // Set only while a delete confirmation is open. Yes deletes directly or through the
            // demo screen, and any other button clears the pending state.
            if (deleteEventId != -1)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    if (!shouldShowDemoDialog())
                        deleteEvent();
                    else
                        showDemoScreen(eButtonAction.toInt(deleteEventExternal ? eButtonAction.DeleteEvent : eButtonAction.DeletePersonEvent), deleteEventId);
                }
                else
                    resetAlertDialogFlags();
            }
        }
    }
    
    /**
     * Clears both pending-dialog ids, so later AlertDialog clicks are not mistaken for a type
     * choice or a delete confirmation.
     */
    private void resetAlertDialogFlags()
    {
        deleteEventId = (long) -1;
        newEventContactId = (long) -1;
    }
    
    /**
     * Searches row header texts case-insensitively in wrap-around order: rows after the last
     * visible one, then rows from the top up to the first visible one, then the visible rows.
     * Example: with rows 5 to 9 on screen and matches at 3 and 12, row 12 is chosen. The match is
     * expanded alone and scrolled into view. With no match a toast is shown, and with no adapter
     * nothing happens.
     */
    private void searchOnList(String tekst)
    {
        if (m_adapter != null)
        {
            String s = tekst.toLowerCase(Locale.getDefault());
            int first = listview.getFirstVisiblePosition();
            int last = listview.getLastVisiblePosition();
            
            // Find after last visible
            for (int i = last + 1; i < m_adapter.events.size(); i++)
            {
                EventItem ei = m_adapter.events.get(i);
                String s1 = ei.event.GetHeaderText().toLowerCase(Locale.getDefault());
                if (s1.contains(s))
                {
                    if (!ei.getExpanded())
                    {
                        m_adapter.clearExpansion();
                        ei.setExpanded(true);
                    }
                    ensureVisible(i);
                    return;
                }
            }

            // Find before first visible
            for (int i = 0; i < first; i++)
            {
                EventItem ei = m_adapter.events.get(i);
                String s1 = ei.event.GetHeaderText().toLowerCase();
                if (s1.contains(s))
                {
                    if (!ei.getExpanded())
                    {
                        m_adapter.clearExpansion();
                        ei.setExpanded(true);
                    }
                    ensureVisible(i);
                    return;
                }
            }
            
            // Find visible
            for (int i = first; i < last + 1; i++)
            {
                EventItem ei = m_adapter.events.get(i);
                String s1 = ei.event.GetHeaderText().toLowerCase();
                if (s1.contains(s))
                {
                    if (!ei.getExpanded())
                    {
                        m_adapter.clearExpansion();
                        ei.setExpanded(true);
                    }
                    ensureVisible(i);
                    return;
                }
            }

            Toast.makeText(this, StringManager.getText("message_no_item_found"), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Shows the virtual keyboard shortly after the search dialog is opened
     */
    private void showVirturalKeyboard()
    {
        // A one-shot timer waits 100 ms, toggles the soft input, then cancels itself so its thread
        // ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (m != null)
                    m.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
                timer.cancel();
            }
        }, 100);
    }

    public void onClick(View v)
    {
        if(ImageButton.class.isInstance(v))
        {
            // Row buttons carry an EventItem.ButtonAction tag holding the action and its row. Any
            // exception below, such as a contact with no phone number or mail address, is shown as
            // a toast.
            EventItem.ButtonAction ba = (EventItem.ButtonAction)((ImageButton)v).getTag();

            try
            {
                switch (ba.Action)
                {
                    case Call:
                        // If more than one number call phonenumberselector
                        if (ba.Item.event.person.Phones.size() > 1)
                        {
                            PhoneNumberPicker fp = new PhoneNumberPicker(this, this, 0, ba.Item.event.person.Phones, null);
                            fp.show();
                        }
                        else
                            Utils.MakeCall(this, ba.Item.event.person.Phones.get(0).Number);
                        break;
                    case Sms:
                        // If more than one number call phonenumberselector
                        if (ba.Item.event.person.Phones.size() > 1)
                        {
                            PhoneNumberPicker fp = new PhoneNumberPicker(this, this, 0, ba.Item.event.person.Phones, null);
                            smsPicker = fp;
                            fp.show();
                        }
                        else
                            Utils.SendSms(this, ba.Item.event.person.Phones.get(0).Number, "");
                        break;
                    case eMail:
                        // If more than one address call addressselector
                        if (ba.Item.event.person.EMails.size() > 1)
                        {
                                AddressPicker fp = new AddressPicker(this, this, 0, ba.Item.event.person.EMails, null);
                                fp.show();
                        }
                        else
                            Utils.SendMail(this, ba.Item.event.person.EMails.get(0).eMail, "","");
                        break;
                    case ViewContact:
                        Utils.ViewContact(this, ba.Item.event.person.Id);
                        break;
                    case EditDate:
                    case EditPersonEvent:
                        if (!shouldShowDemoDialog())
                            editPersonEvent(ba.Item.event.getFirstEventId());
                        else
                            showDemoScreen(eButtonAction.toInt(ba.Action), ba.Item.event.getFirstEventId());
                        
                        break;
                    case DeletePersonEvent:
                    case DeleteEvent:
                        // Records which kind of event is deleted. The id is set after
                        // resetAlertDialogFlags, since that call would clear it, and both buttons
                        // return to onClick with this as listener.
                        deleteEventExternal = (ba.Action == eButtonAction.DeleteEvent);
                        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                        builder.setTitle(StringManager.getText("caption_delete_event"));
                        builder.setMessage(StringManager.getText("message_delete_event"));
                        builder.setPositiveButton(StringManager.getText("common_yes"), this);
                        builder.setNegativeButton(StringManager.getText("common_no"), this);
                        AlertDialog alert = builder.create();
                        alert.setCancelable(true);
                        resetAlertDialogFlags();
                        deleteEventId = ba.Item.event.getFirstEventId();
                        alert.show();
                        
                        break;
                    case EditEvent:
                        if (!shouldShowDemoDialog())
                            editEvent(ba.Item.event.getFirstEventId());
                        else
                            showDemoScreen(eButtonAction.toInt(ba.Action), ba.Item.event.getFirstEventId());
                        break;
                }
            }
            catch (Exception ex)
            {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Opens the own-event editor with the id in "edit". The saved result re-sorts the list or
     * builds it.
     */
    private void editEvent(Long id)
    {
        Intent editIntent2 = new Intent(Main.this, formEventEditor.class);
        editIntent2.putExtra("edit", id);
        startActivityForResult(editIntent2, ACTIVITY_REQUEST_EVENT_EDITOR);
    }

    /**
     * Opens the person event editor with the id in "edit". Its result is handled like the
     * own-event editor's, under its own request code.
     */
    private void editPersonEvent(Long id)
    {
        Intent editIntent = new Intent(Main.this, GMailItemEditor.class);
        editIntent.putExtra("edit", id);
        startActivityForResult(editIntent, ACTIVITY_REQUEST_PERSON_EVENT_EDITOR);        
    }

    /**
     * Own events are deleted from the app database. Contact events are removed through the content
     * resolver, and a deleted birthday also clears the person's BirthdayDate, so the type chooser
     * offers birthday again. Either way the event leaves the reminder list and the adapter, and
     * the pending flags are cleared even when no event was found.
     */
    private void deleteEvent()
    {
        Event e = ReminderHolder.getReminder().getEventById(deleteEventId, deleteEventExternal);
        if (e != null)
        {
            // If own event delete it
            if (e.type == EventType.Event)
            {
                Database.deleteEvent(e);
                ReminderHolder.getReminder().events.remove(e);
            }
            else
            {
                // Delete from contacts
                e.deleteEventData(getContentResolver());
                if (e.type == EventType.Birthday && e.person!=null)
                    e.person.BirthdayDate = null;
                
                ReminderHolder.getReminder().events.remove(e);
            }
            
            m_adapter.removeEvent(e);
            m_adapter.notifyDataSetChanged();
        }
 
        resetAlertDialogFlags();   
    }

    private void addPersonEvent()
    {
        // The picker's result starts the account and event type choice in onActivityResult.
        Intent in = new Intent(this, ContactPicker.class);
        in.putExtra("accicon", true);
        startActivityForResult(in, ACTIVITY_REQUEST_PICK_CONTACT);
    }
    
    private void addEvent()
    {
        Intent editIntent = new Intent(Main.this, formEventEditor.class);
        // A "new" extra of 0 opens the editor for a new own event.
        editIntent.putExtra("new", 0);       
        startActivityForResult(editIntent, ACTIVITY_REQUEST_EVENT_EDITOR);        
    }
    
    private void showDemoScreen(int action, long param)
    {
        // The demo screen receives the action and its event id, and returns them so
        // onActivityResult can carry the action out.
        Intent demoIntent = new Intent(this, DemoReminder.class);
        demoIntent.putExtra("action", action);
        demoIntent.putExtra("param", param);
        startActivityForResult(demoIntent, ACTIVITY_REQUEST_DEMO_SCREEN);
    }

    // Public interface overrides
    public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3)
    {
        // Expand position
        EventItem o = m_adapter.events.get(position);
        
        // Only one row is expanded at a time. Clicking an expanded row collapses it, and any other
        // click collapses all rows and then expands the clicked one.
        if (o.getExpanded())
            o.setExpanded(false);
        else
        {
            m_adapter.clearExpansion();
            o.setExpanded(true);
        }

        // Marks the view so its changed height is measured on the next layout before fitItem
        // scrolls.
        v.forceLayout();
        
        fitItem(position);
    }
    
    private void fitItem(int position)
    {
        // A row at the top edge is aligned to the top. A row at the bottom edge is scrolled up by
        // placing the next row's top at the list's height, so the expanded row ends at the bottom.
        // The very last row has no next row and is selected instead.
        Boolean lastitem = (listview.getAdapter().getCount() == position + 1);

        if (position == listview.getFirstVisiblePosition())
            listview.setSelection(position);

        // NOTE for first item last item there are scroll bounce
        if (position == listview.getLastVisiblePosition() && !lastitem)
            listview.setSelectionFromTop(position + 1, listview.getHeight());

        if (position == listview.getLastVisiblePosition() && lastitem)
            listview.setSelection(position);
    }
    
    /**
     * Covers the same cases as fitItem, and also rows wholly off screen, but runs after layout
     * through post because the list may have just changed. Rows already between the two edges are
     * left in place.
     */
    private void ensureVisible(final int position)
    {
        final int pos = position;
        Boolean lastitem = (listview.getAdapter().getCount() == position + 1);

        if (position <= listview.getFirstVisiblePosition())
        {
            listview.post(new Runnable()
            {
                public void run()
                {
                    listview.setSelection(pos);
                }
            });
        }
        else if ((position >= listview.getLastVisiblePosition()) && !lastitem)
        {
            listview.post(new Runnable()
            {
                public void run()
                {
                    listview.setSelectionFromTop(pos+1, listview.getHeight());
                }
            });
        }
        else if ((position >= listview.getLastVisiblePosition()) && lastitem)
        {
            listview.post(new Runnable()
            {
                public void run()
                {
                    listview.setSelection(pos);
                }
            });
        }
    }

    // Public fields and static methods
    public static Integer[] DecodeTime(SharedPreferences prefs)
    {
        // Parses "reminderTime" in hours:minutes form, default "10:00", into hour and minute. A
        // value without a colon or with non-digits throws.
        Integer[] time = new Integer[2];
        String[] values = prefs.getString("reminderTime", "10:00").split(":");
        time[0] = Integer.parseInt(values[0]);
        time[1] = Integer.parseInt(values[1]);
        
        return time;
    }
    
    /**
     * Example: reminder time 10:00 and now 09:59:50. With the margin, now is 10:00:20; today's
     * 10:00 is not after it, so next becomes tomorrow 10:00. A snooze of 600 s gives 10:10:20,
     * which is earlier, so the snooze time is returned. When snooze is 0, or would end after the
     * daily time, the daily time wins.
     */
    public static Calendar getNextOccurence(SharedPreferences prefs, int snooze)
    {
        Integer[] time = DecodeTime(prefs);
        Calendar now = Calendar.getInstance();
        now.add(Calendar.SECOND, 30); // Give 30 seconds reserve if user set 00:00 now is 00:00:05 (has passed)
        Calendar next = Calendar.getInstance();
        next.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), time[0], time[1], 0);

        if (next.compareTo(now) <= 0)
            next.add(Calendar.DATE, 1);

        // If snoozing continue
        if (snooze > 0)
        {
            now.add(Calendar.SECOND, snooze);
            if (now.compareTo(next) < 0)
                next = now;
        }

        return next;
    }
    
   
    public static String getTitle(String WindowTitle)
    {
        // Returns the app name alone for the empty title onCreate passes. Otherwise it returns the
        // app name, a dash and the title.
        return (WindowTitle == "") ? Main.APP_NAME : Main.APP_NAME + " - " + WindowTitle;
    }
    
    /* Sets the alarm, or cancels it when time is not positive; the reminder code repeats daily */
    public static Boolean setAlarm(Context c, long time, String reason, int code)
    {
        try
        {
            // The broadcast goes to AlarmReceiver with the reason extra. PendingIntent matching
            // ignores extras, so the same code finds the earlier alarm to replace or cancel.
            Intent intent = new Intent(c, AlarmReceiver.class);
            intent.putExtra("reason", reason);
            PendingIntent sender = PendingIntent.getBroadcast(c, code, intent, 0);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            
            if (time > 0)
            {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(time);
                
                // 86400000 ms is one day. Any exception makes the method return false.
                if (code == Main.REMINDER_CODE)
                    am.setRepeating(AlarmManager.RTC_WAKEUP, time, 86400000, sender);
                else
                    am.set(AlarmManager.RTC_WAKEUP, time, sender);
            }
            else
                am.cancel(sender);
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Appends the message and a CRLF to a log file; any failure is ignored.
     */
    public static void LogMe(String message)
    {
        try
        {
            FileWriter fw = new FileWriter("/sdcard/BR.log", true);
            fw.write(message + "\r\n");
            fw.close();
        }
        catch (Exception ex)
        {
        }
    }

    public static void showWhatsNewDialog(Context ctx)
    {
        // Each of the three assets is optional, and a missing one keeps "- nothing". A read error
        // goes to Utils.handleError, and the dialog still shows.
        String added = "- nothing";
        String changed = "- nothing";
        String fixed = "- nothing";

        try
        {
            AssetManager asset = ctx.getAssets();

            InputStream stream = null;
            try{stream = asset.open("added.html");}catch(Exception ex){}
            if (stream != null)
            {
                added = Utils.readInputStream(stream);
                stream.close();
                stream = null;
            }

            try{stream = asset.open("changed.html");}catch(Exception ex){}
            if (stream != null)
            {
                changed = Utils.readInputStream(stream);
                stream.close();
                stream = null;
            }

            try{stream = asset.open("fixed.html");}catch(Exception ex){}
            if (stream != null)
            {
                fixed = Utils.readInputStream(stream);
                stream.close();
            }
        }
        catch (Exception ex)
        {
            Utils.handleError(ctx, ex);
        }

        LayoutInflater li = LayoutInflater.from(ctx);
        View view = li.inflate(R.layout.changelog_view, null);
        TextView lblAdded = (TextView) view.findViewById(R.id.lblAdded);
        TextView lblChanged = (TextView) view.findViewById(R.id.lblChanged);
        TextView lblFixed = (TextView) view.findViewById(R.id.lblFixed);

        // The asset contents are rendered as HTML into the changelog layout's three labels.
        Spanned spanAdded = Html.fromHtml(added); 
        Spanned spanChanged = Html.fromHtml(changed); 
        Spanned spanFixed = Html.fromHtml(fixed); 
        lblAdded.setText(spanAdded); 
        lblChanged.setText(spanChanged); 
        lblFixed.setText(spanFixed);
        new AlertDialog.Builder(ctx).setTitle("Changelog").setIcon(android.R.drawable.ic_menu_info_details).setView(view).setNegativeButton("Close",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).show();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    public void onDateAccept(DateDialog view, int year, int monthOfYear, int dayOfMonth)
    {
        try
        {
            Event e = view.getEvent();
            // SetDate receives the year minus 1900, so 1990 becomes 90. The date is then written
            // to the contact and the events are re-sorted.
            e.SetDate(year - 1900, monthOfYear, dayOfMonth);
            e.storeEventData(getContentResolver());
            ReminderHolder.getReminder().sortEvents();
            
            // This will force EventItem reload for visible items
            m_adapter.notifyDataSetChanged();
        }
        catch (Exception ex)
        {
            Utils.handleError(this, ex);
        }
    }
    
    /**
     * Implemented in native code; isRegistered is its only caller here.
     */
    public static native boolean checkSerial(String serial, String owner,int length);
    
    // Threads
    final Handler progressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
           // As a field of the activity, the handler is created on the main thread, so messages
           // from LoaderThread are handled on the UI thread. A "msg" value of 0 means loading
           // finished, and other values are ignored.
           int total = msg.getData().getInt("msg");
           if (total == 0)
           {
               // The dialog exists only for the first load from CreateReminder; the reuse path in
               // onCreate starts no dialog.
               if (progressDialog != null)
               {
                   progressDialog.dismiss();
                   progressDialog = null;
               }
               setSupportProgressBarIndeterminateVisibility(false);
               setAdapter();
            }
        }
    };
 
    final Handler contactsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
           // For a "msg" value of 0 it dismisses the progress dialog and rebuilds the list, like
           // progressHandler.
           int total = msg.getData().getInt("msg");
           if (total == 0)
           {
               progressDialog.dismiss();
               progressDialog = null;
               setAdapter();
            }
        }
    };
}
