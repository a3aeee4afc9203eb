/*
 * Loads the stored birthday-reminder settings from the "RD_BIRTHDAY_REMINDER_SETTINGS" preferences
 * into preference widgets that do not persist themselves, keeps edits in those widgets, and writes
 * them back in one batch when Back is pressed. onCreate looks up each preference, registers this
 * activity as change, click and dialog listener, then runs localize, setGUI and setVisibility in
 * that order, so texts, values and enabled states are all set before the screen shows.
 * onPreferenceChange updates summaries and which dependent preferences are enabled.
 * onPreferenceClick opens the database-folder picker, the image chooser or the account dialog.
 * onClick routes the buttons of every dialog by comparing the dialog with the stored dialog
 * fields, and the inner AccountAdapter holds the account rows whose chosen types are saved at once
 * as a semicolon list.
 */
package rd.birthday.reminder.lite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.visuals.ColorPreference;
import com.rd.visuals.FolderPicker;
import com.rd.visuals.FolderPreference;
import com.rd.visuals.TimePickerPreference;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import rd.birthday.Const;
import rd.birthday.Database;
import rd.birthday.IconDrawableEntry;
import rd.birthday.ImagePreference;
import rd.birthday.Person;
import rd.birthday.Settings;
import rd.common.StringManager;
import rd.common.Utils;

public class formSettings extends PreferenceActivity implements  Preference.OnPreferenceChangeListener,Preference.OnPreferenceClickListener,DialogInterface.OnClickListener
{
	 static final private int DIALOG_CHOOSE_LANGUAGE_FOLDER = 0;
	 /**
	  * Id given to the folder picker opened by storageCreate; onClick compares the picker's id
	  * with this value to start the database-creation steps.
	  */
	 static final private int DIALOG_CHOOSE_NEW_STORAGE_FOLDER = 2;
	 /**
	  * Request code for the image chooser; onActivityResult reacts only to this code.
	  */
	 private final static int REQUEST_ACTIVITY_SELECT_IMAGE = 20;
	 private NumberPickerPreference considerDays;
	 private TimePickerPreference reminderTime;
	 private CheckBoxPreference useReminder;
	 private CheckBoxPreference remindAlways;
	 private PreferenceCategory catAppearanceListView;
	 private PreferenceCategory catAppearanceListItem;
	 private PreferenceScreen catReminder;
	 private PreferenceScreen catLanguage;
	 private PreferenceScreen catStorage;
	 private PreferenceScreen catAccounts;
	 private PreferenceScreen catAppearance;
	 private CheckBoxPreference languageExternal;
	 private CheckBoxPreference showAccountIcon;
	 private CheckBoxPreference showPROFeatures;
	 private RingtonePreference reminderSound;
	 private ImagePreference customIcon;
	 private ImagePreference birthdayIcon;
	 private ImagePreference anniversaryIcon;
	 
	 private ListPreference zodiacType;
	 /**
	  * Built on the first showAccountDialog call and reused afterwards, so the account rows are
	  * read from the device once per activity instance.
	  */
	 ListView listAccounts;
	 private Preference listBkgImage;
	 /**
	  * Single text field shared by the database-name dialog; it is added to that dialog once, and
	  * its text is read when OK is pressed.
	  */
	 EditText input;
	 private ColorPreference listBkgColor;
	 private FolderPreference languagePath;
	 private ListPreference languageCurrent;
	 private FolderPreference storagePath;
	 private CheckBoxPreference storageExternal;
	 private CheckBoxPreference storageAccounts;
	 private Preference storageCreate;
	 private Preference selectAccounts;
	 private SharedPreferences settings; 
	 /**
	  * The dialogs below are created lazily and kept, so onClick can tell which dialog a button
	  * belongs to by comparing references.
	  */
	 AlertDialog alertDatabaseName;
	 AlertDialog alertDatabaseCreated;
	 AlertDialog alertFileExist;
	 AlertDialog alertAccounts;
	 /**
	  * Chosen folder for a new database, always ending in "/" once onClick has set it, so
	  * appending a file name gives a full path.
	  */
	 String createPath="";
	 /**
	  * Full path of the database being created; it is kept between the name, overwrite and "use
	  * it?" dialogs so each step works on the same file.
	  */
	 String newDatabasePath;
	 /**
	  * Ringtone URI string last shown in the summary; setSettings writes this field rather than a
	  * widget value.
	  */
	 private String ringtoneUri;
	 /**
	  * Selected zodiac display type: 0 astrological, 1 Chinese, 2 none, matching the entry values
	  * given to zodiacType.
	  */
	 int zodiacTypeValue = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		input = new EditText(this);
		// The preference tree must be inflated before any findPreference call below, or every
		// lookup returns null.
		addPreferencesFromResource(R.layout.form_settings);
		setTitle(Main.getTitle(StringManager.getText("settings_caption")));
		catReminder = (PreferenceScreen)findPreference("catReminder");
		reminderTime = (TimePickerPreference)findPreference("reminderTime");
		useReminder = (CheckBoxPreference)findPreference("useReminder");
		considerDays = (NumberPickerPreference)  findPreference("considerDays");
		remindAlways = (CheckBoxPreference)findPreference("remindAlways");
		reminderSound = (RingtonePreference)findPreference("reminderSound");
		catLanguage = (PreferenceScreen)findPreference("catLanguage");
		languagePath = (FolderPreference)findPreference("languagePath");
		languageExternal = (CheckBoxPreference)findPreference("languageExternal");
		languageCurrent = (ListPreference)findPreference("languageCurrent");	
		catStorage = (PreferenceScreen)findPreference("catStorage");
		storagePath = (FolderPreference)findPreference("storagePath");
		storageExternal = (CheckBoxPreference)findPreference("storageExternal");
		storageCreate = findPreference("storageCreate");
		catAccounts = (PreferenceScreen)findPreference("catAccounts");
		storageAccounts = 	(CheckBoxPreference) 	findPreference("storageAccounts");
		selectAccounts = (Preference) findPreference("selectAccounts");	
		catAppearance = (PreferenceScreen)findPreference("catAppearance");
		catAppearanceListView = (PreferenceCategory)findPreference("catAppearanceListView");
		listBkgImage = findPreference("listBkgImage");
		listBkgColor = (ColorPreference)findPreference("listBkgColor");
		catAppearanceListItem = (PreferenceCategory)findPreference("catAppearanceListItem");
		showAccountIcon = (CheckBoxPreference)findPreference("showAccountIcon");
		birthdayIcon = (ImagePreference)findPreference("birthdayIcon");
		anniversaryIcon = (ImagePreference)findPreference("anniversaryIcon");
		customIcon = (ImagePreference)findPreference("customIcon");
		zodiacType = (ListPreference)findPreference("zodiacType");
		showPROFeatures = (CheckBoxPreference)findPreference("showPROFeatures");
		
