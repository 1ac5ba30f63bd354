package com.zensavo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zensavo.myapp.activity.LoginActivity;
import com.zensavo.myapp.utils.Utils;
import com.zensavo.myapp.bm.BmBase;
import com.zensavo.stub.ApiServer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the tests: the API stand-in of stubs/server, started once for the run, and the few
 * steps a user takes on every screen (start it, fill a field, click, wait for the answer).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String BUYER = "13800000001";
	public static final String SELLER = "13800000002";
	public static final String PASS = "123456";
	protected static ApiServer server;
	private static int phones = 0;

	@Before
	public void startServer() {
		// The server is static: it is started by the first test and kept for the whole run. The
		// property tells the app where to send its calls.
		if (server == null) {
			server = ApiServer.start(0);
			System.setProperty("api.url", server.url());
		}
	}

	/** Idles the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// The looper is idled before the first check, so posted work runs even when the condition
		// already holds. The deadline is real time, not looper time.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts an activity as another screen would, with string extras given as key, value. */
	public static <T extends Activity> T start(Class<T> type, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		Bundle bundle = new Bundle();
		// Extras come in key, value pairs. An odd count throws on the missing value.
		for (int i = 0; i < extras.length; i += 2) {
			bundle.putString(extras[i], extras[i + 1]);
		}
		intent.putExtras(bundle);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the activity to start the next screen and returns its intent. */
	public static Intent next(Activity activity) {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// Peek waits without consuming, and the get then takes the intent off the queue.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Waits for the activity to start the next screen, checks its class and returns its intent. */
	public static Intent next(Activity activity, Class<?> type) {
		Intent intent = next(activity);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The code the stand-in answers a login with ("201" logged in, "400" refused). */
	public static String loginCode(String mobile, String pass) throws Exception {
		return api("c=user&a=login&user=" + mobile + "&pass=" + pass).getString("code");
	}

	/** Waits until the given toast is the latest one. */
	public static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue("view " + id + " is not shown", view.isShown());
		view.performClick();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The app's own store, as the screens read it. */
	public static BmBase store() {
		BmBase bm = new BmBase();
		bm.setCxt(RuntimeEnvironment.getApplication());
		bm.init();
		return bm;
	}

	/** Logs in through the login screen, as a user does, drops the screen it opens and returns the stored user. */
	public static JSONObject login(String mobile, String pass) throws Exception {
		// The stored user is emptied first, so the wait can end only on this login.
		Utils.setUser(store(), "");
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.login_activity_phone_edit, mobile);
		type(login, R.id.login_activity_pwd_edit, pass);
		click(login, R.id.login_activity_login_but);
		waitFor(() -> !Utils.getUser(store()).equals(""));
		// The screen the login opened is dropped, so later waits for a next screen don't find it.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return new JSONObject(Utils.getUser(store()));
	}

	/** Registers a fresh buyer on the stand-in and returns its phone (password PASS). */
	public static String newBuyer() throws Exception {
		String mobile = newPhone();
		api("c=user&a=sendCaptcha&mobile=" + mobile);
		api("c=user&a=mobileregister&mobile=" + mobile + "&pass=" + PASS + "&captcha=" + server.lastCode(mobile));
		return mobile;
	}

	/** A phone no user has yet. */
	public static String newPhone() {
		// The phone is "139" plus 8 digits: nanoTime mod 10^8 plus a counter. The counter keeps
		// two calls in the same tick apart. For example, nanoTime 123456789012 with counter 0
		// gives 13956789012.
		return "139" + String.format("%08d", System.nanoTime() % 100000000L + phones++);
	}

	/** Places an order of goods (a JSON array of {goodsid, skuid, number}) for the buyer on the stand-in; its id. */
	public static String placeOrder(String buyer, String goods) throws Exception {
		return api("c=order&a=placeOrder&token=" + server.tokenFor(buyer) + "&goods=" + goods)
				.getJSONObject("response").getString("oid");
	}

	/** Calls the stand-in directly (to set up or read its state); the query's values are encoded. */
	public static JSONObject api(String query) throws Exception {
		StringBuilder encoded = new StringBuilder();
		// Only values are encoded; keys and separators stay as given. A value may hold '=' because
		// of the split limit, but not '&'. A pair with no '=' sends an empty value.
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			encoded.append(encoded.length() == 0 ? "" : "&").append(kv[0]).append('=')
					.append(URLEncoder.encode(kv.length > 1 ? kv[1] : "", "UTF-8"));
		}
		try (InputStream in = new URL(server.url() + "?" + encoded).openStream()) {
			// The body is read as UTF-8 JSON.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
