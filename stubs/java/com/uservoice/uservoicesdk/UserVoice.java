/*
 * Stand-in for the UserVoice SDK (the feedback service is not rebuilt here): init keeps the
 * Config, and each launch opens the configured site's page with ACTION_VIEW.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UserVoice
{
	private static Config config;

	public static void init(Config config, Context context)
	{
		UserVoice.config = config;
	}

	public static void launchContactUs(Context context)
	{
		launch(context, "contact");
	}

	public static void launchPostIdea(Context context)
	{
		launch(context, "ideas/new");
	}

	public static void launchForum(Context context)
	{
		launch(context, "forums");
	}

	/**
	 * Opens the site's web page with a view intent, where the SDK starts its own in-app contact,
	 * idea and forum screens.
	 */
	private static void launch(Context context, String page)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + config.getSite() + "/" + page));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
