/*
 * Tests the peer chat over UDP. A second socket plays another person on the hotspot and sends
 * semicolon-separated text datagrams to port 50402 on the loopback. The tests then read the chat
 * fragment's list of others (othr) and its messages (msg). Setup puts the device on the hotspot's
 * WiFi and stores a name, so Main opens on the status page that holds the chat.
 */
package com.zennora.nation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ChatTest extends AppTest {
	/** The other person on the hotspot. */
	DatagramSocket peer;

	@Before
	public void join() throws Exception {
		// Binds to any free local port; this socket only sends.
		peer = new DatagramSocket();
		onWifi("Kape Cafe", "00:11:22:33:44:01");
		// With first-run false and a stored full name, Main shows the status page, and this name
		// is the one the app announces and signs its messages with.
		prefs().edit().putBoolean("first-run", false).putString("full name", "Juan Dela Cruz").commit();
	}

	@After
	public void leave() {
		peer.close();
	}

	/**
	 * Sends text whole as one datagram, in fields such as kind;address;name or
	 * kind;address;name;text.
	 */
	void peerSays(String text) throws Exception {
		byte[] data = text.getBytes();
		peer.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 50402));
	}

	/**
	 * The chat is a child of the current page, so it is looked up through that page's child
	 * manager, not Main's.
	 */
	static Message chat(Main main) {
		return (Message) page(main).getChildFragmentManager().findFragmentById(R.id.chat);
	}

	@Test
	public void chatListsAPeerAndTradesMessages() throws Exception {
		Main main = start(Main.class);
		Message chat = chat(main);
		peerSays("online;127.0.0.1;Maria");
		await(() -> chat.othr.contains("Maria"));
		peerSays("online;127.0.0.1;Maria");
		// Announcing the same name twice is expected to bring olMaria in the online preferences to
		// 2.
		await(() -> main.getSharedPreferences("online", 0).getInt("olMaria", 0) == 2);

		((ListView) chat.getView().findViewById(R.id.othrlst)).performItemClick(null, 0, 0);
		// Clicking the first entry of the others list makes Maria the recipient shown in rname.
		assertEquals("Maria", text(chat.getView(), R.id.rname));
		((EditText) chat.getView().findViewById(R.id.et)).setText("hello");
		chat.getView().findViewById(R.id.sendbutton).performClick();
		// The chat's own receiver stands at the peer's loopback address and port.
		await(() -> chat.msg.contains("Me : hello") && chat.msg.contains("Juan Dela Cruz : hello"));
		// An empty text and one holding ";" are sent and received whole.
		((EditText) chat.getView().findViewById(R.id.et)).setText("");
		chat.getView().findViewById(R.id.sendbutton).performClick();
		await(() -> chat.msg.contains("Me : ") && chat.msg.contains("Juan Dela Cruz : "));
		((EditText) chat.getView().findViewById(R.id.et)).setText("OK; see you at 5");
		chat.getView().findViewById(R.id.sendbutton).performClick();
		await(() -> chat.msg.contains("Me : OK; see you at 5") && chat.msg.contains("Juan Dela Cruz : OK; see you at 5"));
		// A message datagram appears in the chat as "name : text".
		peerSays("message;127.0.0.1;Maria;hi Juan");
		await(() -> chat.msg.contains("Maria : hi Juan"));
	}

	@Test
	public void ownAnnouncementIsLeftOutAndALaterStatusPagesChatStillReceives() throws Exception {
		Main main = start(Main.class);
		// The app's own announcement comes back through the loopback; waiting until it is the last
		// one received ensures it arrived before othr is checked.
		await(() -> Message.myDatagramReceiver.getLastMessage().equals("online;127.0.0.1;Juan Dela Cruz"));
		idle();
		// The device's own name is left out of the list of others.
		assertTrue(chat(main).othr.isEmpty());

		ListView drawer = (ListView) main.findViewById(R.id.drawerlist);
		// Item 3 opens About, and back returns to a new status page; a message sent after that
		// must still reach that page's new chat.
		drawer.performItemClick(null, 3, 3);
		idle();
		main.onBackPressed();
		idle();
		Message later = chat(main);
		peerSays("message;127.0.0.1;Maria;still here");
		await(() -> later.msg.contains("Maria : still here"));
	}
}
