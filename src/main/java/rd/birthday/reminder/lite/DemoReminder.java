/*
 * Shows a message screen with four buttons and reports the user's choice back to the caller. Each
 * result intent echoes the action and param extras it was started with, so the caller can resume
 * what it was doing. OK returns plainly, Disable also writes two preference flags and adds the pro
 * extra, and the GLDEMO button adds the reg extra. Purchase opens a web page and finishes without
 * setting a result.
 */
package rd.birthday.reminder.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import rd.common.StringManager;

public class DemoReminder extends Activity implements android.view.View.OnClickListener
{
	public static final String PARAM_PARAM = "param";
	public static final String PARAM_ACTION = "action";
	TextView message;
	Button btn_ok;
	Button btnDisable;
	Button btnGLDEMO;
	Button btnPurchse;
	Long paramId;
	int paramAction;
	public static final String PARAM_DISABLE_PRO = "pro";
	public static final String PARAM_REGISTER = "reg";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nag_dialog);
		message = (TextView) findViewById(R.id.message);
		btn_ok = (Button) findViewById(R.id.ok_btn);
		btnDisable = (Button) findViewById(R.id.btnDisable);
		btnGLDEMO = (Button) findViewById(R.id.btnGLDEMO);
		btnPurchse = (Button) findViewById(R.id.btnPurchase);
		btn_ok.setOnClickListener(this);
		btnDisable.setOnClickListener(this);
		btnPurchse.setOnClickListener(this);
		btnGLDEMO.setOnClickListener(this);
		// Missing extras default to 0.
		paramId = getIntent().getLongExtra(PARAM_PARAM, 0);
		paramAction = getIntent().getIntExtra(PARAM_ACTION, 0);

		message.setText(StringManager.getText("nag_text"));
	}

	public void onClick(View button)
	{
		Intent result = new Intent();
		// The echoed extras are put on every result, before the pressed button is checked.
		result.putExtra(PARAM_ACTION, paramAction).putExtra(PARAM_PARAM, paramId);
		if (button == btn_ok)
		{
			setResult(RESULT_OK, result);
			finish();
		}

		if (button == btnDisable)
		{
			// Both flags are set to false in the app's private preferences, and commit writes them
			// before the activity finishes.
			SharedPreferences.Editor e = getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", Context.MODE_PRIVATE).edit();
			e.putBoolean("showPRO", false);
			e.putBoolean("storage", false);
			e.commit();
			result.putExtra(PARAM_DISABLE_PRO, true);
			setResult(RESULT_OK, result);
			finish();
		}
		if (button == btnGLDEMO)
		{
			result.putExtra(PARAM_REGISTER, true);
			setResult(RESULT_OK, result);
			finish();
		}

		// No setResult here, so the caller receives RESULT_CANCELED with no extras.
		if (button == btnPurchse)
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://mobile.reminder-apps.example/Androidproducts/BirthdayReminder/tabid/84/language/en-US/Default.aspx#476"));
			startActivity(i);
			finish();
		}
	}
}
