/*
 * Stand-in for the Facebook SDK's DialogError (sign-in and the Graph service are not rebuilt).
 */
package com.facebook.android;

public class DialogError extends Throwable
{
	public DialogError(String message)
	{
		super(message);
	}
}
