/*
 * Shows two on/off toggles, for auto-connect and for popups, that mirror the boolean preferences
 * "autoconn" and "popup" in the app's shared preferences file. Each toggle starts from the stored
 * value, which defaults to true, and writes the new value back as soon as it is tapped.
 * AutoConnBroadcastReceiver reads "autoconn" and only tries to join a network while it is true.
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
import android.widget.ToggleButton;

public class AppSettings extends Fragment {
		
	View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	  Bundle savedInstanceState) {
		DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		// Locks the drawer closed while settings are shown, as the other screens do.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		// View is accessed globally throughout the class
		view = inflater.inflate(R.layout.settings, container, false);
		SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
		
		ToggleButton autoconnSwitch = (ToggleButton) view.findViewById(R.id.autoconnswitch);
		// Only the true case is applied. A stored false leaves the toggle in whatever checked
		// state the layout gives it.
		if (settings.getBoolean("autoconn", true)) autoconnSwitch.setChecked(true);
		
		// The listener reads the toggle's state after the tap and stores it at once, so there is
		// no separate save step.
		autoconnSwitch.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			boolean on = ((ToggleButton) v).isChecked();
			// Preferences are fetched again on each click through getActivity(), rather than
			// reusing the instance read during view creation.
			SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
			// Both branches store the same value as on, so tapping to checked writes true and
			// tapping to unchecked writes false.
			if (on == true) {
				//save pref as boolean on
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("autoconn", true);
				// commit() writes to disk synchronously on the UI thread, so the value is saved
				// before the click handler returns.
				editor.commit();	
			}
			else {
				//save pref as boolean off
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("autoconn", false);
				editor.commit();
			}
		}});	
		
		ToggleButton popupSwitch = (ToggleButton) view.findViewById(R.id.popupswitch);
		// Same pattern as the auto-connect toggle, but for the "popup" key, which also defaults to
		// true.
		if (settings.getBoolean("popup", true)) popupSwitch.setChecked(true);
		
		popupSwitch.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			boolean on = ((ToggleButton) v).isChecked();
			SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
			if (on == true) {
				//save pref as boolean on
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("popup", true);
				editor.commit();	
			}
			else {
				//save pref as boolean off
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("popup", false);
				editor.commit();
			}
		}});	
		
		return view;
	}
}
