/*
 * Thin static wrappers that send messages to android.util.Log at debug and error level.
 */
package rd.common;

import android.util.Log;

public class MinLog
{
	public static void trace(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void error(String tag, String msg, Exception ex)
	{
		Log.e(tag, msg, ex);
	}
}
