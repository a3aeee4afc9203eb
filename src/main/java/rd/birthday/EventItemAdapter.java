/*
 * Adapts a list of EventItem rows for a list view and indexes it by month for fast scrolling. The
 * same list is held in events and passed to ArrayAdapter; getView hands each row to its item's
 * GetView with the adapter's mode, click listener and account-icon flag. Each add, remove or sort
 * rebuilds the month index, which maps each year/month to its first row.
 */
package rd.birthday;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class EventItemAdapter extends ArrayAdapter<EventItem> implements SectionIndexer {
	
	public ArrayList<EventItem> events;
	Context ctx;
	LayoutInflater vi;
	int mode;
	android.view.View.OnClickListener clickListener;
	public Boolean showAccountIcon = true;
        
        HashMap<Integer, Integer> alphaIndexer;
        MonthSection[] sections;

        /**
         * The index is built from the list as given, so an unsorted list gives sections in month
         * order but first rows in list order.
         */
        public EventItemAdapter(Context context, int textViewResourceId, ArrayList<EventItem> events, android.view.View.OnClickListener clicklisten, int mode) 
        {
                super(context, textViewResourceId, events);
                this.events = events;
                this.mode = mode;
                this.clickListener = clicklisten;
                this.ctx = context;
                this.vi =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                createIndexer();
        }
        
        /**
         * Maps a year/month key to the first list position in that month, e.g. March 2024 becomes
         * 202403. getMonth is zero-based and getYear counts from 1900, which explains the +1 and
         * +1900. sortItems, addIfNecessary and removeEvent rebuild it, as rows move.
         */
        private void createIndexer() {
        	alphaIndexer = new HashMap<Integer, Integer>();
            int size = events.size();
            int m, y;
            int minYear = 10000, maxYear = 0;

            for (int x = 0; x < size; x++) 
            {	
            	EventItem ei = events.get(x);
            	m = ei.event.NextOccurence.getMonth() + 1;
            	y = ei.event.NextOccurence.getYear() + 1900;
            	if(minYear>y) minYear = y;
            	if(maxYear<y) maxYear = y;
            	int idx = y*100 + m;
            	// remember the first position of each year/month
                if (!alphaIndexer.containsKey(idx))
                {
                        alphaIndexer.put(idx, x);
                }
            }
        
            DateFormatSymbols dfs = new DateFormatSymbols(); // you can pass a locale here
            String[] months = dfs.getShortMonths();
            ArrayList<MonthSection> sectionList = new ArrayList<MonthSection>(); 
            // Sections are made only for the earliest and latest years, months ascending. For a
            // list running from December 2023 to January 2024, they are Dec (202312) and Jan
            // (202401); on an empty list minYear stays 10000 and no section is made.
            for(m=1;m<13;m++) {
    			if(alphaIndexer.containsKey(minYear*100+m))
    				sectionList.add(new MonthSection(minYear*100+m,months[m-1]));
    		}
            if(minYear!=maxYear) {
	            for(m=1;m<13;m++) {
	    			if(alphaIndexer.containsKey(maxYear*100+m))
	    				sectionList.add(new MonthSection(maxYear*100+m,months[m-1]));
	    		}
            }
            sections = new MonthSection[sectionList.size()]; 
            sectionList.toArray(sections); 
            

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

                EventItem o = events.get(position);
                // showAccountIcon is a Boolean unboxed here, so it must not be null.
                return o.GetView(convertView, vi, clickListener, mode, ctx, showAccountIcon);
        }
        
        /**
         * Changes the flags and any bound button panels only; it does not call
         * notifyDataSetChanged.
         */
        public void clearExpansion() {
        	
        	for (int i = 0, length = events.size(); i < length; i++) {
        		EventItem o = events.get(i);
        		o.setExpanded(false);
	        }
        	
        }
        
        @Override
        public int getPosition(EventItem item) {
	        	
	        	for(int i = 0; i<events.size();i++) {
	        		if(events.get(i).event.getFirstEventId().compareTo(item.event.getFirstEventId())==0) {
	        			return i;
	        		}
	        	}
	        	return -1;
	        }
	        
	        public int getPosition(Event e) {
	        	
	        	for(int i = 0; i<events.size();i++) {
	        		if(events.get(i).event.getFirstEventId().compareTo(e.getFirstEventId())==0) {
	        			return i;
	        		}
	        	}
	        	return -1;
	        }
	        
	        /**
	         * Needs both the first event id and type to match and removes only the first such row;
	         * the index is rebuilt even when nothing matched. The list view is not notified here.
	         */
	        public void removeEvent(Event e) {
	        	int founded = -1;
	        	for (int index=0; index < events.size(); index++) {
	        		
	        		if (events.get(index).event.getFirstEventId().compareTo(e.getFirstEventId())==0) {
	        			if (events.get(index).event.getFirstEventType().compareTo(e.getFirstEventType())==0) {
	        				founded = index;
	        				break;
	        			}
	        		}
					
				}
	        	if (founded!=-1) events.remove(founded);
	        	createIndexer();
	        }
	        
	        /**
	         * Orders rows by next occurrence, then rebuilds the index so section start rows follow
	         * the new order.
	         */
	        public void sortItems(boolean withUpdate)
	        {
	        	EventItemComparator comparator = new EventItemComparator();
	        	Collections.sort(this.events, comparator);
	        	createIndexer();
	        	if (withUpdate) notifyDataSetChanged();
	        }
	        
	        /**
	         * Skips any event already present with the same first id and type; a new one is
	         * appended at the end, so sortItems is needed to put it in date order.
	         */
	        public void addIfNecessary(Event e, boolean lite) {
	        	
	        	int founded = -1;
	        	for (int index=0; index < events.size(); index++) {
	        		
	        		if (events.get(index).event.getFirstEventId().compareTo(e.getFirstEventId())==0) {
	        			if (events.get(index).event.getFirstEventType().compareTo(e.getFirstEventType())==0) {
	        				founded = index;
	        				break;
	        			}
	        		}
					
				}
	        	
	        	if (founded==-1) {
	        		events.add(new EventItem(e,lite));
	        		createIndexer();
	        	}
	        	
	        }
	        
	        public static class EventItemComparator implements Comparator<EventItem> {
				@Override
				public int compare(EventItem object1, EventItem object2) {
					return object1.event.NextOccurence.compareTo(object2.event.NextOccurence);
				}
			}

		/**
		 * A month section: idx is the year*100+month key into alphaIndexer, and name, the short
		 * month name, is what the fast scroller shows.
		 */
		class MonthSection {
			public String name;
			public Integer idx;
	
			@Override
			public String toString() {
				return name;
			}
	
			public MonthSection(Integer idx, String name)
			{
				this.idx = idx;
				this.name = name;
			}
		}

		@Override
		public int getPositionForSection(int section) 
		{
			// section must be within sections, or the array lookup throws.
			MonthSection ms = sections[section];
			return alphaIndexer.get(ms.idx);
		}

		@Override
		public int getSectionForPosition(int position) 
		{
			// The section whose first row is the nearest at or above the position.
			int section = 0;
			// With sections starting at rows 0, 5 and 9, position 7 picks section 1: row 5 is at
			// or above 7 and later than row 0, while row 9 is past it.
			for (int i = 0; i < sections.length; i++)
				if (alphaIndexer.get(sections[i].idx) <= position && alphaIndexer.get(sections[i].idx) >= alphaIndexer.get(sections[section].idx))
					section = i;
			return section;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

}
