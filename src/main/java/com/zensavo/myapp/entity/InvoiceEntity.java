/*
 * Reads an invoice record's title, amount and addtime from JSON as strings, each defaulting to
 * empty; a numeric amount is kept in its text form.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import org.json.JSONObject;

public class InvoiceEntity extends BmEntity {

    public String title;
    public String amount;
    public String addtime;

    @Override
    public void initWithJson(JSONObject json) {
        this.title = json.optString("title", "");
        this.amount = json.optString("amount", "");
        this.addtime = json.optString("addtime", "");
    }

}
