/*
 * Shows the live hotspot session (elapsed time, bytes down and up, SSID) and lets the user log off
 * or go on to log in. onCreateView inflates a phone or tablet layout, wires the buttons and the
 * slide-up panel, and starts two threads. The first fetches the access point list into shared
 * preferences, and the second runs backgroundprocess. That loop polls NetworkUtil.getJSONStatus
 * and copies the results into the snapshot fields. It then posts callUIupdater to the handler,
 * where updateUI renders them. The static isrunning flag gates the polling and is cleared when the
 * login button moves on to SurveyPage.
 */
package com.zennora.nation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusPage extends Fragment {

	View view;
	
	private DrawerLayout mDrawerLayout;
	
	/**
	 * Bound to the looper of the thread that constructs the fragment. Worker threads post every
	 * view change through it.
	 */
	private final Handler myHandler = new Handler();
	int sessionTime;
	/**
	 * Latest byte counts from the status reply, written by the polling thread: download from
	 * inputOctets, upload from outputOctets.
	 */
	long download;
	long upload;
	
	/**
	 * Snapshots taken just before each post, because the polling thread keeps incrementing
	 * tcounter right afterwards.
	 */
	int sessionTime1;
	long download1;
	long upload1;
	LinearLayout drawerslide;
	ImageView cbut;
	ImageView dcbut;
	ImageView dc_city;
	ImageView c_city;
	ImageView cont;
	LinearLayout xlogin;
	LinearLayout connected;
	LinearLayout connected1;
	TextView plsconnect;
	TextView plsconnect1;
	TextView ssid;
	TextView ssid1;
	TextView timetv;
	TextView dtv;
	TextView utv;
	/**
	 * Set to 1 once the connected views and SSID are shown. updateUI clears it whenever the client
	 * is not logged in, so the WifiManager lookup runs once per connected stretch.
	 */
	int flag;
	/**
	 * Session seconds. Set from the status reply on fetching ticks and incremented locally on the
	 * others.
	 */
	int tcounter;
	/**
	 * Cycles 0, 1, 2, and the status request is made only at 0.
	 */
	int wcounter;
	/**
	 * Set to 1 while the slide-up panel slider2 is shown. It guards both open handles and both
	 * close handles.
	 */
	int is_open;
	Context context;
	/**
	 * clientState from the last status reply, or 0 after any fetch or parse failure. clientstate1
	 * is the copy that the UI and the tick logic read, and the logout handler sets it to 0 at
	 * once.
	 */
	int clientstate;
	int clientstate1;
	String username;
	Typeface typeFace;
	String uname;
	String poststring;
	ProgressDialog pd;
	/**
	 * Starts at a fixed default and is replaced by redir.logoutURL whenever a reply reports
	 * clientState 1.
	 */
	String logoffurl;
	int pressflag;

	/**
	 * Shared by all instances and threads. Set to 1 when a view is created and to 0 when leaving
	 * for SurveyPage; at 0 the polling loop neither fetches nor posts.
	 */
	public static volatile int isrunning;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Main.backstate = 0;
		Main.actionbar.setVisibility(View.VISIBLE);
		
		// Screen size bits at or above LARGE select the tablet layout.
		boolean tabletSize = (getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		if (tabletSize) {
			view = inflater.inflate(R.layout.status_tablet, container, false);
		}
		else {	
			view = inflater.inflate(R.layout.status, container, false);
		}

		//variables
		isrunning = 1;
		wcounter = 0;
		flag = 0;
		tcounter = 0;
		is_open = 0;
		clientstate1 = 0;
		clientstate = 0;
		logoffurl = "http://192.168.182.1:3990/logoff";
		// The login and logout handlers act only while this is 1.
		pressflag = 1;
		
		//drawer
		mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		typeFace = Typeface.createFromAsset(getActivity().getAssets(), "opensans.ttf");

		//typefaces for textviews
		timetv = (TextView) view.findViewById(R.id.timetv);
		dtv = (TextView) view.findViewById(R.id.downtv);
		utv = (TextView) view.findViewById(R.id.uptv);
		dcbut = (ImageView) view.findViewById(R.id.logout);
		cbut = (ImageView) view.findViewById(R.id.login);
		dc_city = (ImageView) view.findViewById(R.id.dc_city);
		c_city = (ImageView) view.findViewById(R.id.c_city);
		cont = (ImageView) view.findViewById(R.id.cont);
		xlogin = (LinearLayout) view.findViewById(R.id.xlogin);
		connected = (LinearLayout) view.findViewById(R.id.connected);
		connected1 = (LinearLayout) view.findViewById(R.id.connected1);
		plsconnect = (TextView) view.findViewById(R.id.plsconnect);
		plsconnect1 = (TextView) view.findViewById(R.id.plsconnect1);
		ssid = (TextView) view.findViewById(R.id.ssid);
		ssid1 = (TextView) view.findViewById(R.id.ssid1);
		plsconnect.setTypeface(typeFace);
		plsconnect1.setTypeface(typeFace);
		timetv.setTypeface(typeFace);
		dtv.setTypeface(typeFace);
		utv.setTypeface(typeFace);
		plsconnect.setTypeface(typeFace);
		plsconnect1.setTypeface(typeFace);
		ssid.setTypeface(typeFace);
		ssid1.setTypeface(typeFace);

		ImageView uhandle = (ImageView) view.findViewById(R.id.handle);
		uhandle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Two handles open the same panel, and is_open keeps a second tap from replaying
				// the animation.
				if (is_open == 0) {
					Animation slide = AnimationUtils.loadAnimation(getActivity(), R.drawable.animateup);
					LinearLayout ls = (LinearLayout) view.findViewById(R.id.slider2);

					ls.setVisibility(View.VISIBLE);
					ls.startAnimation(slide);
					is_open = 1;
				}
			}
		});

		LinearLayout uhandle1 = (LinearLayout) view.findViewById(R.id.handle1);
		uhandle1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (is_open == 0) {
					Animation slide = AnimationUtils.loadAnimation(getActivity(), R.drawable.animateup);
					LinearLayout ls = (LinearLayout) view.findViewById(R.id.slider2);

					ls.setVisibility(View.VISIBLE);
					ls.startAnimation(slide);
					is_open = 1;
				}
			}
		});

		ImageView dhandle = (ImageView) view.findViewById(R.id.downhandle);
		dhandle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (is_open == 1) {
					Animation slide = AnimationUtils.loadAnimation(getActivity(), R.drawable.animatedown);
					LinearLayout ls = (LinearLayout) view.findViewById(R.id.slider2);

					ls.setAnimation(slide);
					ls.setVisibility(View.GONE);
					is_open = 0;
				}
			}
		});

		LinearLayout dhandle1 = (LinearLayout) view.findViewById(R.id.downhandle1);
		dhandle1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (is_open == 1) {
					Animation slide = AnimationUtils.loadAnimation(getActivity(), R.drawable.animatedown);
					LinearLayout ls = (LinearLayout) view.findViewById(R.id.slider2);

					ls.setAnimation(slide);
					ls.setVisibility(View.GONE);
					is_open = 0;
				}
			}
		});


		cont.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {		
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
				startActivity(browserIntent);
			}
		});


		SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getString(R.string.PREFS_NAME), Context.MODE_MULTI_PROCESS);
		// first-run is cleared before the banner is shown, so the congratulations banner appears
		// only on the first view ever created. Tapping the banner hides it.
		Boolean firstrun = settings.getBoolean("first-run", true);
		
		Main.username.setText(settings.getString("full name", "--"));
		if (firstrun) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("first-run", false);
			editor.commit();

			LinearLayout congrats = (LinearLayout) view.findViewById(R.id.congrats);
			congrats.setVisibility(View.VISIBLE);
			congrats.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					v.setVisibility(View.GONE);
				}
			});		
		}

		//Check for updates
		new Thread(new Runnable() {
			// Runs off the main thread because getAppCurrentVersion does network I/O. If that call
			// returns the local version string, or the reply lacks access_points.aps, the
			// JSONException is swallowed and aps_list keeps its old value.
			public void run() {
				String reply;
				JSONObject json1;
				JSONArray aplistArray;
				String aplist;

				try {
					SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getString(R.string.PREFS_NAME), Context.MODE_MULTI_PROCESS);
					reply = getAppCurrentVersion(getActivity());
					SharedPreferences.Editor editor = settings.edit();
					json1 = new JSONObject(reply);
					aplistArray = json1.getJSONObject("access_points").getJSONArray("aps");
					aplist = aplistArray.toString();
					editor.putString("aps_list", aplist);
					editor.commit();
				} catch (JSONException e) { }
			}
		}).start();

		// Built once per view. The logout handler shows it, and the closepd runnable dismisses it
		// on the handler's thread.
		pd = new ProgressDialog(getActivity());
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("Logging Off...");
		pd.setIndeterminate(true);

		dcbut.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The view switches to logged-out and clientstate1 is cleared before the request
				// runs, so the clock stops advancing until the next status fetch.
				if (pressflag == 1) {
					pd.show();
					clientstate1 = 0;    
					xlogin.setVisibility(View.GONE);
					((View) cbut.getParent()).setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						public void run() {
							logout();	
							myHandler.post(closepd);
						}
					}).start();
				}
			}
		});		

		//handle click
		cbut.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (pressflag == 1) {
					// A NetworkUtil.getConnectivityStatus result of 1 leads to SurveyPage.
					// isrunning is cleared first so the loop stops fetching and posting for this
					// page.
					if ( NetworkUtil.getConnectivityStatus(getActivity()) == 1) {
						isrunning = 0;
						
						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(R.id.content_frame, new SurveyPage());
						ft.commit();
					}
					else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Please connect to a WiFi Nation hotspot.");
						builder.setMessage("Check out our hotspots at the WN Hotspot List. Open now?");
						builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getString(R.string.PREFS_NAME), Context.MODE_MULTI_PROCESS);
								//check internet connection
								ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

								// The hotspot list activity opens if mapstart was set earlier or
								// any network is active. Otherwise a toast says a connection is
								// needed.
								if (settings.getBoolean("mapstart", false) || activeNetwork != null) {
									Intent intent = new Intent(getActivity(), MainActivity.class);
									startActivity(intent);
									getActivity().finish();
								}
								else 
									Toast.makeText(getActivity(), "Internet Connection required on first use.", Toast.LENGTH_LONG).show();

							}
						});
						builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});                     
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		});

		// The loop inside runs for as long as the fragment stays added.
		new Thread(new Runnable() {
			public void run() {
				backgroundprocess();
			}
		}).start();
		
		//randomize mid text
		Random rn = new Random();
		// nextInt(2) yields 0 or 1, which picks one of the two text pairs.
		int randomNum = rn.nextInt(2);
		
		TextView mt = (TextView) view.findViewById(R.id.midText);
		TextView mt1 = (TextView) view.findViewById(R.id.midText1);
		
		if (randomNum == 1) {
			mt1.setText("Check it out!");
			mt.setText("Enjoy free wifi in over 200 WiFi Nation Hotspots all over Metro Manila!");
		}
		else {
			mt1.setText("Did you know?");
			mt.setText("There are an average of 33.5 MILLION Internet users in the Philippines!");
		}
		
		return view;
	}

	final Runnable callUIupdater = new Runnable() {
		public void run() {
			// A posted runnable can run after the fragment is detached, so the views are touched
			// only while it is still added.
			if (isAdded()) updateUI();
		}
	};

	final Runnable closepd = new Runnable() {
		public void run() {
			pd.dismiss();
		}
	};

	/**
	 * Called on a worker thread. It sends a GET to logoffurl with a 3 second connect timeout, then
	 * reads and discards one line of a 200 reply. Every exception is ignored, so the caller always
	 * goes on to dismiss the dialog.
	 */
	private void logout() {
		//logout process
		try {
			//http get
			URL url = new URL(logoffurl);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", getActivity().getString(R.string.agent));
			connection.setConnectTimeout(3000);
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				//read the result from the server
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				in.readLine();
				in.close();
			}
			connection.disconnect();
		} catch (Exception e) {}       
	}


	/**
	 * Ticks about once a second while this page is added. Status is fetched only when wcounter is
	 * 0, every third tick; in between, tcounter is advanced locally so the clock keeps counting.
	 */
	private void backgroundprocess() {
		while (isAdded()) {
			if (isrunning == 1) {			
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}

				// Example: a reply with sessionTime 100 shows 00:01:40. The next two ticks show
				// 101 and 102 from local counting, and the tick after that fetches again.
				if (wcounter == 0) {
					String reply = NetworkUtil.getJSONStatus(view.getContext());
					JSONObject json1;
					try {
						json1 = new JSONObject(reply);

						clientstate = json1.getInt("clientState");
						// Counters and the logout URL are read only for a logged-in client;
						// otherwise they keep their previous values.
						if (clientstate == 1) {
							tcounter = json1.getJSONObject("accounting").getInt("sessionTime");
							download = json1.getJSONObject("accounting").getLong("inputOctets");
							upload = json1.getJSONObject("accounting").getLong("outputOctets");
							logoffurl = json1.getJSONObject("redir").getString("logoutURL");
						}
					} catch (Exception e1) {
						// Any failure, from a reply that won't parse to missing accounting fields,
						// zeroes the counters and marks the client logged out.
						tcounter=0;
						download=0;
						upload=0;
						clientstate=0;
					}
					clientstate1 = clientstate;
				}

				sessionTime1 = tcounter;
				download1 = download;
				upload1 = upload;	
				// isrunning is checked again after the sleep and the fetch, because the login
				// button may have cleared it in the meantime.
				if (isrunning == 1) myHandler.post(callUIupdater);

				// The local increment follows the last fetched state, so the clock advances only
				// while the client is logged in.
				if (clientstate1 == 1) {
					tcounter = tcounter + 1;
				}
				wcounter++;
				if (wcounter == 3) {
					wcounter = 0;
				}
			}
		}	
	}

	private void updateUI() {	

		if (clientstate1 == 1) {
			// Example: 3725 seconds gives hr 1, min (3725 - 3600) / 60 = 2 and sec 5, shown as
			// 01:02:05.
			int hr = sessionTime1/3600;
			int min = (sessionTime1-hr*3600)/60;
			int sec = sessionTime1%60;
			String hour,minute,second;

			if (hr >= 10) hour = Integer.toString(hr);  
			else hour = "0"+Integer.toString(hr);
			if (min >= 10) minute = Integer.toString(min);  
			else minute = "0"+Integer.toString(min);
			if (sec >= 10) second = Integer.toString(sec);  
			else second = "0"+Integer.toString(sec);

			timetv.setText(hour+":"+minute+":"+second);

			// Integer division truncates: 1572864 bytes shows as 1 MB, and 1000 bytes shows as 0
			// KB.
			if (download1 >= 1048576) dtv.setText(Long.toString(download1/1048576)+" MB");
			else dtv.setText(Long.toString(download1/1024)+" KB");
			if (upload1 >= 1048576) utv.setText(Long.toString(upload1/1048576)+" MB");
			else utv.setText(Long.toString(upload1/1024)+" KB");

			// The time and byte texts refresh on every tick. The SSID lookup and the visibility
			// switch run once per logged-in stretch.
			if (flag == 0) {      
				WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE); 
				WifiInfo info = wifiManager.getConnectionInfo(); 
				if (info != null) {
					ssid.setText(info.getSSID());
					ssid1.setText(info.getSSID());
					dc_city.setVisibility(View.GONE);
					c_city.setVisibility(View.VISIBLE);
					connected.setVisibility(View.VISIBLE);
					connected1.setVisibility(View.VISIBLE);
					plsconnect.setVisibility(View.GONE);
					plsconnect1.setVisibility(View.GONE);
					((View) cbut.getParent()).setVisibility(View.GONE);
					xlogin.setVisibility(View.VISIBLE);
					flag = 1;
				}
			}
		}
		else {
			// Resetting flag lets the connected views be shown again on the next logged-in update.
			flag = 0;
			dc_city.setVisibility(View.VISIBLE);
			c_city.setVisibility(View.GONE);
			xlogin.setVisibility(View.GONE);
			((View) cbut.getParent()).setVisibility(View.VISIBLE);
			connected.setVisibility(View.GONE);
			connected1.setVisibility(View.GONE);
			plsconnect.setVisibility(View.VISIBLE);
			plsconnect1.setVisibility(View.VISIBLE);
			timetv.setText("00:00:00");
			dtv.setText("0 KB");
			utv.setText("0 KB");
		}
	}

	/**
	 * Asks the server for version data, sending the stored hash and this build's version string.
	 * It returns the first line of a 200 reply only if that line parses as a JSON object. On any
	 * other status, on invalid JSON or on an exception, it returns the local version string.
	 */
	public static String getAppCurrentVersion(Context context) {
		String currentVersion;
		String hash;
		String version = context.getString(R.string.version);

		//get hash
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
		// Falls back to a fixed placeholder when no hash has been stored.
		hash = settings.getString("hash", "00000000");

		try {
			//http get
			URL url = new URL(context.getString(R.string.urlmain)+"/cgi/android/version/?hash="+hash+"&version="+version);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			// Connect and read are each limited to 10 seconds.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.connect();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				//read the result from the server
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				currentVersion = in.readLine();
				in.close();
				//check
				try {
					new JSONObject(currentVersion);
					version = currentVersion;
				} catch (JSONException e) { }
			}
			else connection.disconnect();
		} catch (Exception e) { }      
		return version;
	}
}
