/*
 * Stand-in for the Facebook SDK's Facebook class. Sign-in is not rebuilt: authorize answers the
 * listener with onComplete on the main thread. The Graph requests are answered by FriendsFile
 * from a local JSON file of friends, named by the system property br.facebook.friends.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import com.facebook.FriendsFile;

public class Facebook
{
	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;

	public Facebook(String appId)
	{
		this.appId = appId;
	}

	/**
	 * onComplete is always posted to the main looper with an empty Bundle, so no token, error or
	 * cancel ever reaches the listener, unlike the SDK's sign-in.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				listener.onComplete(new Bundle());
			}
		});
	}

	/**
	 * Empty here; the SDK uses it to finish single sign-on.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}

	public String request(String graphPath) throws IOException
	{
		return request(graphPath, new Bundle());
	}

	/** The JSON text of the graph path; for "ID/picture" the URL of the picture itself. */
	public String request(String graphPath, Bundle parameters) throws IOException
	{
		if (graphPath.endsWith("/picture"))
			return FriendsFile.pictureUrl(graphPath.substring(0, graphPath.length() - "/picture".length()));
		return FriendsFile.answer(graphPath).toString();
	}

	public String logout(Context context)
	{
		return "true";
	}
}
