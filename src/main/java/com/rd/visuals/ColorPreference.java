/*
 * Keeps one colour in memory and paints the summary view with it. setColor does not persist the
 * value; it only calls notifyChanged, so the row is rebound and onBindView repaints. A click hands
 * the current colour to a new ColorPickerDialog, and the result comes back through colorChanged or
 * colorCleared.
 */
package com.rd.visuals;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preference holding a colour; its summary is shown on that colour. A click opens a
 * ColorPickerDialog; a pick, or a clear (which gives ClearColor), sets the colour and calls the
 * change listener.
 */
public class ColorPreference extends Preference implements ColorPickerDialog.OnColorChangedListener
{
  /**
   * These texts are shared by every instance, unlike ClearColor, which each preference sets on its
   * own.
   */
  public static String ClearText = "Clear";
  public static String CancelText = "Cancel";

  public int ClearColor = Color.BLACK;

  private int mColor = Color.BLACK;

  public ColorPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setColor(int color)
  {
    mColor = color;
    notifyChanged();
  }

  public int getColor()
  {
    return mColor;
  }

  @Override
  protected void onBindView(View view)
  {
    super.onBindView(view);
    View summary = view.findViewById(android.R.id.summary);
    if (summary != null)
      summary.setBackgroundColor(mColor);
  }

  @Override
  protected void onClick()
  {
    // A preference without a title still gives the dialog a string.
    String title = (getTitle() == null) ? "" : getTitle().toString();
    new ColorPickerDialog(getContext(), this, mColor, title, ClearText, CancelText).show();
  }

  public void colorChanged(ColorPickerDialog sender, int color)
  {
    // The colour is set before the change listener runs, and the listener's boolean result is not
    // used.
    setColor(color);
    callChangeListener(color);
  }

  public void colorCleared(ColorPickerDialog sender)
  {
    setColor(ClearColor);
    callChangeListener(ClearColor);
  }
}
