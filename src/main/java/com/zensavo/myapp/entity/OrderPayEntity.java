/*
 * Reads the code and mesg strings from JSON, each empty when its key is absent; a numeric code is
 * kept as text.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import org.json.JSONObject;

public class OrderPayEntity extends BmEntity {

    public String code;
    public String mesg;
    public String response;

    @Override
    public void initWithJson(JSONObject json) {
        this.code = json.optString("code", "");
        this.mesg = json.optString("mesg", "");
    }

}
