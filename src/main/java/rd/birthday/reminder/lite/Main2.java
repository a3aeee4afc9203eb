/*
 * Activity that shows the event list with a filter fragment, either in a sliding drawer or laid
 * out beside the list when there is no drawer, plus an options menu and, for unregistered users,
 * an ad banner. onCreate loads settings and the static PRO/registration flags, then reads the
 * intent extras, which can switch the screen into reminder mode or finish it. Every child screen
 * is started with a request code, and onActivityResult dispatches on that code. One onClick serves
 * every dialog and tells them apart by dialog class and by the pending ids newEventContactId and
 * deleteEventId, which resetAlertDialogFlags returns to -1. When shouldShowDemoDialog is true, PRO
 * actions open DemoReminder instead, and the action it hands back is replayed.
 */
package rd.birthday.reminder.lite;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.ads.Ad;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import rd.birthday.AccountPicker;
import rd.birthday.AddressPicker;
import rd.birthday.Const;
import rd.birthday.EventItem;
import rd.birthday.EventListParameters;
import rd.birthday.EventType;
import rd.birthday.Images;
import rd.birthday.LoaderThread;
import rd.birthday.Person;
import rd.birthday.PhoneNumberPicker;
import rd.birthday.Reminder;
import rd.birthday.ReminderHolder;
import rd.birthday.Settings;
import rd.birthday.SnoozeItem;
import rd.birthday.SnoozePicker;
import rd.birthday.ZodiacSign;
import rd.birthday.eButtonAction;
import rd.common.StringManager;
import rd.common.Utils;

/**
 * The activity itself is the click listener for every picker and alert it opens, so all dialog
 * answers arrive in the single onClick below.
 */
public class Main2 extends SherlockFragmentActivity  implements  DialogInterface.OnClickListener, SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener {

	// publics
	public static Boolean registered = false;
	/**
	 * Ends up true when the "showPRO" setting is true or the user is registered; it is recomputed
	 * the same way in onActivityResult.
	 */
	public static Boolean showPro = true;
	/**
	 * Set from Main.isTrial in onCreate; a trial user never gets the demo screen.
	 */
	public static Boolean trial = false;
	/**
	 * Last search text; being static it survives activity recreation and prefills the search
	 * dialog.
	 */
	static String searchFor = "";
	/**
	 * Filter currently applied to the list; compared with the FilterUI selection so the list is
	 * rebuilt only when the two differ.
	 */
	public static EventListParameters listParameters = new EventListParameters();

	// privates
	private AdView adV;
	// The number picker opened for an SMS; any other number picker is for a call.
	private PhoneNumberPicker smsPicker;

	/**
	 * Filter fragment; it is swapped for a new instance on every configuration change.
	 */
	FilterUI filter;
	/**
	 * Null in layouts without a drawer; in that case FilterChanged applies filter edits at once
	 * instead of waiting for the drawer to close.
	 */
	SlidingDrawer slider;
	Button handle;

	/**
	 * List fragment; it is looked up only when onCreate does not finish.
	 */
	MainList fragmentMain;
	/**
	 * Contact chosen for a new person event, or -1 when no add flow is pending; onClick uses it to
	 * send AlertDialog clicks to the event-type handling.
	 */
	private Long newEventContactId = -1L;
	/**
	 * Account connection of the chosen contact; its rawContactId goes into the editor intent.
	 */
	private Person.AccountConnection newEventAccountType = null;

	/**
	 * Event waiting for delete confirmation, or -1 when none is pending.
	 */
	private Long deleteEventId = -1L;
	/**
	 * True for DeleteEvent and false for DeletePersonEvent; it decides which kind of delete the
	 * list fragment performs and which action the demo screen gets.
	 */
	private Boolean deleteEventExternal = false;

	/**
	 * Holds the edited event id only while refreshEvent runs, then goes back to -1.
	 */
	private Long ensureVisibleEventId = -1L;	

	// options menu
	private MenuItem menuRegister;
	/**
	 * Kept so onActivityResult can toggle it after storage settings change.
	 */
	private MenuItem menuAddEvent;
	private MenuItem menuAppearance;
	private MenuItem menuSearch;

	// progress dialog
	private ProgressDialog progressDialog;
	/**
	 * Loader whose messages go to progressHandler.
	 */
	private LoaderThread progressThread;

	// mode
	public int mode = EventItem.MODE_NORMAL;

	/**
	 * Private preferences file shared with Main.SettingsHolder.
	 */
	public SharedPreferences settings;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the window feature must be requested before setContentView, and the title
		// spinner stays on until progressHandler reports a finished load.
		super.onCreate(savedInstanceState);

