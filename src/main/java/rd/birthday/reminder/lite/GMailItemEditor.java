/*
 * Shows an editor screen for one event tied to a contact (anniversary, birthday, "other" or
 * custom), with a name field, a date picker and an icon gallery. onCreate reads the intent extras:
 * "edit" loads an existing event from the shared reminder, and "new" builds a fresh event for a
 * contact and raw account. setUpView copies the event into the widgets according to its type. The
 * Save action runs closeWithOk, which copies the widgets back, updates or inserts the event
 * through the content resolver and returns its id to the caller. The inner ImageAdapter draws the
 * icon gallery, with the selected icon full size and the others at half size.
 */
package rd.birthday.reminder.lite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Date;

import rd.birthday.Event;
import rd.birthday.EventType;
import rd.birthday.IconDrawableEntry;
import rd.birthday.Person;
import rd.birthday.ReminderHolder;
import rd.common.StringManager;
import rd.common.Utils;

public class GMailItemEditor extends SherlockActivity implements View.OnLongClickListener, DateDialog.OnDateAcceptListener {
	public static final int MENU_ITEM_OK = 1;
	public static final int MENU_ITEM_CANCEL = 2;
	public static final String PARAM_EDIT = "edit";
	public static final String OUTPUT_EVENT_ID = "eventid";
	public static final String PARAM_NEW = "new";
	public static final String PARAM_ACCOUNT_RAWID = "rawid";
	public static final String PARAM_CONTACT_ID = "contactid";

	/**
	 * Stays null when the intent has neither "edit" nor "new"; in that case setUpView is not
	 * called.
	 */
	Event event;

	TextView lblPersonName;
	TextView lblItemName;
	EditText txtItemName;

	TextView lblItemDate;
	DatePicker dpItemDate;

	LinearLayout pnlIcon;
	TextView lblIcon;
	Gallery glIcons;
	ImageAdapter adapter;
	ImageView picture;

	/**
	 * Edge length in pixels of the selected gallery icon; onCreate lowers it to 32 on screens
	 * whose longer side is under 640.
	 */
	int gHeight=64;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
		setContentView(R.layout.gmail_item_editor);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setTitle(Main.getTitle(StringManager.getText("gmail_item_editor_caption")));

		lblItemName = (TextView) findViewById(R.id.lblItemName);
		lblPersonName = (TextView) findViewById(R.id.lblPersonName);
		picture = (ImageView) findViewById(R.id.picture);

		txtItemName = (EditText) findViewById(R.id.txtItemName);
		lblItemDate = (TextView) findViewById(R.id.lblItemDate);
		lblItemDate.setOnLongClickListener(this);
		dpItemDate = (DatePicker) findViewById(R.id.dpItemDate);

