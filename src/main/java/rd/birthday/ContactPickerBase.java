package rd.birthday;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rd.common.StringManager;
import rd.common.Utils;

/**
 * Base picker list activity. Subclasses supply the person list, window title and empty-view
 * background, and the picked contact's id is returned as the activity result.
 */
public class ContactPickerBase extends ListActivity implements View.OnClickListener {
	
	/**
	 * Intent extra keys read in onCreate. The account icon extra is a boolean, and name and type
	 * are strings that default to "" when absent.
	 */
	public static final String 
		INPUT_ACCOUNT_ICON = "accicon",
		INPUT_ACCOUNT_NAME = "accname",
		INPUT_ACCOUNT_TYPE = "acctype";
	
	/**
	 * Result extra key holding the picked person's Id.
	 */
	public static final String
		OUTPUT_CONTACT_ID = "contactid";
	
	/** Person picture element id in list item */
	static final int ID_PICTURE = 13456;
	/** Person name element id in list item */
	static final int ID_NAME = 13457;
	/** Account icon element id in list item */
	static final int ID_ACCOUNT = 13458;
	
    /**
     * Created in onCreate before the adapter. Row views read its backgroundId, so it must exist
     * before any row is built.
     */
    WidgetSettings laySettings;
    PersonAdapter adapter;
    /** Last text searched for in the list */
    static String searchFor = "";
    
    protected TextView titleCaption;
    protected ImageView titleSearch;
    
    
    /**
     * Set once in onCreate, before the adapter exists. createView and getView both check it, so
     * rows always agree on whether the account icon view is there.
     */
    boolean showAccountIcon;
    
    ListView list;
    TextView empty;
    
    /**
     * Overridden by subclasses. The adapter constructor calls size() on the result, so an override
     * must return a non-null list.
     */
    protected ArrayList<Person> getPersons(String accountName, String accountType){
    	return null;
    }
    
    protected String getWindowTitle(){
    	return "";
    }
    
    protected int getItemResId(){
    	return 0;
    }
    
    
    /**
     * Adapter class used to pass items to a list
     */
    private class PersonAdapter extends ArrayAdapter<Person> implements SectionIndexer {
    	
    	/**
    	 * Maps an upper-case first letter to the index of the first person with that letter.
    	 */
    	HashMap<String, Integer> alphaIndexer;
		/**
		 * Holds one entry per person, not one per distinct letter. Section i is the letter of
		 * person i.
		 */
		String[] sections;
		public ArrayList<Person> persons; 
		
		/**
		 * Constructor
		 * @param context - application context
		 * @param textViewResourceId - id of items resource
		 * @param persons - list of persons
		 */
    	public PersonAdapter(Context context, int textViewResourceId, ArrayList<Person> persons) {
    		super(context, textViewResourceId, persons);
    		this.persons = persons;
    		
    		alphaIndexer = new HashMap<String, Integer>();
    		ArrayList<String> sekcje = new ArrayList<String>();
    		
    		int size = persons.size();
    		for (int x=0; x<size; x++) {
    			
    			Person p = persons.get(x);
    			// Surname letter first, then first-name letter. A person with neither gets "",
    			// which is indexed like any other letter.
    			String letter = ""; 
    			if(Utils.isNullOrEmpty(p.SecondName))
    			{
    				if(!Utils.isNullOrEmpty(p.FirstName))
    					letter = p.FirstName.substring(0, 1);
    			}
    			else
    			{
    				letter = p.SecondName.substring(0, 1);
    			}
    			
    			// sections are upper case, so the index keys are too
    			if(!alphaIndexer.containsKey(letter.toUpperCase()))
    				alphaIndexer.put(letter.toUpperCase(), x);
    			    			
    			sekcje.add(letter.toUpperCase());
     		}	
    		
    		sections = new String[sekcje.size()];
    		sekcje.toArray(sections);
    		    	
    	}
    	
