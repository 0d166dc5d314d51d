package com.zennora.nation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Starts the app as a user would: the stub server, then Main under Robolectric, printing what the
 * screen shows. With -Dlogin it then logs in with Facebook and starts Main again, as a later start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(System.getProperty("data", "stubs/data.json"));
		try {
			AppTest.loopback();
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			show("First start", main);
			if (System.getProperty("login") != null) {
				main.findViewById(R.id.FB_button).performClick();
				show("After logging in", main);
				show("A later start", Robolectric.buildActivity(Main.class).setup().get());
			}
		} finally {
			server.stop();
		}
	}

	/** Lets the app's threads work for a few seconds, then prints each text on the screen. */
	static void show(String title, Main main) throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("== " + title);
		print(main.getWindow().getDecorView());
		System.out.println("Drawer: " + Main.username.getText());
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
