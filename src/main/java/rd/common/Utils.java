/*
 * Static helpers the app shares: small text, number and date conversions, dialogs whose button
 * labels come from StringManager, intents that hand a number, address or contact to other apps,
 * package queries, and writes to the contacts provider. The date pair reads and writes the
 * contacts' START_DATE text forms and passes the no-year flag out through a one-element array. The
 * contact helpers work by raw contact id. insertNewContact sends all its rows as one batch, and
 * setContactPhoto replaces the photo row of an existing raw contact.
 */
package rd.common;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.BlendMode;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class Utils
{
	/**
	 * 3,600,000: 60 minutes of 60 seconds of 1000 ms.
	 */
	public static final int MILISECONDS_HOUR = 60 * 60 * 1000;

	/** The folder the file and folder pickers start from. */
	public static String LastDir = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * One generator shared by the whole process; getRandomInt may return any int, negative ones
	 * included.
	 */
	private static Random random = new Random();

	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static int getPixels(Context context, float dp)
	{
		// Scales by display density and rounds to nearest: 10 dp at density 1.5 gives 15 px, and 3
		// dp gives 4.5, which rounds to 5.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int getRandomInt()
	{
		return random.nextInt();
	}

	/**
	 * Reads the contacts' START_DATE forms: "yyyy-MM-dd" (also "yyyy-M-d") and "--MM-dd" for a
	 * date without a year, which gets the current year and noYear[0] true. Null when the text is
	 * no such date.
	 */
	public static Date StringToDate(String date, Boolean[] noYear)
	{
		// A null date returns before noYear is touched. Otherwise noYear must have at least one
		// slot, and that slot is always written.
		if (date == null)
			return null;
		date = date.trim();
		noYear[0] = date.startsWith("--");
		if (noYear[0])
			date = Calendar.getInstance().get(Calendar.YEAR) + date.substring(1);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing turns out-of-range parts, such as month 13 or day 32, into a
		// ParseException and so a null result, instead of rolling them into the next month or
		// year. parse ignores any text after a valid date.
		format.setLenient(false);
		try
		{
			return format.parse(date);
		}
		catch (ParseException ex)
		{
			return null;
		}
	}

	public static String DateToString(Date date, boolean noYear)
	{
		// The "--MM-dd" form is the one StringToDate reads back as a date without a year; both
		// methods use the default time zone.
		return new SimpleDateFormat(noYear ? "--MM-dd" : "yyyy-MM-dd").format(date);
	}

	public static String readInputStream(InputStream stream) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = stream.read(buffer)) != -1)
			out.write(buffer, 0, read);
		// Decoding the whole buffer at once keeps a UTF-8 character split between two 4096-byte
		// reads intact. The stream is read to its end but not closed; closing it stays with the
		// caller.
		return out.toString("UTF-8");
	}

	public static void handleError(Context context, Exception ex)
	{
		MinLog.error("Utils", "handleError", ex);
		// String.valueOf turns an exception without a message into the text "null".
		showMessage(context, StringManager.getText("app_name"), String.valueOf(ex.getMessage()), null);
	}

	public static void showMessage(Context context, String title, String message, DialogInterface.OnClickListener listener)
	{
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
			.setPositiveButton(StringManager.getText("common_ok"), listener).show();
	}

	/** A yes/no question, not yet shown; both answers go to the listener. */
	public static AlertDialog askYesNo(Context context, String title, String question, DialogInterface.OnClickListener listener)
	{
		// The listener tells the two answers apart by its which argument, BUTTON_POSITIVE or
		// BUTTON_NEGATIVE.
		return new AlertDialog.Builder(context).setTitle(title).setMessage(question)
			.setPositiveButton(StringManager.getText("common_yes"), listener)
			.setNegativeButton(StringManager.getText("common_no"), listener).create();
	}

	public static void MakeCall(Context context, String number)
	{
		// ACTION_DIAL only fills in the dialer; the user still places the call.
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	public static void SendSms(Context context, String number, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", text);
		context.startActivity(intent);
	}

	public static void SendMail(Context context, String address, String subject, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(intent);
	}

	public static void ViewContact(Context context, Long contactId)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW,
			ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
	}

	public static Date getLastUpdateTime(PackageManager pm, String packageName)
	{
		try
		{
			return new Date(pm.getPackageInfo(packageName, 0).lastUpdateTime);
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			// A package that isn't installed reports the epoch, which is earlier than any real
			// update time.
			return new Date(0);
		}
	}

	public static boolean isPackageInstalled(Context context, String packageName)
	{
		try
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			return false;
		}
	}

	/** The contact id of a raw contact; -1 when there is no such raw contact. */
	public static Long getContactId(Context context, Long rawId)
	{
		Long result = -1L;
		// The raw contact id goes in as a selection argument; a null cursor or an empty result
		// leaves the -1.
		Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID },
			RawContacts._ID + "=?", new String[] { String.valueOf(rawId) }, null);
		if (c != null)
		{
			if (c.moveToFirst())
				result = c.getLong(0);
			c.close();
		}
		return result;
	}

	/**
	 * Inserts a raw contact with its name (and a phone number when one is given) into the account,
	 * and into the group when groupId is not -1. Returns the new raw contact id, -1 on failure.
	 */
	public static long insertNewContact(Context context, String name, String phone, String accountName,
		String accountType, int groupId)
	{
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
			.withValue(RawContacts.ACCOUNT_NAME, isNullOrEmpty(accountName) ? null : accountName)
			.withValue(RawContacts.ACCOUNT_TYPE, isNullOrEmpty(accountType) ? null : accountType).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
			.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
			.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
		if (!isNullOrEmpty(phone))
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Phone.NUMBER, phone)
				.withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE).build());
		if (groupId != -1)
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId).build());
		try
		{
			// The first result is the raw contact insert, so its uri ends in the new raw contact
			// id. Any failure of the batch is logged and gives -1.
			return ContentUris.parseId(context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
		}
		catch (Exception ex)
		{
			MinLog.error("Utils", "insertNewContact", ex);
			return -1;
		}
	}

	/** Stores the photo of a raw contact, replacing the one it has. */
	public static void setContactPhoto(Context context, byte[] photo, long rawId)
	{
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
		String[] whereArgs = new String[] { String.valueOf(rawId), CommonDataKinds.Photo.CONTENT_ITEM_TYPE };
		// Deleting the raw contact's photo rows first leaves it with only the photo inserted
		// below.
		context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where, whereArgs);
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		values.put(CommonDataKinds.Photo.PHOTO, photo);
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	/**
	 * alpha 0 is fully transparent, 255 opaque; it applies to the view's background only, which
	 * keeps its colours (a white tint with that alpha, blended DST_IN).
	 */
	public static void setRemoteViewTransparency(RemoteViews views, int viewId, int alpha)
	{
		// The alpha goes into the top byte of a white colour: alpha 128 gives 0x80FFFFFF. Values
		// outside 0 to 255 lose bits in the shift, so 256 gives 0x00FFFFFF.
		views.setColorStateList(viewId, "setBackgroundTintList", ColorStateList.valueOf((alpha << 24) | 0xFFFFFF));
		// DST_IN keeps the background's own pixels and scales their alpha by the tint's alpha, so
		// the white itself never shows.
		views.setBlendMode(viewId, "setBackgroundTintBlendMode", BlendMode.DST_IN);
	}
}
