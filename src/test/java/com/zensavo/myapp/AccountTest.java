/*
 * Drives the account tab and its sub-pages end to end against a test server, using the inherited
 * helpers to log in, start activities, type, click and wait. Each test usually makes a fresh buyer
 * and sets up server state with direct api calls or finishedOrder. It then opens MainActivity on
 * tab "3" and checks both the shown text and what server.user or the cached user JSON holds.
 * Sub-pages open inside the same MainActivity, so open waits for a view id from the target page
 * rather than for a new activity.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensavo.myapp.activity.LoginActivity;
import com.zensavo.myapp.activity.MainActivity;
import com.zensavo.myapp.utils.Utils;

import java.time.Duration;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15-24: the account tab and its pages. */
public class AccountTest extends AppTestBase {
	/**
	 * Mobile of a second seller, whose token confirms orders in finishedOrder; SELLER and BUYER
	 * are inherited.
	 */
	private static final String SELLER2 = "13800000003";

	@Test
	public void job15_accountShowsRefreshedUserAndLogoutClearsIt() throws Exception {
		String m = newBuyer();
		login(m, PASS);
		finishedOrder(m, "8", "4", SELLER2); // 512 + 50 first-order bonus: level 2
		MainActivity main = accountPage();
		assertEquals(m, text(main, R.id.account_activity_phone_text));
		assertEquals("用户" + m.substring(7), text(main, R.id.account_activity_name_text));
		assertEquals("当前积分：562", text(main, R.id.account_activity_point_text));
		assertEquals("1.0", text(main, R.id.account_activity_version_text));
		assertEquals(R.drawable.l2, levelImage(main));
		// The cached user must already carry the refreshed point total, not the value it had at
		// login.
		JSONObject stored = storedUser();
		assertEquals("562", stored.getString("point"));
		assertFalse(stored.getString("token").isEmpty());
		// No log line may contain the session token.
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			assertFalse(log.msg, log.msg.contains(stored.getString("token")));
		}
		click(main, R.id.account_activity_loginout_but);
		Intent intent = next(main, LoginActivity.class);
		// Logging out goes to LoginActivity with id "0" and leaves no cached user, which getUser
		// reads as "".
		assertEquals("0", intent.getStringExtra("id"));
		assertEquals("", Utils.getUser(store()));
	}

	@Test
	public void job15_levelImageFollowsHigherLevels() throws Exception {
		String gold = newBuyer(), diamond = newBuyer();
		finishedOrder(gold, "7", "23", SELLER2); // 2047 + 50: level 3
		finishedOrder(diamond, "8", "79", SELLER2); // 10112 + 50: level 4
		// account logs in the given buyer first, so each image reflects that user's own point
		// total.
		assertEquals(R.drawable.l3, levelImage(account(gold)));
		assertEquals(R.drawable.l4, levelImage(account(diamond)));
	}

	@Test
	public void job15_afterRegistrationInfoPageOpensOnce() throws Exception {
		String m = newBuyer();
		login(m, PASS);
		// This flag makes the account tab open the info page instead of itself.
		store().setStore("jumpAccountInfo", true);
		MainActivity first = start(MainActivity.class, "id", "3");
		// The info page's save button appearing shows MainActivity went straight to the info page.
		waitFor(() -> first.findViewById(R.id.account_finishinfo_activity_save_but) != null);
		assertEquals(m, text(first, R.id.account_finishinfo_activity_mobile_edit));
		// The flag is cleared once used, so the next open at 755 stays on the account page.
		assertFalse(store().getStoreBoolean("jumpAccountInfo"));
		MainActivity second = accountPage();
		assertNull(second.findViewById(R.id.account_finishinfo_activity_save_but));
	}

	@Test
	public void job16_infoSavedOnServerAndCached() throws Exception {
		String m = newBuyer(), contact = newPhone();
		MainActivity main = account(m);
		open(main, R.id.account_activity_info_but, R.id.account_finishinfo_activity_save_but);
		assertEquals("用户" + m.substring(7), text(main, R.id.account_finishinfo_activity_nickname_edit));
		assertEquals(m, text(main, R.id.account_finishinfo_activity_mobile_edit));
		// The invite code can be edited while the user has none yet.
		assertTrue(main.findViewById(R.id.account_finishinfo_activity_invitecode_edit).isEnabled());
		type(main, R.id.account_finishinfo_activity_nickname_edit, "小王");
		type(main, R.id.account_finishinfo_activity_mobile_edit, contact);
		type(main, R.id.account_finishinfo_activity_invitecode_edit, "INV16");
		click(main, R.id.account_finishinfo_activity_save_but);
		waitForToast("修改资料成功");
		// After a successful save the tab returns to the account page.
		waitFor(() -> main.findViewById(R.id.account_activity_phone_text) != null);
		JSONObject user = server.user(m);
		assertEquals("小王", user.getString("nickname"));
		assertEquals(contact, user.getString("mobile"));
		assertEquals("INV16", user.getString("invitecode"));
		JSONObject stored = storedUser();
		assertEquals("小王", stored.getString("nickname"));
		assertEquals(contact, stored.getString("mobile"));
		assertEquals("INV16", stored.getString("invitecode"));
		// The cache keeps the token while the other fields are replaced.
		assertFalse(stored.getString("token").isEmpty());
	}

	@Test
	public void job16_inviteCodeLockedAndRefusedSaveKeepsCache() throws Exception {
		String m = newBuyer();
		// Setting the invite code on the server before logging in means the cached user already
		// has it when the page opens.
		api("c=User&a=modMyInfo&token=" + server.tokenFor(m) + "&nickname=甲&invitecode=INV9");
		MainActivity main = account(m);
		open(main, R.id.account_activity_info_but, R.id.account_finishinfo_activity_save_but);
		assertEquals("INV9", text(main, R.id.account_finishinfo_activity_invitecode_edit));
		// Once an invite code is set, its field is locked.
		assertFalse(main.findViewById(R.id.account_finishinfo_activity_invitecode_edit).isEnabled());
		type(main, R.id.account_finishinfo_activity_nickname_edit, "");
		click(main, R.id.account_finishinfo_activity_save_but);
		waitForToast("昵称不能为空");
		// The save button is still shown, so the page did not close on the refusal.
		assertTrue(main.findViewById(R.id.account_finishinfo_activity_save_but).isShown());
		assertEquals("甲", storedUser().getString("nickname"));
		assertEquals("甲", server.user(m).getString("nickname"));
	}

	@Test
	public void job17_newPasswordLogsIn() throws Exception {
		String m = newBuyer();
		MainActivity main = account(m);
		open(main, R.id.account_activity_modpwd_but, R.id.account_modpwd_activity_but);
		password(main, PASS, "654321", "654321");
		// A password change leads to LoginActivity and drops the cached user.
		next(main, LoginActivity.class);
		waitForToast("密码修改成功");
		assertEquals("", Utils.getUser(store()));
		// The test expects "201" for an accepted login and "400" for a refused one.
		assertEquals("201", loginCode(m, "654321"));
		assertEquals("400", loginCode(m, PASS));
	}

	@Test
	public void job17_emptyMismatchedOrWrongOldPasswordRefused() throws Exception {
		String m = newBuyer();
		MainActivity main = account(m);
		open(main, R.id.account_activity_modpwd_but, R.id.account_modpwd_activity_but);
		// Each refusal's toast is awaited before the next try, so the three messages are checked
		// in order.
		password(main, PASS, "654321", "");
		waitForToast("旧密码，新密码，重复密码不能为空");
		password(main, PASS, "654321", "654322");
		waitForToast("两次输入的新密码不一致");
		password(main, "000000", "654321", "654321");
		waitForToast("原密码错误");
		// None of the three attempts started another activity.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(Utils.getUser(store()).isEmpty());
		// The old password still logs in, so nothing reached the server.
		assertEquals("201", loginCode(m, PASS));
	}

	@Test
	public void job18_newPhoneLogsIn() throws Exception {
		String m = newBuyer(), p = newPhone();
		MainActivity main = account(m);
		open(main, R.id.account_activity_modphone_but, R.id.account_modphone_activity_save_but);
		type(main, R.id.account_modphone_activity_phone_edit, p);
		click(main, R.id.account_modphone_activity_captcha_but);
		waitForToast("验证码已经发送成功，等待接收短信");
		// After sending, the captcha button is disabled.
		assertFalse(main.findViewById(R.id.account_modphone_activity_captcha_but).isEnabled());
		// server.lastCode reads the code the test server sent to p.
		type(main, R.id.account_modphone_activity_captcha_edit, server.lastCode(p));
		type(main, R.id.account_modphone_activity_pwd_edit, PASS);
		click(main, R.id.account_modphone_activity_save_but);
		next(main, LoginActivity.class);
		assertEquals("", Utils.getUser(store()));
		assertEquals("201", loginCode(p, PASS));
		// The old mobile no longer logs in, so the account moved rather than being copied.
		assertEquals("400", loginCode(m, PASS));
	}

	@Test
	public void job18_emptyFieldsOrWrongPasswordRefused() throws Exception {
		String m = newBuyer(), p = newPhone();
		MainActivity main = account(m);
		open(main, R.id.account_activity_modphone_but, R.id.account_modphone_activity_save_but);
		// A captcha request with an empty phone is refused before anything is sent.
		click(main, R.id.account_modphone_activity_captcha_but);
		waitForToast("请输入手机号");
		type(main, R.id.account_modphone_activity_phone_edit, p);
		type(main, R.id.account_modphone_activity_pwd_edit, PASS);
		click(main, R.id.account_modphone_activity_save_but);
		// Saving without a captcha is refused.
		waitForToast("[手机号 密码 验证码]不能为空");
		// The captcha is requested through the api, so the refusal below can only come from the
		// wrong password.
		api("c=user&a=sendCaptcha&mobile=" + p);
		type(main, R.id.account_modphone_activity_captcha_edit, server.lastCode(p));
		type(main, R.id.account_modphone_activity_pwd_edit, "000000");
		click(main, R.id.account_modphone_activity_save_but);
		waitForToast("登录密码错误");
		assertNull(shadowOf(main).getNextStartedActivity());
		// No user exists under the new mobile.
		assertNull(server.user(p));
		assertFalse(Utils.getUser(store()).isEmpty());
	}

	@Test
	public void job19_pointRecordsFromServer() throws Exception {
		String m = newBuyer();
		String oid = finishedOrder(m, "1", "2", SELLER); // 17.00 yuan
		MainActivity main = account(m);
		open(main, R.id.account_activity_recode_but, R.id.account_recode_info_list);
		waitFor(() -> rows(main, R.id.account_recode_info_list) == 2);
		// The first-order bonus is at row 0 and the order's own record at row 1.
		assertEquals("今日首单奖励", row(main, R.id.account_recode_info_list, 0, R.id.recode_list_item_desc_text));
		assertEquals("+50", row(main, R.id.account_recode_info_list, 0, R.id.recode_list_item_point_text));
		assertEquals("订单 " + oid + " 完成获得积分", row(main, R.id.account_recode_info_list, 1, R.id.recode_list_item_desc_text));
		assertEquals("+17", row(main, R.id.account_recode_info_list, 1, R.id.recode_list_item_point_text));
		assertFalse(row(main, R.id.account_recode_info_list, 1, R.id.recode_list_item_time_text).isEmpty());
	}

	@Test
	public void job19_nextRecordsPageOnScrollToTheEnd() throws Exception {
		String m = newBuyer();
		for (int i = 0; i < 10; i++) {
			finishedOrder(m, "1", "1", SELLER); // with the first-order bonus: 11 records
		}
		MainActivity main = account(m);
		open(main, R.id.account_activity_recode_but, R.id.account_recode_info_list);
		ListView list = main.findViewById(R.id.account_recode_info_list);
		// The test expects 10 rows on the first page, leaving one record for the next page.
		waitFor(() -> list.getCount() == 10);
		// Selecting the last row and waiting until it is visible puts the list at its end, so the
		// fling reaches the end and loads the next page.
		list.setSelection(9);
		waitFor(() -> list.getLastVisiblePosition() == 9);
		list.fling(2000);
		waitFor(() -> list.getCount() == 11);
		HashSet<String> records = new HashSet<>();
		for (int i = 0; i < 11; i++) {
			records.add(row(main, R.id.account_recode_info_list, i, R.id.recode_list_item_desc_text));
		}
		// Eleven distinct descriptions show that the second page added the remaining record
		// without repeating a row.
		assertEquals(11, records.size());
	}

	@Test
	public void job20_messagesFromServer() throws Exception {
		String m = newBuyer();
		// The order is only placed, not finished, which is enough for the submitted message.
		String oid = placeOrder(m, "1", "1");
		MainActivity main = account(m);
		open(main, R.id.account_activity_message_but, R.id.account_message_activity_list);
		waitFor(() -> rows(main, R.id.account_message_activity_list) == 1);
		assertEquals("订单已提交", row(main, R.id.account_message_activity_list, 0, R.id.message_list_item_title_text));
		assertTrue(row(main, R.id.account_message_activity_list, 0, R.id.message_list_item_content_text).contains(oid));
		assertFalse(row(main, R.id.account_message_activity_list, 0, R.id.message_list_item_time_text).isEmpty());
	}

	@Test
	public void job21_pointLevelsFromServer() throws Exception {
		MainActivity main = account(BUYER);
		open(main, R.id.account_activity_level_tv, R.id.account_point_activity_list);
		// The test expects four levels from the server, with the last one starting at 10000
		// points.
		waitFor(() -> rows(main, R.id.account_point_activity_list) == 4);
		assertEquals("普通会员", row(main, R.id.account_point_activity_list, 0, R.id.point_list_item_desc_text));
		assertEquals("钻石会员", row(main, R.id.account_point_activity_list, 3, R.id.point_list_item_desc_text));
		assertEquals("10000", row(main, R.id.account_point_activity_list, 3, R.id.point_list_item_point_text));
	}

	@Test
	public void job22_invoiceWithEarlierTitleReachesServer() throws Exception {
		String m = newBuyer();
		// An invoice added through the api gives the add page an earlier title to offer.
		api("c=invoice&a=addInvoice&token=" + server.tokenFor(m) + "&title=甲公司&amount=10");
		MainActivity main = account(m);
		open(main, R.id.account_activity_invoice_but, R.id.invoice_list_activity_data_list);
		waitFor(() -> rows(main, R.id.invoice_list_activity_data_list) == 1);
		assertEquals("发票抬头：甲公司", row(main, R.id.invoice_list_activity_data_list, 0, R.id.invoice_list_item_title_text));
		assertEquals("发票金额：10.00", row(main, R.id.invoice_list_activity_data_list, 0, R.id.invoice_list_item_amount_text));
		open(main, R.id.account_invoice_list_activity_add_but, R.id.account_invoice_activity_submit);
		Spinner spinner = main.findViewById(R.id.account_invoice_activity_spinner);
		assertEquals(2, spinner.getCount());
		// The earlier title is at position 1 of the spinner's two items.
		assertEquals("甲公司", spinner.getItemAtPosition(1));
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a real pick passes the row's view
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the layout pass that reports it
		System.clearProperty("robolectric.useRealSpinnerSelection");
		// Picking a title from the spinner copies it into the title field.
		waitFor(() -> text(main, R.id.account_invoice_activity_title_edit).equals("甲公司"));
		// "88.5" is stored by the server as "88.50".
		type(main, R.id.account_invoice_activity_money_edit, "88.5");
		click(main, R.id.account_invoice_activity_submit);
		waitForToast("发票提交成功");
		// After submitting, the page returns to the list, which must have reloaded both invoices.
		waitFor(() -> main.findViewById(R.id.invoice_list_activity_data_list) != null
				&& rows(main, R.id.invoice_list_activity_data_list) == 2);
		// The test takes the server list's first entry as the invoice just submitted.
		JSONObject newest = api("c=invoice&a=invoiceList&token=" + server.tokenFor(m))
				.getJSONObject("response").getJSONArray("list").getJSONObject(0);
		assertEquals("甲公司", newest.getString("title"));
		assertEquals("88.50", newest.getString("amount"));
	}

	@Test
	public void job22_emptyTitleOrAmountToastsAndSendsNothing() throws Exception {
		String m = newBuyer();
		MainActivity main = account(m);
		// The add button is awaited here because the list starts empty.
		open(main, R.id.account_activity_invoice_but, R.id.account_invoice_list_activity_add_but);
		open(main, R.id.account_invoice_list_activity_add_but, R.id.account_invoice_activity_submit);
		type(main, R.id.account_invoice_activity_money_edit, "5");
		click(main, R.id.account_invoice_activity_submit);
		waitForToast("发票抬头或金额不能为空");
		// Clearing the shown toasts stops the second wait from being met by the first toast.
		ShadowToast.reset();
		type(main, R.id.account_invoice_activity_money_edit, "");
		type(main, R.id.account_invoice_activity_title_edit, "乙公司");
		click(main, R.id.account_invoice_activity_submit);
		waitForToast("发票抬头或金额不能为空");
		// The server has no invoices, so neither tap sent anything.
		assertEquals(0, api("c=invoice&a=invoiceList&token=" + server.tokenFor(m))
				.getJSONObject("response").getJSONArray("list").length());
	}

	@Test
	public void job23_rewardPageShowsServerHtml() throws Exception {
		MainActivity main = account(BUYER);
		open(main, R.id.account_activity_reward_but, R.id.reward_activity_text);
		// The text starts with the page heading.
		waitFor(() -> text(main, R.id.reward_activity_text).startsWith("积分奖励"));
		// The absence of "<" shows the server's HTML was rendered rather than shown as markup.
		assertFalse(text(main, R.id.reward_activity_text).contains("<"));
	}

	@Test
	public void job24_aboutPageShowsServerHtml() throws Exception {
		MainActivity main = account(BUYER);
		open(main, R.id.account_activity_about_but, R.id.about_us_activity_text);
		waitFor(() -> text(main, R.id.about_us_activity_text).startsWith("关于我们"));
		assertFalse(text(main, R.id.about_us_activity_text).contains("<"));
	}

	/** Logs in and shows the account tab once it shows the server's user. */
	private static MainActivity account(String mobile) throws Exception {
		// The login must come before accountPage so the tab has a user to show.
		login(mobile, PASS);
		return accountPage();
	}

	private static MainActivity accountPage() {
		MainActivity main = start(MainActivity.class, "id", "3");
		// The phone text fills in only once the user is shown, so a non-empty value means the page
		// has loaded.
		waitFor(() -> main.findViewById(R.id.account_activity_phone_text) != null
				&& !text(main, R.id.account_activity_phone_text).isEmpty());
		return main;
	}

	private static void open(Activity a, int button, int view) {
		// The target view appearing means the sub-page has replaced the current one.
		click(a, button);
		waitFor(() -> a.findViewById(view) != null);
	}

	private static void password(Activity a, String old, String pass, String again) {
		// Fields are filled in the order old, new, repeat, then submitted.
		type(a, R.id.account_modpwd_activity_old_edit, old);
		type(a, R.id.account_modpwd_activity_new_edit, pass);
		type(a, R.id.account_modpwd_activity_new2_edit, again);
		click(a, R.id.account_modpwd_activity_but);
	}

	private static int levelImage(Activity a) {
		ImageView img = a.findViewById(R.id.account_activity_level_img);
		// getCreatedFromResId gives the resource the drawable was loaded from, so tests compare it
		// with R.drawable ids.
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	private static JSONObject storedUser() throws Exception {
		// This throws on an empty cache, so it is only called while a user is logged in.
		return new JSONObject(Utils.getUser(store()));
	}

	private static int rows(Activity a, int list) {
		// The adapter count includes rows that are not laid out on screen.
		return ((ListView) a.findViewById(list)).getAdapter().getCount();
	}

	private static String row(Activity a, int list, int i, int field) {
		ListView lv = a.findViewById(list);
		// Building the row from the adapter with no recycled view also works for rows scrolled out
		// of sight.
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(field)).getText().toString();
	}

	private static String placeOrder(String buyer, String goods, String number) throws Exception {
		// The order is a one-item cart with an empty skuid, passed to the inherited two-argument
		// placeOrder.
		return placeOrder(buyer, "[{\"goodsid\":\"" + goods + "\",\"skuid\":\"\",\"number\":\"" + number + "\"}]");
	}

	/** Places an order and takes it through confirm, offline payment and finish on the server. */
	private static String finishedOrder(String buyer, String goods, String number, String seller) throws Exception {
		String oid = placeOrder(buyer, goods, number), t = server.tokenFor(buyer);
		// The seller confirms first, then the buyer pays offline and finishes; points and records
		// are checked only after the finish.
		api("c=order&a=confirmOrder&orderid=" + oid + "&token=" + server.tokenFor(seller));
		api("c=order&a=offlinePayOrder&orderid=" + oid + "&token=" + t);
		api("c=order&a=finishOrder&orderid=" + oid + "&token=" + t);
		return oid;
	}
}
