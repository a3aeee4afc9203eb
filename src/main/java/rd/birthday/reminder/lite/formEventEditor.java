/*
 * Builds the whole form in code inside a ScrollView and fills it from the event being edited. When
 * the extras name no event, or the id is not found, it uses a new one. The new event carries a
 * connection id of -1, and closeWithOk uses that id to choose between updating and inserting. A
 * tap on the picture starts an image chooser. onActivityResult shrinks the chosen image and keeps
 * it as PNG bytes in pictureData, which stays null unless a new picture was picked.
 */
package rd.birthday.reminder.lite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import rd.birthday.Database;
import rd.birthday.Event;
import rd.birthday.EventType;
import rd.birthday.IconDrawableEntry;
import rd.birthday.Person;
import rd.birthday.ReminderHolder;
import rd.common.StringManager;
import rd.common.Utils;

/**
 * Adds (extra "new") or edits (extra "edit", the event id) an event of the app's own database:
 * title, description, date, icon, whether the zodiac and the age show, and an optional picture.
 * Save writes it through Database and returns result code 1 with extra "eventid", as
 * GMailItemEditor does for contact events; Cancel returns nothing.
 */
public class formEventEditor extends SherlockActivity implements View.OnClickListener
{
	public static final int MENU_ITEM_OK = 1;
	public static final int MENU_ITEM_CANCEL = 2;
	public static final String PARAM_EDIT = "edit";
	public static final String PARAM_NEW = "new";
	public static final String OUTPUT_EVENT_ID = "eventid";
	static final int REQUEST_PICTURE = 1;
	/**
	 * The longest side, in pixels, of a stored picture.
	 */
	static final int PICTURE_SIZE = 128;

	Event event;
	EditText txtTitle;
	EditText txtDescription;
	DatePicker dpDate;
	Gallery glIcons;
	CheckBox chkZodiac;
	CheckBox chkCounter;
	ImageView picture;
	byte[] pictureData;
	/**
	 * Gallery positions are indexes into this list, so a selected position maps straight back to
	 * an icon key.
	 */
	ArrayList<IconDrawableEntry> icons = IconDrawableEntry.getConvertTable();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(Main.getTitle(StringManager.getText("menu_add_event")));

		Bundle params = getIntent().getExtras();
		if (params != null && params.containsKey(PARAM_EDIT))
			event = ReminderHolder.getReminder().getEventById(params.getLong(PARAM_EDIT), true);
		if (event == null)
		{
			event = new Event();
			event.type = EventType.Event;
			// An id of -1 marks the event as not yet in the database, which is why closeWithOk
			// inserts it.
			event.EventId.add(new Event.EventConnection(Long.valueOf(-1), Person.dbAccountConnection));
			event.FirstOccurence = new Date();
			event.Title = "";
			event.Description = "";
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 10, 10, 10);
		picture = new ImageView(this);
		picture.setImageBitmap(event.GetPicture());
		picture.setOnClickListener(this);
		layout.addView(picture, new LinearLayout.LayoutParams(Utils.getPixels(this, 64), Utils.getPixels(this, 64)));
		txtTitle = addField(layout, "gmail_item_editor_name", event.Title);
		txtDescription = addField(layout, "event_editor_description", event.Description);
		addLabel(layout, "gmail_item_editor_date");
		dpDate = new DatePicker(this);
		dpDate.setCalendarViewShown(false);
		// java.util.Date counts years from 1900 and months from 0. DatePicker also counts months
		// from 0, so only the year needs the offset. SetDate below takes the year back with 1900
		// removed.
		dpDate.updateDate(event.FirstOccurence.getYear() + 1900, event.FirstOccurence.getMonth(), event.FirstOccurence.getDate());
		layout.addView(dpDate);
		addLabel(layout, "gmail_item_editor_icon");
		glIcons = new Gallery(this);
		glIcons.setAdapter(new IconAdapter());
		layout.addView(glIcons);
		// With no matching key, the gallery starts on index 2. If several entries match, the last
		// one wins.
		int iconPosition = 2;
		for (int i = 0; i < icons.size(); i++)
			if (icons.get(i).key.equals(event.getIconKey()))
				iconPosition = i;
		glIcons.setSelection(iconPosition);
		chkZodiac = new CheckBox(this);
		chkZodiac.setText(StringManager.getText("event_editor_zodiac"));
		chkZodiac.setChecked(event.ShowZodiac);
		layout.addView(chkZodiac);
		chkCounter = new CheckBox(this);
		chkCounter.setText(StringManager.getText("event_editor_counter"));
		chkCounter.setChecked(event.showCounter);
		layout.addView(chkCounter);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	private void addLabel(LinearLayout layout, String key)
	{
		TextView label = new TextView(this);
		label.setText(StringManager.getText(key));
		layout.addView(label);
	}

