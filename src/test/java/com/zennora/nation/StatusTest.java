/*
 * Checks the status page against the stub gateway. Before log-on it asks the user to connect and
 * shows zero time. After the survey logs on, it shows the session's running time, traffic and
 * SSID. Log-off ends the session, and log-on away from the hotspot offers the map instead. Another
 * test checks that the status page left behind for the survey fails nothing later.
 */
package com.zennora.nation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StatusTest extends AppTest {

	@Test
	public void statusPageShowsTheSessionWhileLoggedOn() throws Exception {
		Main main = loggedIn();
		View status = page(main).getView();
		assertEquals(View.VISIBLE, status.findViewById(R.id.congrats).getVisibility());
		// Logged in but not yet logged on; the wait for aps_list means the hotspot list download
		// has finished.
		await(() -> prefs().getString("aps_list", "").contains("Kape Cafe"));
		assertEquals(View.VISIBLE, status.findViewById(R.id.plsconnect).getVisibility());
		assertEquals("00:00:00", text(status, R.id.timetv));

		View session = logOn(main).getView();
		await(() -> !text(session, R.id.timetv).equals("00:00:00"));
		// The time counts up from zero, and the pattern allows under ten seconds since the check
		// runs right after log-on.
		assertTrue(text(session, R.id.timetv).matches("00:00:0\\d"));
		assertTrue(text(session, R.id.downtv).matches("\\d+ KB"));
		assertTrue(text(session, R.id.uptv).matches("\\d+ KB"));
		assertTrue(text(session, R.id.ssid).contains("Kape Cafe"));
		assertEquals(View.VISIBLE, session.findViewById(R.id.connected).getVisibility());
		assertEquals(View.GONE, session.findViewById(R.id.plsconnect).getVisibility());
		// The log-on button's whole container is hidden, not only the button.
		assertEquals(View.GONE, ((View) session.findViewById(R.id.login).getParent()).getVisibility());
		assertEquals(View.GONE, session.findViewById(R.id.congrats).getVisibility());

		// handle opens the slider panel, and downhandle1 closes it.
		session.findViewById(R.id.handle).performClick();
		assertEquals(View.VISIBLE, session.findViewById(R.id.slider2).getVisibility());
		session.findViewById(R.id.downhandle1).performClick();
		assertEquals(View.GONE, session.findViewById(R.id.slider2).getVisibility());

		session.findViewById(R.id.cont).performClick();
		// cont hands a link to another app through ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void aStatusPageLeftForTheSurveyStopsPollingAndAnnouncingWithoutACrash() throws Exception {
		// Exceptions from the app's threads are collected here instead of ending the run.
		List<Throwable> crashes = crashes();
		loopback();
		Main main = loggedIn();
		long shown = System.currentTimeMillis();
		logOn(main);
		// Sleeps until 16 seconds after the status page first showed, so any polling or announcing
		// it left running gets its chance to fail after the survey replaced it.
		Thread.sleep(Math.max(0, shown + 16000 - System.currentTimeMillis()));
		idle();
		assertEquals(List.of(), crashes);
	}

	@Test
	public void logOffEndsTheSession() throws Exception {
		Main main = loggedIn();
		StatusPage status = logOn(main);
		status.getView().findViewById(R.id.logout).performClick();
		// A progress dialog shows while log-off runs; afterwards the gateway's own JSON reports
		// clientState 0, written with no spaces.
		assertTrue(status.pd.isShowing());
		await(() -> !status.pd.isShowing());
		assertTrue(NetworkUtil.getJSONStatus(main).contains("\"clientState\":0"));
		await(() -> status.getView().findViewById(R.id.plsconnect).getVisibility() == View.VISIBLE);
		assertEquals("00:00:00", text(status.getView(), R.id.timetv));
	}

	@Test
	public void logOnOffTheHotspotOffersTheMap() throws Exception {
		Main main = loggedIn();
		// When not on the hotspot's WiFi, log-on shows a dialog whose positive button opens the
		// map and finishes Main.
		main.findViewById(R.id.login).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please connect to a WiFi Nation hotspot.", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());

		// With no network and no earlier map run, the same choice only shows a toast.
		network(null);
		Main offline = start(Main.class);
		offline.findViewById(R.id.login).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Internet Connection required on first use.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(offline).getNextStartedActivity());
	}
}
