/*
 * Models one product. initWithJson copies string fields and two nested JSON objects, toJsonString
 * writes them back under the same keys, and toSubmitJsonString builds the smaller
 * goodsid/skuid/number payload. When their keys are absent, text fields default to empty, number
 * to "0" and unit to a fixed unit word, so those strings are never null after parsing.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;
import com.zensavo.myapp.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简介：商品详情
 */
public class GoodsEntity extends BmEntity {

    public String id;
    public String name;
    public String image;
    public String promote_words;
    public String baseprice;
    public String brandname;
    public String detail;
    public JSONObject property;
    public JSONObject sku;
    public String number;
    public String unit;// 规格单位
    public String seller_name;// 卖家信息
    public String area;

    @Override
    public void initWithJson(JSONObject json) {
        this.id = json.optString("id", "");
        this.name = json.optString("name", "");
        this.image = json.optString("image", "");
        this.promote_words = json.optString("promote_words", "");
        this.baseprice = json.optString("baseprice", "");
        this.brandname = json.optString("brandname", "");
        this.detail = json.optString("detail", "");
        // number is kept as a string; a missing key becomes "0", and a JSON number such as 3
        // becomes "3".
        this.number = json.optString("number", "0");
        this.unit = json.optString("unit", "公斤");
        this.area = json.optString("area", "");
        this.seller_name=json.optString("seller_name", "");
        // The label "卖家：" is added only to a non-empty name that lacks it, so an absent seller
        // stays "" and a name read back from toJsonString keeps one label.
        if (!StringUtils.isEmpty(this.seller_name) && !this.seller_name.startsWith("卖家：")) {
            this.seller_name = "卖家：" + this.seller_name;
        }
        // optJSONObject gives null when the key is absent or is not an object, so property and sku
        // may be null.
        this.property = json.optJSONObject("property");
        this.sku = json.optJSONObject("sku");
    }

    /**
     * seller_name is written with its label, which initWithJson keeps as it is.
     */
    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("name", this.name);
        json.put("image", this.image);
        json.put("promote_words", this.promote_words);
        json.put("baseprice", this.baseprice);
        json.put("brandname", this.brandname);
        json.put("detail", this.detail);
        // put with a null value removes the key, so a null property or sku is simply absent from
        // the output.
        json.put("property", this.property);
        json.put("sku", this.sku);
        json.put("number", this.number);
        json.put("unit", this.unit);
        json.put("seller_name", this.seller_name);
        json.put("area", this.area);
        return json.toString();
    }

    /**
     * Builds the submit payload: id is sent as goodsid, and skuid is always an empty string
     * whatever sku holds. For example, id "12" and number "2" give
     * {"goodsid":"12","skuid":"","number":"2"}, in some key order.
     */
    public String toSubmitJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("goodsid", this.id);
        json.put("skuid", "");
        json.put("number", this.number);
        return json.toString();
    }

}
