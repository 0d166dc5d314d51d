/*
 * A local-network chat fragment that exchanges plain-text UDP datagrams on port 50402. While the
 * fragment is added, one thread broadcasts a presence packet every 15 seconds, and a receiver
 * thread listens on the same port and hands each datagram to the main thread. Each send-button
 * press starts a thread that sends a message packet to the selected peer. Presence packets fill
 * the peer list and its parallel address list, and received and sent messages are appended to the
 * message list. All list and adapter changes run on the main thread through myHandler.
 */
package com.zennora.nation;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class Message extends Fragment {
ListView msgthread;
ListView othrlist;
ArrayList<String> msg;
/**
 * othr and othr_ip are parallel: index i holds a peer's name and the address from its first
 * presence packet.
 */
ArrayList<String> othr;
ArrayList<String> othr_ip;
ArrayAdapter othradpt;
ArrayAdapter msgadpt;
View view;
/**
 * Holds the text of the last successful send, or null after a failed send.
 */
String lastSent;
String uname;
/**
 * The destination for outgoing messages. It holds a fixed initial address until a peer is picked.
 */
String curr_ip;
private final Handler myHandler = new Handler();
public static int isrunning;
int cycle;
	@Override
	public View onCreateView(	LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
		Main.backstate = 0;
		isrunning = 1;
		cycle = 1;
		curr_ip = "192.168.182.255";
		view = inflater.inflate(R.layout.message, container, false);
		Thread backgroundprocess = new Thread(new Runnable() {
		    public void run(){
		    	backgroundprocess();
		    }
		  });
		uname = getActivity().getSharedPreferences(getActivity().getString(R.string.PREFS_NAME), Context.MODE_MULTI_PROCESS).getString("full name", "unknown");
		// uname is read before the thread starts because every presence packet includes it.
		backgroundprocess.start();
		msgthread = (ListView) view.findViewById(R.id.msgs);
		msg = new ArrayList<String>();
		msgadpt = new ArrayAdapter(getActivity(), R.layout.list, msg);
		msgthread.setAdapter(msgadpt);
		othrlist = (ListView) view.findViewById(R.id.othrlst);
		othr = new ArrayList<String>();
		othr_ip = new ArrayList<String>();
		othradpt = new ArrayAdapter(getActivity(), R.layout.list2,R.id.tv, othr);
		othrlist.setAdapter(othradpt);
		othrlist.setOnItemClickListener(new select_conv());
		Button sb = (Button) view.findViewById(R.id.sendbutton);
		sb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sending runs on its own thread because the platform forbids network I/O on the
				// main thread.
				Thread sendthread = new Thread(new Runnable() {
				    public void run(){
				    	sendprocess();
				    }
				  });
				 sendthread.start();
			}
		  });
			// Both fields refer to the same receiver. updateTextMessage reads it through the
			// static one, and onDestroyView stops it through the instance one.
			myDatagramReceiver = receiver = new MyDatagramReceiver();
			myDatagramReceiver.start();
		return view;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the receiver so that port 50402 is released when the view goes away.
		receiver.kill();
	}
	// Broadcasts "online;<ip>;<name>" on the local network every 15 seconds while the chat is added
	private void backgroundprocess(){
		// isAdded() is checked only once per cycle, so the loop ends at most about 15 seconds
		// after the fragment is detached.
		while(isAdded()){
			WifiManager wifiManager;
	        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
	
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ip = wifiInfo.getIpAddress();
			String ipAddress = Formatter.formatIpAddress(ip);
	        String messageStr = "online"+";"+ipAddress+";"+uname;
	        
	        int server_port = 50402;
	        DatagramPacket p = null ;
	        InetAddress local = null;
	        try{
	        	DatagramSocket ds = new DatagramSocket();
	        	// If the broadcast address cannot be found, local stays null.
	        	local = getBroadcastAddress(wifiManager);
	        	ds.close();
	        }catch(UnknownHostException e) {
	        }catch(SocketException s){
	        }catch (IOException e) {
			}
	        
	        byte[] message = messageStr.getBytes();
	        int msg_length = message.length;
	        p = new DatagramPacket(message, msg_length,local,server_port);
	        DatagramSocket s = null;
	        try {
	        	s = new DatagramSocket();
	            s.send(p);
	            
	            } catch (IOException e) {}
	        if (s != null) {

	                s.close();

	            }
	        try{
	        	Thread.sleep(15000); 
	        }
	        catch(Exception e){}
		}
	}
	private void sendprocess(){

		WifiManager wifiManager;
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		String ipAddress = Formatter.formatIpAddress(ip);
        String messageStr = "message"+";"+ipAddress+";"+uname+";" +((EditText) view.findViewById(R.id.et)).getText().toString();
        
        int server_port = 50402;
        DatagramPacket p = null ;
        InetAddress local = null;
        try{
        	local = InetAddress.getByName(curr_ip);
        }catch(UnknownHostException e) {
        }
		
        byte[] message = messageStr.getBytes();
        int msg_length = message.length;
        p = new DatagramPacket(message, msg_length,local,server_port);
        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
            s.send(p);
            // Taking the fourth field with the same split recovers exactly the typed text.
            lastSent = messageStr.split(";", 4)[3];
            } catch (IOException e) {lastSent= null;}
        if (s != null) {

                s.close();

            }
        // The append is posted so the message list is changed only on the main thread.
        if (lastSent != null) myHandler.post(updateSentMessage);
	}
	private InetAddress getBroadcastAddress(WifiManager wifi) throws IOException {
	    DhcpInfo dhcp = wifi.getDhcpInfo();
	    if(dhcp!=null){
		    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		    byte[] quads = new byte[4];
		    for (int k = 0; k < 4; k++)
		      quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		    return InetAddress.getByAddress(quads);
	    }else{
	    	// Returns null when no DHCP information is available.
	    	return null;
	    }
	  } 
	/**
	 * Picking a peer shows the message bar, puts the peer's name in the header and directs sends
	 * to the peer's address. It also clears the visible thread, so no history is kept per peer.
	 */
	private class select_conv implements android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			LinearLayout msgbar = (LinearLayout)Message.this.view.findViewById(R.id.msgbar);
			msgbar.setVisibility(View.VISIBLE);
			TextView msgn = (TextView) Message.this.view.findViewById(R.id.rname);
			msgn.setText(othr.get(position));
			curr_ip = othr_ip.get(position);
			msg.clear();
			msgadpt.notifyDataSetChanged();
		}
		}
