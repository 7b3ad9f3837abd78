/*
 * Shared Robolectric harness for the bridge tests. Before each test it resets the bridge's static
 * handlers and SDK caches, starts a fresh local account server, points DYSDK.SERVER_URL at it and
 * launches the game activity. Answers to the script are recovered by parsing the bridge's log
 * lines. The helpers act on views of the top dialog by id and advance the main looper's clock.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.belbevo.common.BelbeVo;
import com.belbevo.common.DYADMgr;
import com.belbevo.common.DYIAPMgr;
import com.belbevo.common.DYLoginMgr;
import com.belbevo.dysdk.DYSDK;
import com.belbevo.open.dayu.DYADHandlerOpen;
import com.belbevo.open.dayu.DYIAPHandlerDayu;
import com.belbevo.open.dayu.DYLoginHandlerDayu;
import com.belbevo.stubs.DYAccountServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game with the account server stand-in on loopback, and reads what reached the script.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DYTestBase {
	/**
	 * Group 1 is the listener number, which may be negative, and group 2 is the single-quoted JSON
	 * at the end of a popInvoke log line.
	 */
	private static final Pattern INVOKE = Pattern.compile("popInvoke\\((-?\\d+), (?:true|false)\\)\\('(.*)'\\)$");
	/**
	 * The activation code the local server accepts.
	 */
	protected static final String ACTIVATION_CODE = "ACT2024";

	protected DYAccountServer mServer = null;
	protected BelbeVo mGame = null;

	@Before
	public void setUpGame() throws Exception {
		// the bridge keeps its handlers in statics, which live on between tests
		setStatic(DYLoginHandlerDayu.class, "mInstance", null);
		setStatic(DYLoginMgr.class, "mLoginHandler", DYLoginHandlerDayu.getInstance());
		// Reset to -1 so a listener registered by an earlier test does not get this test's logout.
		setStatic(DYLoginMgr.class, "mLogoutListener", -1);
		setStatic(DYIAPHandlerDayu.class, "mInstance", null);
		setStatic(DYIAPMgr.class, "mIapHandler", DYIAPHandlerDayu.getInstance());
		setStatic(DYADHandlerOpen.class, "mInstance", null);
		setStatic(DYADMgr.class, "mAdHandler", DYADHandlerOpen.getInstance());
		for (String name : new String[] {"CACHE_NAME", "CACHE_PASS", "CACHE_AUTH_NAME", "CACHE_AUTH_ID"}) {
			setStatic(DYSDK.class, name, "");
		}
		DYSDK.VERIFY_TICK_END = 0;
		mServer = new DYAccountServer(0, ACTIVATION_CODE);
		// Must be set before the activity is built so every request goes to this test's server.
		DYSDK.SERVER_URL = mServer.getUrl();
		mGame = Robolectric.buildActivity(BelbeVo.class).setup().get();
	}

	@After
	public void tearDownGame() {
		// Each test starts its own server, so this one is stopped after the test.
		mServer.stop();
	}

	/* the game script's opening calls */
	protected static void initLogin() {
		DYLoginMgr.init("", "100");
		assertEquals("SUCC", event(100));
	}

	protected static void openLogin(int listener) {
		initLogin();
		DYLoginMgr.login("", String.valueOf(listener));
		idle(0);
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/* what reached the script */
	protected static JSONObject lastAnswer(int listener) {
		JSONObject last = null;
		// Scans every bridge log line and keeps the last match, so a listener answered twice
		// returns its newest answer.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
			Matcher m = INVOKE.matcher(item.msg);
			if (m.find() && Integer.parseInt(m.group(1)) == listener) {
				try {
					last = new JSONObject(m.group(2).replace("\\'", "'"));
					// param is JSON escaped inside a string, so \" is turned back into " and then
					// \\ into \; for example {\"code\":\"ACT2024\"} becomes {"code":"ACT2024"}.
					last.put("param", last.getString("param").replace("\\\"", "\"").replace("\\\\", "\\"));
				} catch (Exception e) {
					// A line that does not parse fails the test, showing the raw log message.
					throw new AssertionError(item.msg, e);
				}
			}
		}
		return last;
	}

	protected static JSONObject answer(int listener) {
		await(() -> lastAnswer(listener) != null);
		return lastAnswer(listener);
	}

	protected static String event(int listener) {
		return answer(listener).optString("event");
	}

	protected static JSONObject param(int listener) throws Exception {
		return new JSONObject(answer(listener).getString("param"));
	}

	/* the main looper's clock moves on while a request is on its way */
	protected static void await(BooleanSupplier condition) {
		// Gives up after 10 s of wall-clock time. Each round advances the looper by 50 ms and
		// sleeps 5 ms so real HTTP threads can answer.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle(50);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void idle(long ms) {
		// Runs every task due within ms of looper time; idle(0) runs only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/* the dialog on top */
	protected static Dialog dialog() {
		// The most recently shown dialog, which may already be dismissed; tests check isShowing
		// where it matters.
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertNotNull(dlg);
		return dlg;
	}

	protected static <T extends View> T view(int id) {
		T v = dialog().findViewById(id);
		assertNotNull("view " + Integer.toHexString(id), v);
		return v;
	}

	protected static void type(int id, String text) {
		TextView tv = view(id);
		tv.setText(text);
	}

	protected static void click(int id) {
		view(id).performClick();
		// Runs the work the click posted before the test goes on.
		idle(0);
	}

	protected static String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected static boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}
}
