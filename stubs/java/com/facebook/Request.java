/*
 * Stand-in for the Facebook SDK's Request (a sign-in service, not rebuilt here): fetches the
 * account's profile from the "me" address that the string resource "graph" names.
 */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** Fetches off the main thread and calls back on it, with a null user when the fetch fails. */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				GraphUser user = null;
				try {
					Context c = session.context;
					String me = c.getString(c.getResources().getIdentifier("graph", "string", c.getPackageName()));
					HttpURLConnection con = (HttpURLConnection) new URL(me + "?access_token="
							+ URLEncoder.encode(session.getAccessToken(), "UTF-8")).openConnection();
					con.setConnectTimeout(10000);
					con.setReadTimeout(10000);
					InputStream in = con.getInputStream();
					String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
					in.close();
					user = new GraphUser(new JSONObject(body));
				} catch (Exception e) {
				}
				final GraphUser result = user;
				final Response response = new Response();
				main.post(new Runnable() {
					public void run() {
						callback.onCompleted(result, response);
					}
				});
			}
		}).start();
	}
}
