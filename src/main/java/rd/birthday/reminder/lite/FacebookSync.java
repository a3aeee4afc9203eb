/*
 * Imports people and their dates into the reminder from one of three sources chosen in an options
 * panel: the Facebook friend list, a comma-separated file or an XML file. Start runs a loader on a
 * worker thread that fills the static items list with SyncPerson entries, each holding SyncItem
 * dates, and links an entry to an existing person when exactly one name matches. Workers report
 * through sendProgressMessage to progressHandler, which updates the progress dialog and, on "end",
 * shows the list. The user then adjusts per-person and per-date actions through context menus, and
 * Save runs doSaveWork on another thread to create contacts and events before the activity
 * finishes with a result. The static items list and afterLoadingData let a recreated activity show
 * the loaded list again.
 */
package rd.birthday.reminder.lite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract.Groups;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.rd.visuals.FolderPicker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import rd.birthday.AccountPicker;
import rd.birthday.Const;
import rd.birthday.Database;
import rd.birthday.Event;
import rd.birthday.EventType;
import rd.birthday.IconDrawableEntry;
import rd.birthday.Person;
import rd.birthday.ReminderHolder;
import rd.common.ImagesBase;
import rd.common.StringManager;
import rd.common.Utils;

public class FacebookSync extends SherlockActivity
		implements OnClickListener, DialogInterface.OnClickListener, OnItemSelectedListener {

	/**
	 * Tag set on the action buttons of list rows so the context menu knows what was tapped:
	 * posPerson is the adapter position, posDate the index into that person's dates, and isPerson
	 * tells a person line from a date line. onCreateContextMenu reads posDate only when isPerson
	 * is false.
	 */
	class SyncAction {
		public int posPerson;
		public int posDate;
		public boolean isPerson;

		/**
		 * Tag for a person line; posDate stays 0 and is not consulted because isPerson is true.
		 */
		public SyncAction(int pos) {
			this(pos, 0, true);
		}

		/**
		 * Tag for the date line at index subpos of the person at position pos.
		 */
		public SyncAction(int pos, int subpos) {
			this(pos, subpos, false);
		}

		public SyncAction(int pos, int subpos, boolean person) {
			posPerson = pos;
			posDate = subpos;
			isPerson = person;
		}
	}

	/**
	 * One imported person: the name from the source, the Facebook id (null for file imports), a
	 * downloaded picture, the matched local Person if any, the action doSaveWork carries out, the
	 * checkbox state and the dates. ACTION_SYNCHRONIZED marks an entry whose dates all equal what
	 * is already stored; loaders leave such entries out of the list.
	 */
	public class SyncPerson {
		public static final int ACTION_NOTHING = 0;
		public static final int ACTION_SYNCHRONIZED = -1;
		public static final int ACTION_UPDATE_PERSON = 5;
		public static final int ACTION_ADD_GPERSON = 6;
		public static final int ACTION_ADD_EVENT = 4;

		public String inName;
		public String fId;
		public Bitmap FPicture;
		public Person gPerson;
		/**
		 * Loaders assign action directly right after construction, from defaultAction, which
		 * bypasses the date recomputation that setAction performs.
		 */
		private int action = ACTION_ADD_GPERSON;
		public boolean checked = true;

		public int getAction() {
			return this.action;
		}

		/**
		 * Changing the person action re-derives the date actions, so a context-menu choice such as
		 * MENU_UPDATE at once changes what the date lines show and what doSaveWork does.
		 */
		public void setAction(int action) {
			this.action = action;
			updateDateCosAction();
		}

		/**
		 * Derives each date's dateAction from the person action. Dates already at
		 * DATEACTION_NOTHING are skipped, so a "nothing" chosen for one date, or produced by an
		 * earlier ACTION_NOTHING, stays when the person action later changes; for example,
		 * switching a person to nothing and back to update leaves a differing birthday at nothing
		 * rather than update.
		 */
		void updateDateCosAction() {
			for(SyncItem si : this.dates) {
				if(si.dateAction != SyncItem.DATEACTION_NOTHING) {
					switch(action) {
						// With no action, a birthday equal to the stored one becomes SYNCED, which
						// hides its line, and any other date becomes NOTHING.
						case ACTION_NOTHING:
							if(si.dateType == SyncItem.DATETYPE_BIRTHDAY && gPerson != null && gPerson.BirthdayDate != null)
								si.dateAction = isBirthdayMatch(si) ? SyncItem.DATEACTION_SYNCED : SyncItem.DATEACTION_NOTHING;
							else
								si.dateAction = SyncItem.DATEACTION_NOTHING;
							break;
						// For an update, a differing birthday becomes UPDATE, a birthday for a
						// person without one becomes ADD, and other date types become ADD; with no
						// linked person the date action is left as it was.
						case ACTION_UPDATE_PERSON:
							if(si.dateType == SyncItem.DATETYPE_BIRTHDAY && gPerson != null && gPerson.BirthdayDate != null)
								si.dateAction = isBirthdayMatch(si) ? SyncItem.DATEACTION_SYNCED : SyncItem.DATEACTION_UPDATE;
							if(si.dateType == SyncItem.DATETYPE_BIRTHDAY && gPerson != null && gPerson.BirthdayDate == null)
								si.dateAction = SyncItem.DATEACTION_ADD;
							if(si.dateType != SyncItem.DATETYPE_BIRTHDAY && gPerson != null)
								si.dateAction = SyncItem.DATEACTION_ADD;

							break;
						// Both add actions mark every date not set to nothing for adding.
						case ACTION_ADD_EVENT:
						case ACTION_ADD_GPERSON:
							si.dateAction = SyncItem.DATEACTION_ADD;
							break;
					}
				}
			}
		}

		/**
		 * Filled by the loaders in source order; the row layout creates one date line per entry
		 * and SyncAction.posDate indexes into this list.
		 */
		public ArrayList<SyncItem> dates = new ArrayList<SyncItem>();

		/**
		 * Case-insensitive comparison of the whole name, so "anna lee" matches "Anna Lee" but "Lee
		 * Anna" does not. Loaders count the matches and link only when there is exactly one.
		 */
		public boolean isMatch(Person p) {
			if(this.inName.toLowerCase().compareTo(p.Name.toLowerCase()) == 0)
				return true;

			return false;
		}

		/**
		 * Day and month must agree; the year is compared only when the imported date carried one.
		 * For example, an imported "05-17" without year matches a stored 17 May 1980, while
		 * "05/17/1981" does not. Returns false when there is no linked person or no stored
		 * birthday.
		 */
		public boolean isBirthdayMatch(SyncItem si) {
			boolean matches = false;
			if(this.gPerson != null && this.gPerson.BirthdayDate != null) {
				Date date = si.getConvertedDate();
				if(this.gPerson.BirthdayDate.getDate() == date.getDate() && this.gPerson.BirthdayDate.getMonth() == date.getMonth()) {
					if(si.NoYear) {
						matches = true;
					} else {
						if(this.gPerson.BirthdayDate.getYear() == date.getYear())
							matches = true;
					}
				}
			}
			return matches;
		}

		/**
		 * Links a local person, or clears the link with null, and derives the actions. Either way
		 * each date is parsed first, which fills fYear, fMonth, fDay and NoYear and reformats
		 * fDate for getDate and the list. With null, the current action is kept and the date
		 * actions follow updateDateCosAction.
		 */
		public void setPerson(Person p) {
			this.gPerson = p;

			if(this.gPerson == null) {
				for(SyncItem si : this.dates) {
					si.getConvertedDate();
				}
				updateDateCosAction();
				return;
			}

			// A linked person forces ACTION_UPDATE_PERSON, and each date action is then derived
			// directly rather than through updateDateCosAction, so earlier NOTHING choices are
			// overwritten here.
			action = ACTION_UPDATE_PERSON;
			if(this.dates.size() != 0) {
				boolean allsynced = true;

				for(SyncItem si : this.dates) {
					si.getConvertedDate();

					si.dateAction = SyncItem.DATEACTION_SYNCED;
					switch(si.dateType) {
						case SyncItem.DATETYPE_BIRTHDAY:
							if(p.BirthdayDate != null)
								si.dateAction = isBirthdayMatch(si) ? SyncItem.DATEACTION_SYNCED : SyncItem.DATEACTION_UPDATE;
							else
								si.dateAction = SyncItem.DATEACTION_ADD;
							break;
						case SyncItem.DATETYPE_ANNIVERSARY:
							si.dateAction = SyncItem.DATEACTION_ADD;
							break;
						case SyncItem.DATETYPE_CUSTOM:
							si.dateAction = SyncItem.DATEACTION_ADD;
							break;
					}

					// allsynced stays true only while every date so far is SYNCED; one date
					// needing add or update keeps the update action.
					if(allsynced && si.dateAction == SyncItem.DATEACTION_SYNCED)
						allsynced = true;
					else
						allsynced = false;
				}

				// When all dates already match, the entry becomes SYNCHRONIZED; loaders drop such
				// entries and onActivityResult removes them from the list. A person with no dates
				// keeps ACTION_UPDATE_PERSON.
				if(allsynced)
					action = ACTION_SYNCHRONIZED;
			}
		}

		/**
		 * Decides whether the date menu offers "add". Under an update, a birthday for a person who
		 * already has one breaks out with false, leaving update as the route; every other case
		 * falls through to default and offers add unless the date is already ADD. gPerson is read
		 * only under the update action, which setPerson and MENU_UPDATE give only to linked
		 * entries.
		 */
		public boolean canAddDate(SyncItem si) {
			boolean result = false;
			switch(this.action) {
			case ACTION_UPDATE_PERSON:
				if(si.dateType == SyncItem.DATETYPE_BIRTHDAY && gPerson.BirthdayDate != null)
					break;
			default:
				if(si.dateAction != SyncItem.DATEACTION_ADD)
					result = true;
			}
			return result;
		}

		/**
		 * Offers "update" only for a birthday of a linked person who has a stored birthday, under
		 * the update action, when the two dates differ and the line is not already set to update.
		 */
		public boolean canUpdateDate(SyncItem si) {
			return (si.dateType == SyncItem.DATETYPE_BIRTHDAY && this.gPerson != null && this.gPerson.BirthdayDate != null && this.action == ACTION_UPDATE_PERSON
							&& si.dateAction != SyncItem.DATEACTION_UPDATE && !isBirthdayMatch(si));
		}
	}

	/**
	 * One date of an imported person. fDate holds the raw text until getConvertedDate rewrites the
	 * undelimited forms; dateType picks the icon and the kind of event saved; inTitle, category,
	 * showZodiac and showCounter are filled only by the XML loader. dateAction starts as SYNCED
	 * and is derived later through setPerson.
	 */
	public class SyncItem {
		public static final int DATEACTION_SYNCED = 0;
		public static final int DATEACTION_NOTHING = 1;
		public static final int DATEACTION_ADD = 2;
		public static final int DATEACTION_UPDATE = 3;

		public static final int DATETYPE_BIRTHDAY = 0;
		public static final int DATETYPE_ANNIVERSARY = 1;
		public static final int DATETYPE_CUSTOM = 2;

		public String fDate;
		public int dateAction;
		public int dateType;
		public String inTitle;
		public boolean showZodiac = false;
		public boolean showCounter = false;
		public String category = "";

		public SyncItem() {
			dateAction = DATEACTION_SYNCED;
		}

		/**
		 * Parse cache written by getConvertedDate; getDate reads fYear, fMonth and fDay, so it
		 * yields zeros until a conversion has run. NoYear stays true unless a year was parsed.
		 */
		Date convertedDate = null;
		int fYear = 0;
		int fMonth = 0;
		int fDay = 0;
		public boolean NoYear = true;

		/**
		 * Parses fDate once and caches the Date. A string containing a non-digit is split on its
		 * first non-digit character into month, day and optional year, so "05/17/1980" gives 17
		 * May 1980. Eight digits are read as year, month, day: "19800517" gives the same date and
		 * fDate becomes "1980-05-17". Any other digit string takes its first four digits as month
		 * and day: "0517" becomes "05-17" with no year. Returns null for an empty fDate or a
		 * separated string with fewer than two fields; Integer.parseInt throws on non-numeric
		 * fields.
		 */
		public Date getConvertedDate() {
			if(convertedDate != null)
				return convertedDate;

			String sep = "";
			if(hasDate()) {
				for(int i = 0; i < fDate.length(); i++) {
					if(!Character.isDigit(fDate.charAt(i))) {
						sep = fDate.substring(i, i+1);
						break;
					}
				}
				// The year starts as the current year, so a date without year converts to its
				// occurrence in the current year.
				Date result = new Date();
				fYear = result.getYear()+1900;
				if(sep != "") { //facebook format
					String[] fields = this.fDate.split(sep);
					if(fields.length < 2)
						return null;

					this.fDay = Integer.parseInt(fields[1]);
					this.fMonth = Integer.parseInt(fields[0]);
					if(fields.length > 2) {
						this.fYear = Integer.parseInt(fields[2]);
						this.NoYear = false;
					}
				} else {
					if(this.fDate.length() == 8) { // ebo format
						this.fYear = Integer.parseInt(this.fDate.substring(0, 4));
						this.fMonth = Integer.parseInt(this.fDate.substring(4, 6));
						this.fDay = Integer.parseInt(this.fDate.substring(6, 8));
						this.NoYear = false;
						this.fDate = String.format("%s-%s-%s", this.fDate.substring(0, 4), this.fDate.substring(4, 6), this.fDate.substring(6, 8));
					} else {
						this.fMonth = Integer.parseInt(this.fDate.substring(0, 2));
						this.fDay = Integer.parseInt(this.fDate.substring(2, 4));
						this.NoYear = true;
						this.fDate = String.format("%s-%s", this.fDate.substring(0, 2), this.fDate.substring(2, 4));
					}
				}

				// The day is set to 1 before year and month so a long current month cannot roll
				// the date over: on 31 January, parsing "02-15" without this would make setMonth
				// produce 31 February, which becomes 3 March, and setDate(15) would then give 15
				// March. Date years count from 1900 and months from 0, hence the offsets.
				result.setDate(1);
				result.setYear(fYear - 1900);
				result.setMonth(fMonth - 1);
				result.setDate(fDay);

				convertedDate = result;
				return result;
			} else {
				return null;
			}
		}

		/**
		 * Text passed to Event.SetDate by addEvent and updateEvent: unpadded year-month-day, or a
		 * leading "-" in place of the year when none is known. For 17 May 1980 this gives
		 * "1980-5-17"; without a year, "--5-17".
		 */
		public String getDate() {
			String result = this.NoYear ? "-" : Integer.toString(fYear);
			result += "-" + Integer.toString(fMonth);
			result += "-" + Integer.toString(fDay);
			return result;
		}

		/**
		 * True for a non-null, non-empty fDate; getConvertedDate returns null otherwise.
		 */
		public boolean hasDate() {
			return (this.fDate != null && this.fDate.compareTo("") != 0) ? true : false;
		}
	}

	/**
	 * Account whose persons are used for name matching, under which contacts are created and whose
	 * contacts the picker lists; set in createView and replaced through AccountPicker.
	 */
	protected Account selectedAccount;
	/**
	 * Static so it outlives the activity: once a load has ended, onCreate skips the options and
	 * shows the list built from the static items again.
	 */
	public static boolean afterLoadingData = false;
	/**
	 * Static list shared by the loader threads, the list adapter, the context menu and doSaveWork;
	 * each loader replaces it with a fresh list before filling it.
	 */
	protected static ArrayList<SyncPerson> items;
	protected LinearLayout pnlOptions;
	protected LinearLayout pnlOptionsContent;
	ImageView imgOptionsExpander;
	Spinner cbxImportType;
	Spinner cbxDefaultAction;
	Button cbxGMailAccount;
	Spinner cbxGroup;
	Spinner cbxPictureSize;
	/**
	 * Total announced by the latest "count" or "savecount" message, shown as the denominator of
	 * the progress text.
	 */
	protected int friendsCount = 0;
	/**
	 * Person action read from the default-action spinner when Start is pressed and given to each
	 * loaded entry.
	 */
	int defaultAction = SyncPerson.ACTION_NOTHING;
	/**
	 * One of the IMPORT_ constants, set from the import-type spinner position on Start; it picks
	 * the loader and the progress text.
	 */
	int importType = 0;
	/**
	 * Edge length in pixels requested for Facebook pictures, taken from pictureSizes; -1 asks for
	 * the "large" type instead.
	 */
	int pictureSize = 128;
	protected Activity host;
	protected ProgressDialog progressDialog;
	ArrayAdapter<Object> adapterDefaultAction;
	ArrayAdapter<String> adapterGMailGroup;
	ArrayAdapter<String> adapterImportType;
	ArrayAdapter<String> adapterPictureSize;
	protected Button btnStart;
	protected Button btnSave;
	protected Facebook fb;
	protected AuthorizeListener fc_listener;
	protected ListView list;
	protected TextView info;
	protected LinearLayout emptyView;
	protected RelativeLayout dataView;
	LinearLayout picturerow;
	protected boolean canAddGContacts = false;
	protected boolean canAddEvents = false;

	/**
	 * Resource ids filled in onCreate and read by createView and the row layouts, so they must be
	 * set before createView runs.
	 */
	protected int layout_chkActive;
	protected int layout_lblAction;
	protected int layout_lblPersonName;
	protected int layout_picture;
	protected int layout_syncitem;
	protected int drawableBackground;
	protected int drawableExpand;
	protected int drawableShrink;
	protected int drawableMrUnknown;
	protected int drawableIconBirthday;
	protected int drawableIconAnniversary;
	protected int drawableIconCustom;
	protected int drawableSmallCombo;
	/**
	 * Icons handed to FolderPicker for the file import dialog.
	 */
	protected Drawable drawableFile;
	protected Drawable drawableFolderClosed;
	protected Drawable drawableFolderOpen;
	protected Drawable drawableFolderUpOpen;
	protected Drawable drawableFolderUpClosed;

	/**
	 * False when the picture spinner is at "none"; doFacebookWork then downloads no pictures.
	 */
	protected boolean downloadImages = true;

	/**
	 * Maps each contact group title to its id; the group spinner shows the titles and doSaveWork
	 * turns the selected one back into an id. With duplicate titles the table keeps the last id
	 * read.
	 */
	Hashtable<String, Integer> groups;

	public static final String FACEBOOK_APPLICATION_ID_RELEASE = "YOUR_FACEBOOK_APP_ID_RELEASE";
	public static final String FACEBOOK_APPLICATION_ID_DEBUG = "YOUR_FACEBOOK_APP_ID_DEBUG";
	/**
	 * Used both as the action of the result Intent and as its extra key when the save finishes.
	 */
	public static final String OUTPUT_ID = "f_sync_done";

	/**
	 * Created with the activity on the main thread, so messages that worker threads send through
	 * sendProgressMessage are handled on the main thread, where the dialog and views may be
	 * changed. Each message carries a single int under one key, and the key selects the branch.
	 */
	final Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// Load finished: the list is shown from the static items, and afterLoadingData lets a
			// recreated activity show it again.
			if(b.containsKey("end")) {
				progressDialog.dismiss();
				progressDialog = null;
				setAfterLoadState();
				setAdapter();
				afterLoadingData = true;
			} else {
				// "count" announces the total before progress starts; the XML loader sends 0
				// because its total is unknown, and its text shows only the running count.
				if(b.containsKey("count")) {
					friendsCount = b.getInt("count");
					switch(importType) {
						case IMPORT_Facebook:
							progressDialog.setMessage(StringManager.getText("fc_loading_progress", 0, friendsCount));
							break;
						case IMPORT_CSV_eboBirthday:
							progressDialog.setMessage(StringManager.getText("csv_loading_progress", 0, friendsCount));
							break;
						case IMPORT_Xml_WinMo:
							progressDialog.setMessage(StringManager.getText("xml_loading_progress", 0));
							break;
					}
				} else {
					if(b.containsKey("done")) {
						switch(importType) {
							case IMPORT_Facebook:
								progressDialog.setMessage(StringManager.getText("fc_loading_progress", b.getInt("done"), friendsCount));
								break;
							case IMPORT_CSV_eboBirthday:
								progressDialog.setMessage(StringManager.getText("csv_loading_progress", b.getInt("done"), friendsCount));
								break;
							case IMPORT_Xml_WinMo:
								progressDialog.setMessage(StringManager.getText("xml_loading_progress", b.getInt("done")));
								break;
						}
					} else if(b.containsKey("error2")) {
						progressDialog.dismiss();
						progressDialog = null;
						setPreLoadState();
					} else if(b.containsKey("saveend")) {
						progressDialog.dismiss();
						progressDialog = null;
						Intent result = new Intent(OUTPUT_ID);
						result.putExtra(OUTPUT_ID, "");
						setResult(RESULT_OK, result);
						finish();
					} else if(b.containsKey("savecount")) {
						friendsCount = b.getInt("savecount");
						progressDialog.setMessage(StringManager.getText("fc_saving_progress", 0, friendsCount));
					} else if(b.containsKey("savedone")) {
						progressDialog.setMessage(StringManager.getText("fc_saving_progress", b.getInt("savedone"), friendsCount));
					} else if(b.containsKey("error")) {
						progressDialog.dismiss();
						progressDialog = null;
						Utils.showMessage(host, StringManager.getText("fc_title"), StringManager.getText("fc_no_facebook"), null);
					}
				}
			}
		}
	};
	/**
	 * Partial wake lock created on the first startWork and reused; the loader thread holds it
	 * while it runs so the CPU keeps running during the import.
	 */
	PowerManager powerManager;
	PowerManager.WakeLock sleepLock;

	/**
	 * Resource ids and flags are assigned before createView because it reads drawableBackground,
	 * drawableShrink, canAddGContacts and canAddEvents.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.layout_chkActive = R.id.chkActive;
		this.layout_lblAction = R.id.lblAction;
		this.layout_lblPersonName = R.id.lblPersonName;
		this.layout_picture = R.id.picture;
		this.layout_syncitem = R.layout.syncitem;
		this.drawableBackground = R.drawable.item;
		this.drawableExpand = R.drawable.expand;
		this.drawableShrink = R.drawable.shrink;
		this.drawableMrUnknown = R.drawable.mr_unknown;
		this.drawableIconBirthday = IconDrawableEntry.getBirthdayDrawableId();
		this.drawableIconAnniversary = IconDrawableEntry.getAnniversaryDrawableId();
		this.drawableIconCustom = IconDrawableEntry.getCustomDrawableId();
		this.drawableSmallCombo = R.drawable.down_button;

		Resources res = getResources();
		this.drawableFile = res.getDrawable(R.drawable.file);
		this.drawableFolderClosed = res.getDrawable(R.drawable.ic_launcher_folder_closed);
		this.drawableFolderUpClosed = res.getDrawable(R.drawable.ic_launcher_folder_up_closed);
		this.drawableFolderUpOpen = res.getDrawable(R.drawable.ic_launcher_folder_up_open);
		this.drawableFolderOpen = res.getDrawable(R.drawable.ic_launcher_folder_open);

		this.canAddGContacts = true;
		// Standalone events are offered only when the stored getUseExternalStorage setting is on,
		// because canAddEvents gates both the spinner entry and the menu item.
		SharedPreferences settings = getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0);
		this.canAddEvents = Main.SettingsHolder.getUseExternalStorage(settings);

		host = this;

		setContentView(createView());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After a finished load, the start button is hidden and the list is rebuilt from the
		// static items without loading again.
		if(afterLoadingData) {
			btnStart.setVisibility(View.GONE);
			dataView.setVisibility(View.VISIBLE);
			setAdapter();
		}
	}

	/**
	 * Positions in the import-type spinner; createView adds its entries in this order and onClick
	 * reads the selected position as importType.
	 */
	static final int IMPORT_Facebook = 0;
	static final int IMPORT_CSV_eboBirthday = 1;
	static final int IMPORT_Xml_WinMo = 2;

	/**
	 * Context menu item ids. MENU_NOTHING and MENU_UPDATE appear in both the person and the date
	 * menu; onContextItemSelected tells them apart by whether contextSyncItem is set.
	 */
	static final int MENU_MATCH = 2;
	static final int MENU_CREATE_EVENT = 4;
	static final int MENU_SELECT_ALL = 5;
	static final int MENU_DESELECT_ALL = 6;
	static final int MENU_NOTHING = 7;
	static final int MENU_ADD = 8;
	static final int MENU_UPDATE = 9;
	static final int MENU_CREATE_GCONTACT = 10;

	/**
	 * Builds the whole screen in code: an options panel with a collapsible body, an info text, the
	 * start button, and a data view holding the list, an empty-state text and the save button,
	 * hidden until a load ends. It also fills the spinners, picks the default account and selects
	 * the default contact group.
	 */
	LinearLayout createView() {
		LinearLayout top = new LinearLayout(this);
		LinearLayout.LayoutParams lp_ff = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		top.setOrientation(LinearLayout.VERTICAL);
		top.setLayoutParams(lp_ff);

		LinearLayout.LayoutParams lp_fw = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

		HorizontalScrollView hsv = new HorizontalScrollView(this);
		hsv.setLayoutParams(lp_fw);

		this.info = new TextView(this);
		this.info.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		int dip10 = Utils.getPixels(this, 10);
		this.info.setPadding(dip10, dip10, dip10, dip10);
		this.info.setText(StringManager.getText("fc_info"));

		// The info text sits in a horizontal scroller so long lines can scroll sideways.
		hsv.addView(this.info);
		pnlOptions = new LinearLayout(this);
		pnlOptions.setLayoutParams(lp_fw);
		pnlOptions.setBackgroundResource(this.drawableBackground);
		int dip15 = Utils.getPixels(this, 15);
		pnlOptions.setPadding(dip15, dip15, dip15, dip15);
		pnlOptions.setOrientation(LinearLayout.VERTICAL);

		top.addView(pnlOptions);
		top.addView(hsv);
		btnStart = new Button(this);
		btnStart.setLayoutParams(lp_fw);
		btnStart.setText(StringManager.getText("fc_start"));
		btnStart.setPadding(2 * dip10, 0, 2 * dip10, 0);
		btnStart.setOnClickListener(this);
		top.addView(btnStart);

		TableLayout tableOptionsHeader = new TableLayout(this);
		tableOptionsHeader.setLayoutParams(lp_fw);
		TableRow rowOptionsHeader = new TableRow(this);
		TextView lblOptions = new TextView(this);
		lblOptions.setText(StringManager.getText("fc_options"));
		lblOptions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		rowOptionsHeader.addView(lblOptions);
		imgOptionsExpander = new ImageView(this);
		imgOptionsExpander.setImageResource(this.drawableShrink);
		imgOptionsExpander.setOnClickListener(this);
		rowOptionsHeader.addView(imgOptionsExpander);
		// Column 0 stretches, which pushes the expander icon to the right edge of the header.
		tableOptionsHeader.setColumnStretchable(0, true);
		tableOptionsHeader.addView(rowOptionsHeader);

		pnlOptions.addView(tableOptionsHeader);

		TableLayout tableOptionsContent = new TableLayout(this);
		tableOptionsContent.setLayoutParams(lp_fw);
		tableOptionsContent.setColumnStretchable(0, false);
		tableOptionsContent.setColumnStretchable(1, true);

		pnlOptionsContent = new LinearLayout(this);
		pnlOptionsContent.setLayoutParams(lp_fw);
		pnlOptionsContent.setPadding(0, dip10, 0, 0);
		pnlOptionsContent.setOrientation(LinearLayout.VERTICAL);

		pnlOptions.addView(pnlOptionsContent);

		LinearLayout.LayoutParams lp_ww = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout row;
		TextView label;

		row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(lp_fw);
		row.setGravity(Gravity.CENTER_VERTICAL);
		label = new TextView(this);
		label.setLayoutParams(lp_ww);
		label.setMaxWidth(Utils.getPixels(this, 120));
		label.setMinWidth(Utils.getPixels(this, 120));
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		label.setText(StringManager.getText("fc_import_type"));
		this.cbxImportType = new Spinner(this);
		this.cbxImportType.setLayoutParams(lp_fw);
		this.cbxImportType.setOnItemSelectedListener(this);
		row.addView(label);
		row.addView(this.cbxImportType);
		pnlOptionsContent.addView(row);

		row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(lp_fw);
		row.setGravity(Gravity.CENTER_VERTICAL);
		label = new TextView(this);
		label.setLayoutParams(lp_ww);
		label.setMaxWidth(Utils.getPixels(this, 120));
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		label.setText(StringManager.getText("fc_default_action"));
		this.cbxDefaultAction = new Spinner(this);
		this.cbxDefaultAction.setLayoutParams(lp_fw);
		row.addView(label);
		row.addView(this.cbxDefaultAction);
		pnlOptionsContent.addView(row);

		row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(lp_fw);
		row.setGravity(Gravity.CENTER_VERTICAL);
		label = new TextView(this);
		label.setLayoutParams(lp_ww);
		label.setMaxWidth(Utils.getPixels(this, 120));
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		label.setText(StringManager.getText("fc_gmail_account"));
		this.cbxGMailAccount = new Button(this);
		this.cbxGMailAccount.setTextAppearance(this, android.R.style.TextAppearance_Medium_Inverse);
		this.cbxGMailAccount.setLayoutParams(lp_fw);
		row.addView(label);
		row.addView(this.cbxGMailAccount);
		pnlOptionsContent.addView(row);

		row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(lp_fw);
		row.setGravity(Gravity.CENTER_VERTICAL);
		label = new TextView(this);
		label.setLayoutParams(lp_ww);
		label.setMaxWidth(Utils.getPixels(this, 120));
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		label.setText(StringManager.getText("fc_gmail_group"));
		this.cbxGroup = new Spinner(this);
		this.cbxGroup.setLayoutParams(lp_fw);
		row.addView(label);
		row.addView(this.cbxGroup);
		pnlOptionsContent.addView(row);

		picturerow = new LinearLayout(this);
		picturerow.setOrientation(LinearLayout.HORIZONTAL);
		picturerow.setLayoutParams(lp_fw);
		picturerow.setGravity(Gravity.CENTER_VERTICAL);
		label = new TextView(this);
		label.setLayoutParams(lp_ww);
		label.setMaxWidth(Utils.getPixels(this, 120));
		label.setMinWidth(Utils.getPixels(this, 120));
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		label.setText(StringManager.getText("fc_picture_size"));
		this.cbxPictureSize = new Spinner(this);
		this.cbxPictureSize.setLayoutParams(lp_fw);
		picturerow.addView(label);
		picturerow.addView(this.cbxPictureSize);
		pnlOptionsContent.addView(picturerow);
		pnlOptionsContent.setVisibility(View.VISIBLE);

		this.dataView = new RelativeLayout(this);
		this.dataView.setLayoutParams(lp_ff);
		top.addView(this.dataView);

		list = new ListView(this);
		// list and empty view sit above the save button (id 2000)
		RelativeLayout.LayoutParams vglp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		vglp2.addRule(RelativeLayout.ABOVE, 2000);
		this.list.setLayoutParams(vglp2);
		this.dataView.addView(this.list);
		registerForContextMenu(this.list);

		this.emptyView = new LinearLayout(this);
		this.emptyView.setLayoutParams(vglp2);

		TextView emptyInfo = new TextView(this);
		emptyInfo.setLayoutParams(lp_ff);
		emptyInfo.setPadding(10, 10, 10, 10);
		emptyInfo.setText(StringManager.getText("fc_no_data"));
		emptyInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		emptyInfo.setGravity(Gravity.CENTER);
		this.emptyView.addView(emptyInfo);

		this.dataView.addView(this.emptyView);

		btnSave = new Button(this);
		btnSave.setId(2000);
		RelativeLayout.LayoutParams vglp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		vglp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnSave.setLayoutParams(vglp);
		btnSave.setText(StringManager.getText("fc_store"));
		btnSave.setPadding(20, 0, 20, 0);
		btnSave.setOnClickListener(this);

		this.dataView.addView(btnSave);
		// Hidden until setAfterLoadState, or the restore in onCreate, shows it.
		this.dataView.setVisibility(View.GONE);

		this.emptyView.setVisibility(View.GONE);

		this.cbxGMailAccount.setOnClickListener(this);

		// With no configured phone account name, an Account named and typed "emulator" is used;
		// addPerson maps that type back to the Const values when inserting a contact.
		String accname = Const.PHONE_ACCOUNT_NAME;
		String acctype = Const.PHONE_ACCOUNT_TYPE;
		if(Utils.isNullOrEmpty(accname)) {
			this.selectedAccount = new Account("emulator", "emulator");
		} else {
			this.selectedAccount = new Account(accname, acctype);
		}
		if(this.selectedAccount != null) {
			this.cbxGMailAccount.setEnabled(true);
			this.cbxGroup.setEnabled(true);
			this.cbxGMailAccount.setText(Person.AccountType.GetAccountTypeName(Person.AccountType.Phone));
		}

		this.adapterDefaultAction = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item);
		this.adapterDefaultAction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.cbxDefaultAction.setAdapter(this.adapterDefaultAction);
		// Entries are ActionItem objects: the spinner shows toString, the title, and onClick reads
		// id as the default action. The order is nothing, add person, then add event when allowed.
		this.adapterDefaultAction.add(new ActionItem(StringManager.getText("fc_aitem_nothing"), SyncPerson.ACTION_NOTHING));
		if(canAddGContacts)
			this.adapterDefaultAction.add(new ActionItem(StringManager.getText("fc_aitem_add_gperson"), SyncPerson.ACTION_ADD_GPERSON));
		if(canAddEvents)
			this.adapterDefaultAction.add(new ActionItem(StringManager.getText("fc_aitem_add_event"), SyncPerson.ACTION_ADD_EVENT));

		// With canAddGContacts set in onCreate, position 1 is the add-person entry, so that
		// becomes the preselected default.
		if(this.adapterDefaultAction.getCount() > 0)
			this.cbxDefaultAction.setSelection(1);
		else
			this.cbxDefaultAction.setSelection(0);

		this.adapterGMailGroup = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		this.adapterGMailGroup.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.cbxGroup.setAdapter(this.adapterGMailGroup);

		// Loads the contact groups, skipping untitled ones. index counts only added titles, so def
		// is the adapter position of the last title containing "My Contacts", or 0 when none does.
		this.groups = new Hashtable<String, Integer>();
		Cursor tempCur = getContentResolver().query(Groups.CONTENT_URI, null, null, null, null);
		int index = 0;
		int def = 0;
		if(tempCur.getCount() != 0) {
			while(tempCur.moveToNext()) {
				String Name = tempCur.getString(tempCur.getColumnIndex( Groups.TITLE));
				if(Name != null && Name.compareTo("") != 0) {
					int id = tempCur.getInt(tempCur.getColumnIndex( Groups._ID));
					if(Name.contains("My Contacts"))
						def = index;
					index++;
					this.groups.put(Name, id);
					this.adapterGMailGroup.add(Name);
				}
			}
		}
		tempCur.close();
		if(this.adapterGMailGroup.getCount() > 0)
			this.cbxGroup.setSelection(def);

		// Added in the order of the IMPORT_ constants.
		this.adapterImportType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		this.adapterImportType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.cbxImportType.setAdapter(this.adapterImportType);
		this.adapterImportType.add(StringManager.getText("fc_import_type_f"));
		this.adapterImportType.add(StringManager.getText("fc_import_type_c"));
		this.adapterImportType.add(StringManager.getText("fc_import_type_w"));

		// Spinner positions line up with pictureSizes: position 0 is "none", the inner entries
		// show each size as "n x n", and the last is "unlimited", so position 2 reads 128 and the
		// last reads -1.
		this.adapterPictureSize = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		this.adapterPictureSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.cbxPictureSize.setAdapter(this.adapterPictureSize);
		this.adapterPictureSize.add(StringManager.getText("fc_picture_none"));
		for(int i = 1; i < this.pictureSizes.length-1; i++) {
			this.adapterPictureSize.add(String.format("%s x %s", this.pictureSizes[i], this.pictureSizes[i]));
		}
		this.adapterPictureSize.add(StringManager.getText("fc_picture_unlimited"));

		return top;
	}

	/**
	 * Indexed by the picture spinner position; the first entry goes with "none" and the last, -1,
	 * makes LoadImageFromWebOperations ask for the "large" type.
	 */
	int[] pictureSizes = new int[] {0, 64, 128, 256, 320, 400, 480, 640, 800, 960, 1024, 1280, -1};

	/**
	 * Handles the contact picker started by startMatching: the chosen person is linked to
	 * contextPersonItem, which takes that person's name, and the entry is removed from the list
	 * when all its dates now match. When fb exists, results are then passed to
	 * fb.authorizeCallback so the Facebook login started with authorize can complete.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_REQUEST_PICK_CONTACT) {
			if(resultCode == RESULT_OK) {
				Long ContactId = data.getExtras().getLong("contactid");
				Person p = getPerson(ContactId);
				if(p != null) {
					this.contextPersonItem.setPerson(p);
					this.contextPersonItem.inName = p.Name;
					if(this.contextPersonItem.action == SyncPerson.ACTION_SYNCHRONIZED)
						adapter.remove(this.contextPersonItem);
					adapter.notifyDataSetChanged();
				}
				// Cleared only after a successful pick; a cancelled pick leaves contextPersonItem
				// set until the next menu.
				this.contextPersonItem = null;
			}
		}


		if(this.fb != null)
			this.fb.authorizeCallback(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Logs out of Facebook on a separate thread so the destroy is not held up; failures are only
	 * logged.
	 */
	@Override
	protected void onDestroy() {
		if(this.fb != null) {
			Thread t = new Thread() {
				public void run() {
					try {
						fb.logout(host);
					} catch(Exception fbe) {
						Log.e("BRECEIVER", "Error while facebook logout", fbe);
					}
				}
			};
			t.start();
		}
		super.onDestroy();
	}

	/**
	 * Candidates for name matching: persons of the selected account, or all persons when none is
	 * selected.
	 */
	protected ArrayList<Person> getPersons() {
		return (this.selectedAccount != null) ? ReminderHolder.getReminder().getAllPersons(this.selectedAccount.name, this.selectedAccount.type) : ReminderHolder.getReminder().getAllPersons();
	}

	/**
	 * Sync ids of events saved earlier by addExternalEvent from a Facebook import; doFacebookWork
	 * skips unmatched friends whose id is in this list.
	 */
	protected ArrayList<String> getUnlinkedFacebookEvents() {
		ArrayList<String> result = new ArrayList<String>();
		for(Event e : ReminderHolder.getReminder().events) {
			if(e.SyncType == Event.SYNC_TYPE_FACEBOOK) {
				result.add(e.SyncId);
			}
		}
		return result;
	}

	/**
	 * The loading runs on a worker thread, and a toast needs the UI thread.
	 */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(FacebookSync.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Worker-thread body started by AuthorizeListener.onComplete. It reads the friend list, then
	 * requests each friend's profile for a birthday, links the friend by name, downloads a picture
	 * if wanted and reports progress. A JSON error ends the loop but keeps the entries gathered so
	 * far, and after any of the caught errors "end" is still sent so the dialog closes.
	 */
	private void doFacebookWork() {
		FacebookSync.items = new ArrayList<SyncPerson>();

		Settings.setPlatformCompatibilityEnabled(true);

		try {
			ArrayList<Person> persons = getPersons();
			ArrayList<String> existing = getUnlinkedFacebookEvents();

			String response = fb.request("me/friends");
			Bundle photo = new Bundle();
			photo.putString("type", "large");

			if (response != "") {
				try {
					JSONObject result = new JSONObject(response);
					JSONArray list = result.getJSONArray("data");

					// The total goes out before the loop so each "done" message reads as i of n.
					sendProgressMessage("count", list.length());
					for(int i = 0; i < list.length(); i++) {
						SyncPerson sp = new SyncPerson();
						sp.inName = list.getJSONObject(i).getString("name");
						sp.fId = list.getJSONObject(i).getString("id");
						// Direct assignment; the date actions are derived afterwards by setPerson.
						sp.action = defaultAction;
						SyncItem si = null;

						String personResponse = fb.request(sp.fId);
						JSONObject person = new JSONObject(personResponse);

						// A friend whose profile has no birthday gets no date line.
						if(!person.isNull("birthday")) {
							si = new SyncItem();

							si.fDate = person.getString("birthday");
							si.dateType = SyncItem.DATETYPE_BIRTHDAY;
							sp.dates.add(si);
						}

						// With "add event" as default, a friend without a birthday has nothing to
						// add, so the entry starts with no action.
						if(this.defaultAction == SyncPerson.ACTION_ADD_EVENT && si == null)
							sp.action = SyncPerson.ACTION_NOTHING;

						// piser holds the index of the last matching person and piserc the number
						// of matches; only a single match links. Two contacts both named "Anna
						// Lee" give piserc 2, and the friend stays unlinked for the user to match
						// by hand.
						int piser = -1;
						int piserc = 0;
						for(int j = 0; j < persons.size(); j++) {
							Person p = persons.get(j);
							if(sp.isMatch(p)) {
								piser = j;
								piserc++;
							}
						}
						if(piserc == 1)
							sp.setPerson(persons.get(piser));
						else
							sp.setPerson(null);

						// already imported as an event earlier: skip this friend
						if(piserc == 0 && this.canAddEvents && existing.contains(sp.fId)) {
							sp.action = SyncPerson.ACTION_SYNCHRONIZED;
							continue;
						}

						// A picture is fetched only when the friend is unlinked or the linked
						// person has none; download errors are swallowed so the friend is still
						// listed.
						if(downloadImages && (sp.gPerson == null || sp.gPerson.Picture == null)) {
							try {
									String pictureUrl = String.format("/%s/picture", sp.fId.toString());
									if(pictureUrl.compareTo("") != 0) {
										sp.FPicture = LoadImageFromWebOperations(pictureUrl);
									} else
										sp.FPicture = null;
							} catch (Exception e) {
							}
						}

						// Entries whose dates all match already are not listed.
						if(sp.action != SyncPerson.ACTION_SYNCHRONIZED)
							FacebookSync.items.add(sp);
						// Friends skipped by the continue above send no "done", so the shown count
						// can stay below the total.
						sendProgressMessage("done", i+1);
					}
				} catch(JSONException e) {
					showToast(e.getMessage());
				}
			}
		} catch (MalformedURLException e) {
			showToast(e.getMessage());
		} catch (IOException e) {
			showToast(e.getMessage());
		}

		sendProgressMessage("end", 0);
	}

	// CSV file: the first line is a header, then "name,birthday,anniversary" per line
	private void doEboWork() {
		FacebookSync.items = new ArrayList<SyncPerson>();
		InputStream instream = null;

		try {
			File f = new File(this.importFile);
			sendProgressMessage("count", (int)f.length());
			ArrayList<Person> persons = getPersons();

			instream = new FileInputStream(f);

			if (instream != null) {
				InputStreamReader inputreader = new InputStreamReader(instream );
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line;
				int readed = 0;

				while (( line = buffreader.readLine()) != null) {
					try {
						if(readed == 0) {
							readed += line.length();
							sendProgressMessage("done", readed);
							continue;
						}
						readed += line.length();

						String[] values = line.split(",");
						// Lines with an empty first field are skipped but still counted.
						if(!Utils.isNullOrEmpty(values[0])) {
							SyncPerson sp = new SyncPerson();
							sp.fId = null;
							sp.inName = values[0];
							sp.action = defaultAction;

							// The second field becomes a birthday and the third an anniversary;
							// empty or missing fields add no date.
							if(values.length > 1 && !Utils.isNullOrEmpty(values[1])) {
								SyncItem si1 = new SyncItem();
								si1.fDate = values[1];
								si1.dateType = SyncItem.DATETYPE_BIRTHDAY;
								sp.dates.add(si1);
							}
							if(values.length > 2 && !Utils.isNullOrEmpty(values[2])) {
								SyncItem si2 = new SyncItem();
								si2.fDate = values[2];
								si2.dateType = SyncItem.DATETYPE_ANNIVERSARY;
								sp.dates.add(si2);
							}

							int piser = -1;
							int piserc = 0;
							for(int j = 0; j < persons.size(); j++) {
								Person p = persons.get(j);
								if(sp.isMatch(p)) {
									piser = j;
									piserc++;
								}
							}
							// Same single-match rule as in doFacebookWork.
							if(piserc == 1)
								sp.setPerson(persons.get(piser));
							else
								sp.setPerson(null);

							if(sp.action != SyncPerson.ACTION_SYNCHRONIZED)
								FacebookSync.items.add(sp);
						}
						sendProgressMessage("done", readed);
					} catch(Exception e) {
						Log.e("BRECEIVER", "Error parsing line in ebo file.", e);
					}
				}
			}
			instream.close();
		} catch(Exception fbe) {
			Log.e("BRECEIVER", "Error loading ebo file.", fbe);
			try { if(instream != null) instream.close(); } catch(IOException e) { }
		}

		sendProgressMessage("end", 0);
	}

	/**
	 * Reads an XML file with a pull parser. After the first "ereminder" start tag, every
	 * "unlevent" start tag up to the end of the document becomes an entry with one custom date
	 * taken from its name, date, desc, cat, counter and zodiac attributes. Entries are not linked
	 * by name at load time. An absent counter or zodiac attribute makes compareTo run on null, and
	 * the exception ends parsing at that element while keeping earlier entries.
	 */
	private void doWXMLWork() {
		FacebookSync.items = new ArrayList<SyncPerson>();
		InputStream instream = null;

		try {
			File f = new File(this.importFile);
			instream = new BufferedInputStream(new FileInputStream(f));
			// mark lets reset rewind to the first byte when it does not start a byte order mark;
			// the limit covers the byte read before reset.
			instream.mark(3);

			// skip UTF-8 byte order mark
			if(instream.read() == 239)
				instream.skip(2);
			else
				instream.reset();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(instream, "UTF-8");

			int eventType;
			int readed = 0;
			// The total is unknown, so 0 is sent and the progress text shows only the running
			// count.
			sendProgressMessage("count", 0);

			eventType = xpp.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT) {
			  if(eventType == XmlPullParser.START_TAG) {
			  	// The inner loop runs to the end of the document, so only the first "ereminder"
			  	// element starts collection, and "unlevent" tags before it are ignored.
			  	if(xpp.getName().compareTo("ereminder") == 0) {
						eventType = xpp.next();
						while(eventType != XmlPullParser.END_DOCUMENT) {
							if(eventType == XmlPullParser.START_TAG) {
								if(xpp.getName().compareTo("unlevent") == 0) {
									SyncPerson sp = new SyncPerson();
									sp.fId = null;
									sp.inName = xpp.getAttributeValue("", "name");
									sp.action = defaultAction;

									SyncItem si1 = new SyncItem();
									si1.fDate = xpp.getAttributeValue("", "date");
									si1.inTitle = xpp.getAttributeValue("", "desc");
									si1.category = xpp.getAttributeValue("", "cat");
									si1.showCounter = (xpp.getAttributeValue("", "counter").compareTo("1") == 0) ? true : false;
									si1.showZodiac = (xpp.getAttributeValue("", "zodiac").compareTo("1") == 0) ? true : false;
									si1.dateType = SyncItem.DATETYPE_CUSTOM;
									sp.dates.add(si1);

									sp.setPerson(null);

									items.add(sp);
									readed += 1;
									sendProgressMessage("done", readed);
								}
							}
							eventType = xpp.next();
						}
					}
			  }
				eventType = xpp.next();
			}

			instream.close();
		} catch(Exception fbe) {
			Log.e("BRECEIVER", "Error loading winxml file.", fbe);
			try { if(instream != null) instream.close(); } catch(IOException e) { }
		}

		sendProgressMessage("end", 0);
	}

	/**
	 * Asks the Graph picture endpoint for the friend's picture with redirect set to false, so the
	 * response is JSON whose data.url names the image, then downloads and decodes that image. A
	 * pictureSize of 0 or more requests that width and height; -1 requests the "large" type. Any
	 * exception or running out of memory yields null, and the caller lists the friend without a
	 * picture.
	 */
	private Bitmap LoadImageFromWebOperations(String url) {
		try {
			Bundle photo = new Bundle();
			photo.putBoolean("redirect", false);
			if(this.pictureSize > -1) {
				photo.putInt("width", this.pictureSize);
				photo.putInt("height", this.pictureSize);
			} else {
				photo.putString("type", "large");
			}

			Request req = new Request(Session.getActiveSession(), url, photo, HttpMethod.GET);
			Response res = req.executeAndWait();

			JSONObject jo = res.getGraphObject().getInnerJSONObject();
			jo = jo.getJSONObject("data");
			String pictureUrl = jo.getString("url");

			InputStream is = (InputStream) new URL(pictureUrl).getContent();
			Bitmap d = BitmapFactory.decodeStream(is);
			is.close();
			return d;
		} catch (Exception e) {
			Log.e("", "LoadImageFromWebOperations error", e);
			return null;
		} catch(OutOfMemoryError oom) {
			Log.e("", "LoadImageFromWebOperations error", oom);
			return null;
		}
	}

	/**
	 * Stores a date as an event of a contact person through the content resolver. sp.gPerson must
	 * be set, as it is for linked entries and after addPerson. The event is tied to the person's
	 * raw contact for the given account; a birthday shows a counter and, once inserted, its first
	 * occurrence becomes the person's stored birthday. A failed insert is logged and the event is
	 * left out of the reminder's list.
	 */
	protected void addEvent(SyncPerson sp, int itemIndex, String accountName, String accountType) {
		SyncItem si = sp.dates.get(itemIndex);
		Event event = new Event();
		event.EventId.add(new Event.EventConnection(Long.valueOf(-1), new Person.AccountConnection(sp.gPerson.getRawIdByAccount(accountName, accountType), accountName, accountType)));
		event.person = sp.gPerson;
		event.person_id = sp.gPerson.Id;
		switch(si.dateType) {
			case SyncItem.DATETYPE_BIRTHDAY:
				event.setIconKey(IconDrawableEntry.BIRTHDAY);
				event.type = EventType.Birthday;
				event.showCounter = true;
				break;
			case SyncItem.DATETYPE_ANNIVERSARY:
				event.setIconKey(IconDrawableEntry.ANNIVERSARY);
				event.type = EventType.Anniversary;
				break;
			case SyncItem.DATETYPE_CUSTOM:
				event.setIconKey(IconDrawableEntry.CUSTOM);
				event.type = EventType.GMail_Custom;
				event.Description = si.inTitle;
				break;
		}
		event.ShowZodiac = true;
		// getDate needs the parse fields, which setPerson filled by converting every date during
		// loading.
		event.SetDate(si.getDate());
		try {
			event.insertEventData(getContentResolver());
			if(si.dateType == SyncItem.DATETYPE_BIRTHDAY) {
				event.person.BirthdayDate = event.FirstOccurence;
			}
			event.calculateStaticVaraiables();
			ReminderHolder.getReminder().events.add(event);
		} catch(Exception e) {
			Log.e("BRECEIVER", "Error while inserting birthday", e);
		}
	}

	/**
	 * Rewrites the date of the person's existing birthday event. DATEACTION_UPDATE is set only for
	 * birthdays of linked persons with a stored birthday, which this lookup relies on. The counter
	 * is shown only when the imported date has a year; errors are logged.
	 */
	protected void updateEvent(SyncPerson sp, int itemIndex) {
		Event event = ReminderHolder.getReminder().getPersonBirthday(sp.gPerson.Id);
		SyncItem si = sp.dates.get(itemIndex);
		event.showCounter = !si.NoYear;
		event.SetDate(si.getDate());
		try {
			event.storeEventData(getContentResolver());
			event.person.BirthdayDate = event.FirstOccurence;
			event.calculateStaticVaraiables();
		} catch(Exception e) {
			Log.e("BRECEIVER", "Error while updating birthday", e);
		}
	}

	/**
	 * Creates a new contact for an unlinked entry, stores its downloaded picture as the contact
	 * photo, and registers the person with the reminder. Setting sp.gPerson here is what lets the
	 * addEvent calls that doSaveWork makes next for this entry attach dates to the new contact.
	 */
	protected void addPerson(SyncPerson sp, String AccountName, String AccountType, int gmailGroupId) {

		// The person is registered under the account as this screen names it, which is how
		// addEvent looks its raw contact up.
		Person.AccountConnection ac = new Person.AccountConnection(0L, AccountName, AccountType);
		// The "emulator" account from createView is inserted under the Const phone account, while
		// ac keeps the names as given.
		if(AccountType.compareTo("emulator") == 0) {
			AccountName = Const.PHONE_ACCOUNT_NAME;
			AccountType = Const.PHONE_ACCOUNT_TYPE;
		}

		// The account name and group are passed only for ACTION_ADD_GPERSON; otherwise the name is
		// empty and the group id -1.
		long id = Utils.insertNewContact(this, sp.inName, "", (sp.getAction() == SyncPerson.ACTION_ADD_GPERSON) ? AccountName : "", AccountType, (sp.getAction() == SyncPerson.ACTION_ADD_GPERSON) ? gmailGroupId : -1);
		if(sp.FPicture != null) {
			try {
				Bitmap bitmap = sp.FPicture;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 does not change the bytes.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				Utils.setContactPhoto(this, out.toByteArray(), id);
			} catch(Exception ike) {
				ike.printStackTrace();
			}
		}

		// The new raw contact id goes into the connection the person is registered with.
		ac.rawContactId = id;

		sp.gPerson = ReminderHolder.getReminder().registerNewPerson(this, sp.inName, null, ac);
	}

	/**
	 * Stores a date as a standalone event in the app's database rather than in contacts, titled
	 * with the person's name and tied to Person.dbAccountConnection. When fromFacebook is true it
	 * records SYNC_TYPE_FACEBOOK and the friend id, which getUnlinkedFacebookEvents reads on the
	 * next Facebook import to skip this friend. The picture, if any, is stored as PNG bytes with
	 * the event.
	 */
	protected void addExternalEvent(SyncPerson sp, int itemIndex, boolean fromFacebook) {
		SyncItem si = sp.dates.get(itemIndex);
		Event event = new Event();
		switch(si.dateType) {
			case SyncItem.DATETYPE_BIRTHDAY:
				event.setIconKey(IconDrawableEntry.BIRTHDAY);
				event.Description = StringManager.getText("event_birthday");
				break;
			case SyncItem.DATETYPE_ANNIVERSARY:
				event.setIconKey(IconDrawableEntry.ANNIVERSARY);
				event.Description = StringManager.getText("event_anniversary");
				break;
			case SyncItem.DATETYPE_CUSTOM:
				event.setIconKey(IconDrawableEntry.CUSTOM);
				event.Description = si.inTitle;
				break;
		}
		event.EventId.add(new Event.EventConnection(Long.valueOf(-1), Person.dbAccountConnection));
		event.type = EventType.Event;
		event.showCounter = (si.NoYear) ? false : true;
		event.ShowZodiac = true;
		event.Title = sp.inName;
		if(fromFacebook) {
			event.SyncType = Event.SYNC_TYPE_FACEBOOK;
			if(sp.fId != null)
				event.SyncId = sp.fId.toString();
		}
		Date d = si.getConvertedDate();
		// SetDate receives the raw Date fields: years since 1900 and a zero-based month, so 17 May
		// 1980 arrives as (80, 4, 17).
		event.SetDate(d.getYear(), d.getMonth(), d.getDate());
		event.ImageId = -1;
		byte[] image = null;
		if(sp.FPicture != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			sp.FPicture.compress(Bitmap.CompressFormat.PNG, 100, baos);
			image = baos.toByteArray();
		}

		Database.insertEvent(event, image);
		event.calculateStaticVaraiables();

		ReminderHolder.getReminder().events.add(event);
	}


	/**
	 * Opens ContactPicker for the selected account; the chosen contact id comes back in
	 * onActivityResult under ACTIVITY_REQUEST_PICK_CONTACT and is applied to contextPersonItem.
	 */
	protected void startMatching() {
		Intent in = new Intent(this, ContactPicker.class);
		in.putExtra("accicon", true);
		if(this.selectedAccount != null) {
			in.putExtra("accname", this.selectedAccount.name);
			in.putExtra("acctype", this.selectedAccount.type);
		}
		startActivityForResult(in, ACTIVITY_REQUEST_PICK_CONTACT);
	}

	protected Person getPerson(Long ContactId) {
		return ReminderHolder.getReminder().getPerson(ContactId);
	}

	public static final int ACTIVITY_REQUEST_PICK_CONTACT = 44;

	/**
	 * Worker-thread body started by the save button. Entries that are unchecked or set to nothing
	 * are skipped. A new person is created first so its dates can attach to it; then each date
	 * runs by its action: ADD becomes a standalone event under ACTION_ADD_EVENT and a contact
	 * event otherwise, UPDATE rewrites the stored birthday, and SYNCED or NOTHING dates are left
	 * alone. A progress message follows each entry.
	 */
	private void doSaveWork() {

		// groupId stays -1 when the group spinner is disabled or has no selection; a selected
		// title comes from groups, so the lookup finds it.
		int groupId = -1;
		String g = null;
		if(this.cbxGroup.isEnabled())
			g = (String)this.cbxGroup.getSelectedItem();
		if(g != null) {
			groupId = this.groups.get(g);
		}

		sendProgressMessage("savecount", items.size());
		for (int i = 0; i < items.size(); i++) {
		  SyncPerson sp = items.get(i);
		  if(sp.checked && sp.action != SyncPerson.ACTION_NOTHING) {
			  if(sp.action == SyncPerson.ACTION_ADD_GPERSON)
				  addPerson(sp, (selectedAccount != null) ? selectedAccount.name : "", (selectedAccount != null) ? selectedAccount.type : "", groupId);
			  for(int j = 0; j < sp.dates.size(); j++) {
				  SyncItem si = sp.dates.get(j);
				  switch(si.dateAction) {
				  case SyncItem.DATEACTION_ADD:
					  switch (sp.action) {
					  case SyncPerson.ACTION_ADD_EVENT:
						  // Spinner position 0 is IMPORT_Facebook, so only Facebook imports tag
						  // the event for later skipping.
						  addExternalEvent(sp, j, cbxImportType.getSelectedItemPosition() == 0 ? true : false);
						  break;
					  case SyncPerson.ACTION_UPDATE_PERSON: // add to person
					  case SyncPerson.ACTION_ADD_GPERSON:
						  addEvent(sp, j, (selectedAccount != null) ? selectedAccount.name : "", (selectedAccount != null) ? selectedAccount.type : "");
						  break;
					  }
					  break;
				  case SyncItem.DATEACTION_UPDATE:
					  updateEvent(sp, j);
					  break;
				  }
		  	}
		  }
		  sendProgressMessage("savedone", i + 1);
		}
		// "saveend" is posted before the events are sorted; the sort then runs on this thread.
		sendProgressMessage("saveend", 0);
		ReminderHolder.getReminder().sortEvents();
	}

	/**
	 * Posts one int under one key to progressHandler; callable from worker threads, as the handler
	 * runs the update on the main thread.
	 */
	private void sendProgressMessage(String Name, int Value) {
    Message msg = progressHandler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putInt(Name, Value);
    msg.setData(bundle);
    progressHandler.sendMessage(msg);
	}

	/**
	 * Options panel back to editable with its body open and the list hidden; used before a load
	 * and after a failed login.
	 */
	protected void setPreLoadState() {
		this.pnlOptionsContent.setVisibility(View.VISIBLE);
		this.cbxImportType.setEnabled(true);
		this.cbxDefaultAction.setEnabled(true);
		this.cbxGMailAccount.setEnabled(true);
		this.cbxPictureSize.setEnabled(true);
		this.imgOptionsExpander.setImageResource(this.drawableShrink);
		this.dataView.setVisibility(View.GONE);

		this.info.setText(StringManager.getText("fc_info"));
	}

	/**
	 * Locks the options once entries are loaded, collapses the panel and shows the list. With no
	 * entries, the save button is disabled and the empty text replaces the info line.
	 */
	protected void setAfterLoadState() {
		this.pnlOptionsContent.setVisibility(View.GONE);
		this.imgOptionsExpander.setImageResource(this.drawableExpand);
		this.dataView.setVisibility(View.VISIBLE);
		this.cbxImportType.setEnabled(false);
		this.cbxDefaultAction.setEnabled(false);
		this.cbxPictureSize.setEnabled(false);
		this.cbxGMailAccount.setEnabled(false);
		this.info.setText(StringManager.getText("fc_info2"));
		if(items.size() == 0) {
			this.btnSave.setEnabled(false);
			this.emptyView.setVisibility(View.VISIBLE);
			this.info.setVisibility(View.GONE);
		} else {
			this.info.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets up the progress dialog and wake lock and starts the loader thread. For Facebook that
	 * thread only calls authorize and then releases the lock; the friend download runs on the
	 * thread AuthorizeListener.onComplete starts, which does not take the wake lock. The thread's
	 * progress messages are handled on the main thread only after this method returns, so the
	 * dialog is up before any of them arrive.
	 */
	protected void startWork() {
		setPreLoadState();

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(StringManager.getText("fc_connecting"));
		// The listener exists only for Facebook imports; the loader thread passes it to authorize.
		if(importType == IMPORT_Facebook)
			fc_listener = new AuthorizeListener(this);

		this.btnStart.setVisibility(View.GONE);
		progressDialog.setMessage(StringManager.getText("fc_loading"));

		// The wake lock is created once per activity and reused by later starts.
		if(powerManager == null)
			powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if(sleepLock == null)
			sleepLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BREMINDER_WAKELOCK_NO_SLEEP");

		// The title is set here, on the UI thread, which alone may change the shown dialog.
		progressDialog.setTitle(StringManager.getText(importType == IMPORT_Facebook ? "fc_title"
				: importType == IMPORT_CSV_eboBirthday ? "fc_import_csv" : "fc_import_xml"));
		Thread t = new Thread() {
			public void run() {
				sleepLock.acquire();
				switch(importType) {
					case IMPORT_Facebook:
						fb = new Facebook(FACEBOOK_APPLICATION_ID_RELEASE);
						try {
							fb.authorize(host, new String[]{"friends_birthday"}, fc_listener);
						} catch(Exception fbe) {
							sendProgressMessage("error", 0);
						}
						break;
					case IMPORT_CSV_eboBirthday:
						doEboWork();
						break;
					case IMPORT_Xml_WinMo:
						doWXMLWork();
						break;
				}
				sleepLock.release();
			}
		};
		t.start();

		progressDialog.show();
	}

	/**
	 * Spinner entry for the default action: shows Title and carries the SyncPerson action id.
	 */
	class ActionItem {
		public String Title;
		public int id;

		public ActionItem(String t, int i) {
			this.Title = t;
			this.id = i;
		}

		public String toString() {
			return this.Title;
		}
	}

	/**
	 * Path chosen in FolderPicker, read by doEboWork and doWXMLWork.
	 */
	String importFile;

	/**
	 * Start reads the options into fields before any loader runs, because the loaders read those
	 * fields from another thread. Facebook starts at once; the file imports first open
	 * FolderPicker, whose positive button leads to onClick(DialogInterface, int) and then
	 * startWork. Save shows a dialog and runs doSaveWork on a new thread. The expander toggles the
	 * options body, and the account button opens AccountPicker over the device accounts.
	 */
	@Override
	public void onClick(View v) {
		if(v == btnStart) { // start
			ActionItem ai = (ActionItem)this.cbxDefaultAction.getSelectedItem();
			this.defaultAction = ai.id;

			// Position 0 is "none"; any other position enables downloads with the size at the same
			// index of pictureSizes.
			this.downloadImages = (this.cbxPictureSize.getSelectedItemPosition() > 0) ? true : false;
			this.pictureSize = this.pictureSizes[this.cbxPictureSize.getSelectedItemPosition()];

			this.importType = this.cbxImportType.getSelectedItemPosition();
			switch(this.importType) {
				case IMPORT_Facebook:
					startWork();
					break;
				case IMPORT_CSV_eboBirthday:
				case IMPORT_Xml_WinMo: {
					FolderPicker.Config fpc = new FolderPicker.Config();
					fpc.acceptFiles = true;
					fpc.file = this.drawableFile;
					fpc.folderClosed = this.drawableFolderClosed;
					fpc.folderUpClosed = this.drawableFolderUpClosed;
					fpc.folderUpOpen = this.drawableFolderUpOpen;
					fpc.folderOpen = this.drawableFolderOpen;
					fpc.textChooseFile = StringManager.getText("filepicker_choose_file");
					fpc.textChooseFolder = StringManager.getText("filepicker_choose_folder");
					fpc.textCancel = StringManager.getText("filepicker_cancel");
					fpc.textSelect = StringManager.getText("filepicker_select");

					Display display = getWindowManager().getDefaultDisplay();
					int width = display.getWidth();
					int height = display.getHeight();
					// The picker is sized to 90% of the screen height and the screen width less 20
					// pixels.
					fpc.expectedHeight = (int)(0.9*height);
					fpc.expectedWidth = width-20;

					FolderPicker fp = new FolderPicker(this, this, 0, Utils.LastDir, fpc);
					fp.show();
				}
				break;
			}
		} else if(v == btnSave) { // save
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setTitle(StringManager.getText("import_dialog_title"));
			progressDialog.setMessage(StringManager.getText("fc_saving"));
			progressDialog.show();

			Thread t = new Thread() {
				public void run() {
					doSaveWork();
				}
			};
			t.start();
		} else if(v == imgOptionsExpander) {
			int vis = pnlOptionsContent.getVisibility();
			if(vis == View.GONE) {
				pnlOptionsContent.setVisibility(View.VISIBLE);
				imgOptionsExpander.setImageResource(this.drawableShrink);
			} else {
				pnlOptionsContent.setVisibility(View.GONE);
				imgOptionsExpander.setImageResource(this.drawableExpand);
			}
		} else if(v == cbxGMailAccount) {
			Account[] accounts = AccountManager.get(this).getAccounts();
			ArrayList<Account> ac = new ArrayList<Account>(accounts.length);
			for(int i = 0; i < accounts.length; i++)
				ac.add(accounts[i]);
			AccountPicker acp = new AccountPicker(this, this);
			acp.show(StringManager.getText("caption_select_account"), ac, true);
		}
	}

	/**
	 * Sorts the shared list in place by last name, then first name, and binds a new adapter;
	 * called when a load ends and when onCreate restores an earlier load.
	 */
	public void setAdapter() {
		Comparator<SyncPerson> comparator = new SyncPersonComparator();
    Collections.sort(items, comparator);

    this.adapter = new SyncItemAdapter(this, 0, items);
    list.setAdapter(this.adapter);
	}

	/**
	 * Orders linked entries by the person's SecondName then FirstName; an unlinked entry uses its
	 * whole imported name as the last name and an empty first name. So an unlinked "Anna Lee"
	 * sorts under A while a linked one with SecondName "Lee" sorts under L.
	 */
	public static class SyncPersonComparator implements Comparator<SyncPerson> {
		@Override
		public int compare(SyncPerson object1, SyncPerson object2) {
			String first1 = "";
			String first2 = "";
			String last1 = "";
			String last2 = "";

			if(object1.gPerson != null) {
				first1 = object1.gPerson.FirstName;
				last1 = object1.gPerson.SecondName;
			} else
				last1 = object1.inName;
			if(object2.gPerson != null) {
				first2 = object2.gPerson.FirstName;
				last2 = object2.gPerson.SecondName;
			} else
				last2 = object2.inName;

			int result = last1.compareTo(last2);
			if(result == 0) {
				result = first1.compareTo(first2);
			}
			return result;

		}
	}

	/**
	 * Entry and date the open context menu refers to, set in onCreateContextMenu; contextSyncItem
	 * is null for a person menu. onActivityResult uses contextPersonItem after a match.
	 */
	SyncItem contextSyncItem;
	SyncPerson contextPersonItem;

	/**
	 * Builds the menu from the SyncAction tag of the button last tapped, which
	 * TextViewClickListener records. The list is also registered for long presses, and those use
	 * the same last-tapped button, or add nothing if none was tapped.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		if (v == list) {

			if(adapter.onClickTextViewElement == null)
				return;

			if(!SyncAction.class.isInstance(adapter.onClickTextViewElement.getTag()))
				return;

			SyncAction sa = (SyncAction)adapter.onClickTextViewElement.getTag();
			this.contextPersonItem = adapter.getItem(sa.posPerson);
			this.contextSyncItem = null;
			// The person menu offers only changes away from the current action: matching and
			// creating a contact for unlinked entries, updating for linked ones, and a standalone
			// event when allowed and the entry has dates.
			if(sa.isPerson) {
				menu.setHeaderTitle(this.contextPersonItem.inName);
				if(this.contextPersonItem.gPerson == null)
					menu.add(0, MENU_MATCH, 0, StringManager.getText("fc_ctx_match"));
				if(this.contextPersonItem.action != SyncPerson.ACTION_NOTHING)
					menu.add(0, MENU_NOTHING, 1, StringManager.getText("fc_action_nothing"));
				if(this.contextPersonItem.gPerson == null && canAddGContacts && this.contextPersonItem.action != SyncPerson.ACTION_ADD_GPERSON)
					menu.add(0, MENU_CREATE_GCONTACT, 3, StringManager.getText("fc_action_add_person"));
				if(this.contextPersonItem.gPerson != null && this.contextPersonItem.action != SyncPerson.ACTION_UPDATE_PERSON)
					menu.add(0, MENU_UPDATE, 3, StringManager.getText("fc_action_update_person"));
				if(canAddEvents && this.contextPersonItem.action != SyncPerson.ACTION_ADD_EVENT && this.contextPersonItem.dates.size() > 0)
					menu.add(0, MENU_CREATE_EVENT, 4, StringManager.getText("fc_action_add_event"));
				menu.add(0, MENU_SELECT_ALL, 5, StringManager.getText("fc_ctx_select_all"));
				menu.add(0, MENU_DESELECT_ALL, 6, StringManager.getText("fc_ctx_deselect_all"));
			} else {
				// The date menu offers nothing, add or update according to the date's action,
				// canAddDate and canUpdateDate.
				this.contextSyncItem = this.contextPersonItem.dates.get(sa.posDate);
				menu.setHeaderTitle(String.format("%s (%s)", this.contextPersonItem.inName, this.contextSyncItem.fDate));
				if(this.contextSyncItem.dateAction != SyncItem.DATEACTION_NOTHING)
					menu.add(0, MENU_NOTHING, 1, StringManager.getText("fc_action_nothing"));
				if(this.contextPersonItem.canAddDate(this.contextSyncItem))
					menu.add(0, MENU_ADD, 2, StringManager.getText("date_action_add"));
				if(this.contextPersonItem.canUpdateDate(this.contextSyncItem))
					menu.add(0, MENU_UPDATE, 2, StringManager.getText("date_action_update"));
			}
		}
	}

	/**
	 * Applies the choice to the entry or date recorded by onCreateContextMenu. Person actions go
	 * through setAction so the date lines are re-derived; choosing nothing also unchecks the entry
	 * and the other actions check it. Date choices set dateAction directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(this.contextPersonItem != null && this.contextSyncItem == null) {
			if(item.getItemId() == MENU_NOTHING) {
				this.contextPersonItem.setAction(SyncPerson.ACTION_NOTHING);
				this.contextPersonItem.checked = false;
				this.contextPersonItem = null;
				this.adapter.notifyDataSetChanged();
			} else if(item.getItemId() == MENU_UPDATE) {
				this.contextPersonItem.setAction(SyncPerson.ACTION_UPDATE_PERSON);
				this.contextPersonItem.checked = true;
				this.contextPersonItem = null;
				this.adapter.notifyDataSetChanged();
			} else if(item.getItemId() == MENU_CREATE_GCONTACT) {
				this.contextPersonItem.setAction(SyncPerson.ACTION_ADD_GPERSON);
				this.contextPersonItem.checked = true;
				this.contextPersonItem = null;
				this.adapter.notifyDataSetChanged();
			} else if(item.getItemId() == MENU_CREATE_EVENT) {
				this.contextPersonItem.setAction(SyncPerson.ACTION_ADD_EVENT);
				this.contextPersonItem.checked = true;
				this.contextPersonItem = null;
				this.adapter.notifyDataSetChanged();
			} else if(item.getItemId() == MENU_SELECT_ALL) {
				for(SyncPerson sp : items) {
					if(sp.action != SyncPerson.ACTION_NOTHING)
						sp.checked = true;
				}
				this.adapter.notifyDataSetChanged();
			} else if(item.getItemId() == MENU_DESELECT_ALL) {
				for(SyncPerson sp : items) {
						sp.checked = false;
				}
				this.adapter.notifyDataSetChanged();
			} else if(item.getItemId() == MENU_MATCH) {
				startMatching();
			} else {
				return super.onContextItemSelected(item);
			}
			return true;
		} else if(this.contextPersonItem != null && this.contextSyncItem != null) {
			if(item.getItemId() == MENU_NOTHING) {
				this.contextSyncItem.dateAction = SyncItem.DATEACTION_NOTHING;
				this.contextPersonItem = null;
				this.contextSyncItem = null;
				this.adapter.notifyDataSetChanged();
			} else if(item.getItemId() == MENU_ADD) {
				this.contextSyncItem.dateAction = SyncItem.DATEACTION_ADD;
				this.contextPersonItem = null;
				this.contextSyncItem = null;
				this.adapter.notifyDataSetChanged();
			} else if(item.getItemId() == MENU_UPDATE) {
				this.contextSyncItem.dateAction = SyncItem.DATEACTION_UPDATE;
				this.contextPersonItem = null;
				this.contextSyncItem = null;
				this.adapter.notifyDataSetChanged();
			} else {
				return super.onContextItemSelected(item);
			}
			return true;
		} else
			return super.onContextItemSelected(item);
	}


	/**
	 * Adapter bound by setAdapter; onCreateContextMenu reads its last tapped button.
	 */
	protected SyncItemAdapter adapter;

	/**
	 * List adapter over the shared entries. It builds a fresh row in every getView without reusing
	 * convertView, with one date line per date, and writes checkbox changes back to the entry by
	 * the position stored in the checkbox tag.
	 */
	private class SyncItemAdapter extends ArrayAdapter<SyncPerson> implements OnCheckedChangeListener {
		ArrayList<SyncPerson> items;
		public View onClickTextViewElement;

		public SyncItemAdapter(Context context, int textViewResourceId, ArrayList<SyncPerson> its) {
			super(context, textViewResourceId, its);
			items = its;
		}

		/**
		 * Click handler for the small action buttons: records the button, then opens the context
		 * menu on it, which reaches onCreateContextMenu with that button's SyncAction tag.
		 */
		class TextViewClickListener implements OnClickListener {
			View element;
			public TextViewClickListener(View tv) {
				element = tv;
			}
			@Override
			public void onClick(View v) {
				onClickTextViewElement = element;
				FacebookSync.this.openContextMenu(element);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
      SyncPerson o = items.get(position);

		  ItemLayout il = new ItemLayout(FacebookSync.this.getApplicationContext(), o.dates.size());

		  // The listener is attached before setChecked, so the initial check writes the same value
		  // back to the entry.
		  il.check.setOnCheckedChangeListener(this);
      if(o.gPerson != null && o.gPerson.Picture != null)
      	il.picture.setImageBitmap(o.gPerson.Picture);
      else
      	if(o.FPicture != null)
      		il.picture.setImageBitmap(o.FPicture);
      	else
      		il.picture.setImageBitmap(ImagesBase.getBitmap(drawableMrUnknown));

      il.personName.setText(o.inName);

      il.check.setTag(Integer.valueOf(position));
      il.check.setChecked(o.checked);
      // The checkbox is disabled for entries without an action; the switch below sets the same
      // state per action.
      il.check.setEnabled((o.action != SyncPerson.ACTION_NOTHING) ? true : false);

      String astring = "";
      switch(o.action) {
      case SyncPerson.ACTION_ADD_GPERSON:
      	astring = StringManager.getText("fc_action_add_person");
      	il.check.setEnabled(true);
      	break;
      case SyncPerson.ACTION_UPDATE_PERSON:
      	astring = StringManager.getText("fc_action_update_person");
      	il.check.setEnabled(true);
      	break;
      case SyncPerson.ACTION_ADD_EVENT:
       	astring = StringManager.getText("fc_action_add_event");
       	il.check.setEnabled(true);
       	break;
      case SyncPerson.ACTION_NOTHING:
      	astring = StringManager.getText("fc_action_nothing");
      	il.check.setEnabled(false);
      	break;
      }
      il.personAction.setText(astring);

      il.actionButton.setHapticFeedbackEnabled(true);
      il.actionButton.setTag(new SyncAction(position));
      il.actionButton.setOnClickListener(new TextViewClickListener(il.actionButton));

      for(int i = 0; i < o.dates.size(); i++) {
      	ItemDateLayout idl = il.lines.get(i);
      	SyncItem si = o.dates.get(i);

      	// Dates that already match are hidden.
      	if(si.dateAction == SyncItem.DATEACTION_SYNCED)
      		idl.top.setVisibility(View.GONE);
      	else {
      		idl.top.setVisibility(View.VISIBLE);
        	String date = si.fDate;
        	// Year-less dates get a note after the date text.
        	if(si.NoYear)
        		date += " " + StringManager.getText("fc_no_year");
        	switch(si.dateType) {
        	case SyncItem.DATETYPE_BIRTHDAY:
        		idl.eventName.setText(StringManager.getText("event_birthday"));
        		idl.icon.setImageBitmap(ImagesBase.getBitmap(drawableIconBirthday));
        		break;
        	case SyncItem.DATETYPE_ANNIVERSARY:
        		idl.eventName.setText(StringManager.getText("event_anniversary"));
        		idl.icon.setImageBitmap(ImagesBase.getBitmap(drawableIconAnniversary));
        		break;
        	case SyncItem.DATETYPE_CUSTOM:
        		idl.eventName.setText(si.inTitle);
        		idl.icon.setImageBitmap(ImagesBase.getBitmap(drawableIconCustom));
        		break;
        	}
        	idl.eventDate.setText(date);

        	switch(si.dateAction) {
        	case SyncItem.DATEACTION_ADD:
        		astring = StringManager.getText("date_action_add");
        		break;
        	case SyncItem.DATEACTION_UPDATE:
        		astring = StringManager.getText("date_action_update");
        		break;
        	case SyncItem.DATEACTION_NOTHING:
        		astring = StringManager.getText("fc_action_nothing");
        		break;
        	}
        	idl.eventAction.setText(astring);

        	// Date lines of an entry without an action are disabled and get no tag or listener, so
        	// their menu cannot be opened until the person action changes.
        	if(o.action == SyncPerson.ACTION_NOTHING) {
        		idl.top.setEnabled(false);
        	} else {
       		idl.actionButton.setTag(new SyncAction(position, i));
        		idl.actionButton.setHapticFeedbackEnabled(true);
        		idl.actionButton.setClickable(true);
       		idl.actionButton.setOnClickListener(new TextViewClickListener(idl.actionButton));
        	}
      	}
      }

			return il.top;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag holds the row position set in getView.
			Integer pos = (Integer)buttonView.getTag();
			SyncPerson sp = items.get(pos);
			sp.checked = isChecked;
		}

		/**
		 * One date line: a fixed-width area holding the type icon on the left, then the date, the
		 * event name and the action button with its text.
		 */
		class ItemDateLayout {
			public LinearLayout top;
			public LinearLayout panelAction;
			public LinearLayout panelEvent;
      public TextView eventDate;
      public TextView eventName;
      public TextView eventAction;
      public ImageView actionButton;
      public ImageView icon;
      public LinearLayout picture;

      public ItemDateLayout(Context ctx) {
      	LinearLayout.LayoutParams lp = null;

      	this.eventDate = new TextView(ctx);
      	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      	this.eventDate.setLayoutParams(lp);
      	this.eventDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      	this.eventDate.setGravity(Gravity.CENTER_VERTICAL);

      	this.eventName = new TextView(ctx);
      	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      	this.eventName.setLayoutParams(lp);
      	this.eventName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

      	this.eventAction = new TextView(ctx);
      	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      	this.eventAction.setLayoutParams(lp);
      	this.eventAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      	this.eventAction.setGravity(Gravity.CENTER_VERTICAL);
      	this.eventAction.setPadding(5, 0, 0, 0);

      	this.actionButton = new ImageView(ctx);
      	// 32 by 32 raw pixels, not converted for screen density.
      	lp = new LinearLayout.LayoutParams(32,32);
      	this.actionButton.setLayoutParams(lp);
      	this.actionButton.setImageResource(drawableSmallCombo);
      	this.actionButton.setPadding(5, 0, 0, 0);

      	this.panelAction = new LinearLayout(ctx);
      	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      	lp.gravity = Gravity.CENTER_VERTICAL;
      	this.panelAction.setLayoutParams(lp);
      	this.panelAction.setOrientation(LinearLayout.HORIZONTAL);
      	this.panelAction.addView(this.actionButton);
      	this.panelAction.addView(this.eventAction);

      	this.panelEvent = new LinearLayout(ctx);
      	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      	lp.gravity = Gravity.CENTER_VERTICAL;
      	this.panelEvent.setLayoutParams(lp);
      	this.panelEvent.setOrientation(LinearLayout.VERTICAL);
      	this.panelEvent.addView(this.eventDate);
      	this.panelEvent.addView(this.eventName);
      	this.panelEvent.addView(this.panelAction);

      	this.icon = new ImageView(ctx);
      	lp = new LinearLayout.LayoutParams(32,32);
      	this.icon.setLayoutParams(lp);

      	this.picture = new LinearLayout(ctx);
      	int pixsize = Utils.getPixels(ctx, 60);
      	lp = new LinearLayout.LayoutParams(pixsize, 32);

      	lp.setMargins(0, 0, Utils.getPixels(ctx, 6), 0);
      	this.picture.setLayoutParams(lp);
      	this.picture.setGravity(Gravity.RIGHT|Gravity.TOP);
      	this.picture.addView(this.icon);


      	this.top = new LinearLayout(ctx);
      	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      	this.top.setLayoutParams(lp);
      	this.top.setOrientation(LinearLayout.HORIZONTAL);
      	this.top.addView(this.picture);
      	this.top.addView(this.panelEvent);

      }
		}

		/**
		 * One person row: picture, checkbox and a name-plus-action panel on one line, followed by
		 * subitems date lines in the order of the dates.
		 */
		class ItemLayout {
      public final static int PICTURE_SIZE = 60;
			public LinearLayout top;
      LinearLayout line;
			public LinearLayout panelPerson;
			public LinearLayout panelAction;
      public CheckBox check;
      public ImageView picture;
      public TextView personName;
      public TextView personAction;
      public ImageView actionButton;
      public ArrayList<ItemDateLayout> lines = new ArrayList<ItemDateLayout>();

      public ItemLayout(Context ctx, int subitems) {
      	LinearLayout.LayoutParams lp = null;
      	LinearLayout.LayoutParams piclay = null;

      	this.personName = new TextView(ctx);
      	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      	this.personName.setLayoutParams(lp);
      	this.personName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
      	this.personName.setPadding(5, 0, 0, 0);

      	this.actionButton = new ImageView(ctx);
      	lp = new LinearLayout.LayoutParams(32,32);
      	this.actionButton.setLayoutParams(lp);
      	this.actionButton.setImageResource(drawableSmallCombo);

      	this.personAction = new TextView(ctx);
      	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      	this.personAction.setLayoutParams(lp);
      	this.personAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      	this.personAction.setGravity(Gravity.CENTER_VERTICAL);
      	this.personAction.setPadding(5, 0, 0, 0);

      	this.panelAction = new LinearLayout(ctx);
      	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      	lp.gravity = Gravity.CENTER_VERTICAL;
      	this.panelAction.setLayoutParams(lp);
      	this.panelAction.setOrientation(LinearLayout.HORIZONTAL);
      	this.panelAction.addView(this.actionButton);
      	this.panelAction.addView(this.personAction);

      	this.panelPerson = new LinearLayout(ctx);
      	// panelPerson reuses the LayoutParams object of panelAction.
      	lp.gravity = Gravity.CENTER_VERTICAL;
      	this.panelPerson.setLayoutParams(lp);
      	this.panelPerson.setOrientation(LinearLayout.VERTICAL);
      	this.panelPerson.addView(this.personName);
      	this.panelPerson.addView(this.panelAction);

      	this.picture = new ImageView(ctx);
      	int pixsize = Utils.getPixels(ctx, PICTURE_SIZE);
      	piclay = new LinearLayout.LayoutParams(pixsize, pixsize);
      	piclay.setMargins(0, 0, Utils.getPixels(ctx, 6), 0);
      	this.picture.setLayoutParams(piclay);

      	this.check = new CheckBox(ctx);
      	LinearLayout.LayoutParams checklay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      	checklay.gravity = Gravity.CENTER_VERTICAL;
      	this.check.setLayoutParams(checklay);
      	int dip10 = Utils.getPixels(ctx, 10);
      	this.check.setPadding(dip10, 0, dip10, 0);

      	this.line = new LinearLayout(ctx);
      	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      	this.line.setLayoutParams(lp);
      	this.line.setOrientation(LinearLayout.HORIZONTAL);
      	this.line.addView(this.picture);
      	this.line.addView(this.check);
      	this.line.addView(this.panelPerson);

      	this.top = new LinearLayout(ctx);
        // The row's root uses AbsListView params because the ListView holds it directly.
        AbsListView.LayoutParams lp_fw = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      	this.top.setLayoutParams(lp_fw);
      	this.top.setOrientation(LinearLayout.VERTICAL);
      	this.top.addView(this.line);

      	for(int i = 0; i < subitems; i++) {
        	ItemDateLayout idl = new ItemDateLayout(ctx);
        	this.lines.add(idl);
        	this.top.addView(idl.top);
      	}
      }
		}
	}


	/**
	 * Handles both dialogs this activity opens. For FolderPicker, a which of -1 is
	 * DialogInterface.BUTTON_POSITIVE: the chosen path is stored and loading starts; any other
	 * button leaves the start button for another try. For AccountPicker, the selected account
	 * replaces selectedAccount and the account button shows its type's name.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(FolderPicker.class.isInstance(dialog)) {
			if (which == -1) {
				this.importFile = ((FolderPicker)dialog).getPath();
				this.btnStart.setVisibility(View.GONE);
				startWork();
			}
		}
		if(AccountPicker.class.isInstance(dialog)) {
			this.selectedAccount = ((AccountPicker)dialog).selected;
			cbxGMailAccount.setText(Person.AccountType.GetAccountTypeName(Person.AccountType.recognizeAccount(this.selectedAccount.type)));
		}
	}


	/**
	 * Receives the outcome of fb.authorize. Success starts doFacebookWork on a new thread; an
	 * error or a cancel sends "error2", which closes the dialog and restores the options, and
	 * shows the start button again.
	 */
	class AuthorizeListener implements DialogListener {
		Context ctx;

		public AuthorizeListener(Context c) {
			this.ctx = c;
		}

		@Override
		public void onComplete(Bundle values) {
			btnStart.setVisibility(View.GONE);
			progressDialog.setMessage(StringManager.getText("fc_loading"));

			Thread t = new Thread() {
				public void run() {
					doFacebookWork();
				}
			};
			t.start();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			sendProgressMessage("error2", 0);
			btnStart.setVisibility(View.VISIBLE);
			Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(DialogError e) {
			sendProgressMessage("error2", 0);
			btnStart.setVisibility(View.VISIBLE);
			Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			sendProgressMessage("error2", 0);
			btnStart.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the import-type spinner registers this listener; the picture size row and the info text
	 * apply to Facebook, position 0, and are hidden for the file imports.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		this.picturerow.setVisibility((position == 0) ? View.VISIBLE : View.GONE);
		this.info.setVisibility((position == IMPORT_Facebook) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * The action bar home button closes the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

}
