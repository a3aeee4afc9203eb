/*
 * Shows an About screen whose text, icon and options come from public static fields that a caller
 * sets before starting the activity. onCreate builds the view tree in code through getView, fills
 * it from those fields, and reads the version name from the package manager. The activity
 * publishes itself in CurrentContext from onCreate until onStop, and routes long clicks on the
 * application name to the caller's Runnable.
 */
package com.rd.visuals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends Activity implements View.OnLongClickListener
{
  public static String Title;
  public static String ApplicationName;
  /**
   * Format pattern passed to String.format with the package versionName; for example "version %s"
   * with "1.2" gives "version 1.2".
   */
  public static String VersionString = "version %s";
  public static String AuthorText;
  public static String RegisteredString = "";
  public static String InfoText;
  public static Bitmap ApplicationIcon;
  /**
   * Registration text is shown only when both this flag and IsRegistered are true.
   */
  public static boolean ConsiderRegistration = false;
  public static boolean IsRegistered = false;
  /**
   * Read once in onCreate: the long-click listener is attached only if this is non-null at that
   * moment, so setting it later has no effect on an open screen.
   */
  public static Runnable runLongClickAppName = null;
  
  ImageView imgIcon;
  TextView txtApplicationName;
  TextView txtVersionName;
  TextView txtAuthor;
  TextView txtRegisteredTo;
  TextView txtWelcome;
  
  /**
   * Holds the running About activity between onCreate and onStop, and is null otherwise.
   */
  public static Context CurrentContext = null;
  
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
    // getView assigns every view field used below, so it must run before any of the setText calls
    // that follow.
    setContentView(getView());
    
    setTitle(Title);
    
    imgIcon.setImageBitmap(ApplicationIcon);
    txtApplicationName.setText(ApplicationName);
    txtAuthor.setText(AuthorText);
    if (ConsiderRegistration)
    {
      if (IsRegistered)
      {
        txtRegisteredTo.setText(RegisteredString);
        txtRegisteredTo.setVisibility(View.VISIBLE);
      }
      else
      {
        txtRegisteredTo.setVisibility(View.GONE);
      }
    }
    else
      txtRegisteredTo.setVisibility(View.GONE);
    txtWelcome.setText(InfoText);
    Linkify.addLinks(txtWelcome, Linkify.ALL);
    
    // If the package cannot be found, the exception is swallowed and the version line stays empty.
    try
    {
      ComponentName comp = new ComponentName(this, AboutActivity.class);
      PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
      txtVersionName.setText(String.format(VersionString, pinfo.versionName));
    }
    catch (PackageManager.NameNotFoundException e) {}
    
    CurrentContext = this;
    
    if (runLongClickAppName != null)
      txtApplicationName.setOnLongClickListener(this);
  }
  
  /**
   * Builds a vertical, horizontally centred column of icon, name, version, author, registration
   * and info text, all white; only the info text gets centred gravity and extra top padding.
   */
  private LinearLayout getView()
  {
    LinearLayout result = new LinearLayout(this);
    LinearLayout.LayoutParams lp_ff = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    result.setLayoutParams(lp_ff);
    result.setOrientation(LinearLayout.VERTICAL);
    result.setGravity(Gravity.CENTER_HORIZONTAL);
    
    // One wrap-content params object is shared by every child view.
    ViewGroup.LayoutParams lp_ww = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    
    imgIcon = new ImageView(this);
    imgIcon.setLayoutParams(lp_ww);
    imgIcon.setPadding(10, 10, 10, 10);
    result.addView(imgIcon);
    
    txtApplicationName = new TextView(this);
    txtApplicationName.setLayoutParams(lp_ww);
    txtApplicationName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    txtApplicationName.setTextColor(Color.WHITE);
    txtApplicationName.setTypeface(Typeface.DEFAULT_BOLD);
    result.addView(txtApplicationName);
    
    txtVersionName = new TextView(this);
    txtVersionName.setLayoutParams(lp_ww);
    txtVersionName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    txtVersionName.setTextColor(Color.WHITE);
    txtVersionName.setTypeface(Typeface.DEFAULT_BOLD);
    result.addView(txtVersionName);
    
    txtAuthor = new TextView(this);
    txtAuthor.setLayoutParams(lp_ww);
    txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    txtAuthor.setTextColor(Color.WHITE);
    txtAuthor.setTypeface(Typeface.DEFAULT_BOLD);
    result.addView(txtAuthor);
    
    txtRegisteredTo = new TextView(this);
    txtRegisteredTo.setLayoutParams(lp_ww);
    txtRegisteredTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    txtRegisteredTo.setTextColor(Color.WHITE);
    txtRegisteredTo.setTypeface(Typeface.DEFAULT_BOLD);
    result.addView(txtRegisteredTo);
    
    txtWelcome = new TextView(this);
    txtWelcome.setLayoutParams(lp_ww);
    txtWelcome.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    txtWelcome.setGravity(Gravity.CENTER);
    txtWelcome.setTextColor(Color.WHITE);
    txtWelcome.setPadding(5, 20, 5, 5);
    result.addView(txtWelcome);
    
    return result;
  }

  /**
   * Returns true to consume the long click only for the application name while a Runnable is set;
   * any other view falls through with false.
   */
  public boolean onLongClick(View v)
  {
    boolean result = false;
    
    if ((v == txtApplicationName) && (runLongClickAppName != null))
    {
      runLongClickAppName.run();
      result = true;
    }
    
    return result;
  }
  
  @Override protected void onStop()
  {
    // Cleared before super.onStop so CurrentContext never outlives the visible screen.
    CurrentContext = null;
    super.onStop();
  }
}
