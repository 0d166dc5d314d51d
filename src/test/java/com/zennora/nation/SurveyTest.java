/*
 * Walks the survey that stands between the status page and the gateway log-on. Each variant swaps
 * the stub's nas value through serve: nas-cafe asks a question, nas-lib also wants a passkey,
 * nas-gone fails its probe, and nas-park offers a like box instead. Further tests check a portal
 * parameter without a value, and that a survey or log-on answering after Main closed throws
 * nothing on the app's threads.
 */
package com.zennora.nation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SurveyTest extends AppTest {

	@Test
	public void answeredSurveyLogsOnAtTheGateway() throws Exception {
		Main main = loggedIn();
		SurveyPage survey = survey(main);
		View page = survey.getView();
		assertEquals("What do you drink with breakfast?", text(page, R.id.question));
		// This question has three answers, so buttons from index 3 are hidden, and this hotspot
		// needs no passkey.
		assertEquals("Tea", survey.buttons[1].getText().toString());
		assertEquals(View.GONE, survey.buttons[3].getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.passkey).getVisibility());
		// The article loads as HTML into its WebView; the images load on their own, so the test
		// waits until both show and the progress bar is gone.
		assertTrue(shadowOf(survey.article).getLastLoadDataWithBaseURL().data.contains("Freshly brewed"));
		await(() -> page.findViewById(R.id.sub_image2).getVisibility() == View.VISIBLE
				&& page.findViewById(R.id.main_image).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, page.findViewById(R.id.pb_1).getVisibility());

		survey.submit.performClick();
		// Submitting with no answer chosen only shows a toast.
		assertEquals("Please select an answer.", ShadowToast.getTextOfLatestToast());
		survey.buttons[1].performClick();
		// The chosen button turns green and the others stay orange.
		assertEquals(R.drawable.button_green, shadowOf(survey.buttons[1].getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.button_orange, shadowOf(survey.buttons[0].getBackground()).getCreatedFromResId());
		survey.submit.performClick();
		await(() -> page(main) instanceof StatusPage);
		assertEquals(View.VISIBLE, main.findViewById(R.id.actionbar).getVisibility());
		// By getConnectivityStatus's codes, 2 is on WiFi and logged on at the gateway.
		assertEquals(2, NetworkUtil.getConnectivityStatus(main));
	}

	@Test
	public void passkeyIsRequiredAndChecked() throws Exception {
		// nas-lib needs a passkey, and the stub accepts Open Sesame.
		serve("nas-cafe\"}", "nas-lib\"}");
		Main main = loggedIn();
		SurveyPage survey = survey(main);
		EditText passkey = (EditText) survey.getView().findViewById(R.id.passkey);
		assertEquals(View.VISIBLE, passkey.getVisibility());
		survey.buttons[0].performClick();
		survey.submit.performClick();
		assertEquals("Passkey required for this establishment.", ShadowToast.getTextOfLatestToast());

		passkey.setText("open says me");
		survey.submit.performClick();
		// A wrong passkey shows its toast once the server answers, and the page stays on this
		// survey.
		await(() -> "Invalid Passkey! Please try again.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(page(main) == survey);

		passkey.setText("Open Sesame");
		survey.submit.performClick();
		await(() -> page(main) instanceof StatusPage);
	}

	@Test
	public void failedProbeOffersRetryOrStatusPage() throws Exception {
		// nas-gone makes the probe fail.
		serve("nas-cafe\"}", "nas-gone\"}");
		Main main = loggedIn();
		SurveyPage survey = survey(main);
		AlertDialog oops = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Oops!", shadowOf(oops).getTitle().toString());
		// The failure shows the Oops dialog and makes submit invisible.
		assertEquals(View.INVISIBLE, survey.submit.getVisibility());
		oops.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Retry replaces the page with a new survey, which fails again; that dialog's negative
		// button goes to the status page.
		await(() -> page(main) != survey && ShadowAlertDialog.getLatestAlertDialog() != oops);
		assertTrue(page(main) instanceof SurveyPage);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> page(main) instanceof StatusPage);
	}

	@Test
	public void aPortalParameterWithoutAValueIsReadAsEmpty() throws Exception {
		// "&guest" adds a parameter with no "=" and value; the survey still loads, so it is read
		// as empty.
		serve("nas-cafe\"}", "nas-cafe&guest\"}");
		SurveyPage survey = survey(loggedIn());
		assertEquals("What do you drink with breakfast?", text(survey.getView(), R.id.question));
	}

	@Test
	public void aSurveyThatLoadsAfterTheAppClosedIsDropped() throws Exception {
		List<Throwable> crashes = crashes();
		loopback();
		Main main = loggedIn();
		onWifi("Kape Cafe", "00:11:22:33:44:01");
		main.findViewById(R.id.login).performClick();
		SurveyPage survey;
		// Takes the server's lock before the survey shows, so its download is held from the start;
		// closeWhileTheServerWaits takes the same lock again on this thread, which Java allows,
		// and destroys Main before the answer goes out.
		synchronized (server) {
			await(() -> page(main) instanceof SurveyPage);
			survey = (SurveyPage) page(main);
			closeWhileTheServerWaits();
		}
		// The worker must still finish, and no thread may throw.
		await(() -> survey.worker.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(List.of(), crashes);
	}

	@Test
	public void aLogOnThatAnswersAfterTheAppClosedIsDropped() throws Exception {
		List<Throwable> crashes = crashes();
		loopback();
		SurveyPage survey = survey(loggedIn());
		survey.buttons[0].performClick();
		survey.submit.performClick();
		closeWhileTheServerWaits();
		// survey.thread carries the log-on request; joining it and then idling runs whatever it
		// posted to the main thread after Main closed.
		survey.thread.join();
		idle();
		assertEquals(List.of(), crashes);
	}

	@Test
	public void likeBoxStandsForSubmitUntilTheLikeComesBack() throws Exception {
		// nas-park has no questions, so a like box stands in for submit.
		serve("nas-cafe\"}", "nas-park\"}");
		Main main = loggedIn();
		SurveyPage survey = survey(main);
		View page = survey.getView();
		assertEquals("No questions to answer this time.", text(page, R.id.question));
		assertEquals(View.VISIBLE, page.findViewById(R.id.fblikecont).getVisibility());
		assertEquals(View.GONE, survey.submit.getVisibility());
		assertEquals("Park Wifi", text(page, R.id.fbpagename));

		page.findViewById(R.id.fblike).performClick();
		Intent like = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, like.getAction());
		// Sending RESULT_OK back for the like intent plays the return from liking; the box hides
		// and submit shows.
		shadowOf(main).receiveResult(like, Activity.RESULT_OK, null);
		assertEquals(View.GONE, page.findViewById(R.id.fblikecont).getVisibility());
		assertEquals(View.VISIBLE, survey.submit.getVisibility());
	}
}
