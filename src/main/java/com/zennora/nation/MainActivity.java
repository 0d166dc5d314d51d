/*
 * Shows a map of hotspots with a searchable side drawer that lists them. At startup the activity
 * reads a cached JSON array of access points from shared preferences and draws it at once through
 * the Mapupdater runnable on the main-thread handler. A background thread then fetches a fresh
 * list through StatusPage.getAppCurrentVersion, caches it and posts Mapupdater again. Mapupdater
 * rebuilds the markers and three parallel lists of names, latitudes and longitudes. The drawer
 * adapter, the search filter and the drawer click handler all index these lists by the same
 * position. Mapupdater also registers a location listener that keeps a single "You" marker at the
 * device's latest position.
 */
package com.zennora.nation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
	private DrawerLayout mDrawerLayout;
	private ArrayAdapter<String> nav;
	/**
	 * mLat, mLong and mHotspotNames are parallel: index i in each describes the same hotspot, so
	 * they must always be added to and cleared together.
	 */
	private ArrayList<String> mLat;
	private ArrayList<String> mLong;
	private ArrayList<String> mHotspotNames;
	private LinearLayout mDrawer;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Holds one marker per hotspot that has coordinates, in json order. The drawer click handler
	 * finds markers by title, not by index.
	 */
	ArrayList<Marker> markers;
	/**
	 * The device's last known position. It stays null until a last-known fix or a listener update
	 * sets it.
	 */
	LatLng currloc;
	LatLng destloc;
	Marker you;
	MarkerOptions yourposition;
	int travelcounter;
	int locationlisten;
	LocationListener locationListener;
	
	/**
	 * Holds the current access-point array. The background fetch replaces it, and Mapupdater and
	 * the search filter read it.
	 */
	JSONArray json;
	JSONArray mapjson;
	private GoogleMap mMap;
	/**
	 * The handler is created during construction on the main thread, so every runnable posted to
	 * it, including those from the fetch thread, runs on the UI thread.
	 */
	private final Handler myHandler = new Handler();
	/**
	 * Rebuilds the map, the drawer lists and the location listener from json. It must run on the
	 * main thread because it touches the map and views, and it can safely be posted repeatedly.
	 */
	final Runnable Mapupdater= new Runnable() {
		public void run(){
			try{
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				// clear() also removes the "You" marker, which is why you is reset to null further
				// down.
				mMap.clear();
				mHotspotNames = new ArrayList<String>();
				markers = new ArrayList <Marker> ();
				mLong = new ArrayList<String>();
				mLat = new ArrayList<String>();
				// Only entries whose has_coord is true get a marker and a drawer row. An entry
				// without has_coord throws a JSONException and aborts the rest of the rebuild.
				for(int j=0; j<json.length(); j++){
					if(json.getJSONObject(j).getBoolean("has_coord")){
						MarkerOptions add_ap = new MarkerOptions()
			            .icon(BitmapDescriptorFactory.defaultMarker(30))
			            .position(new LatLng(Double.valueOf(json.getJSONObject(j).getString("lat")),
			            		Double.valueOf(json.getJSONObject(j).getString("long"))))
			            		.title(json.getJSONObject(j).getString("name"));
	            		markers.add(mMap.addMarker(add_ap));
	            		mHotspotNames.add(json.getJSONObject(j).getString("name"));
	            		mLong.add(json.getJSONObject(j).getString("long"));
	            		mLat.add(json.getJSONObject(j).getString("lat"));
					}
				}
				// A new adapter is bound to the freshly built name list on each rebuild. The
				// search filter later edits that same list in place.
				nav = new ArrayAdapter<String>(getApplicationContext(),
							R.layout.list, mHotspotNames);
				mDrawerList.setAdapter(nav);
				mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
				mMap.setMyLocationEnabled(false);
				LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				// With enabledOnly set to true, getBestProvider returns null when no provider is
				// enabled. The else branch then only positions the camera and registers no
				// listener.
				String provider = locationManager.getBestProvider(criteria, true);
				you = null;
				if (provider != null) {
					Location location = locationManager.getLastKnownLocation(provider);
					// The previous listener is removed before it is replaced, so repeated rebuilds
					// do not stack registrations.
					if (locationListener != null) locationManager.removeUpdates(locationListener);
					locationListener = new LocationListener() {
						public void onLocationChanged(Location location) {
							DecimalFormat df = new DecimalFormat("#.######");
							currloc = new LatLng(location.getLatitude(), location.getLongitude());
							// The old "You" marker is removed before the new one is added, so at
							// most one is on the map.
							if(you != null){
								you.remove();
							}
							
				            you = null;
				            yourposition = new MarkerOptions()
							        .icon(BitmapDescriptorFactory.defaultMarker(240))
							        .position(currloc)
							        .title("You");
				            you = mMap.addMarker(yourposition);
							}
						public void onProviderDisabled(String arg0) {
						}
						public void onProviderEnabled(String arg0) {
						}
						public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
						}
					};
					// Centres the camera at zoom 15 on the last known fix, or on fixed fallback
					// coordinates when no fix exists.
					if(location!=null){
						currloc = new LatLng(location.getLatitude(),location.getLongitude());
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currloc, 15));
					}else{
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(14.656552,121.071138), 15));
					}
					// Asks for updates no more often than every 60000 ms and only after the device
					// has moved at least 2 metres.
					locationManager.requestLocationUpdates(provider, 60000, 2,locationListener);
				}
				else{
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(14.656552,121.071138), 15));
				}
			}catch(JSONException e){
				Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	};
	public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
        // Stops location updates so the listener does not outlive the activity.
        if (locationListener != null) ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
    }
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        boolean didConsume = false;
       
        // The hardware menu key toggles the drawer and is consumed. All other keys fall through to
        // the default handling.
        if ( keyCode == KeyEvent.KEYCODE_MENU ) {
                //  event consumed
                didConsume = true;
                if(mDrawerLayout.isDrawerOpen(mDrawer)){
    				mDrawerLayout.closeDrawer(mDrawer);
    			}else{
    				mDrawerLayout.openDrawer(mDrawer);
    			}
               
                
        }
        else {
                didConsume = super.onKeyUp( keyCode, event );
        }
       
        return didConsume;       
    }
    @Override
    public void onBackPressed() {
    	// Back closes an open drawer first. Otherwise it starts Main and finishes this activity.
    	if(mDrawerLayout.isDrawerOpen(mDrawer)){
    		mDrawerLayout.closeDrawer(mDrawer);
    	}else{
    		Intent myIntent = new Intent(MainActivity.this, Main.class);
        	MainActivity.this.startActivity(myIntent);
        	finish();
    	}
    }
	 @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // Keeps the screen in its current orientation.
	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

	  getSupportActionBar().setTitle("Hotspots");
	  getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	  getSupportActionBar().setDisplayShowTitleEnabled(true);
	  
	  setContentView(R.layout.activity_main);
	  currloc = null;
	  destloc = null;
	  you = null;
	  travelcounter = 0;
	  locationlisten = 0;
	  ImageView youbutton = (ImageView) findViewById(R.id.you);
	  youbutton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// A non-null you means the listener has already set currloc, so the camera never
				// centres on null.
				if(you != null)
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currloc, 15));
			}
		});
	  
	          mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	          mDrawerToggle = new ActionBarDrawerToggle(
	               this,                  /* Host activity */
	               mDrawerLayout,         /* DrawerLayout object */
	               R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
	               R.string.drawer_open,  /* "open drawer" description for accessibility */
	               R.string.drawer_close  /* "close drawer" description for accessibility */
	             ) {
	              public void onDrawerClosed(View view) {
	            	  // Hides the soft keyboard that the search bar may have opened when the
	            	  // drawer closes.
	            	  EditText sb = (EditText) findViewById(R.id.searchBar);
	            	  InputMethodManager imm = (InputMethodManager)getSystemService(
	            		      Context.INPUT_METHOD_SERVICE);
	            		imm.hideSoftInputFromWindow(sb.getWindowToken(), 0);
	              }
	              @Override
	              public void onDrawerOpened(View drawerView) {
	            	// Moves the drawer to the top of the layout's child order and relays out so it
	            	// is drawn above the map.
	            	mDrawerLayout.bringChildToFront(drawerView);
	            	mDrawerLayout.requestLayout();
	              }
	              @Override
	              public void onDrawerSlide(View drawerView, float slideOffset) {
	            	  supportInvalidateOptionsMenu();
	            	  mDrawerLayout.bringChildToFront(drawerView);
	            	  mDrawerLayout.requestLayout();
	              }
	            };
		  mDrawerLayout.setDrawerListener(mDrawerToggle);
		  mDrawer = (LinearLayout) findViewById(R.id.left_drawer);
		  mDrawerList = (ListView) findViewById(R.id.left_drawerlist);
		  mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
			        .getMap();
	        // getMap can return null, and all the loading, fetching and search setup below depends
	        // on it.
	        if (mMap!=null){
	        	mMap.getUiSettings().setMapToolbarEnabled(true);
	        	SharedPreferences settings = getSharedPreferences(getApplicationContext().getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
	    		SharedPreferences.Editor editor = settings.edit();
	    		editor.putBoolean("mapstart", true);
	    		editor.commit();
    			try {
					// The "--" default is not valid JSON. On a first run the constructor therefore
					// throws, and only the fetch branch below runs.
					json = new JSONArray(settings.getString("aps_list","--"));
					myHandler.post(Mapupdater);
					Toast.makeText(getApplicationContext(), "Downloading Map Data. Please Wait", Toast.LENGTH_LONG).show();
					// Network access runs off the main thread. After parsing, the thread assigns
					// json, caches it and posts Mapupdater so the redraw happens on the UI thread.
					// A parse failure is ignored and the cached data stays shown.
					Thread appcon = new Thread(new Runnable() {
					    public void run(){
					    	try {
					    		SharedPreferences settings = getSharedPreferences(getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
								String reply = StatusPage.getAppCurrentVersion(getApplicationContext());
								SharedPreferences.Editor editor = settings.edit();
								JSONObject json1 = new JSONObject(reply);
		    					// Expects a reply shaped as an object whose "access_points" object
		    					// holds an "aps" array.
		    					json = json1.getJSONObject("access_points").getJSONArray("aps");
		    					editor.putString("aps_list", json.toString());
		    					editor.commit();
		    					myHandler.post(Mapupdater);
							} catch (JSONException e) {
								
							}
					    }
					  });
					  appcon.start();
				} catch (JSONException e1) {
					//first time running program
					Toast.makeText(getApplicationContext(), "Downloading Map Data. Please Wait", Toast.LENGTH_LONG).show();
					Thread appcon = new Thread(new Runnable() {
					    public void run(){
					    	try {
					    		SharedPreferences settings = getSharedPreferences(getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
								String reply = StatusPage.getAppCurrentVersion(getApplicationContext());
								SharedPreferences.Editor editor = settings.edit();
								JSONObject json1 = new JSONObject(reply);
		    					json = json1.getJSONObject("access_points").getJSONArray("aps");
		    					editor.putString("aps_list", json.toString());
		    					editor.commit();
		    					myHandler.post(Mapupdater);
							} catch (JSONException e) {
								
							}
					    }
					  });
					  appcon.start();
				}
    			EditText sb = (EditText) findViewById(R.id.searchBar);
    		      sb.addTextChangedListener(new TextWatcher()
    		      {   
    		         public void afterTextChanged(Editable s) {}
    		         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    		         public void onTextChanged(CharSequence s, int start, int before, int count)
    		         {
    		             // nav stays null until Mapupdater has run once, so typing before that
    		             // does nothing.
    		             if (nav == null) return;
    		             // The adapter is backed by mHotspotNames, so clearing and refilling the
    		             // three lists in place rebuilds the drawer rows in matching order.
    		             nav.clear();
    		             mLat.clear();
    		             mHotspotNames.clear();
    		             mLong.clear();
    		          try {
    		        	  for(int j=0; j<json.length(); j++){
    		        		  boolean has_coord = json.getJSONObject(j).getBoolean("has_coord");
    		        		  
    		        			  try {
    		        				  if(has_coord){
    		        					  // Matches the query case-insensitively and trimmed
    		        					  // against the name first, then the description. For
    		        					  // example, " lib " matches "Main Library". An empty
    		        					  // query matches every entry, because contains("") is
    		        					  // true.
    		        					  if(json.getJSONObject(j).getString("name").toLowerCase().trim().contains(s.toString().trim().toLowerCase())){
		    		            			mHotspotNames.add(json.getJSONObject(j).getString("name"));
		    		            			mLong.add(json.getJSONObject(j).getString("long"));
		    		                		mLat.add(json.getJSONObject(j).getString("lat"));
		    		            		   }else if(json.getJSONObject(j).getString("description").toLowerCase().trim().contains(s.toString().trim().toLowerCase())){
		    		            			mHotspotNames.add(json.getJSONObject(j).getString("name"));
		    		            			mLong.add(json.getJSONObject(j).getString("long"));
			    		                	mLat.add(json.getJSONObject(j).getString("lat"));
		    		            		   }
    		        				  }
    		            		} catch (Exception e) {
    		            		}
    		             }
    		        	  // The adapter is notified once, after all matches have been added.
    		        	  nav.notifyDataSetChanged();
    		            } catch (JSONException e) {
    		            	
    		            }
    		         }             
    		      });
    			
	        }else{
	        	Toast.makeText(this, "Google Maps not available", Toast.LENGTH_SHORT).show();
	        }
	 }
	 
	 /**
	  * position indexes the filtered parallel lists. Every marker whose title equals the chosen
	  * name shows its info window, and then the camera animates to that hotspot. Any failure, such
	  * as malformed coordinates, is swallowed, and the drawer still closes.
	  */
	 private class DrawerItemClickListener implements ListView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
			 	try{
			 		for(Marker marker : markers)
			 			if(marker.getTitle().equals(mHotspotNames.get(position))) marker.showInfoWindow();
			 		LatLng destloc = new LatLng(Double.valueOf(mLat.get(position)),Double.valueOf(mLong.get(position)));
			 		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(destloc, 15));
			 	}catch(Exception e){
			 	}
			 	 mDrawerLayout.closeDrawer(mDrawer);
			
			}
			}
		@Override
		 public boolean onCreateOptionsMenu(Menu menu) {
		 // Returning false means no options menu is shown.
		 return false;
		 }
		 @Override
		 protected void onPostCreate(Bundle savedInstanceState) {
		    super.onPostCreate(savedInstanceState);
		    // Sync the toggle state after onRestoreInstanceState has occurred.
		    mDrawerToggle.syncState();
		 }
		 @Override
		 public void onConfigurationChanged(Configuration newConfig) {
		   super.onConfigurationChanged(newConfig);
		   // Keeps the drawer toggle's state in step with configuration changes.
		   mDrawerToggle.onConfigurationChanged(newConfig); 
		 }
		 @Override
		 public boolean onOptionsItemSelected(MenuItem item) {
		 // The toggle consumes taps on the home icon to open or close the drawer.
		 if (mDrawerToggle.onOptionsItemSelected(item)) {
		   return true;
		 }
		 return super.onOptionsItemSelected(item);
		 }
		
}
