/*
 * Stand-in for the old AdMob SDK's AdView (an ad service is not rebuilt here): a plain view that
 * takes its place in the ad panel at the height of its AdSize and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View
{
	private AdRequest lastRequest;
	private final AdSize size;

	public AdView(Activity activity, AdSize size, String adUnitId)
	{
		super(activity);
		this.size = size;
	}

	/** As wide as offered, as high as the ad size (in dp). */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height = Math.round(size.height * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * Only keeps the request; no ad is fetched or shown, and the ad unit ID is ignored, unlike the
	 * SDK.
	 */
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
