/*
 * Checks which page Main shows at start: on a first run, the login page with the action bar
 * hidden.
 */
package com.zennora.nation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class MainTest extends AppTest {

	@Test
	public void firstRunShowsLoginPageWithBarHidden() {
		Main main = start(Main.class);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginPage);
		assertEquals(View.GONE, main.findViewById(R.id.actionbar).getVisibility());
	}

	@Test
	public void laterStartShowsStatusPageWithStoredName() {
		// Once first-run is false and a full name is stored, Main shows the status page with the
		// bar visible and that name.
		prefs().edit().putBoolean("first-run", false).putString("full name", "Juan Dela Cruz").commit();
		Main main = start(Main.class);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StatusPage);
		assertEquals(View.VISIBLE, main.findViewById(R.id.actionbar).getVisibility());
		assertEquals("Juan Dela Cruz", ((TextView) main.findViewById(R.id.username)).getText().toString());
	}
}
