/*
 * Walks the first screens as a user would: the splash screen, login, registration with a captcha,
 * the agreement page, password reset and picking an area. Each test starts a screen, types and
 * clicks, then checks the screen it opens through assertNext, the toast it shows, the stored user
 * and keys read through Utils and store, and the server through api, server.lastCode and
 * server.user. The error cases check that the screen stays open, nothing is stored and the server
 * keeps its old state. SENT is the toast both captcha screens show once a code has been sent.
 */
package com.zensavo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavo.myapp.activity.LoadActivity;
import com.zensavo.myapp.activity.LoginActivity;
import com.zensavo.myapp.activity.LoginAgreementActivity;
import com.zensavo.myapp.activity.LoginGetPwdActivity;
import com.zensavo.myapp.activity.LoginRegesterActivity;
import com.zensavo.myapp.activity.MainActivity;
import com.zensavo.myapp.activity.SelectAreaActivity;
import com.zensavo.myapp.utils.Utils;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 1-6: splash, login, register, agreement, password reset and area selection. */
public class LoginFlowTest extends AppTestBase {
	private static final String SENT = "验证码已经发送成功，等待接收短信";

	@Test
	public void job01_splashCachesImageAndForwardsToLoginAfterDelay() {
		// assertNext waits for the forward, so the elapsed time must be at least the 1.5 s splash
		// delay.
		long begin = System.currentTimeMillis();
		LoadActivity load = start(LoadActivity.class);
		assertNext(load, LoginActivity.class);
		assertTrue(System.currentTimeMillis() - begin >= 1500);
		// The splash image URL is kept under the key splash, and the image view gets a drawable
		// once it has loaded.
		assertEquals(server.url() + "img/splash.png", store().getStore("splash"));
		waitFor(() -> ((ImageView) load.findViewById(R.id.load_activity_background_img)).getDrawable() != null);
	}

	@Test
	public void job01_splashWithStoredUserTapOpensMainOnceAtOnce() throws Exception {
		// With a user stored, tapping the welcome text opens main at once with id 0 and finishes
		// the splash.
		Utils.setUser(store(), server.user(BUYER).toString());
		long begin = System.currentTimeMillis();
		LoadActivity load = start(LoadActivity.class);
		click(load, R.id.load_activity_welcome_text);
		// getNextStartedActivity removes the intent it returns, so the later null shows the timer
		// started nothing more.
		Intent intent = shadowOf(load).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("0", intent.getStringExtra("id"));
		assertTrue(load.isFinishing());
		waitFor(() -> System.currentTimeMillis() > begin + 2500); // past the 1.5 s timer
		assertNull(shadowOf(load).getNextStartedActivity());
	}

