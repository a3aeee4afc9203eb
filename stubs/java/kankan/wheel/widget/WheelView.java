/*
 * Stand-in for the kankan android-wheel widget's WheelView (not served by any registry reachable
 * here), usable in layout XML. It hands on to the platform's NumberPicker: the items are the
 * adapter's labels, and a change of the current item, by the user or by setCurrentItem, is
 * reported to the changing listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Extends NumberPicker here, where the library's WheelView extends View, so NumberPicker's own
 * methods are also open to callers.
 */
public class WheelView extends NumberPicker implements NumberPicker.OnValueChangeListener
{
	private ArrayList<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnValueChangedListener(this);
	}

	public void setViewAdapter(NumericWheelAdapter adapter)
	{
		String[] labels = new String[adapter.getItemsCount()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = adapter.getItemText(i);
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(labels.length - 1);
		setDisplayedValues(labels);
	}

	public void setCurrentItem(int index)
	{
		int old = getValue();
		setValue(index);
		if (old != getValue())
			onValueChange(this, old, getValue());
	}

	public int getCurrentItem()
	{
		return getValue();
	}

	public void addChangingListener(OnWheelChangedListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal)
	{
		for (OnWheelChangedListener l : listeners)
			l.onChanged(this, oldVal, newVal);
	}
}
