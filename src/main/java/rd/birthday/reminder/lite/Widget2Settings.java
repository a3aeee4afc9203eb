/*
 * A configuration screen for one home-screen widget's look: header text size, number of days
 * ahead, background transparency, text color and background image. onCreate either restores the
 * WidgetSettings parcel or builds settings for the widget id from the launching intent and
 * registers them with WidgetProvider. Every control writes straight into the shared set object and
 * previews the change on set_lblPos and set_background. Ok saves the settings and asks
 * WidgetProvider to redraw the widget. Cancel and Back reload the stored values. setup() must run
 * only after the views are found and set exists.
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

public class Widget2Settings extends Activity implements OnWheelChangedListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener, ColorPickerDialog.OnColorChangedListener {

	TextView set_lblTextSize;
	WheelView wheelTextSize;
	
	TextView set_lblPos;
	
	TextView set_lblDays;
	
	TextView set_lblTransparency;
	SeekBar seekTransparency;
	LinearLayout set_background;
	AlertDialog bkgDialog;
	BackgroundImageAdapter bkgAdapter;
	Gallery images;
	Button btnTextColor;
	Button btnBackground;
	
	WheelView wheelDays;
	
	
	Button btnOk;
	Button btnCancel;
	
	
	public static final int MENU_ITEM_OK=1;
	public static final int MENU_ITEM_CANCEL=2;
	
	WidgetSettings set;	
	int mAppWidgetId;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);
                
        setContentView(R.layout.widget2settings);

        // On recreation the settings come back from the parcel that onSaveInstanceState stores
        // under "data", with the widget id. They are then given the new activity as their context.
        if(savedInstanceState  != null)
		{
        	set = savedInstanceState.getParcelable("data");
        	set.setContext(this);
        	mAppWidgetId = set.widgetId;
		}
		else
		{
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				
				// New settings are built for this widget id as the 1x1 type and registered with
				// WidgetProvider, so that the provider and this screen share one object until Save
				// or Load.
				set = new WidgetSettings(this, mAppWidgetId, WidgetProvider.WIDGET_TYPE_1x1);
				WidgetProvider.putWidgetSettings(set);

				Log.d("BRECEIVER","widget settings for "+Integer.toString(mAppWidgetId));
			}
		}
              
        set_lblTextSize = (TextView)findViewById(R.id.set_lblTextSize);
        set_lblDays = (TextView)findViewById(R.id.set_lblDays);
        wheelTextSize = (WheelView) findViewById(R.id.wheelTextSize);
		// Wheel index 0 is MINIMUM_TEXT_SIZE and the last index is 30, so every conversion between
		// size and index adds or subtracts MINIMUM_TEXT_SIZE.
		wheelTextSize.setViewAdapter(new NumericWheelAdapter(this,WidgetSettings.MINIMUM_TEXT_SIZE,30));
		
		set_lblPos = (TextView)findViewById(R.id.set_lblPos);
		
		set_lblTransparency = (TextView)findViewById(R.id.set_lblTransparency);
        seekTransparency = (SeekBar) findViewById(R.id.seekTransparency);
        
        set_background = (LinearLayout)findViewById(R.id.set_background);
		btnTextColor = (Button)findViewById(R.id.btnTextColor);
		btnBackground = (Button)findViewById(R.id.btnBackground);
		
		
		wheelDays = (WheelView) findViewById(R.id.wheelDays);
		// Index equals the day count (0 to 364), so set.days can be used as the wheel position
		// with no offset.
		wheelDays.setViewAdapter(new NumericWheelAdapter(this,0,364));
		
		btnOk = (Button)findViewById(R.id.btnOk);
		btnCancel = (Button)findViewById(R.id.btnCancel);

		wheelTextSize.addChangingListener(this);
		// The range 0..255 matches drawable alpha, and alpha is computed as 255 - progress. For
		// example, progress 100 gives alpha 155, progress 0 is fully opaque and 255 is fully
		// transparent.
		seekTransparency.setMax(255);
		seekTransparency.setOnSeekBarChangeListener(this);
		btnTextColor.setOnClickListener(this);
		btnBackground.setOnClickListener(this);
		wheelDays.addChangingListener(this);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		// Labels are localized before setup() pushes the stored values into the controls.
		localize();
		setup();

    }
	
    public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);		
		menu.add(Menu.NONE, MENU_ITEM_OK, Menu.NONE,StringManager.getText("menu_save")).setShortcut('1', 'a').setIcon(R.drawable.save);
		menu.add(Menu.NONE, MENU_ITEM_CANCEL, Menu.NONE,StringManager.getText("menu_cancel")).setShortcut('2', 'b').setIcon(R.drawable.cancel);			
		return true;
	}
    /**
     * The two menu items do the same as the Ok and Cancel buttons.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
                case MENU_ITEM_OK:
                	closeWithOk();
                	break;
                case MENU_ITEM_CANCEL:
                	closeWithCancel(true);
                	break;
                default:
                        result = super.onOptionsItemSelected(item);
                        break;
        }

        return result;
	}
    
    /**
     * Copies the current settings into the controls and the preview.
     */
    private void setup()
    {
    	seekTransparency.setProgress(set.transparency);
        // mutate() gives this screen its own drawable state, so changing its alpha does not alter
        // other users of the same drawable resource.
        Drawable d = getResources().getDrawable(set.backgroundId).mutate();
        d.setAlpha(255 - seekTransparency.getProgress());
        set_background.setBackgroundDrawable(d);
        
        set_lblPos.setTextSize(TypedValue.COMPLEX_UNIT_SP, set.txtHeaderSize);
        // Converts the stored size back to a wheel index. A size equal to MINIMUM_TEXT_SIZE
        // selects index 0.
        wheelTextSize.setCurrentItem(set.txtHeaderSize - WidgetSettings.MINIMUM_TEXT_SIZE);
        
        wheelDays.setCurrentItem(set.days);
        
        applyColor();
    }
    
    private void applyColor()
    {
    	set_lblPos.setTextColor(set.txtColor);
    } 
    
    /**
     * Persists the edited settings and returns RESULT_OK with the widget id, as the app-widget
     * configuration flow expects. It then asks WidgetProvider to reconfigure that widget before
     * closing.
     */
    private void closeWithOk()
    {
		set.Save();
    			
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		WidgetProvider.sendReconfigure(Widget2Settings.this,set.widgetId,false);
		finish();
    }
    
    /**
     * The finish flag lets onBackPressed skip finish(), because super.onBackPressed() closes the
     * activity itself.
     */
    private void closeWithCancel(boolean finish)
    {
		// The registered settings may be this screen's own: they go back to the stored values.
		set.Load();
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, resultValue);
		
		if(finish)
			finish();
    }
	
	/**
	 * Both wheels share this listener and are told apart by identity. The text-size index is
	 * turned back into a size, e.g. index 4 gives MINIMUM_TEXT_SIZE + 4, and the preview label is
	 * resized at once.
	 */
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if(wheel == wheelTextSize)
		{
			set.txtHeaderSize = WidgetSettings.MINIMUM_TEXT_SIZE+newValue;
			set_lblPos.setTextSize(TypedValue.COMPLEX_UNIT_SP, set.txtHeaderSize);
		}

		if(wheel == wheelDays)
		{
			set.days = newValue;
		}
	}

	/**
	 * Adjusts the alpha of the background already on set_background, which is the mutated drawable
	 * installed by setup() or the background picker.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		set.transparency = progress;
		Drawable d = set_background.getBackground();
        d.setAlpha(255 - set.transparency);
        set_background.setBackgroundDrawable(d);
        
        Log.d(Const.APP_TAG,String.format("Progress: %s", progress));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		
		
	} 

	public void onStopTrackingTouch(SeekBar seekBar) {
		
		
	}

	public void onClick(View v) {
		if(v == btnTextColor)
		{
			// Opens the picker on the current text color. The result comes back through
			// colorChanged or colorCleared.
			ColorPickerDialog cpd = new ColorPickerDialog(this, this, set.txtColor,StringManager.getText("settings_litsfontcolor_title"),StringManager.getText("filepicker_clear"),StringManager.getText("menu_cancel"));
	        cpd.show();
		}
		
		if(v == btnBackground)
		{
			showBackgroundSelector();
		}
		
		if(v == btnOk)
		{
			closeWithOk();
		}
		
		if(v == btnCancel)
		{
			closeWithCancel(true);
		}
	}

	public void colorChanged(ColorPickerDialog sender, int color) {
		set.txtColor = color;
		applyColor();
	}
	
	public void colorCleared(ColorPickerDialog sender) {
		// Clearing resets the text color to the platform's secondary_text_dark color instead of
		// leaving it unset.
		set.txtColor = getResources().getColor(android.R.color.secondary_text_dark);
		applyColor();
	}
	
	
	private void localize() {		
		setTitle(Main.getTitle(StringManager.getText("settings_category_widget")));
		
		set_lblTextSize.setText(StringManager.getText("settings_widgettext_title"));
		set_lblDays.setText(StringManager.getText("settings_considerdays_dialogtitle"));
		set_lblTransparency.setText(StringManager.getText("settings_widgettransparency_title"));
		btnTextColor.setText(StringManager.getText("settings_litsfontcolor_title"));
		btnBackground.setText(StringManager.getText("settings_widgetbackground_title"));

		btnOk.setText(StringManager.getText("common_ok"));
		btnCancel.setText(StringManager.getText("menu_cancel"));
	}
	
	/**
	 * The gallery dialog is built on the first call and reused afterwards. Each later call only
	 * moves the selection to the current background and shows the dialog again.
	 */
	private void showBackgroundSelector() {
		if(bkgDialog==null)
		{
			bkgAdapter = new BackgroundImageAdapter(this);
			images = new Gallery(this);
			images.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,Gallery.LayoutParams.WRAP_CONTENT));
			images.setSpacing(5);
			images.setAdapter(bkgAdapter);
			images.setUnselectedAlpha(0.4f);
			
			
			images.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				public void onItemSelected(AdapterView<?> parentView,
						View childView, int position, long id) {
					
					// Redrawing the items lets getView give the newly selected item full size and
					// shrink the others.
					bkgAdapter.notifyDataSetChanged();
				}

				public void onNothingSelected(AdapterView<?> arg0) {
					
					
				}});
			AlertDialog.Builder storageImageSelector = new AlertDialog.Builder(this);
			storageImageSelector.setTitle(StringManager.getText("settings_widgetbackground_select"));
			storageImageSelector.setView(images);
	    	storageImageSelector.setPositiveButton(StringManager.getText("filepicker_select"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Gallery items are drawable resource ids, so the selection can be stored
	            	// directly as the background id. The new drawable is mutated and given the
	            	// alpha from the current seek bar position.
	            	set.backgroundId = (Integer)images.getSelectedItem();	            	
	                Drawable d = getResources().getDrawable(set.backgroundId).mutate();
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
	    	bkgDialog = storageImageSelector.create();
		}
		
		// indexOf returns the background's position in the adapter's list, or -1 when
		// set.backgroundId is not among its ten images.
		images.setSelection(bkgAdapter.myImages.indexOf(set.backgroundId));
		
		bkgDialog.show();
	}
	
	/**
	 * Supplies the ten selectable background drawables to the gallery. Each item is a resource id
	 * and its item id is its position.
	 */
	public class BackgroundImageAdapter extends BaseAdapter {
		
		public ArrayList<Integer> myImages = new ArrayList<Integer>();
		
		private Context myContext;


		public BackgroundImageAdapter(Context c) 
		{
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
			
			myContext = c;
			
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

		/**
		 * A new ImageView is built on every call rather than reusing convertView, so each item's
		 * size always reflects the current selection. The selected item is sized Utils.getPixels
		 * of 130 by 50, and every other item gets half of each.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(myContext);
			try{
				i.setImageDrawable(getResources().getDrawable(myImages.get(position)));
			}
			catch(Exception ex)
			{
				Log.e(Const.APP_TAG,"image conversion",ex);
			}
			i.setScaleType(ImageView.ScaleType.FIT_XY);

			int selectedPosition = ((Gallery)parent).getSelectedItemPosition();
			float f = getScale(selectedPosition == position, selectedPosition - position);

			i.setLayoutParams(new Gallery.LayoutParams(Math.round(Utils.getPixels(myContext, 130)*f),Math.round(Utils.getPixels(myContext,50)*f)));
			return i;
		}
		
		/**
		 * The offset is ignored: only focus matters, giving 1 for the selected item and 0.5 for
		 * all others.
		 */
		public float getScale(boolean focused, int offset) {
			return focused ? 1 : 0.5f;
		}

		
	}

	@Override
	public void onBackPressed() {		
		closeWithCancel(false);
		super.onBackPressed();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The whole settings object, including unsaved edits and the widget id, is kept so that
		// onCreate can restore it.
		outState.putParcelable("data", set);
		}
	

}