		//Disable persistance
		reminderTime.setPersistent(false);
		useReminder.setPersistent(false);
		considerDays.setPersistent(false);		
		remindAlways.setPersistent(false);
		reminderSound.setPersistent(false);
		catLanguage.setPersistent(false);
		languagePath.setPersistent(false);
		languageExternal.setPersistent(false);
		languageCurrent.setPersistent(false);
		catStorage.setPersistent(false);
		storagePath.setPersistent(false);
		storageExternal.setPersistent(false);
		storageCreate.setPersistent(false);
		storageAccounts.setPersistent(false);
		selectAccounts.setPersistent(false);
		catAppearance.setPersistent(false);
		listBkgColor.setPersistent(false);
		catAppearanceListItem.setPersistent(false);
		birthdayIcon.setPersistent(false);
		anniversaryIcon.setPersistent(false);		
		customIcon.setPersistent(false);
		zodiacType.setPersistent(false);
		showPROFeatures.setPersistent(false);
		//End persistance
		
		reminderTime.setOnPreferenceChangeListener(this);
		useReminder.setOnPreferenceChangeListener(this);
		considerDays.setOnPreferenceChangeListener(this);
		// Allows from 0 up to 364 days of advance notice.
		considerDays.setRange(0, 364);
		reminderSound.setRingtoneType(RingtoneManager.TYPE_ALL);
		reminderSound.setShowSilent(true);
		reminderSound.setShouldDisableView(true);
		reminderSound.setShowDefault(true);
		reminderSound.setOnPreferenceChangeListener(this);
		languageExternal.setOnPreferenceChangeListener(this);
		languagePath.setOnPreferenceChangeListener(this);
		languageCurrent.setOnPreferenceChangeListener(this);
		storageExternal.setOnPreferenceChangeListener(this);

		showPROFeatures.setOnPreferenceChangeListener(this);
		storageCreate.setOnPreferenceClickListener(this);
		storageAccounts.setOnPreferenceChangeListener(this);
		selectAccounts.setOnPreferenceClickListener(this);
		zodiacType.setOnPreferenceChangeListener(this);
	
		
		listBkgColor.setOnPreferenceChangeListener(this);
		
		listBkgImage.setOnPreferenceClickListener(this);
		
		// Screen size is used to fit the folder pickers: for an 800 x 480 px display, each picker
		// expects 720 px height (90%) and 460 px width (minus 20).
		Display display = getWindowManager().getDefaultDisplay(); 		
		int width = display.getWidth(); 
		int height = display.getHeight();
		
		Resources res = getResources();	
		
		FolderPicker.Config cfg = new FolderPicker.Config();
		cfg.textChooseFile = StringManager.getText("filepicker_choose_file");
		cfg.textChooseFolder = StringManager.getText("filepicker_choose_folder");
		cfg.textCancel = StringManager.getText("filepicker_cancel");
		cfg.textSelect = StringManager.getText("filepicker_select");
		cfg.folderUpClosed = res.getDrawable(R.drawable.ic_launcher_folder_up_closed);
		cfg.folderUpOpen = res.getDrawable(R.drawable.ic_launcher_folder_up_open);
		cfg.folderClosed = res.getDrawable(R.drawable.ic_launcher_folder_closed);
		cfg.folderOpen = res.getDrawable(R.drawable.ic_launcher_folder_open);
		cfg.file = res.getDrawable(R.drawable.file);
		// The language picker selects folders only, while the storage picker below sets
		// acceptFiles to true so an existing database file can be chosen.
		cfg.acceptFiles = false;				
	    cfg.expectedHeight = (int)(height*0.9);
	    cfg.expectedWidth = width-20;	    
	    languagePath.setFolderPickerConfig(cfg);
	    
