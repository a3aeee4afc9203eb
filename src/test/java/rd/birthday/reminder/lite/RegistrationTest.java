/*
 * Tests what the unregistered app shows and allows: the demo screen placed before paid actions
 * with its Register, Purchase and Disable buttons, the refusal of invalid registration codes, the
 * about screen and support pages, the ad panel, and the trial span in which no demo screen opens
 * at start. Actions go through Main2's menu items. Screens that Main2 starts for a result are read
 * from the Robolectric shadow of Main2.
 */
package rd.birthday.reminder.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.rd.visuals.PickersTest;

import rd.birthday.ReminderTest;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestBase
{
	@Test
	public void theDemoScreenButtonsRegisterDisableOrPurchase() throws Exception
	{
		contacts("contact Anna Lee\nbirthday " + ReminderTest.inDays(5, 30) + "\n");
		ownDatabase("Company day", 10);
		Main2 main = startMain();
		assertEquals(2, StartApp.shownRows(main).size());

		menu(main, 9);
		// pressOnDemo opens the demo screen for item 9 and presses the given button. Register
		// leads on to formRegister.
		pressOnDemo(main, R.id.btnGLDEMO);
		assertEquals(formRegister.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		menu(main, 7);
		// Purchase is pressed on the demo screen shown for item 7. The demo activity, not Main2,
		// starts the ACTION_VIEW page.
		DemoReminder purchase = pressOnDemo(main, R.id.btnPurchase);
		assertEquals(Intent.ACTION_VIEW, shadowOf(purchase).getNextStartedActivity().getAction());
		// The purchase page is the only screen started: the action is dropped.
		assertEquals(-1, shadowOf(main).getNextStartedActivityForResult().requestCode);
		// After the one entry with request code -1, nothing else was started for a result, so the
		// contact picker for item 7 never opened.
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		menu(main, 9);
		// Disable starts nothing, clears showPRO and storage, and the own event leaves the list.
		pressOnDemo(main, R.id.btnDisable);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertFalse(app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).getBoolean("showPRO", true));
		assertFalse(app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).getBoolean("storage", true));
		assertEquals(1, StartApp.shownRows(main).size());
	}

	@Test
	public void registrationIsRefusedAndTheFormStays() throws Exception
	{
		Main2 main = startMain();
		// Item 8, registration, is offered while no code is stored.
		assertTrue(menuItem(main, 8).isVisible());
		menu(main, 8);
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		formRegister form = Robolectric.buildActivity(formRegister.class, opened.intent).setup().get();
		// A wrong code and an empty form both get the same refusal message. After its OK the form
		// is still open.
		for (String[] input : new String[][] { { "Anna Lee", "ABCD-1234" }, { "", "" } })
		{
			((EditText) form.findViewById(R.id.txtOwnerName)).setText(input[0]);
			((EditText) form.findViewById(R.id.txtRegCode)).setText(input[1]);
			form.findViewById(R.id.btnRegister).performClick();
			AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("The registration code is not valid.", shadowOf(answer).getMessage().toString());
			answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertFalse(form.isFinishing());
		}
		// No code is stored, and a cancelled result keeps item 8 visible.
		assertEquals("", app.getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0).getString("regcode", ""));
		shadowOf(main).receiveResult(opened.intent, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(menuItem(main, 8).isVisible());
	}

	@Test
	public void aboutSupportAndAdsOfTheUnregisteredApp() throws Exception
	{
		Main2 main = startMain();
		// For an unregistered user the ad panel holds exactly one child.
		assertEquals(1, ((LinearLayout) main.findViewById(R.id.adpanel)).getChildCount());

		menu(main, 4);
		formAbout about = Robolectric.buildActivity(formAbout.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ArrayList<String> shown = new ArrayList<String>();
		for (TextView t : PickersTest.find(about.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
			if (t.getVisibility() == View.VISIBLE)
				shown.add(t.getText().toString());
		// The about screen shows the author line and the description but no Registered to line,
		// and its first ImageView holds a bitmap.
		assertTrue(shown.toString(), shown.contains("Author: RD"));
		assertTrue(shown.toString(), shown.toString().contains("Reminds you of the birthdays"));
		assertFalse(shown.toString(), shown.toString().contains("Registered to"));
		assertNotNull(((android.graphics.drawable.BitmapDrawable) PickersTest.find(about.getWindow().getDecorView(), ImageView.class,
			new ArrayList<ImageView>()).get(0).getDrawable()).getBitmap());

		ArrayList<String> sites = new ArrayList<String>();
		// Items 15, 11 and 14 each start a view intent. Their URIs are collected in that order and
		// compared as one list.
		for (int item : new int[] { 15, 11, 14 })
		{
			menu(main, item);
			sites.add(shadowOf(main).getNextStartedActivity().getData().toString());
		}
		assertEquals("[https://feedback.example/contact, https://feedback.example/ideas/new, https://feedback.example/forums]", sites.toString());
	}

	@Test
	public void noDemoScreenWithinTheTrial() throws Exception
	{
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// The package's install and update times are moved back to set how far into the trial the
		// app is. With both two days ago, no demo screen is started.
		info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis() - 2 * 86400000L;
		org.robolectric.android.controller.ActivityController<Main2> inTrial =
			Robolectric.buildActivity(Main2.class, new Intent(app, Main2.class)).setup();
		assertNull(shadowOf(inTrial.get()).peekNextStartedActivityForResult());

		// Moving only the last update back to four days makes the next full start open
		// DemoReminder for a result, so here the trial follows lastUpdateTime. The held reminder
		// is cleared before that start.
		info.lastUpdateTime = System.currentTimeMillis() - 4 * 86400000L;
		rd.birthday.ReminderHolder.setReminder(null);
		Main2 after = Robolectric.buildActivity(Main2.class, new Intent(app, Main2.class)).setup().get();
		assertEquals(DemoReminder.class.getName(), shadowOf(after).peekNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