		// Keys the activity does not handle are used as menu shortcuts, matching the setShortcut
		// calls in the options menu.
		this.setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);	
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS );
		this.setContentView(R.layout.main2);
		this.setSupportProgressBarIndeterminateVisibility(true);

		// Global settings are loaded before anything below reads them.
		Settings.getSettings().LoadFromRegistry(this.getApplicationContext());
		settings = getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", MODE_PRIVATE);
		Main.SettingsHolder.setInternalSettings(settings);

		slider = (SlidingDrawer)findViewById(R.id.slider);
		handle = (Button)findViewById(R.id.handle);

		// Drawer listeners are attached only when the layout has a drawer.
		if(slider != null){
			slider.setOnDrawerOpenListener(this);
			slider.setOnDrawerCloseListener(this);
		}

		// get fragment		
		filter = (FilterUI)getSupportFragmentManager().findFragmentById(R.id.fragment_filter);	
		// The filter fragment starts from the static parameters, so the filter shown matches the
		// list after recreation.
		filter.setSelection(listParameters);

		// Example: with "showPRO" false and registered true, showPro becomes true, but
		// shouldShowDemoDialog still returns false because of the registered check.
		showPro = settings.getBoolean("showPRO", true);
		registered = Main.isRegistered(settings);
		showPro = (showPro || registered);
		trial = Main.isTrial(this);	

		// Ads are created only for unregistered users.
		if(!registered){
			createAdMob();
		}

		// process parameters first
		if (!adaptParameters(getIntent().getExtras(), false))
			finish();
		else{

			// Title, first-run alarm and dialogs are handled only when the intent did not ask to
			// cancel.
			setTitle(Main.getTitle("")); 
			checkFirstRun();

			// When the demo screen opens, the what's-new dialog is held back until the demo
			// returns with PRO_ACTION_START.
			if (shouldShowDemoDialog()){
				showDemoScreen(Main.PRO_ACTION_START, 0);
			} else if(Main.SettingsHolder.isLastVersionSmaller(settings, this))
			{
				Main.showWhatsNewDialog(this);
				Main.SettingsHolder.setCurrentVersionAsLast(settings, this);
			}

			// get fragment		
			fragmentMain = (MainList)getSupportFragmentManager().findFragmentById(R.id.fragment_main);		
		}
	}	

	/**
	 * True only for users who are neither on trial nor registered while showPro is set; every PRO
	 * action checks it before running.
	 */
	private boolean shouldShowDemoDialog() {
		return (!trial && !registered && showPro);
	}

	/**
	 * The action code and its parameter, such as an event id, are passed to DemoReminder so its
	 * result can carry them back to onActivityResult for replay.
	 */
	private void showDemoScreen(int action, long param) {
		Intent demoIntent = new Intent(this, DemoReminder.class);
		demoIntent.putExtra("action", action);
		demoIntent.putExtra("param", param);
		startActivityForResult(demoIntent, Main.ACTIVITY_REQUEST_DEMO_SCREEN);
	}

	/**
	 * A fresh FilterUI replaces the old one so the filter is rebuilt for the new configuration;
	 * its selection is loaded again from listParameters in onDrawerOpened.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		filter = new FilterUI();				
		ft.replace(R.id.fragment_filter, filter); 
		ft.commit();

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds one of two menus depending on mode; idx keeps rising across all items, submenu
	 * included, so they keep the order in which they are added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)  {
		super.onCreateOptionsMenu(menu);

		int idx = 0;				

		MenuItem mi;
		// Normal mode gets the full menu; reminder mode gets only dismiss, snooze and idea.
		if(mode == EventItem.MODE_NORMAL){			

			menuAppearance = menu.add(Menu.NONE, Main.MENU_ITEM_VIEW_SETUP, idx++, StringManager.getText("menu_appearance"));
			menuAppearance.setShortcut('1', 'a');		
			menuAppearance.setIcon(R.drawable.ac_paint);
			menuAppearance.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			menuSearch = menu.add(Menu.NONE, Main.MENU_ITEM_SEARCH, idx++, StringManager.getText("menu_search"));
			menuSearch.setShortcut('1', 'a');
			menuSearch.setIcon(R.drawable.ac_search);
			menuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			mi = menu.add(Menu.NONE, Main.MENU_ITEM_ADD_PERSON_EVENT, idx++, StringManager.getText("menu_add_person_event"));
			mi.setShortcut('1', 'a');
			mi.setIcon(R.drawable.ac_addpersonevent);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			menuAddEvent = menu.add(Menu.NONE, Main.MENU_ITEM_ADD_EVENT, idx++, StringManager.getText("menu_add_event"));
			menuAddEvent.setShortcut('2', 'b');
			menuAddEvent.setIcon(R.drawable.ac_addevent);
			// Adding a standalone event is offered only when external storage is in use;
			// onActivityResult updates this after a storage reload.
			menuAddEvent.setVisible(Main.SettingsHolder.getUseExternalStorage(getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", MODE_PRIVATE)));
			menuAddEvent.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);			

			mi = menu.add(Menu.NONE, Main.MENU_ITEM_SETTINGS, idx++, StringManager.getText("menu_settings"));
			mi.setShortcut('3', 'c');		
			mi.setIcon(R.drawable.settings);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			
			mi = menu.add(Menu.NONE, Main.MENU_ITEM_SNOOZE_ITEMS, idx++, StringManager.getText("menu_snooze_items"));
			mi.setShortcut('4', 'd');		
			mi.setIcon(R.drawable.snooze);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			mi = menu.add(Menu.NONE, Main.MENU_ITEM_FACEBOOK, idx++, StringManager.getText("menu_im_ex"));
			mi.setShortcut('5', 'e');		
			mi.setIcon(R.drawable.im_ex);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			mi = menu.add(Menu.NONE, Main.MENU_ITEM_ABOUT, idx++, StringManager.getText("menu_about"));
			mi.setShortcut('6', 'f');		
			mi.setIcon(R.drawable.about);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			menuRegister = menu.add(Menu.NONE, Main.MENU_ITEM_REGISTER, idx++, StringManager.getText("menu_register"));
			menuRegister.setShortcut('7', 'g');
			menuRegister.setIcon(R.drawable.register);
			menuRegister.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			// Support items sit in a submenu and open UserVoice screens in onOptionsItemSelected.
			SubMenu support =  menu.addSubMenu(StringManager.getText("menu_support")).setIcon(R.drawable.idea);
			
			support.add(Menu.NONE, Main.MENU_ITEM_IDEA, idx++, StringManager.getText("menu_idea")).setShortcut('1', 'a').setIcon(R.drawable.idea).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			support.add(Menu.NONE, Main.MENU_ITEM_IDEA_FORUM, idx++, StringManager.getText("menu_idea_forum")).setShortcut('2', 'b').setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			support.add(Menu.NONE, Main.MENU_ITEM_CONTACT, idx++, StringManager.getText("menu_support_contact")).setShortcut('3', 'c').setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			// The register item is hidden once the user is registered.
			menuRegister.setVisible(!registered);
		} else {

			// Reminder-mode menu, built when adaptParameters set MODE_REMIND on creation.
			mi = menu.add(Menu.NONE, Main.MENU_ITEM_DISMISS, idx++, StringManager.getText("menu_dismiss"));
			mi.setShortcut('1', 'a');
			mi.setIcon(R.drawable.cancel);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);					

			mi = menu.add(Menu.NONE, Main.MENU_ITEM_SNOOZE, idx++, StringManager.getText("menu_snooze"));
			mi.setShortcut('2', 'b');
			mi.setIcon(R.drawable.snooze);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);					

			mi = menu.add(Menu.NONE, Main.MENU_ITEM_IDEA, idx++, StringManager.getText("menu_idea")).setShortcut('3', 'c').setIcon(R.drawable.idea);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);		

		}
		return true;
	}		

	/**
	 * Handles each menu item by id; ids not matched here go to the superclass, and its result is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret=true;
		
		switch (item.getItemId()) {
		
		case Main.MENU_ITEM_SETTINGS: {
			// Settings are refreshed into SettingsHolder before the settings screen opens; its
			// result is handled under ACTIVITY_REQUEST_SETTINGS.
			Main.SettingsHolder.Refresh(settings);
			startActivityForResult(new Intent(this, formSettings.class), Main.ACTIVITY_REQUEST_SETTINGS);
			break;
		}
		case Main.MENU_ITEM_DISMISS: {
			// In reminder mode this closes the screen and leaves the reminder as it is.
			finish();
			break;
		}
		case Main.MENU_ITEM_ABOUT: {
			startActivity(new Intent(this, formAbout.class));
			break;
		}
		case Main.MENU_ITEM_SNOOZE: {
			// The picker lists the snooze choices stored under "snoozes"; the choice comes back
			// through onClick, which sets the snooze alarm and finishes.
			SnoozePicker fp = new SnoozePicker(this, this, 0,settings.getString("snoozes",""));
			fp.show();					
			break;
		}
		case Main.MENU_ITEM_SNOOZE_ITEMS: {
			startActivity(new Intent(this, SnoozeEditor.class));
			break;					
		}
		case Main.MENU_ITEM_ADD_PERSON_EVENT: {	
			// PRO actions go through the demo screen when shouldShowDemoDialog holds; the demo
			// result replays them.
			if (shouldShowDemoDialog()){
				showDemoScreen(Main.PRO_ACTION_ADD_PERSON_EVENT, 0);
			} else {
				addPersonEvent();
			}
			break;
		}				
		case Main.MENU_ITEM_REGISTER: {	
			startActivityForResult(new Intent(this, formRegister.class), Main.ACTIVITY_REQUEST_REGISTER);				
			break;
		}	
		case Main.MENU_ITEM_ADD_EVENT: {
			if (shouldShowDemoDialog()){
				showDemoScreen(Main.PRO_ACTION_ADD_EVENT, 0);
			} else {
				addEvent();
			}
			break;
		}	
		case Main.MENU_ITEM_FACEBOOK: {
			// The sync screen's static flag is cleared before launch; a RESULT_OK result rebuilds
			// the list.
			FacebookSync.afterLoadingData=false;
			startActivityForResult(new Intent(this, FacebookSync.class), Main.ACTIVITY_REQUEST_FACEBOOK_SYNC);
			break;
		}
		case Main.MENU_ITEM_CONTACT: {
			UserVoice.launchContactUs(this);
			break;
		}
		case Main.MENU_ITEM_IDEA: {
			UserVoice.launchPostIdea(this);
			break;
		}
		case Main.MENU_ITEM_IDEA_FORUM: {
			UserVoice.launchForum(this);
			break;
		}
		case Main.MENU_ITEM_VIEW_SETUP: {
			Intent editIntent = new Intent(this, formItemSettings.class);
			startActivityForResult(editIntent, Main.ACTIVITY_REQUEST_ITEM_SETTINGS);
			break;
		}
		// Search prompt prefilled with the previous text and fully selected, so typing replaces
		// it.
		case Main.MENU_ITEM_SEARCH: {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(StringManager.getText("message_search_title"));
			alert.setMessage(StringManager.getText("message_search_text"));

			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			input.setText(searchFor);
			input.selectAll();
			
			alert.setView(input);

			alert.setPositiveButton(StringManager.getText("common_ok"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The text is kept in the static field before it is passed to the list
					// fragment.
					searchFor = input.getText().toString();
					fragmentMain.searchOnList(searchFor);
				}
			});

			alert.setNegativeButton(StringManager.getText("menu_cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {			    	
				}
			});

			alert.show();
			// Opens the keyboard shortly after the dialog is shown.
			showVirturalKeyboard();
			
			break;
		}		
		default:
			ret= super.onOptionsItemSelected(item);
		}
		return ret;
	}


	/**
	 * Schedules a single task 100 ms ahead on the Timer's own thread; it toggles the soft keyboard
	 * and then cancels the timer so the timer's thread ends.
	 */
	private void showVirturalKeyboard() {
		final Timer timer = new Timer();
	    timer.schedule(new TimerTask(){
				@Override
				public void run() {
					 InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);       
			         if (m != null) {
			        	 m.toggleSoftInput(0,InputMethodManager.SHOW_IMPLICIT);
			         }
			         timer.cancel();
				}           
          }, 100);           
		
	}

	/**
	 * Shows a spinner dialog and starts a LoaderThread over the shared reminder; the storage file
	 * name is passed only when the "storage" setting is true, otherwise an empty string.
	 * progressHandler closes the dialog when loading ends.
	 */
	public void CreateReminder() throws Exception {

		progressDialog=new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(StringManager.getText("msg_working"));
		progressDialog.setMessage(StringManager.getText("msg_loading_events"));

		progressThread = new LoaderThread(progressHandler, ReminderHolder.getReminder(), this.settings.getBoolean("storage", false)?this.settings.getString("storageFile",""):"");
		progressThread.start();

		progressDialog.show();
	}

	/**
	 * Used only when there is no drawer, where the filter is always visible; with a drawer,
	 * changes are picked up in onDrawerClosed instead.
	 */
	public void FilterChanged(){
		if (slider == null){
			EventListParameters par = this.filter.getSelection();
			// The list is rebuilt only when the selection really differs from the current
			// parameters.
			if (!this.listParameters.Equals(par)) {
				listParameters = par;
				applyFilter();
			}
		}
	}

	/**
	 * The list is rebuilt by creating its adapter again, with false as the argument.
	 */
	void applyFilter() {
		fragmentMain.setAdapter(false);
	}

	/**
	 * Receives loader progress under the "msg" key; only a value of 0, meaning loading has
	 * finished, closes the dialog, hides the title spinner and rebuilds the list.
	 */
	final Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("msg");
			if (total==0){
				if (progressDialog!=null){
					progressDialog.dismiss();
					progressDialog=null;
				}
				Main2.this.setSupportProgressBarIndeterminateVisibility(false);
				fragmentMain.setAdapter(false);
			}
		}
	};

	/**
	 * Same finish handling as progressHandler, but it leaves the title spinner alone.
	 */
	final Handler contactsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("msg");
			if (total==0){
				progressDialog.dismiss();
				progressDialog=null;
				fragmentMain.setAdapter(false);
			}
		}
	};

	/**
	 * Applies the filter edited in the drawer, then re-enables the list that onDrawerOpened
	 * disabled.
	 */
	@Override
	public void onDrawerClosed() {
		EventListParameters par = filter.getSelection();
		if (!par.Equals(this.listParameters)){
			listParameters = par;
			applyFilter();
		}

		fragmentMain.setListEnabled(true);
		
		if(handle != null){
			handle.setBackgroundResource(R.drawable.handle);
		}
	}

	/**
	 * Loads the active parameters into the filter before the user edits them, and blocks list
	 * input while the drawer covers it.
	 */
	@Override
	public void onDrawerOpened() {
		filter.setSelection(listParameters);
		fragmentMain.setListEnabled(false);
		
		if(handle != null){
			handle.setBackgroundResource(R.drawable.handle_rev);
		}
	}

	/**
	 * Reads intent extras and returns false only when "reason" is "cancel", which makes onCreate
	 * finish. "clearnotify" removes the app notification. The reminder reason switches to reminder
	 * mode and hides the drawer only when newIntent is false, that is on creation.
	 */
	private boolean adaptParameters(Bundle bundle, Boolean newIntent){
		Log.d(Const.APP_TAG, "Main2.adaptParameters");
		if ( bundle != null){
			if (bundle.containsKey("clearnotify")){
				Log.d(Const.APP_TAG, "Main2.adaptParameters cancel notification");
				NotificationManager notificator = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				notificator.cancel(Main.NOTIFICATION_CODE);
			}
			if (bundle.containsKey("reason")) {
				Log.d(Const.APP_TAG, "Main2.adaptParameters there is reason");
				String reason = bundle.getString("reason");
				if(reason.compareTo(Main.REASON_REMINDER) == 0){
					if(newIntent == false){
						mode = EventItem.MODE_REMIND;
						if (slider!=null)
							slider.setVisibility(View.GONE);
						if (handle!=null)
							handle.setVisibility(View.GONE);
						Log.d(Const.APP_TAG, "Main2.adaptParameters Oh, I am in reminder mode.");
					}
				}
				if(reason.compareTo("cancel") == 0){
					return false;
				}
				if(reason.compareTo(Main.REASON_RESTART) == 0){
					Toast.makeText(this, "Restart", Toast.LENGTH_SHORT).show();
				}				
			}
		}
		return true; 
	}

	/**
	 * Extras are handled with newIntent true, so the mode stays as it is, and the return value is
	 * ignored, so "cancel" does not close the screen here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		adaptParameters(intent.getExtras(), true);
		super.onNewIntent(intent);
	}

	/**
	 * Dispatches on the request code that started the child screen; the early returns skip the
	 * call to super at the end.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (settings==null)
			settings = getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", Activity.MODE_PRIVATE);
		// A screen may have switched the PRO features (settings, the demo screen's Disable).
		showPro = (settings.getBoolean("showPRO", true) || registered);
		Reminder r;
		switch(requestCode){
		case Main.ACTIVITY_REQUEST_REGISTER:
			// Registration is checked again after the register screen closes, and the register
			// menu item follows it.
			registered = Main.isRegistered(settings);
			menuRegister.setVisible(!registered);
			break;							
		case Main.ACTIVITY_REQUEST_SETTINGS:
			// Each should* check reads a settings change flag; the alarm is either set for the
			// next occurrence or cleared with a time of 0.
			ZodiacSign.setZodiacType(Images.res, Main.SettingsHolder.getZodiacTypeInt(settings));				
			
			if(Main.SettingsHolder.shouldSetReminder(settings)){
				// there is a change!!
				if(Main.SettingsHolder.getUseReminder(settings)){
					//set reminder
					Main.setAlarm(this, Main.getNextOccurence(settings, 0).getTimeInMillis(), Main.REASON_REMINDER, Main.REMINDER_CODE);

				}else{
					//cancel reminder
					Main.setAlarm(this, 0, Main.REASON_REMINDER, Main.REMINDER_CODE);
				}		
			}

			// After a storage reload, the add-event item is shown only if the database loaded.
			if(Main.SettingsHolder.shouldReloadStorage(settings)){
				ReminderHolder.getReminder().reloadDatabase(Main.SettingsHolder.getExternalStorageName(settings));
				fragmentMain.setAdapter(false);
				menuAddEvent.setVisible(ReminderHolder.getReminder().dbLoaded);
			}
			
			// Reloading the reminder breaks out of the case, so the widget reconfigure, list
			// refresh and register item update below are skipped for that result.
			if(Main.SettingsHolder.shouldReloadReminder(settings)){
				// refresh listing
				r = ReminderHolder.getReminder();
				r.refreshAccountsList();
				this.setSupportProgressBarIndeterminateVisibility(true);
				fragmentMain.refreshReminder(r);
				break;
			}
			if (Main.SettingsHolder.shouldReconfigureWidget(settings)){
				WidgetProvider.sendReconfigure(this, 0, true);				
			}
			if (Main.SettingsHolder.shouldRefreshList(settings) ){
				fragmentMain.refreshListWithAppearance();
			}
			menuRegister.setVisible(!registered);
			break;
		case Main.ACTIVITY_REQUEST_PERSON_EVENT_EDITOR:
		case Main.ACTIVITY_REQUEST_EVENT_EDITOR:
			// A result code of 1 means the editor saved. If setAdapter(true) returns true, the
			// method returns at once; otherwise only the edited event is refreshed, with the
			// second argument true when it came from the event editor.
			if(resultCode == 1){
				// refresh item
				if (!fragmentMain.setAdapter(true)){
					ensureVisibleEventId = data.getExtras().getLong("eventid");
					fragmentMain.refreshEvent(ensureVisibleEventId, (requestCode == Main.ACTIVITY_REQUEST_EVENT_EDITOR));
					ensureVisibleEventId = -1L; 
				} else {
					return;
				}
			}
			break;
		case Main.ACTIVITY_REQUEST_FACEBOOK_SYNC:			
			if (resultCode == Activity.RESULT_OK){
				fragmentMain.setAdapter(false);
			}
			break;			
		case Main.ACTIVITY_REQUEST_ITEM_SETTINGS:
			 fragmentMain.repaintItemsLayouts();
			 break;
		case Main.ACTIVITY_REQUEST_PICK_CONTACT:
			if(resultCode == Activity.RESULT_OK){
				Bundle b = data.getExtras();
				// Old pending ids are cleared first so a leftover delete id cannot also react to
				// the next AlertDialog click.
				resetAlertDialogFlags();
				
				newEventContactId = b.getLong("contactid");
				Person currPerson = ReminderHolder.getReminder().getPerson(newEventContactId);
				// A contact linked to several raw contacts must pick an account first; otherwise
				// its first connection is used directly.
				if (currPerson.RawId.size() > 1){
					newEventAccountType = null;
					showAccountChooser(currPerson);
				}else{
					newEventAccountType = currPerson.RawId.get(0);
					showEventTypeChooser(currPerson);
				}
			}			
			break;
		// Demo result: disabling PRO reloads storage; "reg" opens registration; "action" replays
		// what the user asked for, with "param" holding the event id.
		case Main.ACTIVITY_REQUEST_DEMO_SCREEN:
			if (data!=null)
				if (data.hasExtra(DemoReminder.PARAM_DISABLE_PRO)){
					ReminderHolder.getReminder().reloadDatabase(Main.SettingsHolder.getExternalStorageName(settings));
					fragmentMain.setAdapter(false);
					menuAddEvent.setVisible(ReminderHolder.getReminder().dbLoaded);		
					return;
				} else if (data.hasExtra("reg")){
					startActivityForResult(new Intent(this, formRegister.class), Main.ACTIVITY_REQUEST_REGISTER);
					return;
				} else if (data.hasExtra("action")){
					int action = data.getIntExtra("action", 0);
					switch ( action ) {
					case Main.PRO_ACTION_EDIT_DATE:
					case Main.PRO_ACTION_EDIT_PERSON_EVENT:
						editPersonEvent(data.getLongExtra("param", 0));
						break;
					case Main.PRO_ACTION_ADD_PERSON_EVENT:
						addPersonEvent();
						break;
					case Main.PRO_ACTION_ADD_EVENT:
						addEvent();
						break;
					case Main.PRO_ACTION_DELETE_PERSON_EVENT:
					case Main.PRO_ACTION_DELETE_EVENT:
						// The delete uses the id and kind stored when the confirmation dialog was
						// answered.
						deleteEvent();
						break;
					case Main.PRO_ACTION_EDIT_EVENT:
						editEvent(data.getLongExtra("param", 0));
						break;						
					// Shows the what's-new dialog that onCreate held back while the demo screen
					// was open.
					case Main.PRO_ACTION_START:						
						if(Main.SettingsHolder.isLastVersionSmaller(settings, this))
						{
							Main.showWhatsNewDialog(this);
							Main.SettingsHolder.setCurrentVersionAsLast(settings, this);
						}
						break;
					default:
						break;
					}
				}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds one Account, with name and type, for each raw-contact connection of the person; the
	 * choice returns through the AccountPicker branch of onClick.
	 */
	void showAccountChooser(Person currPerson) {
		ArrayList<Account> accList = new ArrayList<Account>(currPerson.RawId.size());
		
		for(int i=0; i < currPerson.RawId.size(); i++)
			accList.add(new Account(currPerson.RawId.get(i).accountName, currPerson.RawId.get(i).account));

		AccountPicker ap = new AccountPicker(this, this);
		ap.show(StringManager.getText("caption_select_account"), accList, false);
	}

	/**
	 * Schedules the reminder alarm on first run only if reminders are enabled, and only then
	 * clears "firstrun"; with reminders off, the check runs again on the next start.
	 */
	private void checkFirstRun(){
		// Check if maybe the user want reminding
		if(Main.SettingsHolder.getFirstRun(settings) && Main.SettingsHolder.getUseReminder(settings)){
			// Yes! Must do some actions, maybe set a reminder!
			Main.setAlarm(this, Main.getNextOccurence(settings, 0).getTimeInMillis(), Main.REASON_REMINDER, Main.REMINDER_CODE);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("firstrun", false);
			editor.commit();		
		}
	}

	/**
	 * Carries out a list item's button. Several phone numbers or addresses open a picker, whose
	 * choice is handled in onClick; a single one is used directly. Any exception thrown inside is
	 * shown as a short toast of its message.
	 */
	public void doItemAction(EventItem.ButtonAction ba) {
		try {
			switch (ba.Action) {
			case Call: {
				if (ba.Item.event.person.Phones.size() > 1) {
					PhoneNumberPicker fp = new PhoneNumberPicker(this, this, 0, ba.Item.event.person.Phones, null);
					fp.show();
				} else {
					Utils.MakeCall(this, ba.Item.event.person.Phones.get(0).Number);
				}
				break;
			}
			case Sms: {
				if (ba.Item.event.person.Phones.size() > 1) {
					PhoneNumberPicker fp = new PhoneNumberPicker(this, this, 0, ba.Item.event.person.Phones, null);
					// Remembering this picker lets onClick send an SMS for it; any other number
					// picker places a call.
					smsPicker = fp;
					fp.show();
				} else {
					Utils.SendSms(this, ba.Item.event.person.Phones.get(0).Number, "");
				}
				break;
			}
			case eMail: {
				if (ba.Item.event.person.EMails.size() > 1) {
					AddressPicker fp = new AddressPicker(this, this, 0, ba.Item.event.person.EMails, null);
					fp.show();
				} else {
					Utils.SendMail(this,ba.Item.event.person.EMails.get(0).eMail, "", "");
				}
				break;
			}				
			case ViewContact: {
				Utils.ViewContact(this, ba.Item.event.person.Id);					
				break;
			}
			case EditPersonEvent:	
			case EditDate:
				if (!this.shouldShowDemoDialog()){
					editPersonEvent(ba.Item.event.getFirstEventId());					
				} else {
					// The button action is passed as the demo action code so the demo result can
					// replay the edit for this event id.
					showDemoScreen(eButtonAction.toInt(ba.Action), ba.Item.event.getFirstEventId());
				}
				break;
			case DeleteEvent:			
			case DeletePersonEvent:{		
				// Records the kind of delete before the confirmation, because the answer arrives
				// later in onClick.
				this.deleteEventExternal = (ba.Action == eButtonAction.DeleteEvent);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(StringManager.getText("caption_delete_event"));
				builder.setMessage(StringManager.getText("message_delete_event"));
				builder.setPositiveButton(StringManager.getText("common_yes"), this);
				builder.setNegativeButton(StringManager.getText("common_no"), this);
				AlertDialog alert = builder.create();
				alert.setCancelable(true);
				// Other pending ids are cleared and only then is deleteEventId set, so onClick
				// treats the answer as a delete confirmation.
				resetAlertDialogFlags();
				deleteEventId = ba.Item.event.getFirstEventId();
				alert.show();
				break;
			}
			case EditEvent:			
				if (!this.shouldShowDemoDialog()){
					editEvent(ba.Item.event.getFirstEventId());
				} else {
					showDemoScreen(eButtonAction.toInt(ba.Action), ba.Item.event.getFirstEventId());
				}
				break;
			default:
				break;
			}
		} catch(Exception ex){
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();			
		}
	}

	/**
	 * -1 in both fields means no add or delete flow is waiting for a dialog answer.
	 */
	private void resetAlertDialogFlags() {
		deleteEventId = -1L;
		newEventContactId = -1L;		
	}

	/**
	 * Opens the event editor for an existing id; its result is handled under
	 * ACTIVITY_REQUEST_EVENT_EDITOR.
	 */
	private void editEvent(Long eventId) {
		Intent editIntent2 = new Intent(this, formEventEditor.class);
		editIntent2.putExtra("edit", eventId);
		startActivityForResult(editIntent2, Main.ACTIVITY_REQUEST_EVENT_EDITOR);		
	}

	/**
	 * Opens the person-event editor with the event id under "edit".
	 */
	private void editPersonEvent(Long rawId) {
		Intent editIntent = new Intent(this, GMailItemEditor.class);
		editIntent.putExtra("edit", rawId);
		startActivityForResult(editIntent, Main.ACTIVITY_REQUEST_PERSON_EVENT_EDITOR);		
	}

	/**
	 * Deletes the pending event through the list fragment, then clears the pending ids.
	 */
	private void deleteEvent() {		
		fragmentMain.deleteEvent(deleteEventId, deleteEventExternal);
		resetAlertDialogFlags();
	}

	/**
	 * Starts contact picking with account icons; the chosen contact comes back under
	 * ACTIVITY_REQUEST_PICK_CONTACT.
	 */
	private void addPersonEvent() {
		Intent in = new Intent(this, ContactPicker.class);
		in.putExtra("accicon", true);						
		startActivityForResult(in, Main.ACTIVITY_REQUEST_PICK_CONTACT);		
	}

	/**
	 * Opens the event editor in new-event mode; the value 0 is put under "new".
	 */
	private void addEvent() {
		Intent editIntent = new Intent(this, formEventEditor.class);
		editIntent.putExtra("new", 0);
		startActivityForResult(editIntent, Main.ACTIVITY_REQUEST_EVENT_EDITOR);
	}

	/**
	 * One handler for every dialog, chosen by dialog class. A snooze choice sets an alarm at the
	 * next occurrence shifted by the chosen seconds, under the snooze code, and closes the screen.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(SnoozePicker.class.isInstance(dialog)){
			SnoozeItem item = ((SnoozePicker)dialog).getSelected();
			Main.setAlarm(this, Main.getNextOccurence(settings, item.seconds).getTimeInMillis(), Main.REASON_REMINDER, Main.SNOOZE_CODE);
			finish();			
		}
		if(PhoneNumberPicker.class.isInstance(dialog)){
			Person.PhoneNumber item = ((PhoneNumberPicker)dialog).getSelected();
			if (dialog == smsPicker)
				Utils.SendSms(this, item.Number, "");
			else
				Utils.MakeCall(this, item.Number);
		} else if(AddressPicker.class.isInstance(dialog)){
			Utils.SendMail(this, ((AddressPicker)dialog).getSelected().eMail, "", "");
		} else if(AccountPicker.class.isInstance(dialog) && newEventContactId != -1){
			Person currPerson = ReminderHolder.getReminder().getPerson(newEventContactId);
			Account item = ((AccountPicker)dialog).getSelected();

			newEventAccountType = currPerson.getAccountByRawId(currPerson.getRawIdByAccount(item.name, item.type));

			showEventTypeChooser(currPerson);
		} else if(AlertDialog.class.isInstance(dialog)){
			if(newEventContactId != -1){
				Person currPerson = ReminderHolder.getReminder().getPerson(newEventContactId);							
				// When the person already has a birthday, the list leaves it out, so the index is
				// shifted: which 0 becomes 1 and maps to Anniversary.
				if (currPerson.BirthdayDate != null )
					which ++;
				EventType newType = EventType.GMail_Custom;
				switch (which) {
				case 0:
					newType = EventType.Birthday;
					break;
				case 1:
					newType = EventType.Anniversary;
					break;
				case 2:
					newType = EventType.GMail_Custom;
					break;
				case 3:
					newType = EventType.GMail_Other;
					break;					
				}

				Intent editIntent = new Intent(this, GMailItemEditor.class);
				editIntent.putExtra("new", newType);
				editIntent.putExtra("contactid", newEventContactId);
				editIntent.putExtra("rawid", newEventAccountType.rawContactId);
				startActivityForResult(editIntent, Main.ACTIVITY_REQUEST_PERSON_EVENT_EDITOR);
				// Pending ids are cleared once the editor has been started.
				resetAlertDialogFlags();
			}			
			if(deleteEventId != -1){
				// -1 is DialogInterface.BUTTON_POSITIVE, the Yes button; No, or any other answer,
				// drops the pending delete.
				if (which==-1){
					if (!this.shouldShowDemoDialog()){
						deleteEvent();
					} else {
						showDemoScreen(eButtonAction.toInt(deleteEventExternal ? eButtonAction.DeleteEvent : eButtonAction.DeletePersonEvent), 
								deleteEventId);
					}

				} else {										
					resetAlertDialogFlags();
				}				
			}						
		}
	}

	/**
	 * Offers the event types to add; Birthday is left out when the person already has one. The
	 * item order must match the switch in onClick.
	 */
	void showEventTypeChooser(Person p){		
		CharSequence[] items;
		if (p.BirthdayDate == null)
			items = new CharSequence[]{
					StringManager.getText("event_birthday"), 
					StringManager.getText("event_anniversary"),
					StringManager.getText("event_custom"), 
					StringManager.getText("event_other")};
		else
			items = new CharSequence[]{

				StringManager.getText("event_anniversary"),
				StringManager.getText("event_custom"), 
				StringManager.getText("event_other")};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringManager.getText("caption_select_event_type"));
		builder.setIcon(R.drawable.add_person_event);
		builder.setItems(items, this);
		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.show();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The ad view, present only for unregistered users, is destroyed along with the activity.
	 */
	@Override
	protected void onDestroy() {
		if (adV!=null){
			adV.destroy();			
		}

		super.onDestroy();
	}

	/**
	 * Creates the banner only once and adds it to the ad panel, then makes it visible and sends a
	 * new ad request on each call.
	 */
	private void createAdMob() {
		if (adV==null)
		{
			// Create the adView
			adV = new AdView(this, AdSize.BANNER, "");

			// Add the adView to it
			ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			adV.setLayoutParams(rlp);
			adV.setId(12456);

			LinearLayout layout = (LinearLayout)findViewById(R.id.adpanel);
			layout.addView(adV);
		}
		adV.setVisibility(View.VISIBLE);

		AdRequest aq = createAdMobAd();

		adV.loadAd(aq);
	}

	public void adLoadSucceeded(Ad ad){
	}

	public void adShown(Ad sender, boolean fullscreen) {
	}

	public void adClosed(Ad sender, boolean fullscreen) {
	}

	public void adClicked() {
	}

	public void noAdFound() {
	}

	/**
	 * Builds the ad request with fixed keywords; the list is copied into a set because setKeywords
	 * takes one.
	 */
	private AdRequest createAdMobAd() {

		AdRequest aq = new AdRequest();
		ArrayList<String> keywords = new ArrayList<String>();
		keywords.add("Android");
		keywords.add("Calendar");
		keywords.add("reminder");
		keywords.add("birthday");
		keywords.add("events");
		keywords.add("anniversary");
		HashSet<String> keywords2 = new HashSet<String>(keywords);
		aq.setKeywords(keywords2);

		return aq;
	}	
}
