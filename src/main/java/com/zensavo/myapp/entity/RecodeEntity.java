/*
 * Holds desc, point and time strings. initWithJson reads them with empty defaults, and
 * toJsonString writes them back under the same keys, so a round trip keeps every field.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class RecodeEntity extends BmEntity {

    public String desc;
    public String point;
    public String time;


    @Override
    public void initWithJson(JSONObject json) {
        this.desc = json.optString("desc", "");
        this.point = json.optString("point", "");
        this.time = json.optString("time", "");
    }

    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("desc",this.desc);
        json.put("point",this.point);
        json.put("time",this.time);
        return json.toString();
    }

}
