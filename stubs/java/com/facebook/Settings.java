/*
 * Stand-in for the Facebook SDK's Settings (the Graph service is not rebuilt here).
 */
package com.facebook;

public class Settings
{
	private static boolean platformCompatibilityEnabled;

	public static void setPlatformCompatibilityEnabled(boolean enabled)
	{
		platformCompatibilityEnabled = enabled;
	}
}
