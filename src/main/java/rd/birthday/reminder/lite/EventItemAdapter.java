/*
 * Backs an Android list of EventItem rows and supplies fast-scroll sections for it. The rows are
 * kept sorted by an EventItemComparator built from listParameters. After each sort or removal a
 * section index is rebuilt: alphaIndexer maps a section key to the first row with that key, and
 * sections holds those keys in display order. getPositionForSection and getSectionForPosition read
 * only these two fields, so they match the row order from the last rebuild. Each row view is built
 * by its EventItem from the shared inflater, click listener and mode.
 */
package rd.birthday.reminder.lite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import rd.birthday.Event;
import rd.birthday.EventItem;
import rd.birthday.EventListParameters;
import rd.common.Utils;

public class EventItemAdapter extends BaseAdapter implements SectionIndexer
{
    /**
     * The caller's list is held, not copied, and replaceData clears and refills this same object.
     */
    public ArrayList<EventItem> events;
    public Boolean showAccountIcon = true;
    int mode;
    public EventListParameters listParameters = new EventListParameters();

    View.OnClickListener clickListener;
    Context ctx;
    LayoutInflater vi;

    /**
     * Maps a section key to its first row position. The key is an upper-cased code point, a month
     * 1..12, or year*100+month, depending on SortType.
     */
    public HashMap<Integer, Integer> alphaIndexer = null;
    public MonthSection[] sections = null;

    public EventItemAdapter(Context context, int textViewResourceId, ArrayList<EventItem> events, View.OnClickListener clicklisten, int mode, EventListParameters params)
    {
        this.events = events;

        this.mode = mode;

        if (params != null)
            listParameters = params;
        clickListener = clicklisten;
        ctx = context;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // sortItems also builds the indexer, after the sort, because the indexer records
        // positions in the sorted order.
        sortItems(false);
    }

    private void createIndexer()
    {
        // For any SortType without a case here, the previous index stays in place.
        switch (listParameters.SortType)
        {
            case ByName:
                createByNameIndexer();
                break;
            case ByDateFromStart:
                createFromStartIndexer();
                break;
            case ByDateFromNow:
                createFromNowIndexer();
                break;
        }
    }

    /**
     * Creates one section per distinct first character of the display name, in the order the
     * characters first appear. Rows with a null, empty or blank name get no section.
     */
    private void createByNameIndexer()
    {
        alphaIndexer = new HashMap<Integer, Integer>();
        ArrayList<MonthSection> sectionList = new ArrayList<MonthSection>();

        int size = events.size();

        for (int x = 0; x < size; x++)
        {
            EventItem ei = events.get(x);
            String s1;
            // A person's name is built as second name, a space, then first name, with null parts
            // treated as empty. For example, null and "ann" give " ann", which trims to "ann" and
            // falls in section 'A'.
            if (ei.event.person != null)
                s1 = (ei.event.person.SecondName == null ? "" : ei.event.person.SecondName) + " " + (ei.event.person.FirstName == null ? "" : ei.event.person.FirstName);
            else
                s1 = ei.event.Title;

            if (!Utils.isNullOrEmpty(s1) && !Utils.isNullOrEmpty(s1.trim()))
            {
                s1 = s1.trim();
                int m = s1.toUpperCase().codePointAt(0);

                // Keying on the upper-cased code point puts 'a' and 'A' in the same section.
                int idx = m;
                // Rows are visited in sorted order, so the first row seen for a key is where its
                // section starts. Later rows with the same key are ignored.
                if (!alphaIndexer.containsKey(idx))
                {
                    alphaIndexer.put(idx, x);
                    String title = "" + ((char) m);
                    MonthSection ms = new MonthSection(m, title);
                    sectionList.add(ms);
                }
            }
        }

        sections = new MonthSection[sectionList.size()];
        sectionList.toArray(sections);
    }

