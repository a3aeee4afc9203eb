/*
 * Imports birthdays and other dates from Facebook friends, a CSV file or an XML file, matches each
 * entry to phone contacts by name, lets the user choose per person and per date what should
 * happen, then writes contacts and events. Pressing start reads the options into fields and begins
 * a load: a worker thread starts at once for files, and for Facebook only after authorization
 * succeeds. The load fills the static items list with SyncPerson entries, each holding SyncItem
 * dates. Workers report through sendProgressMessage to progressHandler, which runs on the UI
 * thread, updates the progress dialog and, on 'end', sorts the list and binds SyncItemAdapter.
 * Context menus on the rows' action buttons change a person's or a single date's action, and the
 * save button runs doSaveWork on another thread, which adds contacts, adds or updates events and
 * finishes the activity with a result.
 */
package rd.birthday;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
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

import rd.common.ImagesBase;
import rd.common.StringManager;
import rd.common.Utils;

/**
 * Acts as its own listener for three kinds of events: view clicks (start, save, expander, account
 * button), dialog clicks (folder and account pickers) and item selection on the import-type
 * spinner. Most state lives in fields so the worker threads, the handler and the menu callbacks
 * can share it.
 */
public class FacbookSync extends Activity implements View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener {

   
    
    /**
     * Request code checked in onActivityResult; a result with this code links the person from the
     * last opened context menu to the picked contact.
     */
    public static final int ACTIVITY_REQUEST_PICK_CONTACT = 44;

    /**
     * Facebook client, created only when a Facebook import starts; while it is non-null it
     * receives activity results for authorization and is logged out in onDestroy.
     */
    protected Facebook fb;
    /**
     * Callback for the authorization dialog; startWork creates it for Facebook imports only.
     */
    protected AuthorizeListener fc_listener;
    /**
     * Shared progress dialog, created for loading in startWork and for saving on the save button,
     * and set to null by the handler when dismissed, so handler messages must only arrive while
     * one is showing.
     */
    protected ProgressDialog progressDialog;
    protected Button btnStart;
    protected Button btnSave;
    protected LinearLayout pnlOptions;
    protected LinearLayout pnlOptionsContent;
    protected TextView info;
    protected RelativeLayout dataView;
    protected LinearLayout emptyView;
    /**
     * Total shown in the progress text; it holds the load total during import and is overwritten
     * with the person count when saving starts.
     */
    protected int friendsCount = 0;
    protected ListView list;
    protected SyncItemAdapter adapter;
    /**
     * Holds the activity itself, for the Facebook calls and message dialogs made from inside
     * anonymous classes.
     */
    protected Activity host;
    
    /**
     * Resource ids for the default row picture, the event icons, the action button and the options
     * panel; they are read whenever views are built.
     */
    protected int drawableMrUnknown;
    protected int drawableIconBirthday;
    protected int drawableIconAnniversary;
    protected int drawableIconCustom;
    protected int drawableSmallCombo;
    protected int drawableShrink;
    protected int drawableExpand;
    protected int drawableBackground;
    /**
     * Icons handed to the FolderPicker when a file import is chosen.
     */
    protected Drawable drawableFile;
    protected Drawable drawableFolderClosed;
    protected Drawable drawableFolderUpClosed;
    protected Drawable drawableFolderUpOpen;
    protected Drawable drawableFolderOpen;
    protected int layout_syncitem;
    protected int layout_picture;
    protected int layout_lblPersonName;
    protected int layout_lblAction;
    protected int layout_chkActive;
    /**
     * Account that new contacts and contact events are written to; createView sets the first value
     * and the account picker replaces it.
     */
    protected Account selectedAccount;
    ImageView imgOptionsExpander;    
   
    
    /**
     * Context menu item ids. MENU_NOTHING and MENU_UPDATE appear in both the person menu and the
     * date menu, and onContextItemSelected tells them apart by whether contextSyncItem is set.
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
     * Person and date of the row whose action button opened the context menu; contextSyncItem
     * stays null for a person row. Both are cleared after most menu choices.
     */
    SyncPerson contextPersonItem;
    SyncItem contextSyncItem;
    
    Spinner cbxDefaultAction;
    ArrayAdapter<Object> adapterDefaultAction;
        
    Button cbxGMailAccount;

    Spinner cbxGroup;
    ArrayAdapter<String> adapterGMailGroup;    
    /**
     * Maps each contact group title shown in cbxGroup to its group id; doSaveWork looks up the
     * selected title here.
     */
    Hashtable<String, Integer> groups;
        
    Spinner cbxImportType;
    ArrayAdapter<String> adapterImportType;
    
    Spinner cbxPictureSize;
    ArrayAdapter<String> adapterPictureSize;
  
    LinearLayout picturerow;
    
    /**
     * Action given to every loaded person before matching; onClick sets it from the id of the
     * selected ActionItem.
     */
    int defaultAction = SyncPerson.ACTION_NOTHING;

    /**
     * Import kinds; the values equal the positions of the entries added to cbxImportType, so the
     * selected position is used directly as importType.
     */
    static final int IMPORT_Facebook = 0;
    static final int IMPORT_CSV_eboBirthday = 1;
    static final int IMPORT_Xml_WinMo = 2;
    
    
    /**
     * Gate the 'add contact' and 'add event' choices in the default action spinner and in the
     * person context menu; both start false.
     */
    protected boolean canAddGContacts = false;
    protected boolean canAddEvents = false;
    /**
     * Set on start to whether a picture size other than 'none' is chosen; only the Facebook loader
     * downloads pictures.
     */
    protected boolean downloadImages = true;
    int importType = IMPORT_Facebook;
    String importFile;
    /**
     * Loaded entries, static so they outlive a recreated activity. Each loader replaces the list,
     * setAdapter sorts it in place, and the adapter, the menus and doSaveWork all work on this
     * same list.
     */
    protected static ArrayList<SyncPerson> items;
        
    /**
     * Application id passed to the Facebook client in startWork.
     */
    public static final String FACEBOOK_APPLICATION_ID_RELEASE = "YOUR_FACEBOOK_APP_ID";    
    public static final String FACEBOOK_APPLICATION_ID_DEBUG = "YOUR_FACEBOOK_DEBUG_APP_ID";
    /**
     * Used both as the action of the result intent and as the key of its single empty extra when
     * saving finishes.
     */
    public static final String OUTPUT_ID = "f_sync_done";
    /**
     * Static flag set by the handler once a load has ended; onCreate checks it to show the loaded
     * list again instead of the start screen.
     */
    public static boolean afterLoadingData = false;
    /**
     * Longest picture side in pixels used to choose the decode sample ratio; -1 means no limit.
     */
    int pictureSize = 128;
    /**
     * Indexed by the picture-size spinner position: position 0 is 'none', the last position (-1)
     * is 'unlimited', and each middle entry becomes an 'N x N' label. Picking position 2 gives
     * 128.
     */
    int[] pictureSizes = new int[] {0, 64, 128, 256, 320, 400, 480, 640, 800, 960, 1024, 1280, -1};  //0 = nenacitat

    PowerManager powerManager;
    PowerManager.WakeLock sleepLock;
    /**
     * Entry of the default-action spinner; ArrayAdapter shows the toString text, and onClick reads
     * id as the default SyncPerson action.
     */
    class ActionItem { 
        public String Title;
        public int id;
        public ActionItem(String t, int i)
        {
            id = i;
            Title = t;
        }
        
        @Override
        public String toString() {
            return Title;
        }
    }
    
    /**
     * Orders persons by last name, then first name. A linked person uses the contact's SecondName
     * and FirstName; an unlinked one uses inName as its last name and an empty first name. For
     * example, a contact Anna/Smith and an unlinked 'Bob Jones' compare 'Smith' with 'Bob Jones',
     * so Bob Jones comes first. compareTo is case-sensitive, so names starting in upper case sort
     * before lower-case ones.
     */
    public static class SyncPersonComparator implements Comparator<SyncPerson> {
                
        @Override
        public int compare(SyncPerson object1, SyncPerson object2) {
            
            
            String first1 = "";
            String first2 = "";
            String last1="";
            String last2="";
            
            if (object1.gPerson != null) {
                first1 = object1.gPerson.FirstName;
                last1 = object1.gPerson.SecondName;
            } else { 
                last1 = object1.inName;
            }
            
            if (object2.gPerson != null) {
                first2 = object2.gPerson.FirstName;
                last2 = object2.gPerson.SecondName;
            } else { 
                last2 = object2.inName;
            }
            
            int result = last1.compareTo(last2); 
            // Ties on the last name fall back to the first name; two unlinked persons with equal
            // inName compare as equal.
            if (result == 0) result = first1.compareTo(first2);
            return result;
        }
    }
    
    
    /**
     * Receives the outcome of the Facebook authorization dialog started in startWork. Success
     * starts the friend download on a new thread. Error and cancel post 'error2', which closes the
     * progress dialog and returns the form to its pre-load state, and they also bring the start
     * button back.
     */
    class AuthorizeListener implements Facebook.DialogListener {
                                                      
        Context ctx;
        
        public AuthorizeListener(Context c)
        {
                ctx = c;
        }

        /**
         * Runs doFacebookWork on its own thread so the network requests stay off the thread that
         * delivered this callback; the progress dialog stays open until the worker posts 'end'.
         */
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
        
