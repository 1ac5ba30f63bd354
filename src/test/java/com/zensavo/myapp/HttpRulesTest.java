/*
 * Feeds BmHttpResponseHandler bodies and failures directly through Fed, with no request made, and
 * checks which callback each one reaches. Code 201 builds the entity from response, 200 without
 * response gives an empty entity, and 403 or a 201 lacking response becomes a BmErrorEntity. A
 * JSON array or a plain-text body goes to onFailure(Object). Network exceptions become
 * BmErrorEntity with code 500 or 400 by exception type. The file also checks
 * BmErrorEntity.hasError and that UserEntity reads back the JSON it writes.
 */
package com.zensavo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zensavo.myapp.bm.BmEntity;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.entity.OrderEntity;
import com.zensavo.myapp.entity.OrderGoodsEntity;
import com.zensavo.myapp.entity.OrderListEntity;
import com.zensavo.myapp.entity.UserEntity;

import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The answer rules of BmHttpResponseHandler and BmErrorEntity, and the entities' parsing. */
public class HttpRulesTest extends AppTestBase {
	/**
	 * The goods line has no unit, so the expected 公斤 below is the value parsing fills in.
	 */
	private static final String ORDER = "{\"oid\":\"12\",\"order_prefix\":\"ZS\",\"status\":\"confirmed\","
			+ "\"process\":[\"pay\",\"cancel\"],\"dealprice\":\"19.00\",\"seller_name\":\"果园\",\"goods\":[{\"gid\":\"3\","
			+ "\"number\":\"2\",\"sumprice\":\"19.00\",\"name\":\"苹果\",\"seller_name\":\"果园\"}]}";

	@Test
	public void code201BuildsEntityFromResponse_200FromEmptyObject() {
		OrderListEntity list = (OrderListEntity) new Fed<OrderListEntity>() {}
				.answer("{\"code\":\"201\",\"mesg\":\"\",\"response\":{\"list\":[" + ORDER + "]}}");
		assertEquals(1, list.orderListEntity.size());
		OrderEntity order = list.orderListEntity.get(0);
		assertEquals("12", order.oid);
		assertEquals("ZS", order.orderPrefix);
		assertEquals("19.00", order.dealprice);
		// The order's seller_name gains the prefix 卖家： on parse.
		assertEquals("卖家：果园", order.seller_name);
		assertEquals(List.of("pay", "cancel"), order.process);
		OrderGoodsEntity line = order.goods.get(0);
		assertEquals("苹果 2 19.00 公斤 卖家：果园",
				String.join(" ", line.name, line.number, line.sumprice, line.unit, line.seller_name));

		UserEntity done = (UserEntity) new Fed<UserEntity>() {}.answer("{\"code\":\"200\",\"mesg\":\"已完成\"}");
		// A 200 with no response still yields a UserEntity, with uid read as empty.
		assertEquals("", done.uid);
	}

	@Test
	public void refusalsOddBodiesAndNetworkErrorsGoToOnFailure() throws Exception {
		BmErrorEntity refused = (BmErrorEntity) new Fed<UserEntity>() {}
				.answer("{\"code\":\"403\",\"mesg\":\"无权操作\"}");
		assertEquals("403 无权操作", refused.errCode + " " + refused.errMsg);
		// A JSON array body is handed over as a JSONArray, not as an error.
		assertTrue(new Fed<UserEntity>() {}.answer("[1]") instanceof JSONArray);
		// A body that isn't JSON arrives as a string with the spaces and newline trimmed.
		assertEquals("busy", new Fed<UserEntity>() {}.answer(" busy\n"));
		// A 201 with no response can't be read, so it turns into error code 400.
		BmErrorEntity unread = (BmErrorEntity) new Fed<UserEntity>() {}.answer("{\"code\":\"201\",\"mesg\":\"\"}");
		assertEquals("400", unread.errCode);
		// An unknown host maps to 500 with the network message, while the timeout below maps to
		// 400 with a generic one.
		BmErrorEntity offline = (BmErrorEntity) new Fed<UserEntity>() {}.fail(new UnknownHostException("h"));
		assertEquals("500 您的网络似乎不给力，请检查网络配置", offline.errCode + " " + offline.errMsg);
		BmErrorEntity other = (BmErrorEntity) new Fed<UserEntity>() {}.fail(new SocketTimeoutException());
		assertEquals("400 网络错误,请稍后再试!", other.errCode + " " + other.errMsg);

		// hasError is false with no code or code 200, and true for 401.
		assertFalse(new BmErrorEntity(new JSONObject()).hasError());
		assertFalse(new BmErrorEntity(new JSONObject().put("code", "200")).hasError());
		assertTrue(new BmErrorEntity(new JSONObject().put("code", "401")).hasError());
	}

	@Test
	public void userEntityRoundTripsThroughItsJson() throws Exception {
		JSONObject in = new JSONObject();
		Field[] fields = UserEntity.class.getFields();
		for (Field f : fields) {
			// Each public field gets its own name plus !, under the key id for uid, so a mixed-up
			// field shows in the compare.
			in.put(f.getName().equals("uid") ? "id" : f.getName(), f.getName() + "!");
		}
		UserEntity user = new UserEntity();
		user.initWithJson(in);
		UserEntity again = new UserEntity();
		// Reading toJsonString's output back must restore every field.
		again.initWithJson(new JSONObject(user.toJsonString()));
		for (Field f : fields) {
			assertEquals(f.getName() + "!", f.get(again));
		}
	}

	/** A handler fed the answer or failure directly, as the HTTP client hands them over. */
	static class Fed<T extends BmEntity> extends AppServicesTest.Got<T> {
		Object answer(String body) {
			// Status 200 with the raw body goes in as the HTTP client would hand it; await returns
			// once a callback has set value.
			sendSuccessMessage(200, body);
			return await();
		}

		Object fail(Throwable e) {
			// The null body is cast to String to pick that overload of sendFailureMessage.
			sendFailureMessage(e, (String) null);
			return await();
		}
	}
}
