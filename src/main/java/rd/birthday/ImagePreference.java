/*
 * Lets the user pick one icon key from the IconDrawableEntry list in a horizontal gallery inside a
 * preference dialog, and stores the chosen key as a persisted string. The constructor reads the
 * dialog message and default value from XML attributes. onCreateDialogView builds the layout and
 * loads the persisted key, and onBindDialogView then moves the gallery to that key's position.
 * Closing with the positive button saves the selected entry's key and notifies the change
 * listener, while cancelling puts the gallery back on the stored key. mValue is the current key
 * shared by all these steps and by setIconKey and getIconKey.
 */
package rd.birthday;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ImagePreference extends DialogPreference  {

	private static final String androidns = "http://schemas.android.com/apk/res/android";

	private TextView mSplashText;
	private String mDialogMessage;
	private String mValue = "", mDefault;

	public static int maximum = 100;
	public static int interval = 1;

	private Context mContext;

	Gallery glIcons;
	ImageAdapter adapter;
	/**
	 * Side length in pixels of the selected icon; every other icon is drawn at half of it.
	 */
	int gHeight = 64;

	public ImagePreference(Context context, AttributeSet attrs) { 
		super(context,attrs); 
		mContext = context;

		mDialogMessage = attrs.getAttributeValue(androidns,"dialogMessage");
	    mDefault = attrs.getAttributeValue(androidns, "defaultValue");
	}

	/**
	 * Only affects views built after the call, since getView reads gHeight each time it builds an
	 * icon.
	 */
	public void SetGridSize(boolean big)
	{
		gHeight = big ? 64 : 32;
	}
	
	@Override 
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);

		if(mDialogMessage!=null)
		{
			mSplashText = new TextView(mContext);
			mSplashText.setText(mDialogMessage);
			layout.addView(mSplashText);
		}
		
		adapter = new ImageAdapter(mContext);
		
		glIcons = new Gallery(mContext);
		glIcons.setSpacing(5);
		glIcons.setAdapter(adapter);
		glIcons.setUnselectedAlpha((float) 0.4);
		glIcons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View childView, int position, long id) {
				// Forces the visible icons to be rebuilt, so getView can resize them around the
				// newly selected position.
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent){}
		});
		
		layout.addView(glIcons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Loaded here, before onBindDialogView uses mValue to pick the gallery position.
		if (shouldPersist())
			mValue = getPersistedString(mDefault);
		
		return layout;
	}
	
	@Override
	protected void onBindDialogView(View v) {
	    super.onBindDialogView(v);

	    // A key that matches no entry, including "", lands on position 2 through getKeyPosition's
	    // fallback.
	    glIcons.setSelection(adapter.getKeyPosition(mValue));
	}
	
	@Override 
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		
		// When restoring, use the stored key, or "" if this preference does not persist; otherwise
		// take the supplied default, cast to String.
		if (restore) 
			mValue = shouldPersist() ? getPersistedString(mDefault) : "";
		else 
			mValue = (String)defaultValue;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult)
		{
			// Gallery items are the IconDrawableEntry objects themselves, so the selected item
			// carries its key directly.
			IconDrawableEntry ie = (IconDrawableEntry)glIcons.getSelectedItem();
			mValue = ie.key;
			// Persisted first; the change listener is called afterwards and its boolean result is
			// not used.
			updatePreference(mValue);
            // ... say that the value has changed
            callChangeListener(new String(mValue));
		}
		else
			glIcons.setSelection(adapter.getKeyPosition(mValue));		
	}

	/**
	 * Before the dialog view exists glIcons is null, so only mValue changes, and onBindDialogView
	 * applies it when the gallery is built.
	 */
	public void setIconKey(String iconKey) {
		mValue = iconKey;
		if(glIcons!=null)
			glIcons.setSelection(adapter.getKeyPosition(mValue));
	}
	public String getIconKey() {
		return mValue;
	}
	private void updatePreference(String newValue) {
		if (isPersistent()) 
			persistString(newValue);
	}

	public void setDialogValueText(String text) {
	}

	public class ImageAdapter extends BaseAdapter {
		private Context myContext;
		/**
		 * Serves the shared conversion list itself, so adapter positions match IconDrawableEntry's
		 * table order.
		 */
		private ArrayList<IconDrawableEntry> myImages = IconDrawableEntry.getConvertTable();

		public ImageAdapter(Context c) {
			myContext = c;
		}

		@Override
		public int getCount() {
			return myImages.size();
		}

		@Override
		public Object getItem(int position) {
			return myImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(myContext);

			i.setImageResource(myImages.get(position).drawableId);
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			
			// Size depends on the gallery's current selection: with gHeight 64 the selected icon
			// is 64x64 and every other is Math.round(64 * 0.5) = 32 pixels square; with gHeight 32
			// they are 32 and 16.
			int select = ((Gallery)parent).getSelectedItemPosition();
			
			float scale = getScale(select==position,select-position);
			
			i.setLayoutParams(new Gallery.LayoutParams(
					Math.round(gHeight * scale), 
					Math.round(gHeight * scale)));
				
			return i;
		}

		public float getScale(boolean focused, int offset) {
			return (focused) ? 1 : 0.5f;
		}

		// Position of the icon with the given key, or the "default" entry if none matches
		public Integer getKeyPosition(String key)
		{
			// Example: "iconheart1" returns 6, while "otherevent" matches nothing and returns 2.
			for(int i=0;i<myImages.size();i++)
			{
				IconDrawableEntry ie = myImages.get(i);
				if(ie.key.compareTo(key)==0)
					return i;
			}
			return 2;
		}
	}
}
