/*
 * Shows the stored persons in a fast-scrolling list and returns the tapped person's Id to the
 * caller in a RESULT_OK intent. onCreate reads optional account extras and loads persons through
 * getPersons, which returns either all persons or only those of one account. It hands them to
 * PersonAdapter, which also builds the letter index behind the fast-scroll thumb. The search menu
 * item opens a text dialog whose query is kept in the static searchFor. searchOnList then scans
 * the adapter's persons list and scrolls the ListView built in createView to the first match
 * through ensureVisible.
 */
package rd.birthday.reminder.lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rd.birthday.Person;
import rd.birthday.ReminderHolder;
import rd.birthday.WidgetSettings;
import rd.common.StringManager;
import rd.common.Utils;

public class ContactPicker extends SherlockListActivity  
{
	/**
	 * Result extra key holding the chosen person's Id.
	 */
	public static final String OUTPUT_CONTACT_ID = "contactid";
	/**
	 * Input extras: a boolean that adds an account icon to each row, and the account name and type
	 * used to filter persons.
	 */
	public static final String INPUT_ACCOUNT_ICON = "accicon";
	public static final String INPUT_ACCOUNT_NAME = "accname";
	public static final String INPUT_ACCOUNT_TYPE = "acctype";
	PersonAdapter adapter;
	TextView empty;
	/**
	 * Read from the extras before the adapter is created; PersonAdapter checks it both when
	 * building a row and when filling it.
	 */
	boolean showAccountIcon;
	/**
	 * Provides the row background; it is created before setListAdapter because rows are built from
	 * it.
	 */
	WidgetSettings laySettings;
	ListView list;
	private MenuItem menuSearch;
	public static final int MENU_ITEM_SEARCH = 13;
	/**
	 * Static, so the last query outlives this activity and pre-fills the search dialog in any
	 * later picker.
	 */
	static String searchFor = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// createView runs before anything touches list, because it assigns that field and gives
		// the views the android.R.id.list and android.R.id.empty ids the list activity looks up.
		setContentView(createView());
		laySettings =  new WidgetSettings(this, 0, WidgetSettings.WIDGET_TYPE_LIST_ITEM);
		setTitle(getWindowTitle());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Empty defaults make getPersons fall back to every person when no account name is passed.
		String accountName = "";
		String accountType = "";
		Bundle params = getIntent().getExtras();
		if (params != null)
		{
			if (params.containsKey(INPUT_ACCOUNT_ICON))
				showAccountIcon = params.getBoolean(INPUT_ACCOUNT_ICON);
			if (params.containsKey(INPUT_ACCOUNT_NAME))
				accountName = params.getString(INPUT_ACCOUNT_NAME);
			if (params.containsKey(INPUT_ACCOUNT_TYPE))
				accountType = params.getString(INPUT_ACCOUNT_TYPE);
		}
		
