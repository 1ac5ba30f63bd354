package com.zensavo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavo.myapp.activity.MainActivity;
import com.zensavo.myapp.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11-14: the order list, the order detail and its actions, editing the price and paying. */
public class OrderFlowTest extends AppTestBase {
	private static final String ONE = "[{\"goodsid\":\"1\",\"skuid\":\"\",\"number\":\"2\"}]";
	private static final int[] ACTIONS = { R.id.order_detail_activity_cancel_but, R.id.order_detail_activity_mod_but,
			R.id.order_detail_activity_pay_but, R.id.order_detail_activity_confirm_but,
			R.id.order_detail_activity_finished_but };
	private static final String[] NAMES = { "cancel", "mod", "pay", "confirm", "finish" };

	@Test
	public void job11_listShowsOwnOrdersNewestFirstAndRowOpensDetail() throws Exception {
		String buyer = newBuyer();
		placeOrder(buyer, ONE);
		String second = placeOrder(buyer, "[{\"goodsid\":\"3\",\"skuid\":\"\",\"number\":\"1\"}]");
		login(buyer, PASS);
		MainActivity main = start(MainActivity.class, "id", "2");
		ListView list = main.findViewById(R.id.order_activity_data_list);
		waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
		View row = list.getChildAt(0);
		assertEquals("订单编号：" + second, rowCode(list, 0));
		assertEquals("卖家：鲜果农庄", ((TextView) row.findViewById(R.id.order_list_item_seller_text)).getText().toString());
		row.findViewById(R.id.order_list_item_ll).performClick();
		loaded(main, "待卖家确认");
		assertEquals("订单编号：" + second, text(main, R.id.order_detail_code_text));
	}

	@Test
	public void job11_storedOrderIdOpensThatDetailOnce() throws Exception {
		String buyer = newBuyer();
		String oid = placeOrder(buyer, ONE);
		login(buyer, PASS);
		MainActivity main = open(oid, "待卖家确认");
		assertEquals("订单编号：" + oid, text(main, R.id.order_detail_code_text));
		assertEquals("", Utils.getOrderId(store()));
	}

