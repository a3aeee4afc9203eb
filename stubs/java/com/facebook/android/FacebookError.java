/*
 * Stand-in for the Facebook SDK's FacebookError (sign-in and the Graph service are not rebuilt).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException
{
	public FacebookError(String message)
	{
		super(message);
	}
}
