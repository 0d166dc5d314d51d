/*
 * Drives Main's drawer menu from the status page, picking items by position. Item 3 opens About,
 * item 4 asks before clearing data, item 5 exits, and item 1 leaves the status page. It also
 * checks that the menu key, the drawer tab and back open or close the drawer, and that the menu
 * key does so only on the status page.
 */
package com.zennora.nation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.Session;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DrawerTest extends AppTest {

	Main statusPage() {
		// These preferences make Main start on the status page.
		prefs().edit().putBoolean("first-run", false).putString("full name", "Juan Dela Cruz").commit();
		return start(Main.class);
	}

	/**
	 * The position doubles as the id; idle runs the posted page change before any assert.
	 */
	static void pick(Main main, int item) {
		((ListView) main.findViewById(R.id.drawerlist)).performItemClick(null, item, item);
		idle();
	}

	/** The drawer's slide ends only when the layout scrolls, which nothing drawn does here. */
	static boolean drawerOpen(Main main) {
		// Idling a second lets the slide's timing pass, and computeScroll then settles the drawer
		// where isDrawerOpen reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.mDrawerLayout.computeScroll();
		idle();
		return main.mDrawerLayout.isDrawerOpen(main.mDrawer);
	}

	static void menuKey(Main main) {
		// Sends a full press, down then up, as a device does.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	@Test
	public void aboutClearDataAndExit() {
		Main main = statusPage();
		pick(main, 3);
		assertTrue(page(main) instanceof About);
		// About hides the action bar and locks the drawer closed; back brings the bar back.
		assertEquals(View.GONE, Main.actionbar.getVisibility());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, main.mDrawerLayout.getDrawerLockMode(main.mDrawer));
		// Each of About's four WebViews is loaded with HTML data holding a paragraph.
		for (int id : new int[] {R.id.WebView0, R.id.WebView1, R.id.WebView2, R.id.WebView3})
			assertTrue(shadowOf((WebView) main.findViewById(id)).getLastLoadData().data.contains("<p"));
		main.onBackPressed();
		idle();
		assertTrue(page(main) instanceof StatusPage);
		assertEquals(View.VISIBLE, Main.actionbar.getVisibility());

		// Exit is picked in a second Main, so main stays open for the clear-data check.
		Main other = start(Main.class);
		pick(other, 5);
		assertTrue(other.isFinishing());

		// Even with no active Facebook session beforehand, clearing leaves a session that is
		// closed and has no token.
		Session.setActiveSession(null);
		pick(main, 4);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This action will delete your cached data.", shadowOf(confirm).getTitle().toString());
		assertEquals("Are you sure?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming empties the preferences and finishes Main, so the next start shows the login
		// page as on a first run.
		assertTrue(prefs().getAll().isEmpty());
		assertFalse(Session.getActiveSession().isOpened());
		assertNull(Session.getActiveSession().getAccessToken());
		assertTrue(main.isFinishing());
		assertTrue(page(start(Main.class)) instanceof LoginPage);
	}

	@Test
	public void clearDataNoKeepsAllAndTheDrawerOpensOnlyOnTheStatusPage() {
		Main main = statusPage();
		pick(main, 4);
		// The negative button clears nothing and keeps Main running.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.isFinishing());
		assertEquals("Juan Dela Cruz", prefs().getString("full name", null));

		// The menu key toggles the drawer open, then shut.
		menuKey(main);
		assertTrue(drawerOpen(main));
		menuKey(main);
		assertFalse(drawerOpen(main));
		main.findViewById(R.id.drawertab).performClick();
		assertTrue(drawerOpen(main));
		// Back closes an open drawer instead of leaving the activity.
		main.onBackPressed();
		assertFalse(drawerOpen(main));
		assertFalse(main.isFinishing());

		// Once item 1 has replaced the status page, the menu key leaves the drawer shut.
		pick(main, 1);
		menuKey(main);
		assertFalse(drawerOpen(main));
	}
}