/**
 * Runs on the main thread and parses the latest datagram with a split limit of 4. The receiver's
 * "Fail" text splits into one part, matches neither branch and changes nothing.
 */
private Runnable updateTextMessage = new Runnable() {
	public void run() {
	if(myDatagramReceiver!=null){
	String[] parts = myDatagramReceiver.getLastMessage().split(";", 4);
	if(parts.length >= 4 && parts[0].matches("message")){
		msg.add(parts[2]+" : "+parts[3]);
		msgadpt.notifyDataSetChanged();
	}else if(parts.length >= 3 && parts[0].matches("online")){
		SharedPreferences settings = getActivity().getSharedPreferences("online", Context.MODE_MULTI_PROCESS );
		SharedPreferences.Editor editor = settings.edit();
		// Peers are keyed by name, and the user's own name is never added. The "online"
		// preferences count presence packets per name under "ol" plus the name. The first sighting
		// stores 1, and each later packet adds 1, so a third packet from Ann stores 3.
		if(!othr.contains(parts[2]) && !parts[2].equals(uname) ){
			othr.add(parts[2]);
			othr_ip.add(parts[1]);
			othradpt.notifyDataSetChanged();
			editor.putInt("ol"+parts[2], 1);
			editor.commit();
		}else if(othr.contains(parts[2])){
			int cnt = settings.getInt("ol"+parts[2],1);
			editor.putInt("ol"+parts[2], cnt+1);
			editor.commit();
		}
	}
	    }
	}
};
private Runnable updateSentMessage = new Runnable() {
	public void run() {
		msg.add("Me : "+lastSent);
		msgadpt.notifyDataSetChanged();
	}
};
public static MyDatagramReceiver myDatagramReceiver = null;
MyDatagramReceiver receiver;

	class MyDatagramReceiver extends Thread{

    private boolean bKeepRunning = true;
    private DatagramSocket socket = null;
    private String lastMessage = "";
    @Override
public void run() {
 // Datagrams longer than 1024 bytes are cut to the buffer size.
 byte[] buffer = new byte[1024];
 DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
 try{

     socket = new DatagramSocket(50402);

       while(bKeepRunning) {

           socket.receive(packet);
           // The bytes are copied into a String before posting, because the next receive
           // overwrites the shared buffer.
           final String received = new String(buffer, 0, packet.getLength());
           myHandler.post(new Runnable() {
        	   public void run() {
        		   // lastMessage is set on the main thread just before updateTextMessage reads it,
        		   // so the two cannot get out of order.
        		   lastMessage = received;
        		   updateTextMessage.run();
        	   }
           });

          }

      } catch (Throwable e) { 
          lastMessage = "Fail";
          myHandler.post(updateTextMessage);
}

  if (socket != null) {
      socket.close();
         }

     }

    public void kill() {
    bKeepRunning = false;
    // Closing the socket unblocks a waiting receive, so the thread exits even when no packet
    // arrives.
    if (socket != null) socket.close();
     }

    public String getLastMessage() {
    return lastMessage;
     }
}}
