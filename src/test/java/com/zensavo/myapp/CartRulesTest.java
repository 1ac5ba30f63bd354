/*
 * Checks how Utils keeps the cart and the pending order in the BmBase store. Adding the same goods
 * id merges the quantities, deleting removes one id, and saving, clearing and reading back return
 * the goods fields unchanged. goods builds each GoodsEntity from JSON shaped like a server goods
 * record, then sets number by hand. describe and assertGoods flatten entities into strings so that
 * one equals check covers both the order and the fields.
 */
package com.zensavo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zensavo.myapp.bm.BmBase;
import com.zensavo.myapp.entity.GoodsEntity;
import com.zensavo.myapp.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The cart and pending-order rules of utils/Utils and the GoodsEntity JSON they store. */
public class CartRulesTest extends AppTestBase {

	@Test
	public void job08_addShopCarMergesSameGoodsAndDelShopCarRemovesOnlyThatId() throws Exception {
		BmBase bm = store();
		// Goods 1 added with 2.0 and then 1.5 becomes one entry of 3.5 that keeps its first place
		// ahead of goods 2.
		Utils.addShopCar(bm, goods("1", "2.0"));
		Utils.addShopCar(bm, goods("2", "1.0"));
		Utils.addShopCar(bm, goods("1", "1.5"));
		ArrayList<GoodsEntity> cart = Utils.getShopCar(bm);
		assertEquals("1 3.5, 2 1.0", describe(cart));
		Utils.delShopCar(bm, "1");
		assertEquals("2 1.0", describe(Utils.getShopCar(bm)));
		// A deleted id added again goes to the end, after goods 2.
		Utils.addShopCar(bm, goods("1", "1.0"));
		assertEquals("2 1.0, 1 1.0", describe(Utils.getShopCar(bm)));
	}

	@Test
	public void job09_savedCartAndPendingOrderKeepTheGoodsAsRead() throws Exception {
		BmBase bm = store();
		// A saved list reads back in its order, and its first entry keeps every field.
		Utils.saveShopCar(bm, new ArrayList<>(Arrays.asList(goods("5", "4.0"), goods("6", "1.0"))));
		GoodsEntity kept = Utils.getShopCar(bm).get(0);
		assertGoods(kept, "5", "4.0");
		Utils.clearShopCar(bm);
		assertTrue(Utils.getShopCar(bm).isEmpty());
		Utils.addOrder(bm, new ArrayList<>(Arrays.asList(kept)));
		List<GoodsEntity> order = Utils.getOrderGoods(bm);
		assertEquals(1, order.size());
		assertGoods(order.get(0), "5", "4.0");
		Utils.clearOrder(bm);
		assertTrue(Utils.getOrderGoods(bm).isEmpty());
	}

	/** A goods as the server sends it, read as the app reads it. */
	private static GoodsEntity goods(String id, String number) throws Exception {
		GoodsEntity g = new GoodsEntity();
		g.initWithJson(new JSONObject().put("id", id).put("name", "西瓜").put("baseprice", "3.60")
				.put("unit", "斤").put("seller_name", "鲜果农庄").put("area", "南站商圈"));
		// number is set after initWithJson so each call can give its own quantity.
		g.number = number;
		return g;
	}

	private static void assertGoods(GoodsEntity g, String id, String number) {
		// seller_name reads back with the prefix 卖家： that parsing adds; the other fields come back
		// as given.
		assertEquals(id + " 西瓜 3.60 斤 " + number + " 卖家：鲜果农庄 南站商圈",
				g.id + " " + g.name + " " + g.baseprice + " " + g.unit + " " + g.number + " " + g.seller_name + " " + g.area);
	}

	private static String describe(List<GoodsEntity> cart) {
		StringBuilder s = new StringBuilder();
		for (GoodsEntity g : cart) {
			s.append(s.length() == 0 ? "" : ", ").append(g.id).append(' ').append(g.number);
		}
		return s.toString();
	}
}
