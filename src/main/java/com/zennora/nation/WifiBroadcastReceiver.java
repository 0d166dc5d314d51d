package com.zennora.nation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class WifiBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

		    // Restore preferences
			SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREFS_NAME), Context.MODE_MULTI_PROCESS);
		    
			int conn = NetworkUtil.getConnectivityStatus(context);
			
			if(conn == 1 && settings.getBoolean("popup", true) ) { //If wifi and popup enabled
				
				Intent i = new Intent(context, Main.class);
				// A receiver's context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required;
				// the other flags bring an existing Main forward instead of stacking another copy.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
				                 Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | 
				                 Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | 
				                 Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(i);
			}  
			
			if(conn>0 && conn<3 && !settings.getBoolean("active_conn",false)) {  //If connected and no connection is being tracked yet
				WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				
				Calendar c = Calendar.getInstance();
				String ttime, minutes, hours;
				int m = c.get(Calendar.MINUTE);
				if(m>=10) { 
					minutes = Integer.toString(m);
				}
				else {
					minutes = "0"+ Integer.toString(m);
				}
				
				
				// A 12-hour clock reads 12 at noon and midnight; padding turns 9:05 into "09:05".
				int h = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
				if(h>=10) {
					hours = Integer.toString(h);
				}
				else {
					hours = "0"+ Integer.toString(h);
				}
				
				// With no SSID nothing is stored and active_conn stays false, so the next
				// broadcast tries again.
				if (wifi.getConnectionInfo().getSSID() != null) {
					// Remember the current network and when the connection started
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("curr_ssid", wifi.getConnectionInfo().getSSID());
					editor.putString("curr_bssid", wifi.getConnectionInfo().getBSSID());
					
					if(c.get(Calendar.AM_PM)==Calendar.AM) {
						ttime = hours + ":" + minutes + " AM";
					}
					else {
						ttime = hours + ":" + minutes + " PM";
					}
					
					editor.putBoolean("active_conn", true);
					editor.putString("start_time", ttime);	
					editor.commit();
				}
			} 
			else if ((conn==0 || conn==3) && settings.getBoolean("active_conn",false)) { // A tracked connection has ended
				Calendar c = Calendar.getInstance();
				String ttime, lastconn;
				String [] mos= {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
				String minutes, hours;
				int m = c.get(Calendar.MINUTE);
				if(m>=10) { 
					minutes = Integer.toString(m);
				}
				else {
					minutes = "0"+ Integer.toString(m);
				}
				
				
				int h = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
				if(h>=10) {
					hours = Integer.toString(h);
				}
				else {
					hours = "0"+ Integer.toString(h);
				}
				
				if(c.get(Calendar.AM_PM)==Calendar.AM) { 
					// The stored start time is joined to the current one, for example "09:05 AM -
					// 10:30 AM".
					ttime = settings.getString("start_time", "12:00 AM") + " - " + hours + ":" + minutes + " AM"; //If ending AM
				}
				else {
					ttime = settings.getString("start_time", "12:00 PM") + " - " + hours + ":" + minutes + " PM";
				}
				
				//ssid;date;times;0;bssid
				lastconn = settings.getString("curr_ssid", null) + ";" + mos[c.get(Calendar.MONTH)] + " " +
						c.get(Calendar.DAY_OF_MONTH) + ", " + c.get(Calendar.YEAR) + ";" + 
						ttime + ";" + 0 + ";" + settings.getString("curr_bssid", null);
				
				// A single space is the default for a missing key, so it stands for no history
				// yet.
				if( !(settings.getString("connarray", " ")).matches(" ") ) {
					try {
						JSONArray json = new JSONArray(settings.getString("connarray", " "));
						// Replace the entry with the same BSSID, or append a new one
						int i=0;
						boolean found=false;
						while(i<json.length() && !found) {
							String[] values=json.getString(i).split(";");
							// Entries need at least five fields, since the BSSID is field 4; a
							// missing BSSID was written as "null".
							if( (values[4]).matches(settings.getString("curr_bssid", "null")))
								found=true;
							else
								i++;
						}
						// When no BSSID matched, i equals the length, so this appends; otherwise
						// the old entry is overwritten.
						json.put(i,lastconn);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("connarray", json.toString());	
						editor.commit();
					}
					catch(JSONException e) {	//connarray could not be read; start a new array
						JSONArray json = new JSONArray();
						json.put(lastconn);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("connarray", json.toString());	
						editor.commit();
					}
				}
				else {
					JSONArray json = new JSONArray();
					json.put(lastconn);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("connarray", json.toString());	
					editor.commit();
				}
				// The connection is no longer tracked, and its rating is asked for
				settings.edit().putBoolean("active_conn", false).commit();
				context.startActivity(new Intent(context, RatingPopup.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} 
		}
	}
}
