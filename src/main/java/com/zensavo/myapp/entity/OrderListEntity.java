package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The orders of an answer's "list" array, one OrderEntity each.
 */
public class OrderListEntity extends BmEntity {

    private static final long serialVersionUID = -3585769926273267906L;
    public ArrayList<OrderEntity> orderListEntity;

    /**
     * The list starts empty so callers never see null, even when the JSON has no list.
     */
    public OrderListEntity() {
        this.orderListEntity = new ArrayList<OrderEntity>();
    }

    @Override
    public void initWithJson(JSONObject json) {
        JSONArray listJson = json.optJSONArray("list");
        // A missing or non-array "list" key leaves the list empty.
        if (listJson != null) {
            // Adds one entry per array element, in order, after any already there. A second call
            // therefore adds to the earlier entries.
            for (int i = 0; i < listJson.length(); i++) {
                OrderEntity orderEntity = new OrderEntity();
                // A non-object element is passed on as null.
                orderEntity.initWithJson(listJson.optJSONObject(i));
                orderListEntity.add(orderEntity);
            }
        }
    }

}
