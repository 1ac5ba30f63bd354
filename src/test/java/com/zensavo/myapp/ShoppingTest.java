package com.zensavo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensavo.myapp.activity.DetailActivity;
import com.zensavo.myapp.activity.LoginActivity;
import com.zensavo.myapp.activity.MainActivity;
import com.zensavo.myapp.activity.OrderConfirmActivity;
import com.zensavo.myapp.entity.GoodsEntity;
import com.zensavo.myapp.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7-10 (home, goods detail, cart, order confirm), driven through their screens. */
public class ShoppingTest extends AppTestBase {

	@Test
	public void job07_homeListsStoredAreaAndRowOpensDetail() {
		store().setStore("areaId", "2");
		MainActivity main = start(MainActivity.class, "id", "0");
		ListView list = main.findViewById(R.id.pro_list);
		Spinner spinner = main.findViewById(R.id.pro_list_activity_spinner);
		waitFor(() -> list.getAdapter().getCount() == 3 && spinner.getCount() == 5);
		assertEquals("选择商圈", spinner.getItemAtPosition(0));
		assertEquals("西湖商圈", spinner.getSelectedItem());
		assertEquals("海南香蕉", rowText(list, 0, R.id.pro_list_item_title_text));
		assertEquals("卖家：鲜果农庄", rowText(list, 0, R.id.pro_list_item_seller_text));
		list.getChildAt(0).findViewById(R.id.pro_list_item_pic_row_ll).performClick();
		Intent detail = next(main, DetailActivity.class);
		assertEquals("3", detail.getStringExtra("id"));
		assertEquals("2", detail.getStringExtra("areaId"));
		assertEquals("西湖商圈", detail.getStringExtra("areaName"));
	}

	@Test
	public void job07_homePagesOnScrollRefreshesAndFiltersBySpinner() throws Exception {
		MainActivity main = start(MainActivity.class, "id", "0");
		ListView list = main.findViewById(R.id.pro_list);
		Spinner spinner = main.findViewById(R.id.pro_list_activity_spinner);
		waitFor(() -> list.getAdapter().getCount() == 10 && spinner.getCount() == 5);
		list.setSelection(9);
		waitFor(() -> list.getLastVisiblePosition() == 9);
		list.fling(2000);
		waitFor(() -> list.getAdapter().getCount() == 12);
		list.setSelection(0);
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		drag(main.findViewById(R.id.refresh_layout), 600);
		waitFor(() -> list.getAdapter().getCount() == 10);
		// a pull while page 2 is asked for: the emptied list scrolls, page 2's late answer is dropped
		synchronized (server) {
			list.setSelection(9);
			waitFor(() -> list.getLastVisiblePosition() == 9);
			list.fling(2000);
			list.setSelection(0);
			waitFor(() -> list.getFirstVisiblePosition() == 0);
			drag(main.findViewById(R.id.refresh_layout), 600);
			waitFor(() -> list.getAdapter().getCount() == 0);
			list.scrollListBy(300);
		}
		waitFor(() -> list.getAdapter().getCount() >= 10);
		StartApp.settle(300);
		assertEquals(10, list.getAdapter().getCount());
		spinner.setSelection(3);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("3", store().getStore("areaId"));
		spinner.setSelection(0);
		waitFor(() -> list.getAdapter().getCount() == 10);
		assertEquals("0", store().getStore("areaId"));
	}

