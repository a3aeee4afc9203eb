/*
 * Collects the app's shared-preferences keys and a few global values, and works out which account
 * the device uses for contacts stored on the phone itself. recognizeDefaultAccountNameAndType
 * loads any saved account type and name into PHONE_ACCOUNT_TYPE and PHONE_ACCOUNT_NAME and, only
 * when no type is saved, probes the contacts provider to find them and saves the result.
 * AccountPicker reads these two fields when it adds a phone entry.
 */
package rd.birthday;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

import rd.common.Utils;

public class Const
{
  public static final boolean DEBUG = false;
  
  public static String PACKAGE_NAME;
  
  public static final String ADMOB_PUBLISHER_ID = "";
  public static final String SETTINGS_SHOW_PRO = "showPRO";
  
  public static final String SETTINGS_KEY = "RD_BIRTHDAY_REMINDER_SETTINGS";
  public static final String SETTINGS_FIRST_RUN = "firstrun";
  public static final String SETTINGS_LAST_RUNNING_VERSION = "lastVersion";
  public static final String SETTINGS_REMINDER_ALWAYS = "remindAlways";
  public static final String SETTINGS_USE_REMINDER = "useReminder";
  public static final String SETTINGS_OWNER_NAME = "owner";
  public static final String SETTINGS_USE_ACCOUNTS = "useAccounts";
  public static final String SETTINGS_REMINDER_TIME = "reminderTime";
  public static final String SETTINGS_REMINDER_CONSIDER_DAYS = "considerDays";
  public static final String SETTINGS_REMINDER_SOUND = "reminderSound";
  public static final String SETTINGS_REMINDER_SNOOZES = "snoozes";
  public static final String DEFAULT_SNOOZES = "";
  public static final String SETTINGS_ACCOUNTS = "accounts";
  public static final String SETTINGS_WIDGET_CONSIDER_DAYS = "considerDaysW"; 
  public static final String SETTINGS_LANGUAGE_EXTERNAL = "languageExternal";
  public static final String SETTINGS_LANGUAGE_CURRENT = "languageCurrent";
  public static final String SETTINGS_LANGUAGE_PATH = "languagePath";
  public static final String SETTINGS_REGISTRATION_CODE = "regcode";
  public static final String SETTINGS_ICON_BIRTHDAY = "iconBirthday";
  public static final String SETTINGS_ICON_ANNIVERSARY = "iconAnniversary";
  public static final String SETTINGS_ICON_CUSTOM = "iconCustom";
  public static final String SETTINGS_PHONE_ACCOUNT_TYPE = "contactAccountType";
  public static final String SETTINGS_PHONE_ACCOUNT_NAME = "contactAccountName";
  public static final String SETTINGS_USE_EXTERNAL_STORAGE = "storage";
  public static final String SETTINGS_EXTERNAL_STORAGE_FILE = "storageFile";
  public static final String SETTINGS_APPEARANCE_SHOW_ACCOUNT_ICON = "showAccountIcon";
      
  /**
   * Filled by recognizeDefaultAccountNameAndType; both stay empty until it runs or when probing is
   * skipped.
   */
  public static String PHONE_ACCOUNT_TYPE = "";
  public static String PHONE_ACCOUNT_NAME = "";
  
  public static String APP_TAG = "BRECEIVER";

  /**
   * Probes by inserting a raw contact with null account name and type, reading back the account
   * type and name the provider stored on it, then deleting that contact. If the batch throws,
   * result is null and the method returns without saving, so a later call probes again; once a
   * non-empty type is saved, later calls only read settings.
   */
  public static void recognizeDefaultAccountNameAndType(Context ctx, SharedPreferences settings)
  {
    Const.PHONE_ACCOUNT_TYPE = settings.getString(Const.SETTINGS_PHONE_ACCOUNT_TYPE, "");
    Const.PHONE_ACCOUNT_NAME = settings.getString(Const.SETTINGS_PHONE_ACCOUNT_NAME, "");
    
    if (Utils.isNullOrEmpty(Const.PHONE_ACCOUNT_TYPE))
    {
      // On these product names the method returns before probing, leaving both values empty.
      if ("sdk".equals( Build.PRODUCT ) || "google_sdk".equals( Build.PRODUCT )) return;

      ContentProviderResult[] result = null;
      ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
      ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
          .withValue(RawContacts.ACCOUNT_NAME, null)
          .withValue(RawContacts.ACCOUNT_TYPE, null).build());

      long rawContactId = 0;
      Uri rawContactUri = null;
      try
      {
        result = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
      }
      catch (Exception e)
      {
        e.printStackTrace();        
      }
      finally
      {
        ops.clear();
      }
      if (result == null) return;
      // The batch holds one insert, so this loop sees a single result and keeps the new contact's
      // URI and id.
      for (ContentProviderResult res : result)
      {
        rawContactUri = res.uri;
        rawContactId = ContentUris.parseId(rawContactUri);        
      }
      
      Cursor cur = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME}, RawContacts._ID + "=?", new String[]{String.valueOf(rawContactId)}, null);
      if (cur.moveToFirst() && !cur.isAfterLast())
      {
        PHONE_ACCOUNT_TYPE = cur.getString(cur.getColumnIndex(RawContacts.ACCOUNT_TYPE));
        PHONE_ACCOUNT_NAME = cur.getString(cur.getColumnIndex(RawContacts.ACCOUNT_NAME));
      }
      // Deletes the temporary raw contact, so the probe leaves no extra contact behind whether or
      // not the cursor had a row.
      ctx.getContentResolver().delete(rawContactUri, null, null);
      cur.close();
      
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(Const.SETTINGS_PHONE_ACCOUNT_TYPE, Const.PHONE_ACCOUNT_TYPE);
      editor.putString(Const.SETTINGS_PHONE_ACCOUNT_NAME, Const.PHONE_ACCOUNT_NAME);
      editor.commit();
    }
  }
}
