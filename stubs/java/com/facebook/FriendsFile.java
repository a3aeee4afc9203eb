/*
 * Part of the Facebook SDK stand-in: answers the Graph paths the import screens ask for from a
 * local JSON file of friends, named by the system property br.facebook.friends:
 *   {"friends":[{"id":"1","name":"Ann Lee","birthday":"05/17/1990","picture":"/path/of/a/picture"}]}
 * "me/friends" gives {"data":[{"id","name"}]}, "ID" gives that friend (with "birthday", MM/DD/YYYY
 * or MM/DD, when it has one), "/ID/picture" gives {"data":{"url": the picture's URL}}. As the
 * service does, pictures are served over HTTP, here from this machine (localhost) only.
 */
package com.facebook;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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

	/**
	 * Request parameters never reach this: an ID path always gives id, name and birthday when
	 * present, and "me/friends" gives every friend in one answer with no paging, unlike the Graph
	 * service.
	 */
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

	private static HttpServer pictures;

	/** The URL of the friend's picture; empty when the friend has none. */
	public static synchronized String pictureUrl(String id) throws IOException
	{
		if (id.startsWith("/"))
			id = id.substring(1);
		if (friend(id).optString("picture", "").length() == 0)
			return "";
		if (pictures == null)
		{
			pictures = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			pictures.createContext("/picture/", new HttpHandler()
			{
				public void handle(HttpExchange exchange) throws IOException
				{
					String friendId = exchange.getRequestURI().getPath().substring("/picture/".length());
					byte[] picture = Files.readAllBytes(new File(friend(friendId).optString("picture")).toPath());
					exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
					exchange.sendResponseHeaders(200, picture.length);
					exchange.getResponseBody().write(picture);
					exchange.close();
				}
			});
			pictures.start();
		}
		return "http://localhost:" + pictures.getAddress().getPort() + "/picture/" + id;
	}
}
