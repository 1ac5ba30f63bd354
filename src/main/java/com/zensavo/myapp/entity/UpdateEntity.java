/*
 * Reads the JSON key "url" into one string, which is empty when the key is absent.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import org.json.JSONObject;

public class UpdateEntity extends BmEntity {

    public String url;

    @Override
    public void initWithJson(JSONObject json) {
        this.url = json.optString("url", "");
    }

}
