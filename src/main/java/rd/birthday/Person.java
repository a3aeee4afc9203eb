/*
 * Models one address-book contact: its display name split into first and last parts, a photo,
 * typed phone numbers and e-mails, a birthday and the raw accounts it comes from. Phone and e-mail
 * entries turn their contacts-provider type codes into localized labels through StringManager.
 * Each AccountConnection is given an AccountType by recognizeAccount from its account type string,
 * and that enum then supplies display names and icon bitmaps. A per-person icon depends on how
 * many raw accounts are linked, and PersonComparator orders people by last name, then first name.
 */
package rd.birthday;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import rd.common.StringManager;
import rd.common.Utils;

public class Person {
	
	public static final String ACCOUNT_TYPE_DATABASE = "db";
	
	/**
	 * Shared connection for entries held in the app's own store: raw id 0, empty account name and
	 * the database type string, which recognizeAccount maps to AccountType.Database.
	 */
	public static final AccountConnection dbAccountConnection = new AccountConnection(0l, "", ACCOUNT_TYPE_DATABASE);
	
	// contact identifier
	public Long Id;
	public String Name;
	public String FirstName;
	public String SecondName;
	public Bitmap Picture;
	public ArrayList<PhoneNumber> Phones;
	public ArrayList<EMail> EMails;
	public Date BirthdayDate;
	
	/**
	 * One entry per raw contact merged into this person; its size picks the icon in
	 * GetAccountPicture.
	 */
	public ArrayList<AccountConnection> RawId = new ArrayList<AccountConnection>();
	
	public class PhoneNumber {
		public Integer PhoneType;
		public String Number;
		
		@Override
		public String toString() {
			return Number;
		}
		
		/**
		 * Maps the contacts-provider phone type code to a localized label, and any code not listed
		 * falls back to the unclassified label. PhoneType is unboxed by the switch, so it must be
		 * set before this is called.
		 */
		public String getTypeString() {
			String text;
			switch (PhoneType) {
				case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
					text = StringManager.getText("phone_type_custom");
				break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					text = StringManager.getText("phone_type_home");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					text = StringManager.getText("phone_type_mobile");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
					text = StringManager.getText("phone_type_work");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
					text = StringManager.getText("phone_type_fax_work");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
					text = StringManager.getText("phone_type_fax_home");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
					text = StringManager.getText("phone_type_pager");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
					text = StringManager.getText("phone_type_other");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
					text = StringManager.getText("phone_type_callback");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
					text = StringManager.getText("phone_type_car");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
					text = StringManager.getText("phone_type_company");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
					text = StringManager.getText("phone_type_isdn");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
					text = StringManager.getText("phone_type_other_fax");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
					text = StringManager.getText("phone_type_radio");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
					text = StringManager.getText("phone_type_tty_tdd");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
					text = StringManager.getText("phone_type_work_mobile");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
					text = StringManager.getText("phone_type_work_pager");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
					text = StringManager.getText("phone_type_assistant");
				break;				
				case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
					text = StringManager.getText("phone_type_mms");
				break;				
				default:
					text = StringManager.getText("phone_type_unclassified");
					break;
			}
			return text;
		}
	}
	
	public class EMail {
		public int eMailType;
		public String eMail;
		
		@Override
		public String toString() {
			return eMail;
		}
		
		/**
		 * Same mapping as for phones, for the provider's e-mail type codes; unknown codes give the
		 * unclassified label.
		 */
		public String getTypeString() {
			String text;
			switch (eMailType) {
			case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
				text = StringManager.getText("email_type_custom");
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
				text = StringManager.getText("email_type_home");
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
				text = StringManager.getText("email_type_work");
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
				text = StringManager.getText("email_type_other");
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
				text = StringManager.getText("email_type_mobile");
				break;
			default:
				text = StringManager.getText("email_type_unclassified");
				break;
			}
			return text;
		}
	}
	
	public static class AccountConnection {
		public Long rawContactId;
		public String accountName;
		public String account;
		public AccountType type;
		/**
		 * The raw type string is kept in account and also classified once here, so type never
		 * changes afterwards.
		 */
		public AccountConnection(Long rawContactId, String accountName,
				String accounttype) {
			this.rawContactId = rawContactId;
			this.accountName = accountName;
			this.account = accounttype;
			this.type = AccountType.recognizeAccount(accounttype);
		}

		
	}
	