	@Test
	public void job02_loginStoresUserAndOpensAreas() throws Exception {
		String phone = newBuyer();
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.login_activity_phone_edit, phone);
		type(login, R.id.login_activity_pwd_edit, PASS);
		click(login, R.id.login_activity_login_but);
		assertNext(login, SelectAreaActivity.class);
		// The stored token must be one the server accepts for this phone, checked through
		// userinfo.
		String token = new JSONObject(Utils.getUser(store())).getString("token");
		assertEquals(phone, api("c=user&a=userinfo&token=" + token).getJSONObject("response").getString("mobile"));
		// the password goes in a form post, not in the address
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST / user/login")));
	}

	@Test
	public void job02_emptyFieldOrWrongPasswordToastsAndStays() {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.login_activity_phone_edit, BUYER);
		// With only the phone filled, the empty-fields toast shows.
		click(login, R.id.login_activity_login_but);
		waitForToast("用户名和密码不能为空");
		// PASS with 9 appended is a wrong password for the seeded buyer.
		type(login, R.id.login_activity_pwd_edit, PASS + "9");
		click(login, R.id.login_activity_login_but);
		waitForToast("手机号或密码错误");
		// A failed login opens no screen and stores no user.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", Utils.getUser(store()));
	}

	@Test
	public void job02_linksOpenRegisterAndReset() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login_activity_reg_but);
		assertNext(login, LoginRegesterActivity.class);
		// A new login screen is started because assertNext needs the first one to finish.
		login = start(LoginActivity.class);
		click(login, R.id.login_activity_pwd_but);
		assertNext(login, LoginGetPwdActivity.class);
	}

	@Test
	public void job03_registerStoresUserAndOpensAccountTab() throws Exception {
		String phone = newPhone();
		LoginRegesterActivity reg = start(LoginRegesterActivity.class);
		type(reg, R.id.login_regester_activity_phone_edit, phone);
		// Sending a code toasts, then shows 60秒 on the button and disables it.
		click(reg, R.id.login_regester_activity_getverify_but);
		waitForToast(SENT);
		Button code = reg.findViewById(R.id.login_regester_activity_getverify_but);
		waitFor(() -> code.getText().toString().equals("60秒"));
		assertFalse(code.isEnabled());
		type(reg, R.id.login_regester_activity_pwd_edit, PASS);
		// server.lastCode gives the captcha the server issued for this phone.
		type(reg, R.id.login_regester_activity_verify_edit, server.lastCode(phone));
		click(reg, R.id.login_regester_activity_reg_but);
		// Registering opens main with id 3, sets jumpAccountInfo and records the phone as a buyer
		// on the server.
		assertEquals("3", assertNext(reg, MainActivity.class).getStringExtra("id"));
		assertTrue(store().getStoreBoolean("jumpAccountInfo"));
		assertEquals(phone, new JSONObject(Utils.getUser(store())).getString("username"));
		assertEquals("buyer", server.user(phone).getString("rolecode"));
	}

	@Test
	public void job03_emptyFieldOrWrongCodeToastsAndStays() {
		String phone = newPhone();
		LoginRegesterActivity reg = start(LoginRegesterActivity.class);
		// The code button with no phone entered asks for one.
		click(reg, R.id.login_regester_activity_getverify_but);
		waitForToast("请输入手机号");
		type(reg, R.id.login_regester_activity_phone_edit, phone);
		type(reg, R.id.login_regester_activity_pwd_edit, PASS);
		click(reg, R.id.login_regester_activity_reg_but);
		waitForToast("[用户名 密码 验证码]不能为空");
		// A wrong code is refused, and afterwards no user exists on the server or in the store.
		type(reg, R.id.login_regester_activity_verify_edit, "000000");
		click(reg, R.id.login_regester_activity_reg_but);
		waitForToast("验证码错误");
		assertNull(shadowOf(reg).getNextStartedActivity());
		assertEquals("", Utils.getUser(store()));
		assertNull(server.user(phone));
	}

	@Test
	public void job04_agreementShowsServerHtmlAndReturnsToRegister() throws Exception {
		LoginRegesterActivity reg = start(LoginRegesterActivity.class);
		click(reg, R.id.login_regester_activity_xy_text);
		assertNext(reg, LoginAgreementActivity.class);
		String html = api("c=app&a=agreement").getJSONObject("response").getString("html");
		// The regex keeps only the paragraph text; for example <h1>T</h1><p>terms</p> gives terms.
		String body = html.replaceAll(".*<p>|</p>.*", "");
		LoginAgreementActivity xy = start(LoginAgreementActivity.class);
		waitFor(() -> text(xy, R.id.login_xy_activity_text).contains(body));
		// The shown text has no <, so the HTML was rendered rather than shown as markup.
		assertFalse(text(xy, R.id.login_xy_activity_text).contains("<"));
		click(xy, R.id.login_xy_activity_return);
		// Return starts the register screen as well as finishing this one.
		assertNext(xy, LoginRegesterActivity.class);
	}

	@Test
	public void job05_resetPasswordThenOnlyNewOneLogsIn() throws Exception {
		String phone = newBuyer();
		LoginGetPwdActivity reset = start(LoginGetPwdActivity.class);
		type(reset, R.id.login_getpwd_activity_phone_edit, phone);
		click(reset, R.id.login_getpwd_activity_verify_but);
		waitForToast(SENT);
		type(reset, R.id.getpwd_activity_pwd_edit, "654321");
		type(reset, R.id.login_getpwd_activity_verify_edit, server.lastCode(phone));
		click(reset, R.id.login_getpwd_activity_getpwd_but);
		assertNext(reset, LoginActivity.class);
		// Only the new password logs in: it gets 201 while the old one gets 400.
		assertEquals("201", loginCode(phone, "654321"));
		assertEquals("400", loginCode(phone, PASS));
	}

	@Test
	public void job05_emptyFieldOrWrongCodeKeepsOldPassword() throws Exception {
		String phone = newBuyer();
		LoginGetPwdActivity reset = start(LoginGetPwdActivity.class);
		click(reset, R.id.login_getpwd_activity_verify_but);
		waitForToast("请输入手机号");
		type(reset, R.id.login_getpwd_activity_phone_edit, phone);
		type(reset, R.id.getpwd_activity_pwd_edit, "654321");
		click(reset, R.id.login_getpwd_activity_getpwd_but);
		waitForToast("[手机号 密码 验证码]不能为空");
		type(reset, R.id.login_getpwd_activity_verify_edit, "000000");
		click(reset, R.id.login_getpwd_activity_getpwd_but);
		waitForToast("验证码错误");
		assertNull(shadowOf(reset).getNextStartedActivity());
		// After the refused reset the old password still logs in.
		assertEquals("201", loginCode(phone, PASS));
	}

	@Test
	public void job05_codeButtonCountsDownThenRestores() {
		LoginGetPwdActivity reset = start(LoginGetPwdActivity.class);
		type(reset, R.id.login_getpwd_activity_phone_edit, newPhone());
		click(reset, R.id.login_getpwd_activity_verify_but);
		Button code = reset.findViewById(R.id.login_getpwd_activity_verify_but);
		waitFor(() -> code.getText().toString().equals("60秒"));
		assertFalse(code.isEnabled());
		// idleFor moves the looper's clock, so one second ticks to 59秒 and sixty more end the
		// countdown, restoring the label and the button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59秒", code.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("发送验证码", code.getText().toString());
		assertTrue(code.isEnabled());
	}

	@Test
	public void job06_areaTapStoresAreaAndOpensMain() throws Exception {
		// The top-level areas come from pid 0 and are compared row by row with the adapter.
		JSONArray areas = api("c=class&a=arealist&pid=0").getJSONObject("response").getJSONArray("list");
		SelectAreaActivity select = start(SelectAreaActivity.class, "id", "0");
		ListView list = select.findViewById(R.id.area_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(areas.length(), list.getAdapter().getCount());
		View row = null;
		for (int i = 0; i < areas.length(); i++) {
			// getView with no view to reuse builds each row; the last one built is the view passed
			// to the click.
			row = list.getAdapter().getView(i, null, list);
			assertEquals(areas.getJSONObject(i).getString("name"),
					((TextView) row.findViewById(R.id.area_item_text)).getText().toString());
		}
		int last = areas.length() - 1;
		// Clicking the last area stores its id under areaId and opens main with id 0.
		list.performItemClick(row, last, last);
		assertEquals("0", assertNext(select, MainActivity.class).getStringExtra("id"));
		assertEquals(areas.getJSONObject(last).getString("id"), store().getStore("areaId"));
	}

	/** Waits for the next started screen, checks its class and returns its intent. */
	private static Intent assertNext(Activity from, Class<?> type) {
		Intent intent = next(from, type);
		// Each forward also finishes the screen it came from.
		assertTrue(from.isFinishing());
		return intent;
	}
}
