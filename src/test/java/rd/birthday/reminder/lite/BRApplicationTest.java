/*
 * Checks that starting the app under Robolectric yields BRApplication, loads its texts and icons,
 * and sets up the phone account from a seed file named by the "br.contacts" system property. The
 * seed is written once before every test in the class and the property is cleared after them, so
 * the application built for the test starts with it in place.
 */
package rd.birthday.reminder.lite;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rd.birthday.Const;
import rd.birthday.Images;
import rd.common.StringManager;

@RunWith(RobolectricTestRunner.class)
public class BRApplicationTest
{
	@BeforeClass
	public static void phoneWithLocalAccount() throws Exception
	{
		// The second and third words of the seed line are the type and name that the assertions
		// below expect in Const and in the saved settings.
		File seed = File.createTempFile("contacts", ".txt");
		FileWriter w = new FileWriter(seed);
		w.write("phone-account vnd.sec.contact.phone Phone\n");
		w.close();
		System.setProperty("br.contacts", seed.getPath());
	}

	@AfterClass
	public static void clearSeed()
	{
		System.clearProperty("br.contacts");
	}

	@Test
	public void applicationStartsWithTextsIconsAndThePhoneAccount()
	{
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof BRApplication);

		assertEquals("Birthday Reminder", StringManager.getText("app_name"));
		assertEquals("1.1.2027 (in 3 days)", StringManager.getText("event_date", "1.1.2027", "3"));
		assertNotNull(Images.getIconBirthday());
		assertNotNull(Images.getBitmap("acc_skype"));

		assertEquals("vnd.sec.contact.phone", Const.PHONE_ACCOUNT_TYPE);
		assertEquals("Phone", Const.PHONE_ACCOUNT_NAME);
		SharedPreferences pref = app.getSharedPreferences(Const.SETTINGS_KEY, 0);
		assertEquals("vnd.sec.contact.phone", pref.getString(Const.SETTINGS_PHONE_ACCOUNT_TYPE, ""));
		Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
		// The seed names an account but adds no raw contacts, so the provider stays empty.
		assertEquals(0, c.getCount());
		c.close();
	}
}
