/*
 * Keeps the hour and minute in fields, starting at 10:00, and fills a fresh 24-hour TimePicker
 * from them each time the dialog opens. Only a positive close copies the picker's values back and
 * reports the new text through the change listener; nothing is persisted here.
 */
package com.rd.visuals;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/** Preference holding a time in the form "H:mm", chosen with a TimePicker in its dialog. */
public class TimePickerPreference extends DialogPreference
{
  private int mHour = 10;
  private int mMinute = 0;
  private TimePicker mPicker;

  public TimePickerPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  /**
   * Expects "H:mm" text, with spaces allowed around each part, as in " 7 : 30". Text without a
   * colon, or with parts that are not numbers, throws.
   */
  public void setTime(String time)
  {
    String[] parts = time.split(":");
    mHour = Integer.parseInt(parts[0].trim());
    mMinute = Integer.parseInt(parts[1].trim());
  }

  public String getTime()
  {
    // Minutes are padded to two digits and hours are not, so 7 and 5 give "7:05".
    return String.format("%d:%02d", mHour, mMinute);
  }

  @Override
  protected View onCreateDialogView()
  {
    mPicker = new TimePicker(getContext());
    mPicker.setIs24HourView(true);
    mPicker.setCurrentHour(mHour);
    mPicker.setCurrentMinute(mMinute);
    return mPicker;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult)
  {
    super.onDialogClosed(positiveResult);
    if (positiveResult)
    {
      // Clearing focus first makes the picker take in a value still being typed before it is read.
      mPicker.clearFocus();
      mHour = mPicker.getCurrentHour();
      mMinute = mPicker.getCurrentMinute();
      callChangeListener(getTime());
    }
  }
}
