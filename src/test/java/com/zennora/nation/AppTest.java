package com.zennora.nation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubserver.StubServer;

/**
 * Runs each test against a fresh stub server, and ends the activities and poll loops it leaves.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	StubServer server;
	final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		server = StubServer.start("stubs/data.json");
	}

	@After
	public void stopAll() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		server.stop();
		for (ActivityController<?> controller : controllers)
			if (!controller.get().isDestroyed())
				controller.pause().stop().destroy();
	}

	/** Serves a copy of the stub data with one piece replaced. */
	void serve(String from, String to) throws Exception {
		server.stop();
		File data = File.createTempFile("data", ".json");
		data.deleteOnExit();
		Files.writeString(data.toPath(), Files.readString(Paths.get("stubs/data.json")).replace(from, to));
		server = StubServer.start(data.getPath());
	}

	/** Logs in with Facebook from a first start, as a user does, and returns Main on the status page. */
	Main loggedIn() {
		Main main = start(Main.class);
		main.findViewById(R.id.FB_button).performClick();
		await(() -> page(main) instanceof StatusPage);
		return main;
	}

	/** Opens the survey by the status page's log-on button, on the hotspot's WiFi. */
	static SurveyPage survey(Main main) throws Exception {
		onWifi("Kape Cafe", "00:11:22:33:44:01");
		main.findViewById(R.id.login).performClick();
		await(() -> page(main) instanceof SurveyPage);
		SurveyPage survey = (SurveyPage) page(main);
		await(() -> survey.worker.getStatus() == AsyncTask.Status.FINISHED);
		return survey;
	}

	/** Answers the survey's first choice and submits it, then waits for the status page to show the session. */
	static StatusPage logOn(Main main) throws Exception {
		SurveyPage survey = survey(main);
		survey.buttons[0].performClick();
		survey.submit.performClick();
		await(() -> page(main) instanceof StatusPage && ((StatusPage) page(main)).clientstate1 == 1);
		return (StatusPage) page(main);
	}

	static Fragment page(Main main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	<T extends Activity> T start(Class<T> activity) {
		ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
		controllers.add(controller);
		return controller.get();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return context().getSharedPreferences(context().getString(R.string.PREFS_NAME), 0);
	}

	/** Puts the device on the hotspot's WiFi, its address and broadcast address the loopback. */
	static void onWifi(String ssid, String bssid) throws Exception {
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		loopback();
	}

	/** Gives the device the network address a device on a network has: the loopback, so the chat stays here. */
	static void loopback() {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0xFFFFFFFF;
		shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	static void network(NetworkInfo info) {
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** Closes the first activity while the stub server holds its answers for a second, as a slow server would. */
	void closeWhileTheServerWaits() throws InterruptedException {
		synchronized (server) {
			Thread.sleep(1000);
			controllers.get(0).pause().stop().destroy();
		}
	}

	/** Collects what the app's threads throw from now on, which on a device ends the app. */
	static List<Throwable> crashes() {
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		return crashes;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}
}