        public void onFacebookError(FacebookError e) {
            // The handler dismisses the dialog and restores the options; the toast then shows the
            // Facebook error text.
            sendProgressMessage("error2", 0);
            btnStart.setVisibility(View.VISIBLE);
            Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        
        public void onError(DialogError e) {
            sendProgressMessage("error2", 0);
            
                 btnStart.setVisibility(View.VISIBLE);
                 Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        /**
         * Cancelling shows no toast; only the form is reset.
         */
        public void onCancel() {
            sendProgressMessage("error2", 0);
            btnStart.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Tag stored on each action button so the context menu knows which row was tapped: posPerson
     * indexes the adapter, posDate indexes that person's dates, and isPerson marks a person row.
     */
    class SyncAction {
        public int posPerson;
        public int posDate;
        public boolean isPerson;
        
        public SyncAction(int pos, int subpos, boolean person)
        {
            posPerson = pos;
            posDate = subpos;
            isPerson = person;
        }
        
        /**
         * Person-row tag; posDate is 0 and is not read.
         */
        public SyncAction(int pos)
        {
            this(pos, 0, true);
        }
        
        /**
         * Date-row tag for date number subpos of the person at pos.
         */
        public SyncAction(int pos, int subpos)
        {
            this(pos, subpos, false);
        }
    }
    
    /**
     * Adapter over the loaded persons that builds each row with a picture, a checkbox, the name
     * and an action line, plus one sub-row per date. It writes checkbox changes back to the person
     * and records which action button was tapped last.
     */
    private class SyncItemAdapter extends ArrayAdapter<SyncPerson> implements CompoundButton.OnCheckedChangeListener {
        
        /**
         * Same list instance as the activity's items, so changes made through either are visible
         * to both.
         */
        ArrayList<SyncPerson> items;
        /**
         * Action button tapped last; onCreateContextMenu reads its SyncAction tag to build the
         * menu.
         */
        public View onClickTextViewElement;
         
        public SyncItemAdapter(Context context, int textViewResourceId,
                ArrayList<SyncPerson> its) {
            super(context, textViewResourceId, its);
            this.items = its;
        }
        
        
        /**
         * Sub-row for one date: an icon column as wide as the person picture, then the date, the
         * event name and an action line.
         */
        class ItemDateLayout
        {
            public LinearLayout top;
            public TextView eventName;
            public TextView eventDate;
            public TextView eventAction;
            public ImageView icon;
            LinearLayout panelEvent;
            public ImageView actionButton;
            public LinearLayout panelAction;
            public LinearLayout picture;
            public ItemDateLayout(Context ctx)
            {
                eventDate = new TextView(ctx);
                eventDate.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                eventDate.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                eventDate.setGravity(Gravity.CENTER_VERTICAL);

                eventName =  new TextView(ctx);
                eventName.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                eventName.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                
                eventAction = new TextView(ctx);
                eventAction.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                eventAction.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                eventAction.setGravity(Gravity.CENTER_VERTICAL);
                eventAction.setPadding(5, 0, 0, 0);
                
                actionButton = new ImageView(ctx);
                actionButton.setLayoutParams(new LayoutParams(32,32));
                actionButton.setImageResource(drawableSmallCombo);
                actionButton.setPadding(5, 0, 0, 0);
                
                panelAction = new LinearLayout(ctx);
                LinearLayout.LayoutParams panlay = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                panlay.gravity = Gravity.CENTER_VERTICAL;
                panelAction.setLayoutParams(panlay);
                panelAction.setOrientation(LinearLayout.HORIZONTAL);
                panelAction.addView(actionButton);
                panelAction.addView(eventAction);
                
                panelEvent = new LinearLayout(ctx);
                LinearLayout.LayoutParams panlay1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                panlay1.gravity = Gravity.CENTER_VERTICAL;
                panelEvent.setLayoutParams(panlay1);
                panelEvent.setOrientation(LinearLayout.VERTICAL);
                panelEvent.addView(eventDate);
                panelEvent.addView(eventName);
                panelEvent.addView(panelAction);
                
                icon = new ImageView(ctx);
                icon.setLayoutParams(new LayoutParams(32,32));
                
                picture = new LinearLayout(ctx);
                // The icon column is PICTURE_SIZE dp wide and has the same right margin as the
                // person picture, so the date text lines up under the person row's checkbox; the
                // icon sits at the column's top right.
                int dip105 = Utils.getPixels(ctx, ItemLayout.PICTURE_SIZE);
                LinearLayout.LayoutParams piclay = new LinearLayout.LayoutParams(dip105,32);
                piclay.setMargins(0, 0, Utils.getPixels(ctx, 6), 0);
                picture.setLayoutParams(piclay);
                picture.setGravity(Gravity.TOP | Gravity.RIGHT);
                picture.addView(icon);
                
                top = new LinearLayout(ctx);
                top.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                top.setOrientation(LinearLayout.HORIZONTAL);
                
                top.addView(picture);
                top.addView(panelEvent);
            }
        }
        
        /**
         * Layout for one person: a line with picture, checkbox and name/action panel, followed by
         * one ItemDateLayout per date; lines keeps these sub-rows in date order.
         */
        class ItemLayout
        {
            public static final int PICTURE_SIZE = 60;
            public LinearLayout top;
            LinearLayout line;
            public CheckBox check;
            public ImageView picture;
            public ImageView actionButton;
            public TextView personName;
            public TextView personAction;
            public LinearLayout panelPerson;
            public LinearLayout panelAction;
            public ArrayList<ItemDateLayout> lines = new ArrayList<ItemDateLayout>();
            
            /**
             * subitems must equal the person's date count, because getView indexes lines by date
             * position.
             */
            public ItemLayout(Context ctx, int subitems)
            {
                personName = new TextView(ctx);
                personName.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                personName.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                personName.setPadding(5,0,0,0);
                
                actionButton = new ImageView(ctx);
                actionButton.setLayoutParams(new LayoutParams(32,32));
                actionButton.setImageResource(drawableSmallCombo);
              
                personAction = new TextView(ctx);
                personAction.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                personAction.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                personAction.setGravity(Gravity.CENTER_VERTICAL);
                personAction.setPadding(5,0,0,0);
                
                panelAction = new LinearLayout(ctx);
                LinearLayout.LayoutParams panlay = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                panlay.gravity = Gravity.CENTER_VERTICAL;
                panelAction.setLayoutParams(panlay);
                panelAction.setOrientation(LinearLayout.HORIZONTAL);
                panelAction.addView(actionButton);
                panelAction.addView(personAction);

                // panelPerson reuses the LayoutParams object of panelAction, so both share width,
                // height and gravity.
                panelPerson = new LinearLayout(ctx);
                panlay.gravity = Gravity.CENTER_VERTICAL;
                panelPerson.setLayoutParams(panlay);
                panelPerson.setOrientation(LinearLayout.VERTICAL);
                panelPerson.addView(personName);
                panelPerson.addView(panelAction);
                
                picture = new ImageView(ctx);
                int dip105 = Utils.getPixels(ctx, PICTURE_SIZE);
                LinearLayout.LayoutParams piclay = new LinearLayout.LayoutParams(dip105,dip105);
                piclay.setMargins(0, 0, Utils.getPixels(ctx, 6), 0);
                picture.setLayoutParams(piclay);
                
                check = new CheckBox(ctx);
                LinearLayout.LayoutParams checklay = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                checklay.gravity = Gravity.CENTER_VERTICAL;
                check.setLayoutParams(checklay);
                int dip10 = Utils.getPixels(ctx, 10);
                check.setPadding(dip10, 0, dip10, 0);

                line = new LinearLayout(ctx);
                line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                line.setOrientation(LinearLayout.HORIZONTAL);
                
                line.addView(picture);                
                line.addView(check);
                line.addView(panelPerson); 
                
                top = new LinearLayout(ctx);
                // AbsListView params are used because top is returned straight to the ListView as
                // a row.
                AbsListView.LayoutParams lp_fw =new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                top.setLayoutParams(lp_fw);
                top.setOrientation(LinearLayout.VERTICAL);
                top.addView(line);
                for (int i = 0; i< subitems; i++) {
                    ItemDateLayout idl = new ItemDateLayout(ctx);
                    lines.add(idl);
                    top.addView(idl.top);
                }
            }                       
        }
        
        
        
        /**
         * Click handler for action buttons: it remembers the tapped view in the adapter, then
         * opens the context menu for it.
         */
        class TextViewClickListener implements View.OnClickListener
        {
            View element;
            public TextViewClickListener(View tv)
            {
                element = tv;
            }
            
            public void onClick(View v) {
                onClickTextViewElement = element;
                openContextMenu(element);
            }
        }
        
        
        
               
        /**
         * Builds a new row for every call and ignores convertView, so each row gets exactly as
         * many date sub-rows as its person has dates.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SyncPerson o = items.get(position);                                  
            
            ItemLayout il = new ItemLayout(getApplicationContext(), o.dates.size());                        
            
            // The listener is attached before setChecked, so the call below fires it once and
            // writes the same checked value back to the person.
            il.check.setOnCheckedChangeListener(this);
            
                                                    
            // Picture priority: the linked contact's picture, then the downloaded Facebook
            // picture, then the default drawable.
            if ((o.gPerson != null) && (o.gPerson.Picture != null)) {
                il.picture.setImageBitmap(o.gPerson.Picture);
            } else {
                if ((o.FPicture != null)) {
                    il.picture.setImageBitmap(o.FPicture);
                } else {
                    il.picture.setImageBitmap(ImagesBase.getBitmap(drawableMrUnknown));
                }
            }
            il.personName.setText(o.inName);
            // The position tag lets onCheckedChanged find the person again.
            il.check.setTag(position);
            il.check.setChecked(o.checked);
            // Persons with ACTION_NOTHING cannot be checked. doSaveWork skips them anyway.
            il.check.setEnabled((o.action != SyncPerson.ACTION_NOTHING));
            String astring = "";
            
            // Sets the label and overrides the enabled state per action; a person whose action has
            // no case here keeps an empty label.
            switch(o.action)
            {
                case SyncPerson.ACTION_NOTHING:
                        astring = StringManager.getText("fc_action_nothing");                 
                        il.check.setEnabled(false);
                        break;
                case SyncPerson.ACTION_ADD_EVENT:
                    astring = StringManager.getText("fc_action_add_event");
                    il.check.setEnabled(true);
                    break;
                case SyncPerson.ACTION_UPDATE_PERSON:
                    astring = StringManager.getText("fc_action_update_person");
                    il.check.setEnabled(true);
                    break;
                case SyncPerson.ACTION_ADD_GPERSON:
                    astring = StringManager.getText("fc_action_add_person");
                    il.check.setEnabled(true);
                    break;
            }
            il.personAction.setText(astring);
            
            il.actionButton.setHapticFeedbackEnabled(true);
            // Person-row tag; see SyncAction.
            il.actionButton.setTag(new SyncAction(position));
            il.actionButton.setOnClickListener(new TextViewClickListener(il.actionButton));
            
            
            // o.dates and il.lines have the same size, since the layout was built from
            // o.dates.size().
            for (int i = 0; i< o.dates.size(); i++)
            {
                ItemDateLayout idl = il.lines.get(i);
                SyncItem si = o.dates.get(i);
               // Dates already present on the contact are hidden rather than removed, so sub-row
               // positions stay aligned with o.dates.
               if (si.dateAction == SyncItem.DATEACTION_SYNCED)
                { 
                    idl.top.setVisibility(View.GONE);                    
                } else {
                    
                    idl.top.setVisibility(View.VISIBLE);
                    String date = si.fDate;
                    // NoYear is reliable here because setPerson has already parsed every date
                    // before the list is shown.
                    if (si.NoYear)
                        date += " " + StringManager.getText("fc_no_year");
                    
                    switch (si.dateType)
                    {
                                case (SyncItem.DATETYPE_BIRTHDAY):
                                    idl.eventName.setText(StringManager.getText("event_birthday"));
                                    idl.icon.setImageBitmap(ImagesBase.getBitmap(drawableIconBirthday));
                                    break;
                                case (SyncItem.DATETYPE_ANNIVERSARY):
                                    idl.eventName.setText(StringManager.getText("event_anniversary"));
                                    idl.icon.setImageBitmap(ImagesBase.getBitmap(drawableIconAnniversary));
                                    break;
                                case (SyncItem.DATETYPE_CUSTOM):
                                    idl.eventName.setText(si.inTitle);
                                    idl.icon.setImageBitmap(ImagesBase.getBitmap(drawableIconCustom));
                                    break;
                    }
                    idl.eventDate.setText(date);
                    
                    // Labels each visible date with its pending action; SYNCED dates never get
                    // here because their rows are hidden above.
                    switch (si.dateAction)
                    {
                                case (SyncItem.DATEACTION_ADD):
                                    astring = StringManager.getText("date_action_add");
                                    break;
                                case (SyncItem.DATEACTION_UPDATE):
                                    astring = StringManager.getText("date_action_update");
                                    break;
                                case (SyncItem.DATEACTION_NOTHING):
                                    astring = StringManager.getText("fc_action_nothing");
                                    break;
                    }
                    idl.eventAction.setText(astring);
                    
                    
                    // Dates of a person set to do nothing get a disabled row and no click handler,
                    // so their action cannot be changed until the person's action is.
                    if (o.action == SyncPerson.ACTION_NOTHING)
                    {
                        idl.top.setEnabled(false);
                    } else {
                         // The date tag carries the index i so the menu edits exactly this
                         // SyncItem.
                         idl.actionButton.setTag(new SyncAction(position, i));
                         idl.actionButton.setHapticFeedbackEnabled(true);
                         idl.actionButton.setClickable(true);                                 
                         idl.actionButton.setOnClickListener(new TextViewClickListener(idl.actionButton));
                    }                    
                }
            }
                 
            
            return il.top;

        }


        /**
         * Copies the checkbox state into the person at the tagged position; doSaveWork later skips
         * unchecked persons.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Integer pos = (Integer)buttonView.getTag();
            

            items.get(pos).checked = isChecked;
            
        }

       
    }
    
    /**
     * One date to import for a person. fDate holds the raw text from the source; getConvertedDate
     * parses it into fYear, fMonth, fDay and NoYear and caches the result. dateAction says what
     * saving will do with this date.
     */
    public class SyncItem
    {
        public final static int DATEACTION_SYNCED = 0;
        public final static int DATEACTION_NOTHING = 1;
        public final static int DATEACTION_ADD = 2;
        public final static int DATEACTION_UPDATE = 3;
        
        public final static int DATETYPE_BIRTHDAY = 0;
        public final static int DATETYPE_ANNIVERSARY = 1;
        public final static int DATETYPE_CUSTOM = 2;
        
        public String fDate;
        public String inTitle;
        /**
         * Starts as SYNCED until setPerson or setAction assign the real action.
         */
        public int dateAction = DATEACTION_SYNCED;
        public boolean showZodiac = false;
        public boolean showCounter = false;
        public int dateType;
        public String category = "";
        
        /**
         * Cache of the parsed Date; fYear, fMonth and fDay hold its parts, with the month counted
         * from 1.
         */
        Date convertedDate = null;
        int fYear = 0;
        int fMonth = 0;
        int fDay = 0;
        
        /**
         * Starts true and is cleared only when the parsed text carries a year.
         */
        public boolean NoYear = true;
        
        /**
         * Vrati datum, pripadne konvertuje string na datum.
         */
        public Date getConvertedDate()
        {
            // Later calls return the cached Date without parsing again, including after fDate is
            // rewritten below.
            if (convertedDate != null)  return convertedDate;
            String sep = "";
            
            // Null or empty text yields null, and the date fields stay at 0.
            if (!hasDate())  return null;
            
            // The first non-digit character is taken as the separator; sep stays the empty literal
            // when the text is all digits.
            for (int i=0; i<fDate.length(); i++)
            {
                if (!Character.isDigit(fDate.charAt(i)))
                {
                    sep = fDate.substring(i, i+1);
                    break;
                }
            }
            
            Date result = new Date();
            // The current year is the default and is kept when the text has no year.
            fYear = result.getYear()+1900;
            
            if (sep != "")
            {
                // Fields are month, day and an optional year: '05/17/1985' gives month 5, day 17,
                // year 1985 with NoYear false, while '05/17' keeps the current year. split treats
                // sep as a regular expression, and fewer than two fields returns null.
                String[] fields = fDate.split(sep);
                if (fields.length < 2) return null;
                fDay = Integer.parseInt(fields[1]);
                fMonth = Integer.parseInt(fields[0]);
                if (fields.length> 2) {
		    fYear = Integer.parseInt(fields[2]);
		    NoYear = false;
		}	    
            } else //bez oddelovacu: RRRRMMDD, jinak MMDD
	    	if (fDate.length()==8)
	    	{
		    fYear = Integer.parseInt(fDate.substring(0, 4));
		    fMonth = Integer.parseInt(fDate.substring(4, 6));
		    fDay = Integer.parseInt(fDate.substring(6, 8));
		    NoYear = false;
		    fDate = String.format("%s-%s-%s", fDate.substring(0, 4), fDate.substring(4, 6), fDate.substring(6, 8));
	    	} else {
		    fMonth = Integer.parseInt(fDate.substring(0, 2));
	    	    fDay = Integer.parseInt(fDate.substring(2, 4));
	    	    NoYear = true;
		    fDate = String.format("%s-%s", fDate.substring(0, 2), fDate.substring(2, 4));
		}
            
                            
            // The day is set to 1 before the year and month change, so a current day such as the
            // 31st cannot roll the date into the next month when the target month is shorter; the
            // real day is set last.
            result.setDate(1);
            result.setYear(fYear - 1900);
            result.setMonth(fMonth -1);
            result.setDate(fDay);
            convertedDate = result;
            
            return result;          
        }
        
        /**
         * Vrati datum ve tvaru RRRR-M-D (bez roku --M-D)
         */
        public String getDate()
        {
            // Builds the text without zero padding: 1985, 5, 17 gives '1985-5-17', and with NoYear
            // the result is '--5-17'. It relies on getConvertedDate having filled the fields
            // first.
            String result = "";
            
            if (NoYear) {
                result += "-";
            } else {
                result = Integer.toString(fYear);
            }
            
            result += "-" + Integer.toString(fMonth);
            result +=  "-" + Integer.toString(fDay);
            return result;
            
        }
        
        public boolean hasDate()
        {
            return ((fDate != null) && (fDate.compareTo("") != 0));
        }
        
    }
    
    /**
     * One imported entry: the source name and id, the linked contact if any, its dates, a
     * downloaded picture and the action saving will take. setAction and setPerson keep each date's
     * dateAction consistent with the person's action.
     */
    public class SyncPerson
    {
        /**
         * ACTION_SYNCHRONIZED persons are never added to items.
         */
        public static final int ACTION_NOTHING = 0;
        public static final int ACTION_UPDATE_PERSON = 5;
        public static final int ACTION_ADD_EVENT = 4;
        public static final int ACTION_ADD_GPERSON = 6;
        public static final int ACTION_SYNCHRONIZED = -1;

        public String fId;
        public String inName;
        /**
         * The outer class also reads and writes this field directly; direct writes bypass
         * setAction, so date actions stay unchanged until setPerson or setAction runs.
         */
        private int action = ACTION_ADD_GPERSON;
        public Person gPerson;
        public boolean checked = true;
        public ArrayList<SyncItem> dates = new ArrayList<SyncItem>();
        public Bitmap FPicture;
        
        public int getAction() {
            return action;
        }

        /**
         * Recomputes every date's action to suit the new person action.
         */
        public void setAction(int action) {
            this.action = action;
            updateDateCosAction();
        }

        /**
         * Maps the person action onto each date not already set to DATEACTION_NOTHING. Under
         * ACTION_NOTHING a birthday equal to the contact's becomes SYNCED and any other date
         * NOTHING; under both add actions such dates become ADD; under ACTION_UPDATE_PERSON a
         * birthday becomes SYNCED or UPDATE against a stored birthday, or ADD without one, and
         * other dates become ADD when a contact is linked. Because NOTHING dates are skipped,
         * dates set to NOTHING here keep that value when another action is chosen later.
         */
        void updateDateCosAction()
        {
            for (SyncItem si : dates)
            {
                if (si.dateAction != SyncItem.DATEACTION_NOTHING)
                    switch (action)
                    {
                        case ACTION_NOTHING:
                            
                            if ((si.dateType == SyncItem.DATETYPE_BIRTHDAY) && (gPerson != null) && (gPerson.BirthdayDate != null))
                            {
                                if (isBirthdayMatch(si))
                                {
                                    si.dateAction = SyncItem.DATEACTION_SYNCED;
                                } else {
                                    si.dateAction = SyncItem.DATEACTION_NOTHING;
                                }
                            } else {
                                si.dateAction = SyncItem.DATEACTION_NOTHING;
                            }
                            break;
                        case ACTION_ADD_GPERSON:
                        case ACTION_ADD_EVENT:
                            si.dateAction = SyncItem.DATEACTION_ADD;
                            break;
                        case ACTION_UPDATE_PERSON:
                            if ((si.dateType == SyncItem.DATETYPE_BIRTHDAY) && (gPerson != null) && (gPerson.BirthdayDate != null))
                            {
                                if (isBirthdayMatch(si))
                                {
                                    si.dateAction = SyncItem.DATEACTION_SYNCED;
                                } else {
                                    si.dateAction = SyncItem.DATEACTION_UPDATE;
                                }
                            }
                            if ((si.dateType == SyncItem.DATETYPE_BIRTHDAY) && (gPerson != null) && (gPerson.BirthdayDate == null))
                            {
                                si.dateAction = SyncItem.DATEACTION_ADD;
                            }
                            
                            if ((si.dateType != SyncItem.DATETYPE_BIRTHDAY) && (gPerson != null))
                            {
                                si.dateAction = SyncItem.DATEACTION_ADD;
                            }
                            break;
                    }
            }
        }
        
        /**
         * Case-insensitive comparison of the whole name: 'anna smith' matches 'Anna Smith' but not
         * 'Smith Anna'. The loaders link a person only when exactly one contact matches.
         */
        public boolean isMatch(Person p)
        {
            return  (inName.toLowerCase().compareTo(p.Name.toLowerCase()) == 0);
        }
        
        /**
         * Compares day and month with the contact's birthday, and the year too unless the imported
         * date has none. si must hold a parsable date.
         */
        public boolean isBirthdayMatch(SyncItem si)
        {
            if (( gPerson == null) || (gPerson.BirthdayDate == null))  return false;
            Date date = si.getConvertedDate();
                    
            return ((gPerson.BirthdayDate.getDate() == date.getDate()) && 
                    (gPerson.BirthdayDate.getMonth() == date.getMonth()) && 
                        ((si.NoYear) || (gPerson.BirthdayDate.getYear() == date.getYear())));
            
        }
        
        /**
         * Links a contact and sets every date's action; with null the current person action is
         * kept. Dates are parsed first on both paths because isBirthdayMatch and the list rows
         * need the parsed fields.
         */
        public void setPerson(Person p)
        {
            gPerson = p;
            if (gPerson == null) 
            {
                for (SyncItem si : dates)
                {
                    si.getConvertedDate();
                }
                updateDateCosAction();
                return;
            }
            // A linked person starts as an update; a linked person with no dates stays at update.
            action = ACTION_UPDATE_PERSON;
            if (dates.size() == 0)  return;
            boolean allsynced = true;
            for (SyncItem si : dates)
            {
                si.getConvertedDate();
                // Each date starts SYNCED and is downgraded below: a birthday becomes ADD when the
                // contact has none stored, or UPDATE when it differs; anniversaries and custom
                // dates always become ADD.
                si.dateAction = SyncItem.DATEACTION_SYNCED;
                    switch (si.dateType)
                    {
                            case (SyncItem.DATETYPE_BIRTHDAY):
                                if (p.BirthdayDate == null)
                                {
                                    si.dateAction = SyncItem.DATEACTION_ADD;
                                } else {
                                     if (!isBirthdayMatch(si)) si.dateAction = SyncItem.DATEACTION_UPDATE;
                                }
                                break;
                            case (SyncItem.DATETYPE_ANNIVERSARY):
                                si.dateAction = SyncItem.DATEACTION_ADD;
                                break;
                            case (SyncItem.DATETYPE_CUSTOM):
                                si.dateAction = SyncItem.DATEACTION_ADD;
                                break;
                    }
                    // allsynced stays true only while every date so far is SYNCED.
                    if (allsynced && (si.dateAction == SyncItem.DATEACTION_SYNCED)) allsynced = true; else allsynced = false;
     
            }
            // When nothing would change, the person is marked synchronized; the loaders then leave
            // it out of the list, and onActivityResult removes it from the adapter.
            if (allsynced) action = ACTION_SYNCHRONIZED;
        }
        
        /**
         * Decides whether the date menu may offer 'add'. It never does for a date already set to
         * ADD; while updating a person, a birthday qualifies only when the contact has none
         * stored.
         */
        public boolean canAddDate(SyncItem si)
        {
            boolean canAdd = false;
            switch (action)
            {
                case (ACTION_UPDATE_PERSON):
                    if (((si.dateType != SyncItem.DATETYPE_BIRTHDAY) || (gPerson.BirthdayDate == null)) && (si.dateAction != SyncItem.DATEACTION_ADD)) canAdd = true;
                    break;
                default:
                    if (si.dateAction != SyncItem.DATEACTION_ADD)
                        canAdd = true;
                    break; 
            }
            
            return canAdd;
        }
        
        /**
         * Offers 'update' only for a birthday that differs from the contact's stored one, while
         * updating that person and only if the date is not already set to UPDATE.
         */
        public boolean canUpdateDate(SyncItem si)
        {
            return (si.dateType == SyncItem.DATETYPE_BIRTHDAY) && (gPerson != null) && (gPerson.BirthdayDate != null) && (action == ACTION_UPDATE_PERSON) && (si.dateAction != SyncItem.DATEACTION_UPDATE) && (!isBirthdayMatch(si));
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        host = this;                        
       
        
        // createView builds the whole form; afterLoadingData and the static items let a recreated
        // activity go straight back to the loaded list.
        setContentView(createView());                      
        if (afterLoadingData) {
            btnStart.setVisibility(View.GONE);
            dataView.setVisibility(View.VISIBLE);
            setAdapter();  
        }
        
        
        
    }
    
    
    
    
    /**
     * Builds the form from top to bottom: the options panel with header and expander, the info
     * text, the start button, then a data area with the list, an empty notice and the save button.
     * It also fills the four option spinners and chooses the first account.
     */
    LinearLayout createView()
    {
        
        LinearLayout top = new LinearLayout(this);
        LayoutParams lp_ff =new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        top.setOrientation(LinearLayout.VERTICAL); 
        top.setLayoutParams(lp_ff);
        
        
        LayoutParams lp_fw =new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // Lets a long info text scroll sideways instead of wrapping.
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.setLayoutParams(lp_fw);        
               
        info = new TextView(this);
        info.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        int dip10 = Utils.getPixels(this, 10);
        info.setPadding(dip10,dip10,dip10,dip10);        
        info.setText(StringManager.getText("fc_info"));
        hsv.addView(info);
        
        pnlOptions= new LinearLayout(this);
        pnlOptions.setLayoutParams(lp_fw);
        pnlOptions.setBackgroundResource(drawableBackground);    
        int dip15 = Utils.getPixels(this, 15);
        pnlOptions.setPadding(dip15, dip15, dip15, dip15);    
        pnlOptions.setOrientation(LinearLayout.VERTICAL);
        
            
        top.addView(pnlOptions); 
        top.addView(hsv);
        
        btnStart = new Button(this);
        btnStart.setLayoutParams(lp_fw);
        btnStart.setText(StringManager.getText("fc_start"));
        btnStart.setPadding(dip10 * 2, 0, dip10 * 2, 0);      
        btnStart.setOnClickListener(this);
        top.addView(btnStart);
        
        //-> hlavicka panelu voleb
        TableLayout tableOptionsHeader = new TableLayout(this);
        tableOptionsHeader.setLayoutParams(lp_fw);
        
        TableRow rowOptionsHeader = new TableRow(this);
        
        TextView lblOptions = new TextView(this);
        lblOptions.setText(StringManager.getText("fc_options"));
        lblOptions.setTextSize(TypedValue.COMPLEX_UNIT_SP,26);               
        rowOptionsHeader.addView(lblOptions);
        
        imgOptionsExpander = new ImageView(this);
        imgOptionsExpander.setImageResource(drawableShrink);        
        imgOptionsExpander.setOnClickListener(this);
        rowOptionsHeader.addView(imgOptionsExpander);
        
        // Column 0 stretches, so the expander icon is pushed to the right edge.
        tableOptionsHeader.setColumnStretchable(0, true);        
        tableOptionsHeader.addView(rowOptionsHeader);
        pnlOptions.addView(tableOptionsHeader);
        //<- hlavicka panelu voleb
        
        TableLayout tableOptionsContent= new TableLayout(this);
        tableOptionsContent.setLayoutParams(lp_fw);        
        tableOptionsContent.setColumnStretchable(0, false);
        tableOptionsContent.setColumnStretchable(1, true);
        
        
        pnlOptionsContent= new LinearLayout(this);
        pnlOptionsContent.setLayoutParams(lp_fw);
        pnlOptionsContent.setPadding(0, dip10, 0, 0);
        pnlOptionsContent.setOrientation(LinearLayout.VERTICAL);
        pnlOptions.addView(pnlOptionsContent);
        
        
        LinearLayout.LayoutParams lp_ww =new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        LinearLayout row = new LinearLayout(this );
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(lp_fw);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(this);
        label.setLayoutParams(lp_ww);
        label.setMaxWidth(Utils.getPixels(this, 120));
        label.setMinWidth(Utils.getPixels(this, 120));
        
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        label.setText(StringManager.getText("fc_import_type"));
        cbxImportType = new Spinner(this);
        cbxImportType.setLayoutParams(lp_fw);
        cbxImportType.setOnItemSelectedListener(this);
        
        row.addView(label);        
        row.addView(cbxImportType);

        pnlOptionsContent.addView(row);
        
        LinearLayout row1 = new LinearLayout(this );
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setLayoutParams(lp_fw);
        row1.setGravity(Gravity.CENTER_VERTICAL);

        TextView label1 = new TextView(this);
        label1.setLayoutParams(lp_ww);
        label1.setMaxWidth(Utils.getPixels(this, 120));
        label1.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        label1.setText(StringManager.getText("fc_default_action"));

        cbxDefaultAction = new Spinner(this);
        cbxDefaultAction.setLayoutParams(lp_fw);
        
        
        row1.addView(label1);
        row1.addView(cbxDefaultAction);
        
        pnlOptionsContent.addView(row1);
        
        
        LinearLayout row2 = new LinearLayout(this );
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setLayoutParams(lp_fw);
        row2.setGravity(Gravity.CENTER_VERTICAL);
        TextView label2 = new TextView(this);
        label2.setLayoutParams(lp_ww);
        label2.setMaxWidth(Utils.getPixels(this, 120));
        label2.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        label2.setText(StringManager.getText("fc_gmail_account"));
        
        cbxGMailAccount = new Button(this);
        cbxGMailAccount.setTextAppearance(this, android.R.style.TextAppearance_Medium_Inverse);
        cbxGMailAccount.setLayoutParams(lp_fw);
        
        
        row2.addView(label2);
        row2.addView(cbxGMailAccount);

        pnlOptionsContent.addView(row2); //pridej radek do panelu
        
        LinearLayout row3 = new LinearLayout(this );
        row3.setOrientation(LinearLayout.HORIZONTAL);
        row3.setLayoutParams(lp_fw);
        row3.setGravity(Gravity.CENTER_VERTICAL);
        TextView label3 = new TextView(this);
        label3.setLayoutParams(lp_ww);
        label3.setMaxWidth(Utils.getPixels(this, 120));
        label3.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        label3.setText(StringManager.getText("fc_gmail_group"));
        
        cbxGroup = new Spinner(this);
        cbxGroup.setLayoutParams(lp_fw);
        
        row3.addView(label3);
        row3.addView(cbxGroup);

        pnlOptionsContent.addView(row3);
        
        picturerow = new LinearLayout(this );
        picturerow.setOrientation(LinearLayout.HORIZONTAL);
        picturerow.setLayoutParams(lp_fw);
        picturerow.setGravity(Gravity.CENTER_VERTICAL);
        TextView label4 = new TextView(this);
        label4.setLayoutParams(lp_ww);
        label4.setMaxWidth(Utils.getPixels(this, 120));
        label4.setMinWidth(Utils.getPixels(this, 120));
        label4.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        label4.setText(StringManager.getText("fc_picture_size"));
        
        cbxPictureSize= new Spinner(this);
        cbxPictureSize.setLayoutParams(lp_fw);
        
        picturerow.addView(label4);
        picturerow.addView(cbxPictureSize);

        pnlOptionsContent.addView(picturerow);
        
        pnlOptionsContent.setVisibility(View.VISIBLE);

        dataView = new RelativeLayout(this);
        dataView.setLayoutParams(lp_ff);

        top.addView(dataView);
        
        list = new ListView(this);
        RelativeLayout.LayoutParams vglp2 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // The list sits above the save button, which receives id 2000 below; the rule resolves
        // because that button joins the same RelativeLayout.
        vglp2.addRule(RelativeLayout.ABOVE, 2000);
        list.setLayoutParams(vglp2);

        dataView.addView(list);        
        this.registerForContextMenu(list);
        
        emptyView = new LinearLayout(this);
        // The empty notice shares the list's layout params, so it takes the same area above the
        // save button.
        emptyView.setLayoutParams(vglp2);

        TextView emptyInfo = new TextView(this);
        emptyInfo.setLayoutParams(lp_ff);
        emptyInfo.setPadding(10, 10, 10, 10);
        emptyInfo.setText(StringManager.getText("fc_no_data"));
        emptyInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        emptyInfo.setGravity(Gravity.CENTER);
        
        emptyView.addView(emptyInfo);
        dataView.addView(emptyView);
        
        btnSave = new Button(this);
        btnSave.setId(2000);
        RelativeLayout.LayoutParams vglp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        vglp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btnSave.setLayoutParams(vglp);
        btnSave.setText(StringManager.getText("fc_store"));
        btnSave.setPadding(20, 0, 20, 0);    
        btnSave.setOnClickListener(this);

        dataView.addView(btnSave);
        
        // The data area stays hidden until a load ends or onCreate restores it.
        dataView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        
	cbxGMailAccount.setOnClickListener(this);
	    
	// Without a configured phone account, an account named and typed 'emulator' is used; addPerson
	// swaps that type for the Const values before writing a contact.
	if (Utils.isNullOrEmpty(Const.PHONE_ACCOUNT_NAME))
	      selectedAccount = new Account("emulator", "emulator");
	else
	      selectedAccount = new Account(Const.PHONE_ACCOUNT_NAME, Const.PHONE_ACCOUNT_TYPE);
            
            cbxGMailAccount.setEnabled(true);
            cbxGroup.setEnabled(true);
            
            // The button shows the phone account type name until the account picker sets another
            // one.
            cbxGMailAccount.setText(Person.AccountType.GetAccountTypeName(Person.AccountType.Phone));                            
        
            
            adapterDefaultAction = new ArrayAdapter<Object>(this,
                            android.R.layout.simple_spinner_item );
            adapterDefaultAction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);                    
            cbxDefaultAction.setAdapter(adapterDefaultAction);    
            // Id 0 equals SyncPerson.ACTION_NOTHING. When a further entry exists the second one is
            // preselected, so the default is adding contacts when allowed, otherwise adding
            // events.
            adapterDefaultAction.add(new ActionItem(StringManager.getText("fc_aitem_nothing"), 0));
            if (canAddGContacts) adapterDefaultAction.add(new ActionItem(StringManager.getText("fc_aitem_add_gperson"), SyncPerson.ACTION_ADD_GPERSON));
            if (canAddEvents) adapterDefaultAction.add(new ActionItem(StringManager.getText("fc_aitem_add_event"), SyncPerson.ACTION_ADD_EVENT));
            if (adapterDefaultAction.getCount() > 1)
                cbxDefaultAction.setSelection(1);
            else cbxDefaultAction.setSelection(0);
            
            
            int index = 0;
            int def = 0;
            
            adapterGMailGroup = new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item );
            adapterGMailGroup.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);                    
            cbxGroup.setAdapter(adapterGMailGroup); 
            
            groups = new Hashtable<String, Integer>();
            
	    // Reads all contact groups. Blank titles are skipped and do not count toward index, which
	    // keeps index equal to the spinner position of the title added next.
	    Cursor tempCur = this.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, null, null, null);
	    if (tempCur.getCount() != 0) {
	    
	    while (tempCur.moveToNext()) {
		String Name = tempCur.getString(tempCur.getColumnIndex(ContactsContract.Groups.TITLE));
		if ((Name == null) || (Name.compareTo("") == 0)) continue;

		int id = tempCur.getInt(tempCur.getColumnIndex(ContactsContract.Groups._ID));
		
		// The last title containing 'My Contacts' becomes the default selection.
		if (Name.contains("My Contacts")) def = index;
		index++;
		
		// A repeated title is listed twice in the spinner but maps to the id of the later group.
		groups.put(Name, id);
		adapterGMailGroup.add(Name);
	    }
	    }
	    tempCur.close();

            if (adapterGMailGroup.getCount() > 0) {
        	cbxGroup.setSelection(def);
            }
                
            
            adapterImportType= new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item );
            adapterImportType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);                    
            cbxImportType.setAdapter(adapterImportType);    
            // Added in the order of the IMPORT_ constants: Facebook, CSV, XML.
            adapterImportType.add(StringManager.getText("fc_import_type_f"));
            adapterImportType.add(StringManager.getText("fc_import_type_c"));
            adapterImportType.add(StringManager.getText("fc_import_type_w"));
            
            
            adapterPictureSize= new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item );
            adapterPictureSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);                    
            cbxPictureSize.setAdapter(adapterPictureSize);    
            adapterPictureSize.add(StringManager.getText("fc_picture_none"));
            // Labels follow pictureSizes exactly, with text for the first and last entries and 'N
            // x N' for the rest, so a spinner position indexes the array directly.
            for (int i = 1; i < pictureSizes.length-1; i++)
                 adapterPictureSize.add(String.format("%s x %s", pictureSizes[i], pictureSizes[i]));
            adapterPictureSize.add(StringManager.getText("fc_picture_unlimited"));
            
        
                       
        return top;
    }


   
    
    /**
     * Prijme vysledek vyberu kontaktu
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
       if (requestCode == ACTIVITY_REQUEST_PICK_CONTACT)
       {
           if (resultCode == RESULT_OK) {
               
               
               // The picker returns the contact id in the 'contactid' extra. The person is linked,
               // renamed to the contact's name, and dropped from the list if linking leaves
               // nothing to do.
               Long ContactId = data.getExtras().getLong("contactid");
               Person p = getPerson(ContactId);
               if (p != null)
               {
                contextPersonItem.setPerson(p);
                contextPersonItem.inName = p.Name;
                if (contextPersonItem.action == SyncPerson.ACTION_SYNCHRONIZED) adapter.remove(contextPersonItem);
                adapter.notifyDataSetChanged();                      
               }
               
               // Cleared only on RESULT_OK; a cancelled pick leaves the menu person set.
               contextPersonItem = null;
           }
       }
              
        // Every result is also forwarded to the Facebook client while one exists, so its
        // authorization flow can complete.
        if (fb != null)
        {            
            fb.authorizeCallback(requestCode, resultCode, data);                      
        }
      
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onDestroy() {
        
        // super.onDestroy runs without waiting for the logout thread to finish.
        if (fb != null)
        { 
            /*
             * Odhlaseni z facebooku probiha ve vlastnim threadu.
             */
           Thread t = new Thread () {                
            public void run() {
                try {
                    fb.logout(host);
                 } catch (Exception e) {
                    Log.e("BRECEIVER", "Error while facebook logout", e);
                }                                                
            }
        };
        t.start();
           
        }
       
        super.onDestroy();
    }

    /**
     * Contacts of the selected account, or of all accounts when none is selected; the loaders
     * match names against this list.
     */
    protected ArrayList<Person> getPersons()
    {
          return (selectedAccount != null)?ReminderHolder.getReminder().getAllPersons(selectedAccount.name, selectedAccount.type):ReminderHolder.getReminder().getAllPersons();
    }
    
       
    /**
     * Sync ids of events earlier imported from Facebook as standalone events; doFacebookWork
     * treats an unmatched friend whose id is listed as already synchronized.
     */
    protected ArrayList<String> getUnlinkedFacebookEvents()
    {
        
        ArrayList<String> result = new ArrayList<String>();
        
        for (Event e : ReminderHolder.getReminder().events) {
            if (e.SyncType == Event.SYNC_TYPE_FACEBOOK)  
            { 
                result.add(e.SyncId);
            } 
        }
        
        return result;
    }
    
    
    /**
     * The loading runs on a worker thread, and a toast needs the UI thread.
     */
    private void showToast(final String text)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(FacbookSync.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loads the friend list and each friend's profile, builds one SyncPerson per friend with its
     * birthday, matches it to contacts by name, downloads a picture when wanted and adds it to
     * items unless synchronized. Progress goes out as 'count' then 'done', and 'end' is always
     * sent last, also after an error, so the dialog closes and whatever was collected is shown.
     */
    private void doFacebookWork()
    {
        JSONObject result, person;
        
        // A fresh list replaces the previous load before any friend is read.
        items = new ArrayList<SyncPerson>();
        
        String b;
        
         try {
         
            
             ArrayList<Person> persons = getPersons();
             ArrayList<String> existing = getUnlinkedFacebookEvents();
             
             
             b = fb.request("me/friends");
             // Asks for the large picture variant; the same bundle is reused for every friend.
             final Bundle photo = new Bundle();
             photo.putString("type", "large");
             
             if (b != "")
                 try {                     
                    
                     result = new JSONObject(b);
                     JSONArray list = result.getJSONArray("data");
                     // The friend count becomes the progress total.
                     sendProgressMessage("count", list.length());

                     for (int i=0; i< list.length(); i++)
                     {
                         SyncPerson sp = new SyncPerson();
                         sp.inName = list.getJSONObject(i).getString("name");
                         sp.fId = list.getJSONObject(i).getString("id");
                         sp.action = defaultAction;
                         
                         // One extra request per friend fetches the profile, whose 'birthday'
                         // field holds the date text when present.
                         String b1 = fb.request(sp.fId);
                         person = new JSONObject(b1);
                         SyncItem si = null;
                         
                         
                         if (!person.isNull("birthday")) {
                             si = new SyncItem();
                             si.fDate = person.getString("birthday");
                             si.dateType = SyncItem.DATETYPE_BIRTHDAY;
                             sp.dates.add(si);                             
                         }
                         
                         // With 'add event' as the default, a friend without a birthday has
                         // nothing to add and is set to do nothing; a single matching contact
                         // still turns this into an update below.
                         if ((defaultAction == SyncPerson.ACTION_ADD_EVENT) && ((si == null))) sp.action = SyncPerson.ACTION_NOTHING;
                         
                         
                         // personIdx ends at the last match but is used only when matchCount is
                         // exactly 1, so two contacts with the same name leave the friend
                         // unlinked; an unlinked friend goes through setPerson(null), which keeps
                         // the default action.
                         int personIdx = -1;
                         int matchCount = 0;
                         
                         for (int j = 0; j < persons.size(); j++)
                         {
                             Person p = persons.get(j);
                             if (sp.isMatch(p))
                             {
                                 personIdx = j;
                                 matchCount++;                                 
                             }
                         }
                         
                         
                         if (matchCount == 1)
                             sp.setPerson(persons.get(personIdx));
                         else {
                             sp.setPerson(null);    //zapise vychozi akci
                         }
                         
                         // An unlinked friend whose id already has a Facebook event is skipped
                         // entirely; continue also skips the 'done' progress message for that
                         // friend.
                         if ((matchCount == 0) && (canAddEvents) && (existing.contains(sp.fId)))
                         {
                             sp.action = SyncPerson.ACTION_SYNCHRONIZED;
                             continue;
                         }
                         
                         // Pictures are fetched only when no linked contact picture exists. The
                         // response text of the picture request is used as the image URL, and any
                         // failure leaves FPicture null.
                         if (downloadImages && (sp.gPerson == null || sp.gPerson.Picture == null)) {
                             
                             try {
                                    
                                    String b2 = fb.request(sp.fId + "/picture", photo ); 
                                                                        
                                    if (b2.compareTo("") != 0)
                                    {
                                        sp.FPicture = LoadImageFromWebOperations(b2);
                                    } else {
                                        sp.FPicture = null;
                                    }
                                } catch (Exception err)
                                {
                                    
                                }
                             
                         }
                         
                         
                         
                         // Persons linked with nothing left to do are left out of the list.
                         if (sp.action != SyncPerson.ACTION_SYNCHRONIZED)  items.add(sp);                                                                                      
                         
                         sendProgressMessage("done", i+1);
                     }
                                          
                 } 
                 catch (JSONException e) {
                     // A JSON error stops the loop at the current friend; friends added before it
                     // stay in items.
                     showToast(e.getMessage());
                 }
         } catch (MalformedURLException e) {
             showToast(e.getMessage());
         } catch (IOException e) {
             showToast(e.getMessage());
         }
         
         //oznam handleru konec nacitani, ten nastavi view na stav po nacteni
         sendProgressMessage("end", 0);
        
    }
    
    
    
    /**
     * Reads a CSV file whose first line is a header; every later line holds name, birthday and
     * anniversary, split on each comma with no quote handling. Each row is matched to contacts the
     * same way as in the Facebook loader, and progress counts characters read against the file
     * length.
     */
    private void doEboWork()
    {
        String line;
        InputStream instream;
        BufferedReader buffreader;
        InputStreamReader inputreader;
        
        items = new ArrayList<SyncPerson>();
        
         try {
             File f = new File(importFile);
             // The file length in bytes is the progress total; readed sums line lengths without
             // line terminators, so the final value stays below it.
             sendProgressMessage("count", (int)(f.length()));
                             
             ArrayList<Person> persons = getPersons();
                          
             instream = new FileInputStream(f);
             
             if (instream != null)
             {
                 inputreader = new InputStreamReader(instream);
                 buffreader = new BufferedReader(inputreader);
                 
                 int readed = 0;
                                  
                 
                 while ((line = buffreader.readLine()) != null) {
                     // Each line has its own try, so a bad line is logged and skipped and reading
                     // goes on.
                     try {
                     
                     // readed is 0 only before the first line, so this branch normally runs once;
                     // an empty first line leaves readed at 0, and the next line is skipped too.
                     if (readed == 0) {readed += line.length(); sendProgressMessage("done", readed); continue;}  //skip first line   
                     
                     readed += line.length();
                     
                     String[] values = line.split(",");
                     
                                         
                     // Lines with an empty name, such as ',05/17', are skipped but still advance
                     // the progress.
                     if (Utils.isNullOrEmpty(values[0])) { sendProgressMessage("done", readed); continue; }
                         
                     SyncPerson sp = new SyncPerson();
                     sp.fId = null;
                     sp.inName = values[0];
                     sp.action = defaultAction;
                     
                     
                     // split drops trailing empty fields, so 'Anna Smith,05/17/1985,' yields two
                     // values and no anniversary.
                     if ((values.length > 1) && (!Utils.isNullOrEmpty(values[1]))) 
                     {
                         SyncItem si = new SyncItem();
                         si.fDate = values[1];
                         si.dateType = SyncItem.DATETYPE_BIRTHDAY;
                         sp.dates.add(si); 
                     }
                     if ((values.length > 2) && (!Utils.isNullOrEmpty(values[2]))) 
                     {
                         SyncItem si = new SyncItem();
                         si.fDate = values[2];
                         si.dateType = SyncItem.DATETYPE_ANNIVERSARY;
                         sp.dates.add(si); 
                     }
                     
                     int personIdx = -1;
                     int matchCount = 0;
                     
                     for (int j = 0; j < persons.size(); j++)
                     {
                         Person p = persons.get(j);
                         if (sp.isMatch(p))
                         {
                             personIdx = j;
                             matchCount++;                         
                         }
                     }
                     
                     
                     // A contact is linked only when exactly one has the same name; otherwise
                     // setPerson(null) keeps the default action and sets the date actions.
                     if (matchCount == 1)
                         sp.setPerson(persons.get(personIdx));
                     else {
                         sp.setPerson(null);    //zapise vychozi akci
                     }
                     
                    
                     // Persons linked with nothing left to do are left out of the list.
                     if (sp.action != SyncPerson.ACTION_SYNCHRONIZED)  items.add(sp);                                                                                      
                     sendProgressMessage("done", readed);
                                                                       
                       } catch (Exception e1)
                       {
                           Log.e("BRECEIVER", "Error parsing line in ebo file.", e1);
                       }
                 };                      
                 
                                  
                 
             }                                  
            
            instream.close();           
                        
         } catch (Exception e1)
         { 
             Log.e("BRECEIVER", "Error loading ebo file.", e1);
         }
         
         
         
         //oznam handleru konec nacitani, ten nastavi view na stav po nacteni
         sendProgressMessage("end", 0);
        
    }
    
    
    
    /**
     * Reads an XML file whose root ereminder element contains unlevent elements; each becomes an
     * unlinked person with one custom date built from its name, date, desc, cat, counter and
     * zodiac attributes. No contact matching is done, and since the total is unknown, progress
     * shows only the running count.
     */
    private void doWXMLWork()
    {
        InputStream instream = null;
        
        items = new ArrayList<SyncPerson>();
        
         try {
             int readed = 0;
                    
             File f = new File(importFile);
                            
             
             instream = new BufferedInputStream(new FileInputStream(f));
             // mark(3) lets the stream rewind after peeking: a first byte of 239 (0xEF, the first
             // byte of a UTF-8 byte order mark) skips the two bytes that follow, otherwise the
             // peeked byte is put back.
             instream.mark(3);
             
             if (instream.read() == 239) instream.skip(2);  //skip bom 
             else instream.reset();                          
                          
             XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
             factory.setNamespaceAware(true);
             XmlPullParser xpp = factory.newPullParser();
                                 
             xpp.setInput( instream, "UTF-8" );
             
             SyncPerson sp;
             SyncItem si;            
             
             int eventType = 0;
             sendProgressMessage("count", 0);
             // Event types are the XmlPullParser values: 1 is END_DOCUMENT and 2 is START_TAG.
             while (eventType != 1) {  //endDocument
                 
                 eventType = xpp.getEventType();
                 
                
                 if ((eventType == 2) && (xpp.getName().compareTo("ereminder") == 0))
                 {
                     eventType = xpp.next();
                     
                     
                     // Once the root is found, this inner loop walks to the end of the document,
                     // so unlevent elements anywhere after the root's start tag are read.
                     while (eventType  != 1) { //endDocument                                         
                         
                         if ((eventType == 2) && (xpp.getName().compareTo("unlevent") == 0))
                         {
                            sp = new SyncPerson();                    
                            sp.fId = null;
                            sp.inName = xpp.getAttributeValue("", "name");
                            
                            sp.action = defaultAction;
                            si = new SyncItem();
                            si.fDate = xpp.getAttributeValue("", "date");
                            si.inTitle = xpp.getAttributeValue("", "desc");
                            si.category = xpp.getAttributeValue("", "cat");
                            // getAttributeValue gives null for a missing attribute, so an element
                            // without counter or zodiac throws here and ends the import at that
                            // element; entries added before it are kept.
                            si.showCounter = (xpp.getAttributeValue("", "counter").compareTo("1") == 0);
                            si.showZodiac = (xpp.getAttributeValue("", "zodiac").compareTo("1") == 0);                            
                            si.dateType = SyncItem.DATETYPE_CUSTOM;
                            
                            sp.dates.add(si);
                            
                            // With no contact, setPerson(null) parses the date and sets its action
                            // from the default action.
                            sp.setPerson(null);
                            
                            // Always added, since with no contact the action can never become
                            // synchronized.
                            items.add(sp);        
                            
                            readed++;
                            sendProgressMessage("done", readed);
                                
                            
                            
                         }
                         eventType = xpp.next();                        
                     }                                                  
                 }
                 
                
                 
                 
                 
                 //processing document
                 eventType = xpp.next();
                
             
             }
                                  
            
            instream.close();           
                        
         } catch (Exception e1)
         { 
             Log.e("BRECEIVER", "Error loading winxml file.", e1);
             try { if (instream != null) instream.close(); } catch (IOException e2) { }
         }
                 
         //oznam handleru konec nacitani, ten nastavi view na stav po nacteni
         sendProgressMessage("end", 0);
        
    }
    
    

    /**
     * Fetches the image twice: first only to read its size, then to decode it scaled down. The
     * sample ratio is the larger side divided by pictureSize, rounded up, so an 800 x 600 picture
     * with size 128 gives ceil(800/128) = 7. With pictureSize -1, or a picture already small
     * enough, the ratio stays 1. Any exception or out-of-memory error returns null.
     */
    private Bitmap LoadImageFromWebOperations(String url) {
        Bitmap bitmap;
        try {
            
            InputStream is = (InputStream)new URL(url).getContent();
                    
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            
            
            BitmapFactory.decodeStream(is, null, bmOptions);
            is.close();
            
            
            
            int ratio = 1;
            if (pictureSize > -1)
            {
                if ((bmOptions.outHeight > pictureSize) || (bmOptions.outWidth > pictureSize) )
                {
                    if (bmOptions.outHeight > bmOptions.outWidth)                                                                                    
                    {
                        ratio = (int)Math.ceil((float)bmOptions.outHeight/(float)pictureSize);
                    } else {                        
                        ratio = (int)Math.ceil((float)bmOptions.outWidth/(float)pictureSize);
                    }
                }
            }
            bmOptions.inJustDecodeBounds = false;
            
            bmOptions.inSampleSize = ratio;
                         
            is = (InputStream)new URL(url).getContent();
            bitmap = BitmapFactory.decodeStream(is, null, bmOptions);
            is.close();                            
            
        } catch (Exception e) { 
            Log.e("", "LoadImageFromWebOperations error", e);
            bitmap = null;
        } catch (OutOfMemoryError oom)
        {                
            Log.e("", "LoadImageFromWebOperations error", oom);
            bitmap = null;
        }        
                
        return  bitmap; 
    }
    

    /**
     * Adds a date as an event of the linked contact in the given account, typed by the date's
     * kind, and registers it in the in-memory reminder list. sp.gPerson must be set, which is why
     * doSaveWork runs addPerson first for new contacts. A failed insert is logged and the event is
     * not added to the list.
     */
    protected void addEvent(SyncPerson sp, int itemIndex, String accountName, String accountType)
    {
        SyncItem si = sp.dates.get(itemIndex);
        
        Event event=new Event();
        
        event.EventId.add(new Event.EventConnection(-1L, new Person.AccountConnection(sp.gPerson.getRawIdByAccount(accountName, accountType), accountName, accountType)));
        
                
        
        event.person = sp.gPerson;
        event.person_id = sp.gPerson.Id;                
        switch (si.dateType)
        {
                case (SyncItem.DATETYPE_BIRTHDAY):
                    event.setIconKey(IconDrawableEntry.BIRTHDAY);
                    event.type = EventType.Birthday;
                    event.showCounter = true;
                    break;
                case (SyncItem.DATETYPE_ANNIVERSARY):
                    event.setIconKey(IconDrawableEntry.ANNIVERSARY);
                    event.type = EventType.Anniversary;
                    break;
                case (SyncItem.DATETYPE_CUSTOM):
                    event.setIconKey(IconDrawableEntry.CUSTOM);
                    event.type = EventType.GMail_Custom;
                    event.Description = si.inTitle;
                    break;
        }
        event.ShowZodiac = true;
        // The text comes from getDate, e.g. '1985-5-17', or '--5-17' for a date without a year.
        event.SetDate(si. getDate());
              
        try {                          
            event.insertEventData(getContentResolver());
            // Keeps the in-memory birthday in step so later matching sees the new date.
            if (si.dateType == SyncItem.DATETYPE_BIRTHDAY) event.person.BirthdayDate = event.FirstOccurence;               
            event.calculateStaticVaraiables();
            ReminderHolder.getReminder().events.add(event);
        } catch (Exception e)
        {
            Log.e("BRECEIVER", "Error while inserting birthday", e);
        }
    }
    
    /**
     * Rewrites the contact's existing birthday event with the imported date, showing the counter
     * only when the date has a year. It expects getPersonBirthday to find an event, which
     * canUpdateDate and setPerson tie to a stored birthday.
     */
    protected void updateEvent(SyncPerson sp, int itemIndex)
    {
        Event event = ReminderHolder.getReminder().getPersonBirthday(sp.gPerson.Id);
        SyncItem si = sp.dates.get(itemIndex);
        
        event.showCounter = !si.NoYear;
        event.SetDate(si.getDate());
              
        try
        {
                        
           event.storeEventData(getContentResolver());
           event.person.BirthdayDate = event.FirstOccurence;
           event.calculateStaticVaraiables();
        } catch (Exception e)
        {
            Log.e("BRECEIVER", "Error while updating birthday", e);
        }
    }
    
    /**
     * Creates a contact named inName, attaches the downloaded picture as PNG, and registers the
     * new person so gPerson is set for the date steps that follow in doSaveWork.
     */
    protected void addPerson(SyncPerson sp, String AccountName, String AccountType, int gmailGroupId)
    {
        // An account of type 'emulator', as set in createView, is swapped for the configured phone
        // account.
        if (AccountType.compareTo("emulator") == 0)
        {
            AccountName = Const.PHONE_ACCOUNT_NAME;
            AccountType = Const.PHONE_ACCOUNT_TYPE;
        }
            
        // The account name and group are passed only for ACTION_ADD_GPERSON, the one action
        // doSaveWork calls this for; otherwise an empty name and group -1 would be passed.
        long id = Utils.insertNewContact(this, sp.inName, "", (sp.getAction() == SyncPerson.ACTION_ADD_GPERSON)?AccountName:"", AccountType, (sp.getAction() == SyncPerson.ACTION_ADD_GPERSON)?gmailGroupId:-1);
               
        // A picture failure is printed and the contact is kept without a photo.
        if (sp.FPicture != null)
        {
            try {  
            Bitmap bitmap =  sp.FPicture;
                                
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                byte[] arr = out.toByteArray();
                
                Utils.setContactPhoto(this, arr, id);
            
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        Person.AccountConnection ac = new Person.AccountConnection(id, AccountName, AccountType);
        sp.gPerson = ReminderHolder.getReminder().registerNewPerson(this, sp.inName, null, ac);
                
        
        
        
    }
    
    /**
     * Stores a date as a standalone event in the app database, titled with the person's name and
     * not tied to a contact. Facebook imports get sync type Facebook and the friend's id, which
     * getUnlinkedFacebookEvents later uses to skip that friend.
     */
    protected void addExternalEvent(SyncPerson sp, int itemIndex, boolean fromFacebook)
    {
        SyncItem si = sp.dates.get(itemIndex);
        
        Event event=new Event();
                
        switch (si.dateType)
        {
                case (SyncItem.DATETYPE_BIRTHDAY):
                    event.setIconKey(IconDrawableEntry.BIRTHDAY);
                    event.Description = StringManager.getText("event_birthday");
                    break;
                case (SyncItem.DATETYPE_ANNIVERSARY):
                    event.setIconKey(IconDrawableEntry.ANNIVERSARY);
                    event.Description = StringManager.getText("event_anniversary");
                    break;
                case (SyncItem.DATETYPE_CUSTOM):
                    event.setIconKey(IconDrawableEntry.CUSTOM);
                    event.Description = si.inTitle;
                    break;
        }
        
        
        event.EventId.add(new Event.EventConnection(-1L, Person.dbAccountConnection));
        event.type = EventType.Event;        
        event.showCounter = !si.NoYear;
        event.ShowZodiac = true;
        event.Title = sp.inName;
        
        if (fromFacebook)
        {
            event.SyncType = Event.SYNC_TYPE_FACEBOOK;
            if (sp.fId != null)
                event.SyncId = sp.fId.toString();
        }
                
        // Needs a parsable date; a date without a year carries the current year from
        // getConvertedDate and shows no counter.
        Date d = si.getConvertedDate();
        
        event.SetDate(d.getYear(), d.getMonth(), d.getDate());
        
        event.ImageId = -1;
        byte[] image = null;
        
        // The picture is stored with the event as PNG bytes; without one, null is passed.
        if (sp.FPicture != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();  
            sp.FPicture.compress(Bitmap.CompressFormat.PNG, 100, baos);  
            image = baos.toByteArray();   
        }

        Database.insertEvent(event, image);
           
        event.calculateStaticVaraiables();        
        ReminderHolder.getReminder().events.add(event);
        
        
        
    }
    
    protected void startMatching()
    {
        
    }
    
    protected Person getPerson(Long ContactId)
    {
        return ReminderHolder.getReminder().getPerson(ContactId);
    }

    /**
     * Runs on a worker thread. For each checked person not set to do nothing it first creates a
     * contact when asked, then handles each date: ADD becomes a standalone or a contact event
     * depending on the person action, UPDATE rewrites the birthday, and other date actions are
     * left alone. Every person, skipped or not, advances the 'savedone' count, and 'saveend'
     * closes the dialog and finishes the activity.
     */
    private void doSaveWork()
    {
        String g = null;
        int groupId = -1;
        
        if (cbxGroup.isEnabled())
            g = (String) cbxGroup.getSelectedItem();
                 
        // The selected group title is mapped back to its id; with no group selected the id stays
        // -1.
        if (g != null) groupId = groups.get(g).intValue();

        
        sendProgressMessage("savecount", items.size());
        
        for (int i = 0; i< items.size(); i++)
        {
            SyncPerson sp = items.get(i);
            
            
            if ((!sp.checked) || ((sp.action== SyncPerson.ACTION_NOTHING))) { sendProgressMessage("savedone", i+1); continue; }
                    
                    
            // The contact must exist before its dates are added, since addEvent uses sp.gPerson.
            if (sp.action == SyncPerson.ACTION_ADD_GPERSON)
            { 
                addPerson(sp, (selectedAccount != null)? selectedAccount.name: "", (selectedAccount != null)? selectedAccount.type: "", groupId);                                      
            }
            
            for (int j = 0; j< sp.dates.size(); j++)
            {
                SyncItem si = sp.dates.get(j);
                switch(si.dateAction)
                {
                    case (SyncItem.DATEACTION_ADD):
                        switch (sp.action)
                        {
                            case (SyncPerson.ACTION_ADD_EVENT):
                                // fromFacebook follows the import spinner, which is disabled after
                                // loading and so still shows the loaded source.
                                addExternalEvent(sp, j, (cbxImportType.getSelectedItemPosition() == IMPORT_Facebook));
                                break;
                            case (SyncPerson.ACTION_ADD_GPERSON):                                
                            case (SyncPerson.ACTION_UPDATE_PERSON):
                                addEvent(sp, j, (selectedAccount != null)? selectedAccount.name: "", (selectedAccount != null)? selectedAccount.type: "");
                                break;
                                
                        }
                        break;
                    case (SyncItem.DATEACTION_UPDATE):
                        updateEvent(sp, j);
                        break;
                                
                    
                }
                
            }           
            sendProgressMessage("savedone", i+1);
        }
        
        sendProgressMessage("saveend", 0);
        // Sorts the shared event list once, after all inserts.
        ReminderHolder.getReminder().sortEvents();
        
        
    }
    
    
    
    /**
     * Created while the activity is constructed on the UI thread, so every message from the
     * workers is handled there. Each message carries one key, checked in a fixed order: load keys
     * are end, count, done, error2 and error; save keys are savecount, savedone and saveend.
     */
    final Handler progressHandler =   new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            
            // End of a load: closes the dialog, switches the form to its loaded state, sorts and
            // shows the list, and sets the static flag read by onCreate.
            if (b.containsKey("end"))
            {            
                progressDialog.dismiss();
                progressDialog = null;
                setAfterLoadState();  
                setAdapter();                                    
                afterLoadingData = true;
                return;
            }
            if (b.containsKey("count"))
            {
                friendsCount = b.getInt("count");
                // Load progress texts differ by source; the XML text takes only the running count,
                // because the XML loader sends 0 as its total.
                switch (importType)
                {
                    case (IMPORT_CSV_eboBirthday):
                        progressDialog.setMessage(StringManager.getText("csv_loading_progress", 0, friendsCount));
                        return;
                    case (IMPORT_Facebook):
                        progressDialog.setMessage(StringManager.getText("fc_loading_progress", 0, friendsCount));
                        return;
                    case (IMPORT_Xml_WinMo):
                        progressDialog.setMessage(StringManager.getText("xml_loading_progress", 0));                        
                        return;
                }
            }
            if (b.containsKey("done"))
            {                
                switch (importType)
                {
                    case (IMPORT_CSV_eboBirthday):
                        progressDialog.setMessage(StringManager.getText("csv_loading_progress", b.getInt("done"), friendsCount));
                        return;
                    case (IMPORT_Facebook):
                        progressDialog.setMessage(StringManager.getText("fc_loading_progress", b.getInt("done"), friendsCount));
                        return;
                    case (IMPORT_Xml_WinMo):
                        progressDialog.setMessage(StringManager.getText("xml_loading_progress", b.getInt("done")));                        
                        return;
                }
                
        
            }
            // Authorization failed or was cancelled, so the dialog closes and the options return.
            if (b.containsKey("error2"))
            {
                progressDialog.dismiss();
                progressDialog = null;
                
                setPreLoadState();
                
                return;
            }
            if (b.containsKey("saveend"))
            {
                progressDialog.dismiss();
                progressDialog = null;
                
                // Reports success to the caller with an intent whose action and extra key are both
                // OUTPUT_ID, then closes the activity.
                Intent result = new Intent(OUTPUT_ID);
                result.putExtra(OUTPUT_ID, "");
                setResult(RESULT_OK, result);
                finish();  
                return;
            }
            if (b.containsKey("savecount"))
            {
                friendsCount = b.getInt("savecount");
                progressDialog.setMessage(StringManager.getText("fc_saving_progress", 0, friendsCount));
                return;
            }            
            if (b.containsKey("savedone"))
            {
                progressDialog.setMessage(StringManager.getText("fc_saving_progress", b.getInt("savedone"), friendsCount));
                return;
            }
            // Posted when authorize itself throws; unlike error2 the form is not reset, and a
            // message dialog reports the failure.
            if (b.containsKey("error"))
            {
                progressDialog.dismiss();
                progressDialog = null;
                Utils.showMessage(host, StringManager.getText("fc_title"), StringManager.getText("fc_no_facebook"), null);
                return;
            }
            
         }
    };
    
    /**
     * Can be called from any thread; progressHandler handles the message on the UI thread. The
     * name is the bundle key and selects the branch there.
     */
    private void sendProgressMessage(String Name, int Value)
    {
        Message msg = progressHandler.obtainMessage();
        Bundle bu = new Bundle();
        bu.putInt(Name, Value);
        msg.setData(bu);
        progressHandler.sendMessage(msg);    
    }

    
    /**
     * nastavi formular na stav pred zahajenim nacitani
     */
    protected void setPreLoadState()
    {
        pnlOptionsContent.setVisibility(View.VISIBLE);
        cbxImportType.setEnabled(true);
        cbxDefaultAction.setEnabled(true);
        cbxGMailAccount.setEnabled(true);
        cbxPictureSize.setEnabled(true);
        imgOptionsExpander.setImageResource(drawableShrink);
        // Hides the list but leaves items as they are; the next load replaces them.
        dataView.setVisibility(View.GONE);        
        info.setText(StringManager.getText("fc_info"));
    }

    /**
     * nastavi formular na stav po nacteni dat, sbali panel s volbami.
     */
    protected void setAfterLoadState()
    {
        pnlOptionsContent.setVisibility(View.GONE);
        imgOptionsExpander.setImageResource(drawableExpand);
        dataView.setVisibility(View.VISIBLE);
        
        // Load options are disabled once data is shown; doSaveWork later reads the import
        // spinner's position.
        cbxImportType.setEnabled(false);        
        cbxDefaultAction.setEnabled(false);        
        cbxPictureSize.setEnabled(false);
        cbxGMailAccount.setEnabled(false);
        info.setText(StringManager.getText("fc_info2"));
        
        // With nothing loaded the save button is disabled and the empty notice replaces the info
        // text.
        if (items.size() == 0)
        {
            btnSave.setEnabled(false);
            emptyView.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);
            
        } else info.setVisibility(View.VISIBLE);
    }
    
    /**
     * Spusti stazeni dat.
     */
    protected void startWork()
    {
        setPreLoadState();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(StringManager.getText("fc_connecting"));
        // The listener exists only for Facebook imports.
        if (importType == IMPORT_Facebook) fc_listener= new AuthorizeListener(FacbookSync.this);
                
        btnStart.setVisibility(View.GONE);
        progressDialog.setMessage(StringManager.getText("fc_loading"));

        // The power manager and the partial wake lock are created once per activity and reused;
        // the lock keeps the CPU running while the worker thread holds it.
        if (powerManager == null) {
                        powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
                }
                if (sleepLock == null) {
                        sleepLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BREMINDER_WAKELOCK_NO_SLEEP");
                }
        // The title is set here, on the UI thread, which alone may change the shown dialog.
        progressDialog.setTitle(StringManager.getText(importType == IMPORT_Facebook ? "fc_title"
                : importType == IMPORT_CSV_eboBirthday ? "fc_import_csv" : "fc_import_xml"));
        Thread t = new Thread() {
            public void run() {
        	// For Facebook imports the lock covers only the authorize call; the friend download
        	// started from onComplete runs outside it.
        	sleepLock.acquire();
        	switch (importType)
        	{
                    case (IMPORT_Facebook):
                       // Each Facebook start creates a new client, which then receives activity
                       // results and is logged out in onDestroy.
                       fb = new Facebook(FACEBOOK_APPLICATION_ID_RELEASE);
                       try {                        
                          fb.authorize(host, new String[]{ "friends_birthday"  }, fc_listener);
                       } catch (Exception e) {
                          // Any exception from authorize is reported as 'error'.
                          sendProgressMessage("error", 0);                                          
                       }
                       break;
                    case (IMPORT_CSV_eboBirthday):
                       doEboWork();
                       break;
                    case (IMPORT_Xml_WinMo):
                        doWXMLWork();
                        break;
        	}
        	sleepLock.release();
            }
        };
        t.start();
        // The dialog shows while the worker runs; the handler dismisses it on 'end', 'error2' or
        // 'error'.
        progressDialog.show();
    }
    
    
    /**
     * Dispatches clicks of four views. The start button copies the options into fields and either
     * starts a Facebook load at once or opens the file picker for file imports; the save button
     * runs doSaveWork on a new thread; the expander toggles the options; the account button opens
     * the account picker.
     */
    @Override
    public void onClick(View v) {
        if (v == btnStart)
        {
            // The spinner always holds at least the 'nothing' entry, so a selection exists.
            ActionItem ai = (ActionItem) cbxDefaultAction.getSelectedItem();
            defaultAction = ai.id;
            downloadImages = cbxPictureSize.getSelectedItemPosition() > 0;
            // Position 0 turns downloads off; position 2 sets pictureSize to 128, and the last
            // position sets -1 for no limit.
            pictureSize =  pictureSizes[cbxPictureSize.getSelectedItemPosition()];
            
            
            importType = cbxImportType.getSelectedItemPosition();
            switch (importType)
            {
                case (IMPORT_Facebook):
                    startWork();
                    return;
                case (IMPORT_CSV_eboBirthday):
                case (IMPORT_Xml_WinMo):
                                        
                    FolderPicker.Config fpc = new FolderPicker.Config();
                    fpc.acceptFiles = true;
                    fpc.file = drawableFile;
                    fpc.folderClosed = drawableFolderClosed;
                    fpc.folderUpClosed = drawableFolderUpClosed;
                    fpc.folderUpOpen = drawableFolderUpOpen;
                    fpc.folderOpen = drawableFolderOpen;
                    
                    fpc.textChooseFile = StringManager.getText("filepicker_choose_file");
                    fpc.textChooseFolder = StringManager.getText("filepicker_choose_folder");
                    fpc.textCancel = StringManager.getText("filepicker_cancel");
                    fpc.textSelect = StringManager.getText("filepicker_select");
                    
                    Display display = getWindowManager().getDefaultDisplay(); 
                        int width = display.getWidth();
                        int height = display.getHeight();
                        // The picker is sized to 90% of the screen height and the screen width
                        // less 20 pixels; its buttons report back to onClick(DialogInterface,
                        // int).
                        fpc.expectedHeight = (int)(height * 0.9);
                        fpc.expectedWidth = width - 20;
                    
                                         
                    // The picker opens in Utils.LastDir.
                    FolderPicker fp = new FolderPicker(this,this,0, Utils.LastDir, fpc);
                    fp.show();
                    
                    return;
            }
        } else
            if (v == btnSave)
            {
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
                
            } else
                if (v == imgOptionsExpander)
                {
                    // Toggles the options content and swaps the expander icon to match.
                    int vis = pnlOptionsContent.getVisibility();
                    if (vis == View.GONE)
                    {
                        pnlOptionsContent.setVisibility(View.VISIBLE);
                        imgOptionsExpander.setImageResource(drawableShrink);
                    } else {
                        pnlOptionsContent.setVisibility(View.GONE);
                        imgOptionsExpander.setImageResource(drawableExpand);
                    }
                } 
                    if (v == cbxGMailAccount)
            {
                // Offers every account on the device; the choice arrives in
                // onClick(DialogInterface, int).
                Account[]  accounts = AccountManager.get(this).getAccounts();
                
                ArrayList<Account> ac = new ArrayList<Account>(accounts.length);  
                for (int i = 0; i < accounts.length; i++)
                    ac.add(accounts[i]);
                
                
                AccountPicker acp = new AccountPicker(this, this);         
                acp.show(StringManager.getText("caption_select_account"), ac, true);
                return;
            }
        
        
    }
    
    /**
     * Sorts the shared items in place with SyncPersonComparator and binds a new adapter over the
     * same list, so row positions match item indexes.
     */
    public void setAdapter()
    {
        
        SyncPersonComparator comparator = new SyncPersonComparator();
        Collections.sort(items, comparator);
        
        adapter= new SyncItemAdapter(this, 0,  items);
        list.setAdapter(adapter);
 
    }
    
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
        
            // Builds the menu for the action button tapped last, as recorded by the adapter; views
            // without a SyncAction tag get no menu. A person tag lists the person actions allowed
            // by its link and current action; a date tag lists the date actions allowed by
            // canAddDate and canUpdateDate.
            if ((v == list) && (adapter.onClickTextViewElement != null) && (SyncAction.class.isInstance(adapter.onClickTextViewElement.getTag())))
            {
                SyncAction sa = (SyncAction)adapter.onClickTextViewElement.getTag();
                contextPersonItem = adapter.getItem(sa.posPerson);
                contextSyncItem = null;
                
                if (sa.isPerson)
                {
                    menu.setHeaderTitle(contextPersonItem.inName);
                    // Matching is offered only for persons without a linked contact.
                    if (contextPersonItem.gPerson == null)
				    menu.add(0, MENU_MATCH, 0, StringManager.getText("fc_ctx_match"));
                                  
                    if (contextPersonItem.action != SyncPerson.ACTION_NOTHING)
				    menu.add(0, MENU_NOTHING, 1, StringManager.getText("fc_action_nothing"));
                    
                    if ((contextPersonItem.gPerson == null) && (canAddGContacts) && (contextPersonItem.action != SyncPerson.ACTION_ADD_GPERSON))
                            menu.add(0, MENU_CREATE_GCONTACT, 3, StringManager.getText("fc_action_add_person"));
                    
                    if ((contextPersonItem.gPerson != null) && (contextPersonItem.action != SyncPerson.ACTION_UPDATE_PERSON))
				    menu.add(0, MENU_UPDATE, 3, StringManager.getText("fc_action_update_person"));
                        
                    
                    
                        
                    // Standalone events need canAddEvents and at least one date.
                    if (canAddEvents && (contextPersonItem.action != SyncPerson.ACTION_ADD_EVENT) && (contextPersonItem.dates.size() > 0))
				    menu.add(0, MENU_CREATE_EVENT, 4, StringManager.getText("fc_action_add_event"));
                    
                    menu.add(0, MENU_SELECT_ALL, 5, StringManager.getText("fc_ctx_select_all"));
				menu.add(0, MENU_DESELECT_ALL, 6, StringManager.getText("fc_ctx_deselect_all"));
                   
                    
                } else {

                    contextSyncItem = contextPersonItem.dates.get(sa.posDate);                    
                        menu.setHeaderTitle(String.format("%s (%s)", contextPersonItem.inName, contextSyncItem.fDate));
                        
                         // NOTHING dates get only the add and update choices; every other date
                         // action, including ADD, also gets the 'nothing' choice.
                         switch (contextSyncItem.dateAction)
                        {
                                    case (SyncItem.DATEACTION_ADD):
                                    default:
                                        if (contextSyncItem.dateAction != SyncItem.DATEACTION_NOTHING)
                                            menu.add(0, MENU_NOTHING, 1, StringManager.getText("fc_action_nothing"));
                                        
                                        if (contextPersonItem.canAddDate(contextSyncItem))
                                            menu.add(0, MENU_ADD, 2, StringManager.getText("date_action_add"));
                                        
                                        if (contextPersonItem.canUpdateDate(contextSyncItem))
                                            menu.add(0, MENU_UPDATE, 2, StringManager.getText("date_action_update"));

                                        
                                        break;
                                    case (SyncItem.DATEACTION_NOTHING):
                                        
                                        if (contextPersonItem.canAddDate(contextSyncItem))
                                            menu.add(0, MENU_ADD, 2, StringManager.getText("date_action_add"));
                                        
                                         if (contextPersonItem.canUpdateDate(contextSyncItem))
                                            menu.add(0, MENU_UPDATE, 2, StringManager.getText("date_action_update"));
                                        
                                        break;
                            
                        }
                        
                }
            }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        

        // Applies the chosen item to the person or date captured when the menu opened. Person
        // choices go through setAction, which recomputes every date's action, and check or uncheck
        // the person; date choices set only that date's action. Both clear the captured items and
        // refresh the list, and anything else goes to the superclass.
        boolean Handled = true;        
        
                
        // No captured date means the person menu was shown.
        if ((contextPersonItem != null) && (contextSyncItem == null))
            switch (item.getItemId()) {
            case MENU_NOTHING:
                contextPersonItem.setAction(SyncPerson.ACTION_NOTHING);
                // A person doing nothing is also unchecked, matching its disabled checkbox.
                contextPersonItem.checked = false;
                contextPersonItem = null;
                adapter.notifyDataSetChanged();
                return Handled;
                
            case MENU_UPDATE:
                contextPersonItem.setAction(SyncPerson.ACTION_UPDATE_PERSON);
                contextPersonItem.checked = true;
                contextPersonItem = null;
                adapter.notifyDataSetChanged();
                return Handled;
            case MENU_CREATE_GCONTACT:
                contextPersonItem.setAction(SyncPerson.ACTION_ADD_GPERSON);
                contextPersonItem.checked = true;
                contextPersonItem = null;
                adapter.notifyDataSetChanged();
                return Handled;
                
            case MENU_CREATE_EVENT:
                contextPersonItem.setAction(SyncPerson.ACTION_ADD_EVENT);
                contextPersonItem.checked = true;
                contextPersonItem = null;
                adapter.notifyDataSetChanged();
                return Handled;
             
            case MENU_SELECT_ALL:
                 for (SyncPerson sp: items)
                 {
                     // Select all skips persons doing nothing, whose checkboxes are disabled;
                     // deselect all clears every person.
                     if (sp.action != SyncPerson.ACTION_NOTHING)
                         sp.checked = true;
                     
                 }
                 adapter.notifyDataSetChanged();
                 return Handled;
                
            case MENU_DESELECT_ALL:
                for (SyncPerson sp: items)
                 {
                    sp.checked = false;
                 }
                adapter.notifyDataSetChanged();
                return Handled;
                
            // contextPersonItem stays set here; onActivityResult reads it when a contact pick
            // returns.
            case MENU_MATCH:
                startMatching();
                return Handled;
             
        } 
        
        if ((contextPersonItem != null) && (contextSyncItem != null))
            switch (item.getItemId())
            {
                
                case MENU_NOTHING:
                    contextSyncItem.dateAction = SyncItem.DATEACTION_NOTHING;
                    contextPersonItem = null;
                    contextSyncItem = null;
                    adapter.notifyDataSetChanged();
                    return Handled;                    
                case MENU_ADD:
                    contextSyncItem.dateAction = SyncItem.DATEACTION_ADD;
                    contextPersonItem = null;
                    contextSyncItem = null;
                    adapter.notifyDataSetChanged();
                    return Handled;
                case MENU_UPDATE:
                    contextSyncItem.dateAction = SyncItem.DATEACTION_UPDATE;
                    contextPersonItem = null;
                    contextSyncItem = null;
                    adapter.notifyDataSetChanged();
                    return Handled;
            }
                  
        
            
        Handled = super.onContextItemSelected(item);
     
        return Handled;
    }


    
    /**
     * Handles both pickers. A positive FolderPicker button stores the chosen path and starts the
     * file import; any button of the AccountPicker takes its selected account and shows that
     * account's type name on the account button.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (FolderPicker.class.isInstance(dialog) && (which == DialogInterface.BUTTON_POSITIVE))
	{
                  
                  importFile = ((FolderPicker)dialog).getPath();
                  btnStart.setVisibility(View.GONE);            
                  startWork();
                  
	}	     
        
            if (AccountPicker.class.isInstance(dialog))
            {
                selectedAccount = ((AccountPicker)dialog).selected;
                
                cbxGMailAccount.setText(Person.AccountType.GetAccountTypeName(Person.AccountType.recognizeAccount(selectedAccount.type)));
            }
    
    }

    /**
     * Only the import-type spinner uses this listener. Position 0 is Facebook, the only source
     * that downloads pictures, so the picture-size row and the info text are shown only then.
     */
    public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        picturerow.setVisibility((pos == 0)?View.VISIBLE:View.GONE);        
        info.setVisibility((pos == 0)?View.VISIBLE:View.GONE);
    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }
    
     
    
}
