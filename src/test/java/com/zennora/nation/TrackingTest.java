/*
 * Exercises the app's Wi-Fi connection tracking under Robolectric. connectAndLeave and rate play
 * one visit to a hotspot and the rating popup that its end opens. The tests then read the results
 * from the "connarray" preference and from Main's history and settings pages, and check what
 * autoconnect does with scan results. Each test depends on call order: a connection must end
 * before rate can find its popup as the next started activity, and any Main start that follows is
 * taken from that same queue.
 */
package com.zennora.nation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;

public class TrackingTest extends AppTest {

	/**
	 * Robolectric removes the intent from the shadow application's queue, so each call returns the
	 * next started activity, or null once the queue is empty.
	 */
	static Intent nextStarted() {
		return shadowOf((Application) context()).getNextStartedActivity();
	}

	/**
	 * Joins the hotspot, then leaves it, each with the broadcast the system sends; a second broadcast
	 * while still on it (as when mobile data drops) leaves the connection tracked.
	 */
	static void connectAndLeave(String ssid, String bssid) throws Exception {
		onWifi(ssid, bssid);
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// The flag must still be set after the repeated broadcast; this check guards the case the
		// javadoc above describes.
		assertTrue(prefs().getBoolean("active_conn", false));
		network(null);
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/** Shows the rating popup that the end of a connection started, and closes it, rated when stars are given. */
	static void rate(String ssid, float stars) {
		Intent popup = nextStarted();
		assertEquals(RatingPopup.class.getName(), popup.getComponent().getClassName());
		ActivityController<RatingPopup> controller = Robolectric.buildActivity(RatingPopup.class, popup).setup();
		RatingPopup rating = controller.get();
		assertTrue(((TextView) rating.findViewById(R.id.textssid)).getText().toString().contains(ssid));
		((RatingBar) rating.findViewById(R.id.RB)).setRating(stars);
		// Zero stars presses close instead of rate, which is how the first test stores "0.0" for
		// Kape Cafe while Book Nook, rated with 4, stores "4.0".
		rating.findViewById(stars > 0 ? R.id.rate : R.id.close).performClick();
		assertTrue(rating.isFinishing());
		// Tearing the popup down keeps it from lingering into the next connection's popup.
		controller.pause().stop().destroy();
	}

	static JSONArray connections() throws Exception {
		// An empty string or the " " left by Clear is not a JSON array, so this throws unless at
		// least one connection has been stored.
		return new JSONArray(prefs().getString("connarray", " "));
	}

	@Test
	public void connectionsInARowShowInHistoryWithTheirRatings() throws Exception {
		connectAndLeave("Kape Cafe", "00:11:22:33:44:01");
		rate("Kape Cafe", 0);
		// With the popup preference left at its default, closing the popup starts Main next; the
		// second test turns the preference off and gets null instead.
		assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
		connectAndLeave("Book Nook", "00:11:22:33:44:02");
		rate("Book Nook", 4);
		assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(2, connections().length());

		prefs().edit().putBoolean("first-run", false).commit();
		Main main = start(Main.class);
		((ListView) main.findViewById(R.id.drawerlist)).performItemClick(null, 1, 1);
		// Lets the page switch from the drawer click finish before page(main) is read.
		idle();
		ListView history = (ListView) page(main).getView().findViewById(R.id.listView1);
		assertEquals(2, history.getAdapter().getCount());
		// Each history row is a map keyed by ssid, rating and conn_time, in the order the
		// connections were stored.
		Map<?, ?> first = (Map<?, ?>) history.getAdapter().getItem(0), second = (Map<?, ?>) history.getAdapter().getItem(1);
		assertTrue(first.get("ssid").toString().contains("Kape Cafe"));
		assertEquals("0.0", first.get("rating"));
		assertTrue(second.get("ssid").toString().contains("Book Nook"));
		assertEquals("4.0", second.get("rating"));
		// A 12-hour start and end time, for example "09:05 PM - 09:06 PM".
		assertTrue(second.get("conn_time").toString().matches("\\d\\d:\\d\\d [AP]M - \\d\\d:\\d\\d [AP]M"));

		page(main).getView().findViewById(R.id.Clear_button).performClick();
		// Clearing drops the list's adapter and resets the stored array to " ", not to an empty
		// JSON array.
		assertNull(history.getAdapter());
		assertEquals(" ", prefs().getString("connarray", null));
	}

	@Test
	public void sameHotspotIsReplacedAndPopupOffStartsNoMain() throws Exception {
		prefs().edit().putBoolean("popup", false).commit();
		connectAndLeave("Book Nook", "00:11:22:33:44:02");
		rate("Book Nook", 3);
		assertNull(nextStarted());
		// Opened without the disconnect intent, the popup still shows the last rating, 3 stars.
		ActivityController<RatingPopup> again = Robolectric.buildActivity(RatingPopup.class).setup();
		assertEquals(3, ((RatingBar) again.get().findViewById(R.id.RB)).getRating(), 0);
		again.get().findViewById(R.id.rate).performClick();
		again.pause().stop().destroy();
		// Each entry is a ";"-separated string whose fourth field holds the rating text.
		assertEquals("3.0", connections().getString(0).split(";")[3]);
		connectAndLeave("Book Nook", "00:11:22:33:44:02");
		// Reconnecting the same hotspot replaces its entry rather than appending one, and the new
		// entry's rating is "0" (no ".0") until it is rated again.
		assertEquals(1, connections().length());
		assertEquals("0", connections().getString(0).split(";")[3]);
	}

	@Test
	public void aConnectionWithNoBssidIsAddedBesideTheOthers() throws Exception {
		prefs().edit().putBoolean("popup", false).commit();
		connectAndLeave("Kape Cafe", "00:11:22:33:44:01");
		rate("Kape Cafe", 0);
		// A null BSSID is not matched to Kape Cafe's entry, so it is appended at index 1 and
		// carries the rating 2.0.
		connectAndLeave("Hidden Spot", null);
		rate("Hidden Spot", 2);
		assertEquals(2, connections().length());
		assertEquals("2.0", connections().getString(1).split(";")[3]);
	}

	@Test
	public void settingsShowAndStoreTheToggles() {
		prefs().edit().putBoolean("first-run", false).commit();
		Main main = start(Main.class);
		((ListView) main.findViewById(R.id.drawerlist)).performItemClick(null, 2, 2);
		idle();
		ToggleButton autoconnect = (ToggleButton) page(main).getView().findViewById(R.id.autoconnswitch);
		ToggleButton popup = (ToggleButton) page(main).getView().findViewById(R.id.popupswitch);
		// Both toggles start checked when no preference has been stored.
		assertTrue(autoconnect.isChecked() && popup.isChecked());
		autoconnect.performClick();
		assertFalse(prefs().getBoolean("autoconn", true));
		popup.performClick();
		// Each click stores the new state, so two clicks leave "popup" true again.
		popup.performClick();
		assertTrue(prefs().getBoolean("popup", false));
	}

	static List<WifiConfiguration> scan() {
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		// Kape Cafe at -40 dBm is the strongest result, Book Nook at -70 is also in aps_list, and
		// Stranger at -90 is unknown to the app.
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>(List.of(ShadowScanResult.newInstance("Kape Cafe", "00:11:22:33:44:01", "", -40, 2412),
				ShadowScanResult.newInstance("Book Nook", "00:11:22:33:44:02", "", -70, 2412),
				ShadowScanResult.newInstance("Stranger", "00:99:99:99:99:99", "", -90, 2412))));
		context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		// Returns the networks the app added through WifiManager, as the shadow records them.
		return wifi.getConfiguredNetworks();
	}

	@Test
	public void autoconnectJoinsTheStrongestKnownHotspotOnlyWhenOn() {
		prefs().edit().putBoolean("first-run", false)
				.putString("aps_list", "[{\"mac\":\"00:11:22:33:44:01\"},{\"mac\":\"00:11:22:33:44:02\"}]").commit();
		List<WifiConfiguration> joined = scan();
		assertEquals(1, joined.size());
		// The SSID is stored in double quotes, as WifiConfiguration expects for a plain name.
		assertEquals("\"Kape Cafe\"", joined.get(0).SSID);
		// Joined as an open network, with no key management.
		assertTrue(joined.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

		prefs().edit().putBoolean("autoconn", false).commit();
		// With autoconnect off, the second scan adds nothing, so the list keeps only the network
		// from the first scan.
		assertEquals(1, scan().size());
	}
}
