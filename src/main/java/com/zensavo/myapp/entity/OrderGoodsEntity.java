/*
 * Models one line of an order: the quantity and prices for one item plus its display details. All
 * values are read from JSON as strings and written back under the same keys. Absent keys read as
 * empty, except unit, which defaults to a fixed unit word.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;
import com.zensavo.myapp.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderGoodsEntity extends BmEntity {

    //订单商品
    public String gid;
    public String number;
    public String modprice;
    public String sumprice;
    // 商品
    public String name;
    public String image;
    public String brandname;
    public String unit;// 规格单位
    public String seller_name;// 卖家信息
    public String area;

    @Override
    public void initWithJson(JSONObject json) {
        // 订单商品
        this.gid = json.optString("gid", "");
        this.number = json.optString("number", "");
        this.modprice = json.optString("modprice", "");
        this.sumprice = json.optString("sumprice", "");
        // An absent unit falls back to the same fixed word that GoodsEntity uses.
        this.unit = json.optString("unit", "公斤");
        // 商品
        this.name = json.optString("name", "");
        this.image = json.optString("image", "");
        this.brandname = json.optString("brandname", "");
        this.seller_name=json.optString("seller_name", "");
        // Only a non-empty name is labelled, so "A" becomes "卖家：A" and an absent seller stays "".
        if (!StringUtils.isEmpty(this.seller_name)) {
            this.seller_name = "卖家：" + this.seller_name;
        }
        this.area = json.optString("area", "");
    }

    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("gid", this.gid);
        json.put("number", this.number);
        json.put("modprice", this.modprice);
        json.put("sumprice", this.sumprice);
        json.put("name", this.name);
        json.put("image", this.image);
        json.put("brandname", this.brandname);
        json.put("unit", this.unit);
        json.put("seller_name", this.seller_name);
        json.put("area", this.area);
        return json.toString();
    }

}
