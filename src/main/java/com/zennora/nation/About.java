/*
 * Builds a static About screen that locks the navigation drawer closed and fills four WebViews
 * from the inflated layout, each with a short inline HTML paragraph. Each block sets its own text
 * colour through CSS and its own background colour on the WebView. The first block uses white text
 * on orange, and the other three use black text on light backgrounds.
 */
package com.zennora.nation;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class About extends Fragment{
	
/**
 * Assigned on each onCreateView call and returned as the fragment's root view.
 */
View view;
	
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, 
  Bundle savedInstanceState) {
	// View is accessed globally throughout the class
	view = inflater.inflate(R.layout.about, container, false);
	
	// Disable drawer swiping
	DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
	// LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and stops edge swipes from opening it while
	// this screen is shown.
	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	
	// Both locals are reused for all four blocks, and each block repeats the same find, load,
	// priority and background steps.
	WebView wtext;
	String text;
	
	wtext = (WebView) view.findViewById(R.id.WebView0);
	// The universal CSS selector applies the size, justification and white colour to every element
	// in this paragraph.
	text = "<html><body>"
		+ "<style>* {font-size:12; text-align:justify; color:#FFFFFF;}</style>"
		+ "<p style=\"text-indent: 2em;\">We deliver free internet access, everywhere you want it.</p>"
		+ " </body></html>";
	wtext.loadData(text, "text/html", "utf-8");
	wtext.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	// The colour is set on the WebView itself, so it shows behind the HTML body, which declares no
	// background of its own.
	wtext.setBackgroundColor(Color.parseColor("#EE9153"));
			
	wtext = (WebView) view.findViewById(R.id.WebView1);
	text = "<html><body>"
		+ "<style>* {font-size:12; text-align:justify; color:#000000;}</style>"
		+ "<p style=\"text-indent: 2em;\">The <b>Internet tribe</b> worldwide is already 360 million strong and growing. However, that's only a small fraction of the global population. We at <b>WiFi Nation</b> want to make the tribe bigger by pushing for people and business to share a bit of their WiFi, and in turn, meeting the people within their network.</p>"
		+ " </body></html>";
	wtext.loadData(text, "text/html", "utf-8");
	wtext.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	wtext.setBackgroundColor(Color.parseColor("#F8DCD1"));
	
	wtext = (WebView) view.findViewById(R.id.WebView2);
	text = "<html><body>"
		+ "<style>* {font-size:12; text-align:justify; color:#000000;}</style>"
		+ "<p style=\"text-indent: 2em;\">A WiFi Nation spot is made up of two WiFi signals - a private signal for your home or business, and a public signal for the visitors in your network. It allows you to share a bit of your WiFi safely: your visitors connect to your Internet, and in turn, you <b>connect</b> with them.</p>"
		+ " </body></html>";
	wtext.loadData(text, "text/html", "utf-8");
	wtext.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	wtext.setBackgroundColor(Color.parseColor("#EEEEEE"));
	
	wtext = (WebView) view.findViewById(R.id.WebView3);
	// This block gives a numbered list as plain text lines broken with line-break tags, not a list
	// element.
	text = "<html><body>"
		+ "<style>* {font-size:12; text-align:justify; color:#000000;}</style>"
		+ "<p>"
		+ "\t1. Connect to the WiFi Nation Network</br>"
		+ "\t2. Log in with Facebook<br>"
		+ "\t3. Answer a one-question survey<br>"
		+ "\t4. Surf the web, for <b>FREE</b></p>"
		+ " </body></html>";
	wtext.loadData(text, "text/html", "utf-8");
	wtext.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	wtext.setBackgroundColor(Color.parseColor("#EEEEEE"));
	
	return view;
	}
}