    	/**
    	 * Create and fill view with items in list
    	 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Person o = persons.get(position);
			
			// getting row view
			View v = convertView;
			if (v == null) {
				// creating new View if neccessary
				v = createView();
	        }
			
			// picture 
	        ImageView iv = (ImageView)v.findViewById(ID_PICTURE);
	        // The three view ids always exist in a recycled row because createView builds every
	        // row the same way for this activity.
	        iv.setImageBitmap(o.Picture);
	        
	        // person name
	        TextView tv = (TextView) v.findViewById(ID_NAME);
	        tv.setText(o.Name);
	        
	        
	        // account icon
	        if(showAccountIcon)
	        {
	        	iv = (ImageView)v.findViewById(ID_ACCOUNT);
	        	iv.setImageBitmap(o.GetAccountPicture());
	        }
	        
			return v;
		}
    	
    	/**
    	 * Create view of a single list item
    	 */
    	LinearLayout createView(){
    			
			LinearLayout top = new LinearLayout(getContext());
	        AbsListView.LayoutParams lp_fw = new AbsListView.LayoutParams(
	               ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		top.setLayoutParams(lp_fw);
    		top.setOrientation(LinearLayout.HORIZONTAL);
    		
    		// Needs laySettings, which onCreate sets before the adapter is created.
    		top.setBackgroundResource(laySettings.backgroundId);
    		top.setGravity(Gravity.CENTER_VERTICAL);
    		
    		//ImageView
    		ImageView image = new ImageView(getContext());
    		// Dimensions are given in dp and converted to pixels.
    		int dip53 = Utils.getPixels(getContext(), 53);
    		LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(dip53, dip53);
    		pl.rightMargin = Utils.getPixels(getContext(), 6);
    		image.setLayoutParams(pl);
    		image.setId(ID_PICTURE);
    		
    		top.addView(image);
    		
    		// account picture 
    		if(showAccountIcon)
    		{
	    		ImageView account = new ImageView(getContext());
	    		int dip20 = Utils.getPixels(getContext(), 20);
	    		LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(dip20, dip20);
	    		al.rightMargin = Utils.getPixels(getContext(), 6);
	    		account.setLayoutParams(al);
	    		account.setId(ID_ACCOUNT);
	    		top.addView(account);
    		}
    		
    		//TextView
    		TextView name = new TextView(getContext());
    		name.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    		name.setGravity(Gravity.CENTER_VERTICAL);
    		name.setTextSize(TypedValue.COMPLEX_UNIT_SP , 20);
    		name.setId(ID_NAME);
    		top.addView(name);
    		
    		return top;
    		
    	}
    	
		@Override
		public int getPositionForSection(int section) {
			// Maps a section back to the first position sharing its letter. For sections B, B, C,
			// section 1 gives 0.
			return alphaIndexer.get(sections[section]);
		}

		@Override
		public int getSectionForPosition(int position) {
			// sections holds one entry per person, so a position is its own section.
			return position;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}
		
    }
    
    /**
     * Event fired on activity creation
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // creating custom title bar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        // creating user interface
        setContentView(createView());
        
        // Must run after setContentView, which makes the title container that Android fills
        // with a custom title. The base does nothing here, so titleCaption and titleSearch stay
        // null unless an override sets them.
        setCustomTitleFeatureInt();
        
        laySettings = new WidgetSettings(this, 0, WidgetSettings.WIDGET_TYPE_LIST_ITEM);
        
        // setting titlebar search action listener
        if(titleSearch != null)
        {
        	titleSearch.setOnClickListener(this);
        }
        
        // setting title text
        if(titleCaption != null)
        {
        	titleCaption.setTextAppearance(this, android.R.style.TextAppearance_WindowTitle);
        	titleCaption.setText(getWindowTitle());
        }
        else
        {
	        setTitle(getWindowTitle());
        }
        
        String acc_type = "", acc_name = "";
        
        // Getting account arguments
        Bundle params = getIntent().getExtras();
        if (params != null)
        {
        	if(params.containsKey(INPUT_ACCOUNT_ICON))
        		showAccountIcon = params.getBoolean(INPUT_ACCOUNT_ICON);
        	        	
        	if(params.containsKey(INPUT_ACCOUNT_NAME))
        		acc_name = params.getString(INPUT_ACCOUNT_NAME);
        	        	
        	if(params.containsKey(INPUT_ACCOUNT_TYPE))
        		acc_type = params.getString(INPUT_ACCOUNT_TYPE);
        }
        
        ArrayList<Person> a = getPersons(acc_name, acc_type);
        
        // The layout id is 0 because getView builds rows itself instead of inflating a resource.
        adapter = new PersonAdapter(this, 0, a);
        
		// attaching data adapter to list
        setListAdapter(adapter);
        
    }

    /**
     * Return id of the clicked contact as result
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The Intent action string is only a label; callers read OUTPUT_CONTACT_ID.
        Person p = adapter.getItem(position);
        Intent result = new Intent("update");
        result.putExtra(OUTPUT_CONTACT_ID, p.Id);
        setResult(RESULT_OK, result);
        finish();
    }
    
    
    protected void setCustomTitleFeatureInt(){
    	
    	
    }
    
    
	/**
	 * Action listener creating search dialog
	 */
	@Override
	public void onClick(View v) {
		if(v == titleSearch)
		{
	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

	    	// Get search text
	    	
	    	alert.setTitle(StringManager.getText("message_search_title"));
	    	alert.setMessage(StringManager.getText("message_search_text"));
	    	

	    	// Set an EditText view to get user input 
	    	final EditText input = new EditText(this);

	    	input.setText(searchFor);
	    	input.selectAll();
	    	alert.setView(input);

	    	
	    	// ok
	    	alert.setPositiveButton(StringManager.getText("common_ok"), new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		
	        		searchFor = input.getText().toString();
	        		searchOnList(searchFor);
	        	}
	        });

