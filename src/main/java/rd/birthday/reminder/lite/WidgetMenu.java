/*
 * A small chooser screen for a widget, offering either that widget's settings screen or the main
 * app. onCreate reads the widget id and type from the intent extras and localizes the labels. It
 * also shows a banner ad when Main.isRegistered reports the stored preferences as unregistered.
 * The widget type selects the settings activity: Widget2Settings for 1x1 and Widget1Settings for
 * 4x1. Every button or dialog choice ends by finishing this activity.
 */
package rd.birthday.reminder.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;

import rd.common.StringManager;

public class WidgetMenu extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, View.OnClickListener 
{
	
	AlertDialog alert;
	
	public Activity host;
	public SharedPreferences settings;
	
	ArrayList<MenuElement> its;
	
	int widgetId;
	int widgetType;
	
	TextView txtWidgetActionTitle;
	Button btnWidgetSettings;
	Button btnWidgetApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_menu);
		
		host = this;
		
		Bundle params = getIntent().getExtras();
		// If no id is passed, the id defaults to 0. A missing type defaults to -1, which matches
		// neither known type, so choosing settings then just closes the screen.
		widgetId = params.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
		widgetType = params.getInt(WidgetProvider.WIDGET_PARAMS_TYPE,-1);
		
		txtWidgetActionTitle  = (TextView)findViewById(R.id.txtWidgetActionTitle);		
		
        btnWidgetSettings = (Button)findViewById(R.id.btnWidgetSettings);
        btnWidgetApplication = (Button)findViewById(R.id.btnWidgetApplication);
        
        txtWidgetActionTitle.setText(StringManager.getText("app_name"));
        
        btnWidgetSettings.setText(StringManager.getText("menu_settings"));
        btnWidgetApplication.setText(StringManager.getText("widget_actions_show"));
        btnWidgetApplication.setOnClickListener(this);
        btnWidgetSettings.setOnClickListener(this);
        
        // Mode 0 is private mode. The registration check reads the app's main preferences file.
        settings  = getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS",0);
     	if (!Main.isRegistered(settings))
     		createAdMob();
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v == btnWidgetSettings)
		{
			Intent intent = null;
			
			// The two type checks leave intent null for any other type, and that case finishes
			// without opening anything.
			if(widgetType == WidgetProvider.WIDGET_TYPE_1x1)
				intent = new Intent(this,Widget2Settings.class);
			
			if(widgetType == WidgetProvider.WIDGET_TYPE_4x1)
				intent = new Intent(this,Widget1Settings.class);
			
			if(intent== null)
			{
				finish();
			}
			else
			{
			
				// The settings screens read this extra to know which widget to edit.
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				startActivity(intent);
				finish();
			}
		}
		else
		{
			if(v == btnWidgetApplication)
			{
				Intent intent = new Intent(this, Main2.class);
		        startActivity(intent);
		        finish();
			}
			else
				finish();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int item) 
	{
		// Item 0 opens settings and item 1 opens the main app, mirroring the two buttons. Any
		// other dialog or item just closes the screen.
		if(dialog == alert)
		{
			if(item == 0)
			{
				Intent intent = null;
				
				if(widgetType == WidgetProvider.WIDGET_TYPE_1x1)
					intent = new Intent(this,Widget2Settings.class);
				
				if(widgetType == WidgetProvider.WIDGET_TYPE_4x1)
					intent = new Intent(this,Widget1Settings.class);
				
				if(intent== null)
				{
					finish();
					return;
				}
				
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				startActivity(intent);
				finish();
				return;
			}
			
			if(item == 1)
			{
				Intent intent = new Intent(this, Main2.class);
		        startActivity(intent);
		        finish();
		        return;
			}
			
			finish();
		}
		
		finish();
		
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}
	
	
	/**
	 * A titled action entry, with ACTION_SETTINGS or ACTION_OPEN, for one widget. toString returns
	 * the title, so the title is the text shown wherever an element is rendered as a string.
	 */
	public static class MenuElement
	{
		public static final int ACTION_SETTINGS = 0;
		public static final int ACTION_OPEN = 1;
		
		public int widgetId;
		public int widgetType;
		public String title;
		public int action;

		public MenuElement(String title, int action, int widgetId, int widgetType) {
			super();
			
			this.title = title;
			this.action = action;
			
			this.widgetId = widgetId;
			this.widgetType = widgetType;
		}

		@Override
		public String toString() {
			return title;
		}
	}
	
	LinearLayout ads_panel2;
	
	private AdView ad;
	
	/**
	 * The AdView is created and added to the ads_panel2 layout only once. Each call makes it
	 * visible and loads a new request.
	 */
	private void createAdMob()
    {
    	if (ad == null) 
        { 	
        	ad = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_AD_UNIT_ID");
	        	LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	        	ad.setLayoutParams(rlp);
	        	ad.setId(12456);

			LinearLayout  layout = (LinearLayout)findViewById(R.id.ads_panel2);
	        	layout.addView(ad);
        }

        ad.setVisibility(View.VISIBLE);
        

        AdRequest aq = createAdMobAd();
        ad.loadAd(aq);
    }
	
    public void adClicked() 
    {

	}


	public void noAdFound() 
	{

	}
    
    // Mobile Ads 
    private AdRequest createAdMobAd() 
    {
    	AdRequest aq = new AdRequest();
    	ArrayList<String> keywords = new ArrayList<String>();
    	keywords.add("Android");
    	keywords.add("Calendar");
    	keywords.add("reminder");
    	keywords.add("birthday");
    	keywords.add("events");
    	keywords.add("anniversary");
    	
    	// The keyword list is copied into a HashSet because setKeywords takes a set.
    	HashSet<String> keywords2 = new HashSet<String>(keywords);
    	
    	aq.setKeywords(keywords2);
    	
        return aq;
    }
    
}
