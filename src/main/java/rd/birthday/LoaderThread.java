/*
 * Runs Reminder.Init for the given database name on a background thread. It sends the Handler a
 * message whose "msg" value is 1 before loading and 0 once loading finishes.
 */
package rd.birthday;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class LoaderThread extends Thread
{
	Reminder rem;
	Handler myHandler;
	String dbname;
	
	public LoaderThread(Handler h, Reminder r, String dbName) 
	{
		rem = r;
		myHandler= h;
		dbname = dbName;
	}
	public void run() 
	{
		informHandler(1);  
		
		// If Init throws, the 0 message is never sent.
		rem.Init(dbname);
		
		informHandler(0);
	}

	private void informHandler (int  status)
	{  
		Message msg = myHandler.obtainMessage();  
		Bundle bundle = new Bundle();
		bundle.putInt("msg", status);
		msg.setData(bundle);
		myHandler.sendMessage(msg);  
	}
}
