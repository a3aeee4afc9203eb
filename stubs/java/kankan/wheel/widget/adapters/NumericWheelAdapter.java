/*
 * Stand-in for the kankan android-wheel widget's NumericWheelAdapter (not served by any registry
 * reachable here): item i shows min + i, up to max.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter
{
	private final int min, max;

	public NumericWheelAdapter(Context context, int min, int max)
	{
		this.min = min;
		this.max = max;
	}

	public int getItemsCount()
	{
		return max - min + 1;
	}

	/**
	 * Any index gives min + index here; the library's adapter gives null outside 0 to count - 1.
	 */
	public String getItemText(int index)
	{
		return Integer.toString(min + index);
	}
}
