/*
 * Main hosts a screen with a side drawer and swaps pages into content_frame: a login page on first
 * run, a status page afterwards, and History, AppSettings or About when picked from the drawer.
 * The static backstate records which kind of page is showing, and the back key, the menu key and
 * the lifecycle callbacks all branch on it. onResume and onPause copy this activity's foreground
 * state into the static isrunning flags of StatusPage, Message and SurveyPage, choosing which ones
 * by backstate. Drawer picks either replace the page, start MainActivity, clear stored data or
 * finish the activity.
 */
package com.zennora.nation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.widget.LikeView;

import java.util.ArrayList;

public class Main extends ActionBarActivity {
	
	/**
	 * Set to 1 in onResume and to 0 in onPause and onDestroy. Being static, it can be read without
	 * a reference to the activity.
	 */
	static int isrunning = 0;	
	/**
	 * Page state: 0 is the status page, 1 is a page opened from the drawer, 3 is the login page
	 * shown on first run, and 2 selects the Message and SurveyPage handling in the lifecycle
	 * callbacks.
	 */
	static int backstate = 0;
	
	/**
	 * Filled in onCreate from the "full name" preference, or "--" when that key is absent.
	 */
	public static TextView username;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	LinearLayout mDrawer;
	Thread thread;	
	SharedPreferences settings;
	/**
	 * The custom bar is shown on the status page and hidden on login and drawer sub-pages.
	 */
	public static LinearLayout actionbar;
	ProgressDialog pd;
	
	public void onResume(){
		super.onResume();
		isrunning = 1;
		// Only the flags of the page named by backstate are touched, so a page's flag is 1 only
		// while this activity is in the foreground with that page current.
		if(backstate==0){
			if(StatusPage.isrunning == 0)
				StatusPage.isrunning = 1;
		}
		else if(backstate==2){
			if(Message.isrunning == 0)
				Message.isrunning = 1;
			if(SurveyPage.isrunning == 0)
				SurveyPage.isrunning = 1;
		}
	}
	
	public void onPause(){
		super.onPause();
		isrunning = 0;
		if(backstate==0){
			if(StatusPage.isrunning == 1)
				StatusPage.isrunning = 0;
		}
		else if(backstate==2){
			if(Message.isrunning == 1)
				Message.isrunning = 0;
			
			if(SurveyPage.isrunning == 1)
				SurveyPage.isrunning = 0;
		}
	}
	
	public void onDestroy(){
		super.onDestroy();
		isrunning = 0;
		// In state 2, teardown calls kill on Message's receiver and wipes the "online"
		// preferences, so that data does not outlive the activity.
		if(backstate==2){
			Message.myDatagramReceiver.kill();		
			SharedPreferences settings = getSharedPreferences("online", Context.MODE_PRIVATE);
			settings.edit().clear().commit();
		}
	}
	
	@Override
	public void onBackPressed(){
		
		// From a drawer sub-page, back returns to a fresh StatusPage and restores the bar instead
		// of leaving. In any other state, an open drawer is closed first, and otherwise the
		// activity finishes, for example from the login page in state 3.
		if(backstate==1){
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content_frame, new StatusPage()).commit();
			
			actionbar.setVisibility(View.VISIBLE);
			backstate = 0;
		}
		else{
			if(mDrawerLayout.isDrawerOpen(mDrawer))
				mDrawerLayout.closeDrawer(mDrawer);
			else
				this.finish();
		}	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   
		boolean ret = false;
		
		switch (keyCode){
		   // The menu key is consumed on key down so the framework does not act on it; the drawer
		   // toggle happens on key up.
		   case KeyEvent.KEYCODE_MENU:
		     {	      
		      ret = true;
		      
		      break;
		     }
		   default: ret = super.onKeyDown(keyCode, event);
		   
	 	}
		
		return ret;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	   
		boolean ret = false;
		
		switch (keyCode){
		   case KeyEvent.KEYCODE_MENU:
		     {
		    	 // The drawer toggles only on the status page; in other states ret stays false.
		    	 if(backstate==0){
			      if(mDrawerLayout.isDrawerOpen(mDrawer)) {
			    	  mDrawerLayout.closeDrawer(mDrawer);
			      } else {
			    	  mDrawerLayout.openDrawer(mDrawer);
			      }      
			      ret = true;
		    	 }
		      break;
		     }
		   
		   default:
			   // The back key is routed to onBackPressed here as well, so it follows the same
			   // backstate rules.
			   if(keyCode == KeyEvent.KEYCODE_BACK)
				   onBackPressed();
			   ret = super.onKeyDown(keyCode, event);
		   
	 	}
		