	private EditText addField(LinearLayout layout, String key, String value)
	{
		addLabel(layout, key);
		EditText edit = new EditText(this);
		edit.setSingleLine(true);
		edit.setText(value);
		layout.addView(edit);
		return edit;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ITEM_OK, 0, StringManager.getText("menu_save")).setIcon(R.drawable.ac_save)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MENU_ITEM_CANCEL, 0, StringManager.getText("menu_cancel")).setIcon(R.drawable.ac_cancel)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_ITEM_OK:
				closeWithOk();
				return true;
			case android.R.id.home:
			case MENU_ITEM_CANCEL:
				// The home arrow acts as Cancel.
				setResult(RESULT_CANCELED);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The picture is chosen from the images the phone offers. */
	public void onClick(View v)
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, StringManager.getText("event_editor_picture")), REQUEST_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Other requests, a cancelled chooser or a result without a URI leave the picture as it
		// was.
		if (requestCode != REQUEST_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		try
		{
			InputStream is = getContentResolver().openInputStream(data.getData());
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// Content that does not decode as an image returns without changing anything.
			if (bitmap == null)
				return;
			// Scales so the longer side is at most 128 and never enlarges. A 512 by 256 image gets
			// scale 0.25 and becomes 128 by 64, while a 100 by 80 image keeps scale 1. Each side
			// stays at least 1 pixel.
			float scale = Math.min(1f, (float) PICTURE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			pictureData = out.toByteArray();
			picture.setImageBitmap(bitmap);
		}
		catch (Exception ex)
		{
			Utils.handleError(this, ex);
		}
	}

	private void closeWithOk()
	{
		// Only an exactly empty title is rejected; a toast shows and the form stays open.
		if (txtTitle.getText().toString().compareTo("") == 0)
		{
			Toast.makeText(this, StringManager.getText("event_error_empty_title"), Toast.LENGTH_LONG).show();
			return;
		}
		try
		{
			event.Title = txtTitle.getText().toString();
			event.Description = txtDescription.getText().toString();
			// The selected gallery position indexes icons directly, since IconAdapter serves that
			// list in order.
			event.setIconKey(icons.get(glIcons.getSelectedItemPosition()).key);
			event.ShowZodiac = chkZodiac.isChecked();
			event.showCounter = chkCounter.isChecked();
			event.SetDate(dpDate.getYear() - 1900, dpDate.getMonth(), dpDate.getDayOfMonth());
			event.calculateStaticVaraiables();
			// An existing event has an id above -1 and is updated. The -1 given to new events
			// leads to an insert, and the event is then added to the shared reminder list.
			if (event.getFirstEventId().longValue() > -1)
			{
				// A new picture replaces the old one, which Database then drops when unused.
				if (pictureData != null)
					event.ImageId = -1;
				Database.updateEvent(event, pictureData);
			}
			else
			{
				Database.insertEvent(event, pictureData);
				ReminderHolder.getReminder().events.add(event);
			}
			// The Intent's action and its extra share the name "eventid".
			Intent result = new Intent(OUTPUT_EVENT_ID);
			result.putExtra(OUTPUT_EVENT_ID, event.getFirstEventId());
			// The result code is 1, not RESULT_OK, so callers must test for 1.
			setResult(1, result);
			finish();
		}
		catch (Exception ex)
		{
			// A failure while saving is reported, and the editor stays open with the edits.
			Utils.handleError(this, ex);
		}
	}

	class IconAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return icons.size();
		}

		public Object getItem(int position)
		{
			return icons.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * A new ImageView is made on every call and convertView is not used. Each icon is a square
		 * with sides of Utils.getPixels(this, 48).
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView i = new ImageView(formEventEditor.this);
			i.setImageResource(icons.get(position).drawableId);
			int size = Utils.getPixels(formEventEditor.this, 48);
			i.setLayoutParams(new Gallery.LayoutParams(size, size));
			return i;
		}
	}
}
