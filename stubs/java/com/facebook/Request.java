/*
 * Stand-in for the Facebook SDK's Request: answered by FriendsFile from the local friends file.
 */
package com.facebook;

import android.os.Bundle;

public class Request
{
	private final String graphPath;

	/**
	 * Only the graph path is kept; the session, parameters and method are ignored, unlike the
	 * SDK's Request, which sends them.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod method)
	{
		this.graphPath = graphPath;
	}

	public Response executeAndWait()
	{
		try
		{
			return new Response(FriendsFile.answer(graphPath));
		}
		catch (java.io.IOException ex)
		{
			return new Response(null);
		}
	}
}
