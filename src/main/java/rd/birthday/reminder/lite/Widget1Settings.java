/*
 * Configuration screen for a 4x1 widget: loads or creates a WidgetSettings for the widget id and
 * lets wheels, a seek bar, a color picker and two gallery dialogs edit that one object in place
 * while a preview updates live. OK saves the settings, returns RESULT_OK with the widget id and
 * calls WidgetProvider.sendReconfigure. Cancel, the menu or back reloads the stored values and
 * returns RESULT_CANCELED. Across activity recreation the whole settings object travels through
 * the instance-state bundle, so unsaved edits survive a rotation.
 */
package rd.birthday.reminder.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.visuals.ColorPickerDialog;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import rd.birthday.Const;
import rd.birthday.WidgetSettings;
import rd.common.StringManager;
import rd.common.Utils;

public class Widget1Settings extends Activity implements OnWheelChangedListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener, ColorPickerDialog.OnColorChangedListener 
{
	/**
	 * Taken from the launch intent or from restored settings; echoed back in every result intent.
	 */
	int mAppWidgetId;
    Gallery images;
    Gallery arrowImages;
    /**
     * Both selector dialogs are built lazily on first use and then reused; their galleries and
     * adapters are kept so the selection can be reset on each show.
     */
    AlertDialog bkgDialog;
    AlertDialog arrowDialog;
    BackgroundImageAdapter bkgAdapter;
    ArrowImageAdapter arrowAdapter;
    
	public static final int MENU_ITEM_OK=Menu.FIRST;
	public static final int MENU_ITEM_CANCEL=Menu.FIRST+1;
	
	//lables
	TextView set_lblHeaderSize,set_lblDescSize,set_lblDateSize,set_lblDays,set_lblPos,set_lblTransparency;
	
	//wheel
	WheelView wheelHeaderSize,wheelDescSize,wheelDateSize,wheelDays;	
	
