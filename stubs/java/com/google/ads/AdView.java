/*
 * Stand-in for the old AdMob SDK's AdView (an ad service is not rebuilt here): a plain view that
 * takes its place in the ad panel and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View
{
	private AdRequest lastRequest;

	public AdView(Activity activity, AdSize size, String adUnitId)
	{
		super(activity);
	}

	public void loadAd(AdRequest request)
	{
		lastRequest = request;
	}

	public AdRequest getLastRequest()
	{
		return lastRequest;
	}

	public void destroy()
	{
		lastRequest = null;
	}
}
