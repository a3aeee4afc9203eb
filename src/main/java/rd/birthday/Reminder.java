/*
 * Builds an in-memory list of reminder events from the device contacts provider plus an optional
 * named database, and answers lookups over it. Init gathers rows through getContacts, which
 * queries birthday, anniversary, other and custom event rows, raw-contact account links and phone
 * and email rows. It then walks the contacts table, creating each Person that has a raw contact in
 * an allowed account and attaching that person's events. loadDatabase appends database events
 * afterwards, and sortEvents orders the combined list. The events list and persons table are then
 * read by the query and lookup methods, while allowedAccounts, read from shared preferences,
 * filters accounts during the walk.
 */
package rd.birthday;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import rd.common.Utils;

public class Reminder {

    /**
     * Used for the preferences file, every content resolver query and opening the database.
     */
    private Context context;

    /**
     * Public list of every loaded event; Init clears the old list object before swapping in a new
     * one, so a caller still holding the old reference sees it empty.
     */
    public ArrayList<Event> events = new ArrayList<Event>();
    /**
     * Keyed by contact id; only contacts with at least one allowed raw contact are stored.
     */
    private Hashtable<Long, Person> persons = new Hashtable<Long, Person>();

    /**
     * Null means any account type is allowed; otherwise only the listed types pass
     * isAllowedAccount.
     */
    public String[] allowedAccounts = null;

    /**
     * True only if the last loadDatabase call opened its database; it is reset to false at the
     * start of each call.
     */
    public boolean dbLoaded = false;

    public Reminder(Context context){
        this.context = context;
        // The account filter is read here so that it already applies to the first Init.
        refreshAccountsList();
    }

