/*
 * Shows the reminder's events in an expandable list inside a Main2 activity, which it uses for
 * settings, mode, handlers and item actions. onActivityCreated takes the fresh reminder; if there
 * is none, it registers a new one and asks the activity to create it; otherwise refreshReminder
 * builds the adapter and starts a LoaderThread that reports to the activity's progressHandler. The
 * activity then calls the public methods to search, refresh, delete, re-sort or repaint rows.
 * After changing the data they usually send a widget reload. Before a row is expanded,
 * clearExpansion is called on the adapter.
 */
package rd.birthday.reminder.lite;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

import rd.birthday.Database;
import rd.birthday.Event;
import rd.birthday.EventItem;
import rd.birthday.EventType;
import rd.birthday.IconDrawableEntry;
import rd.birthday.LoaderThread;
import rd.birthday.Reminder;
import rd.birthday.ReminderHolder;
import rd.birthday.Settings;
import rd.birthday.WidgetSettings;
import rd.common.StringManager;
import rd.common.Utils;

public class MainList extends SherlockFragment implements AdapterView.OnItemClickListener,View.OnClickListener {
	private ListView listview;

	public Main2 Parent;

	private EventItemAdapter m_adapter;
	private LoaderThread progressThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A static layout setting shared by all EventItems, created once with widget id 0 and the
		// list-item type.
		if (EventItem.laySettings == null) {
			EventItem.laySettings = new WidgetSettings(this.getSherlockActivity(),0, 
					WidgetSettings.WIDGET_TYPE_LIST_ITEM);
		}
		// The cast requires the hosting activity to be a Main2; any other host throws
		// ClassCastException.
		Parent=(Main2) getSherlockActivity();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.frg_mainlist, container, false);
		this.listview=(ListView) view.findViewById(R.id.listview);
		// This text view is shown in place of the list when setAdapter finds no events.
		this.nodata=(TextView) view.findViewById(R.id.nodata);

		

		// With no divider and zero height, the rows touch each other.
		listview.setDivider(null);
		listview.setDividerHeight(0);
		listview.setOnItemClickListener(this);
		listview.setFastScrollEnabled(true);
		listview.setScrollingCacheEnabled(true);
		setListViewBackground();

		this.listview.setOnCreateContextMenuListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Reminder r=ReminderHolder.getFreshReminder();

		// Any exception from CreateReminder is ignored, and the new Reminder stays registered in
		// ReminderHolder.
		if(r==null){			
			//onnull begin bg load
			r=new Reminder(this.getSherlockActivity().getApplicationContext());			
			ReminderHolder.setReminder(r);			
			try{
				Parent.CreateReminder();				
			}
			catch(Exception e){				
			}	
		}
		else
			refreshReminder(r);		
	}

	/**
	 * The storage file is passed only when "storage" is on, otherwise an empty string. The adapter
	 * is built at once from current data, before the thread starts changing them.
	 */
	public void refreshReminder(Reminder r){
		// Rebuilds the adapter unconditionally, from the data as it is before the thread starts.
		setAdapter(false);		

		progressThread = new LoaderThread(Parent.progressHandler, r, Parent.settings.
				getBoolean("storage",false)?Parent.settings.getString("storageFile",""):"");
		progressThread.start();
	}	



	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// Tapping an expanded row collapses it. Tapping a collapsed row first calls clearExpansion
		// and then expands it. fitItem then scrolls the row into view.
		EventItem item=m_adapter.events.get(position);
		if(item.getExpanded()){
			item.setExpanded(false);
		}
		else{
			m_adapter.clearExpansion();
			item.setExpanded(true);	
		}
		v.forceLayout();
		fitItem(position);

	}	

	public void refreshListWithAppearance(){
		setListViewBackground();

		// The icon keys come from the settings, defaulting to their current values, and are
		// reapplied to birthday, anniversary and custom events. zodiacSetImage is flagged on every
		// item.
		IconDrawableEntry.BIRTHDAY=(Parent.settings.getString("iconBirthday",IconDrawableEntry.BIRTHDAY));
		IconDrawableEntry.ANNIVERSARY=(Parent.settings.getString("iconAnniversary",IconDrawableEntry.ANNIVERSARY));
		IconDrawableEntry.CUSTOM=(Parent.settings.getString("iconCustom",IconDrawableEntry.CUSTOM));

		if(m_adapter!=null){
			for(EventItem e:m_adapter.events){
				if(e.event.type==EventType.Birthday){
					e.event.setIconKey(IconDrawableEntry.BIRTHDAY);}
				if(e.event.type==EventType.Anniversary){
					e.event.setIconKey(IconDrawableEntry.ANNIVERSARY);}
				if(e.event.type==EventType.GMail_Custom){
					e.event.setIconKey(IconDrawableEntry.CUSTOM);}
				e.zodiacSetImage=true;
			}
			m_adapter.showAccountIcon=Parent.settings.getBoolean("showAccountIcon",true);
			m_adapter.setFull(Parent.settings.getBoolean("showPRO",true));
			m_adapter.notifyDataSetChanged();	
		}
	}	

	/**
	 * Case-insensitive search that starts below the visible window and wraps around. For example,
	 * with rows 5..9 visible out of 20, it checks 10..19, then 0..4, then 5..9. The first hit is
	 * expanded and scrolled to; if there is no hit, a toast is shown.
	 */
	public void searchOnList(String tekst) {
		if(m_adapter!=null){
			tekst=tekst.toLowerCase();

			int first=listview.getFirstVisiblePosition();
			int last=listview.getLastVisiblePosition();

			for(int i=last+1;i<m_adapter.events.size();i++){
				EventItem ei=m_adapter.events.get(i);
				String s=ei.event.GetHeaderText().toLowerCase();
				if(s.contains(tekst)){
					if(!ei.getExpanded()){	
						m_adapter.clearExpansion();
						ei.setExpanded(true);						
					}
					ensureVisible(i);						
					return;
				}
			}
			for(int i=0;i<first;i++){				
				EventItem ei=m_adapter.events.get(i);
				String s=ei.event.GetHeaderText().toLowerCase();
				if(s.contains(tekst)){					
					if(!ei.getExpanded()){
						m_adapter.clearExpansion();
						ei.setExpanded(true);						
					}
					ensureVisible(i);
					return;
				}
			}

			for(int i=first;i<last+1;i++){
				EventItem ei=m_adapter.events.get(i);
				String s=ei.event.GetHeaderText().toLowerCase();
				if(s.contains(tekst)){					
					if(!ei.getExpanded()){
						m_adapter.clearExpansion();
						ei.setExpanded(true);						
					}
					ensureVisible(i);
					return;
				}
			}
			Toast.makeText(Parent, StringManager.getText("message_no_item_found"), Toast.LENGTH_SHORT).show();				
		}
	}

	/**
	 * A birthday or anniversary whose type and FirstOccurence match another item with a different
	 * first id is merged into that item. Its connections are appended there and its own row is
	 * removed, so one row covers both. The list is then re-sorted and scrolled to the event.
	 */
	public void refreshEvent(long eventId, boolean external){
		Event e = ReminderHolder.getReminder().getEventById(Long.valueOf(eventId), external);

		if(e.type==EventType.Anniversary || e.type==EventType.Birthday){
			EventItem thesame=null;
			for(EventItem ei:m_adapter.events){
				if(ei.event.getFirstEventId().compareTo(e.getFirstEventId())!=0 && ei.event.type==e.type){
					if(ei.event.FirstOccurence.compareTo(e.FirstOccurence)==0){
						thesame=ei;		
						break;
					}
				}
			}	
			if(thesame!=null){
				for(Event.EventConnection ec:e.EventId){
					thesame.event.EventId.add(ec);					
				}
				thesame.accountSetImage=true;
				m_adapter.removeEvent(e);
				e=thesame.event; 
			}
		}	
		m_adapter.addIfNecessary(e, false);
		ReminderHolder.getReminder().sortEvents();
		m_adapter.sortItems(true);
		ensureVisible(m_adapter.getPosition(e));
		
		WidgetProvider.sendReload(Parent);
	}


	/**
	 * Reloads the shared layout settings and flags every row to rebuild its layout on the next
	 * draw.
	 */
	public void repaintItemsLayouts(){
		if(EventItem.laySettings!=null)
			EventItem.laySettings.Load();
		if(m_adapter!=null){			
			for(EventItem ei:m_adapter.events){				
				ei.shouldRepaintLayout=true;
			}
			m_adapter.notifyDataSetChanged();
		}
	}
	
	public void notifyDataSetChanged(){
		if(m_adapter!=null)
			m_adapter.notifyDataSetChanged();
	}

	/**
	 * EventType.Event entries are deleted from the local Database; other types are deleted through
	 * the content resolver, and a deleted birthday clears the person's BirthdayDate. An unknown id
	 * changes nothing.
	 */
	public void deleteEvent(long eventId, boolean external){
		Event e = ReminderHolder.getReminder().getEventById(Long.valueOf(eventId), external);
		if(e!=null){
			if(e.type==EventType.Event){
				Database.deleteEvent(e);				
				ReminderHolder.getReminder().events.remove(e);
			}
			else{
				e.deleteEventData(Parent.getContentResolver());
				if(e.type==EventType.Birthday && e.person!=null)
					e.person.BirthdayDate=null;	
				ReminderHolder.getReminder().events.remove(e);	
			}			
			m_adapter.removeEvent(e);				
			m_adapter.notifyDataSetChanged();
			WidgetProvider.sendReload(Parent);
		}
	}

	/**
	 * If the row is first visible, it is scrolled to the top. If it is last visible but not the
	 * final row, the next row is placed with its top at the list's bottom edge, so the tapped row
	 * ends there. If it is the final row, it is selected.
	 */
	private void fitItem(int position){

		Boolean lastitem=listview.getAdapter().getCount()==position+1;
		if(position==listview.getFirstVisiblePosition()){
			listview.setSelection(position);
		}
		if(position==listview.getLastVisiblePosition() && !lastitem){			
			listview.setSelectionFromTop(position+1, listview.getHeight());
		}			
		if(position==listview.getLastVisiblePosition() && lastitem ){			
			listview.setSelection(position);
		}
	}

	/**
	 * Uses the same rules as fitItem, but also covers rows outside the visible range. The scroll
	 * is posted so it runs after pending layout, such as a re-sort or adapter change. pos is final
	 * so the Runnables can capture it.
	 */
	public void ensureVisible(int position){
		final int pos=position;
		Boolean lastitem=listview.getAdapter().getCount()==position+1;
		
		if(position<=listview.getFirstVisiblePosition()){
			listview.post(new Runnable() {
				public void run() {
					listview.setSelection(pos);
				}
			});
		}
		else if(position>=listview.getLastVisiblePosition() && !lastitem){	
			listview.post(new Runnable() {
				public void run() {
					listview.setSelectionFromTop(pos+1,listview.getHeight());
				}
			});
		}		
		else if(position>=listview.getLastVisiblePosition() && lastitem ){			
			listview.post(new Runnable() {
				public void run() {
					listview.setSelection(pos);
				}
			});
		}				
	}	

	/**
	 * With a background image, the cache hint is transparent so scrolling does not paint a solid
	 * color; otherwise the color serves as both background and hint.
	 */
	public void setListViewBackground(){
		if(!Utils.isNullOrEmpty(Settings.getSettings().ListViewBkgImage)){
			listview.setCacheColorHint(Color.TRANSPARENT);
			listview.setBackgroundDrawable(Drawable.createFromPath(Settings.getSettings().ListViewBkgImage));
		}
		else{
			listview.setBackgroundColor(Settings.getSettings().ListViewBkgColor);
			listview.setCacheColorHint(Settings.getSettings().ListViewBkgColor);
		}	
	}


	/**
	 * Row image buttons carry an EventItem.ButtonAction tag, which is forwarded to the activity.
	 */
	public void onClick(View v) {
		if(ImageButton.class.isInstance(v)){
			EventItem.ButtonAction ba=(EventItem.ButtonAction) ((ImageButton)v).getTag();
			Parent.doItemAction(ba);
		}
	}

	private TextView nodata;
	/**
	 * When whenNullOnly is true and an adapter already exists, nothing happens and false is
	 * returned. Otherwise the list is rebuilt and true is returned. The first visible index and
	 * its top offset are saved so the posted Runnable can restore the scroll position before
	 * showing the list again.
	 */
	public boolean setAdapter(boolean whenNullOnly) {
		boolean handled = false;
		if (whenNullOnly && m_adapter != null) {
		} else {
			int index = listview.getFirstVisiblePosition();
			View v = listview.getChildAt(0);
			int top = (v == null) ? 0 : (v.getTop());

			ArrayList<Event> e;
			// Normal mode shows every event. Other modes show only events within "considerDays"
			// (default 3).
			if(this.Parent.mode==EventItem.MODE_NORMAL)
				e=ReminderHolder.getReminder().events;
			else
				e=ReminderHolder.getReminder().getEvents(Parent.settings.getInt("considerDays", 3));
			if (e!= null && e.size() > 0) {
				listview.setVisibility(View.INVISIBLE);
				nodata.setVisibility(View.GONE);
				ArrayList<EventItem> ei = new ArrayList<EventItem>(e.size());
				for (Event ee : e)
					ei.add(new EventItem(ee,!Main2.showPro));

				m_adapter = new EventItemAdapter(Parent, R.layout.event_row, ei, this, Parent.mode,Main2.listParameters);
				m_adapter.showAccountIcon=Parent.settings.getBoolean("showAccountIcon",true);

				listview.setAdapter(m_adapter);

				m_adapter.notifyDataSetChanged();

				// An anonymous Runnable stores index and top through setParams, because the locals
				// are not final.
				listview.post(new Runnable() {
					private int index;
					private int top;
					public Runnable setParams(int index, int top) {
						this.index = index;
						this.top = top;
						return (this);
					}

					public void run() {						
						listview.setSelectionFromTop(index, top);
						listview.setVisibility(View.VISIBLE);
					}
				}.setParams(index, top));

				WidgetProvider.sendReload(Parent);
			} else {				
				// With no events, the list is removed from the layout and the localized "no data"
				// text is shown instead.
				listview.setVisibility(View.GONE);
				nodata.setVisibility(View.VISIBLE);
				nodata.setText(StringManager.getText("main_nodata"));
			}
			handled = true;
		}
		return handled;
	}
	
	public void setListEnabled(boolean state){
		this.listview.setEnabled(state);
	}
}