	    FolderPicker.Config cfg2 = new FolderPicker.Config();
	    cfg2.textChooseFile = StringManager.getText("filepicker_choose_file");
	    cfg2.textChooseFolder = StringManager.getText("filepicker_choose_folder");
	    cfg2.textCancel = StringManager.getText("filepicker_cancel");
	    cfg2.textSelect = StringManager.getText("filepicker_select");
	    cfg2.folderUpClosed = res.getDrawable(R.drawable.ic_launcher_folder_up_closed);
	    cfg2.folderUpOpen = res.getDrawable(R.drawable.ic_launcher_folder_up_open);
	    cfg2.folderClosed = res.getDrawable(R.drawable.ic_launcher_folder_closed);
	    cfg2.folderOpen = res.getDrawable(R.drawable.ic_launcher_folder_open);
	    cfg2.file = res.getDrawable(R.drawable.file);
	    cfg2.acceptFiles = true;				
	    cfg2.expectedHeight = (int)(height*0.9);
	    cfg2.expectedWidth = width-20;
	    
	    storagePath.setFolderPickerConfig(cfg2);		
	    
	    // Entries and values are matched by index, so value "1" shows the Chinese label;
	    // getZodiacTypeText uses the same order.
	    CharSequence [] zodiactypes = new CharSequence[3];
	    CharSequence [] zodiacvalues = {"0","1","2"};
	    zodiactypes[0] =StringManager.getText("zodiac_type_astrological");
	    zodiactypes[1] =StringManager.getText("zodiac_type_chinese");
	    zodiactypes[2] =StringManager.getText("zodiac_type_none");
	    zodiacType.setEntries(zodiactypes);
	    zodiacType.setEntryValues(zodiacvalues);
	    