	TextView set_header,set_description,set_nextdate;
	LinearLayout set_background;
	ImageView set_uparrow,set_downarrow;
	Button btnTextColor,btnOk,btnCancel,btnBackground,btnArrows;
	SeekBar seekTransparency;
	/**
	 * The single settings object every control writes to; it is saved or reloaded when the screen
	 * closes.
	 */
	WidgetSettings set;
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);
		setContentView(R.layout.widget1settings);

		// On recreation the settings come back from the bundle written in onSaveInstanceState
		// under "data", with the widget id. The current activity is then attached as their
		// context again.
		if (savedInstanceState!=null){
			set=savedInstanceState.getParcelable("data");
			set.setContext(this);
			mAppWidgetId = set.widgetId;
		}else{		
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				mAppWidgetId = extras.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);

				// New settings are registered with the provider, so the object edited here can be
				// the provider's own; this is why cancel reloads it.
				set=new WidgetSettings(this,mAppWidgetId,WidgetProvider.WIDGET_TYPE_4x1);
				WidgetProvider.putWidgetSettings(set);			
				Log.d("BRECEIVER","widget settings for "+Integer.toString(mAppWidgetId));
			}
		}
		
		set_lblHeaderSize=(TextView)findViewById(R.id.set_lblHeaderSize);
		set_lblDescSize=(TextView)findViewById(R.id.set_lblDescSize);
		set_lblDateSize=(TextView)findViewById(R.id.set_lblDateSize);
		set_lblDays=(TextView)findViewById(R.id.set_lblDays);
		
		wheelHeaderSize=(WheelView)findViewById(R.id.wheelHeaderSize);
		// Each size wheel lists values from its minimum to 30, so wheel index i stands for minimum
		// + i; setup and onChanged convert between the two.
		wheelHeaderSize.setViewAdapter(new NumericWheelAdapter(this, WidgetSettings.MINIMUM_HEADER_SIZE, 30));
		
		wheelDescSize=(WheelView)findViewById(R.id.wheelDescSize);
		wheelDescSize.setViewAdapter(new NumericWheelAdapter(this, WidgetSettings.MINIMUM_DESCRIPTION_SIZE, 30));
		
		wheelDateSize=(WheelView)findViewById(R.id.wheelDateSize);
		wheelDateSize.setViewAdapter(new NumericWheelAdapter(this, WidgetSettings.MINIMUM_DATE_SIZE, 30));
		
		set_header=(TextView)findViewById(R.id.set_header);
		set_description=(TextView)findViewById(R.id.set_description);
		set_nextdate=(TextView)findViewById(R.id.set_nextdate);
		set_lblPos=(TextView)findViewById(R.id.set_lblPos);
		set_lblTransparency=(TextView)findViewById(R.id.set_lblTransparency);
				
		seekTransparency=(SeekBar)findViewById(R.id.seekTransparency);
		// Progress is the transparency, and the background alpha is 255 minus it: progress 0 is
		// opaque, 255 is invisible.
		seekTransparency.setMax(255);
		
		set_background=(LinearLayout)findViewById(R.id.set_background);
		set_uparrow=(ImageView)findViewById(R.id.set_uparrow);
		set_downarrow=(ImageView)findViewById(R.id.set_downarrow);
		
		btnTextColor=(Button)findViewById(R.id.btnTextColor);
		btnBackground=(Button)findViewById(R.id.btnBackground);
		btnArrows=(Button)findViewById(R.id.btnArrows);
		
		wheelDays=(WheelView)findViewById(R.id.wheelDays);
		// Days run 0 to 364 with index equal to value, so no offset is needed.
		wheelDays.setViewAdapter(new NumericWheelAdapter(this, 0, 364));
		
		btnOk=(Button)findViewById(R.id.btnOk);
		btnCancel=(Button)findViewById(R.id.btnCancel);
				
		wheelHeaderSize.addChangingListener(this);
		wheelDescSize.addChangingListener(this);
		wheelDateSize.addChangingListener(this);
		
		btnTextColor.setOnClickListener(this);	
		btnBackground.setOnClickListener(this);	
		btnArrows.setOnClickListener(this);	
		wheelDays.addChangingListener(this);
		btnOk.setOnClickListener(this);
		seekTransparency.setOnSeekBarChangeListener(this);
		btnCancel.setOnClickListener(this);
		
		localize();		
		setup();
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {		
		super.onCreateOptionsMenu(menu);
		menu.add (0,MENU_ITEM_OK,0,StringManager.getText("menu_save"))
		.setShortcut('1','a')
		.setIcon(R.drawable.save);

		menu.add (0,MENU_ITEM_CANCEL,0,StringManager.getText("menu_cancel"))
		.setShortcut('2','b')
		.setIcon(R.drawable.cancel);  

		return true;  
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		// Menu items lead to the same close paths as the OK and Cancel buttons.
		case MENU_ITEM_OK: 
		{
			closeWithOk();
			break;
		}
		case MENU_ITEM_CANCEL:
		{
			closeWithCancel(true);				
			break;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;  		
	}

	private void closeWithOk(){
		// Settings are saved before the result is set and before sendReconfigure is called for
		// this widget.
		set.Save();
		Intent resultValue = new Intent();	
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		WidgetProvider.sendReconfigure(this,set.widgetId,false);
		finish();
	}

	/**
	 * The flag is false from onBackPressed, because super.onBackPressed does the finishing there.
	 */
	private void closeWithCancel(boolean finish){			
		// The registered settings may be this screen's own: they go back to the stored values.
		set.Load();
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, resultValue);			
		
		if (finish) 	finish();			
	}
	
	private void setup(){
		seekTransparency.setProgress(set.transparency);
		
		// mutate gives this drawable its own state, so changing the alpha does not touch other
		// drawables loaded from the same resource; e.g. transparency 55 gives alpha 200.
		Drawable d=getResources().getDrawable(set.backgroundId).mutate(); 			
		d.setAlpha(255 - seekTransparency.getProgress());
		set_background.setBackgroundDrawable(d);
		
		set_uparrow.setImageResource(set.arrowUpId);
		set_downarrow.setImageResource(set.arrowDownId);
		
		set_header.setTextSize(TypedValue.COMPLEX_UNIT_SP,set.txtHeaderSize);
		set_description.setTextSize(TypedValue.COMPLEX_UNIT_SP,set.txtDescSize);
		set_nextdate.setTextSize(TypedValue.COMPLEX_UNIT_SP,set.txtDateSize);
		
		// A stored size equal to its minimum selects index 0; one point above selects index 1.
		wheelHeaderSize.setCurrentItem(set.txtHeaderSize-WidgetSettings.MINIMUM_HEADER_SIZE);
		wheelDescSize.setCurrentItem(set.txtDescSize-WidgetSettings.MINIMUM_DESCRIPTION_SIZE);
		wheelDateSize.setCurrentItem(set.txtDateSize-WidgetSettings.MINIMUM_DATE_SIZE);
		wheelDays.setCurrentItem(set.days);
		
		applyColor();		
	}
	
	private void applyColor(){
		set_header.setTextColor(set.txtColor);
		set_description.setTextColor(set.txtColor);
		set_nextdate.setTextColor(set.txtColor);
		set_lblPos.setTextColor(set.txtColor);
	}
	
	

	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel==wheelHeaderSize){
			// Inverse of setup's mapping: index plus minimum, applied at once to the preview text.
			set.txtHeaderSize=WidgetSettings.MINIMUM_HEADER_SIZE+newValue;
			set_header.setTextSize(TypedValue.COMPLEX_UNIT_SP,set.txtHeaderSize);
		}
		if (wheel==wheelDescSize){
			set.txtDescSize=WidgetSettings.MINIMUM_DESCRIPTION_SIZE+newValue;
			set_description.setTextSize(TypedValue.COMPLEX_UNIT_SP,set.txtDescSize);
		}
		if (wheel==wheelDateSize){
			set.txtDateSize=WidgetSettings.MINIMUM_DATE_SIZE+newValue;
			set_nextdate.setTextSize(TypedValue.COMPLEX_UNIT_SP,set.txtDateSize);
		}
		
		if (wheel==wheelDays)
			set.days=newValue;
	}


	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		set.transparency=progress;
		// Changes the alpha of the background drawable already in place, which setup or the
		// background selector set as a mutated copy.
		Drawable d=set_background.getBackground();
		d.setAlpha(255 - set.transparency);
		set_background.setBackgroundDrawable(d);	
		Log.d(Const.APP_TAG,String.format("Progress: %s", progress));

	}


	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}


	public void onStopTrackingTouch(SeekBar seekBar) {
				
	}


	public void onClick(View v) {
		// Separate checks, but each view matches at most one of them.
		if (v==btnTextColor){
			// The picker reports back through colorChanged or colorCleared on this activity.
			ColorPickerDialog cpd = new ColorPickerDialog(this, 
					this,
					set.txtColor, 
					StringManager.getText("settings_litsfontcolor_title"), 
					StringManager.getText("filepicker_clear"), 
					StringManager.getText("menu_cancel"));
			cpd.show();
		}
		if (v==btnBackground){
			showBackgroundSelector();
		}	
		if (v==btnArrows){
			showArrowSelector();
		}
		if (v==btnOk){
			closeWithOk();
		}
		if (v==btnCancel){
			closeWithCancel(true);
		}
	}

	
	public void colorChanged(ColorPickerDialog sender, int color) {
		set.txtColor=color;
		applyColor();
	}


	
	public void colorCleared(ColorPickerDialog sender) {
		// Clearing falls back to the platform's secondary_text_dark color.
		set.txtColor=getResources().getColor(android.R.color.secondary_text_dark);
		applyColor();
		
	}
	
	/**
	 * Picks the down arrow that matches the chosen up arrow: up_arrow2 to up_arrow5 map to
	 * down_arrow2 to down_arrow5, and any other id, up_arrow included, gives down_arrow.
	 */
	private int getDownArrowId(){
		int res=R.drawable.down_arrow;
		switch(set.arrowUpId){
		case R.drawable.up_arrow2:
			res=R.drawable.down_arrow2;
			break;
		case R.drawable.up_arrow3:
			res=R.drawable.down_arrow3;
			break;
		case R.drawable.up_arrow4:
			res=R.drawable.down_arrow4;
			break;
		case R.drawable.up_arrow5:
			res=R.drawable.down_arrow5;
			break;
		default:					
			break;
		}
		
		return res;
	}
	
	private void localize()
	{
		// Every label and button text is looked up by key through StringManager.
		setTitle(Main.getTitle(StringManager.getText("settings_category_widget")));
		set_lblHeaderSize.setText(StringManager.getText("settings_widgetheader_title"));
		set_lblDescSize.setText(StringManager.getText("settings_widgetdescription_title"));
		set_lblDateSize.setText(StringManager.getText("settings_widgetdate_title"));
		set_lblDays.setText(StringManager.getText("settings_considerdays_dialogtitle"));
		set_lblTransparency.setText(StringManager.getText("settings_widgettransparency_title"));
		btnTextColor.setText(StringManager.getText("settings_litsfontcolor_title"));
		btnBackground.setText(StringManager.getText("settings_widgetbackground_title"));
		btnArrows.setText(StringManager.getText("settings_widgetarrows_title"));
		
		btnOk.setText(StringManager.getText("common_ok"));
		btnCancel.setText(StringManager.getText("menu_cancel"));
	}
	
	private void showArrowSelector(){
		// Built only on the first call; later calls reuse the gallery, adapter and dialog.
		if (arrowDialog==null){
			arrowAdapter=new ArrowImageAdapter(this);
	    	arrowImages =new Gallery(this);	    	
	    	arrowImages.setLayoutParams(new Gallery.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	
	        arrowImages.setSpacing(Utils.getPixels(this,10));
	        arrowImages.setAdapter(arrowAdapter);
	        arrowImages.setUnselectedAlpha(0.4f);
	        arrowImages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parentView,
						View childView, int position, long id) {					
					// Forces the gallery to call getView again, so items are resized around the
					// new selection.
					arrowAdapter.notifyDataSetChanged();				
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				
				}
				
			});

			AlertDialog.Builder storageImageSelector=new AlertDialog.Builder(this);			
			storageImageSelector.setTitle(StringManager.getText("settings_widgetarrows_select"));
			storageImageSelector.setView(arrowImages);
			
 			storageImageSelector.setPositiveButton(StringManager.getText("filepicker_select"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {                                
                	// The selected item is the drawable id Integer held in the adapter's list.
                	set.arrowUpId=(Integer)arrowImages.getSelectedItem();
                	// Must follow the line above, because getDownArrowId reads arrowUpId.
                	set.arrowDownId=getDownArrowId();
                	
                	set_uparrow.setImageResource(set.arrowUpId);
            		set_downarrow.setImageResource(set.arrowDownId);            		
            		dialog.dismiss();
                }
            });
 			
 			storageImageSelector.setNegativeButton(StringManager.getText("filepicker_cancel"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	dialog.dismiss();
	                }
	            });
		 			
			arrowDialog=storageImageSelector.create();			
		}
		
		// Reset on every show, so a selection moved and then cancelled does not carry over to the
		// next opening.
		arrowImages.setSelection(arrowAdapter.myImages.indexOf(set.arrowUpId));
		arrowDialog.show();
	}
	
	private void showBackgroundSelector(){
		if (bkgDialog==null){
	    	bkgAdapter=new BackgroundImageAdapter(this);
	    	images=new Gallery(this);	    	
	        images.setLayoutParams(new Gallery.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        images.setSpacing(5);
	        images.setAdapter(bkgAdapter);
	        images.setUnselectedAlpha(0.4f);
	        images.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parentView,
						View childView, int position, long id) {					
					bkgAdapter.notifyDataSetChanged();				
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				
				}
				
			});

			AlertDialog.Builder storageImageSelector=new AlertDialog.Builder(this);			
			storageImageSelector.setTitle(StringManager.getText("settings_widgetbackground_select"));
			storageImageSelector.setView(images);
			
 			storageImageSelector.setPositiveButton(StringManager.getText("filepicker_select"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {                                
                	set.backgroundId=(Integer)images.getSelectedItem();
                	// The new background is mutated and given the current transparency, so
                	// switching images keeps the chosen alpha.
                	Drawable d=getResources().getDrawable(set.backgroundId).mutate();
            		d.setAlpha(255 - seekTransparency.getProgress());
            		set_background.setBackgroundDrawable(d);
            		dialog.dismiss();
                }
            });
 			
 			storageImageSelector.setNegativeButton(StringManager.getText("filepicker_cancel"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	dialog.dismiss();
	                }
	            });
		 			
			bkgDialog=storageImageSelector.create();			
		}
		// Starts the gallery at the background currently in the settings.
		images.setSelection(bkgAdapter.myImages.indexOf(set.backgroundId));
		bkgDialog.show();
	
	}
	
	@Override
	public void onBackPressed() {
		// Reloads the stored settings and sets RESULT_CANCELED without finishing;
		// super.onBackPressed then closes the activity.
		closeWithCancel(false);
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);				
		// The whole settings object is parcelled under "data", which onCreate reads back together
		// with the widget id.
		outState.putParcelable("data",set);		
	}
		
	/**
	 * Gallery adapter over a fixed list of ten background drawable ids: an item is the id and an
	 * item id is the position.
	 */
	public class BackgroundImageAdapter extends BaseAdapter {
	    public ArrayList<Integer> myImages = new ArrayList<Integer>(); 
	    private Context myContext;
	    
	    public BackgroundImageAdapter(Context c) {
	    	myImages.add(R.drawable.widgetcover);
	    	myImages.add(R.drawable.widgetcover2);
	    	myImages.add(R.drawable.widgetcover3);
	    	myImages.add(R.drawable.widgetcover4);
	    	myImages.add(R.drawable.widgetcover5);
	    	myImages.add(R.drawable.widgetcover6);
	    	myImages.add(R.drawable.widgetcover7);
	    	myImages.add(R.drawable.widgetcover8);
	    	myImages.add(R.drawable.widgetcover9);
	    	myImages.add(R.drawable.widgetcover10);	    	
	        this.myContext = c;
	    }

		public int getCount() {
			return myImages.size();
		}

		public Object getItem(int position) {
			return myImages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is made on each call; if the drawable fails to load, the error is
			// logged and the view stays without an image.
			ImageView i = new ImageView(this.myContext);
			try{
				i.setImageDrawable(getResources().getDrawable(myImages.get(position)));
			}catch(Exception ex){
				Log.e(Const.APP_TAG,"image conversion",ex);
			}
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			
			int selection=((Gallery)parent).getSelectedItemPosition();
			// The selected item is drawn at full size and every other one at half: if getPixels
			// gives 260 for 130, a non-selected item is 130 wide.
			float scale = getScale(selection==position, selection-position);
			
			i.setLayoutParams(new Gallery.LayoutParams(Math.round(Utils.getPixels(myContext, 130)*scale), Math.round(Utils.getPixels(myContext, 50)*scale)));
			
			return i;
		}

		public float getScale(boolean focused, int offset) {
			return focused ? 1.0f : 0.5f;
		}
	}

	/**
	 * Five up-arrow drawable ids, which getDownArrowId pairs with their down arrows.
	 */
	public class ArrowImageAdapter extends BaseAdapter {
	    public ArrayList<Integer> myImages = new ArrayList<Integer>(); 
	    private Context myContext;
	    
	    public ArrowImageAdapter(Context c) {
	    	myImages.add(R.drawable.up_arrow);
	    	myImages.add(R.drawable.up_arrow2);
	    	myImages.add(R.drawable.up_arrow3);
	    	myImages.add(R.drawable.up_arrow4);
	    	myImages.add(R.drawable.up_arrow5);	    	
	        this.myContext = c;
	    }

		public int getCount() {
			return myImages.size();
		}

		public Object getItem(int position) {
			return myImages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(this.myContext);
			try{
				i.setImageDrawable(getResources().getDrawable(myImages.get(position)));
			}catch(Exception ex){
				Log.e(Const.APP_TAG,"image conversion",ex);
			}
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			
			int selection=((Gallery)parent).getSelectedItemPosition();
			float scale = getScale(selection==position, selection-position);
			
			// Square thumbnails: full size for the selected arrow and half size for the rest.
			i.setLayoutParams(new Gallery.LayoutParams(Math.round(Utils.getPixels(myContext, 50)*scale), Math.round(Utils.getPixels(myContext, 50)*scale)));
			
			return i;
		}

		public float getScale(boolean focused, int offset) {
			return focused ? 1.0f : 0.5f;
		}
	}

	
}
