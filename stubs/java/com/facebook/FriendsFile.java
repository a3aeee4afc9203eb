/*
 * Part of the Facebook SDK stand-in: answers the Graph paths the import screens ask for from a
 * local JSON file of friends, named by the system property br.facebook.friends:
 *   {"friends":[{"id":"1","name":"Ann Lee","birthday":"05/17/1990","picture":"/path/of/a/picture"}]}
 * "me/friends" gives {"data":[{"id","name"}]}, "ID" gives that friend (with "birthday", MM/DD/YYYY
 * or MM/DD, when it has one), "/ID/picture" gives {"data":{"url": the picture's file: URL}}.
 */
package com.facebook;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFile
{
	static JSONArray friends() throws IOException
	{
		String file = System.getProperty("br.facebook.friends");
		if (file == null || file.length() == 0)
			throw new IOException("No friends file: set br.facebook.friends");
		try
		{
			return new JSONObject(new String(Files.readAllBytes(new File(file).toPath()), "UTF-8")).getJSONArray("friends");
		}
		catch (JSONException ex)
		{
			throw new IOException(ex);
		}
	}

	static JSONObject friend(String id) throws IOException
	{
		JSONArray list = friends();
		for (int i = 0; i < list.length(); i++)
			if (id.equals(list.optJSONObject(i).optString("id")))
				return list.optJSONObject(i);
		throw new IOException("No friend " + id);
	}

	public static JSONObject answer(String path) throws IOException
	{
		try
		{
			if (path.startsWith("/"))
				path = path.substring(1);
			if (path.equals("me/friends"))
			{
				JSONArray data = new JSONArray();
				JSONArray list = friends();
				for (int i = 0; i < list.length(); i++)
					data.put(new JSONObject().put("id", list.getJSONObject(i).getString("id"))
						.put("name", list.getJSONObject(i).getString("name")));
				return new JSONObject().put("data", data);
			}
			if (path.endsWith("/picture"))
				return new JSONObject().put("data",
					new JSONObject().put("url", pictureUrl(path.substring(0, path.length() - "/picture".length()))));
			JSONObject f = friend(path);
			JSONObject result = new JSONObject().put("id", f.getString("id")).put("name", f.getString("name"));
			if (f.has("birthday"))
				result.put("birthday", f.getString("birthday"));
			return result;
		}
		catch (JSONException ex)
		{
			throw new IOException(ex);
		}
	}

	/** The file: URL of the friend's picture; empty when the friend has none. */
	public static String pictureUrl(String id) throws IOException
	{
		if (id.startsWith("/"))
			id = id.substring(1);
		String picture = friend(id).optString("picture", "");
		return picture.length() == 0 ? "" : new File(picture).toURI().toString();
	}
}
