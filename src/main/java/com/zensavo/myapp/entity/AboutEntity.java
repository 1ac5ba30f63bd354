/*
 * Holds a single text field that is read from and written back to a JSON object under the key
 * "content"; a missing key reads as an empty string.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutEntity extends BmEntity {

    public String content;

    @Override
    public void initWithJson(JSONObject json) {
        this.content = json.optString("content", "");
    }

    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("content", this.content);
        return json.toString();
    }

}
