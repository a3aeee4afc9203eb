/*
 * Registers the app: the user types an owner name and a code, and the register button checks them
 * with Main.checkSerial. On success, the owner, the upper-cased code and a showPRO flag are
 * written to the RD_BIRTHDAY_REMINDER_SETTINGS preferences and Main.registered is set. Either way
 * an alert reports the outcome, and its OK button finishes the activity only if registration
 * holds.
 */
package rd.birthday.reminder.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import rd.common.StringManager;

public class formRegister extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {

    TextView lblOwnerName;
    TextView lblRegCode;
    EditText txtOwnerName;
    EditText txtRegCode;
    Button btnRegister;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        setContentView(R.layout.form_register);

        setTitle(Main.getTitle(StringManager.getText("register_caption")));
        
	    lblOwnerName = (TextView)findViewById(R.id.lblOwnerName);
	    lblRegCode = (TextView)findViewById(R.id.lblRegCode);
	    
	    txtOwnerName = (EditText)findViewById(R.id.txtOwnerName);
	    txtRegCode = (EditText)findViewById(R.id.txtRegCode);
	    
	    btnRegister = (Button)findViewById(R.id.btnRegister);
	    btnRegister.setOnClickListener(this);
	    
	    localize();
    }

    private void localize() {
    	lblOwnerName.setText(StringManager.getText("register_owner_name"));
    	lblRegCode.setText(StringManager.getText("register_code"));
        
    	btnRegister.setText(StringManager.getText("menu_register"));
    }
    
	@Override
	public void onClick(View v)
	{
		boolean ok = false;
		String message;
		
		String owner = txtOwnerName.getText().toString();
		// The code is upper-cased before it is checked and stored, so lower-case input works the
		// same; the owner is passed unchanged, along with its length.
		String code = txtRegCode.getText().toString().toUpperCase();
		
		if (Main.checkSerial(code, owner, owner.length()))
		{
			ok = true;
			
	        SharedPreferences settings = getSharedPreferences("RD_BIRTHDAY_REMINDER_SETTINGS", 0);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("owner", owner);
	        editor.putString("regcode", code);
	        editor.putBoolean("showPRO", true);
	        // commit writes synchronously, so the values are stored before Main.registered is
	        // raised.
	        editor.commit();
	        
	        Main.registered = true;
		}
		
		if (ok)
			message = StringManager.getText("register_ok");
		else
			message = StringManager.getText("register_error");
		
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(StringManager.getText("menu_register"));
		alertDialog.setMessage(message);
		// Main.registered is read when the button is pressed, so a failed attempt leaves the form
		// open for another try.
		alertDialog.setButton(StringManager.getText("common_ok"), new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			  if (Main.registered) {
				  dialog.dismiss();
				  finish();
			  }
			  else dialog.dismiss();
		   }
		});
		alertDialog.show();
	}

	/**
	 * Needed to satisfy DialogInterface.OnClickListener; the alert uses its own anonymous listener
	 * instead.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		
	}
}
