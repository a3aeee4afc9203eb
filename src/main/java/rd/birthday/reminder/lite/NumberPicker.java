/*
 * Wraps the platform NumberPicker behind setRange, setCurrent and setOnChangeListener. The picker
 * registers itself as the platform's value-change listener in its constructor. It then forwards
 * each change, with itself as the sender, to its one OnChangedListener when one is set.
 */
package rd.birthday.reminder.lite;

import android.content.Context;

/** The number picker of NumberPickerPreference, handing on to the platform's NumberPicker. */
public class NumberPicker extends android.widget.NumberPicker implements android.widget.NumberPicker.OnValueChangeListener
{
	public interface OnChangedListener
	{
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	private OnChangedListener listener;

	public NumberPicker(Context context)
	{
		super(context);
		// The platform keeps a single value-change listener, so setting another one elsewhere
		// would stop the forwarding.
		setOnValueChangedListener(this);
	}

	public void setRange(int min, int max)
	{
		setMinValue(min);
		setMaxValue(max);
	}

	public void setCurrent(int current)
	{
		setValue(current);
	}

	public void setOnChangeListener(OnChangedListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal)
	{
		// With no listener set, changes are not passed on.
		if (listener != null)
			listener.onChanged(this, oldVal, newVal);
	}
}
