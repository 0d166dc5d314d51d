/*
 * Shows a star rating dialog for the current network and saves a history record for it when the
 * activity stops. onCreate reads the stored SSID and BSSID from shared preferences, looks up any
 * earlier rating for that BSSID in the JSON array stored under "connarray", and shows that rating
 * on the bar. The Rate button copies the user's chosen rating into star_rating, and either button
 * finishes the activity. onStop then builds a semicolon-separated record and either overwrites the
 * entry with the same BSSID or appends a new one.
 */
package com.zennora.nation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class RatingPopup extends Activity {

	/**
	 * Rating written into the record by onStop: the stored rating for this BSSID, or 0, unless
	 * Rate replaces it with chosen_rating.
	 */
	float star_rating;
	/**
	 * Changed only by the rating bar listener, so it stays 0 until that listener fires.
	 */
	float chosen_rating;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rating);
		
		
		//ssid
		SharedPreferences settings = getSharedPreferences(getApplicationContext().getString(R.string.PREFS_NAME), Context.MODE_MULTI_PROCESS);
		TextView ss = (TextView) findViewById(R.id.textssid);
		ss.setText(settings.getString("curr_ssid", null));
		
		star_rating = 0;
		try {
			// The default " " is not valid JSON, so with no history the constructor throws and
			// star_rating stays 0. Split on ';', index 3 is the rating and index 4 the BSSID, the
			// same order onStop writes.
			JSONArray json = new JSONArray(settings.getString("connarray", " "));
			String[] values;
			
			for (int i = 0; i < json.length(); i++) {
				values = json.getString(i).split(";");
				// When several records match, the last one wins. The stored BSSID is used as a
				// regular expression matched against the whole field.
				if (values[4].matches(settings.getString("curr_bssid", "null")))
					star_rating = Float.parseFloat(values[3]);
				
			}
		} catch (JSONException e) {
			star_rating = 0;
		}
		
		//stars
		RatingBar ratingBar = (RatingBar) findViewById(R.id.RB);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				chosen_rating = rating;
			}
		});
		ratingBar.setRating(star_rating);
		
		//rbut
		Button rbut = (Button) findViewById(R.id.rate);
		rbut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				star_rating = chosen_rating;
				finish();
			}
		});
		
		//cbut
		Button cbut = (Button) findViewById(R.id.close);
		cbut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing without Rate leaves star_rating at its loaded value, so onStop writes
				// the earlier rating back unchanged.
				finish();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		
		//add stars
		Context context = getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREFS_NAME), Context.MODE_MULTI_PROCESS);
		Calendar c = Calendar.getInstance();
		String months[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
		String hours, minutes, ttime, lastconn;
		
		int min = c.get(Calendar.MINUTE);
		if (min >= 10) minutes = Integer.toString(min);  
		else minutes = "0" + Integer.toString(min);
		
		// A 12-hour clock reads 12 at noon and midnight; the AM_PM check below adds the suffix.
		int hr = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
		if (hr >= 10) hours = Integer.toString(hr);  
		else hours = "0" + Integer.toString(hr);
		
		if (c.get(Calendar.AM_PM) == Calendar.AM) {
			// When no start has been stored, the default start_time carries the same AM/PM suffix
			// as the current time.
			ttime = settings.getString("start_time", "12:00 AM") + " - " + hours+":"+minutes+ " AM"; 
		} else {
			ttime = settings.getString("start_time", "12:00 PM") + " - " + hours+":"+minutes+ " PM";
		}

		// Fields in order: SSID, a "Mon D, YYYY" date, the start-to-now time span, the float
		// rating such as "4.0", and the BSSID.
		lastconn = settings.getString("curr_ssid", null)+";"+months[c.get(Calendar.MONTH)]+" "+c.get(Calendar.DATE)+", "+c.get(Calendar.YEAR)+";"+ttime+";"+star_rating+";"+settings.getString("curr_bssid", null);
		
		if (!settings.getString("connarray", " ").matches(" ")) {
			try {
				int match;
				JSONArray json = new JSONArray(settings.getString("connarray", " "));
				String[] values;

				// With no matching BSSID the loop ends with match equal to json.length(), so the
				// put below appends. Otherwise it overwrites the matching index.
				for (match = 0; match < json.length(); match++) {
					values = json.getString(match).split(";");
					if (values[4].matches(settings.getString("curr_bssid", "null")))
						break;
				}
				json.put(match, lastconn);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("connarray", json.toString());
				editor.commit();
			} catch (JSONException e) {
				// Stored text that fails to parse is dropped and replaced by an array that holds
				// only this record.
				JSONArray json;

				json = new JSONArray();
				json.put(lastconn);

				//store in settings
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("connarray", json.toString());
				editor.commit();
			}			
		} else {
			JSONArray json;
			json = new JSONArray();
			json.put(lastconn);
			
			//store in settings
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("connarray", json.toString());
			editor.commit();
		}
	}
}