	@Test
	public void job11_scrollToEndLoadsNextPageAndPullRefreshes() throws Exception {
		String buyer = newBuyer();
		for (int i = 0; i < 11; i++) {
			placeOrder(buyer, ONE);
		}
		String token = login(buyer, PASS).getString("token");
		MainActivity main = start(MainActivity.class, "id", "2");
		ListView list = main.findViewById(R.id.order_activity_data_list);
		waitFor(() -> list.getAdapter().getCount() == 10);
		list.setSelection(9);
		waitFor(() -> list.getLastVisiblePosition() == 9);
		list.fling(2000);
		waitFor(() -> list.getAdapter().getCount() == 11);
		// the empty page 3 ends the paging until a pull to refresh
		list.fling(2000);
		waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("page=3") && r.contains(token)));
		StartApp.settle(300);
		// rows are reused while scrolling back up
		list.setSelection(0);
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		String newest = placeOrder(buyer, ONE);
		View refresh = main.findViewById(R.id.refresh_layout);
		long t = SystemClock.uptimeMillis();
		synchronized (server) { // the emptied list scrolls before the answer comes
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
			for (int y = 90; y < 800; y += 40) {
				refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
			}
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
			waitFor(() -> list.getAdapter().getCount() == 0);
			list.scrollListBy(300);
		}
		waitFor(() -> list.getChildCount() > 0 && rowCode(list, 0).equals("订单编号：" + newest));
		assertEquals(10, list.getAdapter().getCount());
		list.setSelection(9);
		waitFor(() -> list.getLastVisiblePosition() == 9);
		list.fling(2000);
		waitFor(() -> list.getAdapter().getCount() == 12);
	}

	@Test
	public void job12_sellerSeesOwnActionsAndConfirmMovesOrder() throws Exception {
		String buyer = newBuyer();
		String oid = placeOrder(buyer, ONE);
		login(SELLER, PASS);
		MainActivity main = open(oid, "待卖家确认");
		assertEquals("cancel mod confirm", shown(main));
		assertFalse(main.findViewById(R.id.order_detail_activity_seller_phone).isShown());
		assertEquals("买家:" + server.user(buyer).getString("nickname"), text(main, R.id.order_detail_seller_text));
		click(main, R.id.order_detail_activity_confirm_but);
		waitForToast("操作完成");
		loaded(main, "待付款");
		assertEquals("", shown(main));
		assertEquals("confirmed", server.order(oid).getString("status"));
	}

	@Test
	public void job12_buyerActionsPerStateCancelAndFinishMoveOrder() throws Exception {
		String buyer = newBuyer();
		String placed = placeOrder(buyer, ONE);
		login(buyer, PASS);
		MainActivity main = open(placed, "待卖家确认");
		assertEquals("cancel", shown(main));
		assertEquals("卖家：鲜果农庄", text(main, R.id.order_detail_seller_text));
		// the seller cancels meanwhile: the server's refusal is shown
		act(SELLER, "cancelorder", placed);
		click(main, R.id.order_detail_activity_cancel_but);
		waitForToast("订单当前状态（已取消）不能进行此操作");

		String confirmed = confirmed(buyer);
		main = open(confirmed, "待付款");
		assertEquals("cancel pay", shown(main));
		click(main, R.id.order_detail_activity_cancel_but);
		loaded(main, "已取消");
		assertEquals("", shown(main));
		assertEquals("cancelled", server.order(confirmed).getString("status"));

		String paid = confirmed(buyer);
		act(buyer, "offlinePayOrder", paid);
		main = open(paid, "已付款");
		assertEquals("finish", shown(main));
		click(main, R.id.order_detail_activity_finished_but);
		loaded(main, "已完成");
		assertEquals("", shown(main));
		JSONObject order = server.order(paid);
		assertEquals("finished", order.getString("status"));
		assertEquals("获得积分：" + order.getString("money"), text(main, R.id.order_detail_money_text));
	}

	@Test
	public void job13_sellerEditsUnitPriceTotalFollowsAndServerStoresIt() throws Exception {
		String oid = placeOrder(newBuyer(), ONE);
		login(SELLER, PASS);
		MainActivity main = edit(oid);
		EditText unit = main.findViewById(R.id.order_edit_activity_price_edit);
		EditText total = main.findViewById(R.id.order_edit_activity_sumprice_edit);
		assertEquals("8.50", unit.getText().toString());
		assertEquals("17.00", text(main, R.id.order_edit_activity_sumprice_text));
		assertEquals("17.00", total.getText().toString());
		unit.requestFocus();
		unit.setText("");
		total.requestFocus();
		assertEquals("17.00", total.getText().toString());
		unit.requestFocus();
		unit.setText("7.25");
		total.requestFocus();
		assertEquals("14.50", total.getText().toString());
		click(main, R.id.order_edit_activity_save_but);
		loaded(main, "待卖家确认");
		JSONObject order = server.order(oid);
		assertEquals("14.50", order.getString("dealprice"));
		assertEquals("7.25", order.getJSONArray("goods").getJSONObject(0).getString("modprice"));
	}

	@Test
	public void job13_multiGoodsOrderEditsOnlyTotalAndRefusalStaysOnEdit() throws Exception {
		String oid = placeOrder(newBuyer(), "[{\"goodsid\":\"1\",\"skuid\":\"\",\"number\":\"2\"},"
				+ "{\"goodsid\":\"2\",\"skuid\":\"\",\"number\":\"1\"}]");
		login(SELLER, PASS);
		MainActivity main = edit(oid);
		assertFalse(main.findViewById(R.id.order_edit_activity_price_edit).isEnabled());
		assertEquals("23.80", text(main, R.id.order_edit_activity_sumprice_edit));
		type(main, R.id.order_edit_activity_sumprice_edit, "");
		click(main, R.id.order_edit_activity_save_but);
		waitForToast("总价格式不正确");
		assertEquals("23.80", server.order(oid).getString("dealprice"));
		type(main, R.id.order_edit_activity_sumprice_edit, "20");
		click(main, R.id.order_edit_activity_save_but);
		loaded(main, "待卖家确认");
		JSONObject order = server.order(oid);
		assertEquals("20.00", order.getString("dealprice"));
		assertEquals("8.50", order.getJSONArray("goods").getJSONObject(0).getString("modprice"));
	}

	@Test
	public void job14_pointsPaymentDeductsAndStoresNewBalance() throws Exception {
		String buyer = pointsBuyer();
		String oid = confirmed(buyer);
		long before = login(buyer, PASS).getLong("point");
		MainActivity main = pay(oid);
		assertEquals("17.00", text(main, R.id.order_pay_activity_sumprice_text));
		assertEquals("现有 " + before + " 积分。积分抵扣：", text(main, R.id.order_pay_activity_point_text));
		type(main, R.id.order_pay_activity_point_edit, "5");
		payWith(main, R.id.order_pay_activity_xfpay_linear, PASS);
		waitForToast("支付已经完成");
		loaded(main, "已付款");
		assertEquals("finish", shown(main));
		assertEquals(before - 5, server.user(buyer).getLong("point"));
		assertEquals("" + (before - 5), Utils.getPoint(store()));
		assertEquals("5", server.order(oid).getString("point"));
	}

	@Test
	public void job14_wrongPasswordRefusedThenOfflinePaymentUsesNoPoints() throws Exception {
		String buyer = pointsBuyer();
		String oid = confirmed(buyer);
		long before = login(buyer, PASS).getLong("point");
		MainActivity main = pay(oid);
		type(main, R.id.order_pay_activity_point_edit, "5");
		payWith(main, R.id.order_pay_activity_pay_but_linear, "000000");
		waitForToast("支付密码错误");
		assertEquals("confirmed", server.order(oid).getString("status"));
		payWith(main, R.id.order_pay_activity_pay_but_linear, PASS);
		loaded(main, "已付款");
		assertEquals(before, server.user(buyer).getLong("point"));
		assertEquals("" + before, Utils.getPoint(store()));
		assertEquals("0", server.order(oid).getString("point"));
	}

	private static void act(String mobile, String action, String oid) throws Exception {
		api("c=order&a=" + action + "&token=" + server.tokenFor(mobile) + "&orderid=" + oid);
	}

	private static String confirmed(String buyer) throws Exception {
		String oid = placeOrder(buyer, ONE);
		act(SELLER, "confirmOrder", oid);
		return oid;
	}

	/** A fresh buyer that has earned points by finishing an order. */
	private static String pointsBuyer() throws Exception {
		String buyer = newBuyer();
		String oid = confirmed(buyer);
		act(buyer, "offlinePayOrder", oid);
		act(buyer, "finishOrder", oid);
		return buyer;
	}

	/** Opens the order tab with the order id stored, as after placing an order, and waits for the detail. */
	private static MainActivity open(String oid, String status) {
		Utils.setOrderId(store(), oid);
		MainActivity main = start(MainActivity.class, "id", "2");
		loaded(main, status);
		return main;
	}

	private static MainActivity edit(String oid) {
		MainActivity main = open(oid, "待卖家确认");
		click(main, R.id.order_detail_activity_mod_but);
		waitFor(() -> main.findViewById(R.id.order_edit_activity_price_edit) != null);
		return main;
	}

	private static MainActivity pay(String oid) {
		MainActivity main = open(oid, "待付款");
		click(main, R.id.order_detail_activity_pay_but);
		waitFor(() -> main.findViewById(R.id.order_pay_activity_point_edit) != null);
		return main;
	}

	private static void payWith(MainActivity main, int way, String pass) {
		click(main, way);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.order_pay_dailog_et)).setText(pass);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void loaded(MainActivity main, String status) {
		waitFor(() -> main.findViewById(R.id.order_detail_status_text) != null
				&& text(main, R.id.order_detail_status_text).equals("订单状态：" + status));
	}

	/** The detail's action buttons shown, by the server's names. */
	private static String shown(MainActivity main) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < ACTIONS.length; i++) {
			if (main.findViewById(ACTIONS[i]).getVisibility() == View.VISIBLE) {
				names.append(names.length() == 0 ? "" : " ").append(NAMES[i]);
			}
		}
		return names.toString();
	}

	private static String rowCode(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.order_list_item_code_text)).getText().toString();
	}
}
