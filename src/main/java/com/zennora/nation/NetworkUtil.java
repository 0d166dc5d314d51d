package com.zennora.nation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reads the active network and the hotspot gateway's status.
 */
public class NetworkUtil {

	/**
	 * The first line of the gateway's urlstring2 + "json/status", or null when it doesn't answer.
	 * The request runs on a thread of its own, since callers may be on the main thread.
	 */
	public static String getJSONStatus(Context context) {
		final String status = context.getString(R.string.urlstring2) + "json/status";
		final String agent = context.getString(R.string.agent);
		final String[] line = new String[1];
		Thread request = new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(status).openConnection();
					connection.setRequestProperty("User-Agent", agent);
					connection.setConnectTimeout(3000);
					connection.setReadTimeout(3000);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						line[0] = in.readLine();
						in.close();
					}
					connection.disconnect();
				} catch (Exception e) { }
			}
		});
		request.start();
		try {
			request.join();
		} catch (InterruptedException e) { }
		return line[0];
	}

	/**
	 * 0 no active network; 1 on WiFi, not logged on at the hotspot; 2 on WiFi and logged on; 3
	 * another network, or WiFi where no hotspot answers.
	 */
	public static int getConnectivityStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null)
			return 0;
		if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
			return 3;
		try {
			return new JSONObject(getJSONStatus(context)).getInt("clientState") == 1 ? 2 : 1;
		} catch (Exception e) {
			return 3;
		}
	}
}
