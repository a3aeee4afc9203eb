/*
 * Shows an integer picker inside a preference dialog and keeps the chosen number in mValue. Picker
 * callbacks update mValue only after the dialog view is built. A confirmed close persists the
 * value (when persistence is on), rewrites the summary and notifies the change listener. A
 * cancelled close restores the value the dialog opened with. The summary works as a format pattern
 * that receives the current value.
 */
package rd.birthday.reminder.lite;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class NumberPickerPreference extends DialogPreference implements
		NumberPicker.OnChangedListener {

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		
		initialize();		
	}

	public NumberPickerPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		initialize();
	}

	private Context context;
	/**
	 * Format pattern from setSummary: the shown summary is this pattern formatted with mValue,
	 * e.g. "%d days" with 7 gives "7 days"; setValue and a confirmed close format it too, so it
	 * needs to be set before either.
	 */
	private String sSummary;
	 
	private TextView mSplashText;
	private NumberPicker mPickInteger;
	private int mMinValue = 0;
	private int mMaxValue = 999;
	
	
	private int mValue;
	// The value the dialog opened with, which Cancel gives back.
	private int mOpenedValue;

	/**
	 * While true, onChanged drops picker callbacks, so creating the picker and setting its range
	 * cannot overwrite mValue.
	 */
	private Boolean pickerInitial = true;

	public void setSummary(CharSequence summary) {
		sSummary=summary.toString();
		super.setSummary(String.format(sSummary, mValue));
	}
	
	private void initialize() {
		// With persistence off, onDialogClosed skips persistInt and the value lives only in
		// mValue.
		setPersistent(false);
	}

	@Override
	protected View onCreateDialogView() {
		pickerInitial = true;
		TableLayout layout = new TableLayout(context);
		layout.setPadding(6, 6, 6, 6);

		mSplashText = new TextView(context);		

		TableRow row_header = new TableRow(context);
		row_header.addView(mSplashText);

		mPickInteger = new NumberPicker(context);
		mPickInteger.setRange(mMinValue, mMaxValue);
		mPickInteger.setOnChangeListener(this);

		
		
		TableRow row_one = new TableRow(context);
		row_one.setGravity(Gravity.CENTER);
		row_one.addView(mPickInteger);

		

		
		
		layout.addView(row_header);

		TableLayout table_main = new TableLayout(context);
		table_main.addView(row_one);

		TableRow row_main = new TableRow(context);
		row_main.setGravity(Gravity.CENTER_HORIZONTAL);
		row_main.addView(table_main);
		layout.addView(row_main);

		pickerInitial = false;
		// Snapshot taken each time the dialog view is built, so Cancel rolls back only this
		// session's changes.
		mOpenedValue = mValue;
		mPickInteger.setCurrent(mValue);

		return layout;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {		
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			if (isPersistent()) {
				persistInt(mValue);
			}			
			super.setSummary(String.format(sSummary, mValue));			
			callChangeListener(mValue);
		} else {
			mValue = mOpenedValue;
		}
				
	}

	public void onChanged(NumberPicker picker, int oldVal, int newVal) {
		if (!pickerInitial) {
			mValue = newVal;			
		}
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		boolean stringValue = defaultValue instanceof String;

		if (!stringValue) {

		}
	}

	public void setValue(int value) {
		mValue = value;
		super.setSummary(String.format(sSummary, mValue));
	}

	public Integer getValue() {
		return mValue;
	}

	/**
	 * Takes effect only for the picker made by the next onCreateDialogView; an open dialog keeps
	 * its old range.
	 */
	public void setRange(int min, int max) {
		mMinValue = min;
		mMaxValue = max;
	}	
}
