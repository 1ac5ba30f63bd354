/*
 * Reads the JSON key "splash" into one string, which is empty when the key is absent.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import org.json.JSONObject;

public class LoadEntity extends BmEntity {

    public String splash;

    @Override
    public void initWithJson(JSONObject json) {
        this.splash = json.optString("splash", "");
    }

}