	    	// cancel
	    	alert.setNegativeButton(StringManager.getText("menu_cancel"), new DialogInterface.OnClickListener() {
	      		@Override
	      		public void onClick(DialogInterface dialog, int whichButton) {
	        		
	      		}
	    	});

	    	alert.show();
	    	// Called right after show(). The keyboard toggle is delayed so it reaches the dialog's
	    	// EditText.
	    	showVirturalKeyboard();
			
		}
				
	}
	
	/**
	 * Search for text 
	 * @param tekst - string to search for
	 */
	private void searchOnList(String tekst) {
		
		
		// Case-insensitive substring match. An empty search text matches every name, so it jumps
		// to the first row after the visible ones.
		String s = tekst.toLowerCase();
		
		final int first = list.getFirstVisiblePosition();
		final int last = list.getLastVisiblePosition();
				
		// search after currently visible item
		for(int i=last+1;i<adapter.persons.size();i++)
		{
			Person p =  adapter.persons.get(i);
			String s1 = p.Name.toLowerCase();
			
			if(s1.contains(s))
			{
				ensureVisible(i);
				return;
			}
		}
		
		// search before currently visible item
		for(int i=0;i<first;i++)
		{
			Person p =  adapter.persons.get(i);
			String s1 = p.Name.toLowerCase();
			
			if(s1.contains(s))
			{
				ensureVisible(i);
				return;
			}
		}
		
		// search in rest of currently visible item
		for(int i=first;i<last+1;i++)
		{
			Person p =  adapter.persons.get(i);
			String s1 = p.Name.toLowerCase();
			
			if(s1.contains(s))
			{
				ensureVisible(i);
				return;
			}
		}
		
		// Reached only when no name contains the text.
		Toast.makeText(this, StringManager.getText("message_no_item_found"), Toast.LENGTH_SHORT).show();		
	}
	
	/**
	 * Scrolls only when the row is at or outside the visible edges. A row strictly inside the
	 * visible range is left as it is.
	 */
	private void ensureVisible(int position)
	{
		final int pos = position;
		
		Boolean lastitem = list.getAdapter().getCount() == position + 1;
		
		if(position <= list.getFirstVisiblePosition())
		{
			// when requested position is before the first visible item in listview 
			list.post(new Runnable() {
		        @Override 
		        public void run() {
		        	list.setSelection(pos);
		        }
		    });					        				
		}
		else if(position >= list.getLastVisiblePosition() && !lastitem)
		{
			// when requested item is after the last visible item in listview [and it is not last item of list]
			
    		// placing item at the bottom of the list
			list.post(new Runnable() { 
		        @Override 
		        public void run() {
		        	// Puts the next row's top at the list's bottom edge, which leaves the matched
		        	// row as the last fully visible one. This is not used for the final row
		        	// because there is no next row.
		        	list.setSelectionFromTop(pos + 1, list.getHeight());
		        }
		    });					
		}		       			
		else if(position >= list.getLastVisiblePosition() && lastitem)
		{
			// later item is last item of list
			list.post(new Runnable() { 
		        @Override 
		        public void run() {
		        	list.setSelection(pos);
		        }
		    });					
		}
	}
	
	private void showVirturalKeyboard()
	{
		// workaround for showing virtual keyboard after Dialog is shown
	    final Timer timer = new Timer();   
	    // Runs 100 ms later on the Timer thread, after the dialog has had time to appear.
	    timer.schedule(new TimerTask() 
	    {   
	        @Override
	        public void run () 
	        {  
	        	InputMethodManager m = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        	
	        	if(m != null)	        	
	        		m.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
	        	timer.cancel();
	        }     
	        
	    }, 100);
	}
	
    /**
     * ListActivity finds its list and empty view through android.R.id.list and android.R.id.empty.
     * It shows the empty TextView by itself when the adapter has no rows.
     */
    LinearLayout createView(){
        LinearLayout top = new LinearLayout(this);
        
        LinearLayout.LayoutParams lp_ff = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        top.setLayoutParams(lp_ff);
        
        list = new ListView(this);
        list.setDivider(null); 
        list.setDividerHeight(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // With weight 1 the list takes the space left in the layout.
        lp.weight = 1;
        list.setLayoutParams(lp);
        list.setDrawSelectorOnTop(false);
        list.setFastScrollEnabled(true); // ListView is fast scrollable!!
        list.setId(android.R.id.list);
        
        top.addView(list);
        
        empty = new TextView(this);
        empty.setLayoutParams(lp_ff);
        empty.setText(StringManager.getText("contact_picker_nodata"));
        empty.setGravity(Gravity.CENTER);
        empty.setBackgroundResource(getItemResId());
        empty.setId(android.R.id.empty);
        
        top.addView(empty);
        
        
        return top;
    }
    
    
}
