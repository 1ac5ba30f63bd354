/*
 * Static wrappers that each send one request to the shop's API and pass the response to the
 * caller's asynchronous handler. Every method builds a new RequestParams with a c and an a value,
 * whose pair differs from method to method. It then adds that call's own fields, sets the base
 * address on the one shared client and issues the request with an empty path, so the whole query
 * travels as parameters. Nothing is returned: results, errors and parsing are the handler's job.
 * Apart from the shared client and the fixed address the methods keep no state, so they can be
 * called in any order.
 */
package com.zensavo.myapp.utils;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zensavo.myapp.bm.BmHttpClient;

/**
 * Has only static members, so callers use it without making an instance.
 */
public class HttpUtils {
	/**
	 * Read once when the class loads: the api.url system property if it is set, otherwise the
	 * built-in default. Setting the property later does not change this value.
	 */
	private static final String _URL = System.getProperty("api.url", "http://api.mall-service.example/"); 
	/**
	 * One client shared by every method here; each method sets the base address on it just before
	 * its own request.
	 */
	private static BmHttpClient http = new BmHttpClient();

	/**
	 * Sends only the fixed c and a pair, as a GET, and needs no user data.
	 */
	public static void doLoadSplash(Context context, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "app");
		params.put("a", "splash");
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	/**
	 * The only method in this class that uses POST, so the user name and password go in the
	 * request body rather than in the URL query.
	 */
	public static void doLogin(Context context, String user, String pass, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "user");
		params.put("a", "login");
		params.put("user", user);
		params.put("pass", pass);
		http.setBaseUrl(_URL);
		http.post(context, "", params, "", handler);
	}
	
	/**
	 * The user argument is sent as the mobile field and code as captcha, so callers pass the phone
	 * number in user.
	 */
	public static void doReg(Context context, String user, String pwd, String code, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "user");
		params.put("a", "mobileregister");
		params.put("mobile", user);
		params.put("pass", pwd);
		params.put("captcha", code);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}
	
	/**
	 * Sends only the mobile number; no token is needed before the user has signed in.
	 */
	public static void doCaptcha(Context context, String mobile, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "user");
		params.put("a", "sendCaptcha");
		params.put("mobile", mobile);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}
	
	/**
	 * Like doCaptcha, but it also sends the signed-in user's token and has its own a value.
	 */
	public static void doCaptchaUseToken(Context context, String token, String mobile, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "user");
		params.put("a", "SendCaptchaToLoginMobile");
		params.put("token", token); 
		params.put("mobile", mobile);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	/**
	 * Sends the captcha code with the new password as newpass; neither the old password nor a
	 * token is sent.
	 */
	public static void doFindPassword(Context context, String mobile, String captcha, String pwd, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "user");
		params.put("a", "SetPassword");
		params.put("mobile", mobile);
		params.put("captcha", captcha);
		params.put("newpass", pwd);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	public static void doArea(Context context, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "class");
		params.put("a", "arealist");
		// pid is fixed at "0"; any other value would need another method or an added parameter.
		params.put("pid", "0");
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	/**
	 * page and areaid are sent exactly as the caller formats them as strings.
	 */
	public static void doGoodsList(Context context, String page, String areaid, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "goods");
		params.put("a", "goodslist");
		params.put("page", page);
		params.put("areaid", areaid);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	public static void doGoods(Context context, String id, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "goods");
		params.put("a", "goodsDetail");
		params.put("goodsid", id);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	/**
	 * cart is a single string holding all the goods and is sent as the goods field; whoever builds
	 * it decides its format.
	 */
	public static void doAddOrder(Context context, String cart, String token, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "order");
		params.put("a", "placeOrder");
		params.put("token", token);
		params.put("goods", cart);
		// Logs the cart text under the BMLOG tag before the request is sent.
		Log.e("BMLOG", "submit param: " + cart);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}
	
	/**
	 * Unlike doRecodeList and doMessageList, here the page size comes from the caller as limit.
	 */
	public static void doOrderList(Context context, String page, String limit, String token, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "order");
		params.put("a", "orderList");
		params.put("token", token);
		params.put("page", page);
		params.put("limit", limit);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	public static void doOrderDetail(Context context, String orderid, String token, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "order");
		params.put("a", "OrderDetail");
		params.put("token", token);
		params.put("orderid", orderid);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	public static void doOrderCancel(Context context, String orderid, String token, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "order");
		params.put("a", "cancelorder");
		params.put("token", token);
		params.put("orderid", orderid);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	/**
	 * Unit price and total price are both sent as strings; nothing here checks that they agree.
	 */
	public static void doOrderMod(Context context, String orderid, String token, String unitprice, String totalprice, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "order");
		params.put("a", "modPrice");
		params.put("token", token);
		params.put("orderid", orderid);
		params.put("unitprice", unitprice);
		params.put("totalprice", totalprice);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	public static void doOrderConfirm(Context context, String orderid, String token, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "order");
		params.put("a", "confirmOrder");
		params.put("token", token);
		params.put("orderid", orderid);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	public static void doCheckPassword(Context context, String password, String token, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "user");
		params.put("a", "checkPayPass");
		params.put("token", token);
		params.put("pass", password);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	/**
	 * point goes with the order id and token; the handler learns from the response whether the
	 * payment worked.
	 */
	public static void doOrderPay(Context context, String orderid, String token, String point, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "order");
		params.put("a", "payOrder");
		params.put("token", token);
		params.put("orderid", orderid);
		params.put("point", point);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	/**
	 * Same fields as doOrderPay (orderid, token, point); only the a value differs.
	 */
	public static void doOrderOfflinePayOrder(Context context, String orderid, String token, String point, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "order");
		params.put("a", "offlinePayOrder");
		params.put("token", token);
		params.put("orderid", orderid);
		params.put("point", point);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	/**
	 * Needs only the order id and the token.
	 */
	public static void doOrderFinished(Context context, String orderid, String token, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "order");
		params.put("a", "finishOrder");
		params.put("token", token);
		params.put("orderid", orderid);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	/**
	 * In this method and the next two, c is written as "User" with a capital letter and is sent
	 * exactly like that. Both new-password fields are sent as given; this method does not compare
	 * them.
	 */
	public static void doSetPassword(Context context, String token, String pass, String newpass, String newpass2, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "User");
		params.put("a", "modpassword");
		params.put("token", token);
		params.put("pass", pass);
		params.put("newpass", newpass);
		params.put("newpass2", newpass2);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}
	
	/**
	 * Changing the number needs the current password and a captcha as well as the token.
	 */
	public static void doModPhone(Context context, String token, String pass, String mobile, String captcha, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "User");
		params.put("a", "ModLoginMobile");
		params.put("token", token);
		params.put("pass", pass);
		params.put("mobile", mobile);
		params.put("captcha", captcha);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}
	
	/**
	 * Puts the token and all five profile fields on every call, each one exactly as passed.
	 */
	public static void doModInfo(Context context, String token, String nickname, String mobile, String bankname, String bankcard, String invitecode, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "User");
		params.put("a", "modMyInfo");
		params.put("token", token);
		params.put("nickname", nickname);
		params.put("mobile", mobile);
		params.put("bankname", bankname);
		params.put("bankcard", bankcard);
		params.put("invitecode", invitecode);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	/**
	 * In this method and in doMessageList the page size is fixed at "10"; only page varies.
	 */
	public static void doRecodeList(Context context, String token, String page, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "user");
		params.put("a", "PointLogList");
		params.put("token", token);
		params.put("page", page);
		params.put("limit", "10");
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	public static void doMessageList(Context context, String token, String page, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "user");
		params.put("a", "AppMessageList");
		params.put("token", token);
		params.put("page", page);
		params.put("limit", "10");
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	/**
	 * platform is always "android"; version is the caller's string.
	 */
	public static void doUpdate(Context context, String token, String version, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "app");
		params.put("a", "CheckUpdate");
		params.put("token", token);
		params.put("platform", "android");
		params.put("version", version);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	/**
	 * Needs no token; only the fixed pair is sent.
	 */
	public static void doAgreement(Context context, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "app");
		params.put("a", "agreement");
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}
	
	/**
	 * Like doAgreement, it sends no user fields.
	 */
	public static void doPointList(Context context, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "point");
		params.put("a", "pointTypeList");
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}
	
	public static void doFirstPoint(Context context, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "point");
		params.put("a", "firstPoint");
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

	/**
	 * Sends the token alone, with no paging fields.
	 */
	public static void doInvoiceList(Context context, String token, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "invoice");
		params.put("a", "invoiceList");
		params.put("token", token);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}
	
	/**
	 * amount is sent as the caller's string; no number check is made here.
	 */
	public static void doAddInvoice(Context context, String token, String title, String amount, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("c", "invoice");
		params.put("a", "addInvoice");
		params.put("token", token);
		params.put("title", title);
		params.put("amount", amount);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}
	
	/**
	 * Sends only the fixed c and a pair, with no token.
	 */
	public static void doAbout(Context context, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "app");
		params.put("a", "aboutXF");
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}
	
	public static void doReward(Context context, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "app");
		params.put("a", "reward");
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}
	
	/**
	 * Asks for the signed-in user's data using the token alone.
	 */
	public static void doUserInfo(Context context, String token, AsyncHttpResponseHandler handler) { 
		RequestParams params = new RequestParams();
		params.put("c", "user");
		params.put("a", "userinfo");
		params.put("token", token);
		http.setBaseUrl(_URL);
		http.get(context, "", params, "", handler);
	}

}