	public static class PersonComparator implements Comparator<Person> {

		/**
		 * Compares last names first and breaks ties on first names, so "Anna Smith" sorts before
		 * "John Smith". Both name fields must already be set, as setName does.
		 */
		@Override
		public int compare(Person object1, Person object2) {
			int result = object1.SecondName.compareTo(object2.SecondName);
			if (result == 0)
				result = object1.FirstName.compareTo(object2.FirstName);
			return result;
		}
		
	}

	/**
	 * Returns null with no linked accounts, the icon for that account's type with exactly one, and
	 * the shared many-accounts image with two or more.
	 */
	public Bitmap GetAccountPicture() {
		Bitmap bitmap = null;
		if (RawId.size() != 0) {
		if (RawId.size() == 1)
			bitmap = AccountType.GetAccountPicture(RawId.get(0).type);
		else if (RawId.size() > 1)
			bitmap = Images.getBitmap("acc_many");
		}
		return bitmap;
	}
	
	public enum AccountType {All, Unknown, Phone, Database, Google, Exchange, Facebook, Yahoo, LinkedIn, Hotmail, Skype, Samsung;
	
		/**
		 * Built-in groups get localized text, while named services use their fixed brand names.
		 */
		public static String GetAccountTypeName(AccountType type) {
			String text;
			switch (type) {
			case All:
				text = StringManager.getText("account_all");
				break;
			case Unknown:
				text = StringManager.getText("account_unknown");
				break;
			case Phone:
				text = StringManager.getText("account_phone");
				break;
			case Database:
				text = StringManager.getText("account_database");
				break;
			case Google:
				text = "Google";
				break;
			case Exchange:
				text = "Exchange";
				break;
			case Facebook:
				text = "Facebook";
				break;
			case Yahoo:
				text = "Yahoo";
				break;
			case LinkedIn:
				text = "LinkedIn";
				break;
			case Hotmail:
				text = "Hotmail";
				break;
			case Skype:
				text = "Skype";
				break;
			case Samsung:
				text = "Samsung";
				break;
			default:
				text = StringManager.getText("account_unknown");
				break;
			}
			return text;
		}
	
		/**
		 * Samsung has no case of its own here, so it gets the default unknown-account image.
		 */
		public static Bitmap GetAccountPicture(AccountType type) {
			Bitmap bitmap;
			switch (type) {
			case All:
				bitmap = Images.getBitmap("acc_many");
				break;
			case Phone:
				bitmap = Images.getBitmap("acc_phone");
				break;
			case Database:
				bitmap = Images.getBitmap("acc_db");
				break;
			case Google:
				bitmap = Images.getBitmap("acc_google");
				break;
			case Exchange:
				bitmap = Images.getBitmap("acc_exchange");
				break;
			case Facebook:
				bitmap = Images.getBitmap("acc_facebook");
				break;
			case Yahoo:
				bitmap = Images.getBitmap("acc_yahoo");
				break;
			case LinkedIn:
				bitmap = Images.getBitmap("acc_linkedin");
				break;
			case Hotmail:
				bitmap = Images.getBitmap("acc_hotmail");
				break;
			case Skype:
				bitmap = Images.getBitmap("acc_skype");
				break;
			default:
				bitmap = Images.getBitmap("acc_unknown");
				break;
			}
			return bitmap;
		}
		
