/*
 * Serves the 1x1 widget, reusing WidgetProvider's update flow after setting the creation type to
 * 1x1 for newly seen widgets.
 */
package rd.birthday.reminder.lite;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class WidgetProvider2 extends WidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		myWidgetType = WIDGET_TYPE_1x1;

		super.onUpdate(context, appWidgetManager, appWidgetIds);

	}	

}
