/*
 * Drives the app's screens under Robolectric against the API server shared through AppTestBase,
 * covering the update download, push badges, the push alias and resume and pause reporting, the
 * double back key exit, the invite and share screens, and the HttpUtils and BmHttpClient calls.
 * Each test first stores or registers a user through the server. It then starts screens with
 * start, acts through click and back, and lets the main looper run with waitFor until the expected
 * state appears. Got keeps whatever reaches a response handler so a test can block on it with
 * await or ok. push sends the broadcasts that raise badges, and badge reads the BadgeView found
 * beside a menu view.
 */
package com.zensavo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.zensavo.myapp.activity.MainActivity;
import com.zensavo.myapp.activity.MoreInviteActivity;
import com.zensavo.myapp.activity.MoreShareActivity;
import com.zensavo.myapp.bm.BmEntity;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmHttpClient;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.AboutEntity;
import com.zensavo.myapp.entity.EmptyEntity;
import com.zensavo.myapp.entity.UserEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.view.BadgeView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 25-30: update, push badges and alias, back key, invite/share screens, API client. */
public class AppServicesTest extends AppTestBase {

	@Test
	public void job25_updateOnStartDownloadsAndInstalls_versionRowSaysLatest() throws Exception {
		// Stores the buyer's login response so the main screen opens with a user present.
		storeUser(BUYER);
		MainActivity main;
		// The property is set only while the main screen starts and the update runs, and the
		// finally block clears it even when an assertion fails. The version button after the
		// finally therefore runs with it cleared and must toast that the app is current.
		System.setProperty("stub.version", "9.9");
		try {
			main = start(MainActivity.class, "id", "3");
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The download dialog replaces the question, so the test waits for the latest dialog
			// to be a different object than ask rather than for a non-null one.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
			AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
			// next waits until the screen starts an activity, so the file and progress checks
			// below run only after the install intent was issued.
			Intent install = next(main);
			File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "down/xfgs.apk");
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(Uri.fromFile(apk), install.getData());
			// The whole 4096-byte body sits under files/down/xfgs.apk, and the dialog's bar reads
			// 100, before install is asked for.
			assertEquals(4096, apk.length());
			assertEquals(100, ((ProgressBar) download.findViewById(R.id.bm_update_progress)).getProgress());
		} finally {
			System.clearProperty("stub.version");
		}
		// main is declared before the try so it can be used here, after the property is cleared.
		click(main, R.id.account_activity_version_but);
		waitForToast("当前已经是最新版本了！");
	}

	@Test
	public void job26_pushBadgesShowStoreAndClear() throws Exception {
		storeUser(BUYER);
		MainActivity main = start(MainActivity.class, "id", "1");
		push(MainActivity.CUSTOM_ORDER_ACTION, 2);
		push(MainActivity.CUSTOM_MESSAGE_ACTION, 3);
		push(MainActivity.CUSTOM_POINT_ACTION, 3);
		// An order push badges the order tab; message and point pushes both show on the my tab
		// badge.
		assertTrue(badge(main, R.id.menu_order_but) && badge(main, R.id.menu_my_but));
		click(main, R.id.menu_order_but);
		// Opening the order tab hides its badge and clears the stored order flag that later
		// screens read.
		waitFor(() -> !badge(main, R.id.menu_order_but));
		assertFalse(store().getStoreBoolean(MainActivity.CUSTOM_ORDER_ACTION));
		// While the order tab is open, a new order push leaves its badge hidden.
		push(MainActivity.CUSTOM_ORDER_ACTION, 2);
		assertFalse(badge(main, R.id.menu_order_but));
		click(main, R.id.menu_my_but);
		// The account page's views exist only once the tab has opened, so this waits for the
		// notify view before reading its badge.
		waitFor(() -> main.findViewById(R.id.account_activity_message_notify) != null);
		assertTrue(badge(main, R.id.account_activity_message_notify));
		// Opening messages clears only the message flag, so the my tab badge stays for the point
		// push still pending.
		click(main, R.id.account_activity_message_but);
		assertFalse(store().getStoreBoolean(MainActivity.CUSTOM_MESSAGE_ACTION));
		assertTrue(badge(main, R.id.menu_my_but));

		// A second main screen reads the stored flags: the cleared order flag keeps that badge
		// off, while the point flag still shows on both the my tab and the point row.
		MainActivity again = start(MainActivity.class, "id", "2");
		click(again, R.id.menu_my_but);
		waitFor(() -> again.findViewById(R.id.account_activity_point_notify) != null);
		assertFalse(badge(again, R.id.menu_order_but));
		assertTrue(badge(again, R.id.menu_my_but) && badge(again, R.id.account_activity_point_notify));
		// Here the order tab is not the one selected, so an order push shows its badge again.
		push(MainActivity.CUSTOM_ORDER_ACTION, 2);
		assertTrue(badge(again, R.id.menu_order_but));
		click(again, R.id.account_activity_recode_but);
		// Opening the point record clears the last flag, which hides the my tab badge too.
		assertFalse(badge(again, R.id.menu_my_but) || badge(again, R.id.account_activity_point_notify));
		assertFalse(store().getStoreBoolean(MainActivity.CUSTOM_POINT_ACTION));
	}

	@Test
	public void job27_aliasIsUserIdAndScreensReportResumeAndPause() throws Exception {
		// A freshly registered buyer has a uid no earlier test stored, so the alias check can't
		// pass on a value left behind.
		JSONObject user = storeUser(newBuyer());
		// The count is read as a base before setup because other tests also resume and pause
		// screens.
		int resumed = JPushInterface.resumedCount;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id", "1");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// The alias is bm_userid_ followed by the stored user's uid.
		assertEquals("bm_userid_" + user.getString("uid"), JPushInterface.getAlias());
		assertSame(main.get(), JPushInterface.lastContext);
		// setup resumes once and pause takes the count back to the base, so each resume is matched
		// by a pause.
		assertEquals(resumed + 1, JPushInterface.resumedCount);
		main.pause();
		assertEquals(resumed, JPushInterface.resumedCount);
		// The share screen reports its resume and pause as well, not only the main screen.
		ActivityController<MoreShareActivity> share = Robolectric.buildActivity(MoreShareActivity.class).setup();
		assertSame(share.get(), JPushInterface.lastContext);
		share.pause();
		assertEquals(resumed, JPushInterface.resumedCount);
	}

	@Test
	public void job28_backTwiceWithin2sClosesAnyScreen() throws Exception {
		// Both screens are started before the loop; each then gets the same three presses.
		for (Activity screen : new Activity[] { start(MoreInviteActivity.class), start(MainActivity.class, "id", "1") }) {
			// The first press only toasts and leaves the screen open.
			back(screen);
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			assertFalse(screen.isFinishing());
			long first = System.currentTimeMillis(); // the screens time the window by the real clock
			// Waiting past 2.1 s lets the first press expire, so the next press again counts as a
			// first one and does not finish.
			waitFor(() -> System.currentTimeMillis() > first + 2100);
			back(screen);
			assertFalse(screen.isFinishing());
			// A third press, right after the second, finishes the screen.
			back(screen);
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void job29_inviteAndShareScreensOpen_returnClosesInvite() {
		MoreInviteActivity invite = start(MoreInviteActivity.class);
		assertTrue(shows(invite, "邀请好友注册商城，一起享受优惠。"));
		// The return button finishes the invite screen.
		click(invite, R.id.more_invite_activity_return);
		assertTrue(invite.isFinishing());
		assertTrue(shows(start(MoreShareActivity.class), "把商城分享给好友。"));
	}

	@Test
	public void job30_apiCallsReachServerAndAnswersReachHandler() throws Exception {
		String mobile = newBuyer();
		String token = server.tokenFor(mobile);
		// other keeps the buyer's last eight digits behind the prefix 137, giving an eleven-digit
		// phone that differs from the buyer's, for the captcha call.
		String other = "137" + mobile.substring(3);
		Context cxt = RuntimeEnvironment.getApplication();
		// Each entry runs one HttpUtils request with the given handler; EmptyEntity is enough
		// because these calls are only checked for not being refused.
		List<Consumer<Got<EmptyEntity>>> calls = List.of(
				h -> HttpUtils.doLoadSplash(cxt, h),
				h -> HttpUtils.doArea(cxt, h),
				h -> HttpUtils.doGoodsList(cxt, "1", "", h),
				h -> HttpUtils.doOrderList(cxt, "1", "10", token, h),
				h -> HttpUtils.doInvoiceList(cxt, token, h),
				h -> HttpUtils.doCaptchaUseToken(cxt, token, other, h));
		for (Consumer<Got<EmptyEntity>> call : calls) {
			// The braces make an anonymous subclass, so the type argument stays recorded in its
			// generic superclass instead of being erased.
			Got<EmptyEntity> got = new Got<EmptyEntity>() {};
			call.accept(got);
			// ok waits for an answer and fails if it is a BmErrorEntity.
			got.ok();
		}
		// The captcha call must have led the server to issue a code for other.
		assertNotNull(server.lastCode(other));
		Got<UserEntity> user = new Got<UserEntity>() {};
		HttpUtils.doUserInfo(cxt, token, user);
		// The user info fetched with the buyer's token names the buyer's mobile.
		assertEquals(mobile, user.ok().username);

		// A client aimed straight at the server URL, with an empty path and token, posts the about
		// form.
		BmHttpClient client = new BmHttpClient();
		client.setBaseUrl(server.url());
		RequestParams form = new RequestParams();
		form.put("c", "app");
		form.put("a", "aboutXF");
		Got<AboutEntity> about = new Got<AboutEntity>() {};
		client.addTimeOut();
		client.post(cxt, "", form, "", about);
		assertEquals(api("c=app&a=aboutXF").getJSONObject("response").getString("content"), about.ok().content);
		// get(null) works because client is a static field, reached by reflection to read the
		// Apache HttpParams behind it.
		Field shared = BmHttpClient.class.getDeclaredField("client");
		shared.setAccessible(true);
		HttpParams params = ((AsyncHttpClient) shared.get(null)).getHttpClient().getParams();
		// 60 * 1000 ms is the 60 s socket timeout expected after addTimeOut.
		assertEquals(60 * 1000, HttpConnectionParams.getSoTimeout(params));
		client.clearTimeOut();
		// a GET sends the token it is given as the X-DJT-TOKEN header
		RequestParams query = new RequestParams();
		query.put("c", "app");
		query.put("a", "reward");
		Got<EmptyEntity> reward = new Got<EmptyEntity>() {};
		client.get(cxt, "", query, token, reward);
		reward.ok();
		// The logged line joins the method, the query, the c and a values as app/reward and the
		// token, so it shows the params went in the address and the token was sent.
		assertTrue(server.requests().contains("GET /?" + query + " app/reward " + token));
	}

	/** Keeps what reaches the handler: the entity, the refusal or the odd body. */
	static class Got<T extends BmEntity> extends BmHttpResponseHandler<T> {
		/**
		 * Holds whatever the last callback delivered; null means nothing has arrived yet.
		 */
		Object value;

		@Override
		public void onSuccess(T result) {
			value = result;
		}

		@Override
		public void onFailure(BmErrorEntity error) {
			// Server refusals land here as BmErrorEntity, while bodies that aren't an entity
			// arrive through the Object overload.
			value = error;
		}

		@Override
		public void onFailure(Object error) {
			value = error;
		}

		Object await() {
			// Waits at most waitFor's 10 s limit.
			waitFor(() -> value != null);
			return value;
		}

		@SuppressWarnings("unchecked")
		T ok() {
			// Only a BmErrorEntity counts as refused here, and its text goes into the failure
			// message.
			assertFalse("refused: " + await(), value instanceof BmErrorEntity);
			return (T) value;
		}
	}

	/** Stores the user the server's login gives, as the login screen does. */
	private static JSONObject storeUser(String mobile) throws Exception {
		// The response object of the login call is what gets stored, as JSON text under the key
		// user.
		JSONObject user = api("c=user&a=login&user=" + mobile + "&pass=" + PASS).getJSONObject("response");
		store().setStore("user", user.toString());
		return user;
	}

	private static void push(String action, int id) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra("id", id).putExtra("changeIndex", -1));
		// A condition that already holds makes waitFor idle the main looper once, so the receivers
		// have run before the caller reads badges.
		waitFor(() -> true);
	}

	/** Whether the badge put over the view with this id is shown. */
	private static boolean badge(Activity activity, int id) {
		// Expects the view's parent to hold the BadgeView at index 1; isShown is false if the
		// badge or any ancestor is hidden.
		ViewGroup frame = (ViewGroup) activity.findViewById(id).getParent();
		return ((BadgeView) frame.getChildAt(1)).isShown();
	}

	private static void back(Activity activity) {
		// Only a key-down event is dispatched; the tested screens count that as a press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static boolean shows(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Only the first view with the text is checked for being shown.
		return !found.isEmpty() && found.get(0).isShown();
	}
}