		/**
		 * The checks run in order and the first match wins, so a type string containing both
		 * "google" and "exchange" gives Google. All and Database need an exact match, most
		 * services only a substring. For example, "com.google" gives Google, null or "" gives
		 * Phone, and a string that matches nothing gives Unknown.
		 */
		public static AccountType recognizeAccount(String accounttype) {
			if (Utils.isNullOrEmpty(accounttype))
				return AccountType.Phone;
			
			if (accounttype.compareTo("all") == 0)
				return AccountType.All;
			else if (accounttype.compareTo(Person.ACCOUNT_TYPE_DATABASE) == 0)
				return AccountType.Database;
			else if (accounttype.contains("google"))
				return AccountType.Google;
			else if (accounttype.contains("exchange"))
				return AccountType.Exchange;
			else if (accounttype.contains("facebook"))
				return AccountType.Facebook;
			else if (Const.PHONE_ACCOUNT_TYPE != null && accounttype.compareTo( Const.PHONE_ACCOUNT_TYPE) == 0)
				return AccountType.Phone;
			else if (accounttype.compareTo("emulator") == 0)
				return AccountType.Phone;
			else if (accounttype.contains("yahoo"))
				return AccountType.Yahoo;
			else if (accounttype.contains("linkedin"))
				return AccountType.LinkedIn;
			else if (accounttype.contains("hotmail"))
				return AccountType.Hotmail;
			else if (accounttype.contains("skype"))
				return AccountType.Skype;
			else if (accounttype.contains("com.osp.app.signin"))
				return AccountType.Samsung;
			else 
				return AccountType.Unknown;
		}
	}
	
	/**
	 * Loads the contact's photo from the contacts provider using Id, so Id must be set first. Any
	 * exception or out-of-memory error is logged and not rethrown.
	 */
	public void SetPicture(Context context, Bitmap MrUnknown) {
		try {
			 final ContentResolver cr = context.getContentResolver();
			 final Uri uri =ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Id);
             final InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr,uri);
             
             Picture = BitmapFactory.decodeStream( input);
             // The stream is closed only after decoding, and only when the provider returned one.
             if (input != null) input.close();
             
            } catch (final Exception ex) {
                Log.e("BREMINDER", "Person.setPicture", ex);
            } catch (final OutOfMemoryError oom) {
                Log.e("BREMINDER", "Person.setPicture", oom);
            }
        try
        {
            // When nothing was decoded, for any reason, the given default bitmap becomes the
            // picture.
            if (Picture == null) 
                Picture = MrUnknown;
        }
        catch (Exception ex)
        {
        }
	}

	/**
	 * Creates the list on first use, so Phones stays null until a number is added.
	 */
	public void addPhoneNumber(String number,int type) {
		if (Phones == null)
			Phones = new ArrayList<PhoneNumber>();
		PhoneNumber n = new PhoneNumber();
		n.Number = number;
		n.PhoneType = type;
		Phones.add(n);
	}
	
	/**
	 * Creates the list on first use, like addPhoneNumber does for phones.
	 */
	public void addeMail(String e,int t) {
		if (EMails == null)
			EMails = new ArrayList<EMail>();
		EMail n = new EMail();
		n.eMail = e;
		n.eMailType = t;
		EMails.add(n);
	}

	/**
	 * Splits at the last space: "Anna Maria Smith" gives FirstName "Anna Maria" and SecondName
	 * "Smith". A name with no space goes entirely into SecondName with an empty FirstName. The
	 * name must not be null.
	 */
	public void setName(String name) {
		Name = name;
		
		int brek = Name.lastIndexOf(" ");
		if (brek == -1) {
			FirstName = "";
			SecondName = Name;
		} else {
			FirstName = Name.substring(0, brek);
			SecondName = Name.substring(brek + 1,Name.length());
		}
	}

	/**
	 * Linear search by raw contact id that returns null when nothing matches. rawid must not be
	 * null.
	 */
	public AccountConnection getAccountByRawId(Long rawid) {
		for (int i=0;i<RawId.size(); i++)
			if (rawid.compareTo(RawId.get(i).rawContactId)==0)
				return RawId.get(i);
		return null;
	}

	/**
	 * Null account names and types on either side count as empty strings, so null and "" match
	 * each other. Both must match exactly. Returns -1 when no connection fits.
	 */
	public Long getRawIdByAccount(String accountname, String accounttype) {
		
		if (RawId != null)
			for (int i=0; i<RawId.size(); i++) {
				AccountConnection ac = RawId.get(i);
				
				String name = ac.accountName;
				String type = ac.account;
				if (accountname == null)
					accountname = "";
				if (accounttype == null)
					accounttype = "";
				if (name == null)
					name = "";
				if (type == null)
					type = "";
				
				if (accountname.compareTo(name) == 0 && accounttype.compareTo(type) == 0)
					return ac.rawContactId;
			}
		return -1l;
	}

}
