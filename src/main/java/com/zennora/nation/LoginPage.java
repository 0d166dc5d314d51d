/*
 * Runs the login screen: a Facebook sign-in button, a first-use hint and a pop-up with the terms
 * text. Tapping the button checks for a network and then opens a Facebook session with read
 * permissions, and every session state change ends up in updateView. Once the session is open, the
 * user's profile is fetched, key fields are saved to shared preferences, and the profile, with
 * device, MAC address and access token added, is posted as JSON to the server's verify path on a
 * background thread. The reply is passed back through myHandler to startsend, which moves to
 * StatusPage, or to failsend, which only closes the progress dialog. pd and poststring are shared
 * between the UI thread and that worker.
 */
package com.zennora.nation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginPage extends Fragment {
	// Variable declarations
	Session session;
	/**
	 * Passed to every openForRead call. Its call method ignores its arguments and simply runs
	 * updateView.
	 */
	Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	View view;
	String terms_content;
		
	ProgressDialog pd;
	Thread thread;
	int pressflag;
	int start;
	/**
	 * Set on the UI thread before the worker thread starts, and read by that worker as the request
	 * body.
	 */
	String poststring;
	String res;
		
	/**
	 * The Handler binds to the looper of the thread that builds the fragment, so the runnables
	 * posted from the worker run there.
	 */
	private final Handler myHandler = new Handler();
    /**
     * Runs on the UI thread after a successful post, unless the page has gone. It resets
     * Main.backstate to 0, shows the action bar again and swaps in StatusPage.
     */
    final Runnable startsend = new Runnable() {
        public void run() {
        	if (!isAdded()) return;
        	pd.dismiss();
        	
        	// Set back gate for status fragment
        	Main.backstate = 0;
        	
        	// Set action bar back to visible state
        	Main.actionbar.setVisibility(View.VISIBLE);
        	getActivity().getSupportFragmentManager().beginTransaction()
        	.replace(R.id.content_frame, new StatusPage()).commit();     
        }
    };

	/**
	 * Leaves the user on the login page with the button still active, so they can simply tap
	 * again.
	 */
	final Runnable failsend = new Runnable() {
        public void run() {
        	pd.dismiss();
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	  Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Disable drawer swiping
		DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		// A new dialog is made for each view creation. updateView shows it, and startsend or
		// failsend dismisses it.
		pd = new ProgressDialog(getActivity());
		// Back can cancel the dialog, but the worker keeps running and may still post startsend.
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("Processing Request...");
		pd.setIndeterminate(true);
		pressflag = 0;
		thread = null;
		start = 0;
		// View is accessed globally throughout the class
		view = inflater.inflate(R.layout.login_view, container, false);
		
		// Retrieve shared preferences to check if it's first run
		SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
		
		// On first run, show the hint until it is tapped; otherwise hide it
		LinearLayout f1 = (LinearLayout) view.findViewById(R.id.firstuse1);
		// The hint shows while "firstrun1" is unset or true. Tapping it hides it and stores false,
		// so later visits take the else branch.
		if (settings.getBoolean("firstrun1", true) == true){
			f1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getString(R.string.PREFS_NAME), Context.MODE_MULTI_PROCESS);
					LinearLayout f1 = (LinearLayout) view.findViewById(R.id.firstuse1);
					f1.setVisibility(View.GONE);
					//save pref as false
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("firstrun1", false);
					editor.commit();
				}
			});
		} else {
			f1.setVisibility(View.GONE);
			}
		
		ImageView fb = (ImageView) view.findViewById(R.id.FB_button);
		fb.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClickLogin();
			}
		});
		
		// Retrieve the terms string object from the assets folder
		InputStream terms = null;
		try{
			terms = getActivity().getAssets().open("terms.txt");
			BufferedReader r = new BufferedReader(new InputStreamReader(terms));
			StringBuilder total = new StringBuilder();
			String line;
			// readLine drops line terminators, so lines are joined with nothing between them: "a"
			// and "b" on two lines become "ab".
			while ((line = r.readLine()) != null) { total.append(line); }
			r.close();
			terms_content = total.toString();
			} catch (IOException e) {
				// On a read failure the terms WebView receives no text, and the rest of the page
				// still works.
				terms_content = "";
			}
		
		// Events for terms pop up
		TextView tt = (TextView) view.findViewById(R.id.termstext);
		tt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LinearLayout termsBox = (LinearLayout) view.findViewById(R.id.termsbox);
				// The terms WebView is loaded once at creation, so opening and closing the box
				// only toggles visibility.
				termsBox.setVisibility(View.VISIBLE);
				}
			});
		
		// Retrieve the WebView and load it with the Terms string
		WebView tw = (WebView) view.findViewById(R.id.termsweb);
		// The text is loaded as HTML, so the asset's markup is rendered.
		tw.loadDataWithBaseURL("", terms_content, "text/html", "UTF-8", "");
		
		ImageView tc = (ImageView) view.findViewById(R.id.closeterms);
		tc.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LinearLayout termsBox = (LinearLayout) view.findViewById(R.id.termsbox);
				termsBox.setVisibility(View.GONE);
				}
			});
		
		return view;
	}

	// Code to manage sessions:
	@Override
	public void onStart() {
		super.onStart();
    }

    private void updateView() {
    	// call fires for every session state, but only an opened session goes on. Other states,
    	// such as opening or a failed login, change nothing on screen.
    	if (session.isOpened()) {
    		// Session object is opened, therefore fetching and sending data to server
    		// Build and make request, fetch user information   
    		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
    			@Override
    			public void onCompleted(GraphUser user, Response response) {
    				if (user != null) {
    					// Retrieve shared preferences where login info is stored
    					SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getApplicationContext().getString(R.string.PREFS_NAME), Context.MODE_PRIVATE); 
						SharedPreferences.Editor editor = settings.edit();
	    				//write preferences
						editor.putString("fbaccesstoken", session.getAccessToken());
						editor.putString("userid", user.getId());
						// Without a username the stored "user" becomes "fbuser" plus the id. For
						// example, id "123" gives "fbuser123".
						if (user.getUsername() == null) {
							editor.putString("user", "fbuser" + user.getId());
						} else {
							editor.putString("user", user.getUsername());
						}
						// The key contains a space, and the value is the first and last names
						// joined with one space.
						editor.putString("full name", user.getFirstName() + " " + user.getLastName());
						editor.commit();
	    				
	    				//posting to server
	    				JSONObject profile = user.getInnerJSONObject();
		    			String accesstoken = session.getAccessToken();
		    	        String myDevice;
		    	        String manufacturer = Build.MANUFACTURER;
		    	        String model = Build.MODEL;
		    	        String version = "Android " + Build.VERSION.RELEASE + ";";
		    	        // For example, manufacturer "M", model "M 5" and release "5.0" give
		    	        // "Android 5.0;M 5", while model "Z1" gives "Android 5.0;M Z1".
		    	        if (model.startsWith(manufacturer)) {
		    	            myDevice = version + model;
		    	        } else {
		    	            myDevice = version + manufacturer + " " + model;
		    	        }
		    	        WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		    	        WifiInfo info = manager.getConnectionInfo();
		    	        // This is the MAC address of this device's own WiFi interface, sent as
		    	        // "mac" in the profile.
		    	        String address = info.getMacAddress();
		    	        
			        	// Any put that throws is ignored, and the profile is still posted with
			        	// whatever fields were added.
			        	try {
			        		profile.put("device", myDevice);
			        		profile.put("mac", address);
			        		profile.put("accesstoken", accesstoken);
			        		profile.put("ap", "");
			        		profile.put("is_mobile", "true");
			        	} catch (JSONException e) {
			        		}
			        	poststring = profile.toString();
			        	// The dialog is shown before the worker starts, so it covers the whole
			        	// round trip.
			        	pd.show();
			        	
						// The network call runs off the UI thread. It only reports back through
						// myHandler and never touches views directly.
						new Thread(new Runnable() {
				        	@Override
				        	public void run() {  		
								try {
									//...Timeout setting...
					            	HttpParams httpParameters = new BasicHttpParams();
					            	// Connecting may take up to 10000 ms, and each wait for data
					            	// from the socket up to 5000 ms. Going over either limit
					            	// throws and leads to failsend.
					            	HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
					            	HttpConnectionParams.setSoTimeout(httpParameters, 5000);
					
					            	HttpClient client = new DefaultHttpClient(httpParameters);
									// getActivity() is called on the worker thread. If the
									// fragment has been detached it returns null, and the
									// resulting exception is caught and reported as failsend.
									HttpPost httpPost = new HttpPost(getActivity().getString(R.string.urlmain) + "/cgi/verify/");
									httpPost.setEntity(new StringEntity(poststring,"UTF8"));
									httpPost.setHeader("Content-type", "application/json");
									HttpResponse response = client.execute(httpPost);
									
									String res = EntityUtils.toString(response.getEntity(), "UTF-8");
									JSONObject jres = new JSONObject(res);
									
									// matches() needs the whole string to fit the pattern, so only
									// a response of exactly "error" fails. "ok" or "Error" both
									// count as success, and a missing "response" key throws, which
									// leads to failsend.
									if (!(jres.getString("response").matches("error"))) {
										// Post was successful, show the status page
										myHandler.post(startsend);
									}
									else {
										// Post failed, dismiss the progress dialog
										myHandler.post(failsend);	
									}
				            	} catch (Exception e) {
				            		// Covers timeouts, I/O errors and bodies that are not valid
				            		// JSON, and all of them end the same way as a server error.
				            		myHandler.post(failsend);    	
				            	}
				        	}
			        }).start();
						
    				} else {
    					// State: Session successfully authorized but failed to retrieve information, redirect to beginning state
    					Toast.makeText(getActivity().getApplicationContext(), "Error encountered. Please try again" ,Toast.LENGTH_LONG).show();
    					// A fresh LoginPage replaces this one, so the user starts over with a new
    					// session.
    					getActivity().getSupportFragmentManager().beginTransaction()
    					.replace(R.id.content_frame, new LoginPage()).commit(); 
    					}
        		}
    		});
        }
    }
	
	private void onClickLogin() {
		
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means there is no connection at all, so the session is not
		// created.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		// First, check for Internet connection
		if (activeNetwork != null) {
			// Internet access detected, run the login procedure
			session = new Session(getActivity());
	        
	        // A new session is created on each tap and made the SDK's active session.
	        Session.setActiveSession(session);
	
	        // The OpenRequest is built from this fragment, so the login result is delivered to
	        // this fragment's onActivityResult.
	        session.openForRead(new Session.OpenRequest(this)
	            .setCallback(statusCallback)
	            .setPermissions(Arrays.asList("public_profile", "user_friends", "email", "user_location", "user_hometown", "user_birthday", "user_likes")));  
			} else {
				// No Internet connection, display toast and do nothing
				Toast.makeText(getActivity().getApplicationContext(), "No Internet Connection detected.", Toast.LENGTH_LONG).show();
				}
		}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passing the result on lets the session leave its opening state and fire statusCallback.
		// session is only assigned in onClickLogin.
		session.onActivityResult(getActivity(), requestCode, resultCode, data);
		}

	/**
	 * The session argument to call is not used, because updateView reads the session field set in
	 * onClickLogin.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			updateView();
			}
		}
}
