/*
 * Edits how a list-item widget looks: the sizes of its header, description and date text, the text
 * color, the background image and its transparency. Each change shows at once on sample views. A
 * WidgetSettings object holds every edited value. It is created fresh or restored from the saved
 * bundle, and the wheel, seek bar, color picker and gallery listeners write into it. setup copies
 * its values into the controls once, after the views are found and the listeners attached. Only
 * closeWithOk persists it with Save; the cancel paths set a canceled result and leave it unsaved.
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

public class formItemSettings extends Activity implements OnWheelChangedListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener, ColorPickerDialog.OnColorChangedListener {
	
	/**
	 * Menu item ids; MENU_ITEM_CANCEL is derived from MENU_ITEM_OK so the two stay distinct.
	 */
	public static final int MENU_ITEM_OK = 1;
    public static final int MENU_ITEM_CANCEL = MENU_ITEM_OK+1;
    
    /**
     * Holds every edited value; onSaveInstanceState keeps it across recreation under the "data"
     * key.
     */
    WidgetSettings set;
    
    /**
     * Sent back as the widget id extra in both the OK and the canceled result intents.
     */
    int mAppWidgetId;
    WheelView wheelHeaderSize;
    WheelView wheelDescSize;
    WheelView wheelDateSize;

    TextView set_header;
    TextView set_description;
    TextView set_nextdate;
    TextView set_lblTransparency;
    
    TextView set_lblHeaderSize;
    TextView set_lblDescSize;
    TextView set_lblDateSize;
    
    LinearLayout set_background;
    Button btnTextColor;
    Button btnBackground;
    
    SeekBar seekTransparency;
    
    Button btnOk;
    Button btnCancel;
    
    AlertDialog bkgDialog;
    BackgroundImageAdapter bkgAdapter;
    Gallery images;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        if (savedInstanceState!=null)
        {
        	// After recreation, setContext reattaches this activity to the unparcelled settings
        	// before any view uses them.
        	set = savedInstanceState.getParcelable("data");
        	set.setContext(this);
        }
        else
        {
        	// On first launch, default settings for the list-item widget type with id 0.
        	set = new WidgetSettings(this, 0, WidgetSettings.WIDGET_TYPE_LIST_ITEM);
        }
        
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        setContentView(R.layout.itemsetup);
        
        set_lblHeaderSize = (TextView)findViewById(R.id.set_lblHeaderSize);
        set_lblDescSize = (TextView)findViewById(R.id.set_lblDescSize);
        set_lblDateSize = (TextView)findViewById(R.id.set_lblDateSize);
        wheelHeaderSize = (WheelView)findViewById(R.id.wheelHeaderSize);
        // Each wheel lists sizes from its WidgetSettings minimum up to 30, so wheel index i means
        // size minimum+i; setup and onChanged both rely on this offset.
        wheelHeaderSize.setViewAdapter(new NumericWheelAdapter(this, WidgetSettings.MINIMUM_HEADER_SIZE, 30));
        wheelDescSize = (WheelView)findViewById(R.id.wheelDescSize);
        wheelDescSize.setViewAdapter(new NumericWheelAdapter(this, WidgetSettings.MINIMUM_DESCRIPTION_SIZE, 30));
        wheelDateSize = (WheelView)findViewById(R.id.wheelDateSize);
        wheelDateSize.setViewAdapter(new NumericWheelAdapter(this, WidgetSettings.MINIMUM_DATE_SIZE, 30));
        set_header = (TextView)findViewById(R.id.set_header);
        set_description = (TextView)findViewById(R.id.set_description);
        set_nextdate = (TextView)findViewById(R.id.set_nextdate);
        set_lblTransparency = (TextView)findViewById(R.id.set_lblTransparency);
        seekTransparency = (SeekBar)findViewById(R.id.seekTransparency);
        set_background = (LinearLayout)findViewById(R.id.set_background);
        btnTextColor = (Button)findViewById(R.id.btnTextColor);
        btnBackground = (Button)findViewById(R.id.btnBackground);
        btnOk = (Button)findViewById(R.id.btnOk);
        btnCancel = (Button)findViewById(R.id.btnCancel);
		
        // Listeners are attached before setup sets the wheels and seek bar, so setup's setters can
        // reach onChanged and onProgressChanged, which store the same values back into set.
        wheelHeaderSize.addChangingListener(this);
        wheelDescSize.addChangingListener(this);
        wheelDateSize.addChangingListener(this);
        // A 0..255 range matches drawable alpha; alpha is 255 minus progress, so progress counts
        // as transparency.
        seekTransparency.setMax(255);
        seekTransparency.setOnSeekBarChangeListener(this);
        btnTextColor.setOnClickListener(this);
        btnBackground.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
    	
        // localize needs the label and button fields found above; setup then fills the controls
        // from set.
        localize();
        setup();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Titles come from StringManager; the shortcuts are '1'/'a' for save and '2'/'b' for
        // cancel.
        menu.add(0, MENU_ITEM_OK, 0, StringManager.getText("menu_save")).setShortcut('1', 'a').setIcon(R.drawable.save);
        menu.add(0, MENU_ITEM_CANCEL, 0, StringManager.getText("menu_cancel")).setShortcut('2', 'b').setIcon(R.drawable.cancel);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only ids other than the two items fall through to the superclass; the handled ones
        // report true.
        boolean result=true;

        switch (item.getItemId()) {
        case MENU_ITEM_OK:{
            closeWithOk();
            }
            break;
            
        case MENU_ITEM_CANCEL: {
        	closeWithCancel(true);
            }
            break;
            
        default: {
        	result=super.onOptionsItemSelected(item);        	
            }
            break;
        }

        return result;
    }
    
    /**
     * Persists set, returns the widget id with RESULT_OK, asks WidgetProvider to reconfigure with
     * INVALID_APPWIDGET_ID and true, then finishes.
     */
    private void closeWithOk() {
    	set.Save();
    	
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        WidgetProvider.sendReconfigure(this, AppWidgetManager.INVALID_APPWIDGET_ID, true);
        finish();
    }
    
    /**
     * The finish flag lets onBackPressed set the canceled result while the default Back handling
     * does the finishing.
     */
    private void closeWithCancel(boolean finish) {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, resultValue);
        if (finish)
        	finish();
    }
    
    private void setup()
    {
    	seekTransparency.setProgress(set.transparency);
    	// mutate gives this drawable its own state, so the alpha set here does not carry over to
    	// other users of the same resource; transparency 64 gives alpha 191.
    	Drawable draw = getResources().getDrawable(set.backgroundId).mutate();
    	draw.setAlpha(255-seekTransparency.getProgress());
    	set_background.setBackgroundDrawable(draw);
    	
    	set_header.setTextSize(TypedValue.COMPLEX_UNIT_SP, set.txtHeaderSize);
        set_description.setTextSize(TypedValue.COMPLEX_UNIT_SP, set.txtDescSize);
        set_nextdate.setTextSize(TypedValue.COMPLEX_UNIT_SP, set.txtDateSize);
    	
    	// Wheels are zero-based: if MINIMUM_HEADER_SIZE were 8, a header size of 14 would select
    	// index 6.
    	wheelHeaderSize.setCurrentItem(set.txtHeaderSize - WidgetSettings.MINIMUM_HEADER_SIZE);
    	wheelDescSize.setCurrentItem(set.txtDescSize - WidgetSettings.MINIMUM_DESCRIPTION_SIZE);
    	wheelDateSize.setCurrentItem(set.txtDateSize - WidgetSettings.MINIMUM_DATE_SIZE);
    	
    	applyColor();
    }
    
    /**
     * All three preview lines share the one txtColor setting.
     */
    private void applyColor()
    {
    	set_header.setTextColor(set.txtColor);
        set_description.setTextColor(set.txtColor);
        set_nextdate.setTextColor(set.txtColor);
    }
	
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue)
	{
		// Wheels are matched by identity; each store adds the minimum back, reversing the offset
		// used in setup.
		if (wheel==wheelHeaderSize)
		{
			set.txtHeaderSize = WidgetSettings.MINIMUM_HEADER_SIZE+newValue;
			set_header.setTextSize(TypedValue.COMPLEX_UNIT_SP, set.txtHeaderSize);
		}
		if (wheel==wheelDescSize)
		{
			set.txtDescSize = WidgetSettings.MINIMUM_DESCRIPTION_SIZE+newValue;
			set_description.setTextSize(TypedValue.COMPLEX_UNIT_SP, set.txtDescSize);
		}
		if (wheel==wheelDateSize)
		{
			set.txtDateSize = WidgetSettings.MINIMUM_DATE_SIZE+newValue;
			set_nextdate.setTextSize(TypedValue.COMPLEX_UNIT_SP, set.txtDateSize);
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// The current background is reused rather than reloaded, so only its alpha changes; that
		// is the mutated drawable installed by setup or by the background picker.
		set.transparency = progress;
		Drawable draw = set_background.getBackground();
    	draw.setAlpha(255-set.transparency);
    	set_background.setBackgroundDrawable(draw);
		
		// Debug log of each progress value.
		Log.d(Const.APP_TAG, String.format("Progress: %s", progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v)
	{
		// Buttons are matched by identity, and each branch is checked independently.
		if (v==btnTextColor) {
			
			// Opens with the current color; the choice comes back through colorChanged or
			// colorCleared on this activity.
			ColorPickerDialog cpd = new ColorPickerDialog(this, this, set.txtColor, StringManager.getText("settings_litsfontcolor_title"), StringManager.getText("filepicker_clear"), StringManager.getText("menu_cancel"));
			cpd.show();
			// result is in colorChanged method
		}
		
		if (v==btnBackground) showBackgroundSelector();
		
		if (v==btnOk) closeWithOk();
		if (v==btnCancel) closeWithCancel(true);
	}

	@Override
	public void colorChanged(ColorPickerDialog sender, int color)
	{
		set.txtColor = color;
		applyColor();
	}
	
	@Override
	public void colorCleared(ColorPickerDialog sender)
	{
		// Clearing falls back to the platform secondary_text_dark color.
		set.txtColor = getResources().getColor(android.R.color.secondary_text_dark);
		applyColor();
	}

    private void localize() {
    	
        // Main.getTitle builds the window title from the localized caption.
        setTitle(Main.getTitle(StringManager.getText("settings_appearance_list_item")));
    	
        set_lblHeaderSize.setText(StringManager.getText("settings_widgetheader_title"));
        set_lblDescSize.setText(StringManager.getText("settings_widgetdescription_title"));
        set_lblDateSize.setText(StringManager.getText("settings_widgetdate_title"));

        set_lblTransparency.setText(StringManager.getText("settings_widgettransparency_title"));
        
        btnTextColor.setText(StringManager.getText("settings_litsfontcolor_title"));
        btnBackground.setText(StringManager.getText("settings_widgetbackground_title"));
        
        btnOk.setText(StringManager.getText("common_ok"));
        btnCancel.setText(StringManager.getText("menu_cancel"));
    }
	
    /**
     * Builds the gallery dialog on the first call and caches it in bkgDialog, bkgAdapter and
     * images; later calls only reselect the current image and show it again.
     */
    private void showBackgroundSelector()
    {
    	if (bkgDialog==null) {
    		
            bkgAdapter = new BackgroundImageAdapter(this);
            images = new Gallery(this);

            images.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            images.setSpacing(5);
            images.setAdapter(bkgAdapter);
            images.setUnselectedAlpha(0.4f);
            
            images.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			@Override
    			public void onItemSelected(AdapterView<?> parentView, View childView, int position, long id) {
    				// Refreshing the adapter on each selection change makes the gallery rebuild
    				// its items, so getView can resize them around the new selection.
    				bkgAdapter.notifyDataSetChanged();
    			}
    			@Override
    			public void onNothingSelected(AdapterView<?> arg0) {	
    			}
       		 });
    	
    		AlertDialog.Builder storageImageSelector = new AlertDialog.Builder(this);
    		
    		storageImageSelector.setTitle(StringManager.getText("settings_widgetbackground_select"));
    		
    	    storageImageSelector.setView(images);
    	    
    	    storageImageSelector.setPositiveButton(StringManager.getText("filepicker_select"), new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	// The selected item is the drawable resource id itself, as returned by
    	        	// getItem. The preview is then reloaded and mutated with the seek bar's alpha,
    	        	// the same way setup does it.
    	        	set.backgroundId = (Integer)images.getSelectedItem();
    	        	
    	        	Drawable draw = getResources().getDrawable(set.backgroundId).mutate();
    	        	draw.setAlpha(255-seekTransparency.getProgress());
    	        	set_background.setBackgroundDrawable(draw);
    	        	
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

    	// Preselects the current background; indexOf returns -1 when set.backgroundId is not one
    	// of the listed drawables.
    	images.setSelection(bkgAdapter.myImages.indexOf(set.backgroundId));
    	bkgDialog.show();
    }
    
	/**
	 * Gallery adapter over five arrow drawable ids, laid out like BackgroundImageAdapter but with
	 * square tiles 50 units per side before Utils.getPixels conversion.
	 */
	public class ArrowImageAdapter extends BaseAdapter {
    	
        public ArrayList<Integer> myImages;
        private Context myContext;
        
        public ArrowImageAdapter(Context context) {
        	myImages = new ArrayList<Integer>();
            myImages.add(R.drawable.up_arrow);
            myImages.add(R.drawable.up_arrow2);
            myImages.add(R.drawable.up_arrow3);
            myImages.add(R.drawable.up_arrow4);
            myImages.add(R.drawable.up_arrow5);
            myContext = context;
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
    		// A new ImageView is built on every call; if loading fails, the error is logged and
    		// the view is still sized, just empty.
    		ImageView i = new ImageView(myContext);
    		try
    		{
    			i.setImageDrawable(getResources().getDrawable(myImages.get(position)));
    		}
    		catch (Exception ex)
    		{
    			Log.e(Const.APP_TAG, "image conversion", ex);
    		}
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            // The selected item is shown full size and all others at half size: with selection 2,
            // position 2 gets scale 1.0 and position 3 gets 0.5 of the 50-unit edge.
            int selection = ((Gallery)parent).getSelectedItemPosition();
    		float scale = getScale(selection==position, selection-position);
    		i.setLayoutParams(new Gallery.LayoutParams( Math.round(Utils.getPixels(myContext, 50) * scale ), Math.round(Utils.getPixels(myContext, 50) * scale ) ));
	        return i;
    	}
    		
    	/**
    	 * Only the focus flag decides the scale: 1.0 when focused, 0.5 otherwise.
    	 */
    	public float getScale(boolean focused, int offset) {
    		return focused ? 1.0f : 0.50f;
    	}
    }
    
    
    
    
    
    /**
     * Gallery adapter over the ten background drawable ids offered by the picker; getItem returns
     * the resource id, which the dialog's select button stores in set.backgroundId.
     */
    public class BackgroundImageAdapter extends BaseAdapter {
    	
        public ArrayList<Integer> myImages;
        private Context myContext;
        
        public BackgroundImageAdapter(Context context) {
        	myImages = new ArrayList<Integer>();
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
            myContext = context;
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
    		ImageView i = new ImageView(myContext);
    		try
    		{
    			i.setImageDrawable(getResources().getDrawable(myImages.get(position)));
    		}
    		catch (Exception ex)
    		{
    			Log.e(Const.APP_TAG, "image conversion", ex);
    		}
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            int selection = ((Gallery)parent).getSelectedItemPosition();
    		float scale = getScale(selection==position, selection-position);
    		// Tiles are 130 by 50 units before Utils.getPixels conversion, so an unselected tile
    		// is 65 by 25.
    		i.setLayoutParams(new Gallery.LayoutParams( Math.round(Utils.getPixels(myContext, 130) * scale ), Math.round(Utils.getPixels(myContext, 50) * scale ) ));
	        return i;
    	}
    		
    	public float getScale(boolean focused, int offset) {
    		return focused ? 1.0f : 0.50f;
    	}
    }
    
    /**
     * Sets the canceled result without finishing, then lets the default Back handling close the
     * activity.
     */
    @Override
    public void onBackPressed() {
    	closeWithCancel(false);
    	super.onBackPressed();
    }
    
    @Override
    protected void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Parcels the settings being edited so onCreate can restore unsaved changes after
    	// recreation.
    	outState.putParcelable("data", set);
    }
}
