/*
 * Reads type, desc and point from JSON as strings with empty defaults; unlike in FirstPointEntity,
 * an absent point here becomes an empty string.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import org.json.JSONObject;

public class PointEntity extends BmEntity {

    public String type;
    public String desc;
    public String point;

    @Override
    public void initWithJson(JSONObject json) {
        this.type = json.optString("type", "");
        this.desc = json.optString("desc", "");
        this.point = json.optString("point", "");
    }

}
