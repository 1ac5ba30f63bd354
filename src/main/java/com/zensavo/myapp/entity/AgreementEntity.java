/*
 * Carries one text field that maps to the JSON key "html" both when read and when written, so the
 * field name and the key differ.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementEntity extends BmEntity {

    public String agreement;

    @Override
    public void initWithJson(JSONObject json) {
        this.agreement = json.optString("html", "");
    }

    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("html", this.agreement);
        return json.toString();
    }

}
