/*
 * Response handler that turns a JSON body into an entity of the subclass's type argument T.
 * sendSuccessMessage parses the body and posts it as a message. handleMessage routes it to
 * handleSuccessJsonMessage, and a JSON object goes on to onSuccess(int, JSONObject). That method
 * checks the code and either builds T and calls onSuccess(T), or calls onFailure(BmErrorEntity).
 * Network errors and bodies that cannot be parsed become BmErrorEntity codes "500" or "400".
 */
package com.zensavo.myapp.bm;

import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.ParameterizedType;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BmHttpResponseHandler <T extends BmEntity> extends AsyncHttpResponseHandler{
	protected static final int SUCCESS_JSON_MESSAGE = 100;
	private Class<T> type;
    @SuppressWarnings("unchecked")  
    public BmHttpResponseHandler() {
    	// T is read from the generic superclass, so the handler must be created as a subclass, for
    	// example an anonymous class with a concrete T. A direct instance has a plain class as its
    	// superclass, and this cast throws ClassCastException.
    	type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];  
    }
	
    /**
     * Override point that receives the built entity.
     */
    public void onSuccess(T result) throws JSONException {
    	
	}
    
	public void onSuccess(int statusCode, JSONObject response) {
		try {
			Log.i("url", "code: " + response.optString("code"));
			BmErrorEntity error = new BmErrorEntity(response);
			// !hasError already covers empty and "200", so this branch is entered for an empty
			// code, "200" and "201".
			if (!error.hasError() || "200".equals(error.errCode) || "201".equals(error.errCode)) {
				// newInstance needs a public no-argument constructor on T.
				T entity = type.newInstance();
				// "201" fills the entity from the "response" object and "200" from an empty
				// object. An empty code leaves the entity as its constructor made it.
				if("201".equals(error.errCode)){
					JSONObject jo = response.getJSONObject("response");
					entity.initWithJson(jo);
				}
				if("200".equals(error.errCode)){
					JSONObject jo = new JSONObject();
					entity.initWithJson(jo);
				}
				onSuccess(entity);
			} else {
				
				onFailure(error);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// An answer that cannot be read, such as a "201" without "response", reaches onFailure.
			handleFailureMessage(e, String.valueOf(response));
		}
	}
	
	public void onFailure(BmErrorEntity error) {
	}
	public void onFailure(Object error) {
		
	}
	
	
	
    /**
     * response success message and response code
     */
    @Override
    protected void sendSuccessMessage(int statusCode, String responseBody) {
    	// 204 carries no body, so parsing is skipped and an empty JSON object is delivered
    	// instead.
    	if(statusCode != 204){
            try {
                Object jsonResponse = parseResponse(responseBody);
                // Posting a message makes handleMessage, and with it every callback, run on the
                // handler's thread.
                sendMessage(obtainMessage(SUCCESS_JSON_MESSAGE, new Object[] {statusCode, jsonResponse}));
            } catch(JSONException e) {
                sendFailureMessage(e, responseBody);
            }
    	}else{
            sendMessage(obtainMessage(SUCCESS_JSON_MESSAGE, new Object[] {statusCode, new JSONObject()}));
    	}
    }
    @Override
    protected void handleMessage(Message msg) {
        switch(msg.what){
        case SUCCESS_JSON_MESSAGE:
            Object[] response = (Object[])msg.obj;
            handleSuccessJsonMessage((Integer)response[0], response[1]);
            break;
        default:
            super.handleMessage(msg);
        }
    }
    
    protected void handleSuccessJsonMessage(int statusCode, Object jsonResponse) {
        // An array or a plain string from parseResponse goes to onFailure(Object).
        if(jsonResponse instanceof JSONObject) {
            onSuccess(statusCode, (JSONObject)jsonResponse);
        } else {
        	onFailure(jsonResponse);
        }
    }
    
    @Override
    protected void handleFailureMessage(Throwable e, String responseBody) {
    	
		Log.i("http", "http错误:::" + e.toString());
		Log.i("http", "http错误:::" + responseBody);
		BmErrorEntity error = new BmErrorEntity();
		// This is an exact class match, so subclasses of UnknownHostException fall into the "400"
		// branch.
		if(e.getClass()==UnknownHostException.class){
			error.errCode="500";
			error.errMsg="您的网络似乎不给力，请检查网络配置";
		}else{
			error.errCode="400";
			error.errMsg="网络错误,请稍后再试!";
		}
		onFailure(error);
    }
    
    
    protected Object parseResponse(String responseBody) throws JSONException {
        Object result = null;
        
        responseBody = responseBody.trim();
        
        // Only text starting with "{" or "[" is parsed. nextValue yields a JSONObject or a
        // JSONArray, and any other text is returned as the trimmed string.
        if(responseBody.startsWith("{") || responseBody.startsWith("[")) {
            result = new JSONTokener(responseBody).nextValue();    
        }
        
        if(result == null) {
            result = responseBody;
        }
        
        return result;
    }
}
