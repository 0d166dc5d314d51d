package com.zennora.nation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Joins the first stored access point whose BSSID appears in the scan. It runs only when first run
 * is over and autoconnect is on.
 */
public class AutoConnBroadcastReceiver extends BroadcastReceiver{
	
	@Override
    public void onReceive(Context context, Intent intent){
		// MODE_MULTI_PROCESS makes the file reload from disk, so values written elsewhere in the
		// app are picked up.
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREFS_NAME), Context.MODE_MULTI_PROCESS);
		
		// Retrieve shared preferences to check if it's first run
		Boolean firstrun = settings.getBoolean("first-run", true);
		
		// Retrieve shared preferences to check on-off state of autoconnect
		Boolean autoconn = settings.getBoolean("autoconn", true);
			
		if (firstrun == false && autoconn == true) {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					
			// If wifi is enabled but no wifi is connected or connecting, run auto connect service
			if (wifi.isWifiEnabled() == true && mWifi.isConnectedOrConnecting() == false) {
				
				// Pause for 500ms before reading the scan results
				try {Thread.sleep(500);
				} catch (InterruptedException e1) {
					}
				
				// Attempt to retrieve the stored access point list
				try {
					// A missing "aps_list" yields " ", which is not a JSON array. The
					// JSONException then ends the attempt quietly, as does any entry without a
					// "mac" string.
					JSONArray json = new JSONArray(settings.getString("aps_list", " "));
					
					// Scanning the wifi signals
					List<ScanResult> wifiScanList = wifi.getScanResults();
					
					// Sorting the scan list in descending order of signal level
					Comparator<ScanResult> comparator = new Comparator<ScanResult>() {
						  @Override
						  public int compare(final ScanResult lhs, final ScanResult rhs) {
						    // Descending order means the strongest signal is tried first, because the
						    // loop stops at the first match. For example, -40 dBm comes before -80
						    // dBm.
						    return (lhs.level > rhs.level ? -1 : (lhs.level == rhs.level ? 0 : 1));
						  }
						};
					Collections.sort(wifiScanList, comparator);
					
					ArrayList<String> targets = new ArrayList<String>();
					for (int j = 0; j < json.length(); j++){
						// Both sides are lowercased so a BSSID matches regardless of letter case.
						targets.add(json.getJSONObject(j).getString("mac").toLowerCase());
					}
					
					// Iterate wifi scan list, if any matches then attempt to connect
					for (int i = 0; i < wifiScanList.size(); i++) {
						String macMatch = wifiScanList.get(i).BSSID;
						
						if (mWifi.isConnectedOrConnecting() == true) {
							break;
						}
						
						if (targets.contains(macMatch.toLowerCase())) {
							// set network info
							WifiConfiguration wc = new WifiConfiguration();
							// The SSID must be wrapped in double quotes so WifiConfiguration reads
							// it as a plain name, not hex.
							wc.SSID = "\"" + wifiScanList.get(i).SSID + "\"";
							wc.status = WifiConfiguration.Status.DISABLED;        
							wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
							// NONE means an open network with no password.
							wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
							int networkId = wifi.addNetwork(wc);
							wifi.saveConfiguration();

							// connect to network
							wifi.enableNetwork(networkId, true);
							// Passing true to enableNetwork disables every other configured
							// network, so the device attaches to this one.
							wifi.reconnect();
							break;
							}
						}
				
				} catch (JSONException e) {
					}
				}
			}
	}
}
