/*
 * Reads the JSON key "point"; an absent key yields the literal fallback below, not an empty
 * string.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import org.json.JSONObject;

public class FirstPointEntity extends BmEntity {

    public String point;

    @Override
    public void initWithJson(JSONObject json) {
        this.point = json.optString("point","xxx");
    }

}