    private void createFromStartIndexer()
    {
        alphaIndexer = new HashMap<Integer, Integer>();

        int size = events.size();

        for (int x = 0; x < size; x++)
        {
            EventItem ei = events.get(x);

            // Date months run 0..11, so adding 1 gives 1..12, which the months[m - 1] lookup below
            // relies on.
            int m = ei.event.NextOccurence.getMonth() + 1;

            int idx = m;
            if (!alphaIndexer.containsKey(idx))
            {
                alphaIndexer.put(idx, x);
            }
        }

        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getShortMonths();

        ArrayList<MonthSection> sectionList = new ArrayList<MonthSection>();
        // Sections are listed in calendar month order, whatever the row order is.
        for (int m = 1; m < 13; m++)
        {
            if (alphaIndexer.containsKey(m))
            {
                String title = months[m - 1];
                MonthSection ms = new MonthSection(m, title);
                sectionList.add(ms);
            }
        }
        sections = new MonthSection[sectionList.size()];
        sectionList.toArray(sections);
    }

    private void createFromNowIndexer()
    {
        alphaIndexer = new HashMap<Integer, Integer>();

        int size = events.size();

        // y1 and y2 track the earliest and latest next-occurrence year. 10000 and 0 are starting
        // bounds that any real year replaces.
        int y1 = 10000;
        int y2 = 0;

        for (int x = 0; x < size; x++)
        {
            EventItem ei = events.get(x);

            int m = ei.event.NextOccurence.getMonth() + 1;
            int y = ei.event.NextOccurence.getYear() + 1900;

            if (y1 > y)
                y1 = y;

            if (y2 < y)
                y2 = y;

            // key combines year and month (month 1..12)
            int idx = y * 100 + m;
            if (!alphaIndexer.containsKey(idx))
            {
                alphaIndexer.put(idx, x);
            }
        }

        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getShortMonths();

        ArrayList<MonthSection> sectionList = new ArrayList<MonthSection>();
        // Months of the earliest year are listed first, then months of the latest year. For
        // example, rows in months 11 and 12 of year Y and month 1 of Y+1 give keys Y*100+11,
        // Y*100+12 and (Y+1)*100+1, in that order.
        for (int m = 1; m < 13; m++)
        {
            if (alphaIndexer.containsKey(y1*100+m))
            {
                String title = months[m - 1];
                MonthSection ms = new MonthSection(y1*100+m, title);
                sectionList.add(ms);
            }
        }
        // When all rows share one year, this second pass is skipped, since it would add every
        // section a second time.
        if (y1 != y2)
        for (int m = 1; m < 13; m++)
        {
            if (alphaIndexer.containsKey(y2*100+m))
            {
                String title = months[m - 1];
                MonthSection ms = new MonthSection(y2*100+m, title);
                sectionList.add(ms);
            }
        }
        sections = new MonthSection[sectionList.size()];
        sectionList.toArray(sections);
    }

    public void replaceData(ArrayList<EventItem> events, EventListParameters params)
    {
        // The incoming elements are copied into the held list, so the argument list and the
        // adapter's list remain separate objects.
        this.events.clear();
        this.events.addAll(events);
        if (params != null)
            listParameters = params;

        // Sorting and re-indexing (both in sortItems) happen before the notify, so the view never
        // reads stale section positions.
        sortItems(false);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        EventItem o = events.get(position);
        // Each EventItem builds its row itself, reusing convertView when given one.
        return o.GetView(convertView, vi, clickListener, mode,ctx,showAccountIcon);
    }

    public void clearExpansion()
    {
        // Only the item flags are reset here and no notify is sent, so the list redraws only when
        // something else notifies it.
        for (int i = 0; i < events.size(); i++)
        {
            EventItem o = events.get(i);
            o.setExpanded(false);
        }
    }

    public void setFull(Boolean value)
    {
        for (int i = 0; i < events.size(); i++)
        {
            EventItem o = events.get(i);
            o.setFull(value);
        }
    }