		ArrayList<Person>persons = getPersons(accountName, accountType);
		adapter = new PersonAdapter(this, 0, persons);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView parent, View v, int position, long id)
	{
		Person p = adapter.getItem(position);
		// The chosen Id travels in an intent with action "update", and finish hands it back to the
		// caller.
		Intent result = new Intent("update");
		result.putExtra(OUTPUT_CONTACT_ID, p.Id);
		setResult(RESULT_OK, result);
		finish();
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		int idx = 0;
		// The item shows as an action-bar icon; idx only sets its order.
		menuSearch = menu.add(0, MENU_ITEM_SEARCH, idx++, StringManager.getText("menu_search")).setShortcut('1', 'a').setIcon(R.drawable.ac_search);
		menuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
		case MENU_ITEM_SEARCH:
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(StringManager.getText("message_search_title"));
			alert.setMessage(StringManager.getText("message_search_text"));

			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			// Pre-filling with the previous query and selecting it lets the user type over it or
			// press OK to search again.
			input.setText(searchFor);
			input.selectAll();
			alert.setView(input);

			alert.setPositiveButton(StringManager.getText("common_ok"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// The query is stored before searching, so the same text reappears next time
					// even when nothing is found.
					searchFor = input.getText().toString();
					searchOnList(searchFor);
				}
			});

			alert.setNegativeButton(StringManager.getText("menu_cancel"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			});

			// The keyboard is toggled after show so the EditText can be typed into without tapping
			// it first.
			alert.show();
			//Force the keyboard to show
			showVirturalKeyboard();
		}
		break;
		case android.R.id.home:
			// Up navigation leaves without a chosen contact.
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void searchOnList(String tekst)
	{
		// Both the query and each name are lower-cased, so matching ignores case and finds the
		// query anywhere in the name.
		String query = tekst.toLowerCase();
		int first = list.getFirstVisiblePosition();
		int last = list.getLastVisiblePosition();
		// Scanning starts just below the visible rows, so repeating a search moves on to the next
		// match. For example, with 40 persons and rows 10 to 15 visible it checks 16 to 39, then 0
		// to 9, then 10 to 15. A Toast reports when no pass finds a match.
		for (int i=last+1; i < adapter.persons.size();i++)
		{
			Person p = adapter.persons.get(i);
			String personName = p.Name.toLowerCase();
			if (personName.contains(query))
			{
				ensureVisible(i);
				return;
			}
		}

		for (int i = 0; i < first; i++)
		{
			Person p = adapter.persons.get(i);
			String personName = p.Name.toLowerCase();
			if (personName.contains(query))
			{
				ensureVisible(i);
				return;
			}
		}

		// Visible rows come last, so a match already on screen is found only when no other row
		// matches.
		for (int i=first; i < last+1;i++)
		{
			Person p = adapter.persons.get(i);
			String personName = p.Name.toLowerCase();
			if (personName.contains(query))
			{
				ensureVisible(i);
				return;
			}
		}

		//Nie znaleziono
		Toast.makeText(this, StringManager.getText("message_no_item_found"), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Scrolls only when the row sits at or beyond an edge of the visible range; a row strictly
	 * inside it is left as is. Each scroll is posted to the list so it runs after the current
	 * layout pass.
	 */
	private void ensureVisible(int position)
	{
		final int pos = position;
		// True when position is the final row, e.g. position 39 of 40 items.
		Boolean lastitem = list.getAdapter().getCount() == position + 1;
		if (position <= list.getFirstVisiblePosition())
		{
			// We have to scroll to the position (start)
			list.post(new Runnable()
			{
				@Override
				public void run()
				{
					list.setSelection(pos);
				}
			});

		} else if (position >= list.getLastVisiblePosition() && !lastitem)
		{
			// We have to scroll to the position (end)
			list.post(new Runnable()
			{
				@Override
				public void run() 
				{
					// Placing row pos+1 a full list height from the top puts it just below the
					// bottom edge, leaving pos as the last visible row.
					list.setSelectionFromTop(pos + 1, list.getHeight());
				}
			});
		} else if (position >= list.getLastVisiblePosition() && lastitem)
		{
			// We have to scroll to the position (start)
			list.post(new Runnable() 
			{
				@Override
				public void run()
				{
					// The final row has no successor to position, so it is selected and brought to
					// the top instead.
					list.setSelection(pos);
				}
			});

		}
	}

	/**
	 * Delayed by 100 ms on a Timer thread so the dialog window can take focus first, and the timer
	 * is cancelled after its single run to release that thread. toggleSoftInput flips the
	 * keyboard's current state rather than only opening it.
	 */
	private void showVirturalKeyboard()
	{
		final Timer timer = new Timer();
		// Show keyboard
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
				{
					imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
				timer.cancel();
			}
		}, 100);
	}
	
	/**
	 * Builds a container holding the list and the empty-state text view; the list activity shows
	 * the text view in place of the list while the adapter has no rows.
	 */
	LinearLayout createView()
	{
		LinearLayout.LayoutParams lp_ff = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		//Contener
		LinearLayout top = new LinearLayout(this);
		top.setLayoutParams(lp_ff);
		LinearLayout.LayoutParams lp_ff2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		lp_ff2.weight = 1;
		//Content
		list = new ListView(this);
		list.setDivider(null);
		list.setDividerHeight(0);
		list.setLayoutParams(lp_ff2);
		list.setDrawSelectorOnTop(false);
		// Fast scroll takes its letter sections from the adapter's SectionIndexer.
		list.setFastScrollEnabled(true);
		list.setId(android.R.id.list);
		//Add item to top
		top.addView(list);
		
		//Create EMPTY 
		empty = new TextView(this);
		empty.setLayoutParams(lp_ff);
		empty.setText(StringManager.getText("contact_picker_nodata"));
		empty.setGravity(Gravity.CENTER);
		empty.setBackgroundResource(getItemResId());
		empty.setId(android.R.id.empty);
		//Add empty to top
		top.addView(empty);
		return top;
	}

	
	/**
	 * A null or empty account name returns every person; otherwise only that account's persons are
	 * returned.
	 */
	protected ArrayList<Person> getPersons(String accountName, String accountType)
	{
		return Utils.isNullOrEmpty(accountName) 
				? ReminderHolder.getReminder().getAllPersons()
				: ReminderHolder.getReminder().getAllPersons(accountName,accountType);
	}

	/**
	 * Protected, like getPersons and getItemResId, so a subclass can replace the title, the
	 * persons or the empty-view background.
	 */
	protected String getWindowTitle()
	{
		return Main.getTitle(StringManager.getText("contact_picker_caption"));
	}

	protected int getItemResId()
	{
		return R.drawable.item;
	}
	
	/**
	 * Adapter over the persons list that also serves as the fast-scroll section index.
	 */
	private class PersonAdapter extends ArrayAdapter<Person> implements SectionIndexer
	{
		/**
		 * Fixed ids let getView find the child views of a recycled row.
		 */
		static final int ID_PICTURE = 13456;
		static final int ID_NAME = 13457;
		static final int ID_ACCOUNT = 13458;
		/**
		 * Same list the ArrayAdapter holds; searchOnList reads it directly.
		 */
		public ArrayList<Person> persons;
		/**
		 * Maps each upper-case initial to the first position that has it.
		 */
		HashMap<String, Integer> alphaIndexer;
		/**
		 * Holds one entry per person in list order, so letters repeat.
		 */
		String[] sections ;

		public PersonAdapter(Context context, int textViewResourceId,
				ArrayList<Person> persons)
		{
			super(context, textViewResourceId, persons);
			this.persons = persons;
			alphaIndexer = new HashMap<String, Integer>();
			ArrayList<String> sekcje = new ArrayList<String>();
			int size = persons.size();
			// Each initial comes from SecondName, or from FirstName when SecondName is empty, or
			// is "" when both are empty; e.g. SecondName "baker" gives "B".
			for (int x = 0; x < size; x++)
			{
				Person p = persons.get(x);
				String letter = "";
				if (Utils.isNullOrEmpty(p.SecondName))
				{
					if (!Utils.isNullOrEmpty(p.FirstName))
						letter = p.FirstName.substring(0, 1);
				} else
				{
					letter = p.SecondName.substring(0, 1);
				}
				// Sections are upper case, so the index is keyed the same way
				if (!alphaIndexer.containsKey(letter.toUpperCase()))
					alphaIndexer.put(letter.toUpperCase(), x);
				sekcje.add(letter.toUpperCase());
			}
			sections = new String[sekcje.size()];
			sekcje.toArray(sections);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// convertView is reused when given, so every row is refilled from person here, not
			// only new ones.
			Person person = persons.get(position);
			View view = convertView;
			if (view == null)
			{
				view = createView();
			}			
			ImageView pic = (ImageView)view.findViewById(ID_PICTURE);
			pic.setImageBitmap(person.Picture);

			TextView name = (TextView)view.findViewById(ID_NAME);
			name.setText(person.Name);
			
			// Rows built without the flag have no account view, so it is looked up only when the
			// flag is set.
			if (showAccountIcon)
			{
				ImageView account = (ImageView)view.findViewById(ID_ACCOUNT);
				account.setImageBitmap(person.GetAccountPicture());
			}
			return view;
		}

		
		/**
		 * Row layout: a 53 dp picture, an optional 20 dp account icon, then the name in 20 sp
		 * text, all vertically centred.
		 */
		LinearLayout createView()
		{
			//Define parent window
			LinearLayout top = new LinearLayout(getContext());
			// AbsListView.LayoutParams are used because the row's parent is the ListView.
			AbsListView.LayoutParams lp_fw = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			top.setLayoutParams(lp_fw);
			top.setOrientation(LinearLayout.HORIZONTAL);
			top.setBackgroundResource(laySettings.backgroundId);
			top.setGravity(Gravity.CENTER_VERTICAL);
			
			//Create container
			//Picture
			ImageView image = new ImageView(getContext());
			int dip53 =Utils.getPixels(getContext(),53f); 
			LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(dip53,dip53);
			pl.rightMargin = Utils.getPixels(getContext(),6f);
			image.setLayoutParams(pl);
			image.setId(ID_PICTURE);
			
			top.addView(image);

			if (showAccountIcon)
			{
				ImageView account = new ImageView(getContext());
				int dip20 = Utils.getPixels(getContext(),20f);
				LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(dip20,dip20);
				al.rightMargin = Utils.getPixels(getContext(),6f);
				account.setLayoutParams(al);
				account.setId(ID_ACCOUNT);
				top.addView(account);	
			}
			
			TextView name = new TextView(getContext());
			name.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			name.setGravity(Gravity.CENTER_VERTICAL);
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			name.setId(ID_NAME);
			top.addView(name);
			return top;
		}
		

		@Override
		public int getPositionForSection(int section)
		{
			// Returns the first position of that section's letter; e.g. sections {"B","B","C"} and
			// section 1 give "B" and position 0.
			return alphaIndexer.get(sections[section]);
		}

		@Override
		public int getSectionForPosition(int position)
		{
			// sections holds one entry per person, so a position is its own section.
			return position;
		}

		@Override
		public Object[] getSections()
		{
			return sections;
		}

	}
}