	    // Black is also the default that setGUI uses when no list background color is stored.
	    listBkgColor.ClearColor = Color.BLACK;
		// Must be read before setGUI and before the registration check, both of which use this
		// field.
		settings = getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0);
		
		//Disable the PRO switch for registered users.
		if (Main.isRegistered(settings)==true)
			showPROFeatures.setEnabled(false);
		
		//Setup visuals
		localize();		
		// setVisibility runs after setGUI because it reads the checked states that setGUI
		// restores.
		setGUI();
		setVisibility();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only the image chooser result is handled; other request codes fall through unchanged.
	    switch (requestCode)
	    {
	    	case REQUEST_ACTIVITY_SELECT_IMAGE:
	    	{
	    		if (resultCode == RESULT_OK)
	    		{
	    			 Cursor cursor = null;
	    			 try    
	    			 {
	    				 // Resolves the picked content URI to a file path through the MediaStore
	    				 // DATA column, then shows it as the summary, which setSettings later
	    				 // stores as the background image setting.
	    				 Uri selectedImage = data.getData();
	    		         String[] filePathColumn = {MediaStore.Images.Media.DATA};
	    		         cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
	    		         cursor.moveToFirst();

	    		         int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	    		         String filePath = cursor.getString(columnIndex);
	    		         cursor.close();
	    		         listBkgImage.setSummary(filePath);
	    			 }
	    			 catch (Exception ex)
	    			 {
	    				 // On any failure the error is logged and handed to Utils.handleError, and
	    				 // the cursor is closed if the query got that far; the summary stays as it
	    				 // was.
	    				 Log.e("BREMINDER","Unable to retrevie image",ex);
	    				 if (cursor != null) cursor.close();
	    				 Utils.handleError(this, ex);
	    			 }
	    		}
	    		break;
	    	}
	    }
	}
	
	/**
	 * Sets the display texts for all preferences from StringManager; the FolderPreference and
	 * ColorPreference texts are class-level, so they apply to every instance of those types.
	 */
	void localize()
	{
		FolderPreference.MenuTitle = StringManager.getText("filepicker_menu_title");
		FolderPreference.MenuSelectText = StringManager.getText("filepicker_select");
		FolderPreference.MenuClearText = StringManager.getText("filepicker_clear");
		
		ColorPreference.ClearText =  StringManager.getText("filepicker_clear");
		ColorPreference.CancelText =  StringManager.getText("menu_cancel");
		
		catReminder.setTitle(StringManager.getText("settings_category_reminder"));
		useReminder.setTitle(StringManager.getText("settings_userreminder_title"));
		useReminder.setSummary(StringManager.getText("settings_userreminder_summary"));
		reminderTime.setTitle(StringManager.getText("settings_remindertime_title"));
		reminderTime.setDialogTitle(StringManager.getText("settings_remindertime_title"));
		reminderTime.setSummary(StringManager.getText("settings_remindertime_summary"));
		considerDays.setTitle(StringManager.getText("settings_considerdays_title"));
		considerDays.setSummary(StringManager.getText("settings_considerdays_summary"));
		considerDays.setDialogTitle(StringManager.getText("settings_considerdays_dialogtitle"));
		remindAlways.setTitle(StringManager.getText("settings_remindalways_title"));
		remindAlways.setSummary(StringManager.getText("settings_remindalways_summary"));
		reminderSound.setTitle(StringManager.getText("settings_remindersound_summary"));
		
		catLanguage.setTitle(StringManager.getText("settings_category_language"));
		languageExternal.setTitle(StringManager.getText("settings_languageexternal_title"));
		languageExternal.setSummary(StringManager.getText("settings_languageexternal_summary"));
		languagePath.setTitle(StringManager.getText("settings_languagepath_title"));
		languageCurrent.setTitle(StringManager.getText("settings_languagecurrent_title"));
		languageCurrent.setDialogTitle(StringManager.getText("settings_select_language"));
		
		catStorage.setTitle(StringManager.getText("settings_category_storage"));
		storageExternal.setTitle(StringManager.getText("settings_storageexternal_title"));
		storageExternal.setSummary(StringManager.getText("settings_storageexternal_summary"));
		storagePath.setTitle(StringManager.getText("settings_storagepath_title"));
		storageCreate.setTitle(StringManager.getText("settings_create_database"));
		
		catAccounts.setTitle(StringManager.getText("settings_category_accounts"));
		storageAccounts.setTitle(StringManager.getText("settings_storageaccounts_title"));
		storageAccounts.setSummary(StringManager.getText("settings_storageaccounts_summary"));
		selectAccounts.setTitle(StringManager.getText("settings_select_accounts"));
		
		catAppearance.setTitle(StringManager.getText("settings_category_appearance"));
		catAppearanceListView.setTitle(StringManager.getText("settings_appearance_list_view"));
		listBkgImage.setTitle(StringManager.getText("settings_listbkgimage_title"));
		listBkgColor.setTitle(StringManager.getText("settings_listbkgcolor_title"));
		listBkgColor.setSummary("Lorem ipsum dolor sit amet.");
		
		catAppearanceListItem.setTitle(StringManager.getText("settings_appearance_list_item"));
		showAccountIcon.setTitle(StringManager.getText("settings_accounticon_title"));
		showAccountIcon.setSummary(StringManager.getText("settings_accounticon_summary"));
		birthdayIcon.setTitle(StringManager.getText("settings_birthdayicon_title"));
		birthdayIcon.setSummary(StringManager.getText("settings_birthdayicon_summary"));
		birthdayIcon.setDialogTitle(StringManager.getText("settings_birthdayicon_title"));
		anniversaryIcon.setTitle(StringManager.getText("settings_anniversaryicon_title"));
		anniversaryIcon.setSummary(StringManager.getText("settings_anniversaryicon_summary"));
		anniversaryIcon.setDialogTitle(StringManager.getText("settings_anniversaryicon_title"));
		customIcon.setTitle(StringManager.getText("settings_customicon_title"));
		customIcon.setSummary(StringManager.getText("settings_customicon_summary"));
		customIcon.setDialogTitle(StringManager.getText("settings_customicon_title"));
		zodiacType.setTitle(StringManager.getText("settings_zodiactype_title"));
		zodiacType.setDialogTitle(StringManager.getText("settings_zodiactype_title"));
		showPROFeatures.setTitle(StringManager.getText("settings_showpro_title"));
	}
	@Override
	public void onBackPressed() {
		setSettings();
		super.onBackPressed();
	}
	/**
	 * Android calls this before the preference stores its new value, so the boolean cases set the
	 * checked state themselves first; otherwise setVisibility would still see the old state.
	 * Returning true lets the change go through.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{			
		if (preference==useReminder)
		{
			useReminder.setChecked((Boolean)newValue);
			setVisibility();
		}
		if (preference==languageExternal)
		{
			languageExternal.setChecked((Boolean)newValue);
			setVisibility();
		}
		if (preference==languagePath)
		{			
			// The language folder has changed, so the list of language files is rebuilt from the
			// new folder.
			setLanguageList();
		}
		if (preference==languageCurrent)
		{
			languageCurrent.setSummary(newValue.toString());
		}
		if (preference==reminderSound)
		{			
			updateRingtonePreferenceSummary(newValue.toString());
		}
		if (preference==storageExternal)
		{
			storageExternal.setChecked((Boolean)newValue);
			setVisibility();
		}
		if (preference==showPROFeatures)
		{
			// Turning the PRO option off also turns external storage off, and commits that at once
			// instead of waiting for Back, then reloads the shared Settings object.
			if (((Boolean)newValue)==false)
			{
				SharedPreferences.Editor editor = settings.edit();	
				storageExternal.setChecked(false);
				editor.putBoolean("storage", false);
				editor.commit();
				Settings.getSettings().LoadFromRegistry(getApplicationContext());
			}
			showPROFeatures.setChecked((Boolean)newValue);
			setVisibility();
		}
		if (preference==zodiacType)
		{
			// The new value is one of the strings "0", "1" or "2" set as entry values, so parseInt
			// never sees other text from this list.
			zodiacTypeValue = Integer.parseInt(newValue.toString());
			zodiacType.setSummary(getZodiacTypeText(zodiacTypeValue));
		}
		if (preference==listBkgColor)
		{
			// Choosing a color clears the image summary, so the saved background image setting
			// becomes empty and the color is used.
			listBkgImage.setSummary("");
			Log.d(Const.APP_TAG,"Color changed");
		}
		return true;
	}
	@Override
	public boolean onPreferenceClick(Preference preference) 
	{
		if (preference==storageCreate)
		{
			Resources res = getResources();
			FolderPicker.Config cfg = new FolderPicker.Config();
			cfg.textChooseFile = StringManager.getText("filepicker_choose_file");
			cfg.textChooseFolder = StringManager.getText("filepicker_choose_folder");
			cfg.textCancel = StringManager.getText("filepicker_cancel");
			cfg.textSelect = StringManager.getText("filepicker_select");
			cfg.folderUpClosed = res.getDrawable(R.drawable.ic_launcher_folder_up_closed);
			cfg.folderUpOpen = res.getDrawable(R.drawable.ic_launcher_folder_up_open);
			cfg.folderClosed = res.getDrawable(R.drawable.ic_launcher_folder_closed);
			cfg.folderOpen = res.getDrawable(R.drawable.ic_launcher_folder_open);
			cfg.file = res.getDrawable(R.drawable.file);
			cfg.acceptFiles = false;			
			FolderPicker fp = new FolderPicker(this,this, 0, "", cfg);			
			fp.setId(DIALOG_CHOOSE_NEW_STORAGE_FOLDER);
			fp.show();
		}
		if (preference==listBkgImage)
		{
			// Opens a chooser for any image type; the result comes back to onActivityResult under
			// REQUEST_ACTIVITY_SELECT_IMAGE.
			Intent intent = new Intent();
		    intent.setType("image/*");
		    intent.setAction(Intent.ACTION_GET_CONTENT);
		    startActivityForResult(Intent.createChooser(intent,StringManager.getText("settings_listbkgimage_title")), REQUEST_ACTIVITY_SELECT_IMAGE);
		}
		if (preference==selectAccounts)
		{
			showAccountDialog();
		}
		return false;
	}
	/**
	 * Reads the zodiacTypeValue field rather than the argument, so both callers assign the field
	 * first; any value outside 0 to 2 yields an empty string.
	 */
	private String getZodiacTypeText(int type)
	{
		String text ="";
		switch (zodiacTypeValue)
		{
			case 0: 
			{
				text = StringManager.getText("zodiac_type_astrological");
				break;
			}
			case 1: 
			{
				text = StringManager.getText("zodiac_type_chinese");
				break;
			}
			case 2: 
			{
				text = StringManager.getText("zodiac_type_none");
				break;
			}
		}
		return text;
	}
	/**
	 * Copies stored values into the widgets, using the given defaults when a key is missing:
	 * reminder at "10:00", 3 days in advance, accounts "all", black list background, zodiac type
	 * 0.
	 */
	private void setGUI()
	{
		useReminder.setChecked(settings.getBoolean("useReminder", false));
		String time = settings.getString("reminderTime","10:00");
		reminderTime.setTime(time);
		reminderSound.setSummary(settings.getString("reminderSound",""));
		// Also sets the ringtoneUri field, so an unchanged sound is written back by setSettings.
		updateRingtonePreferenceSummary(settings.getString("reminderSound",""));
		considerDays.setValue(settings.getInt("considerDays", 3));
		remindAlways.setChecked(settings.getBoolean("remindAlways",true));
		languagePath.setSelectedPath(settings.getString("languagePath","/sdcard/BirthdayReminder/"));
		languageExternal.setChecked(settings.getBoolean("languageExternal",false));
		languageCurrent.setSummary(settings.getString("languageCurrent"," "));
		// Needs languagePath set first, because the file list is read from that preference's
		// summary.
		setLanguageList();		
		storagePath.setSelectedPath(settings.getString("storageFile",""));
		storageExternal.setChecked(settings.getBoolean("storage",false));
		storageAccounts.setChecked(settings.getBoolean("useAccounts",true));
		selectAccounts.setSummary(getAccountsString(settings.getString("accounts","all")));
		listBkgColor.setColor(settings.getInt(Settings.SETTINGS_BKG_COLOR_LISTVIEW,Color.BLACK));
		listBkgImage.setSummary(settings.getString(Settings.SETTINGS_BKG_IMAGE_LISTVIEW,""));
		showAccountIcon.setChecked(settings.getBoolean("showAccountIcon",true));		
		birthdayIcon.setIconKey(settings.getString("iconBirthday", IconDrawableEntry.BIRTHDAY));
		anniversaryIcon.setIconKey(settings.getString("iconAnniversary", IconDrawableEntry.ANNIVERSARY));
		customIcon.setIconKey(settings.getString("iconCustom", IconDrawableEntry.CUSTOM));
		zodiacTypeValue = settings.getInt(Settings.SETTINGS_APPEARANCE_ZODIAC_TYPE,0);
		zodiacType.setValue(Integer.toString(zodiacTypeValue));
		zodiacType.setSummary(getZodiacTypeText(zodiacTypeValue));
		showPROFeatures.setChecked(settings.getBoolean("showPRO",true));
	}
	/**
	 * Fills the language choice list with the ".lng" files found in the folder shown as
	 * languagePath's summary. A missing folder (list returns null) or an empty one gives a single
	 * "not found" entry whose value is a space.
	 */
	private void setLanguageList()
	{		
		File f = new File(languagePath.getSummary().toString());
		String [] list = f.list(new FilenameFilter() 
		{
			@Override
			public boolean accept(File dir, String filename) 
			{
				return filename.endsWith(".lng");
			}
		});
		CharSequence [] names;
        CharSequence [] values;
        
        if ((list==null)||(list.length<=0))
        {
        	 names = new CharSequence[1];
        	 names[0]= StringManager.getText("settings_not_found");
             values = new CharSequence[1];
             values[0]= " ";
        }
        else        
        {
			 names = new CharSequence[list.length];
	         values = new CharSequence[list.length];
	
	         for (int i=0;i<list.length;i++)
	         {
	        	// strip the ".lng" extension
	        	String name = list[i].substring(0,list[i].length()- 4);
	            names[i] = name;
	            values[i]= name;
	         }
        }
         languageCurrent.setEntries(names);
         languageCurrent.setEntryValues(values);
	}
	/**
	 * Writes every widget value under its settings key and commits, then reloads the shared
	 * Settings object so the rest of the app sees the new values. The account list is not written
	 * here, because the account dialog saves it directly.
	 */
	private void setSettings()
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("useReminder", useReminder.isChecked());
		editor.putString("reminderTime",reminderTime.getTime());
		editor.putInt("considerDays",considerDays.getValue());
		editor.putBoolean("remindAlways",remindAlways.isChecked());
		editor.putString("languagePath",languagePath.getSelectedPath());
		editor.putBoolean("languageExternal",languageExternal.isChecked());
		editor.putString("languageCurrent",languageCurrent.getSummary().toString());
		editor.putString("reminderSound",ringtoneUri);
		editor.putString("storageFile",storagePath.getSelectedPath());
		editor.putBoolean("storage",storageExternal.isChecked());
		editor.putBoolean("useAccounts",storageAccounts.isChecked());
		editor.putInt(Settings.SETTINGS_BKG_COLOR_LISTVIEW,listBkgColor.getColor());
		editor.putString(Settings.SETTINGS_BKG_IMAGE_LISTVIEW,(String) listBkgImage.getSummary());
		editor.putBoolean("showAccountIcon",showAccountIcon.isChecked());
		editor.putString("iconBirthday",birthdayIcon.getIconKey());
		editor.putString("iconAnniversary",anniversaryIcon.getIconKey());
		editor.putString("iconCustom",customIcon.getIconKey());
		editor.putInt(Settings.SETTINGS_APPEARANCE_ZODIAC_TYPE,zodiacTypeValue);
		editor.putBoolean("showPRO",showPROFeatures.isChecked());
		editor.commit();	
		Settings.getSettings().LoadFromRegistry(getApplicationContext());
	}
	/**
	 * Keeps the URI string for setSettings and shows the ringtone's title as summary. A blank
	 * string means no sound and gives an empty summary; a URI for which no ringtone is found
	 * leaves the summary null.
	 */
	private void updateRingtonePreferenceSummary(String ringtoneUrl)
	{
		ringtoneUri = ringtoneUrl;
		String title = null;
		if ((ringtoneUrl!=null)&&(ringtoneUrl.trim().equals("")))
		{
			reminderSound.setSummary("");
			reminderSound.setDefaultValue("");
		}
		else
		{
			Uri ringtoneUri = Uri.parse(ringtoneUrl);
			reminderSound.setDefaultValue(ringtoneUri);
			Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);		
			if (ringtone != null)		
				title = ringtone.getTitle(this);
			reminderSound.setSummary(title);
		}		
	}
	/**
	 * Enables dependent preferences from their switches: the reminder details follow useReminder,
	 * the language items follow languageExternal, the storage items follow storageExternal, and
	 * storageExternal itself follows showPROFeatures.
	 */
	private void setVisibility()
	{
		reminderTime.setEnabled(useReminder.isChecked());
		considerDays.setEnabled(useReminder.isChecked());
		remindAlways.setEnabled(useReminder.isChecked());
		reminderSound.setEnabled(useReminder.isChecked());
		languagePath.setEnabled(languageExternal.isChecked());
		languageCurrent.setEnabled(languageExternal.isChecked());
		storagePath.setEnabled(storageExternal.isChecked());
		storageCreate.setEnabled(storageExternal.isChecked());		
		storageExternal.setEnabled(showPROFeatures.isChecked());	
	}
	/**
	 * Handles the buttons of all dialogs in order of the database steps: folder picker, then name
	 * entry, then an overwrite question if the file exists, then creation and the question whether
	 * to use the new file; account dialog buttons are handled last.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{	
		if (FolderPicker.class.isInstance(dialog))
		{			
			FolderPicker fp = (FolderPicker)dialog;
			if (fp.getId().compareTo(DIALOG_CHOOSE_NEW_STORAGE_FOLDER)==0)
			{			
				// The chosen folder also becomes Utils.LastDir; a missing slash is added, e.g.
				// "/sdcard/data" becomes "/sdcard/data/".
				createPath = fp.getPath();
				Utils.LastDir = createPath;
				if (createPath.endsWith("/")==false)
					createPath=createPath+"/";
				// The name dialog is built once because the shared EditText can be placed in only
				// one dialog; later runs show the same dialog with the earlier text still in it.
				if (alertDatabaseName==null)
				{
					AlertDialog.Builder ab = new AlertDialog.Builder(this);
					ab.setTitle(StringManager.getText("settings_create_database"));
					ab.setMessage(StringManager.getText("settings_database_enter_name"));					
					ab.setView(input);
					
					ab.setPositiveButton(StringManager.getText("common_ok"), this);
					ab.setNegativeButton(StringManager.getText("menu_cancel"), null);
					alertDatabaseName = ab.create();
				}					
				 alertDatabaseName.show();
			}
		}
		else if (dialog==alertDatabaseCreated) 
		{
            if (which==DialogInterface.BUTTON_POSITIVE)
            {            	
	            // The new database becomes the selected storage file only in the widget; it is
	            // saved with the other settings on Back.
	            storagePath.setSelectedPath(newDatabasePath);
            }
        }
		else if (dialog==alertDatabaseName) 
		{
            if (which==DialogInterface.BUTTON_POSITIVE) 
            {	            	
            	try
            	{           		
            		String newName = input.getText().toString();
            		// The entered name is appended to the folder as it stands, e.g.
            		// "/sdcard/data/" plus "birthdays.db" gives "/sdcard/data/birthdays.db".
            		newDatabasePath = createPath+newName;            		
	            	File newd = new File(newDatabasePath);
	            	// An existing file is not replaced without asking; the overwrite question
	            	// returns here and creates the database only on the positive button.
	            	if (newd.exists())
	            	{	            		
	            		if (alertFileExist==null)            		
	            			alertFileExist = Utils.askYesNo(this,StringManager.getText("settings_create_database"),StringManager.getText("settings_file_exist"),this);
	            		alertFileExist.show();
	            	}
	            	else
	            	{	            		
	            		createDatabase(newDatabasePath);
	            	}
            	}
            	catch (Exception ex)
            	{
            		Utils.handleError(this, ex);
            	}
            }            
		}
		else if (dialog==alertFileExist)
		{
			if (which==DialogInterface.BUTTON_POSITIVE) 
			{
				createDatabase(newDatabasePath);
			}
		}
		else if (dialog==alertAccounts)
		{
			
			if (which==DialogInterface.BUTTON_POSITIVE) 
			{
						
				// Builds the saved list from the checked rows: types are joined with a trailing
				// ";", e.g. "com.google;com.example;". A checked "all" row stops the loop and the
				// list becomes "all".
				ArrayList<AccountItem> accounts = ((AccountAdapter)listAccounts.getAdapter()).accounts;
				
				String aclist="";
				for (int j=0;j<accounts.size();j++)
				{
					AccountItem ai = accounts.get(j);
					if (ai.checked==true)
					{
						if (ai.type == "all")
						{
							aclist  = "all";
							break;
						}
						else							
							aclist+=ai.type+";";
					}
				}						
				// With nothing checked the list falls back to "all", so a stored value is never
				// empty.
				if (Utils.isNullOrEmpty(aclist)==true)
					aclist = "all";
				
				SharedPreferences.Editor editor = settings.edit();				
				// The account choice is committed at once rather than in setSettings.
				editor.putString("accounts", aclist);
				editor.commit();
				selectAccounts.setSummary(getAccountsString(aclist));										
			}
			
		}
	}
	/**
	 * Turns a stored account list into display text. "all" gives the localized all-accounts text;
	 * otherwise each type is named and joined with commas. For "com.google;" split drops the
	 * trailing empty part, leaving one type, and the final comma is cut off.
	 */
	private String getAccountsString(String list)
	{
		String result = "";
		if (list.compareTo("all")==0)
			result = StringManager.getText("account_all");
		else
		{
			String []a = list.split(";");			
			for (int i=0;i<a.length;i++)
				result=result+Person.AccountType.GetAccountTypeName(Person.AccountType.recognizeAccount(a[i]))+",";
			result = result.subSequence(0, result.length()-1).toString();
		}
		return result;
	}
	/**
	 * Database.Create reports success as a boolean; only on success is the user asked whether to
	 * use the new file.
	 */
	private void createDatabase(String FileName)
	{
		if (Database.Create(this, FileName))
			askDatabaseCreated(StringManager.getText("settings_create_database"), StringManager.getText("settings_database_after_create",FileName));
	}
	private void askDatabaseCreated(String Title,String question)
	{
		// The dialog is created with the first question and reused afterwards, so later calls only
		// replace its message.
		if (alertDatabaseCreated==null)
		{
			alertDatabaseCreated = Utils.askYesNo(this, Title, question, this);
		}
		else
			alertDatabaseCreated.setMessage(question);
		alertDatabaseCreated.show();
	}
	 /**
	  * Finds the authenticator whose type matches the account and loads its icon from that
	  * authenticator's package; returns null when no type matches, and the row then falls back to
	  * a picture by account type.
	  */
	 private Drawable getIconForAccount(Account account,AccountManager manager)
	 {
		 AuthenticatorDescription[] descriptions = manager.getAuthenticatorTypes();
		 Drawable drawable = null;
		 
		 for (AuthenticatorDescription description : descriptions) 
		 {
			 if (description.type.equals(account.type)) 
			 {
	            PackageManager pm = getApplication().getPackageManager();
	            drawable = pm.getDrawable(description.packageName,description.iconId, null);
	            break;
			 }				
		 }
		 return drawable;
	 }	
	 private void showAccountDialog()
	 {
		
		// The first row is always the "all" entry; the device accounts follow, except those whose
		// type contains "dropbox".
		if (listAccounts==null)
		{
			AccountManager am = AccountManager.get(this); 
		    Account[] accs = am.getAccounts();
		    ArrayList<AccountItem> accounts = new ArrayList<formSettings.AccountItem>();
		    
		    AccountItem item = new AccountItem();
			item.name = StringManager.getText("account_all");
			item.type = "all";
			item.icon = null;
			accounts.add(item);			
		    
		    for (int i=0;i<accs.length;i++)
		    {		    		
		    	if (accs[i].type.contains("dropbox")==false)
		    	{		    		
		    		AccountItem item1 = new AccountItem();
		    		item1.name = accs[i].name;
		    		item1.type = accs[i].type;
		    		item1.icon = getIconForAccount(accs[i],am);
		    		accounts.add(item1);		    			    	
		    	}		    				    			    	
		    }		   
		    listAccounts = new ListView(this);	
		    AccountAdapter modeAdapter = new AccountAdapter(accounts);
		    listAccounts.setAdapter(modeAdapter);   
		}
		
		// Each time the dialog opens, the check marks are reset and rebuilt from the saved list,
		// so a cancelled edit does not remain.
		ArrayList<AccountItem> accounts = ((AccountAdapter)listAccounts.getAdapter()).accounts;
		
		for (int j=0;j<accounts.size();j++)
		{
			AccountItem ai = accounts.get(j);
			ai.checked = false;
		}
		String aclist = settings.getString("accounts", "all");
		if (aclist.compareTo("all")==0)
			accounts.get(0).checked=true;
		else
		{
			String []a = aclist.split(";");
			
			for (int i=0;i<a.length;i++)
				for (int j=0;j<accounts.size();j++)
				{
					AccountItem ai = accounts.get(j);
					// Matching is by type and ignores case, so every account of a saved type is
					// checked, and an "all" list checks only the first row.
					if (ai.type.compareToIgnoreCase(a[i])==0)
						ai.checked=true;
				}
		}
		
				 
		// The dialog is built once with the list as its view; both buttons come back to onClick,
		// where only the positive one saves.
		if (alertAccounts==null)
		{			
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setView(listAccounts);
			ab.setPositiveButton(getString(android.R.string.ok), this);
            ab.setNegativeButton(getString(android.R.string.cancel), this);
            alertAccounts = ab.create();
            alertAccounts.getWindow().getAttributes().width = ViewGroup.LayoutParams.FILL_PARENT;
		}		
		
		alertAccounts.show();
	   	
	 }
	/**
	 * One row of the account dialog; type doubles as the value saved in the account list.
	 */
	class AccountItem
	{
		/**
		 * Left null on creation and set for every item in showAccountDialog before the list is
		 * shown.
		 */
		public Boolean checked;
		public String name;
		public String type;
		public Drawable icon;		
	}
	/**
	 * Adapter over the account rows; its own check-change callback writes each box's state back
	 * into the row's AccountItem, which onClick reads when OK is pressed.
	 */
	class AccountAdapter extends BaseAdapter implements   CompoundButton.OnCheckedChangeListener
	{		
		ArrayList<AccountItem> accounts = new ArrayList<AccountItem>();
		public AccountAdapter(ArrayList<AccountItem> accounts)
		{
			super();
			this.accounts = accounts;
		}		
		@Override
		public int getCount() 
		{			
			return accounts.size();
		}							
		public void clear()
    	{
    		accounts.clear();    		    	
    	}
		@Override
		public Object getItem(int position) 
		{
			return accounts.get(position);
		}
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Builds a new row on each call without using convertView: a check box, a 40 dp icon,
			// and a large provider name above a small account name.
			Context context = getApplicationContext();
			LinearLayout v = new LinearLayout(context);		    	
	    	v.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));	    	
	    	v.setOrientation(LinearLayout.HORIZONTAL);
	    	v.setGravity(Gravity.CENTER_VERTICAL);
	    	
	    	CheckBox check = new CheckBox(context);    	
	    	check.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	check.setOnCheckedChangeListener(this);
	    	v.addView(check);   		    	
	    	
	    	LinearLayout image = new LinearLayout(context);
	    	image.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	image.setOrientation(LinearLayout.HORIZONTAL);
	    	ImageView icon = new ImageView(context);
	    	int dip40 = Utils.getPixels(context, 40);
	    	icon.setLayoutParams(new ViewGroup.LayoutParams(dip40, dip40));
	    	icon.setPadding(4, 0, 0, 0);
	    	image.addView(icon);
	    	v.addView(image);   		    
	    	
	    	LinearLayout texts = new LinearLayout(context);
	    	texts.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	texts.setOrientation(LinearLayout.VERTICAL);
	    	texts.setPadding(0, 0, 0, 4);	    	
	    	
	    	TextView provider = new TextView(context);    	
	    	provider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    	provider.setPadding(4, 0, 0, 0);
	    	provider.setTextAppearance(context, android.R.style.TextAppearance_Large);
	    	provider.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);	    		    	
	    	texts.addView(provider);
	    	
	    	TextView name = new TextView(context);    	
	    	name.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    	name.setPadding(4, 0, 0, 0);
	    	name.setTextAppearance(context, android.R.style.TextAppearance_Small);
	    	name.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);	       
	    	texts.addView(name);
	    	
	    	v.addView(texts);	    	
						
			AccountItem a = accounts.get(position);
			
			//icon				
			Person.AccountType t = Person.AccountType.recognizeAccount(a.type);
			
			if (a.icon == null)
			{						
	    		icon.setImageBitmap(Person.AccountType.GetAccountPicture(t));
			}
			else
				icon.setImageDrawable(a.icon);
			provider.setText(Person.AccountType.GetAccountTypeName(t));
			
			// Phone rows hide the account name line and show only the provider label.
			if (t==Person.AccountType.Phone)
    			name.setVisibility(View.GONE);					
    		else
    			name.setText(a.name);
			// The tag carries the row's item, so onCheckedChanged changes that item alone.
			check.setTag(a);
			// The listener was attached before this call, so setting the state fires
			// onCheckedChanged, which writes the same value back into the item already tagged.
			check.setChecked(a.checked);			
			
			return v;
		}		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			// A box without a tag is ignored; each row's tag is set in getView before its state
			// changes.
			AccountItem ai = (AccountItem)buttonView.getTag();
			if (ai!=null)			
				ai.checked=isChecked;
		}
	}
}