	@Test
	public void job08_detailShowsGoodsAndAddsToCart() {
		ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class,
				detailIntent("4"));
		DetailActivity detail = controller.get();
		synchronized (server) { // the goods are not there yet: the buttons do nothing
			controller.create();
			assertEquals("选择商圈", text(detail, R.id.pro_detail_activity_area_text));
			controller.start().resume().visible();
			click(detail, R.id.pro_detail_activity_addshopcar_but);
		}
		waitFor(() -> text(detail, R.id.pro_detail_activity_title_text).equals("猕猴桃"));
		assertEquals("西湖商圈", text(detail, R.id.pro_detail_activity_area_text));
		assertEquals("￥12.00公斤", text(detail, R.id.pro_detail_activity_price_text));
		assertEquals("卖家：鲜果农庄", text(detail, R.id.pro_detail_activity_seller_text));
		type(detail, R.id.pro_detail_activity_num_edit, "");
		click(detail, R.id.pro_detail_activity_addshopcar_but);
		waitForToast("请输入数量");
		type(detail, R.id.pro_detail_activity_num_edit, "2");
		click(detail, R.id.pro_detail_activity_addshopcar_but);
		Intent intent = next(detail);
		assertEquals("1", intent.getStringExtra("id"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor(() -> main.findViewById(R.id.shopcar_list_item_title_text) != null);
		assertEquals("陕西猕猴桃", text(main, R.id.shopcar_list_item_title_text));
		assertEquals("2.0", text(main, R.id.shopcar_list_item_number_edit));
	}

	@Test
	public void job08_orderNowQueuesPendingOrderOrAsksLogin() throws Exception {
		DetailActivity detail = shownDetail("4");
		click(detail, R.id.pro_detail_activity_addorder_but);
		next(detail, LoginActivity.class);
		assertEquals("", store().getStore("order"));
		login(BUYER, PASS);
		detail = shownDetail("4");
		type(detail, R.id.pro_detail_activity_num_edit, "3");
		click(detail, R.id.pro_detail_activity_addorder_but);
		next(detail, OrderConfirmActivity.class);
		GoodsEntity pending = Utils.getOrderGoods(store()).get(0);
		assertEquals("4", pending.id);
		assertEquals("3.0", pending.number);
	}

	@Test
	public void job09_cartEditsDeletesAndContinuesShopping() throws Exception {
		Utils.saveShopCar(store(), list(goods("1", "1.0"), goods("7", "2.0")));
		MainActivity main = start(MainActivity.class, "id", "1");
		ListView list = main.findViewById(R.id.shopcar_activity_data_list);
		waitFor(() -> list.getChildCount() == 2);
		list.getChildAt(0).findViewById(R.id.shopcar_list_item_del_but).performClick();
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("五常东北大米", rowText(list, 0, R.id.shopcar_list_item_title_text));
		type(main, R.id.shopcar_list_item_number_edit, "5");
		click(main, R.id.shopcar_activity_goto_but);
		waitFor(() -> main.findViewById(R.id.pro_list) != null);
		ArrayList<GoodsEntity> cart = Utils.getShopCar(store());
		assertEquals(1, cart.size());
		assertEquals("7", cart.get(0).id);
		assertEquals("5.0", cart.get(0).number);
	}

	@Test
	public void job09_longCartRowsKeepTheirGoodsAndEmptyQuantityIsRefused() throws Exception {
		ArrayList<GoodsEntity> all = new ArrayList<>();
		for (int i = 1; i <= 12; i++) {
			all.add(goods("" + i, "1.0"));
		}
		Utils.saveShopCar(store(), all);
		MainActivity main = start(MainActivity.class, "id", "1");
		ListView list = main.findViewById(R.id.shopcar_activity_data_list);
		waitFor(() -> list.getChildCount() > 0);
		while (list.getLastVisiblePosition() < 11) {
			list.scrollListBy(100);
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		assertEquals(all.get(11).brandname + all.get(11).name,
				((TextView) last.findViewById(R.id.shopcar_list_item_title_text)).getText().toString());
		TextView number = last.findViewById(R.id.shopcar_list_item_number_edit);
		number.setText("");
		click(main, R.id.shopcar_activity_goto_but);
		waitForToast("请输入数量");
		ShadowToast.reset();
		click(main, R.id.shopcar_activity_clear_but);
		waitForToast("请输入数量");
		number.setText("3");
		click(main, R.id.shopcar_activity_clear_but);
		next(main, LoginActivity.class);
		ArrayList<GoodsEntity> cart = Utils.getShopCar(store());
		assertEquals("1.0 3.0", cart.get(0).number + " " + cart.get(11).number);
	}

	@Test
	public void job09_checkoutMakesPendingOrderOrAsksLogin() throws Exception {
		Utils.saveShopCar(store(), list(goods("2", "1.0")));
		MainActivity main = start(MainActivity.class, "id", "1");
		waitFor(() -> main.findViewById(R.id.shopcar_list_item_number_edit) != null);
		click(main, R.id.shopcar_activity_clear_but);
		next(main, LoginActivity.class);
		assertEquals("2", Utils.getShopCar(store()).get(0).id);
		login(BUYER, PASS);
		MainActivity again = start(MainActivity.class, "id", "1");
		waitFor(() -> again.findViewById(R.id.shopcar_list_item_number_edit) != null);
		type(again, R.id.shopcar_list_item_number_edit, "4");
		click(again, R.id.shopcar_activity_clear_but);
		next(again, OrderConfirmActivity.class);
		assertTrue(Utils.getShopCar(store()).isEmpty());
		GoodsEntity pending = Utils.getOrderGoods(store()).get(0);
		assertEquals("2", pending.id);
		assertEquals("4.0", pending.number);
	}

	@Test
	public void job10_buyerSubmitsOrderAndOrderTabOpensIt() throws Exception {
		String buyer = newBuyer();
		login(buyer, PASS);
		Utils.addOrder(store(), list(goods("1", "2.0"), goods("2", "1.5")));
		OrderConfirmActivity confirm = start(OrderConfirmActivity.class);
		assertEquals("共3.5件商品，合计：￥27.2", text(confirm, R.id.order_confirm_activity_info_text));
		waitFor(() -> text(confirm, R.id.order_confirm_activity_fp_text).equals("今日首单，将会获得50积分"));
		ListView list = confirm.findViewById(R.id.order_confirm_activity_data_list);
		assertEquals("卖家：鲜果农庄", rowText(list, 0, R.id.order_confirm_item_seller_text));
		click(confirm, R.id.order_confirm_activity_sure_but);
		Intent intent = next(confirm);
		assertEquals("2", intent.getStringExtra("id"));
		String oid = Utils.getOrderId(store());
		assertEquals(buyer, server.order(oid).getString("buyer"));
		assertEquals("", store().getStore("order"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor(() -> main.findViewById(R.id.order_detail_code_text) != null
				&& text(main, R.id.order_detail_code_text).equals("订单编号：" + oid));
		assertEquals("", Utils.getOrderId(store()));
	}

	@Test
	public void job10_sellerGetsToastAndNoOrder() throws Exception {
		login(SELLER, PASS);
		Utils.addOrder(store(), list(goods("1", "1.0")));
		OrderConfirmActivity confirm = start(OrderConfirmActivity.class);
		click(confirm, R.id.order_confirm_activity_sure_but);
		waitForToast("您不是买家，无法下订单");
		assertFalse(confirm.isFinishing());
		assertEquals(1, Utils.getOrderGoods(store()).size());
	}

	private static Intent detailIntent(String id) {
		return new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
				.putExtra("id", id).putExtra("areaId", "0").putExtra("areaName", "选择商圈");
	}

	private static DetailActivity shownDetail(String id) {
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, detailIntent(id)).setup().get();
		waitFor(() -> !text(detail, R.id.pro_detail_activity_title_text).isEmpty());
		return detail;
	}

	/** A goods as the app reads it from the server, with the given quantity. */
	private static GoodsEntity goods(String id, String number) throws Exception {
		GoodsEntity g = new GoodsEntity();
		g.initWithJson(api("c=goods&a=goodsDetail&goodsid=" + id).getJSONObject("response"));
		g.number = number;
		return g;
	}

	private static ArrayList<GoodsEntity> list(GoodsEntity... goods) {
		return new ArrayList<>(Arrays.asList(goods));
	}

	private static String rowText(ListView list, int row, int id) {
		waitFor(() -> list.getChildCount() > row);
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** A finger pulling the view down by dy pixels. */
	private static void drag(View view, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 10 + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
	}
}
