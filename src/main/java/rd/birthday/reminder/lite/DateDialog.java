/*
 * Wraps a DatePickerDialog and forwards the chosen date to an OnDateAcceptListener, passing itself
 * along so the listener can read the Event attached through setEvent. Month values follow
 * DatePickerDialog and are zero-based.
 */
package rd.birthday.reminder.lite;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import rd.birthday.Event;

public class DateDialog implements DatePickerDialog.OnDateSetListener
{
	DatePickerDialog dpd;
	OnDateAcceptListener callback;
	Event event;
	
	public DateDialog(Context context, OnDateAcceptListener callBack,int year, int monthOfYear, int dayOfMonth)
	{
		dpd = new DatePickerDialog(context, this, year, monthOfYear, dayOfMonth);
		this.callback = callBack;
	}
	
	public void setEvent(Event e)
	{
		this.event = e;
	}
	
	public Event getEvent()
	{
		return event;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth)
	{
		// With no callback the chosen date is dropped.
		if (callback != null)
			callback.onDateAccept(this, year, monthOfYear, dayOfMonth);
	}

	public void show()
	{
		dpd.show();
	}
	
	public interface OnDateAcceptListener
	{
		void onDateAccept(DateDialog dialog, int year, int monthOfYear, int dayOfMonth);
	}	
}
