/*
 * Builds its layout in code: a path line, a list that EntryAdapter feeds from mEntries, and Select
 * and Cancel buttons. openFolder is the one place that rebuilds mEntries and sets mFolder, so
 * every folder change goes through it, including the first one in the constructor. mChosenFile is
 * shared by tapping, drawing and getPath. It is kept only while it sits in the open folder.
 */
package com.rd.visuals;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Dialog that browses the file system from a start folder: an up entry, the folders, and the files
 * when Config.acceptFiles is set. Tapping a folder opens it, tapping a file chooses it. Select
 * reports BUTTON_POSITIVE to the listener, with getPath giving the chosen file, or the open folder
 * when no file is chosen; Cancel just closes.
 */
public class FolderPicker extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener
{
  /**
   * Holds the texts, icons and options for the picker. The caller fills it in before passing it
   * in, and the picker keeps the reference it was given.
   */
  public static class Config
  {
    public String textChooseFile = "Choose a file";
    public String textChooseFolder = "Choose a folder";
    public String textCancel = "Cancel";
    public String textSelect = "Select";
    public Drawable folderUpClosed;
    public Drawable folderUpOpen;
    public Drawable folderClosed;
    public Drawable folderOpen;
    public Drawable file;
    public boolean acceptFiles = false;
    /**
     * The window is resized only when both values are above zero; otherwise it keeps its default
     * size.
     */
    public int expectedHeight = 0;
    public int expectedWidth = 0;

    public Config()
    {
    }
  }

  private DialogInterface.OnClickListener mListener;
  private Config mConfig;
  /**
   * An id the caller may set to tell pickers apart; the picker itself only stores and returns it.
   */
  private Integer mId = 0;
  private File mFolder;
  private File mChosenFile;
  private ArrayList<File> mEntries = new ArrayList<File>();
  private TextView txtPath;
  private ListView listEntries;
  private Button btnSelect;
  private Button btnCancel;
  private EntryAdapter mAdapter = new EntryAdapter();

  public FolderPicker(Context context, DialogInterface.OnClickListener listener, int theme, String startPath, Config config)
  {
    super(context, theme);
    mListener = listener;
    mConfig = config;
    setTitle(config.acceptFiles ? config.textChooseFile : config.textChooseFolder);

    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    txtPath = new TextView(context);
    txtPath.setPadding(10, 5, 10, 5);
    layout.addView(txtPath);
    listEntries = new ListView(context);
    listEntries.setAdapter(mAdapter);
    listEntries.setOnItemClickListener(this);
    layout.addView(listEntries, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1));

    LinearLayout buttons = new LinearLayout(context);
    btnSelect = new Button(context);
    btnSelect.setText(config.textSelect);
    btnSelect.setOnClickListener(this);
    buttons.addView(btnSelect, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    btnCancel = new Button(context);
    btnCancel.setText(config.textCancel);
    btnCancel.setOnClickListener(this);
    buttons.addView(btnCancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    layout.addView(buttons);
    setContentView(layout);
    if (config.expectedWidth > 0 && config.expectedHeight > 0)
      getWindow().setLayout(config.expectedWidth, config.expectedHeight);

    // A null or empty start path falls back to external storage. A path that names a file becomes
    // the chosen file when files are accepted, and browsing starts in its parent.
    File start = (startPath == null || startPath.length() == 0) ? Environment.getExternalStorageDirectory() : new File(startPath);
    if (start.isFile())
    {
      mChosenFile = config.acceptFiles ? start : null;
      start = start.getParentFile();
    }
    // Climbs to the nearest existing folder, and uses the root when there is none. For example, a
    // missing "/a/b/c" opens "/a" if that folder exists.
    while (start != null && !start.isDirectory())
      start = start.getParentFile();
    openFolder(start == null ? new File("/") : start);
  }

  /**
   * The order of entries matters: up entry first, then folders, then files. This lets getView
   * treat position 0 as the up entry.
   */
  private void openFolder(File folder)
  {
    mFolder = folder;
    mEntries.clear();
    // The root has no parent, so it lists no up entry.
    if (folder.getParentFile() != null)
      mEntries.add(folder.getParentFile());
    // listFiles gives null for an unreadable folder, which then lists only its up entry.
    File[] children = folder.listFiles();
    if (children != null)
    {
      // Sorting File objects orders them by path, so within one folder the folders and the files
      // each appear in name order.
      Arrays.sort(children);
      for (File f : children)
        if (f.isDirectory())
          mEntries.add(f);
      if (mConfig.acceptFiles)
        for (File f : children)
          if (f.isFile())
            mEntries.add(f);
    }
    // A chosen file survives only while its own folder is open. Moving to another folder forgets
    // it, so getPath falls back to the folder.
    if (mChosenFile != null && !folder.equals(mChosenFile.getParentFile()))
      mChosenFile = null;
    txtPath.setText(getPath());
    mAdapter.notifyDataSetChanged();
  }

  /**
   * A tapped folder opens at once. A tapped file only becomes the choice and shows in the path
   * line; the dialog stays open until Select.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    File entry = mEntries.get(position);
    if (entry.isDirectory())
      openFolder(entry);
    else
    {
      mChosenFile = entry;
      txtPath.setText(getPath());
    }
  }

  /**
   * Select reports BUTTON_POSITIVE before dismiss, so the listener can still call getPath. Cancel,
   * or Select without a listener, closes without a report.
   */
  public void onClick(View v)
  {
    if (v == btnSelect && mListener != null)
      mListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
    dismiss();
  }

  public void setId(int id)
  {
    mId = id;
  }

  public Integer getId()
  {
    return mId;
  }

  /** The chosen file, or the open folder when no file is chosen. */
  public String getPath()
  {
    return (mChosenFile != null) ? mChosenFile.getPath() : mFolder.getPath();
  }

  class EntryAdapter extends BaseAdapter
  {
    public int getCount()
    {
      return mEntries.size();
    }

    public Object getItem(int position)
    {
      return mEntries.get(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      File entry = mEntries.get(position);
      // The up entry is recognised by both its place and its value, so the entry at position 0 is
      // drawn as ".." only when it is the parent.
      boolean up = (position == 0) && entry.equals(mFolder.getParentFile());
      TextView v = new TextView(getContext());
      v.setPadding(10, 10, 10, 10);
      v.setTextSize(18);
      v.setText(up ? ".." : entry.getName());
      Drawable icon = up ? mConfig.folderUpClosed : entry.isDirectory() ? mConfig.folderClosed : mConfig.file;
      v.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
      // The chosen file gets a tinted background. Views are made fresh on each call and
      // convertView is not reused.
      if (entry.equals(mChosenFile))
        v.setBackgroundColor(0x60FFFFFF);
      v.setCompoundDrawablePadding(10);
      return v;
    }
  }
}
