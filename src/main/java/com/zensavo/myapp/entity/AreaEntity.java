/*
 * Reads an id and a name from JSON; optString with no fallback gives an empty string for each
 * absent key.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import org.json.JSONObject;

public class AreaEntity extends BmEntity {

    public String id;
    public String name;

    @Override
    public void initWithJson(JSONObject json) {
        this.id = json.optString("id");
        this.name = json.optString("name");
    }

}
