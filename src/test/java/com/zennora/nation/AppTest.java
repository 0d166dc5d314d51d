package com.zennora.nation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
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
		for (ActivityController<?> controller : controllers)
			if (!controller.get().isDestroyed())
				controller.pause().stop().destroy();
		// A StatusPage loop runs on until it polls while detached.
		StatusPage.isrunning = 1;
		server.stop();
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

	/** Puts the device on the hotspot's WiFi, on a loopback address. */
	static void onWifi(String ssid, String bssid) throws Exception {
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	static void network(NetworkInfo info) {
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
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
