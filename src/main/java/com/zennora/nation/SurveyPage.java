/*
 * Drives a captive-portal landing screen. It reads the access point's session from a redirect,
 * fetches an optional one-question survey with landing images and text, then submits the answer
 * and an optional passkey to authenticate the user. onCreateView wires the views and starts
 * HeavyWorker. HeavyWorker's background step fills shared fields (sessionid, nasid, mac,
 * challenge, survey_id, passkey, question, choices), and its onPostExecute turns them into
 * buttons, images and a WebView article. The submit listener validates the input, then a plain
 * Thread calls postData, which posts those same fields and on an OK status follows with a logon
 * request. Results come back to the UI thread through myHandler as one of three Runnables, so
 * submitting only makes sense once HeavyWorker has stored its values.
 */
package com.zennora.nation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LikeView;
import com.facebook.widget.ProfilePictureView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class SurveyPage extends Fragment
{
	/**
	 * Session values come from the probe redirect (mac, sessionid, nasid) and survey values from
	 * the get_survey reply (survey_id, challenge, like_page, page_name). The chosen choice name
	 * goes into answer and the typed passkey into submitpasskey; postData sends them as form
	 * fields.
	 */
	String mac,uname,sessionid,challenge,nasid,survey_id,answer,like_page,page_name,csrftoken,submitpasskey;
	/**
	 * Flags used as 0 or 1. question is 1 when the reply carried a survey question, and selected
	 * becomes 1 after any choice button is tapped. loaded stays 1 only when the survey reply
	 * parsed, and is_open tracks whether the sliding survey panel is shown.
	 */
	int question,selected,loaded,is_open;
	ScrollWebView article;
	LinearLayout cont;
	/**
	 * Static, so it refers to the button of the most recently created SurveyPage and is shared
	 * across instances.
	 */
	static Button submit;
	/**
	 * Four fixed choice slots; onPostExecute fills at most this many from the survey's choices.
	 */
	Button[] buttons = new Button[4];
	View[] views = new View[4];
	LinearLayout[] lls = new LinearLayout[4];
	/**
	 * Choice names indexed like buttons; a tapped button's id, set to its index, selects the entry
	 * copied into answer.
	 */
	String[] choice_names;
	JSONArray choices;
	/**
	 * pd covers the submit request; progressDialog, created in HeavyWorker's constructor, covers
	 * the survey load.
	 */
	ProgressDialog pd,progressDialog;
	HeavyWorker worker;
	Thread thread;
	/**
	 * Holds the latest status. It starts as x, then postData stores the raw reply or timeout, then
	 * the submit thread stores the parsed status value.
	 */
	String status="x";
	/**
	 * Set to 1 when the view is created and to 0 on successful logon; static, so it reflects the
	 * latest instance.
	 */
	static int isrunning;
	/**
	 * True when the survey reply requires a passkey; it decides whether the passkey field shows
	 * and which form postData sends.
	 */
	Boolean passkey;
	/**
	 * Collects choice names in the order the buttons were filled, then becomes choice_names.
	 */
	List<String> strlist = new ArrayList<String>();
	/**
	 * Runnables posted here run on the looper of the thread that built the fragment, which lets
	 * the submit thread hand UI work back.
	 */
	private final Handler myHandler = new Handler();  
	TextView questionView;
	/**
	 * True on large or larger screens; picks the tablet layout and bigger font sizes in the
	 * article HTML.
	 */
	boolean tabletSize;
	RelativeLayout surveycont,surveycont1;
	UiLifecycleHelper uiHelper;
	String likebox;
	/**
	 * The like box stays hidden until a like page is known; both it and likeView are static and
	 * shared across instances.
	 */
	static LinearLayout fbbox;
	static LikeView likeView;
	View view;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Masks out the screen-size bits of the configuration. SIZE_LARGE and SIZE_XLARGE both
		// compare as at least large, so both get the tablet layout.
		if ((getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
			            >= Configuration.SCREENLAYOUT_SIZE_LARGE)
			tabletSize=true;
		else
			tabletSize=false;
		
		if(tabletSize == true)
			view = inflater.inflate(R.layout.surveypage_tablet, container, false);
		else
			view = inflater.inflate(R.layout.surveypage, container, false);
		
		// The panel starts closed, matching the GONE visibility of surveycont set below.
		is_open=0;
		isrunning=1;
		fbbox = (LinearLayout) view.findViewById(R.id.fblikecont);
		// Dialog for the submit request; it is shown only once validation passes and a request
		// thread starts.
		pd = new ProgressDialog(getActivity());
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Processing Request...");   
        pd.setIndeterminate(true);
        
	 	// Hides the activity's shared action bar while the survey is up. The success and
	 	// already-connected paths show it again before moving to StatusPage.
	 	Main.backstate=3;
	 	Main.actionbar.setVisibility(View.GONE);
		
	 	thread= null;
		// Defaults until HeavyWorker's reply says otherwise: no passkey, no choice made, and four
		// empty name slots.
		passkey=false;
		selected=0;
		choice_names = new String[4];
		submit = (Button)view.findViewById(R.id.submit);
		EditText et = (EditText)view.findViewById(R.id.passkey);
		TextView etv = (TextView)view.findViewById(R.id.passkeytext);
		surveycont=(RelativeLayout)view.findViewById(R.id.surveycont);
		surveycont1=(RelativeLayout)view.findViewById(R.id.surveycont1);
		article = (ScrollWebView) view.findViewById(R.id.art1);
		cont = (LinearLayout) view.findViewById(R.id.lcont);
		// The passkey input stays hidden unless the survey reply requires one.
		et.setVisibility(View.GONE);
		etv.setVisibility(View.GONE);
		DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		// Locks the navigation drawer closed so it cannot be opened over this page.
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		surveycont.setVisibility(View.GONE);
		LinearLayout surveytab = (LinearLayout) view.findViewById(R.id.surveytab);
			// Tapping the tab closes the panel with a slide-down animation. It does nothing while
			// the panel is already closed, so repeated taps don't replay it.
			surveytab.setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					if(is_open==1){
					Animation slide = AnimationUtils.loadAnimation(getActivity(), R.drawable.animatedown);
					surveycont.setAnimation(slide);
					surveycont.setVisibility(View.GONE);
					surveycont1.setVisibility(View.GONE);
					is_open=0;
					} 
				}
			});
			
		ImageView survbutton = (ImageView) view.findViewById(R.id.surveybutton);
		// Opens the panel with a slide-up animation, only when it is closed; is_open keeps the
		// open and close listeners in step.
		survbutton.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				if(is_open==0){
				Animation slide = AnimationUtils.loadAnimation(getActivity(), R.drawable.animateup);
				surveycont.setVisibility(View.VISIBLE);
				surveycont1.setVisibility(View.VISIBLE);
				surveycont.startAnimation(slide);
				is_open=1;
				}
			}
		});
		
		submit.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				
				EditText et = (EditText)view.findViewById(R.id.passkey);
				// Lowercased before sending, so any mix of cases reaches postData as the same
				// value. The matches("") check below is true only for an empty string.
				submitpasskey = et.getText().toString().toLowerCase();
				int connectivity = NetworkUtil.getConnectivityStatus(getActivity());  //CHECKS CONNECTIVITY
				
				// A selection is required only when a question was shown. With question 0 the
				// check passes and postData sends survey -1.
				if(selected==0 && question!=0)  // NO OPTION SELECTED
				{
					pd.dismiss();
					Toast.makeText(getActivity(), "Please select an answer.", Toast.LENGTH_SHORT).show();
				}
				
				else if(passkey==true && submitpasskey.matches(""))   //PASSKEY PROTECTED BUT NO PASSKEY ENTERED
				{
					pd.dismiss();
					Toast.makeText(getActivity(), "Passkey required for this establishment.", Toast.LENGTH_SHORT).show();
				}
				
				else if(connectivity == 1)   //READY TO AUTHENTICATE
				{
					 pd.show();
					 // Captured on the UI thread so the background code reads resources and
					 // preferences through a fixed reference.
					 final FragmentActivity activity = getActivity();
			    	 thread=new Thread(new Runnable() {
					      @Override
					      public void run() 
					      {
					    	  // Blocks this worker thread on the auth POST. On a network failure
					    	  // the reply is timeout, which is not JSON, so the catch below posts
					    	  // the failure updater.
					    	  String reply=postData();
					    	  try 
					    	  {
								JSONObject rescode = new JSONObject(reply);
								status = rescode.getString("status");
	
								// matches requires the whole string to equal OK, so a status such
								// as OK_PENDING falls to the other-error branch.
								if(status.matches("OK"))  //IF RESPONSE OK , THEN LOGON USING UNAME AND DEFAULT PASSWORD
								{		
									SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
									String uname = settings.getString("user", null);
									// The logon request uses the username saved in preferences,
									// read again here rather than taken from the uname field.
									String urlstring = activity.getString(R.string.urlstring2)+"logon?username="+uname+"&password=PLACEHOLDER_PASSWORD";
									try 
									{
										URL url = new URL (urlstring);
										HttpURLConnection con = (HttpURLConnection) url.openConnection();
										con.setRequestMethod("GET");
										con.setRequestProperty("User-Agent", activity.getString(R.string.agent));
										con.setConnectTimeout(12000);
										// Reading a header sends the request. The outcome depends
										// on whether the Location header equals the URL that was
										// requested.
										String location = con.getHeaderField("Location");
										con.disconnect();
										// A Location equal to urlstring counts as failure; any
										// other value leads to StatusPage.
										if(!urlstring.equals(location))
											myHandler.post(successcallUIupdater);
										else
											myHandler.post(failcallUIupdater);
									}
									catch (Exception e) 
									{
										// Any error opening or reading the logon request is
										// reported the same way as a bad status.
										myHandler.post(failcallUIupdater);
									}
								}
								else if(status.matches("WRONG_PASSKEY"))  //WRONG PASSKEY
								{
									// Only this outcome keeps the current page, so the user can
									// retype the passkey without reloading the survey.
									myHandler.post(wrongPasskeyUIupdater);
								}
								else   //OTHER ERROR
								{
									myHandler.post(failcallUIupdater);
								}
							} 
					    	  catch (JSONException e) 
					    	  {
					    		  myHandler.post(failcallUIupdater);
							  }
					      }
					});
			    	thread.start();  
				}
				else if(connectivity == 2)  //ALREADY CONNECTED
				{
					pd.dismiss();
					Toast.makeText(getActivity(), "Already connected to Netspot.", Toast.LENGTH_SHORT).show();
					Main.actionbar.setVisibility(View.VISIBLE);
					// Leaves the survey for StatusPage once connectivity reports an existing
					// connection, restoring the action bar first.
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new StatusPage()).commit();
				}
				else if(connectivity == 0 || connectivity == 3)  //NOT CONNECTED
				{
					pd.dismiss();
					Toast.makeText(getActivity(), "Not connected to a Netspot AP.", Toast.LENGTH_SHORT).show();
				}
				else  //OTHER ERROR
				{
					pd.dismiss();
					Toast.makeText(getActivity(), "Unknown error occured.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Choice buttons start hidden; onPostExecute reveals one per choice, up to four.
		buttons[0] = (Button) view.findViewById(R.id.button0);
		buttons[1] = (Button) view.findViewById(R.id.button1);
		buttons[2] = (Button) view.findViewById(R.id.button2);
		buttons[3] = (Button) view.findViewById(R.id.button3);
		buttons[0].setVisibility(View.GONE);
		buttons[1].setVisibility(View.GONE);
		buttons[2].setVisibility(View.GONE);
		buttons[3].setVisibility(View.GONE);

		// Starts the survey load as soon as the view exists; its dialog stays up until
		// onPostExecute.
		worker=new HeavyWorker(getActivity());
		worker.execute(new String[] { "" });
        return view;
    }
	 
	 /**
	  * Runs on the UI thread via myHandler, and the isAdded check stops it touching a detached
	  * fragment. On failure it loads a fresh SurveyPage, which restarts the probe and the survey
	  * fetch.
	  */
	 final Runnable failcallUIupdater = new Runnable(){
		 	public void run(){
		 		if(!isAdded()) return;
		 		pd.dismiss();
		 		Toast.makeText(getActivity(), "Connection Problem. Please try again.", Toast.LENGTH_SHORT).show();
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SurveyPage()).commit();
		 	}
		 };
		 
	 /**
	  * Keeps the page and its loaded survey in place; only the dialog and a message change.
	  */
	 final Runnable wrongPasskeyUIupdater = new Runnable(){
		 	public void run(){
		 		if(!isAdded()) return;
		 		Toast.makeText(getActivity(), "Invalid Passkey! Please try again.", Toast.LENGTH_SHORT).show();
		 		pd.dismiss();
		 	}
		 };
		 
	 
	 /**
	  * Hides the keyboard using the passkey field's window token, shows the action bar again and
	  * moves to StatusPage; isrunning drops to 0 here.
	  */
	 final Runnable successcallUIupdater = new Runnable(){
		 public void run(){
			 if(!isAdded()) return;
			 isrunning=0;
			EditText sb = (EditText) view.findViewById(R.id.passkey);
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(sb.getWindowToken(), 0);
			Main.actionbar.setVisibility(View.VISIBLE);
		 	getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new StatusPage()).commit();
		 	pd.dismiss();
		 }
	 };
	 
	 /**
	  * Builds the auth form from the fields HeavyWorker and the submit listener filled. It returns
	  * the server's whole reply body, or timeout if the request throws; connect and read timeouts
	  * are both 10 seconds.
	  */
	 public String postData() {    //SENDS AUTH REQUEST
    	    HttpParams httpParameters = new BasicHttpParams();
    	    HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
    	    HttpConnectionParams.setSoTimeout(httpParameters, 10000);
    	    DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
    	    HttpPost httppost = new HttpPost(getActivity().getString(R.string.urlmain)+"/cgi/auth_mobile/");
    	    	httppost.setHeader("User-Agent", getActivity().getString(R.string.agent));
    	    	
    	    	 try 
	    	    {
	    	    	// Four form shapes, chosen by passkey and question. With a question it sends
	    	    	// answer and the real survey id: 8 fields with a passkey, 7 without. Without a
	    	    	// question it sends survey -1 and no answer: 7 fields with a passkey, 6
	    	    	// without.
	    	    	if(passkey==true && question==1)
	    	    	{	
		    	    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
					    nameValuePairs.add(new BasicNameValuePair("passkey", submitpasskey));
		    	        nameValuePairs.add(new BasicNameValuePair("username", uname));
		    	        nameValuePairs.add(new BasicNameValuePair("sessionid", sessionid));
		    	        nameValuePairs.add(new BasicNameValuePair("challenge", challenge));
		    	        nameValuePairs.add(new BasicNameValuePair("nasid", nasid));
		    	        nameValuePairs.add(new BasicNameValuePair("answer", answer));
	    	            nameValuePairs.add(new BasicNameValuePair("survey", survey_id));
	    	            nameValuePairs.add(new BasicNameValuePair("mac", mac));
	    	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
	    	    	}
	    	    	else if(passkey==false && question==1)
	    	    	{	
	    	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
   	    	            nameValuePairs.add(new BasicNameValuePair("username", uname));
    	    	        nameValuePairs.add(new BasicNameValuePair("sessionid", sessionid));
    	    	        nameValuePairs.add(new BasicNameValuePair("challenge", challenge));
    	    	        nameValuePairs.add(new BasicNameValuePair("nasid", nasid));
    	    	        nameValuePairs.add(new BasicNameValuePair("answer", answer));
        	            nameValuePairs.add(new BasicNameValuePair("survey", survey_id));
        	            nameValuePairs.add(new BasicNameValuePair("mac", mac));
    	                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
	    	    	}
	    	    	else if(question==0 && passkey==true)
	    	    	{	
	    	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7); 	 	      
		                nameValuePairs.add(new BasicNameValuePair("username", uname));
		                nameValuePairs.add(new BasicNameValuePair("sessionid", sessionid));
		                nameValuePairs.add(new BasicNameValuePair("challenge", challenge));
		                nameValuePairs.add(new BasicNameValuePair("passkey", submitpasskey));
		                nameValuePairs.add(new BasicNameValuePair("survey", "-1"));
		                nameValuePairs.add(new BasicNameValuePair("nasid", nasid));
		                nameValuePairs.add(new BasicNameValuePair("mac", mac));
		                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
	    	    	}
	    	    	
	    	    	else
	    	    	{	
	    	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6); 	 	      
		                nameValuePairs.add(new BasicNameValuePair("username", uname));
		                nameValuePairs.add(new BasicNameValuePair("sessionid", sessionid));
		                nameValuePairs.add(new BasicNameValuePair("challenge", challenge));
		                nameValuePairs.add(new BasicNameValuePair("survey", "-1"));
		                nameValuePairs.add(new BasicNameValuePair("nasid", nasid));
		                nameValuePairs.add(new BasicNameValuePair("mac", mac));
		                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
	    	    	}
	    	      
	                HttpResponse response = httpclient.execute(httppost);
	                // The body is returned unchanged; the caller parses it as JSON and reads
	                // status.
	                status= EntityUtils.toString(response.getEntity(), "UTF-8");
	                return status;
	    	    } 
	    	    		catch (ClientProtocolException e) {}
	    	       		catch (IOException e) {}
	    	    
	    	    	// Reached only when building the entity, executing the request or reading the
	    	    	// body throws one of the two caught exceptions.
	    	    	status="timeout";
	    	    
	    	    return status;
	 }
	 
	    /**
	     * Splits a URL's query into decoded key-value pairs in their original order. A key without
	     * = maps to an empty string, and a repeated key keeps its last value. Example:
	     * ?sessionid=ab%20c&nasid=7&mac gives sessionid "ab c", nasid "7" and mac "".
	     */
	    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException 
	    {
	        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
	        String query = url.getQuery();
	        // A URL with no query yields an empty map rather than an error.
	        String[] pairs = query == null ? new String[0] : query.split("&");
	        for (String pair : pairs)
	        {
	            // Only the first = splits, so a=b=c gives key a and value b=c.
	            int idx = pair.indexOf("=");
	            query_pairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"), idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
	        }
	        return query_pairs;
	    }
	    
	    /**
	     * Fetches one image off the UI thread and swaps the matching progress bar for the image
	     * when done.
	     */
	    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    	ImageView bmImage;
	    	ProgressBar pb;

	    	public DownloadImageTask(ImageView bmImage,ProgressBar pb) 
	    	{
	    		this.bmImage = bmImage;
	    		this.pb = pb;
	    	}
	   
	    	protected Bitmap doInBackground(String... urls) {
	    		String urldisplay = urls[0];
	    		Bitmap image = null;
	    		HttpClient client = new DefaultHttpClient();
	    	    HttpGet request = new HttpGet(urldisplay);
	    	    try {
					HttpResponse response = client.execute(request);
					final HttpEntity entity = response.getEntity();
	    		    // decodeStream returns null for data it cannot decode. That null, or the null
	    		    // left by a caught exception, is what onPostExecute sets on the view.
	    		    image = BitmapFactory.decodeStream(new FlushedInputStream(entity.getContent()));
				} catch (ClientProtocolException e) {
				} catch (IOException e) {}
	    	    // Releases the client's connections whether or not the fetch worked.
	    	    client.getConnectionManager().shutdown();
	    		return image;
	    	}
	    	protected void onPostExecute(Bitmap result) {
	    	// Skips the update when the fragment is no longer shown.
	    	if(isVisible()){
	    		bmImage.setImageBitmap(result);
	    		bmImage.setVisibility(View.VISIBLE);
	    		pb.setVisibility(View.GONE);
	    	}
	    	}
	    	}
	    
	    /**
	     * Loads the survey. The background step probes for the portal redirect and fetches the
	     * survey, writing outer-class fields; onPostExecute then builds the UI from them.
	     */
	    public class HeavyWorker extends AsyncTask<String, Context, Void> 
	    {
	        private String reply,mArt;
	        /**
	         * Full image URLs, empty when the reply has none; onPostExecute downloads only the
	         * non-empty ones.
	         */
	        String cover,img1,img2;
	        private Context targetCtx;
	        Bitmap mCover,mImg1,mImg2;


	        public HeavyWorker(Context context) 
	        {
	            this.targetCtx = context;
	            // Creates the outer class's progressDialog, so it exists before onPreExecute shows
	            // it.
	            progressDialog =new ProgressDialog(targetCtx);
	            progressDialog.setCancelable(true);
	      	    progressDialog.setCanceledOnTouchOutside(false);
	      	    progressDialog.setMessage("Please Wait...");   
				progressDialog.setIndeterminate(true);
	        }

	        @Override
	        protected void onPreExecute() 
	        {
	        	 progressDialog.show();
	        }

	        @Override
	        protected Void doInBackground(String... params) 
	        {
	        	
	   		 	// Reset so that every path, failures included, leaves known empty strings for
	   		 	// onPostExecute's checks.
	   		 	mArt="";
	   		 	cover="";
	   		 	img1="";
	   		 	img2="";
		        try
		        {
		        			URL url = new URL(targetCtx.getString(R.string.probe));
		        			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		        			// Redirects are not followed, so the probe's own Location header,
		        			// whose query holds the session values, can be read.
		        			urlConnection.setInstanceFollowRedirects(false );
			                urlConnection.setConnectTimeout(10000);
			                urlConnection.setRequestMethod("GET");
			                urlConnection.connect();
			                String location = urlConnection.getHeaderField("Location");       
			                urlConnection.disconnect();
			                // Without a Location there is no session to read, so the load counts
			                // as failed.
			                if(location!=null)
			                {
			                	// sessionid, nasid and mac come from the redirect's query; a
			                	// missing key leaves its field null.
			                	Map<String, String> map = splitQuery(new URL (location));
				                sessionid = map.get("sessionid");
				                nasid = map.get("nasid");
				                mac = map.get("mac");
				                SharedPreferences settings = targetCtx.getSharedPreferences(targetCtx.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
				                // Unlike the logon step, a missing saved user defaults to an empty
				                // string here.
				                uname = settings.getString("user", "");
				                HttpParams httpParameters = new BasicHttpParams();
				                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				                HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				                HttpClient client = new DefaultHttpClient(httpParameters);
				                HttpGet request = new HttpGet();
				                // The survey URL is built from nasid, sessionid and uname; a
				                // URISyntaxException here is caught below.
				                request.setURI(new URI(targetCtx.getString(R.string.urlmain)+"/cgi/get_survey/?nasid="+nasid+"&sessionid="+sessionid+"&user="+uname));
				                HttpResponse response = client.execute(request);
				                BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				                // Only the first line of the body is read, so the whole JSON reply
				                // must be on that line to parse.
				                reply=in.readLine();
				                // Set before parsing; the parse catch below resets it to 0 if the
				                // JSON cannot be used.
				                loaded=1;
				                
				                JSONObject json1 = null;
				                JSONObject jsonimg = new JSONObject();
				                String ap_name="";
					                try 
					                {
						             	json1 = new JSONObject(reply);
						             	// A status of 0 sets question to 0 and reads only the AP
						             	// details, passkey flag, challenge and like-page data,
						             	// leaving jsonimg empty. Any other status also reads the
						             	// question, survey id, landing data and choices.
						             	if(json1.getInt("status")==0)
						             	{
						             		question=0;
						             		// The AP name is HTML-escaped because it is placed
						             		// into the article markup.
						             		ap_name = TextUtils.htmlEncode(json1.getString("ap_name"));
						             		passkey = json1.getBoolean("requireauth");
						             		challenge = json1.getString("challenge");
						             		like_page = json1.getString("like_page");
						             		page_name = json1.getString("page_name");
						             	}
						             	
						             	else
						             	{
						             		// reply is reused: from here on it holds the question
						             		// text that onPostExecute shows.
						             		reply= json1.getString("question");
						             		question=1;
						             		ap_name = TextUtils.htmlEncode(json1.getString("ap_name"));
						             		// The survey number is stored as text because it is
						             		// sent as a form value.
						             		survey_id = Integer.toString(json1.getInt("survey"));
						             		passkey = json1.getBoolean("requireauth");
						             		challenge = json1.getString("challenge");
						             		like_page = json1.getString("like_page");
						             		page_name = json1.getString("page_name");
						             		jsonimg = json1.getJSONObject("landing");
						             		choices = json1.getJSONObject("choices").getJSONArray("choices");
						             	}
						             	// LANDING CONTENT; EMPTY WHEN THERE IS NO SURVEY, SO ONLY THE WELCOME TEXT IS SHOWN
						             	try{cover = targetCtx.getString(R.string.s3url)+jsonimg.getString("cover");} catch(Exception e){
						             	try{cover = targetCtx.getString(R.string.s3url)+jsonimg.getString("logo");} catch(Exception f) {} }
						             	try{
						             	// Both image slots are read together. With only one entry
						             	// the second lookup throws, so img2 stays empty and img1
						             	// keeps its value.
						             	JSONArray json2 = jsonimg.getJSONArray("image");
						             	img1 = targetCtx.getString(R.string.s3url)+json2.getString(0);
						             	img2 = targetCtx.getString(R.string.s3url)+json2.getString(1); } catch(Exception g){}
						             	try{
						             	// A non-empty article is shown under a bold welcome line;
						             	// an empty or missing one gives only a grey welcome line.
						             	// Tablet font sizes are 4 and 3, phone sizes 2 and 1.
						             	if(!jsonimg.getString("article").matches("")){
										if(tabletSize==true)
						             	mArt  = "<html><body><p><font size=\"4\" face=\"garamond\"><center><br/><b>Welcome to "+ap_name+"</center></font></b></p><p align=\"justify\"><font size=\"3\" face\"garamond\"><b>"+jsonimg.getString("article")+"</b></font></p></body></html>";
						             	else
						             	mArt  = "<html><body><p><font size=\"2\" face=\"garamond\"><center><br/><b>Welcome to "+ap_name+"</center></font></b></p><p align=\"justify\"><font size=\"1\" face\"garamond\"><b>"+jsonimg.getString("article")+"</b></font></p></body></html>";
						             	}
						             	else
						             	{
						             		if(tabletSize==true)
						             		mArt  = "<html><body><p><font size=\"4\" face=\"garamond\" color=\"#999999\"><center><b><br/>Welcome to "+ap_name+"</center></font></b></p></body></html>";
						             		else
						             		mArt  = "<html><body><p><font size=\"2\" face=\"garamond\" color=\"#999999\"><center><b><br/>Welcome to "+ap_name+"</center></font></b></p></body></html>";
						             	}
						             	}catch(Exception e){
						             		if(tabletSize==true)
					             			mArt  = "<html><body><p><font size=\"4\" face=\"garamond\" color=\"#999999\"><center><b><br/>Welcome to "+ap_name+"</center></font></b></p></body></html>";
					             			else
					             			mArt  = "<html><body><p><font size=\"2\" face=\"garamond\" color=\"#999999\"><center><b><br/>Welcome to "+ap_name+"</center></font></b></p></body></html>"; } 
						             	// Closed on both the success path and the parse-failure
						             	// path.
						             	in.close();
					                } 
					                catch (Exception e) 
					                {
					              	  in.close();
					              	  // Any failure in reading or parsing leaves question 0 and
					              	  // loaded 0, which onPostExecute turns into the retry dialog.
					              	  question=0;
					              	  loaded=0;
					                }
			                }
			                else
			                {
				            	question=0;
				            	loaded=0;
			                }
		         }
		         catch(ConnectTimeoutException e)
		         {
		        	 	// Network and URI errors end the same way: no question and loaded 0.
		        	 	question=0;
		        	 	loaded=0;
		         }
		         catch(IOException e1)
		         {
		        	 question=0;
		        	 loaded=0;
		         }
		         catch (URISyntaxException e1) {
		                question=0;
		                loaded=0;
		                }
	        	return null;
	        }
	        
	        @Override
	        protected void onPostExecute(Void result) 
	        {
	        // Runs only while the fragment is shown; otherwise nothing, including the dialog, is
	        // touched.
	        if(isVisible()){
	        questionView = (TextView) view.findViewById(R.id.question);
	        if(loaded==1)
	        {	
	           // A like page hides the submit button and shows the like box with the page's
	           // picture and name.
	           if(!like_page.matches(""))
	           {
	        	submit.setVisibility(View.GONE);
	        	likeView = (LikeView) view.findViewById(R.id.fblike);
	        	likeView.setObjectId(like_page);
	        	likeView.setLikeViewStyle(LikeView.Style.BUTTON);
	        	ProfilePictureView ppv = (ProfilePictureView) view.findViewById(R.id.pageimg);
	            ppv.setProfileId(like_page);
	        	fbbox.setVisibility(View.VISIBLE);
	        	TextView fbpage = (TextView) view.findViewById(R.id.fbpagename);
	        	fbpage.setText(page_name);
	           }
	           // Each of the three images follows the same rule. A URL starts a download into its
	           // view; an empty URL shows the view as it is and hides its spinner.
	           if(!cover.matches("")){
	            new DownloadImageTask((ImageView) view.findViewById(R.id.main_image),(ProgressBar) view.findViewById(R.id.pb_1)).execute(cover); }
	           else{
	        	((ImageView) view.findViewById(R.id.main_image)).setVisibility(View.VISIBLE);  
	            ((ProgressBar) view.findViewById(R.id.pb_1)).setVisibility(View.GONE); }
	           if(!img1.matches("")){
	            new DownloadImageTask((ImageView) view.findViewById(R.id.sub_image1),(ProgressBar) view.findViewById(R.id.pb_2)).execute(img1); }
	           else{
		        ((ImageView) view.findViewById(R.id.sub_image1)).setVisibility(View.VISIBLE);
		        ((ProgressBar) view.findViewById(R.id.pb_2)).setVisibility(View.GONE); }
	           if(!img2.matches("")){
	            new DownloadImageTask((ImageView) view.findViewById(R.id.sub_image2),(ProgressBar) view.findViewById(R.id.pb_3)).execute(img2); }
	           else{
		        ((ImageView) view.findViewById(R.id.sub_image2)).setVisibility(View.VISIBLE);
		        ((ProgressBar) view.findViewById(R.id.pb_3)).setVisibility(View.GONE); }
	           // Redraws the container once the article HTML has finished loading.
	           article.setWebViewClient(new WebViewClient()
	           {
	        	   public void onPageFinished(WebView v, String url) {
	        			super.onPageFinished(v, url);
	        			cont.invalidate();
	        		 }
			   });
	           article.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	           // With a null base URL the markup loads without a page origin. When loaded is 1 the
	           // parse reached the article step, which always sets mArt.
	           article.loadDataWithBaseURL(null, mArt,"text/html","utf-8","");
	            if(passkey==true)
				{
					EditText et = (EditText) view.findViewById(R.id.passkey);
					TextView etv = (TextView) view.findViewById(R.id.passkeytext);
					et.setVisibility(View.VISIBLE);
					etv.setVisibility(View.VISIBLE);
				} 
				
	            if(question==1)
	            {      
		           questionView.setText(reply);
		           
	               // At most four choices are shown; six choices, for example, fill buttons 0 to 3
	               // and the rest are ignored.
	               int c =choices.length();
	               if(c>4){c=4;}
				   for(int i=0;i<c;i++)
	               {
	            	   try 
	            	   {
						buttons[i].setText(choices.getJSONObject(i).getString("value"));
						strlist.add(choices.getJSONObject(i).getString("name"));
						buttons[i].setVisibility(View.VISIBLE);
						// The button's id becomes its index, so the shared click logic can find
						// its choice name and tell it from its peers.
						buttons[i].setId(i);
						buttons[i].setOnClickListener(new OnClickListener()
						{		
							@Override
							public void onClick(View v) {
								// Records the choice, paints the tapped button green and repaints
								// the other three orange, so only one looks selected.
								selected=1;
								// choice_names is filled right after this loop ends, so it is
								// ready by the time a tap can happen.
								answer = choice_names[v.getId()];
								v.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_green));
								for(int i=0;i<4;i++)
								{
									if(i!=v.getId())
										buttons[i].setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_orange));
								}
							}
						});
					}
	            	   catch (JSONException e1)
	            	   {
						// A choice whose value or name is missing shows NULL. Its button stays
						// hidden because the exception skips setVisibility.
						buttons[i].setText("NULL");
					}
				 }
	             choice_names = strlist.toArray(new String[0]);
	             
	            }
	            else
	            {
	            	// Without a question the submit still authenticates, sending survey -1.
	            	questionView.setText("No questions to answer this time.");
	            	question=0;
	            }
	            progressDialog.dismiss();
	        }
	        
	        else
	        {	
	        	// Failure path: the submit button is hidden, and a dialog offers to reload this
	        	// page (YES) or go to StatusPage (NO).
	        	submit.setVisibility(View.INVISIBLE);
	        	progressDialog.dismiss();
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        	builder.setTitle("Oops!");
	        	builder.setMessage("It seems you are experiencing a slow Internet connection. Retry?");
	        	builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
				// A new SurveyPage repeats the whole probe and survey fetch.
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SurveyPage()).commit();
	        	dialog.dismiss();
	        	}
	        	});
	        	builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new StatusPage()).commit();
	        	dialog.dismiss();
	        	}
	        	});
	        	AlertDialog alert = builder.create();
	        	alert.show();
	        }
	        }
			}
	        }
}
