/*
 * Holds the path as plain text in mPath and shows it as the summary, without persisting it. This
 * preference is the single DialogInterface.OnClickListener for both the AlertDialog menu and the
 * FolderPicker it opens, so onClick tells the two apart by the dialog's type.
 */
package com.rd.visuals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference holding a folder or file path, shown as its summary. A click offers Select, which
 * opens a FolderPicker, and Clear; a change sets the path and then calls the change listener.
 */
public class FolderPreference extends Preference implements DialogInterface.OnClickListener
{
  public static String MenuTitle = "Folder";
  public static String MenuSelectText = "Select";
  public static String MenuClearText = "Clear";

  private FolderPicker.Config mConfig = new FolderPicker.Config();
  private String mPath = "";

  public FolderPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setFolderPickerConfig(FolderPicker.Config config)
  {
    mConfig = config;
  }

  public void setSelectedPath(String path)
  {
    // null is stored as an empty string, so getSelectedPath never returns null.
    mPath = (path == null) ? "" : path;
    setSummary(mPath);
  }

  public String getSelectedPath()
  {
    return mPath;
  }

  @Override
  protected void onClick()
  {
    new AlertDialog.Builder(getContext()).setTitle(MenuTitle)
      .setItems(new CharSequence[] { MenuSelectText, MenuClearText }, this).show();
  }

  /**
   * The picker reports only on Select, so any call from it is a choice, and which then holds
   * BUTTON_POSITIVE rather than a menu index. For the menu, index 0 is Select and 1 is Clear,
   * matching the order of the items array. The picker starts from the current path, with theme 0
   * and the shared mConfig.
   */
  public void onClick(DialogInterface dialog, int which)
  {
    if (dialog instanceof FolderPicker)
      changePath(((FolderPicker) dialog).getPath());
    else if (which == 0)
      new FolderPicker(getContext(), this, 0, mPath, mConfig).show();
    else if (which == 1)
      changePath("");
  }

  private void changePath(String path)
  {
    setSelectedPath(path);
    callChangeListener(path);
  }
}
