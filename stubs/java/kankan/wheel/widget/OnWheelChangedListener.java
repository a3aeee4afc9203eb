/*
 * Stand-in for the kankan android-wheel widget's change listener (not served by any registry
 * reachable here).
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener
{
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