    /**
     * Matches on first event id alone and returns the first matching row, or -1 if none matches;
     * the event type is not compared.
     */
    public int getPosition(EventItem item)
    {
        for (int i = 0; i < events.size(); i++)
        {
            if (events.get(i).event.getFirstEventId().compareTo(item.event.getFirstEventId()) == 0)
                return i;
        }
        return -1;
    }

    public int getPosition(Event e)
    {
        for (int i = 0; i < events.size(); i++)
        {
            if (events.get(i).event.getFirstEventId().compareTo(e.getFirstEventId()) == 0)
                return i;
        }
        return -1;
    }

    /**
     * Matches on both first event id and type and removes at most one row. The index is rebuilt
     * even when nothing matched, but no notify is sent.
     */
    public void removeEvent(Event e)
    {
        int founded = -1;
        for (int i = 0; i < events.size(); i++)
        {
            if (events.get(i).event.getFirstEventId().compareTo(e.getFirstEventId()) == 0 &&
                    events.get(i).event.getFirstEventType().compareTo(e.getFirstEventType()) == 0)
                founded = i;
            if (founded != -1)
                break;
        }

        if (founded != -1)
            events.remove(founded);
        createIndexer();
    }

    /**
     * Pass false when no redraw is wanted yet, as in the constructor, or when the caller notifies
     * on its own, as replaceData does.
     */
    public void sortItems(boolean notify)
    {
        EventItemComparator comparator = new EventItemComparator(listParameters);
        Collections.sort(events,comparator);
        createIndexer();

        if (notify)
            notifyDataSetChanged();
    }

    /**
     * Appends a row only when no existing row has the same first event id and type. The new row
     * goes at the end; sortItems then redoes the sort and the index.
     */
    public void addIfNecessary(Event e, boolean lite)
    {
        int founded = -1;
        for (int i = 0; i < events.size(); i++)
        {
            if (events.get(i).event.getFirstEventId().compareTo(e.getFirstEventId()) == 0 &&
                    events.get(i).event.getFirstEventType().compareTo(e.getFirstEventType()) == 0)
                founded = i;
            if (founded != -1)
                break;
        }

        if (founded == -1)
        {
            events.add(new EventItem(e, lite));
        }
    }

    @Override
    public int getPositionForSection(int section)
    {
        // section is an index into sections; the row comes from alphaIndexer under that section's
        // key.
        MonthSection ms = (MonthSection) sections[section];
        int idx = alphaIndexer.get(ms.idx);
        return idx;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        // The section whose first row is the nearest at or above the position.
        int section = 0;
        // Example: with sections starting at rows 0, 5 and 12, position 7 picks section 0, then
        // section 1 (5 <= 7 and 5 >= 0), and rejects section 2 because 12 > 7, so the result is 1.
        for (int i = 0; i < sections.length; i++)
            if (alphaIndexer.get(sections[i].idx) <= position && alphaIndexer.get(sections[i].idx) >= alphaIndexer.get(sections[section].idx))
                section = i;
        return section;
    }

    @Override
    public Object[] getSections()
    {
        return sections;
    }

    class MonthSection
    {
        public Integer idx;
        public String name;

        public String toString()
        {
            return name;
        }

        public MonthSection(Integer idx, String name)
        {
            this.idx = idx;
            this.name = name;
        }
    }

    @Override
    public int getCount()
    {
        // A null list reports zero rows.
        return (events == null ? 0 : events.size());
    }

    @Override
    public Object getItem(int position)
    {
        return events.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Each row's id is its first event id.
        return events.get(position).event.getFirstEventId();
    }

    /**
     * Sorts rows by their events through Event.EventComparator. A null params falls back to a new
     * EventListParameters.
     */
    public static class EventItemComparator implements Comparator<EventItem>
    {
        Event.EventComparator comparator;

        public EventItemComparator(EventListParameters params)
        {
            EventListParameters p = params;
            if (params == null)
                p = new EventListParameters();

            comparator = new Event.EventComparator(p);
        }

        public int compare(EventItem object1, EventItem object2)
        {
            return comparator.compare(object1.event, object2.event);
        }
    }
}
