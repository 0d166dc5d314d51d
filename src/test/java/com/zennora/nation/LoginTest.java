/*
 * Covers the Facebook login from the login page against the stub server. A good reply stores the
 * profile, posts it to the server and shows the status page with the bar. Other tests cover a
 * profile without a username, an error reply, a reply that comes after Main closed and a missing
 * network. The last test checks the first-use hint and the terms box.
 */
package com.zennora.nation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	@Test
	public void loginStoresProfilePostsItAndShowsStatusPage() throws Exception {
		Main main = loggedIn();
		assertEquals(View.VISIBLE, main.findViewById(R.id.actionbar).getVisibility());
		SharedPreferences settings = prefs();
		// These values come from the stub profile.
		assertEquals("100001", settings.getString("userid", null));
		assertEquals("juan.delacruz", settings.getString("user", null));
		assertEquals("Juan Dela Cruz", settings.getString("full name", null));
		// verified gives what the app posted for that user as JSON; its token must equal the
		// stored fbaccesstoken.
		JSONObject posted = server.verified("juan.delacruz");
		assertEquals(settings.getString("fbaccesstoken", null), posted.getString("accesstoken"));
		assertTrue(posted.getString("device").startsWith("Android "));
		assertEquals("Juan", posted.getString("first_name"));
		assertEquals("Juan Dela Cruz", text(main.getWindow().getDecorView(), R.id.username));
	}

	@Test
	public void profileWithoutUsernameIsStoredAsFbuserId() throws Exception {
		// With the username gone from the stub profile, user falls back to "fbuser" plus the id,
		// so 100001 gives fbuser100001.
		serve("\"username\": \"juan.delacruz\", ", "");
		loggedIn();
		assertEquals("fbuser100001", prefs().getString("user", null));
	}

	@Test
	public void errorReplyLeavesLoginPage() throws Exception {
		// An empty id makes the stub reply an error.
		serve("\"id\": \"100001\"", "\"id\": \"\"");
		Main main = start(Main.class);
		main.findViewById(R.id.FB_button).performClick();
		// The stored full name shows the profile arrived; the extra second lets the later reply
		// come in before the test checks that the page did not move on.
		await(() -> prefs().contains("full name"));
		Thread.sleep(1000);
		idle();
		assertTrue(page(main) instanceof LoginPage);
		assertEquals(View.GONE, main.findViewById(R.id.actionbar).getVisibility());
	}

	@Test
	public void aProfilePostThatAnswersAfterTheAppClosedIsDropped() throws Exception {
		Main main = start(Main.class);
		main.findViewById(R.id.FB_button).performClick();
		await(() -> prefs().contains("full name"));
		// Main is destroyed while the server holds its answer; the test then lets the late answer
		// arrive and the looper run, and an exception there fails the test.
		closeWhileTheServerWaits();
		await(() -> server.verified("juan.delacruz") != null);
		Thread.sleep(1000);
		idle();
	}

	@Test
	public void noNetworkOnlyToasts() {
		// With no active network the button only shows a toast and opens no session.
		network(null);
		Main main = start(Main.class);
		main.findViewById(R.id.FB_button).performClick();
		assertEquals("No Internet Connection detected.", ShadowToast.getTextOfLatestToast());
		assertTrue(page(main) instanceof LoginPage);
		assertEquals(null, ((LoginPage) page(main)).session);
	}

	@Test
	public void hintShowsUntilTappedAndTermsBoxOpensAndCloses() {
		Main main = start(Main.class);
		View hint = main.findViewById(R.id.firstuse1);
		assertEquals(View.VISIBLE, hint.getVisibility());
		hint.performClick();
		assertEquals(View.GONE, hint.getVisibility());
		// Once tapped, the hint stays hidden on later starts too, so the choice is stored.
		assertEquals(View.GONE, start(Main.class).findViewById(R.id.firstuse1).getVisibility());

		main.findViewById(R.id.termstext).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.termsbox).getVisibility());
		// The terms load into their WebView with a base URL.
		assertTrue(shadowOf((WebView) main.findViewById(R.id.termsweb)).getLastLoadDataWithBaseURL().data.contains("Terms of Use"));
		main.findViewById(R.id.closeterms).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.termsbox).getVisibility());
	}
}
