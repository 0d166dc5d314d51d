/*
 * Shows the stored connection history as a list and lets the user clear it. On creation it reads
 * the "connarray" preference as a JSON array of strings, splits each one into four fields and
 * binds them to the rows of a SimpleAdapter. The clear button removes the adapter and overwrites
 * the stored array with a single space. On the next load that value fails to parse, so an empty
 * list is shown.
 */
package com.zennora.nation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class History extends Fragment {

	View view;
	/**
	 * Kept as a field so the clear button's listener can write to the same preferences object
	 * later.
	 */
	SharedPreferences settings;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	  Bundle savedInstanceState) {
		// View is accessed globally throughout the class
		view = inflater.inflate(R.layout.history, container, false);
		
		ListView listView = (ListView) view.findViewById(R.id.listView1);
		Button clr = (Button) view.findViewById(R.id.Clear_button);
		
		// Disable drawer swiping
		DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		// MODE_MULTI_PROCESS makes the preferences reload from disk, so entries written by another
		// process are seen here.
		settings = getActivity().getSharedPreferences(getActivity().getApplicationContext().getString(R.string.PREFS_NAME), Context.MODE_MULTI_PROCESS);
		
		// The keys and view ids pair up by position: ssid goes to R.id.id, date to R.id.date,
		// conn_time to R.id.time and rating to R.id.rating.
		String[] from = {"ssid", "date", "conn_time", "rating"};
		int[] to = {R.id.id, R.id.date, R.id.time, R.id.rating};
		List<HashMap<String, String>> fillMaps;
		
		try {
			fillMaps = new ArrayList<HashMap<String, String>>();
			// The default of a single space is not valid JSON, so a missing or cleared history
			// throws here and falls through to the catch block.
			JSONArray json = new JSONArray(settings.getString("connarray", " "));
			String[] values;
			// Each entry is stored as "ssid;date;conn_time;rating"
			for (int j = 0; j < json.length(); j++){
				String entry = json.getString(j);
				// For example, "ap1;d1;12;5" splits into ssid "ap1", date "d1", conn_time "12" and
				// rating "5".
				values = entry.split(";");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ssid", values[0]);
				map.put("date", values[1]);
				map.put("conn_time", values[2]);
				map.put("rating", values[3]);
				fillMaps.add(map);
			}
			
		    // Each map becomes one row inflated from the connlist layout.
		    SimpleAdapter adapter = new SimpleAdapter(getActivity().getApplicationContext(), fillMaps, R.layout.connlist, from, to);
		    listView.setAdapter(adapter);
			} catch (JSONException e) {
				// A parse failure leaves the list with no adapter, so nothing is displayed.
				listView.setAdapter(null);
				}
		
		
		clr.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The list is looked up again through the view field, not captured from
				// onCreateView.
				ListView listView = (ListView) view.findViewById(R.id.listView1);
				listView.setAdapter(null);
				SharedPreferences.Editor editor = settings.edit();
				// Writing a space instead of an empty array means the next onCreateView takes the
				// JSONException path.
				editor.putString("connarray", " ");
				editor.commit();
			}});
		
		return view;
	}
}
