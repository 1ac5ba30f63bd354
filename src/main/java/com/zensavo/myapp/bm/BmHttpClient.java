/*
 * Wraps one shared async HTTP client. The client prefixes a base URL to each path, sends the token
 * as an X-DJT-TOKEN header and logs the full URL with token and pass values masked. post reapplies
 * the timeout chosen through addTimeOut or clearTimeOut, while get uses whatever timeout the
 * client last had.
 */
package com.zensavo.myapp.bm;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class BmHttpClient {
	/**
	 * Static, so the cookie store, timeout and request cancelling apply across every instance.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static int timeout = 30 * 1000;
	private String _BASE_URL = "";
	
	/**
	 * Declared void, so Java treats it as a method and not as a constructor. The base URL stays
	 * empty until this method or setBaseUrl is called.
	 */
	public void BmHttpClient(String baseUrl){
		this._BASE_URL = baseUrl;
	}
	
	public void setPersistentCookieStore(PersistentCookieStore myCookieStore ){
		client.setCookieStore(myCookieStore);
	}
	public static void cancelRequest(Context context){
		client.cancelRequests(context, true);
	}
	public  String getAbsoluteUrl(String relativeUrl) {
		// Plain concatenation with no slash added: base "a/" with "b" gives "a/b".
		return this._BASE_URL + relativeUrl;
	}
	
	public void setBaseUrl(String url){
		this._BASE_URL = url;
	}
	
	public void addTimeOut(){
		// The assignment also updates the static timeout, so later posts keep 60 s until
		// clearTimeOut is called.
		client.setTimeout(timeout = 60 * 1000);
	}
	
	public void clearTimeOut(){
		client.setTimeout(timeout = 30 * 1000);
	}

	public void get(Context context,String url, RequestParams params, String token,
			AsyncHttpResponseHandler responseHandler) {		
		Header[ ] headers = new Header[1];
		headers[0]=new BasicHeader("X-DJT-TOKEN", token);
		client.get(context, getAbsoluteUrl(url), headers, params, responseHandler);
		if(params != null){
			// Masks the value of any parameter whose name ends in token, pass or pass plus one
			// digit, for example "pass2=abc&x=1" becomes "pass2=*&x=1".
			Log.i("url", getAbsoluteUrl(url)+"?debug=1&"+params.toString().replaceAll("(token|pass\\d?)=[^&]*", "$1=*"));
		}else{
			Log.i("url", getAbsoluteUrl(url)+"?debug=1");
		}
	}
	
	public void post(Context context,String url, RequestParams params, String token,
			AsyncHttpResponseHandler responseHandler) {
		
		// Every post sets the timeout last chosen by addTimeOut or clearTimeOut (30 s at first).
		client.setTimeout(timeout);	
		Header[ ] headers = new Header[1];
		headers[0]=new BasicHeader("X-DJT-TOKEN", token);
		// The null argument is the content type.
		client.post(context, getAbsoluteUrl(url), headers, params, null, responseHandler);
		if(params != null){
			Log.i("url", getAbsoluteUrl(url)+"?debug=1&"+params.toString().replaceAll("(token|pass\\d?)=[^&]*", "$1=*"));
		}else{
			Log.i("url", getAbsoluteUrl(url)+"?debug=1");
		}
	}	
}
