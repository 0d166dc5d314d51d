/*
 * Tests the hotspot map, MainActivity, which is opened from item 0 of Main's drawer. It downloads
 * the stub server's hotspots, lists their names in its left drawer and puts a marker on each. It
 * stores the list and the fact that it has run, and filters the list through a search bar. Without
 * a network it opens only after a first run.
 */
package com.zennora.nation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MapTest extends AppTest {

	/**
	 * Reads the names back through the drawer list's adapter; before an adapter is set this gives
	 * an empty list.
	 */
	static List<String> names(MainActivity map) {
		ListAdapter adapter = ((ListView) map.findViewById(R.id.left_drawerlist)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add((String) adapter.getItem(i));
		return names;
	}

	/**
	 * First-run false keeps Main off the login page.
	 */
	MainActivity openMap() {
		prefs().edit().putBoolean("first-run", false).commit();
		Main main = start(Main.class);
		((ListView) main.findViewById(R.id.drawerlist)).performItemClick(null, 0, 0);
		// Item 0 asks for the map and finishes Main; Robolectric does not launch it, so the test
		// starts it itself and waits for the three hotspots.
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		MainActivity map = start(MainActivity.class);
		await(() -> names(map).size() == 3);
		return map;
	}

	@Test
	public void mapShowsTheStubsHotspotsAndStoresThem() {
		// An older stored list that the download is expected to replace.
		prefs().edit().putString("aps_list", "[{\"name\":\"Old Spot\",\"description\":\"\",\"lat\":\"14.6\",\"long\":\"121.0\",\"has_coord\":true}]").commit();
		MainActivity map = openMap();
		assertEquals(List.of("Kape Cafe", "Book Nook", "Park Wifi"), names(map));
		assertEquals(3, map.markers.size());
		assertEquals("Park Wifi", map.markers.get(2).getTitle());
		// The stored list holds Roof Deck even though only three names are listed.
		assertTrue(prefs().getString("aps_list", "").contains("Roof Deck"));
		assertTrue(prefs().getBoolean("mapstart", false));
		LocationManager location = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		// One location listener is registered while the map runs, and none after it is destroyed;
		// controller 1 is the map, after Main.
		assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
		controllers.get(1).pause().stop().destroy();
		assertEquals(0, shadowOf(location).getLocationUpdateListeners().size());
	}

	@Test
	public void aSearchBeforeTheFirstDownloadIsLeftAlone() {
		// With the server stopped no download happens, so this search runs before any list exists
		// and must leave the drawer empty without failing.
		server.stop();
		MainActivity map = start(MainActivity.class);
		((EditText) map.findViewById(R.id.searchBar)).setText("park");
		assertEquals(List.of(), names(map));
	}

	@Test
	public void searchFiltersByNameOrDescriptionAndATapShowsThatHotspot() {
		MainActivity map = openMap();
		((EditText) map.findViewById(R.id.searchBar)).setText("DILIMAN");
		// Matching ignores case, and DILIMAN finds Book Nook although its name does not contain
		// it.
		assertEquals(List.of("Book Nook"), names(map));
		((EditText) map.findViewById(R.id.searchBar)).setText("park");
		assertEquals(List.of("Park Wifi"), names(map));

		((ListView) map.findViewById(R.id.left_drawerlist)).performItemClick(null, 0, 0);
		// Tapping the only entry, Park Wifi, shows the info window of that marker alone and moves
		// the camera to its coordinates.
		for (Marker marker : map.markers)
			assertEquals(marker.getTitle().equals("Park Wifi"), marker.isInfoWindowShown());
		LatLng camera = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
				.getCameraPosition().target;
		// The 1e-9 tolerance means the camera sits exactly on the stub's coordinates.
		assertEquals(14.5826, camera.latitude, 1e-9);
		assertEquals(120.9787, camera.longitude, 1e-9);
	}

	@Test
	public void mapNeedsANetworkUntilItHasRun() {
		network(null);
		prefs().edit().putBoolean("first-run", false).commit();
		Main main = start(Main.class);
		ListView drawer = (ListView) main.findViewById(R.id.drawerlist);
		drawer.performItemClick(null, 0, 0);
		// With no network and no earlier map run, item 0 only shows a toast and starts nothing.
		assertEquals("Internet Connection required on first use.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());

		// Once mapstart is true, as the map sets after a run, the map opens offline.
		prefs().edit().putBoolean("mapstart", true).commit();
		drawer.performItemClick(null, 0, 0);
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
