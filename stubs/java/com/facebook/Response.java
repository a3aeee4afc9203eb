/*
 * Stand-in for the Facebook SDK's Response and its graph object (the Graph service is not
 * rebuilt here).
 */
package com.facebook;

import org.json.JSONObject;

public class Response
{
	/**
	 * Only getInnerJSONObject exists here; the SDK's GraphObject also has property getters and
	 * setters.
	 */
	public interface GraphObject
	{
		JSONObject getInnerJSONObject();
	}

	private final JSONObject json;

	Response(JSONObject json)
	{
		this.json = json;
	}

	/** Null when the request failed. */
	public GraphObject getGraphObject()
	{
		if (json == null)
			return null;
		return new GraphObject()
		{
			public JSONObject getInnerJSONObject()
			{
				return json;
			}
		};
	}
}
