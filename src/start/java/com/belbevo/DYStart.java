/*
 * Runs the app under Robolectric against a local account server that DYSDK.SERVER_URL points to.
 * It launches the package's launcher activity, or DemoActivity when -Dstart=demo. For the game, it
 * then calls DYLoginMgr.init and login, pumping the main looper after each call so that responses
 * from background threads are delivered. Finally it prints the bridge log lines sent to the script
 * and the visible text on screen.
 */
package com.belbevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belbevo.common.DYLoginMgr;
import com.belbevo.dysdk.DYSDK;
import com.belbevo.stubs.DYAccountServer;

import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the app as Android does, with the account server stand-in on loopback,
 * plays the game script's opening calls and prints what reached the script and the screen.
 * mvn -q test -Dtest=DYStart            the game (BelbeVo, from the manifest's launcher entry)
 * mvn -q test -Dtest=DYStart -Dstart=demo   DemoActivity
 */
@RunWith(RobolectricTestRunner.class)
public class DYStart {
	@Test
	public void start() throws Exception {
		DYAccountServer server = new DYAccountServer(0);
		// The URL is set before the activity is created, so every request made during startup goes
		// to this server.
		DYSDK.SERVER_URL = server.getUrl();
		System.out.println("account server stand-in on " + DYSDK.SERVER_URL);

		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if ("demo".equals(System.getProperty("start"))) {
			intent = new Intent().setClassName(app, "com.belbevo.demo.DemoActivity");
		}
		// asSubclass throws if the launch component is not an Activity.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("start " + c.getName());
		// setup() drives the activity through create, start and resume, as a real launch would.
		Activity activity = Robolectric.buildActivity(c, intent).setup().get();

		if (!"demo".equals(System.getProperty("start"))) {
			DYLoginMgr.init("", "1");
			idle();
			DYLoginMgr.login("", "2");
			idle();
		}

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
			System.out.println("script <- " + item.msg);
		}
		Dialog dlg = ShadowDialog.getLatestDialog();
		// Prints the latest dialog if it is still showing; otherwise prints the activity.
		View screen = (dlg != null && dlg.isShowing()) ? dlg.getWindow().getDecorView() : activity.getWindow().getDecorView();
		System.out.println("screen: " + (dlg != null && dlg.isShowing() ? dlg.getClass().getSimpleName() : c.getSimpleName()));
		print(screen);
		// Stops the server once the screen has been printed.
		server.stop();
	}

	/**
	 * Twenty rounds advance the looper by 1 s in total and sleep 200 ms in real time, which gives
	 * HTTP threads time to post their results.
	 */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	private static void print(View v) {
		// Skips invisible or gone views and everything under them.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			// An empty EditText shows its hint in parentheses; other empty TextViews give "" and
			// are skipped.
			String text = tv.getText().length() > 0 || !(v instanceof EditText) ? tv.getText().toString() : "(" + tv.getHint() + ")";
			if (text.length() > 0) {
				System.out.println("  [" + v.getClass().getSimpleName() + "] " + text);
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
