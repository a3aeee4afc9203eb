/*
 * Builds a colour grid in code, four swatches to a row, with Clear and Cancel buttons under it.
 * Each swatch carries its colour as its view tag. The dialog is the single click listener for
 * swatches and buttons alike, so onClick tells them apart by identity and reads the colour back
 * from the tag. Every click ends in dismiss.
 */
package com.rd.visuals;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Dialog with a palette of colours: picking one reports it through colorChanged, Clear reports
 * colorCleared, Cancel closes without a report. The current colour is the first swatch.
 */
public class ColorPickerDialog extends Dialog implements View.OnClickListener
{
  public interface OnColorChangedListener
  {
    void colorChanged(ColorPickerDialog sender, int color);

    void colorCleared(ColorPickerDialog sender);
  }

  static final int[] PALETTE = { Color.WHITE, Color.LTGRAY, Color.GRAY, Color.DKGRAY, Color.BLACK, Color.RED,
    0xFFFF8000, Color.YELLOW, Color.GREEN, 0xFF008000, Color.CYAN, Color.BLUE, 0xFF000080, Color.MAGENTA,
    0xFF800080, 0xFF804000 };

  private OnColorChangedListener mListener;
  private Button btnClear;
  private Button btnCancel;

  public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor, String title,
    String clearText, String cancelText)
  {
    super(context);
    mListener = listener;
    setTitle(title);

    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout row = null;
    // The bound is inclusive because index 0 shows the current colour and index k shows PALETTE[k
    // - 1]. With 16 palette entries that makes 17 swatches, so there are five rows and the last
    // holds a single swatch.
    for (int i = 0; i <= PALETTE.length; i++)
    {
      // Index 0 always opens the first row, so row is already set when the first swatch is added
      // below.
      if (i % 4 == 0)
      {
        row = new LinearLayout(context);
        layout.addView(row);
      }
      View swatch = new View(context);
      swatch.setTag(i == 0 ? initialColor : PALETTE[i - 1]);
      swatch.setBackgroundColor(i == 0 ? initialColor : PALETTE[i - 1]);
      swatch.setOnClickListener(this);
      // Zero width with weight 1 splits each row's width evenly among its swatches; the height is
      // 60 pixels.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 60, 1);
      lp.setMargins(4, 4, 4, 4);
      row.addView(swatch, lp);
    }
    LinearLayout buttons = new LinearLayout(context);
    btnClear = new Button(context);
    btnClear.setText(clearText);
    btnClear.setOnClickListener(this);
    buttons.addView(btnClear, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    btnCancel = new Button(context);
    btnCancel.setText(cancelText);
    btnCancel.setOnClickListener(this);
    buttons.addView(btnCancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    layout.addView(buttons);
    setContentView(layout);
  }

  public void onClick(View v)
  {
    // The listener is called without a null check, so the constructor needs a non-null one. Any
    // view that is neither button is a swatch, and its tag holds a boxed colour.
    if (v == btnClear)
      mListener.colorCleared(this);
    else if (v != btnCancel)
      mListener.colorChanged(this, (Integer) v.getTag());
    dismiss();
  }
}