		pnlIcon = (LinearLayout) findViewById(R.id.pnlIcon);
		lblIcon = (TextView) findViewById(R.id.lblIcon);
		adapter = new ImageAdapter(this);
		glIcons = (Gallery) findViewById(R.id.glIcons);
		glIcons.setAdapter(this.adapter);
		glIcons.setUnselectedAlpha(0.4f);
		// Rebuilding the views on every selection makes getView resize each icon against the new
		// selected position.
		glIcons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View childView, int position, long id) {
				adapter.notifyDataSetChanged();
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		localize();
		
		Bundle params = this.getIntent().getExtras();
		if (params != null && params.containsKey(PARAM_EDIT)) {
			Long eventId = params.getLong(PARAM_EDIT);
			event = ReminderHolder.getReminder().getEventById(eventId, false);
		}
		// Checked after "edit", so if both extras are present the newly built event replaces the
		// loaded one.
		if (params != null && params.containsKey(PARAM_NEW)) {
			Long contactId = params.getLong(PARAM_CONTACT_ID);
			Long rawId = params.getLong(PARAM_ACCOUNT_RAWID);
			Person p = ReminderHolder.getReminder().getPerson(contactId);
			EventType etype=(EventType) params.getSerializable(PARAM_NEW);
			event = new Event();
			event.person = p;
			event.person_id = p.Id;
			event.type = etype;
			event.showCounter=true;
			// The connection id -1 means closeWithOk's test getFirstEventId() > -1 fails, so
			// saving takes the insert branch instead of the update branch.
			event.EventId.add(new Event.EventConnection(Long.valueOf(-1), p.getAccountByRawId(rawId)));
			event.FirstOccurence = new Date();
		}
		if (event != null) {
			setUpView();
			
			// Uses the longer screen side. For example, 480x800 gives 800, so gHeight stays 64;
			// 320x480 gives 480, so it becomes 32.
			Display display = getWindowManager().getDefaultDisplay(); 
			int maxScreenSize=display.getWidth(); 
			if(display.getHeight()>maxScreenSize)
				maxScreenSize=display.getHeight();
			if(maxScreenSize<640)
				gHeight=32;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item=menu.add(0, MENU_ITEM_OK, 0, StringManager.getText("menu_save"))
				.setShortcut('1', 'a')
				.setIcon(R.drawable.ac_save);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MENU_ITEM_CANCEL, 0, StringManager.getText("menu_cancel"))
				.setShortcut('2', 'b')
				.setIcon(R.drawable.ac_cancel)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_ITEM_OK:
			closeWithOk(true);
			handled = true;
			break;
		// The up arrow in the action bar is handled like Cancel: RESULT_CANCELED and nothing is
		// saved.
		case android.R.id.home:				
		case MENU_ITEM_CANCEL:
			setResult(RESULT_CANCELED);
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void setUpView() {
		lblPersonName.setText(event.person.Name);
		picture.setImageBitmap(event.person.Picture);

		// Date.getYear counts from 1900, so 1900 is added for the picker; closeWithOk subtracts it
		// again. Both Date and DatePicker use zero-based months.
		dpItemDate.updateDate(event.FirstOccurence.getYear() + 1900, event.FirstOccurence.getMonth(),
				event.FirstOccurence.getDate());

		// Only GMail_Custom leaves the name editable. The icon panel is hidden for Anniversary and
		// Birthday, whose icons closeWithOk sets from the global keys.
		switch (event.type) {
		case Anniversary:
			this.txtItemName.setText(StringManager.getText("event_anniversary"));
			this.txtItemName.setEnabled(false);
			this.pnlIcon.setVisibility(View.GONE);
			break;
		case Birthday:
			this.txtItemName.setText(StringManager.getText("event_birthday"));
			this.txtItemName.setEnabled(false);
			this.pnlIcon.setVisibility(View.GONE);
			break;			
		case GMail_Other:
			this.txtItemName.setText(StringManager.getText("event_other"));
			this.txtItemName.setEnabled(false);
			this.pnlIcon.setVisibility(View.VISIBLE);
			// The gallery opens on the event's current icon, or on position 2 when its key is not
			// in the table.
			glIcons.setSelection(adapter.getKeyPosition(this.event.getIconKey()));
			break;
		case GMail_Custom:
			this.txtItemName.setText(event.Description);
			this.pnlIcon.setVisibility(View.VISIBLE);
			glIcons.setSelection(adapter.getKeyPosition(this.event.getIconKey()));
			break;
		}

	}

	/**
	 * Returns false when the custom title is empty or when an exception is passed to
	 * Utils.handleError; returns true after saving. finishthem decides whether the activity also
	 * closes.
	 */
	private boolean closeWithOk(Boolean finishthem) {
		try {
			switch (event.type) {
			case GMail_Other:				
				event.setIconKey(((IconDrawableEntry) this.glIcons.getSelectedItem()).key);
				break;
			case GMail_Custom:				
				// An empty custom title shows a toast and keeps the editor open, with nothing
				// saved.
				if (txtItemName.getText().toString().compareTo("") == 0) {
					Toast.makeText(GMailItemEditor.this,
							StringManager.getText("event_error_empty_title"), Toast.LENGTH_LONG).show();
					return false;
				}
				event.setIconKey(((IconDrawableEntry) this.glIcons.getSelectedItem()).key);
				event.Description = txtItemName.getText().toString();
				break;
			case Birthday:				
				event.setIconKey(IconDrawableEntry.BIRTHDAY);
				event.ShowZodiac=true;
				break;
			case Anniversary:				
				event.setIconKey(IconDrawableEntry.ANNIVERSARY);					
				break;
			}
			
			// SetDate takes the year minus 1900, matching the Date offset used in setUpView.
			event.SetDate(dpItemDate.getYear() - 1900, dpItemDate.getMonth(), dpItemDate.getDayOfMonth());
			event.calculateStaticVaraiables();
			// An id above -1 means an existing record, which is updated; otherwise the event is
			// inserted and appended to the shared events list. Either way, a birthday also updates
			// the person's BirthdayDate.
			if (event.getFirstEventId().longValue() > -1) {				
				event.storeEventData(getContentResolver());
				if(event.type==EventType.Birthday && event.person!=null)
					event.person.BirthdayDate=event.FirstOccurence;
			} else {
				event.insertEventData(getContentResolver());
				if(event.type==EventType.Birthday && event.person!=null)
					event.person.BirthdayDate=event.FirstOccurence;
				ReminderHolder.getReminder().events.add(event);
			}

			// The caller gets result code 1 and the event id under "eventid", which is also the
			// intent action.
			Intent result=new Intent(OUTPUT_EVENT_ID);
			result.putExtra(OUTPUT_EVENT_ID, event.getFirstEventId());
			setResult(1,result);			

			if (finishthem) {
				finish();
			}
			return true;

		} catch (Exception ex) {
			Utils.handleError(this, ex);
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void localize() {
		lblItemName.setText(StringManager.getText("gmail_item_editor_name"));
		lblItemDate.setText(StringManager.getText("gmail_item_editor_date"));
		lblIcon.setText(StringManager.getText("gmail_item_editor_icon"));
	}

	/**
	 * Long-pressing the date label opens a DateDialog seeded from the picker; onDateAccept writes
	 * the chosen date back to the picker.
	 */
	public boolean onLongClick(View v) {
		boolean handled = false;
		if (v == lblItemDate) {
			DateDialog dd = new DateDialog(this, this, dpItemDate.getYear(), dpItemDate.getMonth(), dpItemDate
					.getDayOfMonth());
			dd.show();
			handled = true;
		} 
		return handled;
	}

	public void onDateAccept(DateDialog view, int year, int monthOfYear, int dayOfMonth) {
		dpItemDate.updateDate(year, monthOfYear, dayOfMonth);
	}

	
	/**
	 * Lists the entries from IconDrawableEntry.getConvertTable; an item's id is its position, and
	 * getItem returns the IconDrawableEntry that closeWithOk reads the key from.
	 */
	public class ImageAdapter extends BaseAdapter 
	{ 
	    private Context myContext; 
	    private ArrayList<IconDrawableEntry> myImages = IconDrawableEntry.getConvertTable();      

	    public ImageAdapter(Context c) 
	    { 
	        
	        myContext = c; 
	    } 

	    public int getCount() { return myImages.size(); } 
	    public Object getItem(int position) { return myImages.get(position); } 
	    public long getItemId(int position) { return position; } 

	    public View getView(int position, View convertView, ViewGroup parent) 
	    { 
	        // A new ImageView is built on every call and convertView is not reused.
	        ImageView i = new ImageView(myContext); 
	        i.setImageResource(myImages.get(position).drawableId); 
	        i.setScaleType(ImageView.ScaleType.FIT_XY); 
	        // With gHeight 64, the selected icon is 64x64 and the others are round(64*0.5) =
	        // 32x32.
	        int selected =((Gallery)parent).getSelectedItemPosition();
	        float scale=getScale( selected==position,(selected-position));
	        
			i.setLayoutParams(new Gallery.LayoutParams(
					Math.round(gHeight*scale),Math.round(gHeight*scale)));
	        
	        return i; 
	    } 

	    
	    public float getScale(boolean focused, int offset) { 
	        /* Formats the view size: the selected icon is full size, the others half */ 
	        return (focused) ? 1.0f : 0.5f; 
	    } 

	    /**
	     * Linear search for the first entry whose key compares equal; if none matches, it falls
	     * back to position 2.
	     */
	    public Integer getKeyPosition(String key){
	    	for(int i=0;i<this.myImages.size();i++){
	    		IconDrawableEntry ie=this.myImages.get(i);
	    		if(ie.key.compareTo(key)==0)
	    			return i;
	    	}
	    	return 2;
	    }
	    
	}	
}
