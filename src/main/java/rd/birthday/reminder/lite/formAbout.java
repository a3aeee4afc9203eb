/*
 * Fills the inputs of AboutActivity from StringManager texts, the Images icon and the stored
 * settings, all assigned before super.onCreate runs.
 */
package rd.birthday.reminder.lite;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.rd.visuals.AboutActivity;

import rd.birthday.Const;
import rd.birthday.Images;
import rd.common.StringManager;

/** The About screen: AboutActivity filled with this application's texts, icon and registration. */
public class formAbout extends AboutActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		SharedPreferences settings = getSharedPreferences(Const.SETTINGS_KEY, MODE_PRIVATE);
		Title = Main.getTitle(StringManager.getText("menu_about"));
		ApplicationName = StringManager.getText("app_name");
		VersionString = StringManager.getText("about_version");
		AuthorText = StringManager.getText("about_author");
		InfoText = StringManager.getText("about_info");
		ApplicationIcon = Images.getBitmap(Images.R_icon);
		ConsiderRegistration = true;
		// The registration state and the owner name both come from the settings under
		// Const.SETTINGS_KEY. With no stored name, the registered line gets an empty name.
		IsRegistered = Main.isRegistered(settings);
		RegisteredString = StringManager.getText("about_registered_to", settings.getString(Const.SETTINGS_OWNER_NAME, ""));
		super.onCreate(savedInstanceState);
	}
}
