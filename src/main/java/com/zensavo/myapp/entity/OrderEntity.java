/*
 * Models an order. initWithJson copies scalar fields as strings, labels a non-empty seller name,
 * and parses the "goods" array into OrderGoodsEntity objects and the "process" array into strings.
 * toJsonString writes only the scalar fields; goods, process and orderPrefix are not in its
 * output. The constructor creates both lists empty, so they are never null even when the JSON has
 * no arrays.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;
import com.zensavo.myapp.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderEntity extends BmEntity {

    public String oid;
    public String status;
    public String status_desc;
    public ArrayList<OrderGoodsEntity> goods;
    public ArrayList<String> process;
    public String count;
    public String dealprice;
    public String point;
    public String addtime;
    public String finishtime;
    public String money;
    public String buyer_name;// 收货人信息
    public String orderPrefix;//订单号前缀
    public String seller_name;// 卖家信息
    public String area;

    /**
     * Creating the lists here lets initWithJson append without null checks. Because it never
     * clears them, parsing twice into one instance appends every entry twice.
     */
    public OrderEntity() {
        this.goods = new ArrayList<OrderGoodsEntity>();
        this.process = new ArrayList<String>();
    }

    @Override
    public void initWithJson(JSONObject json) {
        this.oid = json.optString("oid", "");
        this.status = json.optString("status", "");
        this.status_desc = json.optString("status_desc", "");
        this.count = json.optString("count", "");
        this.dealprice = json.optString("dealprice", "");
        this.point = json.optString("point", "");
        this.addtime = json.optString("addtime", "");
        this.finishtime = json.optString("finishtime", "");
        this.money = json.optString("money", "");
        this.buyer_name = json.optString("buyer_name", "");
        this.orderPrefix = json.optString("order_prefix", "");
        this.seller_name=json.optString("seller_name", "");
        // Any non-empty name gets the label, so "A" becomes "卖家：A"; an absent name stays empty.
        if (!StringUtils.isEmpty(this.seller_name)) {
            this.seller_name = "卖家：" + this.seller_name;
        }
        this.area = json.optString("area", "");
        // 商品
        JSONArray goodsJson = json.optJSONArray("goods");
        // optJSONArray returns null for a missing or non-array value, so the whole block is
        // skipped and goods stays as it was.
        if (goodsJson != null) {
            for (int i = 0; i < goodsJson.length(); i++) {
                OrderGoodsEntity goodsEntity = new OrderGoodsEntity();
                goodsEntity.initWithJson(goodsJson.optJSONObject(i));
                goods.add(goodsEntity);
            }
        }
        // 状态
        JSONArray processJson = json.optJSONArray("process");
        if (processJson != null) {
            for (int j = 0; j < processJson.length(); j++) {
                // An entry that getString rejects is logged and skipped, so later entries are
                // still read and process keeps the order of those that succeed.
                try {
                    this.process.add(processJson.getString(j));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("oid", this.oid);
        json.put("status", this.status);
        json.put("status_desc", this.status_desc);
        json.put("count", this.count);
        json.put("dealprice", this.dealprice);
        json.put("point", this.point);
        json.put("addtime", this.addtime);
        json.put("finishtime", this.finishtime);
        json.put("money", this.money);
        json.put("area", this.area);
        json.put("seller_name", this.seller_name);
        json.put("buyer_name", this.buyer_name);
        return json.toString();
    }

}
