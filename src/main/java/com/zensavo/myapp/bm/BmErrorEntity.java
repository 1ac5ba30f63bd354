/*
 * Reads the code and "mesg" fields of a JSON response and keeps the raw text. Any code other than
 * empty or "200" counts as an error.
 */
package com.zensavo.myapp.bm;

import android.text.TextUtils;

import org.json.JSONObject;

public class BmErrorEntity extends BmEntity {
	private static final long serialVersionUID = -5409424024214532025L;

	public String errCode;
	public String jsonString;
	public String errMsg;

	public BmErrorEntity() {
	}

	public BmErrorEntity(JSONObject json) {
		this.initWithJson(json);
	}

	public boolean hasError() {
		// optString returns an empty string for a missing key, so a response without "code" counts
		// as no error.
		if (TextUtils.isEmpty(errCode) || errCode.equals("200")) {
			return false;
		}

		return true;
	}

	public void initWithJson(JSONObject json) {
		this.errCode = json.optString("code");
		this.errMsg = json.optString("mesg");
		this.jsonString = json.toString();
	}

	public String toString() {
		return "error code:" + this.errCode + ",error:" + this.errMsg;
	}
}