    /**
     * A value other than empty or "all" sets allowedAccounts, as a semicolon-separated list of
     * account types; empty or "all" sets it back to null, which allows every type.
     */
    public void refreshAccountsList(){
        SharedPreferences pref = context.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0);
        String accounts = pref.getString("accounts", "all");
        allowedAccounts = null;
        // A stored value of "a;b" gives {"a", "b"}, while "all" (an exact, case-sensitive match)
        // or an empty value keeps the null that allows every type.
        if (!Utils.isNullOrEmpty(accounts) && 0 != accounts.compareTo("all")) {
            allowedAccounts = accounts.split(";");
        }
    }

    public void Init(String dbname)
    {
        // Results are built in locals, so the current fields stay untouched while the provider
        // queries run.
        ArrayList<Event> levents = new ArrayList<Event>();
        Hashtable<Long, Person> lpersons = new Hashtable<Long, Person>();
        getContacts(levents, lpersons);

        events.clear();
        persons.clear();
        events = levents;
        persons = lpersons;

        // Contact events get calculateStaticVaraiables here and database events get it in
        // loadDatabase, so every event has been through it before sorting.
        for (Event e : events) {
            e.calculateStaticVaraiables();
        }

        // Database events must be appended before the sort so that both sets end up ordered
        // together.
        loadDatabase(dbname);
        sortEvents();
    }

    /**
     * Appends the database's events without removing earlier ones; a null or empty name skips
     * opening and leaves dbLoaded false. On an exception the events added so far stay in the list
     * and the error is only logged.
     */
    public void loadDatabase(String dbname){
        dbLoaded = false;
        if(dbname!=null&&dbname.compareTo("")!=0) {
            try {
                if(Database.Open(context, dbname)) {
                    dbLoaded = true;
                    ArrayList<Event> dbevents = Database.getEvents();
                    for (Event e : dbevents) {
                        e.calculateStaticVaraiables();
                        events.add(e);
                    }
                }
            }catch (Exception ex)
            {
                Log.e("BREMINDER", "Error opening database", ex);
            }
        }
    }

    /**
     * Drops every Event and LinkedEvent entry, then reloads the database and sorts again, while
     * contact-based types stay in place.
     */
    public void reloadDatabase(String dbname){

        // Matches are collected first because removing from an ArrayList inside its for-each loop
        // throws ConcurrentModificationException.
        ArrayList<Event> toRemove = new ArrayList<Event>();
        // remove other than Birthday and GMailEvents
        for(Event e : events){
            if(e.type==EventType.Event||e.type==EventType.LinkedEvent)
                toRemove.add(e);
        }
        for(Event e : toRemove)
            events.remove(e);

        loadDatabase(dbname);
        sortEvents();
    }

    /**
     * Returns the events whose NextOccurence falls between the start of today and the end of the
     * day nextEventDays ahead, with both ends inclusive. For example, on March 10 with
     * nextEventDays 3 the window runs from March 10 00:00:00 to March 13 23:59:59, and a value
     * below 1 is raised to 1.
     */
    public ArrayList<Event> getEvents(int nextEventDays){
        ArrayList<Event> result = new ArrayList<Event>();

        if(nextEventDays<1) nextEventDays=1;

        Calendar cal = Calendar.getInstance();
        // The Date constructor takes the year minus 1900 and a zero-based month, the same as
        // Calendar.MONTH, giving midnight today.
        Date now = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // Calendar.add rolls the month and year over, so December 30 plus 3 days gives January 2
        // of the next year.
        cal.add(Calendar.DAY_OF_MONTH, nextEventDays);
        Date eventup = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

        for(Event event : events){
            switch (event.type){
                case Birthday:
                case Anniversary:
                case GMail_Custom:
                case GMail_Other:
                case LinkedEvent:
                // Only the listed types are checked; any other type is never returned.
                case Event:
                    if(now.compareTo(event.NextOccurence)<=0)
                        if(event.NextOccurence.compareTo(eventup)<=0)
                            result.add(event);
                    break;
            }
        }

        return result;
    }

    /**
     * Reads every birthday row and makes one Event per contact and start date. A repeat row (same
     * contact id and same FirstOccurence, for example one from a second raw contact) adds another
     * data-row-id and raw-contact-id connection to the existing event instead. If an error occurs,
     * the rows read so far are returned.
     */
    private ArrayList<Event> getBirthdayEvents(){
        ArrayList<Event> result = new ArrayList<Event>();
        Cursor c = null;
        try {
            try {
                Uri dataUri = ContactsContract.Data.CONTENT_URI;
                String[] projection = new String[] { ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Event.START_DATE,
                        ContactsContract.CommonDataKinds.Event._ID,
                        "raw_contact_id"};
                // Only the mimetype is bound as a parameter; the birthday type constant is written
                // into the SQL text.
                String where = ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
                String[] whereParams = new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE };

                c = context.getContentResolver().query(dataUri, projection, where, whereParams, null);
                while(c.moveToNext()) {
                    Event e = new Event();
                    e.type= EventType.Birthday;
                    e.SetDate(c.getString(1));

                    boolean exist=false;
                    // Linear scan over the events collected so far, so the work grows with the
                    // square of the row count.
                    for(Event ee : result)
                    {
                        if(ee.person_id==c.getInt(0)&&ee.FirstOccurence.compareTo(e.FirstOccurence)==0){
                            exist=true;
                            ee.EventId.add(new Event.EventConnection(c.getLong(2), c.getLong(3)));
                            break;
                        }
                    }

                    if (!exist) {
                        e.setIconKey(IconDrawableEntry.BIRTHDAY);
                        e.Description = "";
                        e.person_id = c.getInt(0);
                        e.EventId.add(new Event.EventConnection(c.getLong(2), c.getLong(3)));
                        // Birthdays are the only contact events with ShowZodiac set to true.
                        e.ShowZodiac = true;
                        result.add(e);
                    }
                }
                c.close();

            } catch (Exception ex) { Log.e("BRECEIVER", "getBirthdayEvents exception: " + ex.getMessage(), ex); if (c != null) c.close(); }
        } catch (Throwable e){}
        return result;
    }

    /**
     * Reads the event rows of the given provider type, sorting them by the start date text from
     * its sixth character on; for a date stored as 1990-04-12 the key is 04-12, so rows are
     * ordered by month and day regardless of year. Other and custom rows read extra info from
     * DATA12, and anniversary rows get the anniversary type and icon.
     */
    private ArrayList<Event> getCustomEvents(int type){
        ArrayList<Event> result = new ArrayList<Event>();
        try {
            try {
                Uri dataUri = ContactsContract.Data.CONTENT_URI;
                String[] projection = new String[] { ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Event.START_DATE,
                        ContactsContract.CommonDataKinds.Event.LABEL,
                        ContactsContract.CommonDataKinds.Event._ID,
                        ContactsContract.Data.DATA12,
                        "raw_contact_id"
                };
                String where = ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + type;
                String[] whereParams = new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE };

                Cursor c = context.getContentResolver().query(dataUri, projection, where, whereParams, "substr(" + ContactsContract.CommonDataKinds.Event.START_DATE + ",6)");
                while(c.moveToNext())
                {
                    Event e = new Event();
                    e.SetDate(c.getString(1));
                    if(type==ContactsContract.CommonDataKinds.Event.TYPE_OTHER) {
                        e.type=EventType.GMail_Other;
                        e.deserializeExInfo(c.getString(4));
                    }
                    if(type==ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
                        e.type=EventType.GMail_Custom;
                        e.deserializeExInfo(c.getString(4));
                    }
                    if(type==ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY)
                    {
                        // An anniversary row whose FirstOccurence equals one already collected is
                        // added to that event as another connection and not kept as a new event.
                        boolean exist=false;
                        for(Event ee : result)
                        {
                            if(ee.FirstOccurence.compareTo(e.FirstOccurence)==0){
                                exist=true;
                                ee.EventId.add(new Event.EventConnection(c.getLong(3), c.getLong(5)));
                                break;
                            }
                        }
                        if(exist)
                            continue;
                        else {
                            e.type=EventType.Anniversary;
                            e.setIconKey(IconDrawableEntry.ANNIVERSARY);
                        }
                    }

                    // The provider's LABEL column becomes the description.
                    e.Description = c.getString(2);
                    e.ShowZodiac = false;
                    e.person_id = c.getInt(0);
                    e.EventId.add(new Event.EventConnection(c.getLong(3), c.getLong(5)));
                    result.add(e);
                }
                c.close();

            } catch (Exception ex) { Log.e("BRECEIVER", "getCustomEvents exception: " + ex.getMessage(), ex); }
        } catch (Throwable t){}
        return result;
    }

    /**
     * One phone or email row: eType is 0 for phone and 1 for email, and Type holds the provider's
     * subtype, such as home or work.
     */
    class ExtraContainer{
        public Long personId;
        public Integer Type;
        public String Value;
        public Integer eType;
    }

    /**
     * Fetches phone and email rows for all contacts in one query; the null projection returns
     * every column, so columns are looked up by name.
     */
    private ArrayList<ExtraContainer> getExtras(){
        ArrayList<ExtraContainer> extras = new ArrayList<ExtraContainer>();
        try {
            try {

                String where = ContactsContract.Data.MIMETYPE + " = ? OR " + ContactsContract.Data.MIMETYPE + " = ?";
                String[] whereParams = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
                Cursor allCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, whereParams, null);
                while (allCur.moveToNext()) {
                    String mime = allCur.getString(allCur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    ExtraContainer data = new ExtraContainer();
                    data.personId = allCur.getLong(allCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));

                    if (mime.compareTo(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) == 0) {
                        data.eType = 0;
                        data.Type = allCur.getInt(allCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        data.Value = allCur.getString(allCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        extras.add(data);

                    } else if (mime.compareTo(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) == 0) {

                        data.eType = 1;
                        data.Type = allCur.getInt(allCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        data.Value = allCur.getString(allCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        extras.add(data);
                    }
                }
                allCur.close();

            } catch (Exception ex) { Log.e("BRECEIVER", "getExtras exception: " + ex.getMessage(), ex); }
        } catch (Throwable t){}

        return extras;
    }

    /**
     * Matching is exact and case-sensitive: with allowedAccounts {"com.google"}, an atype of
     * "emulator" returns false, while a null list returns true for any type.
     */
    private boolean isAllowedAccount(String atype){

            boolean result = true;

            if (allowedAccounts != null) {
                result = false;
                for (int i = 0; i < allowedAccounts.length; i++) {
                    if (0 == allowedAccounts[i].compareTo(atype)) return true;
                }
            }

        return result;
    }

    /**
     * Fills lpersons and levents. Each contact with an allowed raw contact becomes a Person, and
     * each event of that contact is kept only if one of its connections resolves to one of that
     * person's allowed raw contacts. Events whose contact is never reached never enter levents.
     */
    private void getContacts(ArrayList<Event> levents, Hashtable<Long, Person> lpersons){
        int counter = 0;
        ArrayList<Event> birthdays = getBirthdayEvents();
        ArrayList<Event> anniversaries = getCustomEvents(ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY);
        ArrayList<Event> others = getCustomEvents(ContactsContract.CommonDataKinds.Event.TYPE_OTHER);
        ArrayList<Event> customs = getCustomEvents(ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM);

        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();

        // get raw links to accounts for ALL persons
        ArrayList<Object[]> rawConverter = new ArrayList<Object[]>();
        try {
        Cursor raw_c = resolver.query(android.provider.ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts.CONTACT_ID,ContactsContract.RawContacts._ID,ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME}, null, null, null);
        while (raw_c.moveToNext()){
            if(!raw_c.isNull(1) || !raw_c.isNull(2))
                rawConverter.add(new Object[] {raw_c.getLong(0), raw_c.getLong(1), raw_c.isNull(2)?"emulator":raw_c.getString(2), raw_c.isNull(3)?"emulator":raw_c.getString(3)});
        }
        raw_c.close();
        } catch (Exception ex) {
            // If this query fails, rawConverter holds only the rows read so far, and contacts
            // without an entry are skipped below because they have no account connection.
            Log.e(Const.APP_TAG, "getContacts (query raw contacts) exception: " + ex.getMessage(), ex);
        }


        ArrayList<ExtraContainer> extras = getExtras();
        Cursor c;

        // If the contacts query fails, the method returns with lpersons and levents left as they
        // are.
        try {
            c = resolver.query(uri, null, null, null, null);
        } catch (Exception ex) {
            Log.e(Const.APP_TAG, "getContacts (query contacts) exception: " + ex.getMessage(), ex);
            return;
        }

        // Scratch lists shared across all contacts; each event pass clears them when it finishes.
        ArrayList<Event> toDelete = new ArrayList<Event>();
        ArrayList<Event.EventConnection> toDeleteEC = new ArrayList<Event.EventConnection>();

        while (c.moveToNext()) {
            counter++;

            Long c_id = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
            String c_name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            Person p;

            try {
            // An id seen earlier reuses its stored Person instead of building a new one.
            if(!lpersons.containsKey(c_id)) {
                p = new Person();
                p.setName(c_name);
                p.Id = c_id;

                for (Object[] arr : rawConverter) {
                    if (((Long)arr[0]).compareTo(p.Id) == 0 && isAllowedAccount((String) arr[2]))
                        p.RawId.add(new Person.AccountConnection((Long) arr[1], (String) arr[3], (String) arr[2]));
                }

                // This skip happens before put, so a contact with no allowed account is never
                // stored and its events are never attached.
                if(p.RawId.size()==0) continue; // skip contacts without account connection or not in allowed account

                p.SetPicture(context, Images.getPictureMrUnknown());
                lpersons.put(p.Id, p);

                // Adds each phone or email row of this contact found by a linear scan of all
                // extras.
                for (ExtraContainer data : extras) {
                    if (data.personId.compareTo(c_id) == 0) {
                        if (data.eType.compareTo(0) == 0)      //phone
                            p.addPhoneNumber(data.Value, data.Type);
                        else if (data.eType.compareTo(1) == 0) //email
                            p.addeMail(data.Value, data.Type);
                    }
                }
            }
            else
                p = lpersons.get(c_id);

            } catch (Exception e) {
                Log.e("BRECEIVER", "getContacts (add person) exception: " + e.getMessage(), e);
                continue;
            }

            try {
            // For a birthday with connections from raw contacts 5 and 9, where only raw contact 5
            // belongs to an allowed account, the connection for 9 is dropped and the event is kept
            // with one connection.
            for(Event e: birthdays)
            {
                if(e.person_id == p.Id) {
                    e.person = p;

                    // Unresolved connections are gathered into toDeleteEC and removed afterwards,
                    // so the list is not changed while it is being indexed.
                    for(int i=0;i<e.EventId.size();i++) {
                        Event.EventConnection ec = e.EventId.get(i);
                        ec.account = p.getAccountByRawId(ec.sourceContactRawId);
                        if(ec.account==null) toDeleteEC.add(ec);
                    }
                    for(Event.EventConnection ec : toDeleteEC)
                        e.EventId.remove(ec);

                    toDeleteEC.clear();

                    if (e.EventId.size() > 0) {
                        // The birthday date is copied to the person only when the event is kept.
                        p.BirthdayDate = e.FirstOccurence;
                        levents.add(e);
                    }
                    // Matched events leave the birthdays pool whether kept or not, so later
                    // contacts do not scan them again.
                    toDelete.add(e);
                }
            }
            for(Event e: toDelete)
                birthdays.remove(e);

            toDelete.clear();
            }catch (Exception ex) { Log.e("BRECEIVER", "getContacts adding birthday: " + ex.getMessage(), ex); }

            // Same resolve, filter and removal steps as the birthday pass, applied to
            // anniversaries, without setting a date on the person.
            try {
            for(Event e: anniversaries)
            {
                if(e.person_id == p.Id) {
                    e.person = p;

                    for(int i=0;i<e.EventId.size();i++) {
                        Event.EventConnection ec = e.EventId.get(i);
                        ec.account = p.getAccountByRawId(ec.sourceContactRawId);
                        if(ec.account==null) toDeleteEC.add(ec);
                    }
                    for(Event.EventConnection ec : toDeleteEC)
                        e.EventId.remove(ec);
                    toDeleteEC.clear();

                    if (e.EventId.size() > 0)
                        levents.add(e);
                    toDelete.add(e);
                }
            }
            for(Event e: toDelete)
                anniversaries.remove(e);
            toDelete.clear();
            } catch (Exception ex) { Log.e("BRECEIVER", "getContacts adding anniversary: " + ex.getMessage(), ex); }

            // Same steps for events of the other type.
            try {
            for(Event e: others)
            {
                if(e.person_id == p.Id) {
                    e.person = p;

                    for(int i=0;i<e.EventId.size();i++) {
                        Event.EventConnection ec = e.EventId.get(i);
                        ec.account = p.getAccountByRawId(ec.sourceContactRawId);
                        if(ec.account==null) toDeleteEC.add(ec);
                    }
                    for(Event.EventConnection ec : toDeleteEC)
                        e.EventId.remove(ec);
                    toDeleteEC.clear();

                    if (e.EventId.size() > 0)
                        levents.add(e);
                    toDelete.add(e);
                }
            }
            for(Event e: toDelete)
                others.remove(e);
            toDelete.clear();
            } catch (Exception ex) { Log.e("BRECEIVER", "getContacts adding other event: " + ex.getMessage(), ex); }

            // Same steps for custom events.
            try {
            for(Event e: customs)
            {
                if(e.person_id == p.Id) {
                    e.person = p;

                    for(int i=0;i<e.EventId.size();i++) {
                        Event.EventConnection ec = e.EventId.get(i);
                        ec.account = p.getAccountByRawId(ec.sourceContactRawId);
                        if(ec.account==null) toDeleteEC.add(ec);
                    }
                    for(Event.EventConnection ec : toDeleteEC)
                        e.EventId.remove(ec);
                    toDeleteEC.clear();

                    if (e.EventId.size() > 0)
                        levents.add(e);
                    toDelete.add(e);
                }
            }
            for(Event e: toDelete)
                customs.remove(e);
            toDelete.clear();
            } catch (Exception ex) { Log.e("BRECEIVER", "getContacts adding custom: " + ex.getMessage(), ex); }
        }

        c.close();
    }

    /**
     * The order is whatever Event.EventComparator defines; getEvents and getEventById return
     * matches in this order.
     */
    public void sortEvents(){
        Event.EventComparator comparator = new Event.EventComparator();
        Collections.sort(events, comparator);
    }

    /**
     * When external is true, only Event and LinkedEvent entries are searched; otherwise every
     * other type is searched. Returns the first event that has any connection with this eventId,
     * or null if none has.
     */
    public Event getEventById(long eventid, boolean external){
        for(Event e : events){
            if(external) {
                if(!(e.type==EventType.LinkedEvent || e.type==EventType.Event)) continue;
            }
            else
            if(e.type==EventType.LinkedEvent || e.type==EventType.Event) continue;

            for(int i=0;i<e.EventId.size();i++) {
                Event.EventConnection ec = e.EventId.get(i);
                if(ec.eventId.compareTo(eventid)==0)
                    return e;
            }
        }
        return null;
    }

    public Person getPerson(Long id){
        // Returns null for an id that is not stored.
        return persons.containsKey(id)?persons.get(id):null;
    }

    /**
     * Returns the first person found with any connection whose rawContactId matches, or null if
     * none does.
     */
    public Person getPersonByRawId(Long id){
        for(Person p : persons.values())
        {
            for(int i=0;i<p.RawId.size();i++)
                if(p.RawId.get(i).rawContactId==id)
                    return p;
        }
        return null;
    }

    /**
     * Includes each person with at least one connection whose account type is "com.google", added
     * once because of the break, and returns them sorted.
     */
    public ArrayList<Person> getGMailPersons(){
        ArrayList<Person> result = new ArrayList<Person>();
        for(Person p : persons.values())
            for(Person.AccountConnection ac : p.RawId)
                if("com.google".equals(ac.account)) {
                    result.add(p);
                    break;
                }
        Collections.sort(result, new Person.PersonComparator());
        return result;
    }

    /**
     * Builds a new list of every stored person, sorted, so changing the list leaves the table
     * alone.
     */
    public ArrayList<Person> getAllPersons(){
        ArrayList<Person> result = new ArrayList<Person>();
        for(Person p : persons.values())
            result.add(p);
        Collections.sort(result, new Person.PersonComparator());
        return result;
    }

    /**
     * A null name or type becomes an empty string, so it matches only connections whose name or
     * type is empty. A sort failure is logged and the list is returned as it stands.
     */
    public ArrayList<Person> getAllPersons(String accountName, String accountType){
        ArrayList<Person> result = new ArrayList<Person>();

        if (accountName == null)
            accountName = "";

        if (accountType == null)
            accountType = "";

        for(Person p : persons.values())
            for (Person.AccountConnection ac : p.RawId) {
                if(ac.account.compareTo(accountType)==0&&ac.accountName.compareTo(accountName)==0) {
                    result.add(p);
                    break;
                }
            }

        try {
            Collections.sort(result, new Person.PersonComparator());
        }catch(Throwable t)
        {
            Log.e("BRECEIVER", "error sorting persons", t);
        }

        return result;
    }

    /**
     * Stores a new Person under the contact id found from the connection's raw contact id,
     * replacing any entry with that id; no event is added to events.
     */
    public Person registerNewPerson(Context c, String name, Date birthday, Person.AccountConnection account){

        Person p = new Person();
        p.setName(name);
        p.Id = Utils.getContactId(c, account.rawContactId);
        p.RawId.add(account);
        p.SetPicture(c, Images.getPictureMrUnknown());
        p.BirthdayDate = birthday;

        persons.put(p.Id, p);

        return p;
    }

    protected void getLinkedEvents(Person p, ContentResolver resolver){
        String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ?";
        String[] noteWhereParams = new String[]{p.Id.toString(),
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
        Cursor noteCur = resolver.query(ContactsContract.Data.CONTENT_URI,
                null, noteWhere, noteWhereParams, null);
        String note = "";
        if (noteCur.moveToFirst()) {
            note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.Data.DATA1));
        }
        noteCur.close();
    }

    /**
     * Returns the first Birthday event whose attached person has this id; events with no person
     * are passed over.
     */
    public Event getPersonBirthday(long personid){
        for(Event e : events)
        {
            if (e.type == EventType.Birthday&&e.person!=null&&e.person.Id==personid)
                return e;
        }
        return null;
    }
}
