/*
 * Stand-in for the Facebook SDK's Session (sign-in is not rebuilt here): there is one session.
 */
package com.facebook;

public class Session
{
	private static final Session active = new Session();

	/**
	 * Always the same non-null object here, unlike the SDK, where no open session gives null.
	 */
	public static Session getActiveSession()
	{
		return active;
	}
}