		return ret;
	}
	
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The orientation is locked and the platform action bar is hidden, because the layout
		// carries its own bar.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		getSupportActionBar().hide();  			
		setContentView(R.layout.main_view);		
		
		thread = null;
		// backstate is static and survives across instances, so each new activity starts from the
		// status-page state.
		backstate =	0;		
		
		ImageView drawertab = (ImageView) findViewById(R.id.drawertab);
		
		drawertab.setOnClickListener(new ImageView.OnClickListener(){
			public void onClick(View vie){
				if(mDrawerLayout.isDrawerOpen(mDrawer)) {
					
					mDrawerLayout.closeDrawer(mDrawer);
				} else {					
					mDrawerLayout.openDrawer(mDrawer);
				}   
			}
		});

		actionbar = (LinearLayout) findViewById(R.id.actionbar);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		mDrawerList = (ListView) findViewById(R.id.drawerlist);
		username = (TextView) findViewById(R.id.username);
		
		mDrawer = (LinearLayout) findViewById(R.id.drawer);		
		
		ArrayList<NavMenuItem> menu = new ArrayList<NavMenuItem>();
		menu.add(NavMenuItem.create("WN Hotspot List", "maps", this));
		menu.add(NavMenuItem.create("History", "history", this));
		menu.add(NavMenuItem.create("Settings", "settings", this));
		menu.add(NavMenuItem.create("About Us", "about", this));
		menu.add(NavMenuItem.create("Clear Data", "clear", this));
		menu.add(NavMenuItem.create("Exit", "exit", this));
		
		mDrawerList.setAdapter(new NavDrawerAdapter(this, R.layout.optlist, menu));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
				
		// The file name comes from a string resource. The drawer handler reads "mapstart" from
		// this same object, and Clear Data empties it.
		settings = getApplicationContext().getSharedPreferences(
				getApplicationContext().getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
		
		// "first-run" defaults to true. With no stored value, on a fresh install or after Clear
		// Data, the login page is shown in state 3 with the bar hidden.
		if (settings.getBoolean("first-run", true)) {
			backstate = 3;			
			
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content_frame, new LoginPage()).commit();
			
			actionbar.setVisibility(View.GONE);
		}else{			
			username.setText(settings.getString("full name", "--"));
			
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content_frame, new StatusPage()).commit();
			
			actionbar.setVisibility(View.VISIBLE);
		}
		
	}
	
	
	/**
	 * Positions follow the order the items were added in onCreate: 0 hotspot list, 1 History, 2
	 * Settings, 3 About Us, 4 Clear Data, 5 Exit.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		            
      
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			
			switch(position) {
			
				case 0:
				{
					// When "mapstart" is true, MainActivity opens without a check. Otherwise some
					// active network must exist; only a non-null NetworkInfo is tested, not
					// whether it is actually connected.
					boolean skip = settings.getBoolean("mapstart", false);
					if(skip){
						
						Intent intent = new Intent(Main.this, MainActivity.class);
						// CLEAR_TOP together with finish() keeps Main from staying on the back
						// stack behind MainActivity.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						Main.this.finish();
						
					} else {
					
						ConnectivityManager cm =
				                (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
								
						NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
						boolean isConnected = activeNetwork != null;
								
						if(isConnected){
							
							Intent intent = new Intent(Main.this, MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);							
							Main.this.finish();
						}else{
							
							Toast.makeText(getApplicationContext(), "Internet Connection required on first use.",
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;				
				
				case 1:
				{	
					mDrawerLayout.closeDrawer(mDrawer);
					actionbar.setVisibility(View.GONE);
					// Setting state 1 makes back return to the status page instead of exiting.
					backstate = 1;			
					
					getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, new History()).commit();					
				}
				break;
				
				case 2:
				{
					mDrawerLayout.closeDrawer(mDrawer);
					actionbar.setVisibility(View.GONE);
					backstate =1;
					
					getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, new AppSettings()).commit();				
				}
				break;
				
				case 3:
				{
					mDrawerLayout.closeDrawer(mDrawer);
					actionbar.setVisibility(View.GONE);
					backstate =1;
					
					getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, new About()).commit();				
				}
				break;				
				
				case 4:
				{
					mDrawerLayout.closeDrawer(mDrawer);
					actionbar.setVisibility(View.VISIBLE);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
					builder.setTitle("This action will delete your cached data.");
					builder.setMessage("Are you sure?");
					builder.setPositiveButton("YES",
		                      new DialogInterface.OnClickListener() {
		                          public void onClick(DialogInterface dialog, int which) {
		                        	 
		                        	  // When no Facebook session is active, one is created and
		                        	  // made active, so closeAndClearTokenInformation can still
		                        	  // clear any cached token.
		                        	  if (Session.getActiveSession() != null) {           
		                        		  Session.getActiveSession().closeAndClearTokenInformation();          	            
		                        	  } else{            	
		                        		  Session ses = new Session(getApplicationContext());
		                        		  Session.setActiveSession(ses);
		                        		  ses.closeAndClearTokenInformation();
		                        	  }

		                        	  SharedPreferences.Editor editor = settings.edit();
		                        	  // Every key is removed, including "first-run", so the next
		                        	  // launch shows the login page again.
		                        	  editor.clear().commit();
		                        	  
		                        	  Main.this.finish();
		                        	  dialog.dismiss();
		                          }
		                      });    
					
					builder.setNegativeButton("NO", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
                      }	
					});		
					
					AlertDialog alert = builder.create();
					alert.show();					
				}
				break;
				
				case 5:
				{
					Main.this.finish();
				}
				break;
				
				default:
					break;
			}
			
		}
	}
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Results are passed to LikeView only while the survey page is in the foreground, after
        // which its box is swapped for the submit button.
        if(SurveyPage.isrunning == 1){
	        LikeView.handleOnActivityResult(this, requestCode, resultCode, data);
	        
	        // After the result is handled, the Like box is hidden and the submit button is shown
	        // in its place.
	        SurveyPage.fbbox.setVisibility(View.GONE);
	    	SurveyPage.submit.setVisibility(View.VISIBLE);
        }
    }
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is ever shown; the menu key is handled by the
		// drawer toggle in onKeyUp.
		return false;
	}
	
	

}
